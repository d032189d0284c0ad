package rfid;

import events.ListenerRegistry;

/**
 * Per-tag wrapper that passes this tag's epc to the reader on every call. A reader RfidException
 * is rethrown as a new one built from e.toString(), and only its text carries over. That text
 * still holds the '@' marker, so the new message again keeps only what follows it. Example:
 * "rfid.RfidException: @ Invalid Tag" becomes " Invalid Tag".
 */
public final class TagHandle
{
	//Variáveis de Instância
	public String epc;
	public RfidReader reader;
	public ListenerRegistry lock;
	
	/**
	 * Single-bit flags meant to be OR-ed into one mask, and 0x0080 is not used. Example: RSSI | PC
	 * gives 0x0101.
	 */
	public static enum InventoryOption
	{
		//Bit map
		RSSI( 0x0001 ),
		FRAMED( 0x0002 ),
		CONTINUOS( 0x0004 ),
		COMPACT( 0x0008 ),
		TID_READING( 0x0010 ),
		EVENT_TRIGGER( 0x0020 ),
		XPC( 0x0040 ),
		PC( 0x0100 );
		
		public int bit;
		
		InventoryOption( final int bit )
		{
			this.bit = bit;
		}
		
		public final int getBit()
		{
			return this.bit;
		}
		
		/**
		 * Same order as the declarations, as a new array on each call.
		 */
		public static InventoryOption[] all()
		{
			return new InventoryOption[]
			{
				RSSI, FRAMED, CONTINUOS, COMPACT, TID_READING, EVENT_TRIGGER, XPC, PC
			};
		}
	}
	//Construtores
	public TagHandle( final RfidReader reader, final String epc )
	{
		this.lock = new ListenerRegistry();
		this.epc = epc;
		this.reader = reader;
	}

	//Outros
	public final void setPassword( String pwd ) throws RfidException
	{
		try
		{
			reader.addReadPoint( this.epc, pwd );
		}
		catch( RfidException e )
		{
			throw new RfidException( e.toString() );
		}
	}

	public final boolean verifyBlock( byte[] bank, final short timeout, final short scanLimit, final short flag ) throws RfidException
	{
		try
		{
			return( reader.startInventory( this.epc, bank, timeout, scanLimit, flag ) );
		}
		catch( RfidException e )
		{
			throw new RfidException( e.toString() );
		}
	}

	public final String getId()
	{
		return ( this.epc );	
	}

	public final String getName()
	{
		return ( this.getId() );
	}
	
	public final int getSession() throws RfidException
	{
		try
		{
			// Reads index 3 of the reader's source configuration.
			return ( reader.getSourceConfiguration( this.epc, 3 ) );		
		}
		catch( RfidException e )
		{
			throw new RfidException( e.toString() );
		}
	}

	public final int getFlags() throws RfidException
	{
		try
		{
			// Reads index 0 of the reader's source configuration.
			return ( reader.getSourceConfiguration( this.epc, 0 ) );		
		}
		catch( RfidException e )
		{
			throw new RfidException( e.toString() );
		}
	}

	public final Mode getSessionFlag() throws RfidException
	{
		try
		{
			// Reads index 6, the index setTargetFlag writes. 0, 2 and 3 map to the Mode with that
			// value. Any other value, including 1, falls back to SELECTED_FALSE (2).
			int id = reader.getSourceConfiguration( this.epc, 6 );
			if( id == 0 )
			{
				return( Mode.SELECTED_ALL );
			}
			if( id == 2 )
			{
				return( Mode.SELECTED_FALSE );
			}
			if( id == 3 )
			{
				return( Mode.SELECTED_TRUE );
			}
			return ( Mode.SELECTED_FALSE );
		}
		catch( RfidException e )
		{
			throw new RfidException( e.toString() );
		}
	}

	public final Mode getInventoryFlag() throws RfidException
	{
		try
		{
			// Reads index 4, the index setSessionFlag writes. 0 to 3 map to SESSION_S0 to SESSION_S3,
			// whose values match, and anything else falls back to SESSION_S0 (0).
			int id = reader.getSourceConfiguration( this.epc, 4 );
			if( id == 0 )
			{
				return( Mode.SESSION_S0 );
			}
			if( id == 1 )
			{
				return( Mode.SESSION_S1 );
			}
			if( id == 2 )
			{
				return( Mode.SESSION_S2 );
			}
			if( id == 3 )
			{
				return( Mode.SESSION_S3 );
			}
			return ( Mode.SESSION_S0 );
		}
		catch( RfidException e )
		{
			throw new RfidException( e.toString() );
		}
	}

	public final Mode getSelectFlag() throws RfidException
	{
		try
		{
			// Reads index 5, the index setSelectFlag writes. Only 1 gives TARGET_B; every other
			// value gives TARGET_A.
			int id = reader.getSourceConfiguration( this.epc, 5 );
			if( id == 0 )
			{
				return( Mode.TARGET_A );
			}
			if( id == 1 )
			{
				return( Mode.TARGET_B );
			}
			return ( Mode.TARGET_A );
		}
		catch( RfidException e )
		{
			throw new RfidException( e.toString() );
		}
	}

	public final Tag[] readMemory( byte[] pwd, final short scanLimit, final short flag ) throws RfidException
	{
		try
		{
			// Same as readMemoryFrom with a timeout of 0.
			return ( reader.readTags( this.epc, pwd, scanLimit, flag, ( short )0 ) );
		}
		catch( RfidException e )
		{
			throw new RfidException( e.toString() );
		}
	}

	public final Tag[] readMemoryFrom( byte[] pwd, final short scanLimit, final short flag, final short timeout ) throws RfidException
	{
		try
		{
			return ( reader.readTags( this.epc, pwd, scanLimit, flag, timeout ) );
		}
		catch( RfidException e )
		{
			throw new RfidException( e.toString() );
		}
	}

	public final void setAntennaPower( int dbm ) throws RfidException
	{
		try
		{
			// Index 13. Unlike setQValue, the value reaches the reader without a range check here.
			reader.setSourceConfiguration( this.epc, 13, dbm );
		}
		catch( RfidException e )
		{
			throw new RfidException( e.toString() );
		}
	}

	public final void setStartQ( int wait ) throws RfidException
	{
		try
		{
			reader.setSourceConfiguration( this.epc, 0, wait );
		}
		catch( RfidException e )
		{
			throw new RfidException( e.toString() );
		}
	}

	public final void setSessionFlag( Mode channel ) throws RfidException
	{
		try
		{
			// Only the Mode's number is sent, so SESSION_S0, TARGET_A, SELECTED_ALL and DEFAULT
			// (all 0) have the same effect.
			reader.setSourceConfiguration( this.epc, 4, channel.getValue() );
		}
		catch( RfidException e )
		{
			throw new RfidException( e.toString() );
		}
	}

	public final void setTargetFlag( Mode channel ) throws RfidException
	{
		try
		{
			reader.setSourceConfiguration( this.epc, 6, channel.getValue() );
		}
		catch( RfidException e )
		{
			throw new RfidException( e.toString() );
		}
	}

	public final void setSelectFlag( Mode channel ) throws RfidException
	{
		try
		{
			reader.setSourceConfiguration( this.epc, 5, channel.getValue() );
		}
		catch( RfidException e )
		{
			throw new RfidException( e.toString() );
		}
	}

	public final void setQValue( final int dbm ) throws RfidException
	{
		// Accepts 0 to 15 only and rejects before the reader is called. The caller sees the
		// message " Invalid parameter".
		if( dbm > 0xF || dbm < 0x0 )
		{
			throw new RfidException( "@ Invalid parameter" );
		}
		try
		{
			reader.setSourceConfiguration( this.epc, 3, dbm );
		}
		catch( RfidException e )
		{
			throw new RfidException( e.toString() );
		}
	}

	public final void writeHalfWord( Tag tagInfo, final int data ) throws RfidException
	{
		try
		{
			reader.lockTag( this.epc, tagInfo, data );
		}
		catch( RfidException e )
		{
			throw new RfidException( e.toString() );
		}
	}

	public final void writeMaskedWord( Tag tagInfo, final int address, final int data ) throws RfidException
	{
		try
		{
			reader.lockTag( this.epc, tagInfo, address, data );
		}
		catch( RfidException e )
		{
			throw new RfidException( e.toString() );
		}
	}

	public final void writeWord( Tag tagInfo, final int data ) throws RfidException
	{
		try
		{
			reader.killTag( this.epc, tagInfo, data );
		}
		catch( RfidException e )
		{
			throw new RfidException( e.toString() );
		}
	}

	public final void writeMemory( Tag tagInfo, final short data, final short address, final short offset, byte[] value ) throws RfidException
	{
		try
		{
			reader.writeTagData( this.epc, tagInfo, data, address, offset, value );
		}
		catch( RfidException e )
		{
			throw new RfidException( e.toString() );
		}
	}

	public final void writeMemoryTimed( Tag tagInfo, final short data, final short address, final short offset, byte[] value, final int timeout ) throws RfidException
	{
		try
		{
			reader.writeTagData(  this.epc, tagInfo, data, address, offset, value, timeout );
		}
		catch( RfidException e )
		{
			throw new RfidException( e.toString() );
		}
	}

	public final byte[] readBank( Tag tagInfo, final short data, final short address, final short offset ) throws RfidException
	{
		try
		{
			return ( reader.readTagData( this.epc, tagInfo, data, address, offset ) );
		}
		catch( RfidException e )
		{
			throw new RfidException( e.toString() );
		}
	}

	public final byte[] readBankWithTimeout( Tag tagInfo, final short data, final short address, final short offset, final int timeout ) throws RfidException
	{
		try
		{
			return ( reader.readTagData( this.epc, tagInfo, data, address, offset, timeout ) );
		}
		catch( RfidException e )
		{
			throw new RfidException( e.toString() );
		}
	}

	public final void setKillPassword( String data ) throws RfidException
	{
		try
		{
			reader.removeReadPoint( this.epc, data );
		}
		catch( RfidException e )
		{
			throw new RfidException( e.toString() );
		}
	}

	public final boolean hasPassword( final String pwd ) throws RfidException
	{
		try
		{
			// True only for a status of exactly 1; any other status gives false.
			return( reader.getReadPointPresence( this.epc, pwd ) == 1 );
		}
		catch( RfidException e )
		{
			throw new RfidException( e.toString() );
		}
	}

}
