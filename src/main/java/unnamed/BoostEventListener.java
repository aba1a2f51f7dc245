package unnamed;

/**
 * Callback of a JRotateImageButton knob (SFX screens).
 */
public interface BoostEventListener {
    /** A drag on the knob began at this position. */
    void onRotateStart(int position);

    /** The position changed; adjusting is true while the finger is still on the knob. */
    void onRotateChanged(int position, boolean adjusting);

    /** The drag ended; changed tells whether the position differs from where it began. */
    void onRotateEnd(boolean changed);
}
