package rfid;

/**
 * Numeric setting passed to the reader. Values repeat across groups: SESSION_S0, TARGET_A,
 * SELECTED_ALL and DEFAULT are all 0. Since equals is not overridden, constants compare by identity.
 */
public final class Mode 
{
	//Static
	public static final Mode SESSION_S0 = new Mode( 0 );
	public static final Mode SESSION_S1 = new Mode( 1 );
	public static final Mode SESSION_S2 = new Mode( 2 );
	public static final Mode SESSION_S3 = new Mode( 3 );

	public static final Mode TARGET_A = new Mode( 0 );
	public static final Mode TARGET_B = new Mode( 1 );

	public static final Mode SELECTED_TRUE = new Mode( 3 );
	public static final Mode SELECTED_FALSE = new Mode( 2 );

	public static final Mode SELECTED_ALL = new Mode( 0 );
	public static final Mode MASKED = new Mode( 1 );

	public static final Mode DEFAULT = new Mode( 0 );

	//Construtores
	public Mode( int value )
	{
		this.value = value;
	}

	//Variáveis de Instância
	public int value;

	public int getValue()
	{
		return ( this.value );
	}
}
