package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/** Colours taken from album art for the player's background and panels. */
public class BitmapColors {
    public static final int SAMPLE = 24;

    /**
     * The most common colour of the art (colours counted at 4 bits a channel): type 1 looks at the
     * right edge (landscape, where the background continues beside the art), type 2 at the bottom
     * edge (portrait, below the art), any other type at the whole picture. Colours darker than
     * minLightness (0..1) are not counted.
     */
    public static int getDominantColor(Bitmap bitmap, float minLightness, int type) {
        int from = SAMPLE * 3 / 4;
        return topColors(bitmap, type == 1 ? from : 0, type == 2 ? from : 0, minLightness, 1)[0];
    }

    /** The three most common colours of the art, most common first. */
    public static int[] getPaletteColors(Bitmap bitmap) {
        return topColors(bitmap, 0, 0, 0.0F, 3);
    }

    public static int[] topColors(Bitmap bitmap, int x0, int y0, float minLightness, int count) {
        Bitmap small = Bitmap.createScaledBitmap(bitmap, SAMPLE, SAMPLE, true);
        final HashMap<Integer, long[]> bins = new HashMap<Integer, long[]>();
        for (int y = y0; y < SAMPLE; y++) {
            for (int x = x0; x < SAMPLE; x++) {
                int p = small.getPixel(x, y);
                int r = Color.red(p), g = Color.green(p), b = Color.blue(p);
                if (Color.alpha(p) == 0 || (Math.max(r, Math.max(g, b)) + Math.min(r, Math.min(g, b))) / 510.0F < minLightness) continue;
                int key = ((r >> 4) << 8) | ((g >> 4) << 4) | (b >> 4);
                long[] bin = bins.get(key);
                if (bin == null) bins.put(key, bin = new long[4]);
                bin[0]++; bin[1] += r; bin[2] += g; bin[3] += b;
            }
        }
        ArrayList<long[]> sorted = new ArrayList<long[]>(bins.values());
        Collections.sort(sorted, new Comparator<long[]>() {
            public int compare(long[] a, long[] b) {
                return Long.compare(b[0], a[0]);
            }
        });
        int[] colors = new int[count];
        for (int i = 0; i < count; i++) {
            long[] bin = sorted.isEmpty() ? null : sorted.get(Math.min(i, sorted.size() - 1));
            colors[i] = bin == null ? Color.GRAY : Color.rgb((int) (bin[1] / bin[0]), (int) (bin[2] / bin[0]), (int) (bin[3] / bin[0]));
        }
        return colors;
    }
}
