package unnamed;

/**
 * Overrides nothing, so every callback uses the interface's default behaviour.
 */
public class NoOpViewUpdateCallback implements ImageLoader.ViewUpdateCallback {
}
