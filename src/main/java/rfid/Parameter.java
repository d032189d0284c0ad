/*
 * Shared constants, each wrapping a short code in a public, non-final field. Assigning value on a
 * constant changes what getValue reports to every holder of that constant.
 */
package rfid;

/**
 * Wraps a short code. Constants run from 0 to 27 in declaration order, starting with ETSI_302208 at
 * 0, so ETSI_302208_UB is 22. equals is not overridden: new Parameter((short)5)
 * is not == KOREA, though both return 5 from getValue(). Compare getValue() results for
 * instances built elsewhere.
 */
public final class Parameter 
{
	//Static
	public static final Parameter ETSI_302208 = new Parameter( ( short )0 );
	/**
	 * Codes rise by one per constant, so each code from 0 to 27 maps to exactly one constant
	 * declared here.
	 */
	public static final Parameter ETSI_300220 = new Parameter( ( short )1 );
	public static final Parameter FCC_US = new Parameter( ( short )2 );
	public static final Parameter MALAYSIA = new Parameter( ( short )3 );
	public static final Parameter JAPAN = new Parameter( ( short )4 );
	public static final Parameter KOREA = new Parameter( ( short )5 );
	public static final Parameter AUSTRALIA = new Parameter( ( short )6 );
	public static final Parameter CHINA = new Parameter( ( short )7 );
	public static final Parameter TAIWAN = new Parameter( ( short )8 );
	public static final Parameter SINGAPORE = new Parameter( ( short )9 );
	public static final Parameter BRAZIL = new Parameter( ( short )10 );
	public static final Parameter JAPAN_STD_T106 = new Parameter( ( short )11 );
	public static final Parameter JAPAN_STD_T107 = new Parameter( ( short )12 );
	public static final Parameter PERU = new Parameter( ( short )13 );
	public static final Parameter SOUTH_AFRICA = new Parameter( ( short )14 );
	public static final Parameter CHILE = new Parameter( ( short )15 );
	public static final Parameter JAPAN_STD_T106_L = new Parameter( ( short )16 );
	public static final Parameter HONG_KONG = new Parameter( ( short )17 );
	public static final Parameter INDONESIA = new Parameter( ( short )18 );
	public static final Parameter ISRAEL = new Parameter( ( short )19 );
	public static final Parameter RUSSIA = new Parameter( ( short )20 );
	public static final Parameter NEW_ZELAND = new Parameter( ( short )21 );
	public static final Parameter ETSI_302208_UB = new Parameter( ( short )22 );
	public static final Parameter INDIA = new Parameter( ( short )23 );
	public static final Parameter THAILAND = new Parameter( ( short )24 );
	
	/**
	 * These three continue the sequence at 25, 26 and 27, with no gap after THAILAND at 24.
	 */
	public static final Parameter URUGUAY = new Parameter( ( short )25 );
	public static final Parameter VIETNAM = new Parameter( ( short )26 );
	public static final Parameter PHILIPPINES = new Parameter( ( short )27 );
	
	//Constructors
	public Parameter( short value )
	{
		// Any short is stored without a check, including negatives and codes above 27, which match
		// no constant.
		this.value = value;
	}

	//Instance Variable
	public short value;
	
	/**
	 * Returns the field as it is now, so any direct assignment made after construction shows here.
	 */
	public short getValue()
	{
		return ( this.value );
	}
}
