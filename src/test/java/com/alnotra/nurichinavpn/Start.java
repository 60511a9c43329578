/*
 * Carries the command-line arguments into a Robolectric test through system properties, since
 * JUnitCore runs the class without them. The test replays one Dart call on a fresh MainActivity;
 * if the call queued a service start with a component, it builds that service and runs its first
 * start command, then idles the looper and prints the recorded events.
 */
package com.alnotra.nurichinavpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start: under Robolectric, launches MainActivity, plays the Dart side (listens on
 * the two event channels, calls a method with JSON arguments), runs a service the call started,
 * and prints the reply and the events. Arguments: channel, method, JSON arguments.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class Start {
    public static void main(String[] args) {
        // args[0] and args[1] are required, or the array access throws; a missing JSON argument
        // becomes "{}", which toJava turns into an empty map, not null.
        System.setProperty("start.channel", args[0]);
        System.setProperty("start.method", args[1]);
        System.setProperty("start.json", args.length > 2 ? args[2] : "{}");
        org.junit.runner.Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status is 0 only when the test passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Android log lines go to standard output beside the printed reply.
        ShadowLog.stream = System.out;
        // The host's part: the installer gives the app its native library folder.
        ApplicationInfo app = RuntimeEnvironment.getApplication().getApplicationInfo();
        app.nativeLibraryDir = app.dataDir + "/lib";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartSide dart = new DartSide(activity);
        // Both event channels are opened before the call, so events from the call and from the
        // service are recorded.
        dart.call("com.alnotra.nurichinavpn/vpn_events", "listen", null);
        dart.call("com.alnotra.nurichinavpn/traffic", "listen", null);
        String method = System.getProperty("start.method");
        Object reply = dart.call(System.getProperty("start.channel"), method,
                toJava(new JSONObject(System.getProperty("start.json"))));
        System.out.println(method + " -> " + reply);
        // Only one queued service start is taken; one with no component is not run.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (started != null && started.getComponent() != null) {
            System.out.println("starting service " + started.getComponent().getShortClassName() + " " + started.getExtras());
            @SuppressWarnings("unchecked")
            Class<Service> service = (Class<Service>) Class.forName(started.getComponent().getClassName());
            ServiceController<Service> controller = Robolectric.buildService(service, started).create().startCommand(0, 1);
            // A service that stopped itself in its first command, as MihomoVpnService does when
            // establish returns null, is destroyed so that its shutdown broadcasts go out too.
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                controller.destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (String event : dart.events) {
            System.out.println("event " + event);
        }
    }

    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).get(i)));
            }
            return list;
        }
        // Strings, numbers and booleans pass through as org.json parsed them, and JSONObject.NULL
        // becomes null; {"a":[1,null]} gives a map from a to the list [1, null].
        return json == JSONObject.NULL ? null : json;
    }
}
