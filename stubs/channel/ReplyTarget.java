// Part of the Flutter stand-in: where an event channel's events go, the messenger and the channel name.
package channel;

import io.flutter.plugin.common.BinaryMessenger;

public final class ReplyTarget {
    public final BinaryMessenger channel;
    public final String replyId;

    public ReplyTarget(BinaryMessenger channel, String replyId) {
        this.channel = channel;
        this.replyId = replyId;
    }
}
