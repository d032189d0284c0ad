package rfid;

/**
 * Wraps a short code. Constants run from 0 to 27 in declaration order, starting with PARAM_B at 0
 * (there is no PARAM_A), so PARAM_UPPER_A is 25. equals is not overridden: new Parameter((short)5)
 * is not == PARAM_G, though both return 5 from getValue(). Compare getValue() results for
 * instances built elsewhere.
 */
public final class Parameter 
{
	//Static
	public static final Parameter PARAM_B = new Parameter( ( short )0 );
	public static final Parameter PARAM_C = new Parameter( ( short )1 );
	public static final Parameter PARAM_D = new Parameter( ( short )2 );
	public static final Parameter PARAM_E = new Parameter( ( short )3 );
	public static final Parameter PARAM_F = new Parameter( ( short )4 );
	public static final Parameter PARAM_G = new Parameter( ( short )5 );
	public static final Parameter PARAM_H = new Parameter( ( short )6 );
	public static final Parameter PARAM_I = new Parameter( ( short )7 );
	public static final Parameter PARAM_J = new Parameter( ( short )8 );
	public static final Parameter PARAM_K = new Parameter( ( short )9 );
	public static final Parameter PARAM_L = new Parameter( ( short )10 );
	public static final Parameter PARAM_M = new Parameter( ( short )11 );
	public static final Parameter PARAM_N = new Parameter( ( short )12 );
	public static final Parameter PARAM_O = new Parameter( ( short )13 );
	public static final Parameter PARAM_P = new Parameter( ( short )14 );
	public static final Parameter PARAM_Q = new Parameter( ( short )15 );
	public static final Parameter PARAM_R = new Parameter( ( short )16 );
	public static final Parameter PARAM_S = new Parameter( ( short )17 );
	public static final Parameter PARAM_T = new Parameter( ( short )18 );
	public static final Parameter PARAM_U = new Parameter( ( short )19 );
	public static final Parameter PARAM_V = new Parameter( ( short )20 );
	public static final Parameter PARAM_W = new Parameter( ( short )21 );
	public static final Parameter PARAM_X = new Parameter( ( short )22 );
	public static final Parameter PARAM_Y = new Parameter( ( short )23 );
	public static final Parameter PARAM_Z = new Parameter( ( short )24 );
	
	public static final Parameter PARAM_UPPER_A = new Parameter( ( short )25 );
	public static final Parameter PARAM_UPPER_B = new Parameter( ( short )26 );
	public static final Parameter PARAM_UPPER_C = new Parameter( ( short )27 );
	
	//Constructors
	public Parameter( short value )
	{
		this.value = value;
	}

	//Instance Variable
	public short value;
	
	public short getValue()
	{
		return ( this.value );
	}
}
