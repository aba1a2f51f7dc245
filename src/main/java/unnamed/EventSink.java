/*
 * Sends one outgoing event, with a callback passed along for it.
 */
package unnamed;

public interface EventSink {
    void send(OutgoingEvent event, ScheduleCallback callback);
}
