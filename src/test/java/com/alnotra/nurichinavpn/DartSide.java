/*
 * Plays the Dart end of one messenger: the constructor records every platform-to-Dart message in
 * events, invoke folds a method call's success, error or notImplemented answer into one
 * CompletableFuture value, and call drives Robolectric's main looper until that value arrives.
 * Create one per activity, after setup, since the messenger belongs to that activity's engine.
 */
package com.alnotra.nurichinavpn;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** Plays the Dart side of the Flutter stand-in for the tests and the start example. */
public final class DartSide {
    public final BinaryMessenger messenger;
    /** What the platform sent, as "channel message". */
    public final List<String> events = new ArrayList<>();

    public DartSide(MainActivity activity) {
        this(activity.getFlutterEngine().getDartExecutor().getBinaryMessenger());
    }

    public DartSide(BinaryMessenger messenger) {
        this.messenger = messenger;
        // setReceiver replaces any earlier receiver, so only the newest DartSide on a messenger
        // records anything; a null message is kept as "channel null", which ends an event stream.
        messenger.setReceiver((channel, message) -> events.add(channel + " " + message));
    }

    /** Calls a method; the reply is its value, "error CODE" or "notImplemented". */
    public CompletableFuture<Object> invoke(String channel, String method, Object arguments) {
        CompletableFuture<Object> reply = new CompletableFuture<>();
        messenger.invokeMethod(channel, new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply.complete(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply.complete("error " + errorCode);
            }

            @Override
            public void notImplemented() {
                reply.complete("notImplemented");
            }
        });
        return reply;
    }

    /** Calls a method and runs the main looper until the reply comes. */
    public Object call(String channel, String method, Object arguments) throws Exception {
        CompletableFuture<Object> reply = invoke(channel, method, arguments);
        // Waits at most about 10 s (1000 rounds of 10 ms); the sleep gives replies completed off
        // the main thread time to land between idles.
        for (int i = 0; i < 1000 && !reply.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!reply.isDone()) {
            throw new AssertionError("no reply to " + method);
        }
        return reply.get();
    }
}
