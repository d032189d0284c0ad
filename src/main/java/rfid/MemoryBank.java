/*
 * Seven stateless marker instances, compared by reference identity. Any instance made with the
 * public constructor equals none of them.
 */
package rfid;

public final class MemoryBank 
{
	public static final MemoryBank BANK_0 = new MemoryBank();
	public static final MemoryBank BANK_1 = new MemoryBank();
	public static final MemoryBank BANK_2 = new MemoryBank();
	public static final MemoryBank BANK_3 = new MemoryBank();
	public static final MemoryBank BANK_4 = new MemoryBank();
	public static final MemoryBank BANK_5 = new MemoryBank();
	/**
	 * Tag's constructors that take no bank argument assign this one.
	 */
	public static final MemoryBank BANK_G = new MemoryBank();

	//Construtores
	public MemoryBank()
	{
		
	}

}
