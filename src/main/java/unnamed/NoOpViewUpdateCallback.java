package unnamed;

/**
 * Does nothing when an image is ready.
 */
public class NoOpViewUpdateCallback implements ImageLoader.ViewUpdateCallback {
    @Override
    public void onImageReady(ArtworkRequest request, MediaCard card, boolean showText) {
    }
}
