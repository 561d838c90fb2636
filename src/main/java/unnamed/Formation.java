/*
 * Reads one formation from a binary stream: a title, stride, label and enabled flag, then a
 * byte-counted list of indices looked up in the given sprite table.
 */
package unnamed;

import java.io.DataInputStream;

public final class Formation {
	public String title;
	public Sprite[] parts;
	public int partCount;
	public String label;
	public int stride;
	public int span;
	public boolean enabled;

	public Formation(DataInputStream in, Sprite[] types) throws Exception {
		title = in.readUTF();
		stride = in.readShort();
		label = in.readUTF();
		enabled = in.readBoolean();
		partCount = in.readByte();
		parts = new Sprite[partCount];
		for (int i = 0; i < partCount; i++) {
			parts[i] = types[in.readByte()];
		}
		// The span is stride times part count, so a stride of 40 with 3 parts gives 120.
		span = stride * partCount;
	}
}
