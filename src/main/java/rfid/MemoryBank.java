package rfid;

/**
 * Identity-only constants, compared with ==. Tag falls back to BANK_G when no bank is given.
 */
public final class MemoryBank 
{
	public static final MemoryBank BANK_A = new MemoryBank();
	public static final MemoryBank BANK_B = new MemoryBank();
	public static final MemoryBank BANK_C = new MemoryBank();
	public static final MemoryBank BANK_D = new MemoryBank();
	public static final MemoryBank BANK_E = new MemoryBank();
	public static final MemoryBank BANK_F = new MemoryBank();
	public static final MemoryBank BANK_G = new MemoryBank();

	//Construtores
	public MemoryBank()
	{
		
	}

}
