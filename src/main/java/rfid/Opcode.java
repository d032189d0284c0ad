package rfid;

/**
 * Constants are told apart only by identity: they carry no value and equals is not overridden, so
 * compare with ==. A new Opcode() never matches any constant.
 */
public final class Opcode
{
	/**
	 * The first three constants are deprecated; the rest are the ones to use.
	 */
	@Deprecated
	public static final Opcode KIND_A = new Opcode();
	
	@Deprecated
	public static final Opcode KIND_B = new Opcode();
	@Deprecated
	public static final Opcode KIND_C = new Opcode();
	
	public static final Opcode KIND_D = new Opcode();
	public static final Opcode KIND_E = new Opcode();
	public static final Opcode KIND_F = new Opcode();
	public static final Opcode KIND_G = new Opcode();
	public static final Opcode KIND_H = new Opcode();
	public static final Opcode KIND_I = new Opcode();
	public static final Opcode KIND_J = new Opcode();
	public static final Opcode KIND_K = new Opcode();
	public static final Opcode KIND_L = new Opcode();
	public static final Opcode KIND_M = new Opcode();
	public static final Opcode KIND_N = new Opcode();
	public static final Opcode KIND_O = new Opcode();
	public static final Opcode KIND_P = new Opcode();
	public static final Opcode KIND_Q = new Opcode();
	public static final Opcode KIND_R = new Opcode();
	public static final Opcode KIND_S = new Opcode();
	public static final Opcode KIND_T = new Opcode();
	public static final Opcode KIND_U = new Opcode();
	public static final Opcode KIND_V = new Opcode();
	public static final Opcode KIND_W = new Opcode();
	public static final Opcode KIND_X = new Opcode();
	public static final Opcode KIND_Y = new Opcode();
	public static final Opcode KIND_Z = new Opcode();
	
	public static final Opcode KIND_UPPER_A = new Opcode();
	public static final Opcode KIND_UPPER_B = new Opcode();
}
