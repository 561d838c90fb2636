/*
 * A plain record holding a Vec3 position, short x and y, a kind byte and an owning listener.
 */
package unnamed;

public final class ObjectData
{
    public Vec3 position;
    public short x;
    public short y;
    public byte kind;
    public CollisionListener owner;

    public ObjectData()
    {
        position = new Vec3();
    }
}
