/*
 * Wraps a reader and a source name. Each operation forwards to the reader with this handle's name
 * as the first argument and returns the reader's result unchanged. Configuration getters and
 * setters use numbered slots: 0 for read cycle, 3 for Q value, 4 for session, 5 for target, 6 for
 * selected and 13 for TID length. Only RfidException is caught and rewrapped; runtime exceptions
 * pass through as they are, such as the one from a null Mode given to a setter. Each handle
 * creates its own ListenerRegistry.
 */
package rfid;

import events.ListenerRegistry;

/**
 * One of the reader's sources: passes its name to the reader on every call. A reader RfidException
 * is rethrown as a new one built from e.toString(), and only its text carries over. That text
 * still holds the '@' marker, so the new message again keeps only what follows it. Example:
 * "rfid.RfidException: @ Invalid Tag" becomes " Invalid Tag".
 */
public final class TagHandle
{
	//Variáveis de Instância
	public String name;
	public RfidReader reader;
	public ListenerRegistry listeners;
	
	/**
	 * Each option is a single bit, so options can be combined with OR; for example, RSSI |
	 * TID_READING is 0x0011. No option uses 0x0080, so PC sits at 0x0100.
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
		 * Returns a new array on each call, in declaration order.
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
	public TagHandle( final RfidReader reader, final String name )
	{
		this.listeners = new ListenerRegistry();
		this.name = name;
		this.reader = reader;
	}

	//Outros
	public final void addReadPoint( String readPoint ) throws RfidException
	{
		try
		{
			reader.addReadPoint( this.name, readPoint );
		}
		catch( RfidException e )
		{
			throw new RfidException( e.toString() );
		}
	}

	/**
	 * The mask, length, position and options go to the reader untouched, with no check here.
	 */
	public final boolean startInventory( byte[] mask, final short maskLength, final short maskPosition, final short options ) throws RfidException
	{
		try
		{
			return( reader.startInventory( this.name, mask, maskLength, maskPosition, options ) );
		}
		catch( RfidException e )
		{
			throw new RfidException( e.toString() );
		}
	}

	/**
	 * Returns the name given at construction; getName returns the same value.
	 */
	public final String getId()
	{
		return ( this.name );	
	}

	public final String getName()
	{
		return ( this.getId() );
	}
	
	/**
	 * Reads slot 3, which setQValue writes after its 0 to 15 check.
	 */
	public final int getQValue() throws RfidException
	{
		try
		{
			// Reads index 3 of the reader's source configuration.
			return ( reader.getSourceConfiguration( this.name, 3 ) );		
		}
		catch( RfidException e )
		{
			throw new RfidException( e.toString() );
		}
	}

	/**
	 * Reads back slot 0, the slot setReadCycle writes.
	 */
	public final int getReadCycle() throws RfidException
	{
		try
		{
			// Reads index 0 of the reader's source configuration.
			return ( reader.getSourceConfiguration( this.name, 0 ) );		
		}
		catch( RfidException e )
		{
			throw new RfidException( e.toString() );
		}
	}

	/**
	 * Because MASKED (1) reads back as SELECTED_FALSE, a MASKED setting does not come back
	 * unchanged through this getter.
	 */
	public final Mode getSelected() throws RfidException
	{
		try
		{
			// Reads index 6, the index setSelected writes. 0, 2 and 3 map to the Mode with that
			// value. Any other value, including 1, falls back to SELECTED_FALSE (2).
			int id = reader.getSourceConfiguration( this.name, 6 );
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

	public final Mode getSession() throws RfidException
	{
		try
		{
			// Reads index 4, the index setSession writes. 0 to 3 map to SESSION_S0 to SESSION_S3,
			// whose values match, and anything else falls back to SESSION_S0 (0).
			int id = reader.getSourceConfiguration( this.name, 4 );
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

	/**
	 * Passing SESSION_S2 to setTarget stores 2, which this getter reads back as TARGET_A.
	 */
	public final Mode getTarget() throws RfidException
	{
		try
		{
			// Reads index 5, the index setTarget writes. Only 1 gives TARGET_B; every other
			// value gives TARGET_A.
			int id = reader.getSourceConfiguration( this.name, 5 );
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

	public final Tag[] readTags( byte[] mask, final short maskLength, final short maskPosition ) throws RfidException
	{
		try
		{
			// Same as the readTags below with options 0.
			return ( reader.readTags( this.name, mask, maskLength, maskPosition, ( short )0 ) );
		}
		catch( RfidException e )
		{
			throw new RfidException( e.toString() );
		}
	}

	public final Tag[] readTags( byte[] mask, final short maskLength, final short maskPosition, final short options ) throws RfidException
	{
		try
		{
			return ( reader.readTags( this.name, mask, maskLength, maskPosition, options ) );
		}
		catch( RfidException e )
		{
			throw new RfidException( e.toString() );
		}
	}

	/**
	 * Writes slot 13. length goes to the reader with no range check here, and no getter here reads
	 * this slot back.
	 */
	public final void setTidLength( int length ) throws RfidException
	{
		try
		{
			reader.setSourceConfiguration( this.name, 13, length );
		}
		catch( RfidException e )
		{
			throw new RfidException( e.toString() );
		}
	}

	/**
	 * cycles is passed without a check; getReadCycle reads the same slot.
	 */
	public final void setReadCycle( int cycles ) throws RfidException
	{
		try
		{
			reader.setSourceConfiguration( this.name, 0, cycles );
		}
		catch( RfidException e )
		{
			throw new RfidException( e.toString() );
		}
	}

	public final void setSession( Mode session ) throws RfidException
	{
		try
		{
			// Only the Mode's number is sent, so SESSION_S0, TARGET_A, SELECTED_ALL and DEFAULT
			// (all 0) have the same effect.
			reader.setSourceConfiguration( this.name, 4, session.getValue() );
		}
		catch( RfidException e )
		{
			throw new RfidException( e.toString() );
		}
	}

	/**
	 * Sends SELECTED_TRUE as 3, SELECTED_FALSE as 2, SELECTED_ALL as 0 and MASKED as 1.
	 */
	public final void setSelected( Mode selected ) throws RfidException
	{
		try
		{
			reader.setSourceConfiguration( this.name, 6, selected.getValue() );
		}
		catch( RfidException e )
		{
			throw new RfidException( e.toString() );
		}
	}

	/**
	 * TARGET_A sends 0 and TARGET_B sends 1, but any Mode's number is accepted here.
	 */
	public final void setTarget( Mode target ) throws RfidException
	{
		try
		{
			reader.setSourceConfiguration( this.name, 5, target.getValue() );
		}
		catch( RfidException e )
		{
			throw new RfidException( e.toString() );
		}
	}

	/**
	 * Rejects q outside 0 to 15 before calling the reader. For example, q = 16 throws with message
	 * " Invalid parameter", and that exception is thrown directly, not rewrapped.
	 */
	public final void setQValue( final int q ) throws RfidException
	{
		if( q > 0xF || q < 0x0 )
		{
			throw new RfidException( "@ Invalid parameter" );
		}
		try
		{
			reader.setSourceConfiguration( this.name, 3, q );
		}
		catch( RfidException e )
		{
			throw new RfidException( e.toString() );
		}
	}

	/**
	 * This overload, without a password, calls the reader's three-argument lockTag, a separate
	 * method from the one that takes a password.
	 */
	public final void lockTag( Tag tagInfo, final int payload ) throws RfidException
	{
		try
		{
			reader.lockTag( this.name, tagInfo, payload );
		}
		catch( RfidException e )
		{
			throw new RfidException( e.toString() );
		}
	}

	public final void lockTag( Tag tagInfo, final int payload, final int password ) throws RfidException
	{
		try
		{
			reader.lockTag( this.name, tagInfo, payload, password );
		}
		catch( RfidException e )
		{
			throw new RfidException( e.toString() );
		}
	}

	/**
	 * tagInfo and password go to the reader as given.
	 */
	public final void killTag( Tag tagInfo, final int password ) throws RfidException
	{
		try
		{
			reader.killTag( this.name, tagInfo, password );
		}
		catch( RfidException e )
		{
			throw new RfidException( e.toString() );
		}
	}

	/**
	 * bank, address and length are forwarded without checks, and data is passed as the caller's
	 * array.
	 */
	public final void writeTagData( Tag tagInfo, final short bank, final short address, final short length, byte[] data ) throws RfidException
	{
		try
		{
			reader.writeTagData( this.name, tagInfo, bank, address, length, data );
		}
		catch( RfidException e )
		{
			throw new RfidException( e.toString() );
		}
	}

	public final void writeTagData( Tag tagInfo, final short bank, final short address, final short length, byte[] data, final int password ) throws RfidException
	{
		try
		{
			reader.writeTagData(  this.name, tagInfo, bank, address, length, data, password );
		}
		catch( RfidException e )
		{
			throw new RfidException( e.toString() );
		}
	}

	/**
	 * Returns the reader's array as it is, whatever its length.
	 */
	public final byte[] readTagData( Tag tagInfo, final short bank, final short address, final short length ) throws RfidException
	{
		try
		{
			return ( reader.readTagData( this.name, tagInfo, bank, address, length ) );
		}
		catch( RfidException e )
		{
			throw new RfidException( e.toString() );
		}
	}

	/**
	 * Same read with a password, sent to the reader's six-argument readTagData.
	 */
	public final byte[] readTagData( Tag tagInfo, final short bank, final short address, final short length, final int password ) throws RfidException
	{
		try
		{
			return ( reader.readTagData( this.name, tagInfo, bank, address, length, password ) );
		}
		catch( RfidException e )
		{
			throw new RfidException( e.toString() );
		}
	}

	public final void removeReadPoint( String readPoint ) throws RfidException
	{
		try
		{
			reader.removeReadPoint( this.name, readPoint );
		}
		catch( RfidException e )
		{
			throw new RfidException( e.toString() );
		}
	}

	/**
	 * True only when the reader reports exactly 1; 0, 2 or any other value gives false.
	 */
	public final boolean hasReadPoint( final String readPoint ) throws RfidException
	{
		try
		{
			return( reader.getReadPointPresence( this.name, readPoint ) == 1 );
		}
		catch( RfidException e )
		{
			throw new RfidException( e.toString() );
		}
	}

}
