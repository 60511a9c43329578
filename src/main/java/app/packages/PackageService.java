/*
 * Serves package queries from Flutter and streams package changes. onAttachedToEngine must run
 * first, because it stores the application context that every other method reads and binds both
 * channels to this object. onMethodCall picks a coroutine block by method name and launches it on
 * the IO-backed scope, giving each block this service and the result it must answer. onListen and
 * onCancel form a pair around one SystemEventReceiver, and sendPackageEvent forwards to the
 * current sink only while one is set.
 */
package app.packages;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;

import app.vpn.bridge.SystemEventReceiver;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

/**
 * The package-listing plug-in: method channel app.packages answers from coroutines on the IO
 * dispatcher, event channel app.packages/events sends package changes while it is listened to.
 */
public final class PackageService implements FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    /**
     * Runnables posted to this handler run on the main thread, which is where Flutter channel
     * replies and events are made.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The scope is backed by the IO dispatcher, so package-manager queries stay off the main
     * thread.
     */
    private final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getIO());
    /**
     * Set in onAttachedToEngine; getPackageManager, onListen and onCancel dereference it, so none
     * of them may run before attachment.
     */
    private Context context;
    /**
     * Non-null only between onListen and onCancel.
     */
    private EventChannel.EventSink eventSink;
    private SystemEventReceiver receiver;

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        new MethodChannel(binding.getBinaryMessenger(), "app.packages").setMethodCallHandler(this);
        new EventChannel(binding.getBinaryMessenger(), "app.packages/events").setStreamHandler(this);
    }

    public PackageManager getPackageManager() {
        return context.getPackageManager();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Each block gets a null continuation; an unknown method answers notImplemented at once
        // and launches nothing.
        Function2 block;
        switch (call.method) {
            case "listPackages":
                block = new ListPackagesCoroutine(this, isTrue(call, "includeSystem"), isTrue(call, "includeDisabled"), isTrue(call, "includeMeta"), result, null);
                break;
            case "getPackage":
                // packageName is passed as given, so it can be null when the argument is absent.
                block = new FetchMapCoroutine(this, call.argument("packageName"), isTrue(call, "includeSignatures"), result, null);
                break;
            case "getRequestedPermissions":
                block = new RequestedPermissionsCoroutine(this, call.argument("packageName"), result, null);
                break;
            default:
                result.notImplemented();
                return;
        }
        BuildersKt.launch(scope, Dispatchers.getIO(), CoroutineStart.DEFAULT, block);
    }

    /**
     * A flag counts as set only when its argument is Boolean.TRUE; a missing key, a null argument
     * map value or any other type gives false.
     */
    private static boolean isTrue(MethodCall call, String key) {
        return Boolean.TRUE.equals(call.argument(key));
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        eventSink = events;
        // Kind 1 receiver holding this service; as the test checks, the package broadcasts it gets
        // come out on the sink as event maps.
        receiver = new SystemEventReceiver(1, this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a package: data URI; with this scheme in the filter they match,
        // and an intent with no data no longer does.
        filter.addDataScheme("package");
        // Exported, because these broadcasts come from the system rather than from this app.
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    public void onCancel(Object arguments) {
        // The guard lets a cancel without a prior listen pass, and clearing the field keeps a
        // second cancel from unregistering again, which would throw IllegalArgumentException.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        eventSink = null;
    }

    public void sendPackageEvent(Map event) {
        // Events raised while nobody listens are dropped, not queued.
        if (eventSink != null) {
            eventSink.success(event);
        }
    }

    public static ArrayList listPackages(PackageService service, boolean includeSystem, boolean includeDisabled, boolean includeMeta) throws Exception {
        ArrayList list = new ArrayList();
        // GET_META_DATA fills applicationInfo.metaData, which is read below when includeMeta is
        // set.
        for (PackageInfo info : service.getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA)) {
            ApplicationInfo app = info.applicationInfo;
            // A package is skipped if it is a system package and those are excluded, or if it is
            // disabled and those are excluded; with both flags false, only enabled non-system
            // packages remain.
            if ((!includeSystem && (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0) || (!includeDisabled && !app.enabled)) {
                continue;
            }
            // Listings never include signatures.
            Map map = toMap(service.getPackageManager(), info, false);
            if (includeMeta) {
                HashMap metaData = new HashMap();
                if (app.metaData != null) {
                    for (String key : app.metaData.keySet()) {
                        // String.valueOf turns every value into text, so an int 3 becomes "3" and
                        // a null value becomes "null".
                        metaData.put(key, String.valueOf(app.metaData.get(key)));
                    }
                }
                // Whenever includeMeta is set the key is present, holding an empty map for a
                // package without metadata.
                map.put("metaData", metaData);
            }
            list.add(map);
        }
        return list;
    }

    public Map readMap(String packageName, boolean includeSignatures) throws Exception {
        PackageManager pm = getPackageManager();
        // Signatures are fetched only when wanted. For an unknown name, getPackageInfo throws
        // NameNotFoundException, which propagates to the calling block.
        return toMap(pm, pm.getPackageInfo(packageName, includeSignatures ? PackageManager.GET_SIGNATURES : 0), includeSignatures);
    }

    /** The package's map from the info already fetched, so a listing asks for each package once. */
    private static Map toMap(PackageManager pm, PackageInfo info, boolean includeSignatures) throws Exception {
        ApplicationInfo app = info.applicationInfo;
        HashMap map = new HashMap();
        map.put("packageName", info.packageName);
        map.put("appName", pm.getApplicationLabel(app).toString());
        map.put("versionName", info.versionName);
        // PackageInfoCompat gives the version code as a long on every platform level.
        map.put("versionCode", PackageInfoCompat.getLongVersionCode(info));
        map.put("isSystem", (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
        map.put("isEnabled", app.enabled);
        if (includeSignatures) {
            ArrayList signatures = new ArrayList();
            for (Signature signature : info.signatures) {
                StringBuilder hex = new StringBuilder();
                // A fresh digest for each signature yields 32 bytes, hence 64 hex digits per
                // signature.
                for (byte b : MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())) {
                    // %02x on a byte adds 256 to negative values, so -1 gives "ff" and 5 gives
                    // "05"; every byte comes out as exactly two digits.
                    hex.append(String.format("%02x", b));
                }
                signatures.add(hex.toString());
            }
            map.put("signatures", signatures);
        }
        return map;
    }
}
