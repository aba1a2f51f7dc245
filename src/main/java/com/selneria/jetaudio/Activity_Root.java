package com.selneria.jetaudio;

import android.app.Activity;

/**
 * Base of the small dialog-styled screens (rename/save/week pickers, timer, SFX profiles). Each
 * subclass applies its own theme before super.onCreate and uses only the Activity API.
 */
public class Activity_Root extends Activity {
}
