/*
 * Shares its values through static fields: a test sets tunnel before starting the service, then
 * reads last and established, so these values outlive any one service instance.
 */
package com.alnotra.nurichinavpn;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The host's part under Robolectric: VpnService.Builder's String-address forms call Android's
 * InetAddress.parseNumericAddress, which the JVM lacks, so they are handed on to the InetAddress
 * forms, and its app lookup goes to the app's PackageManager. The last builder is kept for the tests to read the tunnel it describes.
 * establish() answers null, as with no device, unless a test gives a file to stand for the interface.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /**
     * Set in addAddress, so it is the builder of the latest addAddress call.
     */
    public static VpnService.Builder last;
    public static File tunnel;
    public static final List<ParcelFileDescriptor> established = new ArrayList<>();

    @RealObject private VpnService.Builder real;

    /** The package lookup goes to the app's PackageManager instead of the system's binder. */
    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        // Only the throw matters: getApplicationInfo raises NameNotFoundException for a package
        // that is not installed, and that exception reaches the Builder call that checks the
        // package; the returned info is discarded.
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws Exception {
        last = real;
        return real.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws Exception {
        return real.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws Exception {
        return real.addDnsServer(InetAddress.getByName(address));
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        if (tunnel == null) {
            return null;
        }
        // Each call opens a fresh read-write descriptor on the same file, so closing one leaves
        // the others valid.
        established.add(ParcelFileDescriptor.open(tunnel, ParcelFileDescriptor.MODE_READ_WRITE));
        return established.get(established.size() - 1);
    }
}
