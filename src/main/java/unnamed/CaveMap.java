package unnamed;

import java.io.DataInputStream;

/**
 * Voxel-style cave renderer: loads a tile set and a cell map, then ray-casts vertical strips with
 * per-column top and bottom limits.
 */
public final class CaveMap implements PaintTask {

	/**
	 * Recycled TileData objects; cells cleared by loadCaveMap are pushed here and reused before
	 * allocating new ones.
	 */
	public static TileData[] tilePool;
	public static short poolSize;
    static {
    	tilePool = new TileData[1924];
    	poolSize = 0;
    }
	
	public static int mapWidth;
	public static int mapRows;
	public static int cellCount;
	public static int maxRow;
	public static int maxCol;
	
	public static int tileSize;
	public static int tileShift;
	public static int tileMask;
	public static TileData[] caveTiles;
	public static TileData[] tileSet;
	public static int tileCount;
	
	public static byte[] lightMap = null;
	public static short[][] tileIndexTable;
	
	public static int fillColor;
	
	/** Common texture bank */
	public static Texture textures;
	/** Common palette set */
	public static Texture palette;

	/**
	 * Reads the tile set; tileSize must be a power of two because tileShift and tileMask assume
	 * it, e.g. 16 gives shift 4 and mask 15.
	 */
	public CaveMap(String filename, int tileSize) throws Exception {
		int tileArea;
		DataInputStream is;
		int bytesRead;
		byte[] colorData
		, alphaData;
		int totalRead;
		
		this.tileSize = tileSize;
		tileShift = TrigTables.log2(tileSize);
		tileMask = tileSize - 1;
		tileArea = tileSize * tileSize;

		is = new DataInputStream(this.getClass().getResourceAsStream(filename));
		bytesRead = is.readByte();
		
		// The first byte of the tile set must match the requested tile width or loading stops.
		if(bytesRead != tileSize) {
			throw new Exception("Tile width in tile set != cave map tile width");
		}
		
		tileCount = is.readByte();
		tileCount -= 5; // The last 5 entries are not loaded
		
		tileSet = new TileData[tileCount];
		
		// Each tile is tileArea raw bytes; alpha is derived as 127 minus the colour byte, so
		// colour 0 gives 127 and colour 127 gives 0.
		for(int ix = 0; ix < tileCount; ix++) {
			colorData = new byte[tileArea];
			alphaData = new byte[tileArea];
			
			totalRead = tileArea;
			
			// read may return fewer bytes than asked, so loop until the whole tile is filled; a
			// negative return at end of stream is not handled.
			while(totalRead > 0) {
				bytesRead = is.read(colorData, tileArea - totalRead, totalRead);
				totalRead -= bytesRead;
			}
			
			for(int jx = 0; jx < tileArea; jx++)
				alphaData[jx] = (byte)(127 - colorData[jx]);
			
			tileSet[ix] = new TileData(colorData, alphaData, (byte)0, (byte)-1, (byte)0, tileShift);
		}
		
		is.close();
		buildTileTables();
	}
	
	/**
	 * Builds eight texel remapping tables, one per rotation or mirror of a square tile; table 0 is
	 * the identity.
	 */
	private static void buildTileTables() {
		tileIndexTable = new short[8][tileSize * tileSize];
		
		for(int i = 0, jx = 0; i < tileSize; i++) {
			for(int j = 0; j < tileSize; j++, jx++) {
				tileIndexTable[0][jx] = (short)jx;
				// For tileSize 4 and i=0, j=0 this gives 0 + 3*4 = 12, the bottom-left texel.
				tileIndexTable[1][jx] = (short)(i + ((tileMask - j) * tileSize));
				tileIndexTable[2][jx] = (short)((tileMask - j) + ((tileMask - i) * tileSize));
				tileIndexTable[3][jx] = (short)((tileMask - i) + (j * tileSize));
				tileIndexTable[4][jx] = (short)((tileMask - j) + (i * tileSize));
				tileIndexTable[5][jx] = (short)(i + (j * tileSize));
				tileIndexTable[6][jx] = (short)(j + ((tileMask - i) * tileSize));
				tileIndexTable[7][jx] = (short)((tileMask - i) + ((tileMask - j) * tileSize));
			}
		}
	}

	/**
	 * Loads asset file and builds game cave map
	 * @param filename Asset file to load
	 */
	public final void loadCaveMap(String filename) {
		DataInputStream is = new DataInputStream(this.getClass().getResourceAsStream(filename));
		
		try {
			int tileId;
			int tilesWide
			, tilesHigh
			, cellId
			, totalCells;
			byte tableIndex
			, tileFlags
			, tileMetadata;
			int rot;

			//Header string is not used
			is.readUTF();
			
			// Width and height are used with "& maxCol" and "& maxRow" in renderStrip, so both
			// must be powers of two for the map to wrap correctly.
			tilesWide = is.readInt();
			mapWidth = tilesWide;
			tilesHigh = is.readInt();
			totalCells = tilesWide * tilesHigh;
			maxCol = tilesWide - 1;
			maxRow = tilesHigh - 1;
			cellId = 0;
			
			// The cell array is reallocated only when the cell count changes; otherwise existing
			// TileData objects are kept and rewritten in place.
			if(totalCells != cellCount) {
				//Allocate maps
				cellCount = totalCells;
				caveTiles = new TileData[cellCount];
				
				System.out.println(":: Cave map allocated!");
			}
			
			for(int y = 0; y < tilesHigh; y++)
				for(int x = 0; x < tilesWide; x++) {
					tileId = is.readByte();
					
					//Tile is solid
					if((tileId) != -1) {
						tileMetadata = is.readByte();
						rot = is.readByte();

						//Tile table index
						tableIndex = (byte)(tileMetadata & 7);
						tileFlags = (byte)(tileMetadata >> 3);

						//No rotation
						if(rot == 255)
							rot = 255 - 256;

						//Create new data if null
						if(caveTiles[cellId] == null) {
							if(poolSize > 0) { 
								caveTiles[cellId] = tilePool[poolSize - 1];
								tilePool[poolSize - 1] = null;
								poolSize--;
							} else
								caveTiles[cellId] = new TileData();
						}
						
						//Set shared colour data
						caveTiles[cellId].colorIndices = tileSet[tileId].colorIndices;
						caveTiles[cellId].alphaData = tileSet[tileId].alphaData;
						
						//Set table data
						caveTiles[cellId].tableIndex = tableIndex;

						//Set rotation index
						caveTiles[cellId].rotation = (byte)rot;

						//Set flags
						caveTiles[cellId].flags = tileFlags;
						caveTiles[cellId].defaultValue =  TileData.defaultValue;
					} else {
						//Release cave data if non-null
						if(caveTiles[cellId] != null) {
							// When the pool is full the released object is dropped instead of
							// kept.
							if(poolSize < tilePool.length) {
								tilePool[poolSize] = caveTiles[cellId];
								poolSize++;
							}
							
							caveTiles[cellId] = null;
						}
					}
					
					cellId++;
				}
			
			System.gc();
			
			// lightMap holds tileSize entries per map row and is reallocated only when the row
			// count changes.
			if(tilesHigh != mapRows) {
				mapRows = tilesHigh;
				lightMap = new byte[mapRows * tileSize];
			}
			
			int cl;
			// One signed byte per row boundary; magnitudes are linearly blended across each row
			// and the sign of the lower boundary sets the sign of the result. The map wraps, so
			// the last row blends back to the first boundary.
			byte first = is.readByte();
			int cr = Math.abs(first);
			for(int y = 0; y < mapRows; y++) {
				cl = cr;
				byte raw = (y < mapRows - 1) ? is.readByte() : first;
				cr = Math.abs(raw);
				
				for(int x = 0; x < tileSize; x++) {
					// t runs from 0 to just under 256; for tileSize 16 and x=8, t=128, giving an
					// equal mix of cl and cr.
					int t = (x << 8) / tileSize;
					lightMap[(y * tileSize) + x] = (byte)(((cr * t) >> 8) + ((cl * (256 - t)) >> 8));
					
					if(raw < 0)
						lightMap[(y * tileSize) + x] = (byte)-lightMap[(y * tileSize) + x];
				}
			}

			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Draws columns strip*bandwidth up to but not including the next strip, two pixels wide each,
	 * from the camera's rays.
	 */
	public final void render(Renderer renderer, int strip) {
		RaycastCamera mapCam;
		byte[] depth;
		int[] pixels;
		//Tile and overlay palettes
		int[][] texPalette = null, texDerPalette = null;
		//Texture
		byte[] tilePixels = null;
		//Overlay colour indices of the current tile
		byte[] swatches = null;
		//Lower and upper height data of the current tile
		byte[] colors = null;
		byte[] alphas = null;
		
		//Relative x, y step
		int xf, xf1
		, yf, yf1;
		//Texture column x-y
		int tx, ty;
		//Map cell x-y
		int cellX, cellY;
		int idx;
		//Texture index offset
		int tOff;
		//Ray distance and its step
		int ll, step;
		//Camera height
		int zPos;
		//Shift from fixed point to texture coordinate
		int zVel;
		//Base lighting level
		byte[] lightLevels;
		//Look-up speed table
		int[] rcSpeedTable;
		//Palette row per ray distance
		byte[] indices;
		//Tile table index
		byte tableIndex = 0;
		byte tileRotation = -1;
		byte tileFlags = 0;
		//Row bandwidth
		int bandwidth;
		int startC
		, endC;
		//Loop vars
		int col, band;
		//Pixel buffer line step
		int max;
		//Sky, floor limits
		int skyLim, floorLim;
		
		mapCam = renderer.camera;
		depth = Renderer.depth;
		pixels = Renderer.pixels;
		
		bandwidth = renderer.halfWidth / Renderer.scale;
		startC = strip * bandwidth;
		endC = startC + bandwidth;
		
		xf = mapCam.startX + (mapCam.stepX * startC);
		yf = mapCam.startY + (mapCam.stepY * startC);
		
		// Base ray step scaled so coarser tiles step further; the step doubles at each band
		// boundary to trade detail for distance.
		tOff = 1 << (5 - tileShift);
		zPos = mapCam.posZ;
		zVel = 16 - tileShift;
		lightLevels = mapCam.levels;
		rcSpeedTable = mapCam.speedTable;
		int[] offsetTable = renderer.rowOffsets;
		
		max = Renderer.columns;
		indices = mapCam.indices;
		
		//Cast rays
		for(col = startC; col < endC; col++) {
			ll = mapCam.scale;
			step = tOff;
			xf1 = xf * step;
			yf1 = yf * step;
			
			skyLim = renderer.topLimits[col];
			floorLim = renderer.bottomLimits[col];
			
			int rayX = mapCam.posX + ll * xf;
			int rayY = mapCam.posY + ll * yf;
			// Ray positions are 16.16 fixed point: the high half selects the cell and the low half
			// is the position inside it.
			cellX = rayX >> 16;
			cellY = rayY >> 16;
			tx = rayX & 65535;
			ty = rayY & 65535;
			
			//Load the first tile of the ray
			boolean reload = true;
			
			//Pixel buffer offset of this column
			int colOffset = (col - startC) << 1;
			
			//Get pixel idx y offset
			int horizon = mapCam.yTable[col];
			
			for(band = 0; band < mapCam.bandCount; band++) {
				int bandEnd = mapCam.bands[band];
				
				while(ll < bandEnd) {
					// A cell is only refetched when the ray crosses a cell edge or on the first
					// sample.
					if(reload || (tx > 65535) || (tx < 0) || (ty < 0) || (ty > 65535)) {
						reload = false;
						
						if(tx < 0) {
							tx = tx & 65535;
							cellX--;
						} else if(tx > 65535) {
							tx = tx & 65535;
							cellX++;
						}
						
						if(ty < 0) {
							ty = ty & 65535;
							cellY--;
						} else if(ty > 65535) {
							ty = ty & 65535;
							cellY++;
						}
						
						// Wrapping with a mask relies on power-of-two map dimensions.
						cellX &= maxCol;
						cellY &= maxRow;
						
						TileData tile;
						
						if((tile = caveTiles[cellX + (cellY * mapWidth)]) == null) {
							System.out.println(new StringBuffer().append(":: ERROR - Cave Tile null [").append(cellX).append(" ; ").append(cellY).append(
									"]").toString());
							 // A null cell aborts the whole strip, leaving the remaining columns
							 // undrawn.
							 return;
						}
						
						colors = tile.colorIndices;
						alphas = tile.alphaData;
						tableIndex = tile.tableIndex;
						tileRotation = tile.rotation;
						tileFlags = tile.flags;
						tilePixels = textures.getTile(cellX, cellY);
						texPalette = textures.derivedPalettes;
						
						if(tileRotation != -1) {
							swatches = palette.cells[tileRotation];
							texDerPalette = palette.derivedPalettes;
						}
					}
					
					int texRow = ty >> zVel;
					idx = (tx >> zVel) + (texRow << tileShift);
					
					//Tiles with an overlay colour are raised
					int raise = (tileRotation != -1 && swatches[tileIndexTable[tileFlags][idx]] != 0)
							? 2 : 0;
					
					// Lighting is scaled by 1.5; its magnitude raises the lower surface, and below
					// 30 the upper surface is pushed out by 256.
					int light = (3 * lightMap[(cellY << tileShift) + texRow]) >> 1;
					
					short texel = tileIndexTable[tableIndex][idx];
					int low = ((((colors[texel] + ((light < 0) ? -light : light) + raise) - zPos)
							* rcSpeedTable[ll]) >> 16) + horizon;
					
					int high = ((((alphas[texel] + ((light < 30) ? 256 : light)) - zPos)
							* rcSpeedTable[ll]) >> 16) + horizon;
					
					if(low > floorLim) {
						low = floorLim;
					}
					if(high < skyLim) {
						high = skyLim;
					}
					
					// Crossed surfaces are collapsed to the midpoint of the open span so both
					// fills below stay non-negative.
					if(low > high) {
						high = low = (skyLim + floorLim) >> 1;
					}
					
					int count;
					
					if((count = low - skyLim) > 0) {
						int[] pal;
						byte pci;
						
						if(tileRotation == -1) {
							pal = texPalette[indices[ll]];
							pci = tilePixels[idx];
						} else {
							byte swatch;
							
							if((swatch = swatches[tileIndexTable[tileFlags][idx]]) == 0) {
								pal = texPalette[indices[ll]];
								pci = tilePixels[idx];
							} else {
								pal = texDerPalette[indices[ll]];
								pci = swatch;
							}
						}
						
						int colA = pal[pci];
						
						//Calculate pixel buffer line position
						int lpx = offsetTable[low] + colOffset;
						// Raising skyLim to low prevents later, farther samples from overwriting
						// pixels already drawn.
						skyLim = low;
						
						//Record z-depth for this range of pixels
						byte shade = lightLevels[ll];
						
						//Paint line of pixels
						while(count-- > 0) {
							pixels[lpx] = colA; 
							pixels[lpx + 1] = colA;
							depth[lpx] = shade;
							depth[lpx + 1] = shade;
							lpx += max;
						}
					}
					
					if((count = floorLim - high) > 0) {
						int colB = texPalette[indices[ll]][tilePixels[idx]];
						
						int lpx = offsetTable[floorLim] + colOffset;
						floorLim = high;
						byte shade = lightLevels[ll];
						
						//Paint line of pixels
						while(count-- > 0) {
							pixels[lpx] = colB;
							pixels[lpx + 1] = colB;
							depth[lpx] = shade;
							depth[lpx + 1] = shade;
							lpx += max;
						}
					}
					
					//Column filled, end this ray
					if(skyLim >= floorLim) {
						band = mapCam.bandCount;
						ll = mapCam.bands[band - 1];
					}
					
					ll += step;
					tx += xf1;
					ty += yf1;
				}
				
				xf1 = xf1 << 1;
				yf1 = yf1 << 1;
				step = step << 1;
			}
			
			//Clear to empty space
			if(skyLim < floorLim) {
				// Fills the gap left between the two surfaces with fillColor and maximum depth.
				int lpx = offsetTable[skyLim + 1] + colOffset;
				
				//Paint line of pixels
				while(skyLim++ < floorLim) {
					pixels[lpx] = fillColor;
					pixels[lpx + 1] = fillColor;
					//Max ambient depth
					depth[lpx] = (byte)127;
					depth[lpx + 1] = (byte)127;
					//Move up one pixel
					lpx -= max;
				}
			}
			
			xf += mapCam.stepX;
			yf += mapCam.stepY;
		}
		
	}
	
	public static void setFillColor(int fc) {
		fillColor = fc;
	}
}
