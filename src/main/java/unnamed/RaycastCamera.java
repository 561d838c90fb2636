/*
 * Precomputes fixed-point tables and view vectors for a ray-cast view, using TrigTables. init must
 * run first. It stores the screen size, scales the band distances, builds per-distance speed,
 * step, level and slice tables, and allocates yTable, alphaTable and shadeTable. setGain fills the
 * fade tables. setPosition runs per frame and recomputes the edge rays only when the angle
 * changes, and yTable only when the horizon or tilt changes.
 */
package unnamed;

public final class RaycastCamera {

    public int posX;
    public int posY;
    public int posZ;
    public int angleIndex = -100;
    public int cosValue;
    public int sinValue;
    public int lastHorizon = -100;
    public int lastTilt = -100;
    public int startX;
    public int startY;
    public int endX;
    public int endY;
    public int stepX;
    public int stepY;
    public int height;
    public int scale;
    public int lastBand;
    public int[] bands;
    public int bandCount;
    public byte[] alphaTable;
    public int[] shadeTable;
    public int gain;
    public int[] speedTable;
    public int[] stepTable;
    public int[] yTable;
    public byte[] levels;
    public byte[] indices;
    public int baseY;
    private int screenWidth;
    private int screenHeight;
    private int halfScreenWidth;

    public final void init(int screenWidth, int screenHeight, int height, int speedAngle, int baseY, int scaleIn, int[] bandsIn, int gainIn, int sliceCount) {
        this.screenWidth = screenWidth;
        this.halfScreenWidth = screenWidth >> 1;
        this.screenHeight = screenHeight;
        this.height = height;
        // Multiplying by 32 and then shifting right by 8 divides by 8, so 256 becomes 32. The
        // bands array is scaled the same way in place, which changes the caller's array.
        this.scale = scaleIn * 32 >> 8;
        this.bands = bandsIn;
        this.bandCount = bandsIn.length;

        for (int i = 0; i < this.bandCount; ++i) {
            bandsIn[i] = bandsIn[i] * 32 >> 8;
        }

        // The last band sets the table size (lastBand + 32) and the end of the fade range.
        this.lastBand = bandsIn[this.bandCount - 1];
        this.baseY = baseY;
        int size = this.lastBand + 32;
        this.speedTable = new int[size];
        int tanHalf = TrigTables.tan(speedAngle >> 1);

        int i;
        // The loop starts at 1 so index 0 stays 0 and no division by zero occurs. An int shift by
        // 32 is taken modulo 32, so gainIn is applied unshifted.
        for (i = 1; i < size; ++i) {
            this.speedTable[i] = (screenHeight << 19) / (tanHalf * i) * (gainIn >> 32) >> 10;
        }

        this.stepTable = new int[size];
        tanHalf = TrigTables.tan(height >> 1);

        for (i = 1; i < size; ++i) {
            this.stepTable[i] = (screenWidth << 17) / (tanHalf * i);
        }

        this.levels = new byte[size];
        int lvl = 0;
        // 32512 is 127 * 256, so lvl >> 8 climbs from 0 toward 127 across the table. Any negative
        // byte is forced to 127.
        int step = 32512 / size;

        for (i = 0; i < size; ++i) {
            this.levels[i] = (byte) (lvl >> 8);
            if (this.levels[i] < 0) {
                this.levels[i] = 127;
            }

            lvl += step;
        }

        this.indices = new byte[size];
        // i now holds the slice width. For example, lastBand 100 and sliceCount 4 give a width of
        // 20, so distance 85 maps to 4 and is clamped to slice 3.
        i = this.lastBand / (sliceCount + 1);

        for (int i2 = 0; i2 < size; ++i2) {
            this.indices[i2] = (byte) (i2 / i);
            if (this.indices[i2] >= sliceCount) {
                this.indices[i2] = (byte) (sliceCount - 1);
            }
        }

        this.yTable = new int[this.halfScreenWidth];
        this.alphaTable = new byte[this.lastBand];
        this.shadeTable = new int[this.lastBand];
    }

    public final void setGain(int gain) {
        this.gain = gain;

        for (int i = 0; i < this.bands[0]; ++i) {
            // Distances nearer than the first band get full alpha 16 and no shade.
            this.alphaTable[i] = 16;
            this.shadeTable[i] = 0;
        }

        int step = 0;
        if (this.bands[this.bands.length - 1] != this.bands[0]) {
            step = 16384 / (this.bands[this.bands.length - 1] - this.bands[0]);
        }

        int level = 16384;

        for (int i = this.bands[0]; i < this.bands[this.bands.length - 1]; ++i) {
            // level starts at 16384, so level >> 10 fades alpha from 16 toward 0. For example,
            // bands 10 to 42 give step 512, and at distance 26 alpha is 8 and shade is 8 * gain.
            this.alphaTable[i] = (byte) (level >> 10);
            this.shadeTable[i] = this.gain * (16 - (level >> 10));
            level -= step;
        }

    }

    public final void setPosition(int x, int y, int z, int angle, int horizonPercent, int tiltAngle) {
        this.posX = x;
        this.posY = y;
        this.posZ = z;
        this.setAngle(angle);
        this.computeEdges(horizonPercent, tiltAngle);
    }

    private void setAngle(int angle) {
        int i;
        // Negative angles wrap, so -90 becomes 270 and the angle stays within 0..359.
        if ((i = angle % 360) < 0) {
            i += 360;
        }

        if (this.angleIndex != i) {
            this.angleIndex = i;
            this.cosValue = TrigTables.cosTable[this.angleIndex];
            this.sinValue = TrigTables.sinTable[this.angleIndex];
            i = TrigTables.tan(this.height >> 1);
            this.startX = this.sinValue - (this.cosValue * i >> 10) << 6 >> 5;
            this.startY = -(this.cosValue + (this.sinValue * i >> 10) << 6 >> 5);
            this.endX = this.sinValue + (this.cosValue * i >> 10) << 6 >> 5;
            this.endY = -(this.cosValue - (this.sinValue * i >> 10) << 6 >> 5);
            this.stepX = (this.endX - this.startX) / (this.screenWidth >> 1);
            this.stepY = (this.endY - this.startY) / (this.screenWidth >> 1);
        }
    }

    private void computeEdges(int horizonPercent, int tiltAngle) {
        if (this.yTable == null || this.lastHorizon != horizonPercent || this.lastTilt != tiltAngle) {
            this.lastHorizon = horizonPercent;
            this.lastTilt = tiltAngle;
            int offset;
            int step = -((offset = this.halfScreenWidth * TrigTables.tan(tiltAngle) >> 2) * 2 / this.halfScreenWidth);
            // The horizon is kept in 8.8 fixed point. For example, height 160 at 50 percent gives
            // 80 << 8, which the loop shifts back to 80 plus baseY.
            int horizon = (this.screenHeight * horizonPercent << 8) / 100;

            for (int x = this.halfScreenWidth - 1; x >= 0; --x) {
                this.yTable[x] = (offset + horizon >> 8) + this.baseY;
                offset += step;
            }

        }
    }
}
