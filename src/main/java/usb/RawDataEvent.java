/*
 * Passes the source and the received bytes unchanged to the serial-port event base class.
 */
package usb;

import com.valrinor.VCPSerialPort.VCPSerialPortEvent;

/**
 * A chunk of bytes received over USB.
 */
public class RawDataEvent extends VCPSerialPortEvent
{
	public RawDataEvent( Object source, byte[] data )
	{
		super( source, data );
	}
}
