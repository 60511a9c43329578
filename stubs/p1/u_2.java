// Stand-in for WorkManager's compiled logger: debug lines under a tag.
package p1;

import android.util.Log;

public final class u_2 {
    private static final u_2 instance = new u_2();

    public static u_2 e() {
        return instance;
    }

    public void a(String tag, String message) {
        Log.d(tag, message);
    }
}
