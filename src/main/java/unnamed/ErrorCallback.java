package unnamed;

/** Told when a billing step failed. */
public interface ErrorCallback {
    void onError();
}
