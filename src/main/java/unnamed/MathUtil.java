package unnamed;

/**
 * Integer trigonometry on whole degrees, with results in 8.8 fixed point, built on TrigTables
 * (whose cosTable holds the sines and sinTable the cosines, scaled by 1024).
 */
public final class MathUtil {

    /**
     * Weights of the smaller and larger component in Vector2's root-free length, 0.398 and 0.960
     * in 8.8 fixed point.
     */
    public static final int LENGTH_MIN_FACTOR = 102;
    public static final int LENGTH_MAX_FACTOR = 246;

    private static int wrap(int degrees) {
        degrees %= 360;
        // Java's % keeps the sign, so -30 stays -30 and then becomes 330.
        return degrees < 0 ? degrees + 360 : degrees;
    }

    public static int sin(int degrees) {
        // 1024 >> 2 = 256, which is one in 8.8.
        return TrigTables.cosTable[wrap(degrees)] >> 2;
    }

    public static int cos(int degrees) {
        return TrigTables.sinTable[wrap(degrees)] >> 2;
    }

    /**
     * Heading of the vector (x, y) in degrees 0..359, in the convention of RaycastCamera, which
     * looks along (cos a, -sin a): the camera turned to atan2(v.y, v.x) looks along v.
     */
    public static int atan2(int y, int x) {
        // Longs keep abs of Integer.MIN_VALUE and the shift by 8 from overflowing.
        long ax = Math.abs((long) x);
        long ay = Math.abs((long) y);
        if (ax == 0 && ay == 0) {
            return 0;
        }
        // Dividing by the larger part keeps the index in 0..256; x equal to y gives 256.
        int angle = (ay <= ax) ? TrigTables.ratioIndex[(int) ((ay << 8) / ax)]
                : 90 - TrigTables.ratioIndex[(int) ((ax << 8) / ay)];
        if (x < 0) {
            angle = 180 - angle;
        }
        // The camera's y axis points the other way, so a positive y turns clockwise.
        if (y > 0) {
            angle = 360 - angle;
        }
        return wrap(angle);
    }
}
