/*
 * Three stateless marker instances, told apart only by reference identity because the class has no
 * fields.
 */
package rfid;

public final class LockTarget 
{
	public static final LockTarget GOOD = new LockTarget();
	public static final LockTarget POOR = new LockTarget();
	public static final LockTarget STATE_2 = new LockTarget();
	
	//Construtores
	public LockTarget()
	{

	}

}
