package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Stores the sound and vibra flags and the sound volume as two bytes; value is not serialised.
 */
public final class StateRecord implements ByteEncodable {
  public boolean vibraEnabled;
  
  public boolean soundEnabled;
  
  public byte soundVolume;
  
  private int value;
  
  //Packed boolean flags
  private byte flags;
  
  public StateRecord() {}
  
  public StateRecord(boolean sound, boolean vibra, byte volume) {
    soundEnabled = sound;
    vibraEnabled = vibra;
    soundVolume = volume;
  }
  
  public final void setValues(boolean sound, boolean vibra, byte volume) {
    soundEnabled = sound;
    vibraEnabled = vibra;
    soundVolume = volume;
  }
  
  public final ByteEncodable fromBytes(byte[] bytes) {
    ByteArrayInputStream bin;
    DataInputStream din;
    
    try {
      bin = new ByteArrayInputStream(bytes);
      din = new DataInputStream(bin);
      
      //Get flags data
      flags = din.readByte();
      
      //Extract flags data
      soundEnabled = (flags & 0x1) != 0;
      // Bit 0 is sound and bit 1 is vibra; other bits are ignored.
      vibraEnabled = (flags & 0x2) != 0;

      //Get volume data
      soundVolume = din.readByte();
      bin.close();
      din.close();
      return this;
      
    } catch(Exception e) {
      // Fewer than two bytes makes readByte fail, which surfaces as this RuntimeException.
      throw new RuntimeException("Record initialising failed");
    }
  }
  
  public final byte[] toBytes() {
    ByteArrayOutputStream bout;
    DataOutputStream dout;
    byte[] bytes;
    
    try {
      bout = new ByteArrayOutputStream();
      dout = new DataOutputStream(bout);
      
      //Set flags data
      flags = 0;
      
      if(soundEnabled) {
        flags |= 0x1;
      }
      
      if(vibraEnabled) {
        flags |= 0x2;
      }
      
      // Byte order must match fromBytes: flags first, then volume.
      dout.writeByte(flags);
      
      //Set volume data
      dout.writeByte(soundVolume);
      
      bytes = bout.toByteArray();
      bout.close();
      dout.close();
      return bytes;
    } catch(Exception e) {
      throw new RuntimeException("Creating byte array from record failed");
    }
  }
  
  public final void setMode(int value) {
    this.value = value;
  }
  
  public final int getMode() {
    return value;
  }
}
