/*
 * Converts a highscore table to and from bytes through ByteEncodable. The format is a leading
 * count byte, then for each entry its nickname as modified UTF-8 and its score as a four-byte int.
 * fromBytes replaces both arrays and returns the same object, so the no-argument constructor
 * followed by fromBytes rebuilds a saved table.
 */
package application.records;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import unnamed.ByteEncodable;

public final class RMSHighscores implements ByteEncodable {

	public String[] nicknames;
	public int[] score;
	/**
	 * Only stored and returned through getMode and setMode; nothing else here reads it.
	 */
	private int mode;
	public RMSHighscores() {			// Needed for recreating object
	}
	public RMSHighscores(String[] nicknames, int[] score) {
		this.nicknames = nicknames;
		this.score = score;
	}
	public final ByteEncodable fromBytes(byte[] bytes) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			DataInputStream dais = new DataInputStream(bais);
			// The count is a signed byte, so a stored count above 127 reads as negative and the
			// array creation fails, which surfaces as the RuntimeException below.
			byte nicksCount = dais.readByte();
			nicknames = new String[nicksCount];
			score = new int[nicksCount];
			for(byte i=0; i<nicksCount; i++) {
				nicknames[i] = dais.readUTF();
				score[i] = dais.readInt();
			}
			bais.close();
			dais.close();
		} catch (Exception ex) {
			throw new RuntimeException("Record initialising failed");
		}
		return this;
	}
	public final byte[] toBytes() {
		byte[] bytes;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream daos = new DataOutputStream(baos);
			// score must be at least as long as nicknames; writeByte keeps only the low 8 bits of
			// the length.
			daos.writeByte(nicknames.length);
			for(byte i=0; i<nicknames.length; i++) {
				daos.writeUTF(nicknames[i]);
				daos.writeInt(score[i]);
			}
			bytes = baos.toByteArray();
			baos.close();
			daos.close();
		} catch (Exception e) {
			throw new RuntimeException("Creating byte array from record failed");
		}
		return bytes;
	}
	public final int getMode() {
		return mode;
	}
	public final void setMode(int mode) {
		this.mode = mode;
	}
	
}
