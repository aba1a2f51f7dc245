package unnamed;

/** Told when an event has been scheduled. */
public interface ScheduleCallback {
}
