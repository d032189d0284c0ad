/*
 * Stateless marker instances that differ only by reference, since the class declares no fields and
 * no equals and uses Java's implicit public constructor. Calling new Opcode() elsewhere creates an
 * instance equal to none of these constants.
 */
package rfid;

public final class Opcode
{
	/**
	 * The deprecated constants are still ordinary instances and compare by identity like the rest.
	 */
	@Deprecated
	public static final Opcode DSB_ASK_FM0_TX10RX40 = new Opcode();
	
	@Deprecated
	public static final Opcode DSB_ASK_FM0_TX40RX40 = new Opcode();
	@Deprecated
	public static final Opcode DSB_ASK_FM0_TX40RX160 = new Opcode();
	
	/**
	 * No constant from this one onward carries a deprecation mark.
	 */
	public static final Opcode DSB_ASK_FM0_TX160RX400 = new Opcode();
	public static final Opcode DSB_ASK_M2_TX40RX160 = new Opcode();
	public static final Opcode PR_ASK_M4_TX40RX250 = new Opcode();
	public static final Opcode PR_ASK_M4_TX40RX300 = new Opcode();
	public static final Opcode PR_ASK_M2_TX40RX250 = new Opcode();
	public static final Opcode KIND_I = new Opcode();
	public static final Opcode DSB_ASK_M4_TX40RX256 = new Opcode();
	public static final Opcode PR_ASK_M4_TX40RX320 = new Opcode();
	public static final Opcode PR_ASK_FM0_TX40RX640 = new Opcode();
	public static final Opcode PR_ASK_M4_TX80RX320 = new Opcode();
	public static final Opcode PR_ASK_M4_TX40RX256 = new Opcode();
	public static final Opcode DSB_ASK_M8_TX40RX256 = new Opcode();
	public static final Opcode PR_ASK_M2_TX133RX640 = new Opcode();
	public static final Opcode PR_ASK_M2_TX50RX320 = new Opcode();
	public static final Opcode PR_ASK_M4_TX50RX320 = new Opcode();
	public static final Opcode PR_ASK_M4_TX50RX250 = new Opcode();
	public static final Opcode PR_ASK_FM0_TX133RX640 = new Opcode();
	public static final Opcode PR_ASK_M2_TX66RX320 = new Opcode();
	public static final Opcode PR_ASK_M8_TX50RX160 = new Opcode();
	public static final Opcode PR_ASK_M4_TX133RX640 = new Opcode();
	public static final Opcode DSB_ASK_FM0_TX160RX640 = new Opcode();
	public static final Opcode DSB_ASK_M2_TX160RX640 = new Opcode();
	public static final Opcode PR_ASK_FM0_TX66RX426 = new Opcode();
	
	/**
	 * These last two follow the same pattern. Their place in the list means nothing, because no
	 * instance stores an order or a code.
	 */
	public static final Opcode KIND_UPPER_A = new Opcode();
	public static final Opcode KIND_UPPER_B = new Opcode();
}
