// Stand-in for the VPN client's status log (outside code that can't be had): info and warning lines.
package s3;

import android.util.Log;

public final class z_2 {
    public static void e(String message) {
        Log.i("VpnStatus", message);
    }

    public static void p(String message) {
        Log.w("VpnStatus", message);
    }
}
