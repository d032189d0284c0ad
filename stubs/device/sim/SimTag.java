package sim;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Stand-in for one tag in the simulated reader's field: its four memory banks (reserved with the
 * kill and access passwords, EPC, TID, user), its lock state and whether it was killed. The EPC is
 * read from the EPC bank each time (PC word bits 15-11 give its length in words), so a write there
 * changes it at once. The sensor type (0, 1 or 2) says which sensor tag it plays: type 0 keeps its
 * sensor map in bank 3; types 1 and 2 keep it in a sensor store behind the mailbox in bank 3.
 */
public class SimTag {
    /** Bank sizes in bytes: the EPC bank reaches the XPC words at 0x42, user memory 0x2114. */
    public static final int[] BANK_SIZES = {8, 0x46, 24, 0x2114};

    static final int OK = 0, BAD_ADDRESS = 205, TAG_LOCKED = 209, KILL_ERROR = 213;

    public final byte[][] banks = new byte[4][];
    /** The lock action bits as a Lock command sets them: kill, access, EPC, TID, user, two each. */
    public int lockBits;
    public boolean killed;
    /** The RSSI value the reader reports for this tag. */
    public short rssi = -550;
    /** Sensor types 1 and 2: the sensor's own memory (the RT sensor map), reached through the mailbox. */
    public byte[] store;

    public SimTag(byte[] epc, byte[] tid, byte[] user, int sensorType) {
        for (int bank = 0; bank < 4; bank++) {
            banks[bank] = new byte[BANK_SIZES[bank]];
        }
        int words = (epc.length + 1) / 2;
        ByteBuffer.wrap(banks[1]).putShort(2, (short) (words << 11));
        System.arraycopy(epc, 0, banks[1], 4, epc.length);
        if (tid.length > banks[2].length) {
            banks[2] = new byte[tid.length];
        }
        System.arraycopy(tid, 0, banks[2], 0, tid.length);
        System.arraycopy(user, 0, banks[3], 0, Math.min(user.length, banks[3].length));
        if (sensorType != 0) {
            // The user memory given is the sensor store; bank 3 is the mailbox.
            store = banks[3];
            banks[3] = new byte[BANK_SIZES[3]];
        }
    }

    /**
     * The mailbox trigger: runs the header's command (bytes 0-5: seq, 0x12 read or 0x13 write, word
     * address, word count) between the store and bank 3 from byte 8, and puts the reply at 6-7: seq
     * with 0xAC, or 0xFC when the command or range is bad.
     */
    void runMailbox() {
        byte[] box = banks[3];
        int address = 2 * (ByteBuffer.wrap(box).getShort(2) & 0xFFFF);
        int length = 2 * (ByteBuffer.wrap(box).getShort(4) & 0xFFFF);
        boolean done = address + length <= store.length && 8 + length <= box.length;
        if (done && box[1] == 0x12) {
            System.arraycopy(store, address, box, 8, length);
        } else if (done && box[1] == 0x13) {
            System.arraycopy(box, 8, store, address, length);
        } else {
            done = false;
        }
        box[6] = box[0];
        box[7] = (byte) (done ? 0xAC : 0xFC);
    }

    public byte[] epc() {
        int words = (banks[1][2] & 0xFF) >> 3;
        return Arrays.copyOfRange(banks[1], 4, Math.min(4 + 2 * words, banks[1].length));
    }

    int password(int offset) {
        return ByteBuffer.wrap(banks[0]).getInt(offset);
    }

    /** A lock area's two bits (password-protected, permanent) for a bank and byte address. */
    int lockArea(int bank, int address) {
        int area = bank == 0 ? (address < 4 ? 0 : 1) : bank + 1;
        return (lockBits >> (8 - 2 * area)) & 3;
    }

    /**
     * Null when a wrong password is given; else whether the tag is in its secured state (no access
     * password set, or the right one given).
     */
    Boolean secured(Integer password) {
        if (password != null && password != password(4)) {
            return null;
        }
        return password(4) == 0 || password != null;
    }

    /** Checks a read (write false) or write of bank memory; gives a status code. */
    int check(int bank, int address, int length, Integer password, boolean write) {
        if (bank < 0 || bank > 3 || address < 0 || length < 0 || address + length > banks[bank].length) {
            return BAD_ADDRESS;
        }
        Boolean secured = secured(password);
        if (secured == null) {
            return TAG_LOCKED;
        }
        for (int at = address; at < address + length; at += 4) {
            int area = lockArea(bank, at);
            // Password banks are read-protected by their lock bits too; the others only for writing.
            boolean guarded = write || bank == 0;
            if (guarded && (area & 2) != 0 && ((area & 1) != 0 || !secured)) {
                return TAG_LOCKED;
            }
        }
        return OK;
    }

    /** Applies a Lock payload (mask bits 19-10, action bits 9-0); permanent bits cannot change. */
    int lock(int payload, Integer password) {
        Boolean secured = secured(password);
        if (secured == null || !secured) {
            return TAG_LOCKED;
        }
        int mask = (payload >> 10) & 0x3FF;
        int changed = (lockBits ^ payload) & mask;
        for (int area = 0; area < 5; area++) {
            int bits = 3 << (8 - 2 * area);
            if ((lockBits & bits & 0x155) != 0 && (changed & bits) != 0) {
                return TAG_LOCKED;
            }
        }
        lockBits = (lockBits & ~mask) | (payload & mask);
        return OK;
    }

    int kill(int password) {
        if (password(0) == 0 || password != password(0)) {
            return KILL_ERROR;
        }
        killed = true;
        return OK;
    }
}
