/*
 * One chunk read by BluetoothConnection, passed to its listener as a serial-port event.
 */
package bluetooth;

import com.valrinor.VCPSerialPort.VCPSerialPortEvent;

/**
 * A chunk of bytes received from a Bluetooth connection.
 */
public class BluetoothDataEvent extends VCPSerialPortEvent
{
	public BluetoothDataEvent( Object source, byte[] data )
	{
		super( source, data );
	}
}
