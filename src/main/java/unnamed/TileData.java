/*
 * Holds one cave tile's data: per-pixel colour indices, alpha bytes, a row index into a shared
 * offset table, flags and rotation; colorAt returns a raw signed index.
 */
package unnamed;

public final class TileData {

  public byte colorIndices[];
  public byte alphaData[];
  public byte tableIndex;
  public byte flags;
  public byte rotation;

  public static byte defaultValue;

  public TileData() {
  }

  public TileData(byte colorIndices[], byte alphaData[], byte tableIndex, byte flags, byte rotation,
           int defaultValue) {
    this.colorIndices = colorIndices;
    this.alphaData = alphaData;
    this.tableIndex = tableIndex;
    this.rotation = rotation;
    this.flags = flags;
    // defaultValue is static, so every tile built with this constructor overwrites the value
    // shared by all tiles.
    this.defaultValue = (byte) defaultValue;
  }

  public final int colorAt(int offset) {

    return colorIndices[offset];
  }
}
