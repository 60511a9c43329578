/*
 * Runs MihomoVpnService under Robolectric with ShadowVpnBuilder in place and checks what it builds
 * and sends: the foreground notification, the app filter recorded in the last builder's
 * configuration, which tunnel descriptors stay open, log lines for packages it cannot add, and the
 * broadcasts of each shutdown path.
 */
package com.alnotra.nurichinavpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class MihomoVpnServiceTest {
    private static final String SELF = "com.alnotra.nurichinavpn";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * create, then startCommand(0, 1), delivers the intent as the first start, with the selected
     * apps as a String ArrayList extra.
     */
    private ServiceController<MihomoVpnService> start(String mode, String... apps) {
        Intent intent = new Intent(app, MihomoVpnService.class)
                .putExtra("mode", mode)
                .putStringArrayListExtra("selected_apps", new ArrayList<>(Arrays.asList(apps)));
        return Robolectric.buildService(MihomoVpnService.class, intent).create().startCommand(0, 1);
    }

    private static List<String> filter(String field) {
        // mConfig and its list fields are Builder internals, read by reflection from the builder
        // whose addAddress ran last; a list never set reads as null, which tells include mode and
        // exclude mode apart.
        Object config = ReflectionHelpers.getField(ShadowVpnBuilder.last, "mConfig");
        return ReflectionHelpers.getField(config, field);
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // The prefix is cut off; the list holds every broadcast since the test began, in
            // order, so later checks repeat earlier entries.
            actions.add(intent.getAction().replace("com.alnotra.nurichinavpn.", ""));
        }
        return actions;
    }

    @Test
    public void startShowsTheNotificationAndBuildsTheTunnelForAllButSelf() {
        MihomoVpnService service = start("global").get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Skylark", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Disconnect", notification.actions[0].title);
        assertEquals(Arrays.asList(SELF), filter("disallowedApplications"));
        assertNull(filter("allowedApplications"));
        // establish() is the device's part: null here, so the service stops itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void includeModeAllowsOnlyTheKnownSelectedApps() {
        // Only com.example.a is installed, so ShadowVpnBuilder.verifyApp throws for
        // com.example.missing; the app's own package is passed as well but is expected not to be
        // allowed.
        installed("com.example.a");
        start("include", "com.example.a", SELF, "com.example.missing");
        assertEquals(Arrays.asList("com.example.a"), filter("allowedApplications"));
        assertNull(filter("disallowedApplications"));
        assertTrue(logged("Failed to allow app: com.example.missing"));
    }

    @Test
    public void excludeModeDisallowsSelfAndTheSelectedApps() {
        installed("com.example.a");
        start("exclude", "com.example.a", "com.example.missing");
        // The app itself comes first, then the selected apps in the given order, minus those whose
        // lookup failed.
        assertEquals(Arrays.asList(SELF, "com.example.a"), filter("disallowedApplications"));
        assertTrue(logged("Failed to exclude app: com.example.missing"));
    }

    @Test
    public void aSecondStartClosesTheEarlierTunnel() throws Exception {
        // A real temp file makes establish return a descriptor, so the service keeps running
        // instead of stopping itself.
        ShadowVpnBuilder.tunnel = File.createTempFile("tun", null);
        try {
            ServiceController<MihomoVpnService> controller = start("global");
            controller.startCommand(0, 2);
            // established holds both descriptors; the earlier one is expected to be closed by the
            // time the second start finishes.
            assertFalse(ShadowVpnBuilder.established.get(0).getFileDescriptor().valid());
            assertTrue(ShadowVpnBuilder.established.get(1).getFileDescriptor().valid());
            assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        } finally {
            // Reset so that other tests see establish return null again.
            ShadowVpnBuilder.tunnel = null;
        }
    }

    @Test
    public void stopRevokeAndDestroyCloseTheTunnel() {
        ServiceController<MihomoVpnService> controller = Robolectric.buildService(MihomoVpnService.class,
                new Intent(app, MihomoVpnService.class).setAction("stop")).create();
        // Called directly to read the return value; a stop action should give START_NOT_STICKY,
        // stop the service and broadcast TUN_CLOSED.
        assertEquals(Service.START_NOT_STICKY, controller.get().onStartCommand(controller.getIntent(), 0, 1));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertEquals(Arrays.asList("TUN_CLOSED"), broadcasts());

        controller.get().onRevoke();
        assertEquals(Arrays.asList("TUN_CLOSED", "TUN_CLOSED"), broadcasts());

        controller.destroy();
        assertEquals(Arrays.asList("TUN_CLOSED", "TUN_CLOSED", "TUN_CLOSED", "VPN_DISCONNECTED"), broadcasts());
    }

    private void installed(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("MihomoVpnService").stream().anyMatch(log -> log.msg.contains(message));
    }
}
