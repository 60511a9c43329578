// Stand-in for the OpenVPN plug-in's helper (outside code that can't be had): the pending
// connection's statics, the status JSON and the state SystemEventReceiver hands it. The OpenVPN
// engine itself is the device's part and is not rebuilt.
package de.blinkt.openvpn;

import android.app.Activity;
import java.util.List;
import org.json.JSONObject;

public class VPNHelper {
    /** The plug-in's companion. */
    public static final Object l = new Object();
    public static String m;
    public static String o;
    public static String p;
    public static String q;
    public static List<String> r;

    public Activity i;
    public JSONObject j;
    public String state;

    public VPNHelper(Activity activity) {
        this.i = activity;
    }

    public static void a(VPNHelper helper, String state) {
        helper.state = state;
    }

    /** Starts the connection from the statics: config m, username o, password p, name q, bypass r. */
    public void b() {
        a(this, "CONNECTING " + q);
    }
}
