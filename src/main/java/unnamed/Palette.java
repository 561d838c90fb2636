/*
 * Reads a colour table from a stream: a count byte, then one 12-bit 0xRGB short per colour,
 * expanded to opaque ARGB. applyShade sets activePalette to the base palette at alpha 16.
 * Otherwise it uses a shaded copy, rebuilt only when light or alpha changes or when that copy is
 * not active.
 */
package unnamed;

import java.io.DataInputStream;

public final class Palette {

    public int colorCount;
    public int[] palette;
    public int[] activePalette;
    public int[] shadedPalette;
    public int lastLight;
    public int lastAlpha;

    public Palette(DataInputStream dis) throws Exception {
        this.colorCount = dis.readByte();
        // The count byte is signed, so adding 256 maps -1 to 255.
        if (this.colorCount < 0) {
            this.colorCount += 256;
        }

        this.palette = new int[this.colorCount];
        this.shadedPalette = new int[this.colorCount];

        for (int i = 0; i < this.colorCount; ++i) {
            short s = dis.readShort();
            // Each nibble becomes the high nibble of its channel. For example, 0x1A3 becomes
            // 0xFF10A030.
            this.palette[i] = 0xFF000000 + ((s & 0xF00) << 12) + ((s & 0xF0) << 8) + ((s & 0xF) << 4);
        }

    }

    public final void applyShade(int light, int alpha) {
        if (alpha == 16) {
            this.activePalette = this.palette;
        } else if (light != this.lastLight || alpha != this.lastAlpha || this.activePalette != this.shadedPalette) {
            this.lastLight = light;
            this.lastAlpha = alpha;

            for (int i = this.colorCount - 1; i >= 0; --i) {
                this.shadedPalette[i] = (this.palette[i] & 0xF0F0F0) * alpha + light >> 4 | 0xFF000000;
            }

            this.activePalette = this.shadedPalette;
        }
    }
}
