/*
 * Wraps a Bluetooth socket: connect opens it and starts a daemon read thread, which copies each
 * chunk and passes it to whatever listener is set at that moment. addListener and removeListener
 * keep at most one listener. close sets the flag and drops the listener before closing the socket,
 * so a blocked read fails and the thread exits.
 */
package bluetooth;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.TooManyListenersException;

import rfid.RfidException;

/**
 * An RFCOMM link to the reader. connect() starts a read thread that hands every chunk it reads to
 * the one listener, as a BluetoothDataEvent; chunks read while no listener is set are dropped.
 */
public class BluetoothConnection
{
	public final BluetoothSocket socket;
	public volatile BluetoothListener listener;
	public Thread readThread;
	public volatile boolean closed = false;

	public BluetoothConnection( BluetoothSocket socket )
	{
		this.socket = socket;
	}

	public void connect() throws IOException
	{
		this.socket.connect();
		final InputStream input = this.socket.getInputStream();
		this.readThread = new Thread( () ->
		{
			// One 1024-byte buffer is reused; copying it at each hand-off keeps later reads from
			// overwriting data a listener still holds.
			byte[] buffer = new byte[ 1024 ];
			try
			{
				int count;
				// The loop stops on close, on end of stream (-1) or on an IOException; zero-byte
				// reads are skipped.
				while( !this.closed && ( count = input.read( buffer ) ) >= 0 )
				{
					// The volatile listener is read once per chunk, so a removal cannot null it
					// between the test and the call.
					BluetoothListener current = this.listener;
					if( count > 0 && current != null )
					{
						current.onBluetoothData( new BluetoothDataEvent( this, Arrays.copyOf( buffer, count ) ) );
					}
				}
			}
			catch( IOException e )
			{
				// The link is gone or was closed; the thread ends.
			}
		} );
		this.readThread.setName( "BluetoothConnectionReader" );
		this.readThread.setDaemon( true );
		this.readThread.start();
	}

	public InputStream getInputStream() throws IOException
	{
		return( this.socket.getInputStream() );
	}

	public OutputStream getOutputStream() throws IOException
	{
		return( this.socket.getOutputStream() );
	}

	/**
	 * Only one listener at a time: a second one is refused until the first is removed.
	 */
	public synchronized void addListener( BluetoothListener listener ) throws TooManyListenersException
	{
		if( this.listener != null )
		{
			throw new TooManyListenersException();
		}
		this.listener = listener;
	}

	public synchronized void removeListener( BluetoothListener listener )
	{
		if( this.listener == listener )
		{
			this.listener = null;
		}
	}

	public void close() throws RfidException
	{
		this.closed = true;
		this.listener = null;
		try
		{
			this.socket.close();
		}
		catch( IOException e )
		{
			throw new RfidException( "@ Bluetooth Communication Error" );
		}
	}
}
