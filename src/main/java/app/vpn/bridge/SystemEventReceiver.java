/*
 * Receives several unrelated broadcasts in one receiver class, where eventKind decides which
 * handling runs and what type owner is cast to. Tunnel-created and tunnel-closed broadcasts become
 * maps pushed to the MainActivity traffic sink. Package add, remove and change broadcasts become
 * maps posted through the PackageService handler. VPN status extras are copied into a JSONObject
 * kept on VPNHelper. Other kinds close a WebViewActivity, react to org.torproject.android STATUS
 * broadcasts for each session of a t_2, or pass power, battery or storage changes to a w1.a_2.
 */
package app.vpn.bridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;
import android.text.TextUtils;
import android.util.Log;

import com.alnotra.nurichinavpn.MainActivity;

import de.blinkt.openvpn.VPNHelper;

import io.flutter.plugins.urllauncher.WebViewActivity;

import java.util.HashSet;
import java.util.Map;

import io.flutter.plugin.common.EventChannel;

import app.packages.PackageService;
import app.packages.ResultPoster;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.work.Logger;

import s3.s_2;
import s3.z_2;

import kotlin.Pair;

import kotlin.collections.MapsKt;

import w1.i_2;

import y1.t_2;

public final class SystemEventReceiver extends BroadcastReceiver {
    // Selects which receiver behaviour this instance implements; owner's type depends on it.
    public final int eventKind;
    /**
     * Cast in onReceive to MainActivity, PackageService, VPNHelper, WebViewActivity, t_2 or w1.a_2
     * according to eventKind; a mismatched pairing throws ClassCastException on the first
     * broadcast rather than at construction.
     */
    public final Object owner;

    /**
     * Both values are stored unchecked, so the caller must pair each kind with the owner type its
     * branch expects.
     */
    public SystemEventReceiver(int kind, Object owner) {
        this.eventKind = kind;
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Each case breaks or returns after its own handling, so one broadcast runs exactly one
        // behaviour; every kind other than 0 to 4 falls to the default branch.
        switch (eventKind) {
            case 0: {
                MainActivity mainActivity = (MainActivity) owner;
                // A null intent or an intent with no action is ignored here rather than throwing.
                String action = intent != null ? intent.getAction() : null;
                if (action != null) {
                    switch (action) {
                        case "com.alnotra.nurichinavpn.TUN_CREATED":
                            // -1 is the default passed to getIntExtra, so a broadcast without
                            // tun_fd sends nothing; tun_fd 42 yields the map {action=TUN_CREATED,
                            // tun_fd=42}.
                            int tunFd = intent.getIntExtra("tun_fd", -1);
                            if (tunFd != -1) {
                                Map<String, ? extends Object> tunEvent = MapsKt.mapOf(
                                        new Pair("action", "TUN_CREATED"),
                                        new Pair("tun_fd", tunFd)
                                );
                                // The sink is read on each broadcast and may be null, in which
                                // case the event is dropped but the log line below still runs.
                                EventChannel.EventSink trafficSink2 = mainActivity.trafficSink;
                                if (trafficSink2 != null) {
                                    trafficSink2.success(tunEvent);
                                }
                                Log.d("MainActivity", "\ud83d\udce4 Sent TUN FD to Flutter: " + tunFd);
                            }
                            break;

                        case "com.alnotra.nurichinavpn.TUN_CLOSED":
                            // Unlike TUN_CREATED, this event carries no extras and is sent
                            // whenever the sink is set.
                            Map<String, ? extends Object> closeEvent = MapsKt.mapOf(
                                    new Pair("action", "TUN_CLOSED")
                            );
                            EventChannel.EventSink trafficSink = mainActivity.trafficSink;
                            if (trafficSink != null) {
                                trafficSink.success(closeEvent);
                            }
                            Log.d("MainActivity", "\ud83d\udce4 Sent TUN_CLOSED to Flutter");
                            break;
                    }
                }
                break;
            }
            case 1:
                // Package broadcasts carry the package name as the scheme-specific part of the
                // data URI; with no data or no name, nothing is posted.
                if (intent != null) {
                    Uri data = intent.getData();

                    String packageName;
                    if (data != null && (packageName = data.getSchemeSpecificPart()) != null) {
                        Object value;
                        BaseBundle bundle = intent.getExtras();

                        if (bundle != null) {
                            value = bundle.get("android.intent.extra.REPLACING");
                        } else value = null;

                        // Stays null when there are no extras, no REPLACING key, or a value that
                        // is not a Boolean, so the posted map can hold a null isReplacing.
                        Boolean isReplacing = value instanceof Boolean ? (Boolean) value : null;
                        String intentAction = intent.getAction();
                        if (intentAction != null) {
                            String type;
                            // FULLY_REMOVED and REMOVED both map to removed, and CHANGED and
                            // REPLACED both map to updated; any other action returns early. For
                            // example, PACKAGE_ADDED for com.example.app with REPLACING true posts
                            // {packageName=com.example.app, type=installed, isReplacing=true}.
                            switch (intentAction) {
                                case "android.intent.action.PACKAGE_ADDED": {
                                    type = "installed";
                                    break;
                                }
                                case "android.intent.action.PACKAGE_FULLY_REMOVED":
                                case "android.intent.action.PACKAGE_REMOVED": {
                                    type = "removed";
                                    break;
                                }
                                case "android.intent.action.PACKAGE_CHANGED":
                                case "android.intent.action.PACKAGE_REPLACED": {
                                    type = "updated";
                                    break;
                                }
                                default:
                                    return;
                            }
                            Map<String, ? extends Object> map = MapsKt.mapOf(
                                    new Pair("packageName", packageName), new Pair("type", type), new Pair("isReplacing", isReplacing));
                            PackageService packageService = (PackageService) this.owner;
                            // The map is handed to ResultPoster and posted through the service's
                            // handler instead of being processed inside onReceive.
                            packageService.handler.post(new ResultPoster(5, packageService, map));
                        }
                    }
                }
                break;
            case 2:
                // intent is not null-checked in this branch; a null intent throws inside the try
                // and is printed by the outer catch.
                VPNHelper vpnHelper = (VPNHelper) owner;
                try {
                    // state is forwarded only when present; the statistics below are stored even
                    // without it.
                    if (intent.getStringExtra("state") != null) {
                        VPNHelper.a(vpnHelper, intent.getStringExtra("state"));
                    }
                    String duration = intent.getStringExtra("duration");
                    String lastPacketReceive = intent.getStringExtra("lastPacketReceive");
                    String byteIn = intent.getStringExtra("byteIn");
                    String byteOut = intent.getStringExtra("byteOut");
                    // Missing extras get defaults, so all four JSON keys are always present:
                    // 00:00:00 for duration, 0 for lastPacketReceive, and a single space for each
                    // byte count.
                    if (duration == null) {
                        duration = "00:00:00";
                    }
                    if (lastPacketReceive == null) {
                        lastPacketReceive = "0";
                    }
                    if (byteIn == null) {
                        byteIn = " ";
                    }
                    if (byteOut == null) {
                        byteOut = " ";
                    }

                    JSONObject jsonObject = new JSONObject();


                    try {
                        jsonObject.put("connected_on" , duration);
                        jsonObject.put("last_packet_receive" , lastPacketReceive);
                        jsonObject.put("byte_in" , byteIn);
                        jsonObject.put("byte_out" , byteOut);

                        // j is assigned only after all four puts succeed; a JSONException leaves
                        // its previous value in place.
                        vpnHelper.j = jsonObject;

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    VPNHelper.l.getClass();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 3:
                // equals is called on the literal, so a null action skips finish instead of
                // throwing.
                if ("close action".equals(intent.getAction()))
                    ((WebViewActivity)owner).finish();
                break;
            case 4:
                // The set is read once here, and every loop below iterates this same set.
                final HashSet<s_2> sessions = ((t_2)owner).k;
                // Only broadcasts with the org.torproject.android STATUS action are handled; any
                // other action is ignored.
                if (TextUtils.equals(intent.getAction(), "org.torproject.android.intent.action.STATUS"))
                {
                    for (var session:sessions) {
                        session.getClass();
                        // Rebuilt for each session as key - 'value' pairs with no separator, so
                        // extras a=1 and b=2 give "a - '1'b - '2'". A status broadcast must carry
                        // extras, or getExtras() returns null and this loop throws.
                        StringBuilder b = new StringBuilder();
                        //noinspection DataFlowIssue
                        for(var k:intent.getExtras().keySet())
                        {
                            //noinspection DataFlowIssue
                            var v = intent.getExtras().get(k);

                            //noinspection DataFlowIssue
                            b.append(k + " - '" + (v == null?"null":v.toString()) + "'");
                        }

                        z_2.e("Got Orbot status: " + b.toString());
                    }

                    // Only the ON and STARTS_DISABLED values are acted on; any other or missing
                    // status does nothing further.
                    final var orbotStatus = intent.getStringExtra("org.torproject.android.intent.extra.STATUS");
                    if (TextUtils.equals(orbotStatus, "ON")) {
                        final var socksPort = intent.getIntExtra("org.torproject.android.intent.extra.SOCKS_PROXY_PORT", 9050);
                        var proxyHost = intent.getStringExtra("org.torproject.android.intent.extra.SOCKS_PROXY_HOST");

                        if(TextUtils.isEmpty(proxyHost)) proxyHost="127.0.0.1";

                        for (var session:sessions) {
                            var tracker = session.a;

                            // Removing the pending callback v from i first stops it from running
                            // after this status has been applied.
                            tracker.i.removeCallbacks(tracker.v);
                            tracker.g(3, proxyHost,
                                    Integer.toString(socksPort),
                                    false);

                            t_2.v().H(session);
                        }
                    } else if (TextUtils.equals(orbotStatus, "STARTS_DISABLED")) {
                        for (var session : sessions) {
                            session.getClass();
                            z_2.p("Orbot integration for external applications is disabled. Waiting %ds before connecting to the default port. Enable external app integration in Orbot or use Socks v5 config instead of Orbot to avoid this delay.");
                        }
                    }
                }
                break;
            default: {
                // For every eventKind other than 0 to 4, the owner must be a w1.a_2, and its g
                // field picks one of the three action sets below.
                w1.a_2 constraintTracker = (w1.a_2) owner;
                switch (constraintTracker.g) {
                    case 0:
                        String action2 = intent.getAction();
                        if (action2 == null) {
                            return;
                        }
                        Logger.get().debug(w1.b_2.a, "Received ".concat(action2));
                        // Power connected and charging pass true, while power disconnected and
                        // discharging pass false; any other action returns without calling b.
                        switch (action2) {
                            case "android.intent.action.ACTION_POWER_CONNECTED":
                                constraintTracker.b(true);
                                return;
                            case "android.intent.action.ACTION_POWER_DISCONNECTED":
                                constraintTracker.b(false);
                                return;
                            case "android.os.action.CHARGING":
                                constraintTracker.b(true);
                                return;
                            case "android.os.action.DISCHARGING":
                                constraintTracker.b(false);
                                return;
                            default:
                                return;
                        }
                    case 1:
                        if (intent.getAction() == null) {
                            return;
                        }
                        Logger.get().debug(w1.c_2.a, "Received " + intent.getAction());
                        // The action is read again after logging, so this null check repeats the
                        // one above. BATTERY_LOW passes false and BATTERY_OKAY passes true.
                        String action = intent.getAction();
                        if (action != null) {
                            switch (action) {
                                case "android.intent.action.BATTERY_LOW":
                                    constraintTracker.b(false);
                                    return;
                                case "android.intent.action.BATTERY_OKAY":
                                    constraintTracker.b(true);
                                    return;
                                default:
                                    return;
                            }
                        }
                        return;
                    default:
                        // Any g other than 0 or 1 lands here and handles only the storage actions:
                        // low passes false and ok passes true.
                        if (intent.getAction() == null) {
                            return;
                        }
                        Logger.get().debug(i_2.a, "Received " + intent.getAction());
                        String action3 = intent.getAction();
                        if (action3 != null) {
                            switch (action3) {
                                case "android.intent.action.DEVICE_STORAGE_LOW":
                                    constraintTracker.b(false);
                                    return;
                                case "android.intent.action.DEVICE_STORAGE_OK":
                                    constraintTracker.b(true);
                                    return;
                                default:
                                    return;
                            }
                        }
                }
            }
        }
    }
}
