/*
 * Reads a level description resource from the class path in one fixed binary order. The order is
 * four UTF strings, two tile sizes as signed bytes, three colour tables, a count-prefixed list of
 * shorts, and two optional trailing ints.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ResourceFile
{
	public String resourceName;
	
	public String caveMapPath;
	public String author;
	public String description;
	public String checkpointsPath;
	
	public int tileWidth;
	public int tileHeight;
	public int[][] colorTableA;
	public int[][] colorTableB;
	public int[][] colorTableC;
	
	public int[] shortTable;
	
	public int fallbackA;
	public int fallbackB;
	
	public ResourceFile(String name) throws IOException
	{
		resourceName = name;
	
		DataInputStream input = new DataInputStream(getClass().getResourceAsStream(name));
		
		caveMapPath = input.readUTF();
		author = input.readUTF();
		// The stream stores the checkpoints path before the description, unlike the order of the
		// fields.
		checkpointsPath = input.readUTF();
		description = input.readUTF();
		
		tileWidth = input.readByte();
		tileHeight = input.readByte();
		
		colorTableA = readTable(input);
		colorTableB = readTable(input);
		colorTableC = readTable(input);
		
		byte elements = input.readByte();
		shortTable = new int[elements];
		
		for(int iterator = 0; iterator < elements; iterator++)
		{
			shortTable[iterator] = input.readShort();
		}
		
		// If the stream ends before or between the two ints, both get the defaults.
		try
		{
			fallbackA = input.readInt();
			fallbackB = input.readInt();
		}
		catch(Exception e)
		{
			fallbackA = 0xE000;
			fallbackB = 0xC500;
		}
			
		input.close();
	}
	
	/**
	 * Layout: a signed count byte, then that many packed RGB ints, then that many bytes. Each row
	 * is [red, green, blue, extra byte]; for example 0x00336699 becomes [0x33, 0x66, 0x99, …].
	 */
	private static int[][] readTable(DataInputStream input) throws IOException
	{
		byte colors = input.readByte();
		int[][] result = new int[colors][];
		
		for(byte iterator = 0; iterator < colors; iterator++)
		{
			result[iterator] = new int[4];
			int color = input.readInt();
			
			result[iterator][0] = (color >> 16) & 0xFF;
			result[iterator][1] = (color >> 8) & 0xFF;
			result[iterator][2] = color & 0xFF;
		}
		
		for(byte iterator = 0; iterator < colors; iterator++)
		{
			result[iterator][3] = input.readByte();
		}
		
		return result;
	}
}
