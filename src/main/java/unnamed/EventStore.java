package unnamed;

/** Where events wait until they are sent. */
public interface EventStore {
}
