package unnamed;

/**
 * A time source read in milliseconds.
 */
public interface Clock extends TimeSource {
}
