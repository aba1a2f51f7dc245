package unnamed;

import com.google.android.material.slider.LabelFormatter;

/** Text of the progress slider's value bubble; the player gives it the seek target time. */
public abstract class SliderLabelFormatter implements LabelFormatter {
}
