/*
 * Holds a grid of square tiles of palette-indexed pixels, loaded from a stream or generated as a
 * wrapping midpoint-displacement heightfield, together with the palette and blended copies of it.
 * Each tile is one byte array of width*width, and tiles are stored row by row tilesX wide.
 * cellIndex and pixelIndex split an absolute pixel coordinate into tile and offset with widthShift
 * and widthMask, so the width and tile counts need to be powers of two for the masks to wrap.
 * computePalettes reads colors, so it runs after loading or generate.
 */
package unnamed;

import java.io.DataInputStream;

public final class Texture
{
	public int width;
	public int widthMask;
	public int widthShift;
	
	public int size;
	
	public int tilesX;
	public int tilesXMask;
	
	public int tilesY;
	public int tilesYMask;
	
	public byte[][] cells;
	
	public int colorCount;
	public int[] colors;

	public int[][] derivedPalettes;

	
	public Texture()
	{	
	}
	
	public Texture(DataInputStream stream, int tileSize) throws Exception
	{
		width = stream.readByte();
		
		// The stream's tile width must match the size the caller expects.
		if(width != tileSize)
		{
			throw new Exception("Texture is width incorrect: " + width);
		}
		
		widthMask = width -1;
		widthShift = TrigTables.log2(width);
		
		tilesX = stream.readByte();
		tilesXMask = tilesX - 1;
		
		tilesY = stream.readByte();
		tilesYMask = tilesY - 1;
		
		size = width*tilesX;
		
		// the last five tiles of the stream are skipped, not stored
		cells = new byte[tilesX*tilesY-5][width*width];
		
		for(int i = 0; i < tilesX*tilesY; i++)
		{
			int offset = 0;
			int remaining = width*width;
			
			if(i < (tilesX*tilesY-5))
			{
				// A single read may return fewer bytes than asked, so it loops until the tile is
				// full.
				while(remaining > 0)
				{
					int read = stream.read(cells[i], offset, remaining);
					offset += read;
					remaining -= read;
				}
			}
			else
			{
				// These last five tiles are consumed so the palette that follows is read from the
				// right position.
				stream.skipBytes(remaining);
			}
		}
		
		colorCount = stream.readShort();
	
		// At most 128 colours, so every index 0..127 fits in a signed byte cell.
		if(colorCount > 128 || colorCount < 1)
		{
			throw new Exception("Number of colors must be in range <1,128>");
		}
				
		colors = new int[colorCount]; 
		
		for(int i = 0; i < colorCount; i++)
		{
			// Stored colours get a fully opaque alpha byte forced on.
			colors[i] = 0xFF000000 | stream.readInt();
		}
		
		// Closes the caller's stream as well.
		stream.close();
	}

	/**
	 * Fills a square of squareCount by squareCount tiles, whose side is size =
	 * squareCount*tileSize pixels, and uses colorTemplate as the palette. Each pass fills the
	 * midpoints between known points, whose spacing cur starts at half the side and halves each
	 * pass, with a random offset below a shrinking limit. Coordinates wrap through size_mask, so
	 * the result tiles seamlessly.
	 */
	public final void generate(int squareCount, int tileSize, int iterations, int roughness, int[] colorTemplate) throws Exception
	{
		this.width = tileSize;
		widthMask = width-1;
		widthShift = TrigTables.log2(width);
		colors = colorTemplate;
		colorCount = colors.length;
		
		if(colorCount > 128 || colorCount < 1)
		{
			throw new Exception("Number of colors must be in range <1,128>");
		}
		
		tilesX = squareCount;
		tilesXMask = tilesX-1;
		tilesY = tilesX;
		tilesYMask = tilesXMask;
		
		size = squareCount*width;
		int half = size >> 1;
		int size_mask = size-1;
		
		// An existing cells array is reused and overwritten.
		if(cells==null)
		{
			cells = new byte[tilesX*tilesX][width*width];
		}
			
		/* Assign random values to corners */
		
		cells[0][0] = (byte)RandomUtil.randomBelow(colorCount);
		cells[cellIndex(half,0)][0] = (byte)RandomUtil.randomBelow(colorCount);
		cells[cellIndex(0,half)][0] = (byte)RandomUtil.randomBelow(colorCount);
		cells[cellIndex(half,half)][0] = (byte)RandomUtil.randomBelow(colorCount);
		/* Fill in heightfield using midpoint displacement */

		int cur = size >> 1;
		int half_cur = cur >> 1;
		
		// the first pass scales the noise by the color count, later passes by the roughness
		int noise = iterations;
		// The limit is (noise*noise_dec)>>16. For example, with iterations 65536, 64 colours and
		// roughness 32768, the limits are 64, then 32, then 16.
		int noise_dec = colorCount;
		
		int i,iCell;
		int j,jCell;
		int x,y;
		
		while(true)
		{
			/* Get this phase's random adjustment limit */
			int limit = (noise*noise_dec) >> 16;
			
			if(cur < 2)
			{
				break;
			}
			
			/* Interpolate horizontally between known points */
			for(y = 0; y < size; y += cur)
			{
				// Sets every pixel halfway between two known points along rows spaced cur apart,
				// averaging its left and right neighbours at distance half_cur.
				for(x = half_cur; x < size; x += cur)
				{
					int left = pixelAt(x - half_cur, y);
					int right = pixelAt((x + half_cur) & size_mask, y);
					
					int middle = ((left + right) >> 1) + RandomUtil.randomIndex(limit);
					if(middle < 0) middle = -middle;
					
					// Out-of-range values are reflected back into the palette: with 64 colours, -3
					// becomes 3 and 66 becomes 128-66-1 = 61.
					if(middle >= colorCount) middle = ((colorCount << 1) - middle) - 1;
					
					iCell = cellIndex(x,y);
					jCell = pixelIndex(x,y);
					
					cells[iCell][jCell] = (byte)(middle);
				}
			}
			
			/* Interpolate vertically between known points */
			for(y = half_cur; y < size; y += cur)
			{
				// Fills the rows in between, stepping x by half_cur so that both the known columns
				// and those just set get a vertical midpoint.
				for(x = 0; x < size; x += half_cur)
				{
					int top = pixelAt(x, y - half_cur);
					int bottom = pixelAt(x, (y + half_cur) & size_mask);
					
					int middle = ((top + bottom) >> 1) + RandomUtil.randomIndex(limit);
					if(middle < 0)
					{
						middle = -middle;
					}
					
					if(middle >= colorCount)
					{
						middle = ((colorCount << 1) - middle) - 1;
					}
					
					iCell = cellIndex(x,y);
					jCell = pixelIndex(x,y);
					
					cells[iCell][jCell] = (byte)middle;
				}
			}
			
			cur >>= 1;
			half_cur >>= 1;
			noise = limit;
			noise_dec = roughness;
		}
	
		for(y = 0, j = 0; j < size; j++, y += 1)
		{
			for(x = 0, i= 0; i < size; i++, x += 1)
			{
				iCell = cellIndex(x,y);
				jCell = pixelIndex(x,y);
				
				// Index 0 never remains: any value below 1 or past the palette becomes 1.
				if((int)cells[iCell][jCell] < 1 || (int)cells[iCell][jCell] >= colors.length )
				{
					cells[iCell][jCell] = 1;
				}
			}
		}
	}

	public final byte[] getTile(int xCord, int yCord)
	{
		// Tile coordinates wrap through the masks, so for an 8-wide grid x = 9 selects column 1.
		return tileAt((xCord & tilesXMask) + (yCord & tilesYMask)*tilesX);
	}
	
	private byte[] tileAt(int index)
	{
		return cells[index];
	}
	
	/**
	 * For each target colour in palettes, blends every base colour toward it with weights in 16.16
	 * form, where 65536 means all target and is the cap. For example, red 200 toward red 100 at
	 * weight 32768 gives (200*32768 + 100*32768)>>16 = 150. Only the shorter array's length is
	 * used.
	 */
	public final void computePalettes(int[] palettes, int[] weights)
	{
		int elements = palettes.length;
		
		if(weights.length!=elements)
		{
			System.out.println(":: Compute Additional Pallets - array size incorrect");
			
			if(weights.length<elements)
			{
				elements = weights.length;
			}
		}
		
		int r_long, g_long, b_long;
	
		// Allocated on the first call only, so later calls fill the same rows and colour count.
		if(derivedPalettes==null)
		{
			derivedPalettes = new int[elements][colorCount];
		}
	
		for(int j = 0; j < colorCount; j++)
		{
			int oldColor = colors[j];
		    
			r_long = (oldColor & 0x00FF0000) >> 16;
			g_long = (oldColor & 0x0000FF00) >> 8;
			b_long = (oldColor & 0x000000FF);
		
			for(int i = 0; i < elements; i++)
			{
				int newR, newG, newB;
				int newWeight, oldWeight;
				
		   		newR = (palettes[i] & 0x00FF0000) >> 16;
		   		newG = (palettes[i] & 0x0000FF00) >> 8;
		   		newB = (palettes[i] & 0x000000FF);
					    
				newWeight = weights[i];
		
				if(newWeight>65536)
				{
					newWeight = 65536;
				}
				
				oldWeight = 65536-newWeight;
				
				derivedPalettes[i][j] =  0xFF000000 | ((r_long*oldWeight + newR*newWeight) >> 16 << 16) + ((g_long*oldWeight + newG*newWeight) >> 16 << 8) + ((b_long*oldWeight + newB*newWeight) >> 16);
			}
		}	  
	}

	/**
	 * With width 16 (shift 4) and tilesX 8, pixel (37, 20) lies in cell 2 + 1*8 = 10, at offset 5
	 * + 4*16 = 69 from pixelIndex.
	 */
	private final int cellIndex(int xCord, int yCord)
	{
		return (xCord >> widthShift) + (yCord >> widthShift)*tilesX;
	}
			
	private final int pixelIndex(int xCord, int yCord)
	{
		return (xCord & widthMask) + (yCord & widthMask)*width;
	}
	
	private final byte pixelAt(int xCord, int yCord)
	{
		return cells[cellIndex(xCord, yCord)][pixelIndex(xCord, yCord)];
	}
}
