/*
 * Maps a preset index to the values stored in its PRESETS row. Every getter first checks the index
 * against getPresetCount, which asks FeatureFlags on each call, so the usable range follows the
 * current full-version state. An index outside that range gets a fixed fallback value instead of
 * an exception. getSavedMode reads the stored preset index and clamps it the same way, so its
 * result can go straight to the getters.
 */
package unnamed;

import android.content.Context;

import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudioplut.R;

public class VisualizerPresets {

    // Each preset: title, raw resource, background color, canvas resource (0 for none), flag.
    public static final Object[][] PRESETS = {
            {"Power Spectrum",                     R.raw.basic_spectrum,                              0xFF000000, 0,                        false},
            {"Reflected Spectrum",                 R.raw.enhanced_spectrum,                           0xFF000000, 0,                        false},
            {"Dancing Lights",                     R.raw.dancing_lights,                              0xFF000000, 0,                        false},
            {"Eclipse",                            R.raw.sound_eclipse,                               0xFF000000, 0,                        false},
            {"Stained Glass",                      R.raw.ambilight,                                   0xFF000000, 0,                        false},
            {"LED Spectrum",                       R.raw.led_spectrum_green_red,                      0xFF000000, 0,                        false},
            {"Supernova",                          R.raw.audio_surf_iii,                              0xFF000000, 0,                        false},
            {"Balloon",                            R.raw.rainbow_soundviz,                            0xFF000000, 0,                        false},
            {"Rainbow Spectrum",                   R.raw.rainbow_spectrum,                            0xFF000000, 0,                        false},
            {"Pulsar",                             R.raw.sound_eclipse_rpm,                           0xFF000000, 0,                        false},
            {"Event Horizon",                      R.raw.basic_audio_visualizer,                      0xFF000000, 0,                        false},
            {"Holiday Lights",                     R.raw.audio_eclipse,                               0xFF000000, 0,                        false},
            {"Spinning Wheel",                     R.raw.polar_viz,                                   0xFF000000, 0,                        false},
            {"Mirror Room",                        R.raw.dancing_dots,                                0xFF000000, 0,                        false},
            {"Event Horizon II",                   R.raw.embellished_audio_visualizer,                0xFF000000, 0,                        false},
            {"Light Beam",                         R.raw.ambilight_ii,                                0xFF000000, 0,                        false},
            {"Wi-Fi",                              R.raw.polar_visualizer,                            0xFF000000, 0,                        false},
            {"Eclipse II",                         R.raw.audio_eclipse_ii,                            0xFF000000, 0,                        false},
            {"Spark",                              R.raw.fractal,                                     0xFF000000, 0,                        false},
            {"Mirror Room II",                     R.raw.dancing_dots_ii,                             0xFF000000, 0,                        false},
            {"Black Hole",                         R.raw.lensing,                                     0xFF000000, 0,                        false},
            {"Galaxy",                             R.raw.simplicity_galaxy,                           0xFF000000, 0,                        false},
            {"Quasicrystal",                       R.raw.quasicrystal,                                0xFF000000, 0,                        false},
            {"Vinyl",                              R.raw.vinyl,                                       0xFFFFFFFF, 0,                        true},
            {"Neon Waves",                         R.raw.sound_sinus_wave,                            0xFF000000, 0,                        false},
            {"I/O",                                R.raw.io,                                          0xFF000000, 0,                        false},
            {"Circuits",                           R.raw.circuits,                                    0xFF000000, R.raw.circuits_canvas,    false},
            {"Spinning Wheel II",                  R.raw.polar_viz_ii,                                0xFF000000, 0,                        false},
            {"Spiral Riders",                      R.raw.spiral_riders,                               0xFF000000, 0,                        false},
            {"Warp",                               R.raw.corner,                                      0xFF000000, 0,                        false},
            {"Techno Spectrum",                    R.raw.techno_core,                                 0xFF000000, 0,                        false},
            {"Flower",                             R.raw.beat_of_broken_hearts,                       0xFF000000, 0,                        false},
            {"Mirror Room I+II",                   R.raw.dancing_dots_mix,                            0xFF000000, 0,                        false},
            {"Black Hole+Reflected Spectrum",      R.raw.lensing__enhanced_spectrum,                  0xFF000000, 0,                        false},
            {"Black Hole+Eclipse",                 R.raw.lensing__sound_eclipse,                      0xFF000000, 0,                        false},
            {"Black Hole+Balloon",                 R.raw.lensing__rainbow_soundviz,                   0xFF000000, 0,                        false},
            {"Black Hole+Pulsar",                  R.raw.lensing__sound_eclipse_rpm,                  0xFF000000, 0,                        false},
            {"Black Hole+Event Horizon",           R.raw.lensing__basic_audio_visualizer,             0xFF000000, 0,                        false},
            {"Black Hole+Event Horizon II",        R.raw.lensing__embellished_audio_visualizer,       0xFF000000, 0,                        false},
            {"Black Hole+Vinyl",                   R.raw.lensing__vinyl,                              0xFFFFFFFF, 0,                        true},
            {"Galaxy+Reflected Spectrum",          R.raw.simplicity_galaxy__enhanced_spectrum,        0xFF000000, 0,                        false},
            {"Galaxy+Eclipse",                     R.raw.simplicity_galaxy__sound_eclipse,            0xFF000000, 0,                        false},
            {"Galaxy+Balloon",                     R.raw.simplicity_galaxy__rainbow_soundviz,         0xFF000000, 0,                        false},
            {"Galaxy+Pulsar",                      R.raw.simplicity_galaxy__sound_eclipse_rpm,        0xFF000000, 0,                        false},
            {"Galaxy+Event Horizon",               R.raw.simplicity_galaxy__basic_audio_visualizer,   0xFF000000, 0,                        false},
            {"Galaxy+Event Horizon II",            R.raw.simplicity_galaxy__embellished_audio_visualizer, 0xFF000000, 0,                    false},
            {"Galaxy+Vinyl",                       R.raw.simplicity_galaxy__vinyl,                    0xFFFFFFFF, 0,                        true},
            {"temp",                               R.raw.temp,                                        0xFF000000, 0,                        false}
    };

    // Only the first 32 presets are offered unless the full version is enabled.
    public static int getPresetCount() {
        // With the limit, indexes run from 0 to 31 and end at "Flower". The combination presets
        // from "Mirror Room I+II" (index 32) onward, and "temp", are out of range.
        if (!FeatureFlags.isFullVersion()) {
            return 32;
        }
        // In the full version all 48 rows can be reached, at indexes 0 to 47.
        return PRESETS.length;
    }

    public static String getTitle(int index) {
        // Checking against getPresetCount rather than PRESETS.length hides the locked rows. In the
        // limited version, index 32 gives an empty title even though its row exists.
        if (index < 0 || index >= getPresetCount()) {
            // Callers such as one passing -1 or 48 get an empty title, not an exception.
            return "";
        }
        // The title is column 0, and the index was checked above, so PRESETS[index] cannot go out
        // of bounds.
        return (String) PRESETS[index][0];
    }

    public static int getRawResId(int index) {
        if (index < 0 || index >= getPresetCount()) {
            // Out-of-range indexes fall back to the resource of row 0, "Power Spectrum".
            return R.raw.basic_spectrum;
        }
        // The int in the row was autoboxed to Integer, so this cast unboxes it.
        return (Integer) PRESETS[index][1];
    }

    public static int getBackgroundColor(int index) {
        if (index < 0 || index >= getPresetCount()) {
            // Opaque black, the background most rows use. Only the three Vinyl rows, at indexes
            // 23, 39 and 46, store opaque white.
            return 0xFF000000;
        }
        // For example, index 23 ("Vinyl") returns 0xFFFFFFFF and index 0 returns 0xFF000000.
        return (Integer) PRESETS[index][2];
    }

    public static int getCanvasResId(int index) {
        if (index < 0 || index >= getPresetCount()) {
            // 0 means no canvas resource, the same value stored in rows that have none.
            return 0;
        }
        Object[] preset = PRESETS[index];
        // Rows with fewer than four entries return 0 instead of throwing
        // ArrayIndexOutOfBoundsException; every current row has five entries.
        if (preset.length < 4) {
            return 0;
        }
        // Only row 26 ("Circuits") holds a nonzero canvas id, circuits_canvas; every other row
        // returns 0.
        return (Integer) preset[3];
    }

    public static boolean getEnabledFlag(int index) {
        if (index < 0 || index >= getPresetCount()) {
            // false is the fallback for indexes outside the available range.
            return false;
        }
        Object[] preset = PRESETS[index];
        // Rows shorter than five entries return false rather than throwing; every current row has
        // five.
        if (preset.length < 5) {
            return false;
        }
        // The flag is true only for the three Vinyl rows, which are also the white-background
        // rows. In the limited version only index 23 can return true.
        return (Boolean) preset[4];
    }

    public static int getSavedMode(Context context) {
        // Reads the int preference "playbackwindow_visualization_mode" with 0 passed as the
        // fallback, which selects the first preset.
        int savedMode = MediaActions.getIntPref(
                context,
                "playbackwindow_visualization_mode",
                0
        );
        // A stored index can fall outside the range, for example 40 saved in the full version and
        // read back once the limit of 32 applies, or a negative value. Such values map to 0.
        if (savedMode < 0 || savedMode >= getPresetCount()) {
            return 0;
        }
        // Values already in range, such as 5 ("LED Spectrum"), are returned unchanged.
        return savedMode;
    }
}
