package unnamed;

/**
 * Provides methods and constants for fixed-point arithmetic.
 *
 */
public final class FixedPoint
{
	/**
	 * The number of fractional bits.
	 *
	 */
	static public int SHIFT = 8;

	/**
	 * Divisor used to convert fixed-point numbers to float.
	 *
	 */
	static public int SCALE = 1 << SHIFT;

	/**
	 * All constants use SHIFT = 8 fractional bits. For example, ONE is 256 and HUNDRED is 25600.
	 */
	static public int ZERO = 0 << SHIFT;
	static public int ONE = 1 << SHIFT;
	static public int HUNDRED = 100 << SHIFT;
	/**
	 * (256 << 8) / (2 << 8) = 65536 / 512 = 128, which is 0.5 in this format.
	 */
	static public int HALF = ((ONE << SHIFT) / (2 << SHIFT));
	
	/** 
	 * Converts a fixed-point number to float.
	 *
	 * @param number A fixed-point number.
	 * @return The corresponding float.
	 */
	public final static float toFloat(int number)
	{
		return (float)number/SCALE;
	}

}
