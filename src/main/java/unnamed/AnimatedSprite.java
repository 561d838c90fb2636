package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A row of equal frames cut from one image: menu buttons, bitmap fonts (one frame per character)
 * and the HUD animations.
 */
public final class AnimatedSprite {

    public Image image;
    public int frame;
    public int frameCount;
    public int frameWidth;
    public int frameHeight;

    /**
     * Milliseconds since the last start() or reset(), and the length of one pass through all
     * frames at the speed set by setSpeed.
     */
    public int elapsed;
    public int duration;

    private int frameTime;
    private int frameTimer;
    private boolean loop;

    public AnimatedSprite(Image image, int framesInRow) {
        this.image = image;
        frameCount = framesInRow;
        // Integer division drops leftover pixels: a 100 pixel wide image with 3 frames gives
        // frames 33 wide.
        frameWidth = image.getWidth() / framesInRow;
        frameHeight = image.getHeight();
    }

    public final void setFrame(int frame) {
        this.frame = frame;
    }

    /**
     * Each frame shows for frameTime ms; a looping animation wraps to frame 0, another one stops
     * on its last frame.
     */
    public final void setSpeed(int frameTime, boolean loop) {
        this.frameTime = frameTime;
        this.loop = loop;
        // For example, 8 frames at 50 ms give a duration of 400.
        duration = frameTime * frameCount;
    }

    public final void update(int dt) {
        elapsed += dt;
        frameTimer += dt;
        // Catches up several frames after a long dt; while frameTime is 0, as before setSpeed,
        // frames never advance.
        while (frameTime > 0 && frameTimer >= frameTime) {
            frameTimer -= frameTime;
            if (frame + 1 < frameCount) {
                frame++;
            } else if (loop) {
                frame = 0;
            }
        }
    }

    public final void advance() {
        // Wraps to frame 0 whatever the loop setting, and ignores timing.
        frame = (frame + 1) % frameCount;
    }

    /**
     * Restarts the timing and keeps the frame.
     */
    public final void reset() {
        elapsed = 0;
        frameTimer = 0;
    }

    public final void start() {
        // Unlike reset, start also rewinds to frame 0.
        frame = 0;
        reset();
    }

    public final void draw(Graphics g, int x, int y) {
        drawFrame(g, x, y, frame);
    }

    public final void drawFrame(Graphics g, int x, int y, int frame) {
        drawFrameTransformed(g, x, y, frame, 0);
    }

    /**
     * transform is one of the Sprite.TRANS_* values.
     */
    public final void drawFrameTransformed(Graphics g, int x, int y, int frame, int transform) {
        g.drawRegion(image, frame * frameWidth, 0, frameWidth, frameHeight, transform, x, y,
                Graphics.TOP | Graphics.LEFT);
    }
}
