package rfid;

/**
 * Numeric setting passed to the reader. Values repeat across groups: STATE_B, STATE_F, STATE_J and
 * STATE_L are all 0. Since equals is not overridden, constants compare by identity.
 */
public final class Mode 
{
	//Static
	public static final Mode STATE_B = new Mode( 0 );
	public static final Mode STATE_C = new Mode( 1 );
	public static final Mode STATE_D = new Mode( 2 );
	public static final Mode STATE_E = new Mode( 3 );

	public static final Mode STATE_F = new Mode( 0 );
	public static final Mode STATE_G = new Mode( 1 );

	public static final Mode STATE_H = new Mode( 3 );
	public static final Mode STATE_I = new Mode( 2 );

	public static final Mode STATE_J = new Mode( 0 );
	public static final Mode STATE_K = new Mode( 1 );

	public static final Mode STATE_L = new Mode( 0 );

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
