/*
 * Holds one tag read. Each constructor overload takes an EPC array, copies its first pc bytes,
 * then fills a growing set of optional fields; fields an overload does not take keep their
 * defaults. Every overload rejects an epcBytes longer than 2048 with RfidException before setting
 * any field. User data is copied, while tid, sensor data, the user byte window and the handle are
 * kept as the caller's references. The overloads that take RSSI bytes derive start and end values
 * through decodeRssi, and the getters return the stored arrays themselves.
 */
package rfid;

import java.util.Date;

public class Tag 
{
	/**
	 * Numbers the four banks 0 to 3 in declaration order, which matches ordinal().
	 */
	public static enum BankType
	{
    	RESERVED( 0 ), EPC( 1 ), TID( 2 ), USER( 3 );

    	public int id;
    
    	BankType( int id )
    	{
    		this.id = id;
    	}
    
    	public int getId()
    	{
    		return( this.id );
    	}
    
    	/**
    	 * Builds a new array on each call, in the same order as values().
    	 */
    	public static BankType[] all()
    	{
    		return new BankType[]{ BankType.RESERVED, BankType.EPC, BankType.TID, BankType.USER };    	
    	}
    }

	/**
	 * Only the length of epcBytes is bounded; pc alone sets how many bytes are copied. Example:
	 * with 12 input bytes, pc 8 keeps the first 8 and pc 14 throws IndexOutOfBoundsException from
	 * arraycopy. A negative pc throws NegativeArraySizeException. Timestamp stays null and channel
	 * stays 0.
	 */
	public Tag( final byte[] epcBytes, final MemoryBank memoryBank, final short pc, final TagHandle tagHandle, final String readPoint ) throws RfidException
	{
		if( epcBytes.length > 2048 )
		{
			throw new RfidException( "@ Invalid Tag" );
		}
		this.handle = tagHandle;
		this.pc = pc;
		this.readPoint = readPoint;
		this.epc = new byte[ pc ];
		this.userData = null;
		System.arraycopy( epcBytes, 0, this.epc, 0, pc );
		this.memoryBank = memoryBank;
	}

	/**
	 * Same as the overload above, plus a timestamp; channel stays 0.
	 */
	public Tag( final byte[] epcBytes, final MemoryBank memoryBank, final short pc, final TagHandle tagHandle, final String readPoint, final Date timestamp ) throws RfidException
	{
		if( epcBytes.length > 2048 )
		{
			throw new RfidException( "@ Invalid Tag" );
		}
		this.handle = tagHandle;
		this.pc = pc;
		this.readPoint = readPoint;
		this.epc = new byte[ pc ];
		System.arraycopy( epcBytes, 0, this.epc, 0, pc );
		this.userData = null;
		this.memoryBank = memoryBank;
		this.timestamp = timestamp;
	}


	/**
	 * Takes a channel instead of a timestamp, so timestamp stays null.
	 */
	public Tag( final byte[] epcBytes, final MemoryBank memoryBank, final short pc, final TagHandle tagHandle, final String readPoint, short channel ) throws RfidException
	{
		if( epcBytes.length > 2048 )
		{
			throw new RfidException( "@ Invalid Tag" );
		}
		this.handle = tagHandle;
		this.pc = pc;
		this.readPoint = readPoint;
		this.epc = new byte[ pc ];
		System.arraycopy( epcBytes, 0, this.epc, 0, pc );
		this.userData = null;
		this.memoryBank = memoryBank;
		this.channel = channel;
	}

	/**
	 * userBytes is copied into a fresh array, and a null userBytes leaves userData null.
	 */
	public Tag( final byte[] epcBytes, final MemoryBank memoryBank, final short pc, final TagHandle tagHandle, final String readPoint, short channel, byte[] userBytes, Date timestamp ) throws RfidException
	{
		if( epcBytes.length > 2048 )
		{
			throw new RfidException( "@ Invalid Tag" );
		}
		this.handle = tagHandle;
		this.pc = pc;
		this.readPoint = readPoint;
		this.epc = new byte[ pc ];
		System.arraycopy( epcBytes, 0, this.epc, 0, pc );
		if( userBytes != null )
		{
			this.userData = new byte[ userBytes.length ];
			System.arraycopy( userBytes, 0, this.userData, 0, userBytes.length );
		}
		else
		{
			this.userData = null;
		}
		this.memoryBank = memoryBank;
		this.channel = channel;
		this.timestamp = timestamp;
	}

	/**
	 * tidBytes is stored as the caller's array, so later changes to that array show through
	 * getTid.
	 */
	public Tag( final byte[] epcBytes, final MemoryBank memoryBank, final short pc, final TagHandle tagHandle, final String readPoint, short channel, byte[] userBytes, byte[] tidBytes, Date timestamp ) throws RfidException
	{
		if( epcBytes.length > 2048 )
		{
			throw new RfidException( "@ Invalid Tag" );
		}
		this.handle = tagHandle;
		this.pc = pc;
		this.readPoint = readPoint;
		this.epc = new byte[ pc ];
		System.arraycopy( epcBytes, 0, this.epc, 0, pc );
		if( userBytes != null )
		{
			this.userData = new byte[ userBytes.length ];
			System.arraycopy( userBytes, 0, this.userData, 0, userBytes.length );
		}
		else
		{
			this.userData = null;
		}
		this.memoryBank = memoryBank;
		this.channel = channel;
		this.timestamp = timestamp;
		this.tid = tidBytes;
	}
    

	/**
	 * data is stored in sensorData, which getSensorData and getPhase both return.
	 */
	public Tag( final byte[] epcBytes, final MemoryBank memoryBank, final short pc, final TagHandle tagHandle, final String readPoint, short channel, byte[] userBytes, byte[] tidBytes, byte[] data, Date timestamp ) throws RfidException
	{
		if( epcBytes.length > 2048 )
		{
			throw new RfidException( "@ Invalid Tag" );
		}
		this.handle = tagHandle;
		this.pc = pc;
		this.readPoint = readPoint;
		this.epc = new byte[ pc ];
		System.arraycopy( epcBytes, 0, this.epc, 0, pc );
		if( userBytes != null )
		{
			this.userData = new byte[ userBytes.length ];
			System.arraycopy( userBytes, 0, this.userData, 0, userBytes.length );
		}
		else
		{
			this.userData = null;
		}
		this.memoryBank = memoryBank;
		this.channel = channel;
		this.timestamp = timestamp;
		this.tid = tidBytes;
		this.sensorData = data;
	}


	/**
	 * Offset, length and userBytesData are stored as given, and userBytesData is not copied.
	 */
	public Tag( final byte[] epcBytes, final MemoryBank memoryBank, final short pc, final TagHandle tagHandle, final String readPoint, short channel, byte[] userBytes, byte[] tidBytes, byte[] data, Date timestamp,
														short userOffset, short userLength, byte[] userBytesData ) throws RfidException
	{
		if( epcBytes.length > 2048 )
		{
			throw new RfidException( "@ Invalid Tag" );
		}
		this.handle = tagHandle;
		this.pc = pc;
		this.readPoint = readPoint;
		this.epc = new byte[ pc ];
		System.arraycopy( epcBytes, 0, this.epc, 0, pc );
		if( userBytes != null )
		{
			this.userData = new byte[ userBytes.length ];
			System.arraycopy( userBytes, 0, this.userData, 0, userBytes.length );
		}
		else
		{
			this.userData = null;
		}
		this.memoryBank = memoryBank;
		this.channel = channel;
		this.timestamp = timestamp;
		this.tid = tidBytes;
		this.sensorData = data;
		this.userOffset = userOffset;
		this.userLength = userLength;
		this.userBytes = userBytesData;
	}


	/**
	 * rssi must hold at least four bytes, because decodeRssi reads indexes 0 to 3. sequence is
	 * widened from int to long without change.
	 */
	public Tag( final byte[] epcBytes, final MemoryBank memoryBank, final short pc, final TagHandle tagHandle, final String readPoint, short channel, byte[] userBytes, byte[] tidBytes, byte[] data, byte[] rssi, int sequence, Date timestamp ) throws RfidException
	{
		if( epcBytes.length > 2048 )
		{
			throw new RfidException( "@ Invalid Tag" );
		}
		this.handle = tagHandle;
		this.pc = pc;
		this.readPoint = readPoint;
		this.epc = new byte[ pc ];
		System.arraycopy( epcBytes, 0, this.epc, 0, pc );
		if( userBytes != null )
		{
			this.userData = new byte[ userBytes.length ];
			System.arraycopy( userBytes, 0, this.userData, 0, userBytes.length );
		}
		else
		{
			this.userData = null;
		}
		this.memoryBank = memoryBank;
		this.channel = channel;
		this.timestamp = timestamp;
		this.tid = tidBytes;
		this.sensorData = data;
		// The start value uses bytes 2 and 3, and the end value uses bytes 0 and 1.
		this.startRssi = this.decodeRssi( rssi, true );
		this.endRssi = this.decodeRssi( rssi, false );
		this.sequence = ( long )sequence;
	}

	public Tag( final byte[] epcBytes, final MemoryBank memoryBank, final short pc, final TagHandle tagHandle, final String readPoint, short channel, byte[] userBytes, byte[] tidBytes, byte[] data, byte[] rssi, int sequence, Date timestamp,
														short userOffset, short userLength, byte[] userBytesData ) throws RfidException
	{
		if( epcBytes.length > 2048 )
		{
			throw new RfidException( "@ Invalid Tag" );
		}
		this.handle = tagHandle;
		this.pc = pc;
		this.readPoint = readPoint;
		this.epc = new byte[ pc ];
		System.arraycopy( epcBytes, 0, this.epc, 0, pc );
		if( userBytes != null )
		{
			this.userData = new byte[ userBytes.length ];
			System.arraycopy( userBytes, 0, this.userData, 0, userBytes.length );
		}
		else
		{
			this.userData = null;
		}
		this.memoryBank = memoryBank;
		this.channel = channel;
		this.timestamp = timestamp;
		this.tid = tidBytes;
		this.sensorData = data;
		this.startRssi = this.decodeRssi( rssi, true );
		this.endRssi = this.decodeRssi( rssi, false );
		this.sequence = ( long )sequence;
		this.userOffset = userOffset;
		this.userLength = userLength;
		this.userBytes = userBytesData;
	}
	
	/**
	 * With no readPoint argument, readPoint keeps "Not Available". The bank is fixed to BANK_G and
	 * timestamp stays null.
	 */
	public Tag( final byte[] epcBytes, final short pc, final TagHandle tagHandle ) throws RfidException
	{
		if( epcBytes.length > 2048 )
		{
			throw new RfidException( "@ Invalid Tag" );
		}
		this.handle = tagHandle;
		this.pc = pc;
		this.epc = new byte[ pc ];
		this.userData = null;
		System.arraycopy( epcBytes, 0, this.epc, 0, pc );
		this.memoryBank = MemoryBank.BANK_G;
	}

	/**
	 * Same as the overload above but also sets readPoint; the bank is still BANK_G.
	 */
	public Tag( final byte[] epcBytes, final short pc, final TagHandle tagHandle, final String readPoint ) throws RfidException
	{
		if( epcBytes.length > 2048 )
		{
			throw new RfidException( "@ Invalid Tag" );
		}
		this.handle = tagHandle;
		this.pc = pc;
		this.readPoint = readPoint;
		this.epc = new byte[ pc ];
		this.userData = null;
		System.arraycopy( epcBytes, 0, this.epc, 0, pc );
		this.memoryBank = MemoryBank.BANK_G;
	}


	//Variáveis de Instância
	public byte[] epc;
	public short pc;
	public byte[] sensorData;
	/**
	 * Both stay 0 unless an overload taking RSSI bytes built the tag.
	 */
	public float startRssi;
	public float endRssi;
	public long sequence;
	/**
	 * Only the overload without a readPoint argument keeps this default. All the others assign
	 * what they are given, null included.
	 */
	public String readPoint = "Not Available";
	public MemoryBank memoryBank;
	public byte[] userData;
	public byte[] tid;
	/**
	 * Null unless an overload taking a timestamp built the tag.
	 */
	public Date timestamp = null;
	public TagHandle handle;
	/**
	 * Stays 0 unless an overload taking a channel built the tag.
	 */
	public short channel = 0;
	/**
	 * These stay 0, and userBytes stays null, unless an overload taking a user window built the
	 * tag.
	 */
	public short userOffset = 0;
    public short userLength = 0;
    public byte[] userBytes;

	//Métodos de Acesso
	public String getReadPoint()
	{
		return( this.readPoint );
	}
	
	public long getSequence()
	{
		return( this.sequence );
	}	
	
	/**
	 * Returns the internal array, not a copy, so changes a caller makes alter this tag.
	 */
	public byte[] getEpc()
	{
		return( this.epc );
	}

	public short getPc()
	{
		return( this.pc );
	}

	public byte[] getSensorData()
	{
		return( this.sensorData );
	}

	public float getStartRssi()
	{
		return( this.startRssi );
	}

	public float getEndRssi()
	{
		return( this.endRssi );
	}

	public short getChannel()
	{
		return( this.channel );
	}

	/**
	 * Only the empty string fails here, so the default "Not Available" passes. A null readPoint
	 * makes equals throw NullPointerException instead.
	 */
	public String requireReadPoint() throws RfidException
	{
		if( this.readPoint.equals( "" ) )
		{
			throw new RfidException( "@ ReadPoint not available" );
		}
		return( this.readPoint );	
	}	
		
	public TagHandle getTagHandle()
	{
		return( this.handle );
	}
	
	public byte[] getUserData()
	{
		return( this.userData );
	}
	
	public Date getTimestamp()
	{
		return( this.timestamp );
	}
	
	public MemoryBank getMemoryBank()
	{
		return( this.memoryBank );
	}
	
	public byte[] getTid()
	{
		return( this.tid );
	}

	// The inventory parsers hand the phase, timestamp data, id type and RSSI they read to the
	// constructors as data, rssi, sequence and channel; these read them back from there.
	public byte[] getPhase()
	{
		return( this.sensorData );
	}

	public float getTimestampData()
	{
		return( this.startRssi );
	}

	public long getIdType()
	{
		return( this.sequence );
	}

	public short getRssiData()
	{
		return( this.channel );
	}
	
	// Takes the upper 12 bits of a big-endian 16-bit value as an unsigned count
	public final float decodeRssi( final byte[] rssi, final boolean upper )
	{
		// upper picks bytes 2 and 3, otherwise bytes 0 and 1; the first byte of each pair is the
		// high byte.
		short temp = ( short )( rssi[ upper ? 2 : 0 ] << 8 );
		temp = ( short )( temp | ( rssi[ upper ? 3 : 1 ] & 0xFF ) );
		// Widening the short to int sign-extends it, and the mask drops those extended bits along
		// with the low four, so the shift yields 0 to 4095. Example: bytes 0x12, 0x34 give 0x1234,
		// then 0x1230, then 291, which returns about 25.32. Bytes 0xFF, 0xF0 give 4095, which
		// returns about 356.27.
		int masked = temp & 0xFFF0;
		temp = ( short )( ( masked >> 4 ) );
		return( temp * 0.087F );
	}    
    
	public short getUserOffset()
	{
		return( this.userOffset );
	}

	public short getUserLength()
	{
		return( this.userLength );
	}
	
	public byte[] getUserBytes()
	{
		return( this.userBytes );
	}
}
