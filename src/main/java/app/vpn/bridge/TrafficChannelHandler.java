/*
 * Answers Flutter method-channel calls for MainActivity. handlerKind chooses between a small
 * built-in set of methods and forwarding each call to MainActivity.handleMethodCall.
 */
package app.vpn.bridge;

import android.net.TrafficStats;

import com.alnotra.nurichinavpn.MainActivity;

import io.flutter.plugin.common.MethodCall;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;

import kotlin.collections.MapsKt;

public final class TrafficChannelHandler implements MethodChannel.MethodCallHandler {
    /**
     * 0 selects the built-in traffic methods; any other value forwards every call.
     */
    public final int handlerKind;

    public final MainActivity activity;

    public TrafficChannelHandler(MainActivity mainActivity, int handlerKind) {
        this.handlerKind = handlerKind;
        this.activity = mainActivity;
    }

    @Override
    public final void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        switch (handlerKind) {
            case 0:
                switch (methodCall.method) {
                    case "getTrafficStats":
                        // TrafficStats gives device-wide byte totals since boot, not per-app
                        // counts, and each value can be UNSUPPORTED (-1) where the device lacks
                        // support.
                        result.success(MapsKt.mapOf(new Pair("rx", TrafficStats.getTotalRxBytes()), new Pair("tx", TrafficStats.getTotalTxBytes())));
                        break;
                    case "moveToBackground":
                        // moveTaskToBack(true) moves the whole task back even when this activity
                        // isn't its root, and the reply is true regardless of its return value.
                        this.activity.moveTaskToBack(true);
                        result.success(true);
                        break;
                    default:
                        // Unknown names get notImplemented, which Dart callers receive as a
                        // MissingPluginException.
                        result.notImplemented();
                        break;
                }
                break;
            default:
                MainActivity.handleMethodCall(this.activity, methodCall, result);
                break;
        }
    }
}
