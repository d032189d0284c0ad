/*
 * Reads a seal's state from tag memory and maps it to one of the enum's outcomes. readStatus reads
 * two bytes from the EPC bank at 64 through SensorAccess.readWithRetry and classifies the first
 * byte by its bits. In balanced mode it also reads a paired tag, built by rewriting the EPC
 * prefix, and combines the two results into one verdict. matchesHeader only checks byte prefixes
 * and does no reading.
 */
package app.rfid.tags;

import java.util.Arrays;

import rfid.RfidException;
import rfid.Tag;

public enum SealStatus {
    TAMPERED,
    RF_OVERPOWER,
    SEALED,
    CLOSE,
    OPEN,
    FAULTY,
    UNKNOWN,
    ERROR_READING_SEAL,
    ;

    /**
     * Returns a fresh array each call, in declaration order, with the same contents as values().
     */
    public static SealStatus[] all() {
        return new SealStatus[]{
                SealStatus.TAMPERED,
                SealStatus.RF_OVERPOWER,
                SealStatus.SEALED,
                SealStatus.CLOSE,
                SealStatus.OPEN,
                SealStatus.FAULTY,
                SealStatus.UNKNOWN,
                SealStatus.ERROR_READING_SEAL,
        };
    }

    /**
     * Without balancedSeal, a failed read gives ERROR_READING_SEAL. Bit 0x40 set gives
     * RF_OVERPOWER before anything else is checked, bit 0x80 clear gives TAMPERED, and otherwise
     * the result is SEALED.
     */
    public static SealStatus readStatus(Tag tag, boolean balancedSeal) {
        if (!balancedSeal) {
            byte[] status = SensorAccess.readWithRetry(tag, (short) Tag.BankType.EPC.getId(), (short) 64, (short) 2);
            if (status == null) {
                return ERROR_READING_SEAL;
            }
            byte byte1 = status[0];
            byte byte2 = status[1];
            if ((byte1 & 64) == 64) {
                return RF_OVERPOWER;
            }
            // byte1 is sign-extended, so masking with ~127 keeps only bit 7, and zero means that
            // bit is clear.
            if ((byte1 & ~127) == 0) {
                return TAMPERED;
            }
            return SEALED;
        }
        // pB holds the result for whichever read tag starts with 0xAA and pA the result for any
        // other prefix. A skipped or failed read leaves its slot null.
        SealStatus pA = null;
        SealStatus pB = null;
        for (int attempt = 0; 2 > attempt; ++attempt) {
            if (attempt == 1) {
                // read the paired tag whose EPC prefix is swapped between 0xAA and 0xBB
                byte[] reversedEpcArr = Arrays.copyOf(tag.getEpc(), tag.getPc());
                // 0xAA becomes 0xBB, and any other first or second byte, 0xBB included, becomes
                // 0xAA.
                reversedEpcArr[0] = (byte) (reversedEpcArr[0] == (byte) 0xAA ? 0xBB : 0xAA);
                reversedEpcArr[1] = (byte) (reversedEpcArr[1] == (byte) 0xAA ? 0xBB : 0xAA);
                // If the paired Tag cannot be built, its slot stays null and the call ends with
                // ERROR_READING_SEAL.
                try {
                    tag = new Tag(reversedEpcArr,
                            (short) reversedEpcArr.length,
                            tag.getTagHandle(), tag.requireReadPoint());
                } catch (RfidException e) {
                    continue;
                }
            }
            byte[] status = SensorAccess.readWithRetry(tag, (short) Tag.BankType.EPC.getId(), (short) 64, (short) 2);
            if (status == null) {
                continue;
            }
            byte byte1 = status[0];
            byte byte2 = status[1];
            if ((byte1 & 64) == 64) {
                if (tag.getEpc()[0] == (byte) 0xAA) {
                    pB = SealStatus.RF_OVERPOWER;
                } else {
                    pA = SealStatus.RF_OVERPOWER;
                }
                continue;
            }
            if ((byte1 & ~127) == 0) {
                if (tag.getEpc()[0] == (byte) 0xAA) {
                    pB = SealStatus.TAMPERED;
                } else {
                    pA = SealStatus.TAMPERED;
                }
                continue;
            }
            if (tag.getEpc()[0] == (byte) 0xAA) {
                pB = SealStatus.SEALED;
            } else {
                pA = SealStatus.SEALED;
            }
        }
        // Both sides must have been read; one missing side gives ERROR_READING_SEAL.
        if (pA == null || pB == null) {
            return ERROR_READING_SEAL;
        }

        // Both SEALED gives OPEN, B TAMPERED with A SEALED gives CLOSE, and both TAMPERED gives
        // TAMPERED. These pairs are tested before overpower. Any pair left unmatched without
        // overpower, such as B SEALED with A TAMPERED, falls through to FAULTY.
        if (pB == SealStatus.SEALED && pA == SealStatus.SEALED) {
            return OPEN;
        }
        if (pB == SealStatus.TAMPERED && pA == SealStatus.SEALED) {
            return CLOSE;
        }
        if (pB == SealStatus.TAMPERED && pA == SealStatus.TAMPERED) {
            return TAMPERED;
        }
        if (pB == SealStatus.RF_OVERPOWER) {
            return RF_OVERPOWER;
        }
        if (pA == SealStatus.RF_OVERPOWER) {
            return RF_OVERPOWER;
        }
        return FAULTY;
    }

    /**
     * True only for a non-empty EPC and a TID of at least four bytes starting E2 00 68 0B. tid
     * must be non-null whenever epc is non-empty, since its length is read unguarded.
     */
    public static boolean matchesHeader(byte[] epc, byte[] tid) {
        return epc != null && epc.length > 0 && tid.length > 3 && tid[0] == (byte) 0xE2 && tid[1] == 0x00 && tid[2] == 0x68 && tid[3] == 0x0B;
    }

    @Override
    public String toString() {
        return name();
    }
}
