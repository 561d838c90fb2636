/*
 * Software frame buffer of columns by height ints, with a matching byte depth buffer. PaintTasks
 * are queued each frame. render runs all queued tasks once for each slice s below scale, and after
 * each pass draws the buffer through PixelUtil.drawPixels with offset s * columns. The clip
 * rectangle and the per-column limits from setLimits bound drawing. scale, columns, pixels and
 * depth are static, so a new Renderer replaces them for every instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Renderer {

    public int width;
    public int halfWidth;
    public int height;
    public static int scale;
    public static int columns;
    public static int[] pixels;
    private int clearColor;
    public static byte[] depth;
    private byte clearDepth;
    public int clipX0;
    public int clipY0;
    public int clipX1;
    public int clipY1;
    public short[] topLimits;
    public short[] bottomLimits;
    public int[] rowOffsets;
    private PaintTask[] queue;
    private int queueCount;
    public RaycastCamera camera;

    public Renderer(int width, int height, int scale, int queueSize) {
        this.width = width;
        this.halfWidth = width >> 1;
        this.height = height;
        this.scale = scale;
        this.columns = width / scale;
        this.pixels = new int[this.columns * height];
        this.depth = new byte[this.columns * height];
        this.setViewport(0, 0, this.columns, height);
        this.queue = new PaintTask[queueSize];
        this.queueCount = 0;
        this.rowOffsets = new int[height];
        int y1 = height - 1;

        for (int y = 0; y < height; ++y) {
            // Row y maps to buffer row height - 1 - y, so y grows upward. For example, height 160
            // with 64 columns puts y = 0 at offset 10176.
            this.rowOffsets[y] = (y1 - y) * this.columns;
        }

        // The default clear uses colour 0 and depth 127.
        this.setClear(0, (byte) 127);
    }

    public final void clearQueue() {
        this.queueCount = 0;
    }

    public final void enqueue(PaintTask obj) {
        if (this.queueCount >= this.queue.length) {
            // When the queue is full, the task is dropped and only a message is logged.
            System.out.println(":: Render Queue overflow.");
        } else {
            this.queue[this.queueCount++] = obj;
        }
    }

    public final void render(Graphics g) {
        try {
            for (int s = 0; s < scale; ++s) {
                for (int i = 0; i < this.queueCount; ++i) {
                    this.queue[i].render(this, s);
                }

                PixelUtil.drawPixels(g, pixels, 0, columns, s * columns, 0, columns, height, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void setViewport(int x, int y, int w, int h) {
        // A negative size flips the rectangle, so x 10 with w -4 gives 6 to 10. The edges are then
        // clamped into the buffer.
        if (w >= 0) {
            this.clipX0 = x;
            this.clipX1 = x + w;
        } else {
            this.clipX1 = x;
            this.clipX0 = x + w;
        }

        if (h >= 0) {
            this.clipY0 = y;
            this.clipY1 = y + h;
        } else {
            this.clipY1 = y;
            this.clipY0 = y + h;
        }

        if (this.clipX0 < 0) {
            this.clipX0 = 0;
        }

        if (this.clipY0 < 0) {
            this.clipY0 = 0;
        }

        if (this.clipX1 >= this.columns) {
            this.clipX1 = this.columns - 1;
        }

        if (this.clipY1 >= this.height) {
            this.clipY1 = this.height - 1;
        }

    }

    public final void setClear(int color, byte depthVal) {
        this.clearColor = color;
        this.clearDepth = depthVal;
    }

    public final void clearPixels() {
        this.fillPixels(0, this.height);
    }

    // Fills the rows by repeatedly doubling the copied span.
    private void fillPixels(int startRow, int endRow) {
        int offset = startRow * this.columns;
        int length = (endRow - startRow) * this.columns;
        this.pixels[offset] = this.clearColor;
        int count = 1;

        while (count < length) {
            // Each copy takes the span already filled, capped by what is left. For example, length
            // 10 copies 1, 2, 4 and then 2 entries.
            System.arraycopy(this.pixels, offset, this.pixels, offset + count, (length - count) > count ? count : (length - count));
            count += count;
        }

    }

    public final void clearDepthBuffer() {
        this.fillDepth(0, this.height);
    }

    /**
     * Uses the same doubling fill as fillPixels, seeded with clearDepth.
     */
    private void fillDepth(int startRow, int endRow) {
        int offset = startRow * this.columns;
        int length = (endRow - startRow) * this.columns;
        this.depth[offset] = this.clearDepth;
        int count = 1;

        while (count < length) {
            System.arraycopy(this.depth, offset, this.depth, offset + count, (length - count) > count ? count : (length - count));
            count += count;
        }

    }

    public final void setLimits(short[] top, short[] bottom) {
        this.topLimits = top;
        this.bottomLimits = bottom;

        // The arrays are kept by reference. Their first halfWidth entries are clamped in place to
        // rows 0 through height - 1.
        for (int i = 0; i < this.halfWidth; ++i) {
            if (this.topLimits[i] < 0) {
                this.topLimits[i] = 0;
            }

            if (this.bottomLimits[i] >= this.height) {
                this.bottomLimits[i] = (short) (this.height - 1);
            }
        }

    }
}
