package unnamed;

/**
 * One entry of the Renderer's queue, drawn once for every vertical strip of the screen.
 */
public interface PaintTask {

    /**
     * strip is the index of the vertical screen strip now being drawn.
     */
    void render(Renderer renderer, int strip);
}
