package unnamed;

/**
 * Callback that does nothing when invoked.
 */
public final class NoOpCallback implements EventCallback {
    @Override
    public final void invoke() {
    }
}
