/*
 * Checked exception that keeps only the text after the first '@' of its message.
 */
package rfid;

import java.util.ArrayList;

public final class RfidException extends Exception
{
	public String message;
	public ArrayList<Tag> errorTags;
	
	/**
	 * Leaves message and errorTags null, so describe returns "RFID Error: null".
	 */
	public RfidException()
    {
        
    }

    public RfidException( String message )
    {
        // With no '@', indexOf gives -1 and the whole message is kept. A null message throws
        // NullPointerException on the next line.
        super(message);
        // Keeps the text after the '@' marker
        this.message=message.substring(message.indexOf("@")+1);
        this.errorTags = null;
    }

    public String describe()
    {
        return "RFID Error: " + this.message;
    }
}
