/*
 * Mutable 2D vector with fixed-point components in FixedPoint format.
 */
package unnamed;

public final class Vector2
{
	public int x;
	public int y;
	
	public Vector2()
	{		
		x =  FixedPoint.ZERO;
		y =  FixedPoint.ZERO;
	}

	/**
	 * Avoids a square root by weighting the larger absolute component with LENGTH_MAX_FACTOR and
	 * the smaller with LENGTH_MIN_FACTOR.
	 */
	private int approxLength()
	{
		int absX = x < 0 ? -x : x;
		int absY = y < 0 ? -y : y;
	
		if(absX < absY)
		{
			return (((absX * MathUtil.LENGTH_MIN_FACTOR) >> FixedPoint.SHIFT) + ((absY * MathUtil.LENGTH_MAX_FACTOR) >> FixedPoint.SHIFT));
		}
		
		return (((absX * MathUtil.LENGTH_MAX_FACTOR) >> FixedPoint.SHIFT) + ((absY * MathUtil.LENGTH_MIN_FACTOR) >> FixedPoint.SHIFT));
	}
	
	public final void normalize()
	{
		int length = approxLength();
		
		// A zero-length vector stays at zero instead of dividing by 0.
		if(length != 0)
		{
			x = ( x << FixedPoint.SHIFT) / length;
			y = ( y << FixedPoint.SHIFT) / length;
		}
		else
		{
			x = 0;
			y = 0;
		}
	}
	
	public final void scale(int scale)
	{
		x = (x * scale) >> FixedPoint.SHIFT;
		y = (y * scale) >> FixedPoint.SHIFT;
	}
	
	
	public final String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("[");
		buffer.append(FixedPoint.toFloat(x));
		buffer.append(", ");
		buffer.append(FixedPoint.toFloat(y));
		buffer.append("]");
		return buffer.toString();
	}

}
