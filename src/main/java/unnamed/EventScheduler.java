/*
 * Takes a backend context, one event record and a callback to hand the scheduling to.
 */
package unnamed;

public interface EventScheduler {
    void schedule(BackendContext context, EventRecord event, ScheduleCallback callback);
}
