// Stand-in for a preset's GPU scene: it keeps the program and counts the frames it is asked to draw, drawing nothing.
package unnamed;

public class VisualizerScene {
    public String program;
    public int canvasResId;
    public int textureId;
    public int frames;
    public int width;
    public int height;

    public VisualizerScene(String program, int canvasResId, int textureId) {
        this.program = program;
        this.canvasResId = canvasResId;
        this.textureId = textureId;
    }

    public void draw(int width, int height) {
        this.width = width;
        this.height = height;
        frames++;
    }
}
