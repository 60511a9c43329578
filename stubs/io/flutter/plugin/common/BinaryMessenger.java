// Stand-in for the Flutter engine's messenger (no registry serves Flutter): it carries channel calls
// between the platform side and the Dart side, played by the start example and the tests, in-process.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private BiConsumer<String, Object> receiver = (channel, message) -> { };

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /** The Dart side calls a method on a platform channel. */
    public void invokeMethod(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }

    /** The platform sends a message to the Dart side; on an event channel null ends the stream. */
    public void send(String channel, Object message) {
        // Flutter's BinaryMessenger.send takes an encoded ByteBuffer; this one passes the Java
        // object straight to the receiver, with no codec.
        receiver.accept(channel, message);
    }

    /** The Dart side's receiver of what the platform sends. */
    public void setReceiver(BiConsumer<String, Object> receiver) {
        this.receiver = receiver;
    }
}
