// Stand-in for Flutter's EventChannel. As in Flutter, an event channel is a method channel that
// answers "listen" and "cancel"; each listen makes a new sink, and only the live one sends.
package io.flutter.plugin.common;

import channel.EventSinkImpl;
import channel.ReplyTarget;
import support.StreamSubscription;

public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        StreamSubscription subscription = new StreamSubscription(new ReplyTarget(messenger, name));
        messenger.setMethodCallHandler(name, (call, result) -> {
            switch (call.method) {
                case "listen":
                    EventSinkImpl sink = new EventSinkImpl(subscription);
                    if (subscription.current.getAndSet(sink) != null) {
                        handler.onCancel(null);
                    }
                    // Flutter catches a RuntimeException from onListen, clears the sink and
                    // replies with an error; this stub lets it propagate.
                    handler.onListen(call.arguments, sink);
                    result.success(null);
                    break;
                case "cancel":
                    if (subscription.current.getAndSet(null) == null) {
                        result.error("error", "No active stream to cancel", null);
                        break;
                    }
                    handler.onCancel(call.arguments);
                    result.success(null);
                    break;
                default:
                    result.notImplemented();
            }
        });
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /**
     * Flutter's EventSink also has error and endOfStream; this stub's only has success.
     */
    public interface EventSink {
        void success(Object event);
    }
}
