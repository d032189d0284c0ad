package rfid;

/**
 * Identity-only constants with no value; equals is not overridden, so compare with ==.
 */
public final class Option {
	
	public static final Option OPTION_A = new Option();
	public static final Option OPTION_B = new Option();
	public static final Option OPTION_C = new Option();
	public static final Option OPTION_D = new Option();
	public static final Option OPTION_E = new Option();
	public static final Option OPTION_F = new Option();
	public static final Option OPTION_G = new Option();
	
	//Construtores
	public Option()
	{
		
	}

}
