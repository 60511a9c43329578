/*
 * Drives MainActivity through its Flutter channels as Dart would, via a DartSide on the activity's
 * messenger, and checks the results through Robolectric shadows: started services and activities,
 * registered receivers, task state and notification channels. Each test gets a freshly set-up
 * activity; MAIN carries method calls, while TRAFFIC and EVENTS are event channels driven with
 * listen and cancel.
 */
package com.alnotra.nurichinavpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import de.blinkt.openvpn.VPNHelper;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;
import vpnstate.VpnPendingState;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String MAIN = "com.alnotra.nurichinavpn/mihomo";
    private static final String TRAFFIC = "com.alnotra.nurichinavpn/traffic";
    private static final String EVENTS = "com.alnotra.nurichinavpn/vpn_events";

    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private DartSide dart;

    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        // setup() runs create, start, postCreate, resume and visible, so onResume work such as
        // creating the notification channel is done before any test body runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Made after setup, because the messenger belongs to the engine that FlutterActivity
        // creates in onCreate.
        dart = new DartSide(activity);
    }

    @Test
    public void startMihomoStartsTheServiceWithTheExtrasOrTheirDefaults() throws Exception {
        Map<String, Object> args = new HashMap<>();
        args.put("proxyHost", "10.0.0.2");
        args.put("proxyPort", 1080);
        args.put("selectedApps", Arrays.asList("com.example.a"));
        args.put("mode", "include");
        assertEquals(true, dart.call(MAIN, "startMihomo", args));
        // getNextStartedService consumes the intent it returns, so the read after the
        // null-argument call sees only that call's intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MihomoVpnService.class.getName(), started.getComponent().getClassName());
        assertEquals("10.0.0.2", started.getStringExtra("proxy_host"));
        assertEquals(1080, started.getIntExtra("proxy_port", 0));
        assertEquals(Arrays.asList("com.example.a"), started.getStringArrayListExtra("selected_apps"));
        assertEquals("include", started.getStringExtra("mode"));

        assertEquals(true, dart.call(MAIN, "startMihomo", null));
        started = shadowOf(app).getNextStartedService();
        assertEquals("127.0.0.1", started.getStringExtra("proxy_host"));
        assertEquals(7890, started.getIntExtra("proxy_port", 0));
        assertTrue(started.getStringArrayListExtra("selected_apps").isEmpty());
        assertEquals("global", started.getStringExtra("mode"));
    }

    @Test
    public void stopMihomoSendsStopToTheService() throws Exception {
        assertEquals(true, dart.call(MAIN, "stopMihomo", null));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("stop", started.getAction());
        assertEquals(MihomoVpnService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void installPermissionIsReportedAndItsSettingsOpened() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals(false, dart.call(MAIN, "checkInstallPermission", null));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(true, dart.call(MAIN, "checkInstallPermission", null));

        // A null reply means success with no value; the settings screen is read from the
        // activity's started-activity queue.
        assertNull(dart.call(MAIN, "openInstallUnknownAppsSettings", null));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals("package:com.alnotra.nurichinavpn", settings.getDataString());
    }

    @Test
    public void getNativeLibDirAnswersTheAppsFolder() throws Exception {
        // Changed after launch, so the expected reply shows the folder is read at call time, not
        // cached at start-up.
        activity.getApplicationInfo().nativeLibraryDir = "/data/app/lib/arm64";
        assertEquals("/data/app/lib/arm64", dart.call(MAIN, "getNativeLibDir", null));
    }

    @Test
    public void checkVpnActiveIsTrueOnlyWithAVpnTransport() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        assertEquals(false, dart.call(MAIN, "checkVpnActive", null));
        // The registered caps object is changed in place, with no second setNetworkCapabilities,
        // so the query must read the capabilities at call time.
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        assertEquals(true, dart.call(MAIN, "checkVpnActive", null));
    }

    @Test
    public void requestVpnPermissionAnswersAtOnceOrOnTheConsentResult() throws Exception {
        // invoke, not call: the reply must still be pending while the consent screen is up, so the
        // looper is not driven here.
        CompletableFuture<Object> reply = dart.invoke(MAIN, "requestVpnPermission", null);
        assertFalse(reply.isDone());
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // receiveResult hands the result to the activity directly, and the reply is expected to be
        // complete when it returns, so get() is used without idling.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        assertEquals(true, reply.get());

        reply = dart.invoke(MAIN, "requestVpnPermission", null);
        consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertEquals(false, reply.get());

        // With prepare answering null, consent counts as already given and the reply comes without
        // any activity result.
        ShadowVpnService.setPrepareResult(null);
        assertEquals(true, dart.call(MAIN, "requestVpnPermission", null));
    }

    @Test
    public void getInstalledAppsListsNonSystemAppsByLabel() throws Exception {
        install("com.example.zeta", "zeta", 0);
        install("com.example.alpha", "Alpha", 0);
        install("com.example.system", "Base", ApplicationInfo.FLAG_SYSTEM);
        // The system package is expected to be dropped and the rest sorted by label; Skylark is
        // the one entry not installed here, and Alpha < Skylark < zeta holds both by character
        // code and ignoring case.
        List<Map<String, Object>> apps = (List<Map<String, Object>>) dart.call(MAIN, "getInstalledApps", null);
        StringBuilder names = new StringBuilder();
        for (Map<String, Object> app : apps) {
            names.append(app.get("appName")).append(' ');
            assertEquals("", app.get("icon"));
        }
        assertEquals("Alpha Skylark zeta ", names.toString());
        assertEquals("com.example.alpha", apps.get(0).get("packageName"));
    }

    @Test
    public void otherMethodsHandOnToTheTrafficHandler() throws Exception {
        Map<String, Long> stats = (Map<String, Long>) dart.call(MAIN, "getTrafficStats", null);
        assertTrue(stats.containsKey("rx") && stats.containsKey("tx"));
        assertEquals(true, dart.call(MAIN, "moveToBackground", null));
        // moveToBackground should move the task back and leave the activity running, not finish
        // it.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
        // An unknown method answers notImplemented, which DartSide reports as that string.
        assertEquals("notImplemented", dart.call(MAIN, "noSuchMethod", null));
    }

    @Test
    public void tunBroadcastsReachTheTrafficChannel() throws Exception {
        // No receiver exists before the first listen, so registering belongs to the event channel,
        // not to launch.
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        dart.call(EVENTS, "listen", null);
        dart.call(EVENTS, "cancel", null);
        dart.call(EVENTS, "listen", null);
        // listen, cancel, listen must leave exactly one receiver: a cancelled listener cannot stay
        // registered next to the new one.
        assertEquals(1, shadowOf(app).getRegisteredReceivers().size());
        dart.call(TRAFFIC, "listen", null);
        // Expected: a TUN_CREATED with tun_fd 7 reaches TRAFFIC as its action plus the fd, one
        // without tun_fd yields nothing, TUN_CLOSED carries its action only, and EVENTS receives
        // none of them.
        app.sendBroadcast(new Intent("com.alnotra.nurichinavpn.TUN_CREATED").putExtra("tun_fd", 7));
        app.sendBroadcast(new Intent("com.alnotra.nurichinavpn.TUN_CREATED"));
        app.sendBroadcast(new Intent("com.alnotra.nurichinavpn.TUN_CLOSED"));
        // Broadcasts wait on the paused main looper; idle delivers them before events is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(TRAFFIC + " {action=TUN_CREATED, tun_fd=7}", TRAFFIC + " {action=TUN_CLOSED}"), dart.events);
    }

    @Test
    public void consentResult24ResumesThePendingOpenVpnConnection() {
        VPNHelper helper = new VPNHelper(activity);
        // Static state that the request-code-24 result is expected to read; the test passes it in
        // no other way.
        VpnPendingState.vpnHelper = helper;
        VpnPendingState.config = "client\nremote vpn.example 1194";
        VpnPendingState.username = "user";
        VpnPendingState.password = "secret";
        VpnPendingState.name = "Home";
        VpnPendingState.bypassPackages = Arrays.asList("com.example.bank");

        // prepare still returns a consent intent, so the activity should ask again with request
        // code 1 and leave the helper's state null.
        activity.onActivityResult(24, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertNull(helper.state);

        ShadowVpnService.setPrepareResult(null);
        // Once prepare returns null, the statics are copied into VPNHelper's m, o, p, q and r, and
        // "CONNECTING Home" comes from b(), which reads q, so b() must run after q is set.
        activity.onActivityResult(24, Activity.RESULT_OK, null);
        assertEquals("client\nremote vpn.example 1194", VPNHelper.m);
        assertEquals("user", VPNHelper.o);
        assertEquals("secret", VPNHelper.p);
        assertEquals("Home", VPNHelper.q);
        assertEquals(Arrays.asList("com.example.bank"), VPNHelper.r);
        assertEquals("CONNECTING Home", helper.state);
    }

    @Test
    public void onResumeCreatesTheNotificationChannel() {
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("vpn_foreground_service"));
    }

    @Test
    public void destroyStopsTheVpnOnlyWhenFinishingAsTaskRoot() throws Exception {
        dart.call(EVENTS, "listen", null);
        // recreate destroys the activity without finishing it, so no stop intent may be started
        // even with a listener open.
        controller.recreate();
        assertNull(shadowOf(app).getNextStartedService());

        MainActivity second = controller.get();
        // The recreated activity has its own engine and messenger, so a new DartSide is needed to
        // reach it.
        DartSide secondDart = new DartSide(second);
        secondDart.call(EVENTS, "listen", null);
        second.onBackPressed();
        assertTrue(shadowOf(second).isTaskMovedToBack());
        assertFalse(second.isFinishing());

        second.finish();
        // Only a finishing destroy should send stop, unregister the receiver and end the open
        // stream with a null event.
        controller.pause().stop().destroy();
        assertEquals("stop", shadowOf(app).getNextStartedService().getAction());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        assertEquals(Arrays.asList(EVENTS + " null"), secondDart.events);
    }

    /**
     * nonLocalizedLabel gives a label without resources; FLAG_SYSTEM marks a system package.
     */
    private void install(String packageName, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}
