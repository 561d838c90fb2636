/*
 * Contract for objects that convert to and from byte arrays and carry an integer mode.
 */
package unnamed;

public interface ByteEncodable {
    ByteEncodable fromBytes(byte[] data);

    byte[] toBytes();

    void setMode(int mode);

    int getMode();
}
