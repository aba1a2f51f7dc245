package unnamed;

/**
 * Factory values of the 11 AM3D presets (labels: array am3d_preset_modes), each in the AM3D value
 * order: bass flag, bass depth, treble flag, treble depth, wide flag, wide depth, volume boost
 * flag, bass mode, treble mode, wide mode. Depths 0..100, modes 0..1.
 */
public class Am3dPresets {

    public static final int[][] presets = {
            { 1, 60, 0, 50, 0, 50, 0, 0, 0, 0 },   // Bass
            { 1, 80, 0, 50, 0, 50, 0, 1, 0, 0 },   // Deep bass
            { 0, 50, 1, 60, 0, 50, 0, 0, 0, 0 },   // Treble
            { 1, 60, 1, 60, 0, 50, 0, 0, 0, 0 },   // Bass and treble
            { 0, 50, 0, 50, 1, 60, 0, 0, 0, 0 },   // Surround
            { 0, 50, 0, 50, 1, 80, 0, 0, 0, 1 },   // Wide surround
            { 1, 60, 1, 50, 1, 60, 0, 0, 0, 0 },   // Live
            { 1, 70, 1, 60, 1, 40, 0, 1, 0, 0 },   // Headphones
            { 1, 50, 1, 70, 1, 70, 1, 0, 1, 1 },   // Small speakers
            { 1, 70, 1, 70, 1, 70, 1, 1, 1, 1 },   // Maximum
            { 0, 50, 0, 50, 0, 50, 0, 0, 0, 0 },   // Flat
    };
}
