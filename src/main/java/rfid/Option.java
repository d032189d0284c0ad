/*
 * Seven stateless marker instances told apart only by reference. An instance built with the public
 * constructor matches none of them.
 */
package rfid;

public final class Option {
	
	public static final Option USB = new Option();
	public static final Option SOCKET = new Option();
	public static final Option BLUETOOTH = new Option();
	public static final Option VCP = new Option();
	public static final Option BLE = new Option();
	public static final Option OPTION_F = new Option();
	public static final Option OPTION_G = new Option();
	
	//Construtores
	public Option()
	{
		
	}

}
