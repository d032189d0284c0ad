/*
 * Holds a reader's model and serial strings as given at construction. The getters return them
 * unchanged, with no null check.
 */
package rfid;

/**
 * The reader's model and serial number, the two words of its identity text.
 */
public final class ReaderIdentity
{
	public final String model;
	public final String serial;

	public ReaderIdentity( String model, String serial )
	{
		this.model = model;
		this.serial = serial;
	}

	public String getModel()
	{
		return( this.model );
	}

	public String getSerial()
	{
		return( this.serial );
	}
}
