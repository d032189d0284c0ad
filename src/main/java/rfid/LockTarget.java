package rfid;

/**
 * Identity-only constants with no value; compare with ==.
 */
public final class LockTarget 
{
	public static final LockTarget LOCK_A = new LockTarget();
	public static final LockTarget LOCK_B = new LockTarget();
	public static final LockTarget LOCK_C = new LockTarget();
	
	//Construtores
	public LockTarget()
	{

	}

}
