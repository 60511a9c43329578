/*
 * Static fields shared across the whole process, holding a single pending connection. A second
 * request made before consent arrives overwrites the first one's values.
 */
package vpnstate;

import de.blinkt.openvpn.VPNHelper;

import java.util.List;

/**
 * The OpenVPN connection that waits for VPN consent. The OpenVPN plug-in fills it before it asks,
 * and MainActivity resumes it on the consent result (request code 24).
 */
public final class VpnPendingState {
    public static VPNHelper vpnHelper;
    public static String config;
    public static String username;
    public static String password;
    public static String name;
    public static List<String> bypassPackages;
}
