/*
 * Turns outgoing events into records stamped by two clocks and passes them with a priority-tagged
 * context to a scheduler. It also builds TransportProviders bound to a destination's encodings and
 * backend data. A process-wide RuntimeComponent, built once by initialize, supplies the instance
 * through getInstance, which throws until initialize has run.
 */
package unnamed;

import android.content.Context;

import java.util.Collections;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class EventTransportFactory implements EventSink {
    /**
     * volatile makes the double-checked locking in initialize publish the built component to other
     * threads.
     */
    public static volatile RuntimeComponent component;
    public final TimeSource eventClock;
    public final EventStore eventStore;
    public final EventScheduler scheduler;
    public final TimeSource uptimeClock;

    @Inject
    public EventTransportFactory(TimeSource eventClock, TimeSource uptimeClock, EventScheduler scheduler, EventStore eventStore, StartupInitializer initializer) {
        this.eventClock = eventClock;
        this.uptimeClock = uptimeClock;
        this.scheduler = scheduler;
        this.eventStore = eventStore;
        initializer.start();
    }

    public static EventTransportFactory getInstance() {
        // Reading the field once into a local avoids a second volatile read between the check and
        // the use.
        RuntimeComponent local = component;
        if (local == null) {
            throw new IllegalStateException("Not initialized!");
        } else {
            return local.getRuntime();
        }
    }

    public static Set<PayloadEncoding> getSupportedEncodings(TransportDestination transport) {
        // Destinations that declare encodings get them as a read-only view; any other destination
        // gets only "proto".
        if (transport instanceof EncodingDestination) {
            return Collections.unmodifiableSet(((EncodingDestination) transport).getEncodings());
        } else {
            return Collections.singleton(PayloadEncoding.of("proto"));
        }
    }

    public static void initialize(Context applicationContext) {
        // Only the first call builds the component, so later calls with a different context have
        // no effect.
        if (component == null) {
            synchronized (EventTransportFactory.class) {
                if (component == null) {
                    component = RuntimeComponentFactory.builder().setContext(applicationContext).build();
                }

            }
        }

    }

    @Override
    public void send(OutgoingEvent event, ScheduleCallback callback) {
        // The event's own priority is attached to its context before scheduling.
        scheduler.schedule(event.getContext().withPriority(event.getEvent().getPriority()), createEvent(event), callback);
    }

    public final EventRecord createEvent(OutgoingEvent input) {
        // Both clocks are read at the moment the record is built, not when the event was created.
        return EventRecord.builder()
                .setEventMillis(eventClock.getTime())
                .setUptimeMillis(uptimeClock.getTime())
                .setTransportName(input.getTransportName())
                .setPayload(new EventPayload(input.getEncoding(), input.getPayload()))
                .setCode(input.getEvent().getCode())
                .build();
    }

    public EventStore getEventStore() {
        return this.eventStore;
    }

    public TransportProvider createFactory(TransportDestination transport) {
        return new DefaultTransportProvider(getSupportedEncodings(transport),
                BackendContext.builder().setBackendName(transport.getName()).setExtras(transport.getExtras()).build(),
                this);
    }
}
