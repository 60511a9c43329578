/*
 * Mutable holder, so a stream handler can swap or clear the current sink.
 */
package events;

import channel.EventSinkImpl;

/** The sink of the stream that is listened to, if any. */
public final class EventStreamHolder {
    public EventSinkImpl sink;
}
