/*
 * Keeps listeners as class/listener pairs in one array that is copied on every change, so
 * getListenerList returns the current array without locking. Null listeners are ignored.
 */
package events;

import java.util.EventListener;

/**
 * Listeners kept with the class they were registered under, as one flat array of class/listener
 * pairs. Adding or removing replaces the array, so a list handed out keeps its content.
 */
public class ListenerRegistry
{
	public Object[] listenerList = new Object[ 0 ];

	public synchronized <T extends EventListener> void addListener( Class<T> type, T listener )
	{
		if( listener == null )
		{
			return;
		}
		// Appends one pair: two additions give [A.class, a, B.class, b], four slots.
		Object[] list = new Object[ this.listenerList.length + 2 ];
		System.arraycopy( this.listenerList, 0, list, 0, this.listenerList.length );
		list[ list.length - 2 ] = type;
		list[ list.length - 1 ] = listener;
		this.listenerList = list;
	}

	public synchronized <T extends EventListener> void removeListener( Class<T> type, T listener )
	{
		// Removes the last matching pair only.
		for( int i = this.listenerList.length - 2; i >= 0; i -= 2 )
		{
			// Type and listener compare by identity; stepping by two from the end keeps i on a
			// class slot.
			if( this.listenerList[ i ] == type && this.listenerList[ i + 1 ] == listener )
			{
				Object[] list = new Object[ this.listenerList.length - 2 ];
				System.arraycopy( this.listenerList, 0, list, 0, i );
				// Removing the pair at i=2 from six slots copies slots 0–1, then 4–5, into a
				// four-slot array.
				System.arraycopy( this.listenerList, i + 2, list, i, list.length - i );
				this.listenerList = list;
				return;
			}
		}
	}

	public Object[] getListenerList()
	{
		return( this.listenerList );
	}
}
