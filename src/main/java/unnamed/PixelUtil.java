/*
 * Wraps Graphics.drawRGB and Image.getRGB for ARGB int arrays, and builds colour tables by linear
 * interpolation between colour stops, packed as 0xRRGGBB.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Used for drawing and reading pixels.
 *
 */
public final class PixelUtil
{
	public final static void drawPixels( Graphics g, int[] pixels, int offset,
			int scanlength, int x, int y, int width, int height, boolean processAlpha)
	{
		g.drawRGB(pixels, offset, scanlength, x, y, width, height, processAlpha);
	}

	public static void readPixels( Image im, int[] pixels,
			int offset, int scanLength, int x, int y, int width, int height ) throws Exception
	{
			im.getRGB( pixels, offset, scanLength, x, y, width, height );
	}

	/**
	 * Each stop is {r, g, b, position}. Only the position differences between neighbouring stops
	 * count, and they give the number of entries each span writes. Channels are stepped in 8.8
	 * fixed point.
	 */
	public static int[] interpolateGradient( int[][] color_, int length )
	{
		int[] gradient = new int[length];
		int numStops = color_.length;

		int index = 0;
		int r = 0, g = 0, b = 0;
		for( int i = 0; i < numStops - 1; i++ )
		{
			r = color_[i][0] << 8;
			g = color_[i][1] << 8;
			b = color_[i][2] << 8;
			int k = color_[i+1][3] - color_[i][3];
			if( k > 0 )
			{
				int cR = ((color_[i+1][0] << 8) - r) / k;
				int cG = ((color_[i+1][1] << 8) - g) / k;
				int cB = ((color_[i+1][2] << 8) - b) / k;
				while( k > 0 )
				{
					r += cR;
					g += cG;
					b += cB;
					// The first entry of a span is already one step past its start stop. For
					// example, stops {0,0,0,0} and {255,0,0,4} give red values 63, 127, 191 and
					// 255.
					gradient[index++] = ((r & 0xff00) << 8)
									+ (g & 0xff00) + (b >> 8);
					k--;
				}
			}
		}

		// Whatever entries are left repeat the last colour computed. If there are fewer than two
		// stops, that colour is black.
		r = ((r & 0xff00) << 8) + (g & 0xff00) + (b >> 8);
		while( index < length )
			gradient[index++] = r;
		
		return gradient;
	}
}
