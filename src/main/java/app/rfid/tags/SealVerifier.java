/*
 * Static checks classify a tag by fixed TID or EPC byte patterns, and two readers fetch a two-unit
 * USER-bank value as uppercase hex. The pattern checks look only at bytes the Tag already holds.
 * The serial readers go through SensorAccess and use the password only in the addressed variant.
 */
package app.rfid.tags;

import rfid.RfidException;
import rfid.Tag;

public class SealVerifier {

    /**
     * Needs a TID of at least four bytes, or an ArrayIndexOutOfBoundsException escapes. It matches
     * E2 01 20 followed by 04 or 05.
     */
    public static boolean isAlarmFrame(byte[] tid) {
        return tid[0] == (byte) 0xE2 && tid[1] == 0x01 && tid[2] == (byte) 0x20
                && (tid[3] == (byte) 0x04 || tid[3] == (byte) 0x05);
    }

    /**
     * Checks the first eight EPC bytes: 30, a low nibble of E in byte 1, then FE 2F 94 D0 1C, then
     * a zero high nibble in byte 7. A null or shorter EPC throws inside the try and returns false,
     * but a null tag throws before the try.
     */
    public static boolean isPatternA(Tag tag) {
        byte[] epc = tag.getEpc();
        try {
            if (epc[0] != 0x30) {
                return false;
            }
            if ((epc[1] & 0x0C) != 0x0C) {
                return false;
            }
            if ((epc[1] & 0x03) != 0x02) {
                return false;
            }
            if ((epc[2] & 0xFF) != 0xFE) {
                return false;
            }
            if ((epc[3] & 0xFF) != 0x2F) {
                return false;
            }
            if ((epc[4] & 0xFF) != 0x94) {
                return false;
            }
            if ((epc[5] & 0xF0) != 0xD0) {
                return false;
            }
            if ((epc[5] & 0x0F) != 0x00) {
                return false;
            }
            if ((epc[6] & 0xFF) != 0x1C) {
                return false;
            }
            if ((epc[7] & 0xF0) != 0x00) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Applies the same checks as isPatternA except that byte 7's high nibble must be 4, so no EPC
     * passes both.
     */
    public static boolean isPatternB(Tag tag) {
        byte[] epc = tag.getEpc();
        try {
            if (epc[0] != 0x30) {
                return false;
            }
            if ((epc[1] & 0x0C) != 0x0C) {
                return false;
            }
            if ((epc[1] & 0x03) != 0x02) {
                return false;
            }
            if ((epc[2] & 0xFF) != 0xFE) {
                return false;
            }
            if ((epc[3] & 0xFF) != 0x2F) {
                return false;
            }
            if ((epc[4] & 0xFF) != 0x94) {
                return false;
            }
            if ((epc[5] & 0xF0) != 0xD0) {
                return false;
            }
            if ((epc[5] & 0x0F) != 0x00) {
                return false;
            }
            if ((epc[6] & 0xFF) != 0x1C) {
                return false;
            }
            if ((epc[7] & 0xF0) != 0x40) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Reads the USER bank at 162 with length argument 2. addressed selects the password variant;
     * otherwise password is ignored. An RfidException, a null read or an empty read each give
     * null.
     */
    public static String readSerial(Tag t, boolean addressed, Integer password) {
        byte[] read;
        try {
            read = addressed ? SensorAccess.readWithRetryAddressed(t, (short) Tag.BankType.USER.getId(), (short) 162, (short) 2, password) :
                    SensorAccess.readWithRetry(t, (short) Tag.BankType.USER.getId(), (short) 162, (short) 2);
        } catch (RfidException e) {
            return null;
        }
        return ByteUtils.toHex(read);
    }

    /**
     * Works like readSerial but reads USER offset 408.
     */
    public static String readSecondarySerial(Tag t, boolean addressed, Integer password) {
        byte[] read;
        try {
            read = addressed ? SensorAccess.readWithRetryAddressed(t, (short) Tag.BankType.USER.getId(), (short) 408, (short) 2, password) :
                    SensorAccess.readWithRetry(t, (short) Tag.BankType.USER.getId(), (short) 408, (short) 2);
        } catch (RfidException e) {
            return null;
        }
        return ByteUtils.toHex(read);
    }
}
