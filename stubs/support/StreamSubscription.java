// Part of the Flutter stand-in: an event channel's live sink and where its events go.
package support;

import channel.EventSinkImpl;
import channel.ReplyTarget;
import java.util.concurrent.atomic.AtomicReference;

public final class StreamSubscription {
    public final AtomicReference<EventSinkImpl> current = new AtomicReference<>();
    public final ReplyTarget reply;

    public StreamSubscription(ReplyTarget reply) {
        this.reply = reply;
    }
}
