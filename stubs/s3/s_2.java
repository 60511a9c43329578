// Stand-in for a VPN client session waiting on Orbot (outside code that can't be had): its tracker
// keeps the proxy that Orbot reports and the fallback runnable posted on its handler.
package s3;

import android.os.Handler;
import android.os.Looper;

public final class s_2 {
    public final Tracker a = new Tracker();

    public static final class Tracker {
        public final Handler i = new Handler(Looper.getMainLooper());
        public final Runnable v = () -> z_2.e("No Orbot status: using the default port");
        public int proxyType;
        public String proxyHost;
        public String proxyPort;
        public boolean proxyAuth;

        public void g(int type, String host, String port, boolean auth) {
            proxyType = type;
            proxyHost = host;
            proxyPort = port;
            proxyAuth = auth;
        }
    }
}
