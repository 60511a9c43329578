// Part of the Flutter stand-in: the sink an event channel hands to its stream handler on "listen".
package channel;

import io.flutter.plugin.common.EventChannel;
import java.util.concurrent.atomic.AtomicBoolean;
import support.StreamSubscription;

public final class EventSinkImpl implements EventChannel.EventSink {
    public final StreamSubscription currentSubscription;
    public final AtomicBoolean isCancelled = new AtomicBoolean(false);

    public EventSinkImpl(StreamSubscription subscription) {
        this.currentSubscription = subscription;
    }

    @Override
    public void success(Object event) {
        if (isCancelled.get() || currentSubscription.current.get() != this) {
            return;
        }
        currentSubscription.reply.channel.send(currentSubscription.reply.replyId, event);
    }
}
