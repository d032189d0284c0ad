/*
 * Drives an RFID reader over USB, socket, Bluetooth, BLE or a VCP serial port, using frames made
 * of AVPs (a zero short, a length, a type, then the value). Each command method builds a frame
 * with CommandBuilder under a fresh handle and sends it through FrameChannel.writeCommand on the
 * stream that connectionType selects. It then polls FrameChannel for the reply queued under that
 * handle and decodes it with ResponseReader, turning any status other than Status_OK into
 * RfidException. Transport listeners feed raw bytes to FrameChannel.parseIncoming, which queues
 * frames under their own handle and bare AVPs under the handle of the running inventory, where
 * InventoryTask reads them on its own thread and dispatches TagEvents. A connect method has to run
 * first, because beginFrame takes its handle from channel, which connectionType, the
 * stateLock-guarded inventoryActive flag and every command share.
 */
package rfid;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import ble.reader.BleReader;
import ble.reader.ConnectionEvent;
import ble.reader.ReaderListener;
import bluetooth.BluetoothConnection;
import bluetooth.BluetoothDataEvent;
import bluetooth.BluetoothListener;
import com.valrinor.VCPSerialPort.VCPSerialPort;
import com.valrinor.VCPSerialPort.VCPSerialPortEvent;
import com.valrinor.VCPSerialPort.VCPSerialPortEventListener;
import events.ListenerRegistry;
import usb.RawDataEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TooManyListenersException;

public final class RfidReader
{
	/**
	 * Holds the same four names, in the same order, that the constructor gives to sources and that
	 * getSource accepts.
	 */
	public static String[] sourceNames = { "Source_0", "Source_1", "Source_2", "Source_3" };

	// Inventory option bits
	public final int FLAG_1		= 0x0001;
	/**
	 * Each constant is bit n of the options short. startInventoryWithOptions tests bits 0 to 6, 8,
	 * 13 and 14, and readTags tests bits 0, 3, 4, 6, 8, 13 and 14, all with literal masks rather
	 * than these fields.
	 */
	public final int FLAG_2		= 0x0002;
	public final int FLAG_4		= 0x0004;
	public final int FLAG_8		= 0x0008;
	public final int FLAG_16	= 0x0010;
	public final int FLAG_32	= 0x0020;
	public final int FLAG_64	= 0x0040;
	public final int FLAG_128	= 0x0080;
	public final int FLAG_256	= 0x0100;
	public final int FLAG_512	= 0x0200;
	public final int FLAG_1024	= 0x0400;
	public final int FLAG_2048	= 0x0800;
	public final int FLAG_4096	= 0x1000;
	public final int FLAG_8192	= 0x2000;
	public final int FLAG_16384	= 0x4000;
	public final int FLAG_32768	= 0x8000;
	public final int FLAG_ENABLED	= 1;
	/**
	 * 0xF159 keeps bits 0, 3, 4, 6, 8, 12, 13, 14 and 15. readTags sends only these, so bits 1, 2
	 * and 5, which startInventoryWithOptions uses to choose continuous reading, are never sent
	 * from readTags.
	 */
	public final int FLAG_MASK		= 0xF159;
	/**
	 * 0xE00 covers bits 9, 10 and 11. startInventoryWithOptions clears them from the sent options
	 * when Reader lacks the WP_1170E13 and WP_1170X05 flags.
	 */
	public final int FLAG_MASK_CR	= 0xE00;

	// Connection resources
	public Thread inventoryThread;
	/**
	 * Set by connectBluetooth. disconnect and abortAndWait swap the listener registered on it
	 * between the channel and a SequenceDetector.
	 */
	public BluetoothConnection bluetoothConnection;
	/**
	 * Set by connectBle. Unlike the other links, it gets the channel as listener before connect is
	 * called.
	 */
	public BleReader bleConnection;
	/**
	 * Set by both VCP connect methods before the port is opened, and used by writeCommand,
	 * abortAndWait and disconnect.
	 */
	public VCPSerialPort vcpPort;
	/**
	 * Selects the branch used by writeCommand, takeResponse, disconnect, abortAndWait and the
	 * injection in stopInventory. Each connect method sets it before trying to open its link.
	 */
	public Option connectionType;
	/**
	 * writeCommand writes to this stream when connectionType is SOCKET, flushing before and after
	 * a framed command.
	 */
	public OutputStream socketOutput;
	public OutputStream usbOutput;
	/**
	 * Taken from the Bluetooth connection at connect time. writeCommand writes framed commands to
	 * it with a flush before but none after.
	 */
	public OutputStream bluetoothOutput;
	public InputStream bluetoothInput;
	/**
	 * A new FrameChannel is made on each connect and again at the end of abortAndWait, which drops
	 * every queued reply and restarts handle numbers at 0. beginFrame, the command methods and
	 * InventoryTask all use whatever object this field holds when they run.
	 */
	public FrameChannel channel;
	/**
	 * Checked by every connect method to refuse a second connection and by disconnect to decide
	 * whether to act. The connect methods set it only after their link opened.
	 */
	public boolean connected;

	public String[] antennaNames = { "Ant0", "Ant1", "Ant2", "Ant3" };

	/**
	 * Guards inventoryActive, which the caller's thread and the inventory thread both read and
	 * write.
	 */
	public final Object stateLock = new Object();
	/**
	 * Set by startInventoryWithOptions just before the inventory thread starts and cleared by
	 * InventoryTask.run when its loop ends. stopInventory polls it to know when the inventory is
	 * over.
	 */
	public boolean inventoryActive = false;
	public boolean stopRequested = false;
	public final Object dataLock = new Object();

	/**
	 * Holds the TagEventListener registrations that dispatchEvent walks for every TagEvent.
	 */
	public ListenerRegistry dispatcher = new ListenerRegistry();

	/**
	 * Receives BLE connection events forwarded through notifyConnectionListeners from FrameChannel
	 * and SequenceDetector.
	 */
	public List<ReadHandler> connectionListeners = new ArrayList<ReadHandler>();

	/**
	 * One TagHandle per source name. getSource returns these same objects, and they are passed to
	 * every parse so each Tag refers to its source.
	 */
	public TagHandle[] sources;

	/** Class constructor */
	public RfidReader()
	{
		// Indices 0 to 3 match the names getSource compares, so getSource("Source_2") returns
		// sources[2].
		sources = new TagHandle[4];
		sources[0] = new TagHandle(this, "Source_0");
		sources[1] = new TagHandle(this, "Source_1");
		sources[2] = new TagHandle(this, "Source_2");
		sources[3] = new TagHandle(this, "Source_3");
	}

	/**
	 * Builds one outgoing frame: a 10-byte header (a marker, the handle, a fixed int type and the
	 * total length), then AVPs. Each AVP is a zero short, its length including the 6-byte AVP
	 * header, its type, then the value. Calls must come in this order: beginFrame, appendCommand
	 * exactly once, any other appends, then finishFrame.
	 */
	public class CommandBuilder
	{
		// Data fields
		public ByteBuffer buffer;
		public short commandCount = 0;  // Number of frames started
		public int frameId = 0;

		/**
		 * writeCommand wraps the array behind this buffer and sends all of it, so the frame is
		 * exactly as long as that array.
		 */
		public static ByteBuffer getBuffer(CommandBuilder builder)
		{
			return builder.buffer;
		}

		/**
		 * Callers pass the sum of the header size and every append's return value. Nothing checks
		 * it against the array, so each AVP's length must be added for the header to match the
		 * bytes sent.
		 */
		public static void finishFrame(CommandBuilder builder, short s)
		{
			builder.writeLength(s);
		}

		/**
		 * The static forms forward to the instance appends and return the AVP length, which
		 * callers add into the frame size.
		 */
		public static short appendShort(CommandBuilder builder, short x, short y)
		{
			return builder.appendShort(x, y);
		}

		public static short appendIntValue(CommandBuilder builder, short x, int y)
		{
			return builder.appendInt(x, y);
		}

		public static short appendBytesValue(CommandBuilder builder, short x, byte[] y)
		{
			return builder.appendBytes(x, y);
		}

		public static short appendStringValue(CommandBuilder builder, short x, String y)
		{
			return builder.appendString(x, y);
		}

		/**
		 * Append the command AVP */
		public short appendCommand(short value)
		{
			// Fills bytes 10 to 17 of the 18-byte array from beginFrame without growing it.
			// checkAvp on the reply expects this same layout, length 8 and type 1, with the
			// command code echoed.
			buffer.putShort((short) 0);
			buffer.putShort((short) 8);
			buffer.putShort((short) 1);
			buffer.putShort(value);

			// Returning 8 lets callers reach 18 by adding the 10-byte header.
			return 8;
		}

		/**
		 * Append byte array */
		public final short appendBytes(short type, byte[] value)
		{
			// Six header bytes plus the value: a 12-byte EPC gives 18. The length field is a
			// short, so the value must stay under 32762 bytes for the stored length to be right.
			short avpLen = (short)(6 + value.length);

			// The array grows from its capacity, not from the position, so the new AVP always
			// lands after the last byte of the array. This keeps the whole array equal to the
			// frame writeCommand sends.
			int bufLen = buffer.capacity();

			byte [] old = buffer.array();
			byte [] newArray = new byte[bufLen + avpLen];

			// Every earlier byte is copied into the larger array, so each append costs the size of
			// the frame built so far.
			System.arraycopy(old, 0, newArray, 0, old.length);
			buffer = ByteBuffer.wrap(newArray);

			buffer.position(bufLen);
			buffer.putShort((short) 0);
			buffer.putShort(avpLen);
			buffer.putShort(type);

			// put fills exactly value.length bytes, the room reserved above.
			buffer.put(value);

			return avpLen;
		}

		// INITIALIZE BUFFER AND WRITE THE HEADER
		public short beginFrame()
		{
			// The handle comes from the current channel's counter, so channel must exist, that is,
			// a connect method must have run. The same value is the key the reply is later looked
			// up by.
			short handle = FrameChannel.allocateHandle(channel);

			// 18 bytes is the 10-byte header plus the 8 bytes of the command AVP that appendCommand
			// writes next. The other appends grow the array from its capacity, so appendCommand has
			// to come first or its bytes would run past the end.
			int bufferLength = 18;
			buffer = ByteBuffer.allocate(bufferLength);
			// Each command method makes a new builder and calls beginFrame once, so this ends at 1
			// for it.
			commandCount++;

			// Outgoing frames start with -32767, while parseIncoming and checkHeader recognise
			// incoming frames by a first short of 1.
			buffer.putShort((short) -32767);
			// Bytes 2 and 3 carry the handle, which the reply repeats so parseIncoming can route
			// it to the queue the caller polls.
			buffer.putShort(handle);
			// Bytes 4 to 7 hold the same int that checkHeader requires in replies.
			buffer.putInt(21336);
			// Bytes 8 and 9 are left for the total length, which finishFrame writes last, once
			// every AVP size is known.
			buffer.position(10);
			return handle;
		}

		/**
		 * Append int value */
		public final short appendInt(short type, int value)
		{
			// Six header bytes plus a 4-byte int make 10, as for the password AVP 115 that killTag
			// sends.
			short avpLen = 2+2+2+4;

			int bufLen = buffer.capacity();

			byte [] old = buffer.array();
			byte [] newArray = new byte[bufLen + avpLen];

			System.arraycopy(old, 0, newArray, 0, old.length);
			buffer = ByteBuffer.wrap(newArray);

			buffer.position(bufLen);
			buffer.putShort((short) 0);
			buffer.putShort(avpLen);
			buffer.putShort(type);
			buffer.putInt(value);
			return avpLen;
		}

		/**
		 * Append short value */
		public final short appendShort(short type, short value)
		{
			// Six header bytes plus the 2-byte value make 8, as for the PC AVP 15 sent before each
			// EPC.
			short avpLen = 2+2+2+2;

			int bufLen = buffer.capacity();

			byte [] old = buffer.array();
			byte [] newArray = new byte[bufLen + avpLen];

			System.arraycopy(old, 0, newArray, 0, old.length);
			buffer = ByteBuffer.wrap(newArray);

			buffer.position(bufLen);
			buffer.putShort((short) 0);
			buffer.putShort(avpLen);
			buffer.putShort(type);
			buffer.putShort(value);

			return avpLen;
		}

		/**
		 * Append zero terminated String */
		public final short appendString(short type, String argString)
		{
			// The size counts characters plus the terminator plus the 6-byte header, so the text
			// must encode to one byte per character. "Source_0" gives 8 + 1 + 6 = 15.
			short avpLen = (short)(argString.length() + 1 + 6);

			int bufLen = buffer.capacity();

			byte [] old = buffer.array();
			// The same size as bufLen + avpLen, written out in full.
			byte [] newArray = new byte[argString.length() + bufLen + 1 + 6];

			System.arraycopy(old, 0, newArray, 0, old.length);
			buffer = ByteBuffer.wrap(newArray);

			buffer.position(bufLen);
			buffer.putShort((short) 0);
			buffer.putShort(avpLen);
			buffer.putShort(type);

			// getBytes uses the platform charset. For ASCII text it yields length() bytes, which
			// matches the room made above.
			byte[] value = argString.getBytes();
			buffer.put(value);
			// The terminator is counted in avpLen, and readStringAvp on the receiving side reads
			// past it the same way.
			buffer.put((byte) 0);

			return avpLen;
		}

		/**
		 * Seeks to byte 8 whatever the current position, so it can run after any number of
		 * appends. The position is left at 10.
		 */
		public final void writeLength(short length)
		{
			buffer.position(8);
			buffer.putShort(length);
		}

		/**
		 * Single byte command without header */
		public void setCommand(ReaderCommand command)
		{
			// Replaces any frame with one bare byte and no header. writeCommand sends it as is,
			// and the socket and Bluetooth paths skip their first flush for a 1-byte buffer.
			byte[] bb = new byte[1];
			bb[0] = command.getCode();
			buffer = ByteBuffer.allocate(1);
			buffer.put(bb);
		}
	}

	/**
	 * Holds the state of one connection: the backlog of unparsed bytes, the handle counter and the
	 * reply queues keyed by handle. One instance is registered as listener on the active
	 * transport. The USB path reaches it through onRawData, which stopInventory also calls.
	 */
	public class FrameChannel implements BluetoothListener, EventListener, VCPSerialPortEventListener, ReaderListener
	{
		/**
		 * FIFO of received frames or bare AVPs for one handle. take on an empty queue throws
		 * IndexOutOfBoundsException from LinkedList.get, which the catch in takeResponse turns
		 * into null.
		 */
		public class ResponseQueue
		{
			public LinkedList<ByteBuffer> buffers = new LinkedList<ByteBuffer>();

			public ByteBuffer take()
			{
				ByteBuffer buffer;
				buffer = buffers.get(0);
				buffers.remove(0);
				return buffer;
			}

			public void add(ByteBuffer inputByteBuffer)
			{
				buffers.add(inputByteBuffer);
			}

			public boolean isEmpty()
			{
				return buffers.size() == 0;
			}
		}

		/**
		 * Reassigned by every writeCommand, and shares the builder's array rather than copying it.
		 */
		public ByteBuffer outgoing;
		/**
		 * Bytes received but not yet queued, such as the start of a frame whose rest has not
		 * arrived. It is null until the first chunk and afterwards holds only the unparsed tail.
		 */
		public byte[] incomingBytes;
		/**
		 * Maps a handle to its queue. parseIncoming writes it and takeResponse reads it, both
		 * under bufferLock. A Hashtable key exists only while its queue has items, apart from the
		 * requeue in takeResponse.
		 */
		public final Hashtable<Short, ResponseQueue> pendingResponses = new Hashtable<Short, ResponseQueue>();
		/**
		 * The handle that bare AVPs, which carry none, are queued under. setHandle changes it, and
		 * parseInventoryResult reads it once per call.
		 */
		public short currentHandle = 0;
		/**
		 * Post-incremented by nextHandle, so the first handle of a new channel is 0. As a short,
		 * it goes from 32767 to -32768.
		 */
		public short handleCounter = 0;

		/**
		 * Held by the four data callbacks while they merge and parse, and by takeResponse while it
		 * reads the map, so takeResponse does not see a queue while parseIncoming is changing it.
		 */
		public final Object bufferLock = new Object();

		// Restituisce un elemento univoco, da adoperare per sistema dedicato allo smistamento della ricezione dei messaggi
		public static short allocateHandle(FrameChannel fc)
		{
			// Goes through the synchronized nextHandle, so two threads calling at once get
			// different values.
			return fc.nextHandle();
		}

		public static ParseResult readInventoryResult(FrameChannel fc, TagHandle source, boolean bit0, boolean bit4, boolean bit3, boolean bit6, boolean bit8, boolean bit13, boolean bit14, ReadOptions readOptions) throws RfidException
		{
			// InventoryTask calls this with RfidReader.this.channel, the channel current at that
			// moment.
			return fc.parseInventoryResult(source, bit0, bit4, bit3, bit6, bit8, bit13, bit14, readOptions);
		}

		// Attende la risposta del lettore per un handle e un avp dati
		public static ResponseReader receiveResponse(FrameChannel fc, short handle, short avp)
		{
			// Returns null, not an exception, when nothing arrives within about 10 s. Each command
			// method turns that null into its own receive CommERR code.
			return fc.awaitResponse(handle, avp);
		}

		public static boolean sendCommand(FrameChannel fc, CommandBuilder cb)
		{
			// Returns false when the write failed or connectionType matches no transport. Command
			// methods then throw their send CommERR code.
			return fc.writeCommand(cb);
		}

		// Assegna un handle, al sistema dedicato allo smistamento della ricezione dei messaggi
		public static void setHandle(FrameChannel fc, short handle)
		{
			// startInventoryWithOptions sets this to its frame's handle, so the header-less AVPs
			// of the inventory stream are queued where InventoryTask looks for them.
			fc.assignHandle(handle);
		}

		/**
		 * Merges the chunk after the unparsed backlog and parses, all under bufferLock. A
		 * zero-length chunk changes nothing. Example: 4 leftover bytes and a 20-byte chunk give a
		 * 24-byte incomingBytes, which parseIncoming walks from 0.
		 */
		@Override
		public void onBluetoothData(BluetoothDataEvent e)
		{
			byte[] rawdata = e.getData();

			synchronized (bufferLock)
			{
				try
				{
					// True when bytes from an earlier chunk are still waiting, so they go first in
					// the merged array.
					boolean coda = false;

					byte[] oldArray = incomingBytes;
					byte[] newArray;

					int oldLen = 0;
					int newLen = rawdata.length;

					if( oldArray != null)
					{
						coda = true;
						oldLen = oldArray.length;
					}

					if(newLen >= 1)
					{
						int totalLen = newLen + oldLen;
						newArray = new byte[totalLen];

						if(coda == true)
						{
							System.arraycopy(oldArray, 0, newArray, 0, oldArray.length);
						}

						System.arraycopy(rawdata, 0, newArray, oldLen, newLen);

						// The merged array is copied once more into incomingBytes, and
						// parseIncoming then shrinks it to the unparsed tail.
						incomingBytes = new byte[totalLen];
						System.arraycopy(newArray, 0, incomingBytes, 0, totalLen);
						parseIncoming();
					}
				}
				catch(Exception exc)
				{
					// Any exception is logged and dropped so the transport keeps delivering. The
					// bytes already merged stay in incomingBytes.
					Log.d(this.getClass().getSimpleName(),exc.toString());
				}
			}
		}

		/**
		 * BLE connection events go to the registered ReadHandlers. They are not parsed as data.
		 */
		@Override
		public void onConnectionEvent(ConnectionEvent event)
		{
			notifyConnectionListeners(event);
		}

		@Override
		public void onDataReceived(ConnectionEvent event)
		{
			// BLE data takes the same merge-and-parse path as onBluetoothData.
			byte[] rawdata = event.getData();

			synchronized (bufferLock)
			{
				try
				{
					boolean coda = false;

					byte[] oldArray = incomingBytes;
					byte[] newArray;

					int oldLen = 0;
					int newLen = rawdata.length;

					if( oldArray != null)
					{
						coda = true;
						oldLen = oldArray.length;
					}

					if(newLen >= 1)
					{
						int totalLen = newLen + oldLen;
						newArray = new byte[totalLen];

						if(coda == true)
						{
							System.arraycopy(oldArray, 0, newArray, 0, oldArray.length);
						}

						System.arraycopy(rawdata, 0, newArray, oldLen, newLen);

						incomingBytes = new byte[totalLen];
						System.arraycopy(newArray, 0, incomingBytes, 0, totalLen);
						parseIncoming();
					}
				}
				catch(Exception exc)
				{
					Log.d(this.getClass().getSimpleName(),exc.toString());
				}
			}
		}

		/**
		 *	Attende un messaggio per l'handle dato, senza verifica dell'avp (max 100 tentativi). */
		public final ResponseReader awaitEvent(short handle) throws RfidException
		{
			// Polls for the oldest item under handle with no command check, as the inventory
			// stream needs. Throws RfidException once 100 polls find nothing.
			boolean received = false;
			ResponseReader response = null;
			int attempts = 0;

			// 100 tries with a 10 ms sleep after each miss give about one second.
			while(!received && attempts < 100)
			{
				try
				{
					// An avp of -1 makes takeResponse hand over the queued item without checking a
					// header or command AVP, which suits the bare AVPs of an inventory stream. The
					// call goes to the outer channel field, not necessarily to this object.
					response = RfidReader.this.channel.takeResponse(handle, (short) -1);
					if(response == null)
					{
						Thread.sleep(10);
						attempts++;
						continue;
					}
				}
				catch (InterruptedException e)
				{
					// An interrupt during the sleep ends the loop with response still null.
					// parseInventoryResult turns that null into CommERR[00].
					e.printStackTrace();
				}
				received = true;
			}

			// The count reaches 100 only after 100 misses. parseInventoryResult catches the
			// exception and calls again, so an idle inventory keeps cycling here.
			if(attempts == 100)
			{
				throw new RfidException();
			}
			return response;
		}

		/**
		 *	Attende la risposta per l'handle e l'avp dati (max 1000 tentativi da 10 ms). */
		public final ResponseReader awaitResponse(short handle, short avp)
		{
			// Polls for the reply to a command, matching the handle and the echoed command code.
			// Returns null after about 10 s.
			boolean received = false;
			ResponseReader response = null;
			int attempts = 0;

			// 1000 tries of 10 ms give about 10 s before null is returned.
			while(!received && attempts < 1000)
			{
				try
				{
					response = RfidReader.this.channel.takeResponse(handle, avp);
					if(response == null)
					{
						Thread.sleep(10);
						attempts++;
						continue;
					}
				}
				catch (InterruptedException e)
				{
					// An interrupt retries without counting a try, so interrupts lengthen the
					// wait.
					continue;
				}
				received = true;
			}
			return response;
		}

		/**
		  *	Invia il comando sul canale di connessione corrente. */
		public final synchronized boolean writeCommand(CommandBuilder builder)
		{
			// Synchronized on the channel, so two writeCommand calls do not mix their bytes on one
			// stream.
			boolean sendCMD = false;

			// Wraps the builder's own array. The whole array is sent, so the builder must have
			// grown it to exactly the frame length.
			outgoing = ByteBuffer.wrap(CommandBuilder.getBuffer(builder).array());

			// INVIO COMANDO PER USB
			if(connectionType == Option.USB)
			{
				// For USB the stream is flushed both before and after the write.
				outgoing.rewind();
				try {
					usbOutput.flush();
					usbOutput.write(outgoing.array());
					usbOutput.flush();
					sendCMD = true;
				} catch (IOException e) {
					sendCMD = false;
				}
				return sendCMD;
			}

			// INVIO COMANDO PER SOCKET
			if(connectionType == Option.SOCKET)
			{
				outgoing.rewind();

				byte[] par = outgoing.array();
				try {
					// A capacity of 1 is the bare abort byte from setCommand. It is written
					// without the flush before.
					if(outgoing.capacity() != 1)
					{
						socketOutput.flush();
					}

					socketOutput.write(par);
					socketOutput.flush();

					sendCMD = true;
				} catch (IOException e) {
					sendCMD = false;
				}
				return sendCMD;
			}

			// INVIO COMANDO PER BLUETOOTH
			if(connectionType == Option.BLUETOOTH)
			{
				outgoing.rewind();

				byte[] par = outgoing.array();
				try {
					if(outgoing.capacity() != 1)
					{
						bluetoothOutput.flush();
					}

					// Bluetooth gets no flush after the write, unlike the socket path.
					bluetoothOutput.write(par);
					sendCMD = true;
				} catch (IOException e) {
					sendCMD = false;
				}
				return sendCMD;
			}

			// INVIO COMANDO PER VCP
			if(connectionType == Option.VCP)
			{
				outgoing.rewind();
				byte[] par = outgoing.array();

				// The VCP write reports no failure here, so this path always returns true.
				vcpPort.write(par);
				return true;
			}

			// INVIO COMANDO PER BLE
			if(connectionType == Option.BLE)
			{
				outgoing.rewind();

				byte[] par = outgoing.array();
				try {
					// An IOException from the BLE write is reported as false.
					bleConnection.write(par);
					sendCMD = true;
				} catch (IOException e) {
					sendCMD = false;
				}
				return sendCMD;
			}

			// Reached when connectionType is null or a value not handled above.
			return false;
		}

		// Assegna un handle, al sistema dedicato allo smistamento della ricezione dei messaggi
		public final void assignHandle(short handle)
		{
			// Only changes where later bare AVPs go. Items already queued stay under the old
			// handle.
			currentHandle = handle;
		}

		/**
		  *	Interpreta il byte array ricevuto, smistando i messaggi per handle. */
		public final void parseIncoming()
		{
			// Walks incomingBytes from the front and queues each complete unit. A frame starts
			// with the short 1 and has zeros at bytes 4 and 5; it is queued under the handle in
			// its bytes 2 and 3. A bare AVP starts with a zero short and is queued under
			// currentHandle. Bytes that fit neither are skipped one at a time. An incomplete unit
			// stops the walk and becomes the new backlog. Example: 25 bytes holding an 18-byte
			// frame and the first 7 bytes of a 10-byte AVP queue the frame and keep those 7 bytes
			// for the next chunk.
			int pos = 0;
			byte[] data;

			while (true)
			{
				data = incomingBytes;
				// At least 7 bytes must remain to go on, so a final unit of 6 bytes waits for more
				// data even when it is complete.
				if (pos + 6 >= data.length)
				{
					break;
				}

				short len;
				ByteBuffer buffer;
				short handle;
				ResponseQueue queue;

				// The four fixed header bytes tell a reply frame from a bare AVP, whose second
				// byte is 0 because every AVP starts with a zero short.
				if (data[pos] == 0 && data[pos + 1] == 1 && data[pos + 4] == 0 && data[pos + 5] == 0)
				{
					// Header completo non ancora arrivato
					if (pos + 10 >= data.length)
					{
						// Bytes before pos are already queued, and copying only from pos keeps
						// them from being queued twice. With pos 0 nothing was consumed, and the
						// array stays as it is.
						if (pos != 0)
						{
							// Copia gli elementi che restano indietro
							byte[] remainBytes = new byte[data.length - pos];
							System.arraycopy(data, pos, remainBytes, 0, data.length - pos);
							incomingBytes = new byte[remainBytes.length];
							System.arraycopy(remainBytes, 0, incomingBytes, 0, remainBytes.length);
						}
						return;
					}

					// Lunghezza del datagramma
					ByteBuffer header = ByteBuffer.wrap(data);
					header.position(pos + 8);
					// Example: a length field of 43 with 50 bytes from pos means the frame is
					// complete, and the 7 bytes after it start the next unit.
					len = header.getShort();
					if (len == 0)
					{
						// A zero length is taken as 18, the size of a header plus one command AVP.
						len = 18;
					}
					// A length shorter than the header is no frame: the bytes are skipped as stray
					// ones, as below.
					if (len < 10)
					{
						pos++;
						continue;
					}

					// Verifica se la risposta è già arrivata completamente
					if (len > data.length - pos)
					{
						if (pos != 0)
						{
							// Copia gli elementi che restano indietro
							byte[] remainBytes = new byte[data.length - pos];
							System.arraycopy(data, pos, remainBytes, 0, data.length - pos);
							incomingBytes = new byte[remainBytes.length];
							System.arraycopy(remainBytes, 0, incomingBytes, 0, remainBytes.length);
						}
						return;
					}

					// Leggi l'intero datagramma
					byte[] packet = new byte[len];
					// The packet keeps its header, so ResponseReader.checkHeader can match it
					// before the AVPs are read.
					System.arraycopy(data, pos, packet, 0, len);

					// Leggi l'handle
					buffer = ByteBuffer.wrap(packet);
					buffer.position(2);
					handle = buffer.getShort();
					// Rewinding leaves the reader built later at byte 0, where checkHeader expects
					// the header.
					buffer.rewind();

					// The put below replaces any queue already held for this handle. Frames still
					// unread under it are dropped, and this one becomes the only item.
					queue = new ResponseQueue();
					queue.add(buffer);

					// Aggiungi il nuovo handle allo smistamento di messaggi RFID
					pendingResponses.put(handle, queue);
				}
				else
				{
					// AVP senza header: appartiene al comando corrente
					ByteBuffer avpBuffer = ByteBuffer.wrap(data);
					avpBuffer.position(pos);
					// Reading two shorts needs 4 bytes from pos, which the 7-byte check above
					// guarantees.
					short avpCode = avpBuffer.getShort();
					len = avpBuffer.getShort();

					// A bare AVP must start with a zero short and have a length that holds at
					// least its 6-byte header. Otherwise the parser steps forward one byte and
					// retries, so stray bytes are skipped one at a time until something parses.
					if (avpCode != 0 || len < 6)
					{
						pos++;
						continue;
					}

					// Verifica se l'avp è già arrivato completamente
					if (len > data.length - pos)
					{
						if (pos != 0)
						{
							// Copia gli elementi che restano indietro
							byte[] remainBytes = new byte[data.length - pos];
							System.arraycopy(data, pos, remainBytes, 0, data.length - pos);
							incomingBytes = new byte[remainBytes.length];
							System.arraycopy(remainBytes, 0, incomingBytes, 0, remainBytes.length);
						}
						return;
					}

					byte[] packet = new byte[len];
					System.arraycopy(data, pos, packet, 0, len);

					buffer = ByteBuffer.wrap(packet);
					// Bare AVPs carry no handle, so they go to the handle last set through
					// setHandle.
					handle = currentHandle;

					if(!pendingResponses.containsKey(handle))
					{
						queue = new ResponseQueue();
						queue.add(buffer);
						pendingResponses.put(handle, queue);
					}
					else
					{
						try
						{
							// Adding to the existing queue keeps AVPs in arrival order. The remove
							// and put that follow leave the same queue under the same key.
							ResponseQueue existing = pendingResponses.get(handle);
							existing.add(buffer);

							// Rimuovi l'handle messaggi in coda
							pendingResponses.remove(handle);

							// Aggiungi il nuovo handle allo smistamento di messaggi RFID
							pendingResponses.put(handle, existing);
						}
						catch(NullPointerException e)
						{
							queue = new ResponseQueue();
							queue.add(buffer);
							pendingResponses.put(handle, queue);
						}
					}
				}

				// len is at least 10 for frames and 6 for AVPs here, so pos always moves forward.
				pos += len;
			}

			// After a break, fewer than 7 bytes remain, and they are kept. When pos equals the
			// length, the backlog becomes an empty array, not null.
			if (pos != 0)
			{
				// Copia gli elementi che restano indietro
				byte[] remainBytes = new byte[data.length - pos];
				System.arraycopy(data, pos, remainBytes, 0, data.length - pos);
				incomingBytes = new byte[remainBytes.length];
				System.arraycopy(remainBytes, 0, incomingBytes, 0, remainBytes.length);
			}
		}

		/**
		  *	Restituisci una risposta del lettore RFID, dato un handle e un tipo di avp servizio. */
		public final synchronized ResponseReader takeResponse(short handle, short avp)
		{
			// Removes and returns the oldest item queued for handle, or null when there is none or
			// any exception occurs. The transport branches run the same steps under bufferLock.
			// When connectionType is null none of them runs, and null is returned.
			ResponseReader responseRead = null;

			try
			{
				// PARAMETRI LETTURA PER SOCKET
				if(connectionType == Option.SOCKET)
				{
					synchronized (bufferLock)
					{
						// Verifica se è presente un elemento di handle dato
						if ( pendingResponses.containsKey(handle) )
						{
							ResponseQueue inputByteBuffer = pendingResponses.get(handle);
							// take removes the item from the queue. The key is dropped and put
							// back only if items remain, so this path does not leave an empty
							// queue in the map.
							ByteBuffer byteb = inputByteBuffer.take();
							pendingResponses.remove(handle);

							if ( inputByteBuffer.isEmpty() == false )
							{
								pendingResponses.put(handle, inputByteBuffer);
							}

							// The reader wraps the frame's own array, and its position starts at
							// 0.
							responseRead = new ResponseReader(byteb.array());

							if(avp != -1)
							{
								// checkHeader moves past the 10-byte header when it carries this
								// handle, so checkAvp then looks at the command AVP at byte 10.
								// After both match, callers read the value AVPs from there.
								ResponseReader.matchHeader(responseRead, handle);

								// rimetti in coda se l'avp non corrisponde
								if(!ResponseReader.matchAvp(responseRead, avp))
								{
									// The item goes back under the handle as a new single-item
									// queue, which takes the place of any queue now under that
									// key.
									ResponseQueue queue = new ResponseQueue();
									queue.add(byteb);
									pendingResponses.put(handle, queue);
								}
							}
						}
					}
				}

				// PARAMETRI LETTURA PER BLUETOOTH
				if(connectionType == Option.BLUETOOTH)
				{
					synchronized (bufferLock)
					{
						if ( pendingResponses.containsKey(handle) )
						{
							ResponseQueue inputByteBuffer = pendingResponses.get(handle);
							ByteBuffer byteb = inputByteBuffer.take();
							pendingResponses.remove(handle);

							if ( inputByteBuffer.isEmpty() == false )
							{
								pendingResponses.put(handle, inputByteBuffer);
							}

							responseRead = new ResponseReader(byteb.array());

							if(avp != -1)
							{
								ResponseReader.matchHeader(responseRead, handle);

								if(!ResponseReader.matchAvp(responseRead, avp))
								{
									ResponseQueue queue = new ResponseQueue();
									queue.add(byteb);
									pendingResponses.put(handle, queue);
								}
							}
						}
					}
				}

				// PARAMETRI LETTURA PER VCP
				if(connectionType == Option.VCP)
				{
					synchronized (bufferLock)
					{
						if ( pendingResponses.containsKey(handle) )
						{
							ResponseQueue inputByteBuffer = pendingResponses.get(handle);
							ByteBuffer byteb = inputByteBuffer.take();
							pendingResponses.remove(handle);

							if ( inputByteBuffer.isEmpty() == false )
							{
								pendingResponses.put(handle, inputByteBuffer);
							}

							responseRead = new ResponseReader(byteb.array());

							if(avp != -1)
							{
								ResponseReader.matchHeader(responseRead, handle);

								if(!ResponseReader.matchAvp(responseRead, avp))
								{
									ResponseQueue queue = new ResponseQueue();
									queue.add(byteb);
									pendingResponses.put(handle, queue);
								}
							}
						}
					}
				}

				// PARAMETRI LETTURA PER BLE
				if(connectionType == Option.BLE)
				{
					synchronized (bufferLock)
					{
						if ( pendingResponses.containsKey(handle) )
						{
							ResponseQueue inputByteBuffer = pendingResponses.get(handle);
							ByteBuffer byteb = inputByteBuffer.take();
							pendingResponses.remove(handle);

							if ( inputByteBuffer.isEmpty() == false )
							{
								pendingResponses.put(handle, inputByteBuffer);
							}

							responseRead = new ResponseReader(byteb.array());

							if(avp != -1)
							{
								ResponseReader.matchHeader(responseRead, handle);

								if(!ResponseReader.matchAvp(responseRead, avp))
								{
									ResponseQueue queue = new ResponseQueue();
									queue.add(byteb);
									pendingResponses.put(handle, queue);
								}
							}
						}
					}
				}

				// PARAMETRI LETTURA PER USB
				if(connectionType == Option.USB)
				{
					synchronized (bufferLock)
					{
						if ( pendingResponses.containsKey(handle) )
						{
							ResponseQueue inputByteBuffer = pendingResponses.get(handle);
							ByteBuffer byteb = inputByteBuffer.take();
							pendingResponses.remove(handle);

							if ( inputByteBuffer.isEmpty() == false )
							{
								pendingResponses.put(handle, inputByteBuffer);
							}

							responseRead = new ResponseReader(byteb.array());

							if(avp != -1)
							{
								ResponseReader.matchHeader(responseRead, handle);

								if(!ResponseReader.matchAvp(responseRead, avp))
								{
									ResponseQueue queue = new ResponseQueue();
									queue.add(byteb);
									pendingResponses.put(handle, queue);
								}
							}
						}
					}
				}

				return responseRead;
			}
			catch(Exception e)
			{
				// Any exception, such as take on an empty queue, is reported as no response.
				return null;
			}
		}

		@Override
		public void onDataEvent(VCPSerialPortEvent event)
		{
			// VCP data takes the same merge-and-parse path. stopInventory also calls this directly
			// with an injected end sequence.
			byte[] rawdata = event.getData();

			synchronized (bufferLock)
			{
				try
				{
					boolean coda = false;

					byte[] oldArray = incomingBytes;
					byte[] newArray;

					int oldLen = 0;
					int newLen = rawdata.length;

					if( oldArray != null)
					{
						coda = true;
						oldLen = oldArray.length;
					}

					if(newLen >= 1)
					{
						int totalLen = newLen + oldLen;
						newArray = new byte[totalLen];

						if(coda == true)
						{
							System.arraycopy(oldArray, 0, newArray, 0, oldArray.length);
						}

						System.arraycopy(rawdata, 0, newArray, oldLen, newLen);

						incomingBytes = new byte[totalLen];
						System.arraycopy(newArray, 0, incomingBytes, 0, totalLen);
						parseIncoming();
					}
				}
				catch(Exception exc)
				{
					Log.d(this.getClass().getSimpleName(),exc.toString());
				}
			}
		}

		// Restituisci l'handle corrente per l'invio di un comando
		public final short getCurrentHandle()
		{
			// parseInventoryResult reads this once at its start, so a setHandle during a call does
			// not redirect that call.
			return currentHandle;
		}

		/**
		  *	Legge il prossimo tag (o evento) di un inventario continuo. */
		public final ParseResult parseInventoryResult(TagHandle source, boolean bit0, boolean bit4, boolean bit3, boolean bit6, boolean bit8, boolean bit13, boolean bit14, ReadOptions readOptions) throws RfidException
		{
			// Builds at most one tag per call from the bare AVPs of a continuous inventory,
			// fetching queued AVPs with awaitEvent as the states need them. The states read the
			// source name (251), read point (34), time (16), memory bank (18), EPC length (15) and
			// EPC (17). By option bit they then read RSSI (122, bit 0), user length and data (80
			// and 77, bit 4), sensor data (124, bit 6), phase (125, bit 8), timestamp data (126,
			// bit 13) and id type (132, bit 14). For a tag operation they read type, result,
			// length and data (121, 131, 80, 77). A call ends with the finished tag, or with no
			// tag and finished set after a status AVP, or early with an event.
			ResponseReader response = new ResponseReader(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
			MemoryBank bank = MemoryBank.BANK_4;
			byte[] epc = {0, 0};
			// The handle is read once, so every AVP of this call comes from the same queue.
			short handle = RfidReader.this.channel.getCurrentHandle();
			String readPoint = "";
			Tag tag = null;
			String status = null;
			byte[] userData = null;
			byte[] sensorData = null;
			byte[] phase = null;
			Date timestamp = null;
			byte[] timestampData = {0, 0, 0, 0};
			byte[] operationData = null;
			short operationLength = 0;
			int state = 0;
			short userLength = 0;
			boolean done = false;
			// Set when a failed read rewound the position, so state 6 reads the same AVP again
			// instead of fetching a new one.
			boolean reuseResponse = false;
			short rssi = 0;
			short operationType = 0;
			short operationResult = 0;
			int idType = 0;
			int mark = 0;
			short epcLength = 12;

			while (!done)
			{
				if (!reuseResponse)
				{
					boolean waiting = true;
					// Retries awaitEvent without limit, so the call blocks until an AVP arrives
					// for the handle. Each empty try takes about 1 s.
					while (waiting)
					{
						try
						{
							response = RfidReader.this.channel.awaitEvent(handle);
							waiting = false;
						}
						catch (RfidException e) {}
					}
					// A null from awaitEvent, which follows an interrupt, ends the call with
					// CommERR[00].
					if (response == null)
					{
						throw new RfidException("@ CommERR[00]");
					}
				}

				// With bit 3 the per-tag header AVPs are absent. Any state before 6 jumps to 7,
				// which reads the EPC at whatever length it has and fixes bank 3 and read point
				// Ant0.
				if (bit3 && state < 6)
				{
					state = 7;
				}

				// On WP_1170E13 or WP_1170X05 readers each AVP is first tried as an event. A
				// recognised event returns at once with no tag, so the caller sees the event
				// before the state machine goes on.
				if (Reader.getInstance().hasFlag(ReaderModel.WP_1170E13.getMask() | ReaderModel.WP_1170X05.getMask()))
				{
					EventType event = parseEvent(response);
					if (event != EventType.EVT_TYPE_UNDEF)
					{
						ParseResult result = new ParseResult(null, false);
						result.setEventType(event);
						return result;
					}
				}

				switch (state)
				{
				case 0:
					try
					{
						mark = ResponseReader.getPosition(response);
						if (!ResponseReader.readString(response, (short) 251, 256).equals(source.getName()))
						{
							// A different name is treated like a wrong AVP type: the position goes
							// back to mark, and state 6 reads the AVP as a status.
							throw new RfidException("@ CommERR[02]");
						}
						state = 1;
					}
					catch (RfidException e)
					{
						ResponseReader.setPosition(response, mark);
						state = 6;
						reuseResponse = true;
					}
					break;
				case 1:
					try
					{
						// maxLength 5 counts the terminator, so read point names of up to 4
						// characters, such as "Ant0", are accepted.
						readPoint = ResponseReader.readString(response, (short) 34, 5);
						state = 2;
					}
					catch (RfidException e)
					{
						throw new RfidException("@ CommERR[03]");
					}
					break;
				case 2:
					state = 3;
					try
					{
						// readTimeAvp gives milliseconds since the epoch. For example, 5 s and
						// 250000 µs give 5250.
						timestamp = new Date(ResponseReader.readTime(response, (short) 16));
					}
					catch (RfidException e)
					{
						throw new RfidException("@ CommERR[04]");
					}
					break;
				case 3:
					try
					{
						short code = ResponseReader.readShort(response, (short) 18);
						switch (code)
						{
						case 0:
							bank = MemoryBank.BANK_0;
							break;
						case 1:
							bank = MemoryBank.BANK_1;
							break;
						case 2:
							bank = MemoryBank.BANK_2;
							break;
						case 3:
							bank = MemoryBank.BANK_3;
							break;
						case 4:
							bank = MemoryBank.BANK_4;
							break;
						case 5:
							bank = MemoryBank.BANK_5;
							break;
						// An unknown bank code keeps the previous value, BANK_4 at first.
						default:
							break;
						}
					}
					catch (RfidException e)
					{
						throw new RfidException("@ CommERR[06]");
					}
					state = 4;
					break;
				case 4:
					try
					{
						epcLength = ResponseReader.readShort(response, (short) 15);
						state = 5;
					}
					catch (RfidException e)
					{
						throw new RfidException("@ CommERR[05]");
					}
					break;
				case 5:
				{
					int next = 11;
					try
					{
						mark = ResponseReader.getPosition(response);
						// readBytesAvp does not apply maxLength to type 17, so the EPC length
						// comes from the AVP's own length field.
						epc = ResponseReader.readBytes(response, (short) 17, epcLength);
						// Routing picks the first pending item in the order bit 0, 4, 6, 8, 13,
						// 14, tag operation. With none set the tag is complete, and state 0 ends
						// the call. With bit 6 alone, next keeps its default of 11.
						if (bit0)
							next = 8;
						else if (bit4)
							next = 9;
						else if (!bit6)
						{
							if (bit8)
								next = 12;
							else if (bit13)
								next = 17;
							else if (bit14)
								next = 18;
							else if (readOptions.getMode() != ReadOptions.ReadMode.NONE)
								next = 13;
							else
							{
								// This Tag form carries no RSSI and no extra data.
								tag = new Tag(epc, bank, (short) epc.length, source, readPoint, timestamp);
								next = 0;
							}
						}
					}
					catch (RfidException e)
					{
						throw new RfidException("@ CommERR[07]");
					}
					state = next;
					break;
				}
				case 6:
					// Reaching state 6 means the AVP is not the next tag. Its status text is kept
					// and the position moves to the end. A non-null status marks the inventory
					// finished in the result.
					status = ResponseReader.getStatus(response);
					ResponseReader.setPosition(response, ResponseReader.getCapacity(response));
					state = 0;
					break;
				case 7:
				{
					int next = 11;
					try
					{
						// The bank and read point are fixed for bit 3 streams, since their per-tag
						// header AVPs are not sent.
						bank = MemoryBank.BANK_3;
						readPoint = "Ant0";
						mark = ResponseReader.getPosition(response);
						epc = response.readAnyBytesAvp((short) 17);
						if (bit0)
							next = 8;
						else if (bit4)
							next = 9;
						else if (!bit6)
						{
							if (bit8)
								next = 12;
							else if (bit13)
								next = 17;
							else if (bit14)
								next = 18;
							else if (readOptions.getMode() != ReadOptions.ReadMode.NONE)
								next = 13;
							else
							{
								tag = new Tag(epc, bank, (short) epc.length, source, "Ant0", timestamp);
								next = 0;
							}
						}
						state = next;
					}
					catch (RfidException e)
					{
						// No EPC at this point means the AVP is not a tag, so state 6 reads it
						// again as a status.
						ResponseReader.setPosition(response, mark);
						reuseResponse = true;
						state = 6;
					}
					break;
				}
				case 8:
				{
					int next = 9;
					try
					{
						rssi = ResponseReader.readShort(response, (short) 122);
						if (!bit4)
						{
							// Bit 4 still pending keeps next at 9. Otherwise the order of state 5
							// continues from bit 6.
							if (bit6)
								next = 11;
							else if (bit8)
								next = 12;
							else if (bit13)
								next = 17;
							else if (bit14)
								next = 18;
							else if (readOptions.getMode() != ReadOptions.ReadMode.NONE)
								next = 13;
							else
							{
								tag = new Tag(epc, bank, (short) epc.length, source, readPoint, rssi, null, timestamp);
								next = 0;
							}
						}
					}
					catch (RfidException e)
					{
						throw new RfidException("@ CommERR[08]");
					}
					state = next;
					break;
				}
				case 9:
				{
					int next = 10;
					try
					{
						// A user length of 0 skips state 10 and its user-data AVP.
						userLength = ResponseReader.readShort(response, (short) 80);
						if (userLength == 0)
						{
							if (bit6)
								next = 11;
							else if (bit8)
								next = 12;
							else if (bit13)
								next = 17;
							else if (bit14)
								next = 18;
							else if (readOptions.getMode() != ReadOptions.ReadMode.NONE)
								next = 13;
							else
							{
								tag = new Tag(epc, bank, (short) epc.length, source, readPoint, rssi, null, timestamp);
								next = 0;
							}
						}
					}
					catch (RfidException e)
					{
						throw new RfidException("@ CommERR[09]");
					}
					state = next;
					break;
				}
				case 10:
				{
					int next = 11;
					try
					{
						// The user-data AVP may hold at most userLength bytes. A longer one fails
						// with CommERR[10].
						userData = ResponseReader.readBytes(response, (short) 77, userLength);
						if (bit6)
							next = 11;
						else if (bit8)
							next = 12;
						else if (bit13)
							next = 17;
						else if (bit14)
							next = 18;
						else if (readOptions.getMode() != ReadOptions.ReadMode.NONE)
							next = 13;
						else
						{
							tag = new Tag(epc, bank, (short) epc.length, source, readPoint, rssi, userData, timestamp);
							next = 0;
						}
					}
					catch (RfidException e)
					{
						throw new RfidException("@ CommERR[10]");
					}
					state = next;
					break;
				}
				case 11:
					try
					{
						// Sensor data is capped at 4 bytes.
						sensorData = ResponseReader.readBytes(response, (short) 124, 4);
						if (bit8)
							state = 12;
						else if (bit13)
							state = 17;
						else if (bit14)
							state = 18;
						else if (readOptions.getMode() != ReadOptions.ReadMode.NONE)
							state = 13;
						else
						{
							tag = new Tag(epc, bank, (short) epc.length, source, readPoint, rssi, userData, sensorData, timestamp);
							state = 0;
						}
					}
					catch (RfidException e)
					{
						throw new RfidException("@ CommERR[11]");
					}
					break;
				case 12:
					try
					{
						// Phase is capped at 2 bytes.
						phase = ResponseReader.readBytes(response, (short) 125, 2);
						if (bit13)
							state = 17;
						else if (bit14)
							state = 18;
						else if (readOptions.getMode() != ReadOptions.ReadMode.NONE)
							state = 13;
						else
						{
							tag = new Tag(epc, bank, (short) epc.length, source, readPoint, rssi, userData, sensorData, phase, timestamp);
							state = 0;
						}
					}
					catch (RfidException e)
					{
						throw new RfidException("@ CommERR[12]");
					}
					break;
				case 13:
					try
					{
						// The first byte of AVP 121 is the operation type. At most 1 byte is
						// accepted.
						operationType = (short) ResponseReader.readBytes(response, (short) 121, 1)[0];
						state = 14;
					}
					catch (RfidException e)
					{
						throw new RfidException("@ CommERR[36_a]");
					}
					break;
				case 14:
				{
					int next = 7;
					try
					{
						operationResult = ResponseReader.readShort(response, (short) 131);
						// Only a G2READ with result 0 goes on to read the returned length and
						// data. Any other mode, or a non-zero result, completes the tag here with
						// no operation data.
						if (readOptions.getMode() == ReadOptions.ReadMode.G2READ && operationResult == 0)
						{
							next = 15;
						}
						else
						{
							tag = new Tag(epc, bank, (short) epc.length, source, readPoint, rssi, userData, sensorData, phase, timestamp, operationType, operationResult, null);
							next = 0;
						}
					}
					catch (RfidException e)
					{
						throw new RfidException("@ CommERR[36_b]");
					}
					state = next;
					break;
				}
				case 15:
				{
					int next = 7;
					try
					{
						switch (readOptions.getMode())
						{
						case G2READ:
							// AVP 80 gives how many bytes the data AVP in state 16 may hold.
							operationLength = ResponseReader.readShort(response, (short) 80);
							next = 16;
							break;
						case G2WRITE:
							tag = new Tag(epc, bank, (short) epc.length, source, readPoint, rssi, userData, sensorData, phase, timestamp, operationType, operationResult, operationData);
							operationLength = 0;
							next = 0;
							break;
						default:
							tag = new Tag(epc, bank, (short) epc.length, source, readPoint, rssi, userData, sensorData, phase, timestamp, operationType, operationResult, operationData);
							operationLength = 0;
							next = 0;
							break;
						}
					}
					catch (RfidException e)
					{
						throw new RfidException("@ CommERR[36_c]");
					}
					state = next;
					break;
				}
				case 16:
				{
					int next = 7;
					try
					{
						switch (readOptions.getMode())
						{
						case G2READ:
							// operationData is capped at operationLength bytes.
							operationData = ResponseReader.readBytes(response, (short) 77, operationLength);
							tag = new Tag(epc, bank, (short) epc.length, source, readPoint, rssi, userData, sensorData, phase, timestamp, operationType, operationResult, operationData);
							break;
						case G2WRITE:
							operationData = null;
							tag = new Tag(epc, bank, (short) epc.length, source, readPoint, rssi, userData, sensorData, phase, timestamp, operationType, operationResult, null);
							break;
						default:
							operationData = null;
							tag = new Tag(epc, bank, (short) epc.length, source, readPoint, rssi, userData, sensorData, phase, timestamp, operationType, operationResult, null);
							break;
						}
						next = 0;
					}
					catch (RfidException e)
					{
						throw new RfidException("@ CommERR[36_d]");
					}
					state = next;
					break;
				}
				case 17:
				{
					int next = 13;
					try
					{
						// Four bytes of timestamp data. Bit 14 then leads to the id type.
						// Otherwise a tag operation leads to state 13, and with mode NONE the tag
						// is complete.
						timestampData = ResponseReader.readBytes(response, (short) 126, 4);
						if (bit14)
						{
							next = 18;
						}
						else if (readOptions.getMode() == ReadOptions.ReadMode.NONE)
						{
							// This Tag form takes timestampData and idType in place of the
							// operation fields.
							tag = new Tag(epc, bank, (short) epc.length, source, readPoint, rssi, userData, sensorData, phase, timestampData, idType, timestamp);
							next = 0;
						}
					}
					catch (RfidException e)
					{
						throw new RfidException("@ CommERR[36_e]");
					}
					state = next;
					break;
				}
				case 18:
				{
					int next = 13;
					try
					{
						idType = ResponseReader.readInt(response, (short) 132);
						if (readOptions.getMode() == ReadOptions.ReadMode.NONE)
						{
							tag = new Tag(epc, bank, (short) epc.length, source, readPoint, rssi, userData, sensorData, phase, timestampData, idType, timestamp);
							next = 0;
						}
					}
					catch (RfidException e)
					{
						throw new RfidException("@ CommERR[36_e]");
					}
					state = next;
					break;
				}
				default:
					break;
				}

				// Every path that completes a tag or reads a status sets state 0. That is the only
				// way out of the loop besides an exception or an event.
				if (state == 0)
				{
					done = true;
				}
			}

			// the status AVP closes the inventory
			return new ParseResult(tag, status != null);
		}

		// Aggiunge un nuovo handle, al sistema dedicato allo smistamento della ricezione dei messaggi, restituendone un elemento univoco
		public final synchronized short nextHandle()
		{
			// Post-increment hands out the current value, so a new channel's first handle is 0.
			return handleCounter++;
		}

		/**
		  *	Legge un eventuale evento del lettore (solo per WP_1170E13 / WP_1170X05). */
		public EventType parseEvent(ResponseReader response)
		{
			// Reads an int AVP of type 14 at the current position and maps it through
			// EventType.fromCode. A failed read restores the position. An unreadable or unknown
			// code gives EVT_TYPE_UNDEF, which tells the caller to parse the AVP as inventory
			// data.
			if (!Reader.getInstance().hasFlag(ReaderModel.WP_1170E13.getMask() | ReaderModel.WP_1170X05.getMask()))
			{
				return EventType.EVT_TYPE_UNDEF;
			}

			// mark lets a failed read put the position back, so the state machine reads the same
			// AVP.
			int mark = ResponseReader.getPosition(response);
			int code = -1;
			try
			{
				code = ResponseReader.readInt(response, (short) 14);
			}
			catch (RfidException e)
			{
				ResponseReader.setPosition(response, mark);
			}

			EventType event = EventType.fromCode(code);
			if (event != null)
			{
				return event;
			}
			return EventType.EVT_TYPE_UNDEF;
		}

		/**
		 * USB data takes the same merge-and-parse path, but it prints the stack trace where the
		 * other callbacks log.
		 */
		public void onRawData(RawDataEvent e)
		{
			byte[] rawdata = e.getData();

			synchronized (bufferLock)
			{
				try
				{
					boolean coda = false;

					byte[] oldArray = incomingBytes;
					byte[] newArray;

					int oldLen = 0;
					int newLen = rawdata.length;

					if( oldArray != null)
					{
						coda = true;
						oldLen = oldArray.length;
					}

					if(newLen >= 1)
					{
						int totalLen = newLen + oldLen;
						newArray = new byte[totalLen];

						if(coda == true)
						{
							System.arraycopy(oldArray, 0, newArray, 0, oldArray.length);
						}

						System.arraycopy(rawdata, 0, newArray, oldLen, newLen);

						incomingBytes = new byte[totalLen];
						System.arraycopy(newArray, 0, incomingBytes, 0, totalLen);
						parseIncoming();
					}
				}
				catch(Exception exc)
				{
					exc.printStackTrace();
				}
			}
		}
	}

	/**
	 * Sequential reader over one received frame or bare AVP. Each typed read expects an AVP at the
	 * current position and leaves the position after it. On a wrong type or size it moves back and
	 * throws RfidException carrying readStatus() of that AVP. A status AVP found where a value was
	 * expected therefore reports the reader's status text, and any other AVP reports "@ Internal
	 * Error!".
	 */
	public class ResponseReader
	{
		public ByteBuffer buffer;

		public ResponseReader(byte[] data)
		{
			buffer = ByteBuffer.wrap(data);
		}

		/**
		 * The static helpers forward to the instance methods of the given reader.
		 */
		public static boolean matchAvp(ResponseReader reader, short avp)
		{
			return reader.checkAvp(avp);
		}

		public static int getPosition(ResponseReader reader)
		{
			return reader.currentPosition();
		}

		public static int readInt(ResponseReader reader, short type) throws RfidException
		{
			return reader.readIntAvp(type);
		}

		public static void setPosition(ResponseReader reader, int position)
		{
			reader.moveTo(position);
		}

		public static String readString(ResponseReader reader, short type, int maxLength) throws RfidException
		{
			return reader.readStringAvp(type, maxLength);
		}

		public static long readTime(ResponseReader reader, short type) throws RfidException
		{
			return reader.readTimeAvp(type);
		}

		public static short readShort(ResponseReader reader, short type) throws RfidException
		{
			return reader.readShortAvp(type);
		}

		public static byte[] readBytes(ResponseReader reader, short type, int maxLength) throws RfidException
		{
			return reader.readBytesAvp(type, maxLength);
		}

		public static String getStatus(ResponseReader reader)
		{
			return reader.readStatus();
		}

		public static int getCapacity(ResponseReader reader)
		{
			return reader.capacity();
		}

		/**
		 * The order here is bit3, bit0, bit4, unlike readInventoryResult's bit0, bit4, bit3.
		 */
		public static ArrayList<Tag> parseTags(ResponseReader reader, TagHandle source, boolean bit3, boolean bit0, boolean bit4, boolean bit6, boolean bit8, boolean bit13, boolean bit14, ReadOptions readOptions) throws RfidException
		{
			return reader.parseTagList(source, bit3, bit0, bit4, bit6, bit8, bit13, bit14, readOptions);
		}

		public static boolean matchHeader(ResponseReader reader, short handle)
		{
			return reader.checkHeader(handle);
		}

		/**
		 * Checks for a command AVP with the given code */
		public final boolean checkAvp(short avp)
		{
			// Matches a command AVP laid out as appendCommand writes it: AVP length 8 (2 value
			// bytes), type 1, value avp. The position is not restored, so after a match the reader
			// sits on the first value AVP.
			int position = buffer.position();
			try
			{
				// A position past the limit makes ByteBuffer.position throw
				// IllegalArgumentException, which is reported as no match.
				buffer.position(position + 2);
			}
			catch (IllegalArgumentException e)
			{
				return false;
			}
			try
			{
				// (short)(length - 6) != 2 lets only an AVP length of 8 pass, the size
				// appendCommand writes.
				if ((short) (buffer.getShort() - 6) != 2)
				{
					return false;
				}
				if (buffer.getShort() != 1)
				{
					return false;
				}
				if (buffer.getShort() == avp)
				{
					return true;
				}
			}
			catch (BufferUnderflowException e) {}
			return false;
		}

		/**
		 * Checks for a frame header with the given handle and skips it */
		public final boolean checkHeader(short handle)
		{
			// Matches a reply header: the short 1, the given handle and the same int beginFrame
			// sends. On a match the length at bytes 8 and 9 is skipped, leaving the position 10
			// bytes on. Any mismatch restores the position.
			int position = buffer.position();
			// Requiring 10 bytes up front means the getInt below cannot underflow.
			if (buffer.capacity() - position < 10)
			{
				return false;
			}
			short version;
			short frameHandle;
			try
			{
				version = buffer.getShort();
				frameHandle = buffer.getShort();
			}
			catch (BufferUnderflowException e)
			{
				buffer.position(position);
				return false;
			}
			int type = buffer.getInt();
			if (version == 1 && frameHandle == handle && type == 21336)
			{
				try
				{
					// The frame length is skipped, not checked, since parseIncoming already cut
					// the packet to it.
					buffer.getShort();
					return true;
				}
				catch (BufferUnderflowException e) {}
			}
			buffer.position(position);
			return false;
		}

		public final int capacity()
		{
			return buffer.capacity();
		}

		/**
		 * Reads a status AVP at the current position: it skips the zero short and the length,
		 * requires type 2 and maps the short code to text. The position is not restored, so after
		 * a success it sits past the 8 bytes. Example: 00 00 00 08 00 02 00 00 gives Status_OK,
		 * while the same bytes with type 5 give "@ Internal Error!".
		 */
		public final String readStatus()
		{
			int position = buffer.position();
			try
			{
				buffer.position(position + 2);
			}
			catch (IllegalArgumentException e)
			{
				return "@ AVP_ERROR[101]";
			}
			try
			{
				buffer.getShort();
			}
			catch (BufferUnderflowException e)
			{
				return "@ AVP_ERROR[102]";
			}
			short type;
			try
			{
				type = buffer.getShort();
			}
			catch (BufferUnderflowException e)
			{
				return "@ AVP_ERROR[103]";
			}
			if (type != 2)
			{
				return "@ Internal Error!";
			}
			short code;
			try
			{
				code = buffer.getShort();
			}
			catch (BufferUnderflowException e)
			{
				return "@ AVP_ERROR[104]";
			}
			// Codes not listed, such as 108 or 208, map to "@ Generic Error".
			switch (code)
			{
			case 0:
				return "Status_OK";
			case 183:
				return "@ Power value out of range";
			case 100:
				return "@ Channel Name exist";
			case 101:
				return "@ Channel address already in use";
			case 102:
				return "@ Unknown Error";
			case 103:
				return "@ Bad Channel";
			case 104:
				return "@ Invalid Source Name";
			case 105:
				return "@ Invalid Channel Name";
			case 106:
				return "@ To many Channels";
			case 107:
				return "@ To many Sources";
			case 109:
				return "@ Source not in Channel";
			case 110:
				return "@ Bad timer value";
			case 111:
				return "@ Trigger name exist";
			case 112:
				return "@ To many Triggers";
			case 113:
				return "@ Bad Trigger";
			case 114:
				return "@ Bad Address";
			case 115:
				return "@ Invalid Protocol";
			case 116:
				return "@ Bad Port Address";
			case 117:
				return "@ Can't connect to server";
			case 118:
				return "@ Invalid Trigger Name";
			case 119:
				return "@ Invalid Time";
			case 120:
				return "@ Source not found";
			case 121:
				return "@ Trigger not found";
			case 122:
				return "@ Channel not found";
			case 123:
				return "@ Bad ReadPoint";
			case 124:
				return "@ Channel busy";
			case 125:
				return "@ Trigger busy";
			case 126:
				return "@ Internal Filesystem error";
			case 127:
				return "@ Invalid Command";
			case 128:
				return "@ Bad Parameter's value";
			case 129:
				return "@ Notify Server not ready";
			case 200:
				return "@ Invalid parameter";
			case 201:
				return "@ Logical Source disabled";
			case 202:
				return "@ Tag not present";
			case 203:
				return "@ Error writing in Tag";
			case 204:
				return "@ Error Reading Tag";
			case 205:
				return "@ Bad Tag's address";
			case 206:
				return "@ Invalid function";
			case 207:
				return "@ Select/Unselect error";
			case 209:
				return "@ Tag Locked";
			case 210:
				return "@ Unsupported";
			case 211:
				return "@ Power Error";
			case 212:
				return "@ Non Specific Error";
			case 213:
				return "@ Kill Tag Error";
			case 214:
				return "@ Channels Fulls";
			case 215:
				return "@ Error Matching ReadPoint";
			default:
				return "@ Generic Error";
			}
		}

		/**
		 * Reads a byte AVP of the given type, limited to maxLength bytes except for type 17.
		 * Example: a length field of 18 gives a 12-byte value, which a maxLength of 4, as for
		 * sensor data, rejects.
		 */
		public final byte[] readBytesAvp(short type, int maxLength) throws RfidException
		{
			int position = buffer.position();
			try
			{
				buffer.position(position + 2);
			}
			catch (IllegalArgumentException e)
			{
				throw new RfidException("@ AVP_ERROR[105]");
			}
			short length;
			try
			{
				// Subtracting the 6 header bytes leaves the value length.
				length = (short) (buffer.getShort() - 6);
			}
			catch (BufferUnderflowException e)
			{
				throw new RfidException("@ AVP_ERROR[106]");
			}
			short avpType;
			try
			{
				avpType = buffer.getShort();
			}
			catch (BufferUnderflowException e)
			{
				throw new RfidException("@ AVP_ERROR[107]");
			}
			// A type mismatch rewinds to the AVP start before readStatus, so the message is that
			// AVP's own status text.
			if (avpType != type)
			{
				buffer.position(position);
				throw new RfidException(readStatus());
			}
			// the tag id (17) is not limited
			if (type != 17 && length > maxLength)
			{
				buffer.position(position);
				throw new RfidException(readStatus());
			}
			try
			{
				byte[] value = new byte[length];
				buffer.get(value, 0, length);
				return value;
			}
			catch (BufferUnderflowException e)
			{
				buffer.position(position);
				throw new RfidException(readStatus());
			}
		}

		/**
		 * Same as readBytesAvp without any size cap. The bit 3 paths read EPCs with it.
		 */
		public byte[] readAnyBytesAvp(short type) throws RfidException
		{
			int position = buffer.position();
			try
			{
				buffer.position(position + 2);
			}
			catch (IllegalArgumentException e)
			{
				throw new RfidException("@ AVP_ERROR[108]");
			}
			short length;
			try
			{
				length = (short) (buffer.getShort() - 6);
			}
			catch (BufferUnderflowException e)
			{
				throw new RfidException("@ AVP_ERROR[109]");
			}
			short avpType;
			try
			{
				avpType = buffer.getShort();
			}
			catch (BufferUnderflowException e)
			{
				throw new RfidException("@ AVP_ERROR[110]");
			}
			if (avpType != type)
			{
				buffer.position(position);
				throw new RfidException(readStatus());
			}
			try
			{
				byte[] value = new byte[length];
				buffer.get(value, 0, length);
				return value;
			}
			catch (BufferUnderflowException e)
			{
				buffer.position(position);
				throw new RfidException(readStatus());
			}
		}

		/**
		 * Reads a time AVP (seconds and microseconds) as milliseconds */
		public final long readTimeAvp(short type) throws RfidException
		{
			// Reads a time AVP whose value is an int of seconds followed by an int of
			// microseconds.
			int position = buffer.position();
			try
			{
				buffer.position(position + 2);
			}
			catch (IllegalArgumentException e)
			{
				throw new RfidException("@ AVP_ERROR[111]");
			}
			short length;
			try
			{
				length = buffer.getShort();
			}
			catch (BufferUnderflowException e)
			{
				throw new RfidException("@ AVP_ERROR[112]");
			}
			// Length is checked before type here, so any AVP whose value is not 8 bytes fails with
			// its status text, whatever its type.
			if ((short) (length - 6) != 8)
			{
				buffer.position(position);
				throw new RfidException(readStatus());
			}
			short avpType;
			try
			{
				avpType = buffer.getShort();
			}
			catch (BufferUnderflowException e)
			{
				throw new RfidException("@ AVP_ERROR[113]");
			}
			if (avpType != type)
			{
				buffer.position(position);
				throw new RfidException(readStatus());
			}
			long millis;
			int fraction;
			try
			{
				int seconds = buffer.getInt();
				int micros = buffer.getInt();
				// seconds * 1000L widens to long before multiplying, so large second counts do not
				// wrap as int.
				millis = seconds * 1000L;
				// Integer division drops sub-millisecond detail: 999 µs adds 0.
				fraction = micros / 1000;
			}
			catch (BufferUnderflowException e)
			{
				buffer.position(position);
				throw new RfidException(readStatus());
			}
			return millis + fraction;
		}

		/**
		 * Parses the tags of a single inventory response */
		public final ArrayList<Tag> parseTagList(TagHandle source, boolean bit3, boolean bit0, boolean bit4, boolean bit6, boolean bit8, boolean bit13, boolean bit14, ReadOptions readOptions) throws RfidException
		{
			// Parses every tag of a one-shot inventory reply, with all AVPs in this one buffer,
			// using the states of parseInventoryResult. After each tag it goes back to state 0, or
			// to 7 with bit 3, for the next one. The first AVP that is not a matching source name,
			// or not an EPC with bit 3, is read as the status and ends the walk. A status other
			// than Status_OK is thrown after the loop, and so is CommERR[25] when no status was
			// reached.
			MemoryBank bank = MemoryBank.BANK_4;
			byte[] epc = {0, 0};
			byte[] userData = {0, 0};
			byte[] sensorData = {0, 0, 0, 0};
			byte[] phase = {0, 0};
			byte[] timestampData = {0, 0, 0, 0};
			short operationType = ReadOptions.ReadMode.NONE.getCode();
			ArrayList<Tag> list = new ArrayList<Tag>();
			Date timestamp = null;
			String status = "@ CommERR[25]";
			String readPoint = "";
			short userLength = 4;
			byte[] operationData = null;
			short epcLength = 12;
			short operationLength = 0;
			// Replies with bit 3 have no per-tag header AVPs, so the walk starts at the EPC state.
			int state = bit3 ? 7 : 0;
			short rssi = 0;
			short operationResult = 0;
			int idType = 0;
			int mark = 0;

			while (buffer.position() < buffer.capacity())
			{
				switch (state)
				{
				case 0:
					try
					{
						mark = buffer.position();
						if (!readStringAvp((short) 251, 256).equals(source.getName()))
						{
							throw new RfidException("@ CommERR[26]");
						}
						state = 1;
					}
					catch (RfidException e)
					{
						buffer.position(mark);
						state = 6;
					}
					break;
				case 1:
					try
					{
						readPoint = readStringAvp((short) 34, 5);
						state = 2;
					}
					catch (RfidException e)
					{
						throw new RfidException("@ CommERR[27]");
					}
					break;
				case 2:
					try
					{
						timestamp = new Date(readTimeAvp((short) 16));
						state = 3;
					}
					catch (RfidException e)
					{
						throw new RfidException("@ CommERR[28]");
					}
					break;
				case 3:
					try
					{
						short code = readShortAvp((short) 18);
						switch (code)
						{
						case 0:
							bank = MemoryBank.BANK_0;
							break;
						case 1:
							bank = MemoryBank.BANK_1;
							break;
						case 2:
							bank = MemoryBank.BANK_2;
							break;
						case 3:
							bank = MemoryBank.BANK_3;
							break;
						case 4:
							bank = MemoryBank.BANK_4;
							break;
						case 5:
							bank = MemoryBank.BANK_5;
							break;
						default:
							break;
						}
					}
					catch (RfidException e)
					{
						throw new RfidException("@ CommERR[30]");
					}
					state = 4;
					break;
				case 4:
					try
					{
						epcLength = readShortAvp((short) 15);
						state = 5;
					}
					catch (RfidException e)
					{
						throw new RfidException("@ CommERR[29]");
					}
					break;
				case 5:
					try
					{
						mark = buffer.position();
						epc = readBytesAvp((short) 17, epcLength);
						// bit 6 goes straight to state 11 here, without the nested test used in
						// parseInventoryResult.
						if (bit0)
							state = 8;
						else if (bit4)
							state = 9;
						else if (bit6)
							state = 11;
						else if (bit8)
							state = 12;
						else if (bit13)
							state = 17;
						else if (bit14)
							state = 18;
						else if (readOptions.getMode() != ReadOptions.ReadMode.NONE)
							state = 13;
						else
						{
							list.add(new Tag(epc, bank, (short) epc.length, source, readPoint, timestamp));
							state = 0;
						}
					}
					catch (RfidException e)
					{
						throw new RfidException("@ CommERR[31]");
					}
					break;
				case 6:
					status = readStatus();
					// Jumping to the end stops the while loop, so anything after the status is
					// ignored.
					buffer.position(buffer.capacity());
					break;
				case 7:
					bank = MemoryBank.BANK_3;
					try
					{
						mark = buffer.position();
						epc = readAnyBytesAvp((short) 17);
						if (bit0)
							state = 8;
						else if (bit4)
							state = 9;
						else if (bit6)
							state = 11;
						else if (bit8)
							state = 12;
						else if (bit13)
							state = 17;
						else if (bit14)
							state = 18;
						else if (readOptions.getMode() != ReadOptions.ReadMode.NONE)
							state = 13;
						else
						{
							list.add(new Tag(epc, bank, (short) epc.length, source, "Ant0", timestamp));
							state = 7;
						}
						readPoint = "Ant0";
					}
					catch (RfidException e)
					{
						readPoint = "Ant0";
						buffer.position(mark);
						state = 6;
					}
					break;
				case 8:
					try
					{
						rssi = readShortAvp((short) 122);
						if (bit4)
							state = 9;
						else if (bit6)
							state = 11;
						else if (bit8)
							state = 12;
						else if (bit13)
							state = 17;
						else if (bit14)
							state = 18;
						else if (readOptions.getMode() != ReadOptions.ReadMode.NONE)
							state = 13;
						else
						{
							list.add(new Tag(epc, bank, (short) epc.length, source, readPoint, rssi, null, timestamp));
							state = bit3 ? 7 : 0;
						}
					}
					catch (RfidException e)
					{
						throw new RfidException("@ CommERR[32]");
					}
					break;
				case 9:
					try
					{
						userLength = readShortAvp((short) 80);
						// Unlike parseInventoryResult, a user length of 0 still leads to state 10
						// when a later option or a tag operation is set. A user-data AVP, possibly
						// empty, is then expected.
						if (userLength != 0 || bit6 || bit8 || bit13 || bit14)
						{
							state = 10;
						}
						else if (readOptions.getMode() != ReadOptions.ReadMode.NONE)
						{
							state = 10;
						}
						else
						{
							list.add(new Tag(epc, bank, (short) epc.length, source, readPoint, rssi, null, timestamp));
							state = bit3 ? 7 : 0;
						}
					}
					catch (RfidException e)
					{
						throw new RfidException("@ CommERR[33]");
					}
					break;
				case 10:
					try
					{
						userData = readBytesAvp((short) 77, userLength);
						if (bit6)
							state = 11;
						else if (bit8)
							state = 12;
						else if (bit13)
							state = 17;
						else if (bit14)
							state = 18;
						else if (readOptions.getMode() != ReadOptions.ReadMode.NONE)
							state = 13;
						else
						{
							list.add(new Tag(epc, bank, (short) epc.length, source, readPoint, rssi, userData, timestamp));
							state = bit3 ? 7 : 0;
						}
					}
					catch (RfidException e)
					{
						throw new RfidException("@ CommERR[34]");
					}
					break;
				case 11:
					try
					{
						sensorData = readBytesAvp((short) 124, 4);
						if (bit8)
							state = 12;
						else if (bit13)
							state = 17;
						else if (bit14)
							state = 18;
						else if (readOptions.getMode() != ReadOptions.ReadMode.NONE)
							state = 13;
						else
						{
							list.add(new Tag(epc, bank, (short) epc.length, source, readPoint, rssi, userData, sensorData, timestamp));
							state = bit3 ? 7 : 0;
						}
					}
					catch (RfidException e)
					{
						throw new RfidException("@ CommERR[35]");
					}
					break;
				case 12:
					try
					{
						phase = readBytesAvp((short) 125, 2);
						if (bit13)
							state = 17;
						else if (bit14)
							state = 18;
						else if (readOptions.getMode() != ReadOptions.ReadMode.NONE)
							state = 13;
						else
						{
							list.add(new Tag(epc, bank, (short) epc.length, source, readPoint, rssi, userData, sensorData, phase, timestamp));
							state = bit3 ? 7 : 0;
						}
					}
					catch (RfidException e)
					{
						throw new RfidException("@ CommERR[36]");
					}
					break;
				case 13:
					try
					{
						byte type = readBytesAvp((short) 121, 1)[0];
						state = 14;
						operationType = (short) type;
					}
					catch (RfidException e)
					{
						throw new RfidException("@ CommERR[36_a]");
					}
					break;
				case 14:
					try
					{
						operationResult = readShortAvp((short) 131);
						if (readOptions.getMode() == ReadOptions.ReadMode.G2READ && operationResult == 0)
						{
							state = 15;
						}
						else
						{
							list.add(new Tag(epc, bank, (short) epc.length, source, readPoint, rssi, userData, sensorData, phase, timestamp, operationType, operationResult, null));
							state = bit3 ? 7 : 0;
						}
					}
					catch (RfidException e)
					{
						throw new RfidException("@ CommERR[36_b]");
					}
					break;
				case 15:
					try
					{
						switch (readOptions.getMode())
						{
						case G2READ:
							operationLength = readShortAvp((short) 80);
							state = 16;
							break;
						case G2WRITE:
							list.add(new Tag(epc, bank, (short) epc.length, source, readPoint, rssi, userData, sensorData, phase, timestamp, operationType, operationResult, operationData));
							operationLength = 0;
							state = bit3 ? 7 : 0;
							break;
						default:
							list.add(new Tag(epc, bank, (short) epc.length, source, readPoint, rssi, userData, sensorData, phase, timestamp, operationType, operationResult, operationData));
							operationLength = 0;
							state = bit3 ? 7 : 0;
							break;
						}
					}
					catch (RfidException e)
					{
						throw new RfidException("@ CommERR[36_c]");
					}
					break;
				case 16:
					try
					{
						switch (readOptions.getMode())
						{
						case G2READ:
							operationData = readBytesAvp((short) 77, operationLength);
							list.add(new Tag(epc, bank, (short) epc.length, source, readPoint, rssi, userData, sensorData, phase, timestamp, operationType, operationResult, operationData));
							break;
						case G2WRITE:
							operationData = null;
							list.add(new Tag(epc, bank, (short) epc.length, source, readPoint, rssi, userData, sensorData, phase, timestamp, operationType, operationResult, null));
							break;
						default:
							operationData = null;
							list.add(new Tag(epc, bank, (short) epc.length, source, readPoint, rssi, userData, sensorData, phase, timestamp, operationType, operationResult, null));
							break;
						}
						state = bit3 ? 7 : 0;
					}
					catch (RfidException e)
					{
						throw new RfidException("@ CommERR[36_d]");
					}
					break;
				case 17:
					try
					{
						timestampData = readBytesAvp((short) 126, 4);
						if (bit14)
							state = 18;
						else if (readOptions.getMode() != ReadOptions.ReadMode.NONE)
							state = 13;
						else
						{
							list.add(new Tag(epc, bank, (short) epc.length, source, readPoint, rssi, userData, sensorData, phase, timestampData, idType, timestamp, operationType, operationResult, operationData));
							state = bit3 ? 7 : 0;
						}
					}
					catch (RfidException e)
					{
						throw new RfidException("@ CommERR[36_e]");
					}
					break;
				case 18:
					try
					{
						idType = readIntAvp((short) 132);
						if (readOptions.getMode() != ReadOptions.ReadMode.NONE)
							state = 13;
						else
						{
							list.add(new Tag(epc, bank, (short) epc.length, source, readPoint, rssi, userData, sensorData, phase, timestampData, idType, timestamp, operationType, operationResult, operationData));
							state = bit3 ? 7 : 0;
						}
					}
					catch (RfidException e)
					{
						throw new RfidException("@ CommERR[36_f]");
					}
					break;
				default:
					break;
				}
			}

			if (!status.equals("Status_OK"))
			{
				throw new RfidException(status);
			}
			return list;
		}

		/**
		 * Accepts only an AVP length of 10: 6 header bytes and a 4-byte int. Example: 00 00 00 0A
		 * 00 6B followed by 4 bytes reads the int of type 107, which getSourceConfiguration
		 * expects.
		 */
		public final int readIntAvp(short type) throws RfidException
		{
			int position = buffer.position();
			try
			{
				buffer.position(position + 2);
			}
			catch (IllegalArgumentException e)
			{
				throw new RfidException("@ AVP_ERROR[117]");
			}
			short length;
			try
			{
				length = buffer.getShort();
			}
			catch (BufferUnderflowException e)
			{
				throw new RfidException("@ AVP_ERROR[118]");
			}
			if ((short) (length - 6) != 4)
			{
				buffer.position(position);
				throw new RfidException(readStatus());
			}
			short avpType;
			try
			{
				avpType = buffer.getShort();
			}
			catch (BufferUnderflowException e)
			{
				throw new RfidException("@ AVP_ERROR[119]");
			}
			if (avpType != type)
			{
				buffer.position(position);
				throw new RfidException(readStatus());
			}
			try
			{
				return buffer.getInt();
			}
			catch (BufferUnderflowException e)
			{
				buffer.position(position);
				throw new RfidException(readStatus());
			}
		}

		/**
		 * Parses the tags of one continuous inventory response */
		public TagListResult parseTagResult(TagHandle source, boolean bit0, boolean bit4) throws RfidException
		{
			// Walks a reply that holds several tags in one buffer. For each tag it reads the
			// header AVPs and the EPC, then RSSI with bit 0 (state 7 here, not 8) and the user
			// length and data with bit 4. A status other than Status_OK is not thrown. It comes
			// back as complete false, as does a buffer with no status, which leaves CommERR[43].
			MemoryBank bank = MemoryBank.BANK_4;
			byte[] epc = {0, 0};
			ArrayList<Tag> list = new ArrayList<Tag>();
			String status = "@ CommERR[43]";
			String readPoint = "";
			Date timestamp = null;
			short epcLength = 12;
			int state = 0;
			short userLength = 0;
			short rssi = 0;
			int mark = 0;

			while (buffer.position() < buffer.capacity())
			{
				switch (state)
				{
				case 0:
					try
					{
						mark = buffer.position();
						if (!readStringAvp((short) 251, 256).equals(source.getName()))
						{
							throw new RfidException("@ CommERR[11]");
						}
						state = 1;
					}
					catch (RfidException e)
					{
						buffer.position(mark);
						state = 6;
					}
					break;
				case 1:
					try
					{
						readPoint = readStringAvp((short) 34, 5);
						state = 2;
					}
					catch (RfidException e)
					{
						throw new RfidException("@ CommERR[45]");
					}
					break;
				case 2:
					try
					{
						timestamp = new Date(readTimeAvp((short) 16));
						state = 3;
					}
					catch (RfidException e)
					{
						throw new RfidException("@ CommERR[46]");
					}
					break;
				case 3:
					try
					{
						short code = readShortAvp((short) 18);
						switch (code)
						{
						case 0:
							bank = MemoryBank.BANK_0;
							break;
						case 1:
							bank = MemoryBank.BANK_1;
							break;
						case 2:
							bank = MemoryBank.BANK_2;
							break;
						case 3:
							bank = MemoryBank.BANK_3;
							break;
						case 4:
							bank = MemoryBank.BANK_4;
							break;
						case 5:
							bank = MemoryBank.BANK_5;
							break;
						default:
							break;
						}
					}
					catch (RfidException e)
					{
						throw new RfidException("@ CommERR[48]");
					}
					state = 4;
					break;
				case 4:
					try
					{
						epcLength = readShortAvp((short) 15);
						state = 5;
					}
					catch (RfidException e)
					{
						throw new RfidException("@ CommERR[47]");
					}
					break;
				case 5:
					try
					{
						mark = buffer.position();
						epc = readBytesAvp((short) 17, epcLength);
						if (bit0)
						{
							state = 7;
						}
						else if (bit4)
						{
							state = 9;
						}
						else
						{
							list.add(new Tag(epc, bank, (short) epc.length, source, readPoint));
							state = 0;
						}
					}
					catch (RfidException e)
					{
						throw new RfidException("@ CommERR[49]");
					}
					break;
				case 6:
					status = readStatus();
					buffer.position(buffer.capacity());
					break;
				case 7:
					try
					{
						rssi = readShortAvp((short) 122);
						if (bit4)
						{
							state = 9;
						}
						else
						{
							list.add(new Tag(epc, bank, (short) epc.length, source, readPoint, rssi));
							state = 0;
						}
					}
					catch (RfidException e)
					{
						throw new RfidException("@ CommERR[50]");
					}
					break;
				case 9:
					try
					{
						userLength = readShortAvp((short) 80);
						// A zero user length completes the tag without reading a user-data AVP.
						if (userLength == 0)
						{
							list.add(new Tag(epc, bank, (short) epc.length, source, readPoint, rssi));
							state = 0;
						}
						else
						{
							state = 10;
						}
					}
					catch (RfidException e)
					{
						throw new RfidException("@ CommERR[51]");
					}
					break;
				case 10:
					try
					{
						byte[] userData = readBytesAvp((short) 77, userLength);
						list.add(new Tag(epc, bank, (short) epc.length, source, readPoint, rssi, userData, timestamp));
						state = 0;
					}
					catch (RfidException e)
					{
						throw new RfidException("@ CommERR[52]");
					}
					break;
				default:
					break;
				}
			}

			boolean complete = status.equals("Status_OK");
			return new TagListResult(list, complete);
		}

		/**
		 * Accepts only an AVP length of 8. Example: 00 00 00 08 00 51 00 03 reads 3 from type 81,
		 * the air-link AVP that getAirLink reads.
		 */
		public final short readShortAvp(short type) throws RfidException
		{
			int position = buffer.position();
			try
			{
				buffer.position(position + 2);
			}
			catch (IllegalArgumentException e)
			{
				throw new RfidException("@ AVP_ERROR[123]");
			}
			short length;
			try
			{
				length = buffer.getShort();
			}
			catch (BufferUnderflowException e)
			{
				throw new RfidException("@ AVP_ERROR[124]");
			}
			if ((short) (length - 6) != 2)
			{
				buffer.position(position);
				throw new RfidException(readStatus());
			}
			short avpType;
			try
			{
				avpType = buffer.getShort();
			}
			catch (BufferUnderflowException e)
			{
				throw new RfidException("@ AVP_ERROR[125]");
			}
			if (avpType != type)
			{
				buffer.position(position);
				throw new RfidException(readStatus());
			}
			try
			{
				return buffer.getShort();
			}
			catch (BufferUnderflowException e)
			{
				throw new RfidException("@ AVP_ERROR[126]");
			}
		}

		/**
		 * The AVP length minus 6 counts the text plus its zero terminator, and maxLength is
		 * checked against that count. Example: "Ant0" arrives with length field 11, which gives 5,
		 * so it passes maxLength 5 and 4 text bytes are read.
		 */
		public final String readStringAvp(short type, int maxLength) throws RfidException
		{
			int position = buffer.position();
			try
			{
				buffer.position(position + 2);
			}
			catch (IllegalArgumentException e)
			{
				throw new RfidException("@ AVP_ERROR[127]");
			}
			short length;
			try
			{
				length = (short) (buffer.getShort() - 6);
			}
			catch (BufferUnderflowException e)
			{
				throw new RfidException("@ AVP_ERROR[128]");
			}
			short avpType;
			try
			{
				avpType = buffer.getShort();
			}
			catch (BufferUnderflowException e)
			{
				throw new RfidException("@ AVP_ERROR[129]");
			}
			if (avpType != type)
			{
				buffer.position(position);
				throw new RfidException(readStatus());
			}
			if (length > maxLength)
			{
				buffer.position(position);
				throw new RfidException(readStatus());
			}
			int textLength = length - 1;
			byte[] text;
			try
			{
				text = new byte[textLength];
				buffer.get(text, 0, textLength);
			}
			catch (BufferUnderflowException e)
			{
				buffer.position(position);
				throw new RfidException(readStatus());
			}
			// new String decodes with the platform charset.
			String value = new String(text);
			try
			{
				// skip the string terminator
				buffer.get();
			}
			catch (BufferUnderflowException e) {}
			return value;
		}

		public final int currentPosition()
		{
			return buffer.position();
		}

		public final void moveTo(int position)
		{
			buffer.position(position);
		}
	}

	/**
	 * Replaces FrameChannel as the transport listener while abortAndWait runs. It scans incoming
	 * bytes for 00 00 00 08 00 02 00 00, an AVP of length 8, type 2 and code 0, which readStatus
	 * reads as Status_OK. Every chunk also raises signalReceived, which abortAndWait uses to
	 * restart its timeout.
	 */
	public static class SequenceDetector implements BluetoothListener, EventListener, VCPSerialPortEventListener, ReaderListener
	{
		public byte lastByte;
		// Signature per abort
		public byte[] pattern = {0, 0, 0, 8, 0, 2, 0, 0};
		/**
		 * Number of pattern bytes matched so far. It carries across chunks, so a sequence split
		 * between two chunks is still found.
		 */
		public int matchIndex = 0;
		public byte[] receivedBytes = new byte[4096];
		// Abort situazione pattern complessivo
		public boolean patternFound = false;
		public boolean started = false;
		public boolean finished = false;
		// Controllo segnale arrivato da CPU/DEVICE
		public boolean signalReceived = false;
		/**
		 * Guards patternFound and signalReceived, which the transport's thread writes and
		 * abortAndWait reads.
		 */
		public final Object lock = new Object();
		public final RfidReader reader;

		public SequenceDetector(RfidReader reader)
		{
			this.reader = reader;
		}

		@Override
		public void onBluetoothData(BluetoothDataEvent e)
		{
			scanBytes(e.getData());
		}

		/**
		 * BLE connection events still reach the ReadHandlers while the detector is the listener.
		 */
		@Override
		public void onConnectionEvent(ConnectionEvent event)
		{
			reader.notifyConnectionListeners(event);

			Log.d(this.getClass().getSimpleName(), "BLE Connection event called.");
		}

		@Override
		public void onDataReceived(ConnectionEvent event)
		{
			scanBytes(event.getData());
		}

		/**
		 * Returns whether data arrived since the last call and clears the flag, so each chunk
		 * restarts the abort timeout once.
		 */
		public boolean consumeSignal()
		{
			synchronized(lock)
			{
				boolean s = signalReceived;
				signalReceived = false;
				return s;
			}
		}

		public boolean isPatternFound()
		{
			synchronized(lock)
			{
				return patternFound;
			}
		}

		// Cerca la sequenza di fine abort nei byte ricevuti
		public final void scanBytes(byte[] data)
		{
			// Logs the chunk size before scanning.
			Log.d(this.getClass().getSimpleName(),"\nTrovati " + data.length + " bytes:");
			synchronized (lock) {
				// Set before scanning, so any chunk, matching or not, counts as activity.
				signalReceived = true;
			}
			int len = data.length;
			for(int i = 0; i < len; ++i) {
				byte oneByte = data[i];
				lastByte = oneByte;
				// On a mismatch, matching goes on from the longest start of the pattern that the
				// bytes just seen (the matched ones, then this one) end with, so the sequence is
				// found even right after a zero byte, such as the last one of an AVP.
				if(pattern[matchIndex]==oneByte)
				{
					if(matchIndex == pattern.length - 1) {
						synchronized(lock) {
							patternFound = true;
							// Cleared on a match, so the final chunk is not taken as more
							// activity.
							signalReceived = false;
						}
						// Bytes after the match in this chunk are not scanned.
						return;
					}
					matchIndex++;
				}
				else
				{
					// Example: after 00 00 00, matchIndex is 3, and a fourth 00 mismatches the 08
					// at index 3. The candidate length 3 passes, since the first two pattern bytes
					// equal the two before index 3 and the third is 00, so matchIndex stays 3 and
					// a following 08 then matches.
					int seen = matchIndex;
					for(matchIndex = seen; matchIndex > 0; matchIndex--)
					{
						int j = 0;
						while(j < matchIndex - 1 && pattern[j] == pattern[seen - matchIndex + 1 + j])
							j++;
						if(j == matchIndex - 1 && pattern[j] == oneByte)
							break;
					}
				}
			}
		}

		@Override
		public void onDataEvent(VCPSerialPortEvent event) {
			scanBytes(event.getData());
		}
	}

	/**
	 * Single-byte commands sent with no frame around them, either through
	 * CommandBuilder.setCommand or written straight to the link.
	 */
	public enum ReaderCommand
	{
		/**
		 * (byte) -85 is 0xAB, the byte abortAndWait writes too.
		 */
		ABORT((byte) -85),
		EVT_TRIGGER_START_ANTICOLLISION((byte) -82),
		EVT_TRIGGER_STOP_ANTICOLLISION((byte) -83),
		EVT_TRIGGER_CLEAR_BUFFER((byte) -53);

		public byte code;

		ReaderCommand(byte code)
		{
			this.code = code;
		}

		public byte getCode()
		{
			return code;
		}
	}

	/**
	 * Result of one parseInventoryResult call: a tag, or an event with no tag, or neither with
	 * finished set.
	 */
	public class ParseResult
	{
		/**
		 * Stays EVT_TYPE_UNDEF unless the call ended on an event.
		 */
		public EventType eventType = EventType.EVT_TYPE_UNDEF;
		public Tag tag;
		/**
		 * True when the AVP that closes the inventory was read, so no more data follows.
		 * InventoryTask stops its loop on it.
		 */
		public boolean finished;

		public ParseResult(Tag tag, boolean finished)
		{
			this.tag = tag;
			this.finished = finished;
		}

		public boolean isFinished()
		{
			return finished;
		}

		public EventType getEventType()
		{
			return eventType;
		}

		public void setEventType(EventType o)
		{
			this.eventType = o;
		}

		public Tag getTag()
		{
			return tag;
		}
	}

	/**
	 * Body of the continuous-inventory thread. Each pass gathers tags or events into TagRecords,
	 * dispatches them as one TagEvent and clears the list. The loop stops after the pass in which
	 * a finished result arrives, and inventoryActive is then cleared.
	 */
	public class InventoryTask implements Runnable
	{
		public Date epoch = new Date(0L);
		public RfidReader reader;
		public short handle;
		public TagHandle source;
		public boolean bit0;
		public boolean bit4;
		public boolean bit6;
		public boolean bit8;
		public boolean bit3;
		public boolean bit1;
		public boolean bit14;
		public boolean bit13;
		public ReadOptions readOptions;

		public InventoryTask(RfidReader reader, TagHandle source, short handle, boolean bit1, boolean bit0, boolean bit4, boolean bit3, boolean bit6, boolean bit8, boolean bit13, boolean bit14, ReadOptions readOptions)
		{
			this.reader = reader;
			this.handle = handle;
			this.source = source;
			this.bit0 = bit0;
			this.bit4 = bit4;
			this.bit6 = bit6;
			this.bit8 = bit8;
			this.bit3 = bit3;
			this.bit1 = bit1;
			this.bit14 = bit14;
			this.bit13 = bit13;
			this.readOptions = readOptions;
		}

		// A missing date becomes the epoch; the epoch becomes the current time
		public final Date resolveDate(Date date)
		{
			if (date == null)
			{
				return epoch;
			}
			// A tag stamped with time 0 is therefore reported at the moment its record is built.
			return date.equals(epoch) ? Calendar.getInstance().getTime() : date;
		}

		@Override
		public void run()
		{
			ArrayList<TagRecord> list = new ArrayList<TagRecord>();
			try
			{
				boolean running = true;
				while (running)
				{
					// With bit 1 the stream is read one tag at a time through readInventoryResult.
					// Otherwise each reply frame for the handle, with command code 19, is parsed
					// whole with parseTagResult.
					if (bit1)
					{
						ParseResult result;
						Tag tag;
						try
						{
							result = FrameChannel.readInventoryResult(RfidReader.this.channel, source, bit0, bit4, bit3, bit6, bit8, bit13, bit14, readOptions);
							tag = result.getTag();
						}
						catch (Exception e)
						{
							// Any failure, such as an unexpected AVP, drops that attempt and
							// starts a new parse. Only a result that finished cleanly stops the
							// loop.
							continue;
						}
						// The pass still dispatches what it has before the loop exits.
						if (result.isFinished())
						{
							running = false;
						}
						if (tag == null)
						{
							EventType event = result.getEventType();
							if (event == EventType.EVT_TYPE_UNDEF)
							{
								// A result with neither tag nor event adds nothing.
								continue;
							}
							// An event becomes a placeholder record with a one-byte EPC and the
							// event's code.
							list.add(new TagRecord(new byte[]{0}, "WPERS1170E13", (short) 0, event.getCode()));
						}
						else
						{
							try
							{
								// A tag for which building the record throws RfidException is left
								// out of the event.
								list.add(new TagRecord(tag.getEpc(), source.getName(), tag.getPc(), tag.getMemoryBank(), resolveDate(tag.getTimestamp()), tag.getChannel(), tag.getUserData(), tag.getSensorData(), tag.getPhase(), tag.getTimestampData(), tag.getIdType(), tag.getRssiData(), tag.requireReadPoint(), tag.getUserOffset(), tag.getUserLength(), tag.getUserBytes()));
							}
							catch (RfidException e) {}
						}
					}
					else
					{
						// Waits up to about 10 s for a reply, and a null just starts the next
						// pass.
						ResponseReader response = FrameChannel.receiveResponse(RfidReader.this.channel, handle, (short) 19);
						if (response == null)
						{
							continue;
						}
						try
						{
							TagListResult result = response.parseTagResult(source, bit0, bit4);
							if (result.isComplete())
							{
								running = false;
							}
							ArrayList<Tag> tags = result.getTags();
							int size = tags.size();
							if (size > 0)
							{
								for (int x = 0; x < size; x++)
								{
									// remove(0) in a loop of the original size empties the list in
									// order.
									Tag tag = tags.remove(0);
									try
									{
										list.add(new TagRecord(tag.getEpc(), source.getName(), tag.getPc(), tag.getMemoryBank(), resolveDate(tag.getTimestamp()), tag.getChannel(), tag.getUserData(), tag.requireReadPoint(), tag.getUserOffset(), tag.getUserLength(), tag.getUserBytes()));
									}
									catch (RfidException e) {}
								}
							}
						}
						catch (RfidException e) {}
					}
					// dispatchEvent ignores null, so a pass that produced nothing notifies no one.
					TagEvent event = list.size() == 0 ? null : new TagEvent(list);
					reader.dispatchEvent(event);
					// Cleared after dispatch, before the next pass.
					list.clear();
				}
				synchronized (RfidReader.this.stateLock)
				{
					// Clearing this is what stopInventory waits for.
					reader.inventoryActive = false;
				}
			}
			catch (Exception e)
			{
				Log.d(getClass().getSimpleName(), e.toString());
			}
		}
	}

	public class TagListResult
	{
		public ArrayList<Tag> tags;
		public boolean complete;

		public TagListResult(ArrayList<Tag> tags, boolean complete)
		{
			this.tags = tags;
			this.complete = complete;
		}

		public boolean isComplete()
		{
			return complete;
		}

		public ArrayList<Tag> getTags()
		{
			return tags;
		}
	}

	/**
	 * Codes that a WP_1170E13 or WP_1170X05 reader can send in an int AVP of type 14. fromCode
	 * returns null for any code not listed, and parseEvent maps that null to EVT_TYPE_UNDEF.
	 */
	public enum EventType
	{
		EVT_TYPE_NOP(0),
		EVT_TYPE_START_ANTICOLLISION(6),
		EVT_TYPE_STOP_ANTICOLLISION(7),
		EVT_TYPE_TRIGGER_BUTTON_PRESSED(8),
		EVT_TYPE_TRIGGER_BUTTON_RELEASED(9),
		EVT_TYPE_UNDEF(16514043);

		/**
		 * Filled once in the static block below. It is the lookup behind fromCode.
		 */
		public static final Map<Integer, EventType> codes = new HashMap<Integer, EventType>();
		public int code;

		static
		{
			codes.put(0, EVT_TYPE_NOP);
			codes.put(6, EVT_TYPE_START_ANTICOLLISION);
			codes.put(7, EVT_TYPE_STOP_ANTICOLLISION);
			codes.put(8, EVT_TYPE_TRIGGER_BUTTON_PRESSED);
			codes.put(9, EVT_TYPE_TRIGGER_BUTTON_RELEASED);
			codes.put(16514043, EVT_TYPE_UNDEF);
		}

		EventType(int code)
		{
			this.code = code;
		}

		public static EventType fromCode(int code)
		{
			return codes.get(code);
		}

		public int getCode()
		{
			return code;
		}
	}

	/** Remove a read point from a source
	 * @param source Source name
	 * @param readPoint Read point name
	 * @throws RfidException Error sending and receive command */
	public void removeReadPoint(String source, String readPoint) throws RfidException
	{
		String errorString;

		CommandBuilder commandBuilder = new CommandBuilder();
		// beginFrame must come before appendCommand. The handle it returns is the key the reply is
		// looked up by.
		short handle = commandBuilder.beginFrame();

		// Set parameter for send AVP
		short avp = 96;

		// size is the 10-byte header, the 8-byte command AVP, then the value AVPs. For example,
		// "Source_0" and a 3-character read point give 18 + 15 + 10 = 43. Every command method
		// builds its size the same way.
		short size = (short) (commandBuilder.appendCommand(avp) + 10);
		size += CommandBuilder.appendStringValue(commandBuilder, (short) 251, source);
		size += CommandBuilder.appendStringValue(commandBuilder, (short) 34, readPoint);

		CommandBuilder.finishFrame(commandBuilder, size);

		//	Send and receive command if is possible
		boolean sent = FrameChannel.sendCommand(channel,commandBuilder);

		// The command methods follow this shape: a failed send throws its send CommERR code, no
		// reply within about 10 s throws its receive code, and a reply whose status is not
		// Status_OK throws that status text.
		if(sent == true)
		{
			//	receive command and wait for response from reader
			ResponseReader responseReader = FrameChannel.receiveResponse(channel, handle, avp);

			//	Get status from response
			if(responseReader != null)
			{
				// The reader sits just after the command AVP, so in this reply the status AVP has
				// to come next.
				String status = ResponseReader.getStatus(responseReader);

				if(!status.equals("Status_OK"))
				{
					throw new RfidException(status);
				}
			}
			else
			{
				//	E159 Error receive command
				errorString = "@ CommERR[159]";
				throw new RfidException(errorString);
			}
		}
		else
		{
			//	E158 Error send command
			errorString = "@ CommERR[158]";
			throw new RfidException(errorString);
		}
	}

	/** Set the air link profile
	 * @param value Air link profile
	 * @throws RfidException Error sending and receive command */
	public void setAirLink(Opcode value) throws RfidException
	{
		String errorString;

		CommandBuilder commandBuilder = new CommandBuilder();

		// Any Opcode not listed below, DSB_ASK_FM0_TX10RX40 included, is sent as 1. No Opcode is sent
		// as 9.
		int found = 1;

		if(value == Opcode.DSB_ASK_FM0_TX40RX40)
		{
			found = 2;
		}

		if(value == Opcode.DSB_ASK_FM0_TX40RX160)
		{
			found = 3;
		}

		if(value == Opcode.DSB_ASK_FM0_TX160RX400)
		{
			found = 4;
		}

		if(value == Opcode.DSB_ASK_M2_TX40RX160)
		{
			found = 5;
		}

		if(value == Opcode.PR_ASK_M4_TX40RX250)
		{
			found = 6;
		}

		if(value == Opcode.PR_ASK_M4_TX40RX300)
		{
			found = 7;
		}

		if(value == Opcode.PR_ASK_M2_TX40RX250)
		{
			found = 8;
		}

		if(value == Opcode.DSB_ASK_M4_TX40RX256)
		{
			found = 10;
		}

		if(value == Opcode.PR_ASK_M4_TX40RX320)
		{
			found = 11;
		}

		if(value == Opcode.PR_ASK_FM0_TX40RX640)
		{
			found = 12;
		}

		if(value == Opcode.PR_ASK_M4_TX80RX320)
		{
			found = 13;
		}

		if(value == Opcode.PR_ASK_M4_TX40RX256)
		{
			found = 14;
		}

		if(value == Opcode.DSB_ASK_M8_TX40RX256)
		{
			found = 15;
		}

		if(value == Opcode.PR_ASK_M2_TX133RX640)
		{
			found = 16;
		}

		if(value == Opcode.PR_ASK_M2_TX50RX320)
		{
			found = 17;
		}

		if(value == Opcode.PR_ASK_M4_TX50RX320)
		{
			found = 18;
		}

		if(value == Opcode.PR_ASK_M4_TX50RX250)
		{
			found = 19;
		}

		if(value == Opcode.PR_ASK_FM0_TX133RX640)
		{
			found = 20;
		}

		if(value == Opcode.PR_ASK_M2_TX66RX320)
		{
			found = 21;
		}

		if(value == Opcode.PR_ASK_M8_TX50RX160)
		{
			found = 22;
		}

		if(value == Opcode.PR_ASK_M4_TX133RX640)
		{
			found = 23;
		}

		if(value == Opcode.DSB_ASK_FM0_TX160RX640)
		{
			found = 24;
		}

		if(value == Opcode.DSB_ASK_M2_TX160RX640)
		{
			found = 25;
		}

		if(value == Opcode.PR_ASK_FM0_TX66RX426)
		{
			found = 26;
		}

		// Set parameter for send AVP
		short avp = 114;

		short handle = commandBuilder.beginFrame();

		// 10 + 8, then 8 for the short AVP, gives a 26-byte frame.
		short size = (short) (10 + commandBuilder.appendCommand(avp));
		size += CommandBuilder.appendShort(commandBuilder, (short) 81, (short)found);

		CommandBuilder.finishFrame(commandBuilder, size);

		//	Send and receive command if is possible
		boolean sent = FrameChannel.sendCommand(channel,commandBuilder);

		if(sent == true)
		{
			//	receive command and wait for response from reader
			ResponseReader responseReader = FrameChannel.receiveResponse(channel, handle, avp);

			//	Get status from response
			if(responseReader != null)
			{
				String status = ResponseReader.getStatus(responseReader);

				if(!status.equals("Status_OK"))
				{
					throw new RfidException(status);
				}
			}
			else
			{
				//	E090 Error receive command
				errorString = "@ CommERR[90]";
				throw new RfidException(errorString);
			}
		}
		else
		{
			//	E089 Error send command
			errorString = "@ CommERR[89]";
			throw new RfidException(errorString);
		}
	}

	/**	Set transmit Power
	 * @param transPower Power value
	 * @throws RfidException Error sending and receive command */
	public void setTransmitPower(int transPower) throws RfidException
	{
		String status;
		String errorString;

		CommandBuilder commandBuilder = new CommandBuilder();

		// Set parameter for send AVP
		short avp = 100;

		short handle = commandBuilder.beginFrame();

		// 18 + 10 for the int AVP gives 28 bytes.
		short size = (short) (commandBuilder.appendCommand(avp) + 10);
		size += CommandBuilder.appendIntValue(commandBuilder, (short) 150, transPower);

		CommandBuilder.finishFrame(commandBuilder, size);

		// Send and receive command if is possible
		boolean sent = FrameChannel.sendCommand(channel,commandBuilder);

		if(sent == true)
		{
			//	receive command and wait for response from reader
			ResponseReader responseReader = FrameChannel.receiveResponse(channel, handle, avp);

			//	Get status from response; a missing reply is a communication error
			status = responseReader == null ? "@ Communication Error" : ResponseReader.getStatus(responseReader);

			if(!status.equals("Status_OK"))
			{
				throw new RfidException(status);
			}
		}
		else
		{
			// A failed send and a missing reply share this message, while the other commands use
			// separate CommERR codes.
			errorString = "@ Communication Error";
			throw new RfidException(errorString);
		}
	}

	/** Set the RF regulation
	 * @param regulation RF regulation
	 * @throws RfidException Error sending and receive command */
	public void setRegulation(Parameter regulation) throws RfidException
	{
		String errorString;

		CommandBuilder commandBuilder = new CommandBuilder();

		// Set parameter for send AVP
		short avp = 161;

		short handle = commandBuilder.beginFrame();

		short size = (short) (commandBuilder.appendCommand(avp) + 10);
		// The regulation is sent as a short in AVP 119, the type getRegulation reads back.
		size += CommandBuilder.appendShort(commandBuilder, (short) 119, regulation.getValue());

		CommandBuilder.finishFrame(commandBuilder, size);

		//	Send and receive command if is possible
		boolean sent = FrameChannel.sendCommand(channel,commandBuilder);

		if(sent == true)
		{
			//	receive command and wait for response from reader
			ResponseReader responseReader = FrameChannel.receiveResponse(channel, handle, avp);

			//	Get status from response
			if(responseReader != null)
			{
				String status = ResponseReader.getStatus(responseReader);

				if(!status.equals("Status_OK"))
				{
					throw new RfidException(status);
				}
			}
			else
			{
				//	E239 Error receive command
				errorString = "@ CommERR[239]";
				throw new RfidException(errorString);
			}
		}
		else
		{
			//	E238 Error send command
			errorString = "@ CommERR[238]";
			throw new RfidException(errorString);
		}
	}

	/** Set a source configuration value
	 * @param source Tag source name
	 * @param id Configuration id
	 * @param value Configuration value
	 * @throws RfidException Error sending and receive command */
	public void setSourceConfiguration(String source, int id, int value) throws RfidException
	{
		String errorString;

		CommandBuilder commandBuilder = new CommandBuilder();

		// Set parameter for send AVP
		short avp = 138;

		short handle = commandBuilder.beginFrame();

		// With "Source_0": 18 + 15 + 10 + 10 = 53 bytes.
		short size = (short) (commandBuilder.appendCommand(avp) + 10);
		size += CommandBuilder.appendStringValue(commandBuilder, (short) 251, source);
		// getSourceConfiguration sends the same id AVP 106 and reads the value back from AVP 107.
		size += CommandBuilder.appendIntValue(commandBuilder, (short) 106, id);
		size += CommandBuilder.appendIntValue(commandBuilder, (short) 107, value);

		CommandBuilder.finishFrame(commandBuilder, size);

		//	Send and receive command if is possible
		boolean sent = FrameChannel.sendCommand(channel,commandBuilder);

		if(sent == true)
		{
			//	receive command and wait for response from reader
			ResponseReader responseReader = FrameChannel.receiveResponse(channel, handle, avp);

			//	Get status from response
			if(responseReader != null)
			{
				String status = ResponseReader.getStatus(responseReader);

				if(!status.equals("Status_OK"))
				{
					throw new RfidException(status);
				}
			}
			else
			{
				//	E163 Error receive command
				errorString = "@ CommERR[163]";
				throw new RfidException(errorString);
			}
		}
		else
		{
			//	E162 Error send command
			errorString = "@ CommERR[162]";
			throw new RfidException(errorString);
		}
	}

	/** Write data into a tag
	 * @param source Tag source name
	 * @param TAG Tag
	 * @param access_memory Memory bank
	 * @param offset Offset into the memory bank
	 * @param dataSize Size of data
	 * @param data Data to write
	 * @throws RfidException Error sending and receive command */
	public void writeTagData(String source, Tag TAG, short access_memory, short offset, short dataSize, byte[] data) throws RfidException
	{
		String errorString;

		CommandBuilder commandBuilder = new CommandBuilder();

		// Set parameter for send AVP
		short avp = 151;

		short handle = commandBuilder.beginFrame();

		// With "Source_0", a 12-byte EPC and 4 data bytes, the sum is 18 + 15 + 8 + 18 + 8 + 8 + 8
		// + 10 = 93.
		short size = (short) (commandBuilder.appendCommand(avp) + 10);
		size += CommandBuilder.appendStringValue(commandBuilder, (short) 251, source);
		size += CommandBuilder.appendShort(commandBuilder, (short) 15, TAG.getPc());
		size += CommandBuilder.appendBytesValue(commandBuilder, (short) 17, TAG.getEpc());

		size += CommandBuilder.appendShort(commandBuilder, (short) 113, access_memory);
		size += CommandBuilder.appendShort(commandBuilder, (short) 78, offset);
		// dataSize goes in its own AVP 80 and is not derived from data.length. Both are sent as
		// given.
		size += CommandBuilder.appendShort(commandBuilder, (short) 80, dataSize);

		size += CommandBuilder.appendBytesValue(commandBuilder, (short) 77, data);

		CommandBuilder.finishFrame(commandBuilder, size);

		//	Send and receive command if is possible
		boolean sent = FrameChannel.sendCommand(channel,commandBuilder);

		if(sent == true)
		{
			//	receive command and wait for response from reader
			ResponseReader responseReader = FrameChannel.receiveResponse(channel, handle, avp);

			//	Get status from response
			if(responseReader != null)
			{
				String status = ResponseReader.getStatus(responseReader);

				if(!status.equals("Status_OK"))
				{
					throw new RfidException(status);
				}
			}
			else
			{
				//	E195 Error receive command
				errorString = "@ CommERR[195]";
				throw new RfidException(errorString);
			}
		}
		else
		{
			//	E194 Error send command
			errorString = "@ CommERR[194]";
			throw new RfidException(errorString);
		}
	}

	/** Write data into a tag with its access password
	 * @param source Tag source name
	 * @param TAG Tag
	 * @param access_memory Memory bank
	 * @param offset Offset into the memory bank
	 * @param dataSize Size of data
	 * @param data Data to write
	 * @param password Access password
	 * @throws RfidException Error sending and receive command */
	public void writeTagData(String source, Tag TAG, short access_memory, short offset, short dataSize, byte[] data, int password) throws RfidException
	{
		String errorString;

		CommandBuilder commandBuilder = new CommandBuilder();

		// Set parameter for send AVP
		short avp = 151;

		short handle = commandBuilder.beginFrame();

		short size = (short) (commandBuilder.appendCommand(avp) + 10);
		size += CommandBuilder.appendStringValue(commandBuilder, (short) 251, source);
		size += CommandBuilder.appendShort(commandBuilder, (short) 15, TAG.getPc());
		size += CommandBuilder.appendBytesValue(commandBuilder, (short) 17, TAG.getEpc());

		size += CommandBuilder.appendShort(commandBuilder, (short) 113, access_memory);
		size += CommandBuilder.appendShort(commandBuilder, (short) 78, offset);
		size += CommandBuilder.appendShort(commandBuilder, (short) 80, dataSize);

		size += CommandBuilder.appendBytesValue(commandBuilder, (short) 77, data);

		// The only change from the overload above is this trailing password AVP, which adds 10
		// bytes.
		size += CommandBuilder.appendIntValue(commandBuilder, (short) 115, password);

		CommandBuilder.finishFrame(commandBuilder, size);

		//	Send and receive command if is possible
		boolean sent = FrameChannel.sendCommand(channel,commandBuilder);

		if(sent == true)
		{
			//	receive command and wait for response from reader
			ResponseReader responseReader = FrameChannel.receiveResponse(channel, handle, avp);

			//	Get status from response
			if(responseReader != null)
			{
				String status = ResponseReader.getStatus(responseReader);

				if(!status.equals("Status_OK"))
				{
					throw new RfidException(status);
				}
			}
			else
			{
				//	E197 Error receive command
				errorString = "@ CommERR[197]";
				throw new RfidException(errorString);
			}
		}
		else
		{
			//	E196 Error send command
			errorString = "@ CommERR[196]";
			throw new RfidException(errorString);
		}
	}

	/** Add listener for incoming event
	 * @param listener Listener for incoming event */
	public void addConnectionListener(ReadHandler listener)
	{
		// Listeners are called on whichever thread delivers the connection event.
		this.connectionListeners.add(listener);
	}

	/** Add tag event listener
	  * @param eventListener Event Listener added */
	public void addEventListener(TagEventListener eventListener)
	{
		// Registered under TagEventListener.class, the key dispatchEvent looks for.
		dispatcher.addListener(TagEventListener.class, eventListener);
	}

	/**
	 * Null events are ignored. The listeners run in registration order on the calling thread.
	 */
	public final void notifyConnectionListeners(ConnectionEvent e)
	{
		if(e!=null)
		{
			for(ReadHandler listener : this.connectionListeners)
				listener.handle(this, e);
		}
	}

	/**
	 * Null events are ignored. Listeners run on the caller's thread: InventoryTask's for
	 * continuous reads, and the startInventoryWithOptions caller for one-shot reads.
	 */
	public final void dispatchEvent(TagEvent e)
	{
		if(e!=null)
		{
			// The list holds class and listener in pairs, hence the step of 2 and the class check
			// at even indices.
			Object[] listeners = dispatcher.getListenerList();
			for (int i = 0; i < listeners.length; i+=2) {
				if (listeners[i] == TagEventListener.class) {
					((TagEventListener)listeners[i+1]).onTagsReported(e);
				}
			}
		}
	}

	/** Remove listener for incoming event
	 * @param listener Listener for incoming event */
	public void removeConnectionListener(ReadHandler listener)
	{
		this.connectionListeners.remove(listener);
	}

	public void removeEventListener(TagEventListener eventListener)
	{
		dispatcher.removeListener(TagEventListener.class, eventListener);
	}

	/**
	 * Example: a start of 1000, a current time of 1500 and a duration of 500 give true, since the
	 * delta equals the duration.
	 */
	public boolean hasTimedOut(long startTime, long timeoutDuration)
	{
		long endTime = System.currentTimeMillis();
		long delta = endTime - startTime;
		return (delta>=timeoutDuration);
	}

	/** Add a read point to a source
	 * @param source Source name
	 * @param readPoint Read point name
	 * @throws RfidException Error sending and receive command */
	public void addReadPoint(String source, String readPoint) throws RfidException
	{
		// Builds the same frame as removeReadPoint with command code 95. The reply must echo 95 in
		// its command AVP to be matched.
		String errorString;

		CommandBuilder commandBuilder = new CommandBuilder();
		// Set parameter for send AVP
		short avp = 95;

		short handle = commandBuilder.beginFrame();

		short size = (short) (commandBuilder.appendCommand(avp) + 10);
		size += CommandBuilder.appendStringValue(commandBuilder, (short) 251, source);
		size += CommandBuilder.appendStringValue(commandBuilder, (short) 34, readPoint);

		CommandBuilder.finishFrame(commandBuilder, size);

		//	Send and receive command if is possible
		boolean sent = FrameChannel.sendCommand(channel,commandBuilder);

		if(sent == true)
		{
			//	receive command and wait for response from reader
			ResponseReader responseReader = FrameChannel.receiveResponse(channel, handle, avp);

			//	Get status from response
			if(responseReader != null)
			{
				String status = ResponseReader.getStatus(responseReader);

				if(!status.equals("Status_OK"))
				{
					throw new RfidException(status);
				}
			}
			else
			{
				//	E157 Error receive command
				errorString = "@ CommERR[157]";
				throw new RfidException(errorString);
			}
		}
		else
		{
			//	E156 Error send command
			errorString = "@ CommERR[156]";
			throw new RfidException(errorString);
		}
	}

	/*
	 * Connessione Bluetooth */
	public void connectBluetooth(BluetoothSocket socket) throws RfidException
	{
		// Refuses a second connection, opens the link and creates a fresh FrameChannel. The
		// channel is registered as listener only after the link is up.
		if(connected ==true)
		{
			throw new RfidException("Already Connected");
		}

		// Crea la struttura socket per connessione Bluetooth
		connectionType = Option.BLUETOOTH;
		// connectionType is already set to BLUETOOTH and stays so if this attempt fails.
		boolean success = true;
		try
		{
			bluetoothConnection = new BluetoothConnection(socket);
			bluetoothConnection.connect();

			// Stream della socket
			bluetoothOutput = bluetoothConnection.getOutputStream();
			bluetoothInput = bluetoothConnection.getInputStream();

			channel = new FrameChannel();

			connected = true;
		}
		catch(IOException e)
		{
			success = false;
		}

		// On failure the link is closed. A close that throws RfidException or NullPointerException
		// is reported as a Bluetooth error instead of Reader Not Ready.
		if(success == false)
		{
			try
			{
				bluetoothConnection.close();
			}
			catch(RfidException | NullPointerException exc)
			{
				throw new RfidException("@ Bluetooth Communication Error");
			}
		}

		if(!success)
		{
			throw new RfidException("@ Reader Not Ready");
		}

		try {
			// TooManyListenersException from the connection becomes a Bluetooth communication
			// error.
			bluetoothConnection.addListener(channel);
		} catch (TooManyListenersException e) {
			throw new RfidException("@ Bluetooth Communication Error");
		}
	}

	/*
	 * Connessione BLE */
	public void connectBle(Context context, BluetoothDevice bl_device) throws RfidException
	{
		// Unlike the Bluetooth and VCP paths, the channel is registered before connect, so data
		// arriving during the connect already reaches it. On failure it is removed again.
		if(connected ==true)
		{
			throw new RfidException("Already Connected");
		}

		// A new BleReader is made on each call, before the type is set.
		bleConnection = new BleReader(bl_device, context);

		connectionType = Option.BLE;
		boolean success = true;
		try
		{
			channel = new FrameChannel();

			bleConnection.addListener(channel);
			bleConnection.connect();

			connected = true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			success = false;
		}

		if(success == false)
		{
			try
			{
				bleConnection.disconnect();
				bleConnection.removeListener(channel);
			}
			catch(RfidException | NullPointerException exc)
			{
				bleConnection.removeListener(channel);
				throw new RfidException("@ BLE Communication Error");
			}
		}

		if(!success)
		{
			// Removed again here so the failed link holds no reference to the channel.
			bleConnection.removeListener(channel);
			throw new RfidException("@ Reader Not Ready");
		}
	}

	/**
	 * Opens the port with its own defaults, then creates the channel and registers it.
	 */
	public void connectVcp(VCPSerialPort comPort) throws RfidException
	{
		if(connected == true)
		{
			throw new RfidException("Already Connected");
		}

		// Apre l'indirizzo COM di connessione del dispositivo
		vcpPort = comPort;
		connectionType = Option.VCP;

		boolean success = true;
		try
		{
			comPort.connect();

			channel = new FrameChannel();

			connected = true;
		}
		catch (IOException e)
		{
			success = false;
			e.printStackTrace();
		}

		if(success == false)
		{
			try
			{
				vcpPort.close();
			}
			catch(RfidException | NullPointerException exc)
			{
				throw new RfidException("@ VCP Communication Error");
			}
		}

		if(!success)
		{
			throw new RfidException("@ Reader Not Ready");
		}

		try {
			vcpPort.addEventListener(channel);
		} catch (TooManyListenersException e) {
			throw new RfidException("@ VCP Communication Error");
		}
	}

	/**
	 * Works like connectVcp, but opens the port with the given serial settings.
	 */
	public void connectVcpWithParams(VCPSerialPort comPort, int baudRate, int dataBits, int parity, int stopBits) throws RfidException
	{
		if(connected == true)
		{
			throw new RfidException("Already Connected");
		}

		// Apre l'indirizzo COM di connessione del dispositivo
		vcpPort = comPort;
		connectionType = Option.VCP;

		boolean success = true;
		try
		{
			comPort.connect(baudRate, dataBits, stopBits, parity);

			channel = new FrameChannel();

			connected = true;
		}
		catch (IOException e)
		{
			success = false;
			e.printStackTrace();
		}

		if(success == false)
		{
			try
			{
				vcpPort.close();
			}
			catch(RfidException | NullPointerException exc)
			{
				throw new RfidException("@ VCP Communication Error");
			}
		}

		if(!success)
		{
			throw new RfidException("@ Reader Not Ready");
		}

		try {
			vcpPort.addEventListener(channel);
		} catch (TooManyListenersException e) {
			throw new RfidException("@ VCP Communication Error");
		}
	}

	/**
	 * Does nothing when not connected. Each branch stops the inventory, waits up to ten naps of
	 * 100 ms for the inventory thread to end and interrupts it if it is still alive.
	 */
	public void disconnect() throws RfidException
	{
		if(connected == true) {
			Option type = connectionType;

			// Connessione USB
			if(type == Option.USB){
				stopInventory();
				int iterations = 10;
				while(iterations>0)
				{
					try
					{
						if(inventoryThread.isAlive())
						{
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
							}
							iterations--;
						}
						else
						{
							break;
						}
					}
					catch(NullPointerException e)
					{
						break;
					}
				}
				if(iterations==0)
				{
					if(inventoryThread!=null)
						inventoryThread.interrupt();
				}
				// this connection type cannot be closed here
				throw new NullPointerException();
			}

			// Connessione bluetooth
			if(type == Option.BLUETOOTH){
				// A timeout in stopInventory throws, which ends disconnect before the link is
				// closed.
				stopInventory();
				int iterations = 10;
				while(iterations>0)
				{
					try
					{
						if(inventoryThread.isAlive())
						{
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
							}
							iterations--;
						}
						else
						{
							break;
						}
					}
					catch(NullPointerException e)
					{
						// inventoryThread is null when no continuous inventory was ever started,
						// so there is nothing to wait for.
						break;
					}
				}
				if(iterations==0)
				{
					if(inventoryThread!=null)
						inventoryThread.interrupt();
				}
				// The Bluetooth branch detaches the channel and closes the link, then clears
				// connected.
				bluetoothConnection.removeListener(channel);
				bluetoothConnection.close();
				connected = false;
			}

			// Connessione BLE
			if(connectionType == Option.BLE){
				stopInventory();
				int iterations = 10;
				while(iterations>0)
				{
					try
					{
						if(inventoryThread.isAlive())
						{
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
							}
							iterations--;
						}
						else
						{
							break;
						}
					}
					catch(NullPointerException e)
					{
						break;
					}
				}
				if(iterations==0)
				{
					if(inventoryThread!=null)
						inventoryThread.interrupt();
				}
				bleConnection.disconnect();
				bleConnection.removeListener(channel);
				connected = false;
			}

			// Connessione VCP (COM)
			if(connectionType == Option.VCP){
				stopInventory();
				int iterations = 10;
				while(iterations>0)
				{
					try
					{
						if(inventoryThread.isAlive())
						{
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
							}
							iterations--;
						}
						else
						{
							break;
						}
					}
					catch(NullPointerException e)
					{
						break;
					}
				}
				Log.d(RfidReader.class.getSimpleName(),"Dopo il loop");
				if(iterations==0)
				{
					if(inventoryThread != null)
						inventoryThread.interrupt();
				}

				vcpPort.removeEventListener(channel);
				vcpPort.close();

				connected = false;
			}
		}
	}

	/** Start read tags
	 * @param source Tag source name
	 * @param selectionMask Selection mask for select tags
	 * @param maskLen Selection mask length
	 * @param offset Selection mask offset
	 * @param options Inventory options
	 * @return false if an inventory is already running or the options are not valid */
	public boolean startInventory(String source, byte[] selectionMask, short maskLen, short offset, short options) throws RfidException
	{
		// Uses ReadOptions.defaults(), whose mode decides whether the tag-operation AVPs are
		// added.
		return startInventoryWithOptions(source, selectionMask, maskLen, offset, options, ReadOptions.defaults());
	}

	/** Start read tags
	 * @param source Tag source name
	 * @param selectionMask Selection mask for select tags
	 * @param maskLen Selection mask length
	 * @param offset Selection mask offset
	 * @param options Inventory options
	 * @param readOptions Tag operation performed on each tag
	 * @return false if an inventory is already running or the options are not valid */
	public boolean startInventoryWithOptions(String source, byte[] selectionMask, short maskLen, short offset, short options, ReadOptions readOptions) throws RfidException
	{
		// Sends inventory command 19, then either parses the one-shot reply at once or hands the
		// stream to an InventoryTask thread. Bits 1 and 2 choose continuous reading. Bit 3 needs
		// bit 1, bit 2 needs bit 1 and bit 5 needs both; otherwise false is returned without
		// sending.
		ArrayList<TagRecord> dataArray;
		synchronized(stateLock)
		{
			if(inventoryActive)
			{
				return false;
			}
		}

		dataArray = new ArrayList<TagRecord>();

		CommandBuilder commandBuilder = new CommandBuilder();
		// The handle is allocated before the option checks, so a rejected call still uses up one
		// handle value.
		short handle = commandBuilder.beginFrame();

		// Clear the 0x0E00 bits on readers without the WP_1170E13 / WP_1170X05 capability
		if(!Reader.getInstance().hasFlag(ReaderModel.WP_1170E13.getMask() | ReaderModel.WP_1170X05.getMask()))
		{
			options = (short) (options & ~FLAG_MASK_CR);
		}

		//	Calcola i flag tramite una maschera (BYTEn = bit n)
		boolean BYTE0 = false;
		boolean BYTE1 = false;
		boolean BYTE2 = false;
		boolean BYTE3 = false;
		boolean BYTE4 = false;
		boolean BYTE5 = false;
		boolean BYTE6 = false;
		boolean BYTE8 = false;
		boolean BYTE13 = false;
		boolean BYTE14 = false;

		if((options & 0x0001)==0x0001)
			BYTE0 = true;

		if((options & 0x0002)==0x0002)
			BYTE1 = true;

		if((options & 0x0004)==0x0004)
			BYTE2 = true;

		if((options & 0x0008)==0x0008)
			BYTE3 = true;

		if((options & 0x0010)==0x0010)
			BYTE4 = true;

		if((options & 0x0020)==0x0020)
			BYTE5 = true;

		if((options & 0x0040)==0x0040)
			BYTE6 = true;

		if((options & 0x0100)==0x0100)
			BYTE8 = true;

		if((options & 0x2000)==0x2000)
			BYTE13 = true;

		if((options & 0x4000)==0x4000)
			BYTE14 = true;

		if(BYTE3 && !BYTE1)
		{
			return false;
		}

		if(BYTE2 && !BYTE1)
		{
			return false;
		}

		if(BYTE5 && (!BYTE2 || !BYTE1))
		{
			return false;
		}

		// Set before sending, so bare AVPs that arrive right after the command go to this handle.
		FrameChannel.setHandle(channel, handle);

		// Set parameter for send AVP
		short avp = 19;

		short size = (short) (10 + commandBuilder.appendCommand(avp));
		size += CommandBuilder.appendStringValue(commandBuilder, (short) 251, source);
		size += CommandBuilder.appendShort(commandBuilder, (short) 80, maskLen);
		size += CommandBuilder.appendBytesValue(commandBuilder, (short) 17, selectionMask);
		size += CommandBuilder.appendShort(commandBuilder, (short) 78, offset);
		// Unlike readTags, the options are sent without FLAG_MASK, bits 1, 2 and 5 included.
		size += CommandBuilder.appendShort(commandBuilder, (short) 103, options);

		if(readOptions.getMode() != ReadOptions.ReadMode.NONE)
		{
			// A second options AVP with value 1 comes before the tag-operation AVPs.
			size += CommandBuilder.appendShort(commandBuilder, (short) 103, (short)0x1);
			size += CommandBuilder.appendBytesValue(commandBuilder, (short) 121, new byte[]{(byte)readOptions.getMode().getCode()});
			size += CommandBuilder.appendShort(commandBuilder, (short) 113, (short)readOptions.getBank().getId());
			size += CommandBuilder.appendShort(commandBuilder, (short) 78, readOptions.getPointer());
			// G2READ sends count * 2, so a count of 4 gives 8. Other modes send the length of the
			// data to write.
			size += CommandBuilder.appendShort(commandBuilder, (short) 80, (short)(readOptions.getMode() == ReadOptions.ReadMode.G2READ ? readOptions.getCount() * 2 : readOptions.getData().length));
			if(readOptions.getMode() == ReadOptions.ReadMode.G2WRITE) size += CommandBuilder.appendBytesValue(commandBuilder, (short) 77, readOptions.getData());
			// A timeout of 0 leaves the AVP out.
			if(readOptions.getTimeout() != 0) size += CommandBuilder.appendIntValue(commandBuilder, (short) 115, readOptions.getTimeout());
		}

		CommandBuilder.finishFrame(commandBuilder, size);

		// Send and receive command if is possible
		boolean sent = FrameChannel.sendCommand(channel, commandBuilder);

		if(sent == true)
		{
			//	receive command and wait for response from reader
			ResponseReader responseReader = FrameChannel.receiveResponse(channel, handle, avp);

			if(responseReader == null)
			{
				String errorString = "@ CommERR[141]";
				throw new RfidException(errorString);
			}

			// With neither bit 1 nor bit 2, the reply already holds every tag and its status, and
			// nothing runs in the background.
			if(BYTE2 == false && BYTE1 == false)
			{
				// Lettura singola: i tag sono nella risposta
				try {
					ArrayList<Tag> response = ResponseReader.parseTags(responseReader, getSource(source), BYTE3, BYTE0, BYTE4, BYTE6, BYTE8, BYTE13, BYTE14, readOptions);

					int len = response.size();

					if(len > 0)
					{
						for(int x= 0; x < len; x++)
						{
							Tag tag = response.remove(0);
							// Records built here use BANK_3 and the current time for every tag,
							// not the bank and time parsed from the reply.
							TagRecord rs = new TagRecord(tag.getEpc(), source, tag.getPc(), MemoryBank.BANK_3, Calendar.getInstance().getTime(), tag.getChannel(), tag.getUserData(), tag.requireReadPoint(), tag.getUserOffset(), tag.getUserLength(), tag.getUserBytes());
							dataArray.add(rs);
						}
					}

					TagEvent tagEvent = dataArray.isEmpty() ? null : new TagEvent(dataArray);
					dispatchEvent(tagEvent);
					dataArray.clear();
					return true;
				}
				catch (RfidException e) {
					// Rewrapping with toString prefixes the message with the exception's class
					// name.
					throw new RfidException(e.toString());
				}
			}

			// Lettura continua su thread dedicato
			InventoryTask task = new InventoryTask(this, getSource(source), handle, BYTE1, BYTE0, BYTE4, BYTE3, BYTE6, BYTE8, BYTE13, BYTE14, readOptions);
			// The continuous read runs on its own thread. stopInventory and disconnect act on
			// inventoryThread and inventoryActive. The flag is set before the thread starts, so a
			// task that ends at once still clears it.
			inventoryThread = new Thread(task);
			inventoryThread.setName("ThreadInventoryListener");
			synchronized(stateLock)
			{
				inventoryActive = true;
				inventoryThread.start();
				return true;
			}
		}
		else
		{
			String errorString = "@ CommERR[140]";
			throw new RfidException(errorString);
		}
	}

	/** Abort the inventory and wait for the reader confirmation
	 * @param timeout Time without data after which the wait stops
	 * @return false if the wait timed out */
	public boolean abortAndWait(long timeout) throws RfidException
	{
		// Replaces the channel listener with a SequenceDetector, writes the abort byte, then spins
		// until the detector sees the end sequence or no data has come for timeout ms. Each chunk
		// restarts the timer, so a reader that keeps sending holds the loop open. On both outcomes
		// a fresh FrameChannel is installed, which drops queued replies and restarts handles at 0.
		SequenceDetector detector = new SequenceDetector(this);
		Option type = connectionType;
		boolean success = true;

		try {
			if(type == Option.BLUETOOTH)
			{
				bluetoothConnection.removeListener(channel);	//	unset listener FrameChannel
				bluetoothConnection.addListener(detector);		//	set listener for abort
				// The abort byte is written straight to the Bluetooth stream, bypassing
				// writeCommand.
				bluetoothConnection.getOutputStream().write(ReaderCommand.ABORT.getCode());	//	abort trigger
			}
			else if(type == Option.USB)
			{
				// abort is not available on this connection type
				throw new NullPointerException();
			}
			else if(type == Option.VCP)
			{
				vcpPort.removeEventListener(channel);
				vcpPort.addEventListener(detector);
				vcpPort.write(new byte[] { ReaderCommand.ABORT.getCode() });
			}
			else if(type == Option.BLE)
			{
				bleConnection.removeListener(channel);			//	unset listener FrameChannel
				bleConnection.addListener(detector);			//	set listener for abort
				bleConnection.write(new byte[] { ReaderCommand.ABORT.getCode() });	//	abort trigger
			}

			long startTime = System.currentTimeMillis();

			while(true)
			{
				if(hasTimedOut(startTime, timeout))
				{
					success = false;
					break;
				}

				if(detector.isPatternFound())
					break;

				// Busy wait: yield only lets other threads run, with no sleep between checks.
				Thread.yield();

				if(detector.consumeSignal())
				{
					// dati ancora in arrivo: riparte il timeout
					startTime = System.currentTimeMillis();
				}
			}

			// In ogni caso
			channel = new FrameChannel();

			// The new channel takes the detector's place as listener on the same link.
			if(type == Option.BLUETOOTH)
			{
				bluetoothConnection.removeListener(detector);
				bluetoothConnection.addListener(channel);
			}
			else if(type == Option.VCP)
			{
				vcpPort.removeEventListener(detector);
				vcpPort.addEventListener(channel);
			}
			else if(type == Option.BLE)
			{
				bleConnection.removeListener(detector);
				bleConnection.addListener(channel);
			}

			// inventoryActive is not changed here. In this code only InventoryTask.run clears it.
			return success;
		}
		catch (TooManyListenersException e)
		{
			throw new RfidException("Cannot listen for abort");
		}
		catch(IOException e)
		{
			throw new RfidException("Cannot send abort");
		}
	}

	/** Get the air link profile
	 * @return air link profile
	 * @throws RfidException Error sending and receive command */
	public Opcode getAirLink() throws RfidException
	{
		// Sends command 129 alone as an 18-byte frame and reads AVP 81, then the status. The reads
		// must follow the reply's order, since each one moves the position.
		short avp = 129;
		String errorString;

		CommandBuilder commandBuilder = new CommandBuilder();
		short handle = commandBuilder.beginFrame();

		short size = (short) (commandBuilder.appendCommand(avp) + 10);

		CommandBuilder.finishFrame(commandBuilder, size);

		//	Send and receive command if is possible
		boolean sent = FrameChannel.sendCommand(channel,commandBuilder);

		if(sent == true)
		{
			//	receive command and wait for response from reader
			ResponseReader responseReader = FrameChannel.receiveResponse(channel, handle, avp);

			//	Get response from device
			short profile;
			String status;

			if(responseReader != null)
			{
				try {
					// The profile AVP comes before the status in this reply.
					profile = ResponseReader.readShort(responseReader, (short) 81);
					status = ResponseReader.getStatus(responseReader);
				} catch (RfidException e) {
					throw new RfidException(e.toString());
				}

				// Check status
				if(!status.equals("Status_OK"))
				{
					throw new RfidException(status);
				}
			}
			else
			{
				//	E072 Error receive command
				errorString = "@ CommERR[72]";
				throw new RfidException(errorString);
			}

			// Code 9 and any unknown code give DSB_ASK_FM0_TX10RX40.
			switch(profile)
			{
				case 1:
					return Opcode.DSB_ASK_FM0_TX10RX40;
				case 2:
					return Opcode.DSB_ASK_FM0_TX40RX40;
				case 3:
					return Opcode.DSB_ASK_FM0_TX40RX160;
				case 4:
					return Opcode.DSB_ASK_FM0_TX160RX400;
				case 5:
					return Opcode.DSB_ASK_M2_TX40RX160;
				case 6:
					return Opcode.PR_ASK_M4_TX40RX250;
				case 7:
					return Opcode.PR_ASK_M4_TX40RX300;
				case 8:
					return Opcode.PR_ASK_M2_TX40RX250;
				case 10:
					return Opcode.DSB_ASK_M4_TX40RX256;
				case 11:
					return Opcode.PR_ASK_M4_TX40RX320;
				case 12:
					return Opcode.PR_ASK_FM0_TX40RX640;
				case 13:
					return Opcode.PR_ASK_M4_TX80RX320;
				case 14:
					return Opcode.PR_ASK_M4_TX40RX256;
				case 15:
					return Opcode.DSB_ASK_M8_TX40RX256;
				case 16:
					return Opcode.PR_ASK_M2_TX133RX640;
				case 17:
					return Opcode.PR_ASK_M2_TX50RX320;
				case 18:
					return Opcode.PR_ASK_M4_TX50RX320;
				case 19:
					return Opcode.PR_ASK_M4_TX50RX250;
				case 20:
					return Opcode.PR_ASK_FM0_TX133RX640;
				case 21:
					return Opcode.PR_ASK_M2_TX66RX320;
				case 22:
					return Opcode.PR_ASK_M8_TX50RX160;
				case 23:
					return Opcode.PR_ASK_M4_TX133RX640;
				case 24:
					return Opcode.DSB_ASK_FM0_TX160RX640;
				case 25:
					return Opcode.DSB_ASK_M2_TX160RX640;
				case 26:
					return Opcode.PR_ASK_FM0_TX66RX426;
				default:
					return Opcode.DSB_ASK_FM0_TX10RX40;
			}
		}
		else
		{
			//	E071 Error send command
			errorString = "@ CommERR[71]";
			throw new RfidException(errorString);
		}
	}

	/** Get current firmware version
	 * @return firmware version
	 * @throws RfidException Error sending and receive command */
	public String getFirmwareVersion() throws RfidException
	{
		short avp = 124;
		String errorString;

		CommandBuilder commandBuilder = new CommandBuilder();
		short handle = commandBuilder.beginFrame();

		short size = (short) (commandBuilder.appendCommand(avp) + 10);

		CommandBuilder.finishFrame(commandBuilder, size);

		//	Send and receive command if is possible
		boolean sent = FrameChannel.sendCommand(channel,commandBuilder);

		if(sent == true)
		{
			//	receive command and wait for response from reader
			ResponseReader responseReader = FrameChannel.receiveResponse(channel, handle, avp);

			//	Get response from device
			String ret;
			String status;

			if(responseReader != null)
			{
				try {
					// maxLength 200 includes the terminator, so at most 199 characters are
					// accepted.
					ret = ResponseReader.readString(responseReader, (short) 92, 200);
					status = ResponseReader.getStatus(responseReader);
				} catch (RfidException e) {
					throw new RfidException(e.toString());
				}

				// Check status
				if(!status.equals("Status_OK"))
				{
					throw new RfidException(status);
				}
				return ret;
			}
			else
			{
				//	E058 Error receive command
				errorString = "@ CommERR[58]";
				throw new RfidException(errorString);
			}
		}
		else
		{
			//	E057 Error send command
			errorString = "@ CommERR[57]";
			throw new RfidException(errorString);
		}
	}

	/** Get the transmit power
	 * @return power
	 * @throws RfidException Error sending and receive command */
	public int getPower() throws RfidException
	{
		short avp = 115;
		String errorString;

		CommandBuilder commandBuilder = new CommandBuilder();
		short handle = commandBuilder.beginFrame();

		short size = (short) (commandBuilder.appendCommand(avp) + 10);

		CommandBuilder.finishFrame(commandBuilder, size);

		//	Send and receive command if is possible
		boolean sent = FrameChannel.sendCommand(channel,commandBuilder);

		if(sent == true)
		{
			//	receive command and wait for response from reader
			ResponseReader responseReader = FrameChannel.receiveResponse(channel, handle, avp);

			//	Get response from device
			int ret;
			String status;

			if(responseReader != null)
			{
				try {
					// The power comes back as a 4-byte int in AVP 82, while setTransmitPower sends
					// it in AVP 150.
					ret = ResponseReader.readInt(responseReader, (short) 82);
					status = ResponseReader.getStatus(responseReader);
				} catch (RfidException e) {
					throw new RfidException(e.toString());
				}

				// Check status
				if(!status.equals("Status_OK"))
				{
					throw new RfidException(status);
				}
				return ret;
			}
			else
			{
				//	E063 Error receive command
				errorString = "@ CommERR[63]";
				throw new RfidException(errorString);
			}
		}
		else
		{
			//	E062 Error send command
			errorString = "@ CommERR[62]";
			throw new RfidException(errorString);
		}
	}

	/** Get the RF regulation
	 * @return RF regulation
	 * @throws RfidException Error sending and receive command */
	public Parameter getRegulation() throws RfidException
	{
		short avp = 162;
		String errorString;

		CommandBuilder commandBuilder = new CommandBuilder();
		short handle = commandBuilder.beginFrame();

		short size = (short) (commandBuilder.appendCommand(avp) + 10);

		CommandBuilder.finishFrame(commandBuilder, size);

		//	Send and receive command if is possible
		boolean sent = FrameChannel.sendCommand(channel, commandBuilder);

		if(sent == true)
		{
			//	receive command and wait for response from reader
			ResponseReader responseReader = FrameChannel.receiveResponse(channel, handle, avp);

			//	Get response from device
			String status;
			short retValue;

			if(responseReader != null)
			{
				try {
					retValue = ResponseReader.readShort(responseReader, (short) 119);
					status = ResponseReader.getStatus(responseReader);
				} catch (RfidException e) {
					throw new RfidException(e.toString());
				}

				// Check status
				if(!status.equals("Status_OK"))
				{
					throw new RfidException(status);
				}

				// The raw short from AVP 119 is wrapped as is, the same value setRegulation sends.
				return new Parameter(retValue);
			}
			else
			{
				//	E237 Error receive command
				errorString = "@ CommERR[237]";
				throw new RfidException(errorString);
			}
		}
		else
		{
			//	E236 Error send command
			errorString = "@ CommERR[236]";
			throw new RfidException(errorString);
		}
	}

	/** Tell whether a source has a read point (1 if it has)
	 * @param source Tag source name
	 * @param readPoint Read point name
	 * @throws RfidException Error sending and receive command */
	public short getReadPointPresence(String source, String readPoint) throws RfidException
	{
		String errorString;

		CommandBuilder commandBuilder = new CommandBuilder();
		// Set parameter for send AVP
		short avp = 120;

		short handle = commandBuilder.beginFrame();

		short size = (short) (commandBuilder.appendCommand(avp) + 10);
		// The read point comes before the source here, the reverse of addReadPoint's order.
		size += CommandBuilder.appendStringValue(commandBuilder, (short) 34, readPoint);
		size += CommandBuilder.appendStringValue(commandBuilder, (short) 251, source);

		CommandBuilder.finishFrame(commandBuilder, size);

		//	Send and receive command if is possible
		boolean sent = FrameChannel.sendCommand(channel,commandBuilder);

		if(sent == true)
		{
			//	receive command and wait for response from reader
			ResponseReader responseReader = FrameChannel.receiveResponse(channel, handle, avp);

			if(responseReader != null)
			{
				String status;
				short value;

				try {
					// Value AVP 87 is read before the status, as the reply orders them.
					value = ResponseReader.readShort(responseReader, (short) 87);
					status = ResponseReader.getStatus(responseReader);
				} catch (RfidException e) {
					throw new RfidException(e.toString());
				}

				if(!status.equals("Status_OK"))
				{
					throw new RfidException(status);
				}

				return value;
			}
			else
			{
				//	E161 Error receive command
				errorString = "@ CommERR[161]";
				throw new RfidException(errorString);
			}
		}
		else
		{
			//	E160 Error send command
			errorString = "@ CommERR[160]";
			throw new RfidException(errorString);
		}
	}

	/** Get a read point's antenna status
	 * @param readPoint Read point name
	 * @return antenna status
	 * @throws RfidException Error sending and receive command */
	public LockTarget getReadPointStatus(String readPoint) throws RfidException
	{
		short avp = 118;
		String errorString;

		CommandBuilder commandBuilder = new CommandBuilder();
		short handle = commandBuilder.beginFrame();

		short size = (short) (commandBuilder.appendCommand(avp) + 10);
		size += CommandBuilder.appendStringValue(commandBuilder, (short) 34, readPoint);

		CommandBuilder.finishFrame(commandBuilder, size);

		//	Send and receive command if is possible
		boolean sent = FrameChannel.sendCommand(channel,commandBuilder);

		if(sent == true)
		{
			//	receive command and wait for response from reader
			ResponseReader responseReader = FrameChannel.receiveResponse(channel, handle, avp);

			if(responseReader != null)
			{
				String status;
				int iRet;

				try {
					iRet = ResponseReader.readInt(responseReader, (short) 86);
					status = ResponseReader.getStatus(responseReader);
				} catch (RfidException e) {
					throw new RfidException(e.toString());
				}

				if(!status.equals("Status_OK"))
				{
					throw new RfidException(status);
				}

				// Codes other than 0, 1 and 2 also give GOOD.
				switch(iRet)
				{
					case 0:
						return LockTarget.GOOD;
					case 1:
						return LockTarget.POOR;
					case 2:
						return LockTarget.STATE_2;
					default:
						return LockTarget.GOOD;
				}
			}
			else
			{
				//	E096 Error receive command
				errorString = "@ CommERR[96]";
				throw new RfidException(errorString);
			}
		}
		else
		{
			//	E095 Error send command
			errorString = "@ CommERR[95]";
			throw new RfidException(errorString);
		}
	}

	/** Get reader identity
	 * @return reader identity
	 * @throws RfidException Error sending and receive command */
	public ReaderIdentity getReaderIdentity() throws RfidException
	{
		short avp = 158;
		String errorString;

		CommandBuilder commandBuilder = new CommandBuilder();
		short handle = commandBuilder.beginFrame();

		short size = (short) (commandBuilder.appendCommand(avp) + 10);

		CommandBuilder.finishFrame(commandBuilder, size);

		// Send and receive command if is possible
		boolean sent = FrameChannel.sendCommand(channel, commandBuilder);

		if(sent == true)
		{
			//	receive command and wait for response from reader
			ResponseReader responseReader = FrameChannel.receiveResponse(channel, handle, avp);

			//	Get response from device
			ReaderIdentity ret;
			String status;
			String[] chunks;

			if(responseReader != null)
			{
				try {
					// Split on single spaces: "A B C" gives chunks A, B and C, of which only the
					// first two are used.
					chunks = ResponseReader.readString(responseReader, (short) 118, 256).split(" ");
					status = ResponseReader.getStatus(responseReader);

					if(chunks.length < 2)
					{
						//	E061 Error receive command
						errorString = "@ CommERR[61]";
						// Thrown inside the try, this is caught below and rethrown with toString,
						// so the message gains the exception class name.
						throw new RfidException(errorString);
					}

					ret = new ReaderIdentity(chunks[0], chunks[1]);
				} catch (RfidException e) {
					throw new RfidException(e.toString());
				}

				if(!status.equals("Status_OK"))
				{
					throw new RfidException(status);
				}

				return ret;
			}
			else
			{
				//	E060 Error receive command
				errorString = "@ CommERR[60]";
				throw new RfidException(errorString);
			}
		}
		else
		{
			//	E059 Error send command
			errorString = "@ CommERR[59]";
			throw new RfidException(errorString);
		}
	}

	/** Get tag source
	 * @param source Tag source name
	 * @return tag source
	 * @throws RfidException Invalid source name */
	public TagHandle getSource(String source) throws RfidException
	{
		// Exact, case-sensitive match against the four fixed names. The same TagHandle object is
		// returned each time.
		if(source.equals("Source_0"))
		{
			return sources[0];
		}

		if(source.equals("Source_1"))
		{
			return sources[1];
		}

		if(source.equals("Source_2"))
		{
			return sources[2];
		}

		if(source.equals("Source_3"))
		{
			return sources[3];
		}
		else
		{
			throw new RfidException("@ Invalid Source Name");
		}
	}

	/** Get a source configuration value
	 * @param source Tag source name
	 * @param id Configuration id
	 * @throws RfidException Error sending and receive command */
	public int getSourceConfiguration(String source, int id) throws RfidException
	{
		String errorString;

		CommandBuilder commandBuilder = new CommandBuilder();

		// Set parameter for send AVP
		short avp = 139;

		short handle = commandBuilder.beginFrame();

		// With "Source_0": 18 + 15 + 10 = 43 bytes.
		short size = (short) (commandBuilder.appendCommand(avp) + 10);
		size += CommandBuilder.appendStringValue(commandBuilder, (short) 251, source);
		size += CommandBuilder.appendIntValue(commandBuilder, (short) 106, id);

		CommandBuilder.finishFrame(commandBuilder, size);

		//	Send and receive command if is possible
		boolean sent = FrameChannel.sendCommand(channel,commandBuilder);

		if(sent == true)
		{
			//	receive command and wait for response from reader
			ResponseReader responseReader = FrameChannel.receiveResponse(channel, handle, avp);

			if(responseReader != null)
			{
				String status;
				int iLimit;

				try {
					iLimit = ResponseReader.readInt(responseReader, (short) 107);
					status = ResponseReader.getStatus(responseReader);
				} catch (RfidException e) {
					throw new RfidException(e.toString());
				}

				if(!status.equals("Status_OK"))
				{
					throw new RfidException(status);
				}

				return iLimit;
			}
			else
			{
				//	E165 Error receive command
				errorString = "@ CommERR[165]";
				throw new RfidException(errorString);
			}
		}
		else
		{
			//	E164 Error send command
			errorString = "@ CommERR[164]";
			throw new RfidException(errorString);
		}
	}

	/** Stop the running inventory and wait until it has ended */
	public void stopInventory() throws RfidException
	{
		// Sends the abort byte when an inventory is running, then waits for InventoryTask to clear
		// inventoryActive, checking every millisecond. After 10 s it feeds the 8-byte Status_OK
		// sequence into the channel as if the reader had sent it. parseIncoming queues it under
		// currentHandle. If the task is between tags, the source-name or EPC read fails on it,
		// state 6 reads Status_OK and the task ends.
		CommandBuilder commandBuilder;
		synchronized(stateLock)
		{
			if(inventoryActive)
			{
				commandBuilder = new CommandBuilder();
				commandBuilder.setCommand(ReaderCommand.ABORT);
				// Sent while holding stateLock, so the task cannot clear inventoryActive between
				// the check and the send.
				boolean sent = FrameChannel.sendCommand(channel, commandBuilder);

				if(sent == false)
				{
					throw new RfidException("Cannot send abort!");
				}
			}
		}

		boolean active;
		synchronized(stateLock)
		{
			active = inventoryActive;
		}

		long start = System.currentTimeMillis();
		boolean timedout = false;
		while(active){
			// The injection happens once. Later passes only keep polling the flag.
			if ( timedout == false && System.currentTimeMillis() - start > 10000 ){
				// dopo 10 s inietta la sequenza di fine inventario
				byte[] cmd = {0, 0, 0, 8, 0, 2, 0, 0};
				if(connectionType.equals(Option.BLUETOOTH))
					channel.onBluetoothData(new BluetoothDataEvent(this,cmd));
				if(connectionType.equals(Option.VCP))
					channel.onDataEvent(new VCPSerialPortEvent(this,cmd));
				if(connectionType.equals(Option.BLE))
					channel.onDataReceived(new ConnectionEvent(this,cmd));
				if(connectionType.equals(Option.USB))
					channel.onRawData(new RawDataEvent(this, cmd));

				timedout = true;
			}
			try {Thread.sleep(1);} catch (InterruptedException e) {}
			synchronized (stateLock)
			{
				active = inventoryActive;
			}
		}

		// The timeout is reported even when the injected sequence let the inventory end.
		if(timedout)
			throw new RfidException("Communication error: timeout.");
	}

	/** Read tags single shoot
	 * @param source Tag source name
	 * @param selectionMask Selection mask for select tags
	 * @param maskLen Selection mask length
	 * @param maskPos Selection mask offset
	 * @param options Inventory options
	 * @return tags read, or null if none
	 * @throws RfidException Error sending and receive command */
	public Tag[] readTags(String source, byte[] selectionMask, short maskLen, short maskPos, short options) throws RfidException
	{
		return this.readTags(source, selectionMask, maskLen, maskPos, options, ReadOptions.defaults());
	}

	/**
	 * One-shot read: only the FLAG_MASK bits are sent, a single reply is awaited and parsed with
	 * parseTagList, and no inventory state is touched. Returns null rather than an empty array
	 * when no tag was read.
	 */
	public Tag[] readTags(String source, byte[] selectionMask, short maskLen, short maskPos, short options, ReadOptions readOptions) throws RfidException
	{
		CommandBuilder commandBuilder = new CommandBuilder();

		//	Calcola i flag tramite una maschera (BYTEn = bit n)
		boolean BYTE0 = false;
		boolean BYTE3 = false;
		boolean BYTE4 = false;
		boolean BYTE6 = false;
		boolean BYTE8 = false;
		boolean BYTE13 = false;
		boolean BYTE14 = false;

		if((options & 0x0001)==0x0001)
			BYTE0 = true;

		if((options & 0x0008)==0x0008)
			BYTE3 = true;

		if((options & 0x0010)==0x0010)
			BYTE4 = true;

		if((options & 0x0040)==0x0040)
			BYTE6 = true;

		if((options & 0x0100)==0x0100)
			BYTE8 = true;

		if((options & 0x2000)==0x2000)
			BYTE13 = true;

		if((options & 0x4000)==0x4000)
			BYTE14 = true;

		// Only the supported option bits are sent
		short sentOptions = (short) (options & FLAG_MASK);

		if(!Reader.getInstance().hasFlag(ReaderModel.WP_1170E13.getMask() | ReaderModel.WP_1170X05.getMask()))
		{
			sentOptions = (short) (sentOptions & ~FLAG_MASK_CR);
		}

		short avp = 19;

		short handle = commandBuilder.beginFrame();

		short size = (short) (10 + commandBuilder.appendCommand(avp));
		size += CommandBuilder.appendStringValue(commandBuilder, (short) 251, source);
		size += CommandBuilder.appendShort(commandBuilder, (short) 80, maskLen);
		size += CommandBuilder.appendBytesValue(commandBuilder, (short) 17, selectionMask);
		size += CommandBuilder.appendShort(commandBuilder, (short) 78, maskPos);
		size += CommandBuilder.appendShort(commandBuilder, (short) 103, sentOptions);

		if(readOptions.getMode() != ReadOptions.ReadMode.NONE)
		{
			size += CommandBuilder.appendShort(commandBuilder, (short) 103, (short)0x1);
			size += CommandBuilder.appendBytesValue(commandBuilder, (short) 121, new byte[]{(byte)readOptions.getMode().getCode()});
			size += CommandBuilder.appendShort(commandBuilder, (short) 113, (short)readOptions.getBank().getId());
			size += CommandBuilder.appendShort(commandBuilder, (short) 78, readOptions.getPointer());
			size += CommandBuilder.appendShort(commandBuilder, (short) 80, (short)(readOptions.getMode() == ReadOptions.ReadMode.G2READ ? readOptions.getCount() * 2 : readOptions.getData().length));
			if(readOptions.getMode() == ReadOptions.ReadMode.G2WRITE) size += CommandBuilder.appendBytesValue(commandBuilder, (short) 77, readOptions.getData());
			if(readOptions.getTimeout() != 0) size += CommandBuilder.appendIntValue(commandBuilder, (short) 115, readOptions.getTimeout());
		}

		CommandBuilder.finishFrame(commandBuilder, size);

		boolean sent = FrameChannel.sendCommand(channel,commandBuilder);

		if(sent == true)
		{
			//	receive command and wait for response from reader
			ResponseReader responseReader = FrameChannel.receiveResponse(channel, handle, avp);

			if(responseReader == null)
			{
				//	E137 Error receive command
				String errorString = "@ CommERR[137]";
				throw new RfidException(errorString);
			}

			try {
				ArrayList<Tag> response = ResponseReader.parseTags(responseReader, getSource(source), BYTE3, BYTE0, BYTE4, BYTE6, BYTE8, BYTE13, BYTE14, readOptions);

				// Stays null when the parsed list is empty.
				Tag[] rArray = null;
				int len = response.size();

				if(len > 0)
				{
					rArray = new Tag[len];

					for(int x= 0; x < len; x++)
					{
						rArray[x] = response.remove(0);
					}
				}

				return rArray;

			} catch (RfidException e) {
				throw new RfidException(e.toString());
			}
		}
		else
		{
			//	E136 Error send command
			String errorString = "@ CommERR[136]";
			throw new RfidException(errorString);
		}
	}

	/** Kill a tag
	 * @param source Tag source name
	 * @param TAG Tag
	 * @param password Kill password
	 * @throws RfidException Error sending and receive command */
	public void killTag(String source, Tag TAG, int password) throws RfidException
	{
		String errorString;

		CommandBuilder commandBuilder = new CommandBuilder();
		//Build command
		short avp = 153;

		short handle = commandBuilder.beginFrame();

		// With "Source_0" and a 12-byte EPC: 18 + 15 + 8 + 18 + 10 = 69 bytes.
		short size = (short) (commandBuilder.appendCommand(avp) + 10);
		size += CommandBuilder.appendStringValue(commandBuilder, (short) 251, source);
		size += CommandBuilder.appendShort(commandBuilder, (short) 15, TAG.getPc());
		size += CommandBuilder.appendBytesValue(commandBuilder, (short) 17, TAG.getEpc());
		size += CommandBuilder.appendIntValue(commandBuilder, (short) 115, password);

		CommandBuilder.finishFrame(commandBuilder, size);

		//	Send and receive command if is possible
		boolean sent = FrameChannel.sendCommand(channel,commandBuilder);

		if(sent == true)
		{
			//	receive command and wait for response from reader
			ResponseReader responseReader = FrameChannel.receiveResponse(channel, handle, avp);

			//	Get status from response
			if(responseReader != null)
			{
				String status = ResponseReader.getStatus(responseReader);

				if(!status.equals("Status_OK"))
				{
					throw new RfidException(status);
				}
			}
			else
			{
				//	E215 Error receive command
				errorString = "@ CommERR[215]";
				throw new RfidException(errorString);
			}
		}
		else
		{
			//	E214 Error send command
			errorString = "@ CommERR[214]";
			throw new RfidException(errorString);
		}
	}

	/** Lock a tag
	 * @param source Tag source name
	 * @param TAG Tag
	 * @param payload Lock payload
	 * @throws RfidException Error sending and receive command */
	public void lockTag(String source, Tag TAG, int payload) throws RfidException
	{
		String errorString;

		CommandBuilder commandBuilder = new CommandBuilder();
		//Build command
		short avp = 152;

		short handle = commandBuilder.beginFrame();

		short size = (short) (commandBuilder.appendCommand(avp) + 10);
		size += CommandBuilder.appendStringValue(commandBuilder, (short) 251, source);
		size += CommandBuilder.appendShort(commandBuilder, (short) 15, TAG.getPc());
		size += CommandBuilder.appendBytesValue(commandBuilder, (short) 17, TAG.getEpc());
		// The lock payload is an int in AVP 114. With "Source_0" and a 12-byte EPC the frame is 69
		// bytes, the same size as killTag's.
		size += CommandBuilder.appendIntValue(commandBuilder, (short) 114, payload);

		CommandBuilder.finishFrame(commandBuilder, size);

		//	Send and receive command if is possible
		boolean sent = FrameChannel.sendCommand(channel,commandBuilder);

		if(sent == true)
		{
			//	receive command and wait for response from reader
			ResponseReader responseReader = FrameChannel.receiveResponse(channel, handle, avp);

			//	Get status from response
			if(responseReader != null)
			{
				String status = ResponseReader.getStatus(responseReader);

				if(!status.equals("Status_OK"))
				{
					throw new RfidException(status);
				}
			}
			else
			{
				//	E207 Error receive command
				errorString = "@ CommERR[207]";
				throw new RfidException(errorString);
			}
		}
		else
		{
			//	E206 Error send command
			errorString = "@ CommERR[206]";
			throw new RfidException(errorString);
		}
	}

	/** Lock a tag with its access password
	 * @param source Tag source name
	 * @param TAG Tag
	 * @param payload Lock payload
	 * @param password Access password
	 * @throws RfidException Error sending and receive command */
	public void lockTag(String source, Tag TAG, int payload, int password) throws RfidException
	{
		String errorString;

		CommandBuilder commandBuilder = new CommandBuilder();
		//Build command
		short avp = 152;

		short handle = commandBuilder.beginFrame();

		short size = (short) (commandBuilder.appendCommand(avp) + 10);
		size += CommandBuilder.appendStringValue(commandBuilder, (short) 251, source);
		size += CommandBuilder.appendShort(commandBuilder, (short) 15, TAG.getPc());
		size += CommandBuilder.appendBytesValue(commandBuilder, (short) 17, TAG.getEpc());
		size += CommandBuilder.appendIntValue(commandBuilder, (short) 114, payload);
		// The password AVP adds 10 bytes after the payload, for 79 with the same source and EPC.
		size += CommandBuilder.appendIntValue(commandBuilder, (short) 115, password);

		CommandBuilder.finishFrame(commandBuilder, size);

		//	Send and receive command if is possible
		boolean sent = FrameChannel.sendCommand(channel,commandBuilder);

		if(sent == true)
		{
			//	receive command and wait for response from reader
			ResponseReader responseReader = FrameChannel.receiveResponse(channel, handle, avp);

			//	Get status from response
			if(responseReader != null)
			{
				String status = ResponseReader.getStatus(responseReader);

				if(!status.equals("Status_OK"))
				{
					throw new RfidException(status);
				}
			}
			else
			{
				//	E209 Error receive command
				errorString = "@ CommERR[209]";
				throw new RfidException(errorString);
			}
		}
		else
		{
			//	E208 Error send command
			errorString = "@ CommERR[208]";
			throw new RfidException(errorString);
		}
	}

	/** Read data from a tag
	 * @param source Tag source name
	 * @param TAG Tag
	 * @param access_memory Memory bank
	 * @param offset Offset into the memory bank
	 * @param dataSize Size data to read
	 * @return data read
	 * @throws RfidException Error sending and receive command */
	public byte[] readTagData(String source, Tag TAG, short access_memory, short offset, short dataSize) throws RfidException
	{
		String errorString;

		CommandBuilder commandBuilder = new CommandBuilder();
		// Set parameter for send AVP
		short avp = 150;

		short handle = commandBuilder.beginFrame();

		short size = (short) (commandBuilder.appendCommand(avp) + 10);
		size += CommandBuilder.appendStringValue(commandBuilder, (short) 251, source);
		size += CommandBuilder.appendShort(commandBuilder, (short) 15, TAG.getPc());
		size += CommandBuilder.appendBytesValue(commandBuilder, (short) 17, TAG.getEpc());

		// Parte comunicazione dati
		size += CommandBuilder.appendShort(commandBuilder, (short) 113, access_memory);
		size += CommandBuilder.appendShort(commandBuilder, (short) 78, offset);
		size += CommandBuilder.appendShort(commandBuilder, (short) 80, dataSize);

		CommandBuilder.finishFrame(commandBuilder, size);

		//	Send and receive command if is possible
		boolean sent = FrameChannel.sendCommand(channel,commandBuilder);

		if(sent == true)
		{
			//	receive command and wait for response from reader
			ResponseReader responseReader = FrameChannel.receiveResponse(channel, handle, avp);

			//	Get response from device
			byte[] ret;
			String status;

			if(responseReader != null)
			{
				try {
					// dataSize also caps the reply's data AVP. A longer one fails in readBytesAvp
					// with "@ Internal Error!" as its message, since the AVP there is not a
					// status.
					ret = ResponseReader.readBytes(responseReader, (short) 77, dataSize);
					status = ResponseReader.getStatus(responseReader);
				} catch (RfidException e) {
					throw new RfidException(e.toString());
				}

				// Check status
				if(!status.equals("Status_OK"))
				{
					throw new RfidException(status);
				}
				return ret;
			}
			else
			{
				//	E187 Error receive command
				errorString = "@ CommERR[187]";
				throw new RfidException(errorString);
			}
		}
		else
		{
			//	E186 Error send command
			errorString = "@ CommERR[186]";
			throw new RfidException(errorString);
		}
	}

	/** Read data from a tag with its access password
	 * @param source Tag source name
	 * @param TAG Tag
	 * @param access_memory Memory bank
	 * @param offset Offset into the memory bank
	 * @param dataSize Size data to read
	 * @param password Access password
	 * @return data read
	 * @throws RfidException Error sending and receive command */
	public byte[] readTagData(String source, Tag TAG, short access_memory, short offset, short dataSize, int password) throws RfidException
	{
		String errorString;

		CommandBuilder commandBuilder = new CommandBuilder();
		// Set parameter for send AVP
		short avp = 150;

		short handle = commandBuilder.beginFrame();

		short size = (short) (commandBuilder.appendCommand(avp) + 10);
		size += CommandBuilder.appendStringValue(commandBuilder, (short) 251, source);
		size += CommandBuilder.appendShort(commandBuilder, (short) 15, TAG.getPc());
		size += CommandBuilder.appendBytesValue(commandBuilder, (short) 17, TAG.getEpc());

		// Parte comunicazione dati
		size += CommandBuilder.appendShort(commandBuilder, (short) 113, access_memory);
		size += CommandBuilder.appendShort(commandBuilder, (short) 78, offset);
		size += CommandBuilder.appendShort(commandBuilder, (short) 80, dataSize);
		// The password AVP is added after the size, the only change from the overload above.
		size += CommandBuilder.appendIntValue(commandBuilder, (short) 115, password);

		CommandBuilder.finishFrame(commandBuilder, size);

		//	Send and receive command if is possible
		boolean sent = FrameChannel.sendCommand(channel,commandBuilder);

		if(sent == true)
		{
			//	receive command and wait for response from reader
			ResponseReader responseReader = FrameChannel.receiveResponse(channel, handle, avp);

			//	Get response from device
			byte[] ret;
			String status;

			if(responseReader != null)
			{
				try {
					ret = ResponseReader.readBytes(responseReader, (short) 77, dataSize);
					status = ResponseReader.getStatus(responseReader);
				} catch (RfidException e) {
					throw new RfidException(e.toString());
				}

				// Check status
				if(!status.equals("Status_OK"))
				{
					throw new RfidException(status);
				}
				return ret;
			}
			else
			{
				//	E189 Error receive command
				errorString = "@ CommERR[189]";
				throw new RfidException(errorString);
			}
		}
		else
		{
			//	E188 Error send command
			errorString = "@ CommERR[188]";
			throw new RfidException(errorString);
		}
	}
}
