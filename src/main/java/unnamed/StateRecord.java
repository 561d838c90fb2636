package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Stores two flags and a level as two bytes; value is not serialised.
 */
public final class StateRecord implements ByteEncodable {
  public boolean locked;
  
  public boolean enabled;
  
  public byte level;
  
  private int value;
  
  //Packed boolean flags
  private byte flags;
  
  public StateRecord() {}
  
  public StateRecord(boolean isEnabled, boolean isLocked, byte siteLevel) {
    enabled = isEnabled;
    locked = isLocked;
    level = siteLevel;
  }
  
  public final void setValues(boolean isEnabled, boolean isLocked, byte siteLevel) {
    enabled = isEnabled;
    locked = isLocked;
    level = siteLevel;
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
      enabled = (flags & 0x1) != 0;
      // Bit 0 is enabled and bit 1 is locked; other bits are ignored.
      locked = (flags & 0x2) != 0;

      //Get level data
      level = din.readByte();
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
      
      if(enabled) {
        flags |= 0x1;
      }
      
      if(locked) {
        flags |= 0x2;
      }
      
      // Byte order must match fromBytes: flags first, then level.
      dout.writeByte(flags);
      
      //Set level data
      dout.writeByte(level);
      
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
