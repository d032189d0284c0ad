/*
 * Moves the records out of the caller's list into a list the event owns; the emptied caller list
 * remains the event source.
 */
package rfid;

import ble.reader.ConnectionEvent;
import java.util.ArrayList;
import java.util.EventObject;

public class TagEvent extends EventObject
{

	//Variáveis de Instância
	public final ArrayList<TagRecord> tags;

	/**
	 * Always null, since the field is final and has an initializer.
	 */
	public final ConnectionEvent.ConnectionState connectionState = null;

	public TagEvent( ArrayList<TagRecord> tags )
	{
		super( tags );
		int size = tags.size();
		// Moves the records out of the given list
		this.tags =   new ArrayList<TagRecord>();

		for( int i = 0; i < size; i++ )
		{
			this.tags.add(tags.remove(0));
		}
	}

	/**
	 * Returns a shallow copy: the list is new but holds the same TagRecord objects.
	 */
	public ArrayList<TagRecord> getTags()
	{
		return ( ArrayList<TagRecord> )this.tags.clone();
	}
}
