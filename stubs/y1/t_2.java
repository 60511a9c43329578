// Stand-in for the Orbot helper of the VPN client (outside code that can't be had): its sessions,
// and the sessions handed back to it once Orbot's proxy is known.
package y1;

import java.util.ArrayList;
import java.util.HashSet;
import s3.s_2;

public final class t_2 {
    private static final t_2 instance = new t_2();

    public final HashSet<s_2> k = new HashSet<>();
    public final ArrayList<s_2> handedOn = new ArrayList<>();

    public static t_2 v() {
        return instance;
    }

    public void H(s_2 session) {
        handedOn.add(session);
    }
}
