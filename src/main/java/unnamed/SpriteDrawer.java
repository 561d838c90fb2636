package unnamed;

/**
 * Deferred paint task that draws one sprite, with the shade and alpha that the camera's tables give
 * for its distance index, looked up at draw time.
 */
public final class SpriteDrawer
    implements PaintTask
{

    private Sprite sprite;
    private int originX;
    private int originY;
    private int extentX;
    private int extentY;
    private byte depth;
    private boolean flipped;
    public int index;

    public SpriteDrawer()
    {
    }

    public final void configure(Sprite sprite, int x, int y, int w, int h, byte depth, boolean flipped, int index)
    {
        this.sprite = sprite;
        originX = x;
        originY = y;
        extentX = w;
        extentY = h;
        this.depth = depth;
        this.flipped = flipped;
        this.index = index;
    }

    public final void render(Renderer r, int strip)
    {
        // index must be within the camera's shadeTable and alphaTable arrays.
        int shade = r.camera.shadeTable[index];
        byte alpha = r.camera.alphaTable[index];
        // flipped selects the flipped paint path.
        if(flipped)
            sprite.paintFlipped(r, strip, originX, originY, extentX, extentY, depth, shade, alpha);
        else
            sprite.paint(r, strip, originX, originY, extentX, extentY, depth, shade, alpha);
    }
}
