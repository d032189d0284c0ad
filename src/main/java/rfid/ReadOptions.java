/*
 * Bundle of final fields describing a tag operation for inventories. The constructor is private,
 * so defaults() is the only way to build one; it returns no operation with every parameter zeroed.
 */
package rfid;

/**
 * A tag operation that an inventory performs on every tag it finds. defaults() performs none.
 */
public final class ReadOptions
{
	public static enum ReadMode
	{
		/**
		 * Each mode carries a short code, returned by getCode: NONE 0, G2READ 1, G2WRITE 2.
		 */
		NONE( ( short )0 ), G2READ( ( short )1 ), G2WRITE( ( short )2 );

		public short code;

		ReadMode( short code )
		{
			this.code = code;
		}

		public short getCode()
		{
			return( this.code );
		}
	}

	public final ReadMode mode;
	public final Tag.BankType bank;
	public final short pointer;
	public final int count;
	public final int timeout;
	public final byte[] data;

	private ReadOptions( ReadMode mode, Tag.BankType bank, short pointer, int count, int timeout, byte[] data )
	{
		this.mode = mode;
		this.bank = bank;
		this.pointer = pointer;
		this.count = count;
		this.timeout = timeout;
		this.data = data;
	}

	public static ReadOptions defaults()
	{
		// Each call builds a new instance with its own empty data array, so two defaults never
		// share an array.
		return new ReadOptions( ReadMode.NONE, Tag.BankType.EPC, ( short )0, 0, 0, new byte[ 0 ] );
	}

	public ReadMode getMode()
	{
		return( this.mode );
	}

	public Tag.BankType getBank()
	{
		return( this.bank );
	}

	public short getPointer()
	{
		return( this.pointer );
	}

	public int getCount()
	{
		return( this.count );
	}

	public int getTimeout()
	{
		return( this.timeout );
	}

	public byte[] getData()
	{
		// Returns the stored array itself, so a caller's writes through it change this object.
		return( this.data );
	}
}
