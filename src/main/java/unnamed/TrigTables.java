/*
 * Builds 360-entry integer trigonometry tables scaled by 1024 from a 91-entry quarter table, plus
 * a table mapping ratios back to angles. All tables are static but are filled only by the
 * constructor, and the ratio table needs tanTable already built.
 */
package unnamed;

public final class TrigTables
{
	/**
	 * Indexed 0..90; cosValue and sinValue fold every angle 0..359 onto it, with entry 90 equal to
	 * 1024.
	 */
	public static short[] quarterSine = new short[]
	{
		0, 17, 36, 53, 72,
		89, 108, 125, 142, 160,
		178, 196, 213, 225, 248, 
		265, 283, 299, 316, 334, 
		350, 366, 384, 400, 417, 
		433, 448, 465, 480, 495, 
		512, 527, 543, 558, 572, 
		588, 602, 616, 631, 644, 
		658, 672, 685, 698, 712, 
		724, 736, 748, 761, 773, 
		784, 795, 807, 818, 828, 
		838, 849, 859, 868, 877, 
		887, 896, 904, 912, 920,  
		928, 935, 942, 949, 956,  
		962, 968, 974, 979, 984,  
		989, 993, 997, 1001, 1005, 
		1008, 1012, 1014, 1017, 1019, 
		1020, 1022, 1023, 1023, 1024, 
		1024
	};
	
	public static short[] ratioIndex = new short[257];
	
	public static short[] cosTable;
	public static short[] sinTable;
	public static int[] tanTable;
	
	
	public TrigTables()
	{
		initTables();
		initRatioTable();
	}
	
	private static void initTables()
	{
		cosTable = new short[360];
		sinTable = new short[360];
		tanTable = new int[360];
	
		for (int i = 0; i < 360; i++)
	    {
	    	int cos = cosValue(i);
			int sin = sinValue(i);
			int tan;
			
			// Where the divisor is 0 the value is cos shifted by 10 instead of a quotient.
			if(sin==0)
			{
				tan = cos << 10;
			}
			else
			{
				tan = (cos << 10) / sin;
			}

			cosTable[i] = (short)cos;
			sinTable[i] = (short)sin;
			tanTable[i] = tan;
	    }    
	}
	
	/**
	 * Advances at most one angle per step of i. tan(0) is 0 and tan(1)>>2 is (17<<10)/1024>>2 = 4,
	 * so ratioIndex[0] is 0, entries 1..4 are 1, and entry 5 moves to 2.
	 */
	private static void initRatioTable()
	{
		int current = 0;
		int test = tan(current);
		
		for(int i = 0; i <= 256; i++)
		{
			if(test < i)
			{
				test = tan(++current)>>2;
			}
	
			ratioIndex[i] = (short) current;	
		}
	}
	
	public static int tan(int angle)
	{
		// Negative angles are raised by whole turns, so -30 reads entry 330.
		while(angle<0)
		{
			angle+=360;
		}
	
		int currentAngle = angle%360;
	
		return tanTable[currentAngle];
	}
	
	/**
	 * Traced values: cosValue(0) = 0, cosValue(90) = 1024, sinValue(0) = 1024, sinValue(90) = 0,
	 * with signs flipped in the lower half of the circle.
	 */
	private static int cosValue(int angle)
	{
	    if (angle > 270)
	    {
	    	return -quarterSine[90-(angle - 270)];
	    }
	    else if (angle > 180)
	    {
	    	return -quarterSine[angle - 180];
	    }
	    else if (angle > 90)
	    {
	    	return quarterSine[90-(angle - 90)];
	    }
	    else
	    {
	    	return quarterSine[angle];
	    }
	}
	
	private static int sinValue(int angle)
	{
		if (angle > 270)
	    {
			return quarterSine[angle - 270];
	    }
	    else if (angle > 180)
	    {
	    	return -quarterSine[90-(angle - 180)];
	    }
	    else if (angle > 90)
	    {
	    	return -quarterSine[angle - 90];
	    }
	    else
	    {
	    	return quarterSine[90-angle];
	    }
	}
	
	/**
	 * Exponent of an exact power of two: 16 gives 4 and 0 gives 0, while a value like 12 never
	 * matches and gives -1.
	 */
	public static int log2(int number)
	{
	   if (number==0)
	   {
	       return 0;
	   }
	   
	   int value=1;
	
	   int i=0;
	
	   while(i<32 && number != value)
	   {
	       value <<=1 ;
	       i++;
	   }
	
	    if(i==32)
	    {
	        return -1;
	    }
	   
	    return i;
	}
}
