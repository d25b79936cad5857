/*
 * Converts lengths and weights between a small set of unit codes. It first scales the input to
 * millimetres or grams, then scales that base value to the target unit. It also reports default
 * length and weight units, which the static block settles once at class load.
 */
package se.quamedex.pyromgr.client.util;

public final class PMUnitConverter {

	private static int DEFAULTLEN;
	private static int DEFAULTWGT;
	
    // prevent class from being instantiated
    private PMUnitConverter () {
    }

	public static final int	MM		= 1;
	public static final int INCH	= 2;
	public static final int FEET	= 3;
	public static final int YDS		= 4;
	public static final int GR		= 1000;
	public static final int OZ		= 1001;
	public static final int LB		= 1002;
	
	static {
		// With units set to "mm-kg", the first branch is taken, giving MM and GR as the defaults.
		String units = "mm-kg";
		if (units.compareTo("mm-kg") == 0) {
			DEFAULTLEN	= MM;
			DEFAULTWGT	= GR;
		} else if (units.compareTo("inch-oz") == 0) {
			DEFAULTLEN	= INCH;
			DEFAULTWGT	= OZ;
		} else {
			DEFAULTLEN	= MM;
			DEFAULTWGT	= GR;
		}
	}
	
	/**
	 * Length and weight codes are not checked against each other, so convert(1, INCH, GR) returns
	 * 25.4. Example: convert(2, FEET, INCH) gives 609.6 mm, then 609.6/25.4 = 24.
	 */
	public static double convert (double val,int from,int to) {
		double mm = 0.0;
		
		// An unknown from code matches no case and leaves the base at 0.0, so the result is 0.0,
		// while an unknown to code makes the private overload throw.
		switch (from) {
			case MM:
				mm = val;
				break;
			case INCH:
				// An inch is taken as exactly 25.4 mm here, and 25.4 is also the divisor below, so a
				// round trip returns the same value.
				mm = val*25.4;
				break;
			case FEET:
				mm = val*304.8;
				break;
			case YDS:
				mm = val*914.4;
				break;
			
			case GR:
				mm = val;
				break;
			case OZ:
				mm = val*28.35;
				break;
			case LB:
				mm = val*453.59237;
				break;
		}
		
		return convert(mm,to);
	}
	
	private static double convert (double mm,int unit) {
		double rv = 0.0;
		
		switch (unit) {
			case MM:
				rv = mm;
				break;
			case INCH:
				rv = mm/25.4;
				break;
			case FEET:
				rv = mm/304.8;
				break;
			case YDS:
				rv = mm/914.4;
				break;
			
			case GR:
				rv = mm;
				break;
			case OZ:
				rv = mm/28.35;
				break;
			case LB:
				rv = mm/453.59237;
				break;
			default:
                throw new IllegalArgumentException("PMUnitConverter.convert("+mm+","+unit+")");
		}

		return rv;
	}

	public static boolean isMMDefaultLengthUnit () {
		return (DEFAULTLEN==MM);
	}
	
	public static boolean isGRDefaultWeightUnit () {
		return (DEFAULTWGT==GR);
	}
	
} // end class PMUnitConverter
