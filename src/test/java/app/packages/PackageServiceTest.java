/*
 * Drives the package plug-in end to end under Robolectric. Each test starts MainActivity and calls
 * the app.packages channels of its engine through DartSide, which gives back the reply or a string
 * such as "error CODE" or "notImplemented", and records stream events as "channel value" strings.
 * install puts packages into the shadow package manager. broadcast delivers intents and idles the
 * main looper, so each assertion sees the effect of the step just before it.
 */
package app.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import com.alnotra.nurichinavpn.DartSide;
import com.alnotra.nurichinavpn.MainActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageServiceTest {
    private static final String CHANNEL = "app.packages";
    private final Application app = RuntimeEnvironment.getApplication();
    private DartSide dart;

    @Before
    public void launch() {
        // A new activity is built for each test, so every test talks to a newly set-up activity.
        dart = new DartSide(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /**
     * Fills only the fields the plug-in maps: the label via nonLocalizedLabel, versionName 1.2,
     * long version code 12, and the given flags and enabled state.
     */
    private PackageInfo install(String packageName, int flags, boolean enabled) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.2";
        info.setLongVersionCode(12);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = "Label of " + packageName;
        info.applicationInfo.flags = flags;
        info.applicationInfo.enabled = enabled;
        shadowOf(app.getPackageManager()).installPackage(info);
        return info;
    }

    /**
     * The shadow manager also lists other packages, so only com.example. names are kept, and they
     * are sorted so the assertion does not depend on listing order.
     */
    private List<String> listed(boolean includeSystem, boolean includeDisabled) throws Exception {
        List<String> names = new ArrayList<>();
        for (Map<String, Object> map : (List<Map<String, Object>>) dart.call(CHANNEL, "listPackages",
                Map.of("includeSystem", includeSystem, "includeDisabled", includeDisabled))) {
            if (((String) map.get("packageName")).startsWith("com.example.")) {
                names.add((String) map.get("packageName"));
            }
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void listPackagesFiltersSystemAndDisabledAndAddsMetaData() throws Exception {
        install("com.example.user", 0, true);
        install("com.example.system", ApplicationInfo.FLAG_SYSTEM, true);
        install("com.example.disabled", 0, false);
        // The flags act independently: a system package shows only with includeSystem and a
        // disabled one only with includeDisabled, so with both false only the user package
        // remains.
        assertEquals(Arrays.asList("com.example.user"), listed(false, false));
        assertEquals(Arrays.asList("com.example.system", "com.example.user"), listed(true, false));
        assertEquals(Arrays.asList("com.example.disabled", "com.example.user"), listed(false, true));

        // The Bundle is attached after installation to the same info object; its int 3 must come
        // back as the string "3".
        PackageInfo withMeta = install("com.example.meta", 0, true);
        withMeta.applicationInfo.metaData = new Bundle();
        withMeta.applicationInfo.metaData.putInt("level", 3);
        for (Map<String, Object> map : (List<Map<String, Object>>) dart.call(CHANNEL, "listPackages", Map.of("includeMeta", true))) {
            if (map.get("packageName").equals("com.example.meta")) {
                assertEquals(Map.of("level", "3"), map.get("metaData"));
            }
            // With includeMeta every listed package carries the key, whether or not it has
            // metadata.
            assertTrue(map.containsKey("metaData"));
        }
        // Null arguments leave every flag false, so the first map has no metaData key.
        assertFalse(((List<Map<String, Object>>) dart.call(CHANNEL, "listPackages", null)).get(0).containsKey("metaData"));
    }

    @Test
    public void getPackageAnswersTheMapWithSignaturesOnlyWhenAsked() throws Exception {
        // Installs a system package with one signature made of the bytes 1, 2, 3.
        install("com.example.app", ApplicationInfo.FLAG_SYSTEM, true).signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        Map<String, Object> map = (Map<String, Object>) dart.call(CHANNEL, "getPackage", Map.of("packageName", "com.example.app"));
        assertEquals("com.example.app", map.get("packageName"));
        assertEquals("Label of com.example.app", map.get("appName"));
        assertEquals("1.2", map.get("versionName"));
        // versionCode arrives as a Long (12L), not as an Integer.
        assertEquals(12L, map.get("versionCode"));
        assertEquals(true, map.get("isSystem"));
        assertEquals(true, map.get("isEnabled"));
        // Without includeSignatures the key is absent, not just empty.
        assertFalse(map.containsKey("signatures"));

        map = (Map<String, Object>) dart.call(CHANNEL, "getPackage", Map.of("packageName", "com.example.app", "includeSignatures", true));
        // One lowercase 64-digit SHA-256 hex string of the signature bytes.
        assertEquals(Arrays.asList("039058c6f2c0cb492c533b0a4d14ef77cc0f78abccced5287d84a1a2011cfb81"), map.get("signatures"));

        // An uninstalled name makes getPackage fail with ERR_GET rather than NOT_FOUND, and an
        // unknown method name gets notImplemented.
        assertEquals("error ERR_GET", dart.call(CHANNEL, "getPackage", Map.of("packageName", "com.example.missing")));
        assertEquals("notImplemented", dart.call(CHANNEL, "uninstall", null));
    }

    @Test
    public void getRequestedPermissionsAnswersTheListNullOrNotFound() throws Exception {
        install("com.example.net", 0, true).requestedPermissions = new String[] {"android.permission.INTERNET"};
        install("com.example.none", 0, true);
        // Requested permissions come back as a list of names.
        assertEquals(Arrays.asList("android.permission.INTERNET"), dart.call(CHANNEL, "getRequestedPermissions", Map.of("packageName", "com.example.net")));
        // A package that requests nothing gives null, not an empty list.
        assertNull(dart.call(CHANNEL, "getRequestedPermissions", Map.of("packageName", "com.example.none")));
        // Unlike getPackage, an uninstalled package here answers NOT_FOUND.
        assertEquals("error NOT_FOUND", dart.call(CHANNEL, "getRequestedPermissions", Map.of("packageName", "com.example.missing")));
    }

    @Test
    public void errorPosterPicksTheCodeByKind() throws Exception {
        List<String> codes = new ArrayList<>();
        // The ErrorPoster kind picks the code (0 gives ERR_LIST, 1 gives ERR_GET, 2 gives
        // ERR_PERMS), and the exception's message becomes the error message.
        for (int kind = 0; kind < 3; kind++) {
            new ErrorPoster(new io.flutter.plugin.common.MethodChannel.Result() {
                public void success(Object result) { }
                public void error(String code, String message, Object details) { codes.add(code + " " + message); }
                public void notImplemented() { }
            }, new Exception("boom"), kind).run();
        }
        assertEquals(Arrays.asList("ERR_LIST boom", "ERR_GET boom", "ERR_PERMS boom"), codes);
    }

    /**
     * Attaches the package data URI and EXTRA_REPLACING only when given, then idles the main
     * looper so the receiver runs before the next step.
     */
    private void broadcast(String action, String packageName, Boolean replacing) {
        Intent intent = new Intent(action);
        if (packageName != null) {
            intent.setData(Uri.fromParts("package", packageName, null));
        }
        if (replacing != null) {
            intent.putExtra(Intent.EXTRA_REPLACING, replacing.booleanValue());
        }
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void packageChangesArriveWhileListenedTo() throws Exception {
        // Listening registers the package receiver.
        dart.call("app.packages/events", "listen", null);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.a", null);
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.b", true);
        broadcast(Intent.ACTION_PACKAGE_REPLACED, "com.example.c", false);
        broadcast(Intent.ACTION_PACKAGE_CHANGED, "com.example.d", null);
        // RESTARTED is not in the filter, and ADDED without data fails the package scheme match,
        // so neither of these two produces an event.
        broadcast(Intent.ACTION_PACKAGE_RESTARTED, "com.example.e", null);
        broadcast(Intent.ACTION_PACKAGE_ADDED, null, null);
        // ADDED maps to installed, REMOVED to removed, and both REPLACED and CHANGED to updated;
        // isReplacing is null whenever the extra is absent.
        assertEquals(Arrays.asList(
                "app.packages/events {packageName=com.example.a, type=installed, isReplacing=null}",
                "app.packages/events {packageName=com.example.b, type=removed, isReplacing=true}",
                "app.packages/events {packageName=com.example.c, type=updated, isReplacing=false}",
                "app.packages/events {packageName=com.example.d, type=updated, isReplacing=null}"), dart.events);

        // Cancelling unregisters the receiver, so the later broadcast adds nothing and the count
        // stays 4.
        dart.call("app.packages/events", "cancel", null);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.f", null);
        assertEquals(4, dart.events.size());
    }
}
