package unnamed;

/**
 * A point or direction in world space; the static helpers write into a caller's vector so nothing
 * is allocated per frame.
 */
public final class Vec3 {

    public int x;
    public int y;
    public int z;

    /**
     * out may be a or b: each component is read before it is written.
     */
    public static void add(Vec3 a, Vec3 b, Vec3 out) {
        out.x = a.x + b.x;
        out.y = a.y + b.y;
        out.z = a.z + b.z;
    }

    /**
     * out = a - b.
     */
    public static void subtract(Vec3 a, Vec3 b, Vec3 out) {
        out.x = a.x - b.x;
        out.y = a.y - b.y;
        out.z = a.z - b.z;
    }

    /**
     * Copies all three components; target may be this vector.
     */
    public final void copyTo(Vec3 target) {
        target.x = x;
        target.y = y;
        target.z = z;
    }
}
