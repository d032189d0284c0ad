/*
 * Listener that BluetoothConnection accepts one at a time for the chunks its read thread delivers.
 */
package bluetooth;

import java.util.EventListener;

public interface BluetoothListener extends EventListener
{
	/**
	 * Receives each chunk read from the connection, on the connection's read thread.
	 */
	public void onBluetoothData( BluetoothDataEvent event );
}
