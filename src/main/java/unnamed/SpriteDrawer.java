package unnamed;

/**
 * Deferred paint task that draws one sprite frame, using per-index camera offset and flags looked
 * up at draw time.
 */
public final class SpriteDrawer
    implements PaintTask
{

    private Sprite sprite;
    private int originX;
    private int originY;
    private int extentX;
    private int extentY;
    private byte frame;
    private boolean alternate;
    public int index;

    public SpriteDrawer()
    {
    }

    public final void configure(Sprite sprite, int x, int y, int w, int h, byte frame, boolean alternate, int index)
    {
        this.sprite = sprite;
        originX = x;
        originY = y;
        extentX = w;
        extentY = h;
        this.frame = frame;
        this.alternate = alternate;
        this.index = index;
    }

    public final void render(Renderer r, int transparency)
    {
        // index must be within the camera's depthBuffer and colorBuffer arrays.
        int offsetX = r.camera.depthBuffer[index];
        byte renderFlags = r.camera.colorBuffer[index];
        // alternate selects the flipped paint path.
        if(alternate)
            sprite.paintFlipped(r, transparency, originX, originY, extentX, extentY, frame, offsetX, renderFlags);
        else
            sprite.paint(r, transparency, originX, originY, extentX, extentY, frame, offsetX, renderFlags);
    }
}
