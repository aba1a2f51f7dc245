// Stand-in for the GPU drawing of a visualizer preset: it reads the preset's program (R.raw) and canvas, and its scene draws nothing.
package unnamed;

import android.content.Context;

import java.io.InputStream;
import java.util.Scanner;

public class VisualizerFrame {
    public Context context;
    public int textureId;
    public int sampleCount;
    public VisualizerScene scene;

    public VisualizerFrame(Context context, int textureId, int sampleCount) {
        this.context = context;
        this.textureId = textureId;
        this.sampleCount = sampleCount;
    }

    /** Picks preset `index`: its program text and its canvas resource (0 = none). */
    public void setColorIndex(int index) {
        scene = new VisualizerScene(readRaw(VisualizerPresets.getRawResId(index)),
                VisualizerPresets.getCanvasResId(index), textureId);
    }

    public VisualizerScene getScene() {
        return scene;
    }

    public void release() {
        scene = null;
    }

    public String readRaw(int resId) {
        try (InputStream in = context.getResources().openRawResource(resId);
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        } catch (Exception e) {
            return "";
        }
    }
}
