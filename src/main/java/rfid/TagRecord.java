/*
 * Holds one reported tag read. Constructors chain upward, each calling a shorter overload and then
 * adding its own fields, so every record passes through the base constructor, which copies the
 * whole epc array. Other arrays, such as tid, userMemory, sensorData and userBytes, are kept as
 * the caller's references, and the getters return stored arrays directly. Most overloads reset the
 * user window to 0, 0 and null after the chained call; only the two overloads that take a window
 * set it.
 */
package rfid;

import java.util.Date;

public class TagRecord
{
	//Construtores
	public TagRecord( final byte[] epc, final String source, final short pc )
	{
		// Copies all of epc regardless of pc, unlike Tag, which copies pc bytes. A null epc throws
		// NullPointerException here.
		this.epc = new byte[ epc.length ];
		System.arraycopy( epc, 0, this.epc, 0, epc.length );
		this.source = source;
		this.pc = pc;
		this.userOffset = 0;
		this.userLength = 0;
		this.userBytes = null;	
	}
	
	/**
	 * Only this overload sets channel, and none chains to it, so every other record keeps channel
	 * 0.
	 */
	public TagRecord( final byte[] epc, final String source, final short pc, int channel )
	{
		this( epc, source, pc );
		this.channel = channel;
		this.userOffset = 0;
		this.userLength = 0;
		this.userBytes = null;
	}
	
	/**
	 * Sets memoryBank; overloads that reach the base constructor without it leave memoryBank null.
	 */
	public TagRecord( final byte[] epc, final String source, final short pc, MemoryBank memoryBank )
	{
		this( epc, source, pc );
		this.memoryBank = memoryBank;		
		this.userOffset = 0;
		this.userLength = 0;
		this.userBytes = null;
	}
	
	public TagRecord( final byte[] epc, final String source, final short pc, final MemoryBank memoryBank, final Date timeStamp )
	{
		this( epc, source, pc, memoryBank );
		this.timestamp = timeStamp;
		this.userOffset = 0;
		this.userLength = 0;
		this.userBytes = null;
	}
	
	/**
	 * readPoint replaces "Not Available" with whatever is passed, null included.
	 */
	public TagRecord( final byte[] epc, final String source, final short pc, final MemoryBank memoryBank, final Date timeStamp,
						final short rssi, final String readPoint )
	{
		this( epc, source, pc, memoryBank, timeStamp );
		this.readPoint = readPoint;
		this.rssi = rssi;
		this.userOffset = 0;
		this.userLength = 0;
		this.userBytes = null;
	}
	
	public TagRecord( final byte[] epc, final String source, final short pc, final MemoryBank memoryBank, final Date timeStamp,
						final short rssi, final byte[] tid, final String readPoint )
	{
		this( epc, source, pc, memoryBank, timeStamp, rssi, readPoint );
		this.tid = tid;
		this.userOffset = 0;
		this.userLength = 0;
		this.userBytes = null;
	}
	
	/**
	 * Chains to the tid overload, so tid is already set before it is assigned again with the same
	 * array. userBytes is stored as the caller's array.
	 */
	public TagRecord( final byte[] epc, final String source, final short pc, final MemoryBank memoryBank, final Date timeStamp,
						final short rssi, final byte[] tid, final String readPoint, short userOffset, short userLength, byte[] userBytes )
	{
		this( epc, source, pc, memoryBank, timeStamp, rssi, tid, readPoint );
		this.tid = tid;
		this.userOffset = userOffset;
		this.userLength = userLength;
		this.userBytes = userBytes;
	}
	
	/**
	 * Chains to the overload without a user window, so the window ends as 0, 0 and null.
	 */
	public TagRecord( final byte[] epc, final String source, final short pc, final MemoryBank memoryBank, final Date timeStamp,
						final short rssi, final byte[] tid, final byte[] userMemory, final String readPoint )
	{
		this( epc, source, pc, memoryBank, timeStamp, rssi, tid, readPoint );
		this.userMemory = userMemory;
		this.userOffset = 0;
		this.userLength = 0;
		this.userBytes = null;		
	}
	
	public TagRecord( final byte[] epc, final String source, final short pc, final MemoryBank memoryBank, final Date timeStamp,
						final short rssi, final byte[] tid, final byte[] userMemory, final byte[] sensorData, final String readPoint )
	{
		this( epc, source, pc, memoryBank, timeStamp, rssi, tid, userMemory, readPoint );
		this.sensorData = sensorData;
		this.userOffset = 0;
		this.userLength = 0;
		this.userBytes = null;
	}
	
	/**
	 * Adds the RSSI statistics and sequence. The user window stays as the chained overload left
	 * it: 0, 0 and null.
	 */
	public TagRecord( final byte[] epc, final String source, final short pc, final MemoryBank memoryBank, final Date timeStamp,
						final short rssi, final byte[] tid, final byte[] userMemory, final byte[] sensorData, final String readPoint,
						final float averageRssi, final float peakRssi, final long sequence )
	{
		this( epc, source, pc, memoryBank, timeStamp, rssi, tid, userMemory, sensorData, readPoint );
		this.averageRssi = averageRssi;
		this.peakRssi = peakRssi;
		this.sequence = sequence;		
	}
	
	public TagRecord( final byte[] epc, final String source, final short pc, final MemoryBank memoryBank, final Date timeStamp,
						final short rssi, final byte[] tid, final byte[] userMemory, final byte[] sensorData, final float averageRssi,
						final float peakRssi, final long sequence, final String readPoint, final short userOffset,
						final short userLength, final byte[] userBytes )
	{
		// This overload takes readPoint after sequence and passes it on in the position the
		// 13-argument overload expects, before the RSSI values.
		this( epc, source, pc, memoryBank, timeStamp, rssi, tid, userMemory, sensorData, readPoint, averageRssi, peakRssi, sequence );
		// Set last, which overrides the reset done by the chained overloads.
		this.userOffset = userOffset;
		this.userLength = userLength;
		this.userBytes = userBytes;		
	}

	//Variáveis de Instância
	public byte[] epc;
	public short pc;
	public String source;
	/**
	 * Stays 0 unless the channel overload built the record, and no getter here returns it.
	 */
	public int channel;
	public short userOffset;
	public short userLength;
	public byte[] userBytes;
	/**
	 * Null unless an overload taking a bank built the record.
	 */
	public MemoryBank memoryBank;
	public Date timestamp;
	public byte[] sensorData;
	public byte[] tid;
	public byte[] userMemory;
	/**
	 * These three stay 0 unless one of the two longest overloads built the record.
	 */
	public float averageRssi;
	public float peakRssi;
	public long sequence;
	public String readPoint = "Not Available";
	/**
	 * Stays 0 unless an overload taking rssi is used.
	 */
	public short rssi = 0;

	//Métodos de Acesso
	public byte[] getSensorData()
	{
		return sensorData;
	}

	public short getRssi()
	{
		return rssi;
	}

	public String getReadPoint()
	{
		return readPoint;
	}

	public byte[] getTid()
	{
		return tid;
	}

	public byte[] getEpc()
	{
		// Returns the record's own copy made in the base constructor, not the caller's array.
		return epc;
	}
	
	public String getSource()
	{
		return source;
	}
			
	/**
	 * Set only by overloads that take userMemory; otherwise null.
	 */
	public byte[] getUserMemory()
	{
		return userMemory;
	}
}
