/*
 * Each model's mask is a distinct single bit, 1 or 2, so masks can be combined with OR and tested
 * with AND.
 */
package rfid;

/**
 * Reader models told apart by one feature bit each. Both listed models report reader events
 * (trigger button, anticollision start and stop) during an inventory.
 */
public enum ReaderModel
{
	WP_1170E13( 0x0001 ),
	WP_1170X05( 0x0002 );

	public int mask;

	ReaderModel( int mask )
	{
		this.mask = mask;
	}

	public int getMask()
	{
		return( this.mask );
	}
}
