/*
 * Single-method callback that receives the reader together with a connection event from the
 * ble.reader package.
 */
package rfid;

import ble.reader.ConnectionEvent;

public interface ReadHandler
{
	public void handle( final RfidReader reader, final ConnectionEvent connectionEvent );
}
