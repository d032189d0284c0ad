/*
 * Drives a data-logging sensor tag through its reader handle. It reads status, configuration,
 * device info and stored samples, starts logging, sets or clears an alarm bit, writes the sampling
 * configuration, and rewrites EPC words and the EPC length. Most operations share one shape: clear
 * the caller's AtomicBoolean cancel flag, repeat the tag access in a loop that swallows failures
 * until it succeeds or another thread sets the flag, then clear the flag again and return a map,
 * list or Boolean that says which way it ended. An int accessMethod picks the path: 0 calls
 * readTagData and writeTagData on the tag handle, while 1 and other values go through readMemory
 * and writeMemory, which send user-bank traffic through BlockIo, and the branch for other values
 * uses a 12-bin layout. Most operations also come in a form taking a password; for the user bank
 * the block helpers send lockTag 0x800 before and lockTag 0x802 after each BlockIo call.
 */
package app.rfid.tags;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;
import rfid.RfidException;
import rfid.Tag;

/**
 * Has no fields; all state travels in the arguments, chiefly the cancel flag, which a caller
 * shares with whichever thread may abort an operation and which most operations clear on entry and
 * before returning a result.
 */
public class SensorAccess {

    /**
     * Reads the 0x3A-byte block at user offset 0xA2 with the password and decodes it into a map:
     * status 0, 1 or 2 from the shipping and stop dates, both dates, sampleCounterT and
     * sampleCounterH, and bin_alarm_i and bin_counter_i per bin. A failed attempt is retried until
     * one decodes or another thread sets cancel; a cancelled result carries cancelled=true and no
     * guarantee of any other key. Indices into res are offsets from 0xA2, so res[50] is user
     * offset 0xD4, where readDeviceInfo reads the same two dates.
     */
    public static HashMap<String,Object> readSensorStatus(AtomicBoolean cancel, Tag tag, int accessMethod, int password) {
        HashMap<String,Object> result = new HashMap<>();

        // Any cancel raised before the call is wiped here, so only a request made while the loop
        // runs stops it.
        cancel.set(false);

        // There is no delay or attempt limit between tries: a tag that never answers keeps this
        // loop spinning until cancel is set.
        while (!cancel.get()) {
            if (accessMethod == 0) {
                try {
                    // This branch catches only RfidException, so any other exception raised while
                    // decoding the reply leaves the method with cancel not cleared.
                    byte[] res = tag.getTagHandle().readTagData(tag, (short) Tag.BankType.USER.getId(), (short) 0xA2,
                            (short) 0x3A, password);

                    // Each date is two 16-bit words stored low word first: bytes 52..53 become the
                    // high half and 50..51 the low half of an unsigned 32-bit value, and the four
                    // leading zeros keep the long non-negative. Example: bytes 50..53 = 00 01 00
                    // 02 give 0x00020001 = 131073.
                    long shippingDate = ByteBuffer.wrap(new byte[] { 0, 0, 0, 0,
                            res[52], res[53], res[50], res[51] }).getLong();

                    long stopDate = ByteBuffer.wrap(new byte[] { 0, 0, 0, 0,
                            res[56], res[57], res[54], res[55] }).getLong();

                    // Status is 0 when both dates are zero, 1 when shipping is set and stop is
                    // zero, and 2 for every other pair, which includes a stop date set together
                    // with a zero shipping date.
                    if((shippingDate == 0) && (shippingDate==stopDate)) {
                        result.put("status", 0);
                    } else if((shippingDate != 0) && (stopDate == 0)) {
                        result.put("status", 1);
                    } else {
                        result.put("status", 2);
                    }

                    result.put("shippingDate", shippingDate);
                    result.put("stopDate", stopDate);
                    // Two bytes are widened to an int with zero high bytes, so the counter reads
                    // unsigned, 0..65535; e.g. FF FF gives 65535, not -1.
                    result.put("sampleCounterT", ByteBuffer.wrap(new byte[] { 0, 0,
                            res[44], res[45] }).getInt());

                    // This layout reads no humidity counter; the key is still filled, with 0, so
                    // the map has the same keys as the 12-bin branch.
                    result.put("sampleCounterH", 0);

                    //Decode the bin alarm flags
                    int statusFlags = ByteBuffer.wrap(new byte[] { 0, 0,
                            res[8], res[9] }).getInt() & 0xffff;

                    // Bit i of the 16-bit mask from bytes 8..9 (byte 8 high) gives bin_alarm_i,
                    // and bin i's counter sits at bytes 10+2i and 11+2i, so bin 15's counter ends
                    // at byte 41, before the sample counter at 44. Example: mask 0x0005 raises
                    // bins 0 and 2.
                    for (int i = 0; i < 16; i++) {
                        // (int) Math.pow(2, i) is exact for these i and equals 1 << i; the test is
                        // true only when that single bit is set in the mask.
                        result.put("bin_alarm_" + i, (statusFlags & ((int) Math.pow(2, i))) == ((int) Math.pow(2, i)));
                        result.put("bin_counter_" + i, ByteBuffer.wrap(new byte[] { 0, 0,
                                res[10 + (i * 2)], res[10 + (i * 2) + 1] }).getInt());
                    }

                    // cancelled=false marks a finished reading; callers tell it from a cancelled
                    // result by this key alone.
                    result.put("cancelled", false);

                    // Clearing before each return leaves the flag false for the next operation on
                    // either kind of exit.
                    cancel.set(false);

                    return result;
                } catch (RfidException e) {
                }
            } else if (accessMethod == 1) {
                // Same layout and decode as the direct path, but read through readMemoryAddressed,
                // which for the user bank wraps a BlockIo read in lockTag 0x800 and 0x802 with the
                // password. Because Exception is caught here, a decoding error is retried like a
                // failed read.
                try {
                    byte[] res = readMemoryAddressed(tag, (short) Tag.BankType.USER.getId(), (short) 0xA2, (short) 0x3A, password);

                    long shippingDate = ByteBuffer.wrap(new byte[]{0, 0, 0, 0,
                            res[52], res[53], res[50], res[51]}).getLong();

                    long stopDate = ByteBuffer.wrap(new byte[]{0, 0, 0, 0,
                            res[56], res[57], res[54], res[55]}).getLong();

                    if ((shippingDate == 0) && (shippingDate == stopDate)) {
                        result.put("status", 0);
                    } else if ((shippingDate != 0) && (stopDate == 0)) {
                        result.put("status", 1);
                    } else {
                        result.put("status", 2);
                    }

                    result.put("shippingDate", shippingDate);
                    result.put("stopDate", stopDate);
                    result.put("sampleCounterT", ByteBuffer.wrap(new byte[]{0, 0,
                            res[44], res[45]}).getInt());

                    result.put("sampleCounterH", 0);

                    //Decode the bin alarm flags
                    int statusFlags = ByteBuffer.wrap(new byte[]{0, 0,
                            res[8], res[9]}).getInt() & 0xffff;

                    for (int i = 0; i < 16; i++) {
                        result.put("bin_alarm_" + i, (statusFlags & ((int) Math.pow(2, i))) == ((int) Math.pow(2, i)));
                        result.put("bin_counter_" + i, ByteBuffer.wrap(new byte[]{0, 0,
                                res[10 + (i * 2)], res[10 + (i * 2) + 1]}).getInt());
                    }

                    result.put("cancelled", false);

                    cancel.set(false);

                    return result;
                } catch(Exception e) {
                }
            } else {
                // Branch for every accessMethod other than 0 and 1: the same block and dates, but
                // the temperature counter moves to bytes 38..39, a humidity counter follows at
                // 40..41, and only 12 bins are decoded.
                try {
                    byte[] res = readMemoryAddressed(tag, (short) Tag.BankType.USER.getId(), (short) 0xA2, (short) 0x3A, password);

                    long shippingDate = ByteBuffer.wrap(new byte[]{0, 0, 0, 0,
                            res[52], res[53], res[50], res[51]}).getLong();

                    long stopDate = ByteBuffer.wrap(new byte[]{0, 0, 0, 0,
                            res[56], res[57], res[54], res[55]}).getLong();

                    if ((shippingDate == 0) && (shippingDate == stopDate)) {
                        result.put("status", 0);
                    } else if ((shippingDate != 0) && (stopDate == 0)) {
                        result.put("status", 1);
                    } else {
                        result.put("status", 2);
                    }

                    result.put("shippingDate", shippingDate);
                    result.put("stopDate", stopDate);
                    result.put("sampleCounterT", ByteBuffer.wrap(new byte[]{0, 0,
                            res[38], res[39]}).getInt());

                    result.put("sampleCounterH", ByteBuffer.wrap(new byte[]{0, 0,
                            res[40], res[41]}).getInt());

                    //Decode the bin alarm flags
                    int statusFlags = ByteBuffer.wrap(new byte[]{0, 0,
                            res[8], res[9]}).getInt() & 0xffff;

                    // Only bins 0..11 here, so the keys bin_alarm_12..15 and bin_counter_12..15
                    // are absent rather than false or zero, and bits 12..15 of the alarm mask are
                    // ignored; callers must not expect 16 entries.
                    for (int i = 0; i < 12; i++) {
                        result.put("bin_alarm_" + i, (statusFlags & ((int) Math.pow(2, i))) == ((int) Math.pow(2, i)));
                        result.put("bin_counter_" + i, ByteBuffer.wrap(new byte[]{0, 0,
                                res[10 + (i * 2)], res[10 + (i * 2) + 1]}).getInt());
                    }

                    result.put("cancelled", false);

                    cancel.set(false);

                    return result;
                } catch(Exception e) {
                }
            }
        }

        // Reached only when cancel ended the loop; keys put by an attempt that failed partway, in
        // the branches that catch Exception, may still sit in the map next to cancelled=true.
        result.put("cancelled", true);
        cancel.set(false);

        return result;
    }

    /**
     * Starts logging in three phases and returns false when all finish, true when cancel ends any
     * of them, so true means not done. It sets bit 0 of byte 1 in the 2-byte word at user offset
     * 0x14 by read-modify-write, busy-waits 2200 ms (5000 ms when accessMethod is not 0), then
     * writes the start time in seconds as four word-swapped bytes at offset 0x18. No password is
     * sent; startLoggingAddressed is the twin that sends one.
     */
    public static Boolean startLogging(AtomicBoolean cancel, Tag tag, int accessMethod) {
        cancel.set(false);

        // The time is taken once at entry, so the stored start time is when the call began,
        // however long the retries and the wait take.
        long msSinceEpoch = new Date().getTime();
        long sSinceEpoch = msSinceEpoch / 1000;

        // Big-endian long: bytes 4..7 hold the low 32 bits of the seconds count, the only part
        // that is kept.
        ByteBuffer b = ByteBuffer.allocate(8).putLong(sSinceEpoch);

        // Stores the low word before the high word, the order readDeviceInfo undoes when it
        // rebuilds initDate from offset 0x18. Example: seconds 0x12345678 become 56 78 12 34.
        byte[] shippingTimeStamp = new byte[] {b.get(6), b.get(7), b.get(4), b.get(5)};

        // s records that the flag bit was written; the loop sees it and leaves at the next pass,
        // before touching the tag again.
        boolean s = false;

        while (!cancel.get()) {
            if (s)
                break;
            if (accessMethod == 0) {
                try {
                    byte[] res = tag.getTagHandle().readTagData(tag, (short) Tag.BankType.USER.getId(), (short) 0x14,
                            (short) 0x02);
                    // OR with 1 sets bit 0 and keeps every other bit as read, so the write-back
                    // changes only that bit; e.g. 0x08 becomes 0x09.
                    res[1] = (byte) (res[1] | 1);
                    tag.getTagHandle().writeTagData(tag, (short) Tag.BankType.USER.getId(), (short) 0x14,
                            (short) 0x02, res);
                    s = true;
                } catch (RfidException localRfidException) {
                }
            } else if (accessMethod == 1) {
                // For accessMethod 1 and up, the read and the write go through readMemory and
                // writeMemory, which use BlockIo for the user bank; any Exception from them
                // restarts the whole read-modify-write from a fresh read.
                try {
                    byte[] res = readMemory(tag, (short) Tag.BankType.USER.getId(), (short) 0x14,
                            (short) 0x02);
                    res[1] = (byte) (res[1] | 1);
                    writeMemory(tag, (short) Tag.BankType.USER.getId(), (short) 0x14,
                            (short) 0x02, res);
                    s = true;
                } catch (Exception localException1) {
                }
            } else {
                try {
                    byte[] res = readMemory(tag, (short) Tag.BankType.USER.getId(), (short) 0x14,
                            (short) 0x02);
                    res[1] = (byte) (res[1] | 1);
                    writeMemory(tag, (short) Tag.BankType.USER.getId(), (short) 0x14,
                            (short) 0x02, res);
                    s = true;
                } catch (Exception e) {
                }
            }
        }

        // If cancel came during the first phase, both the wait and the timestamp are skipped and
        // true is returned, even when the flag bit was already written just before the cancel.
        if(!cancel.get()) {
            long initTime = System.currentTimeMillis();

            // The wait depends only on accessMethod: 2200 ms for 0 and 5000 ms for every other
            // value, including values no branch names.
            int waitTime = 2200;

            if (accessMethod != 0) {
                waitTime = 5000;
            }

            // Spins on Thread.yield, keeping a CPU busy, and does not look at cancel, so a cancel
            // raised now takes effect only after the full wait, when the timestamp loop is
            // skipped.
            while (System.currentTimeMillis() - initTime < waitTime) {
                Thread.yield();
            }
        } else {
            Boolean result = true;
            cancel.set(false);
            return result;
        }

        // Writes the four timestamp bytes computed at entry, retrying until one write succeeds or
        // cancel is set; a cancel here leaves the flag bit set without a timestamp on the tag.
        while (!cancel.get()) {
            if (accessMethod == 0) {
                try {
                    tag.getTagHandle().writeTagData(tag, (short) Tag.BankType.USER.getId(), (short) 0x18,
                            (short) 0x04, shippingTimeStamp);

                    // false is the success value in this method; every other exit returns true
                    // after a cancel.
                    Boolean result = false;

                    cancel.set(false);

                    return result;
                } catch (RfidException localRfidException2) {
                }
            } else if (accessMethod == 1) {
                try {
                    writeMemory(tag, (short) Tag.BankType.USER.getId(), (short) 0x18,
                            (short) 0x04, shippingTimeStamp);

                    Boolean result = false;

                    cancel.set(false);

                    return result;
                } catch (Exception localException2) {

                }
            } else {
                try {
                    writeMemory(tag, (short) Tag.BankType.USER.getId(), (short) 0x18,
                            (short) 0x04, shippingTimeStamp);

                    Boolean result = false;

                    cancel.set(false);

                    return result;
                } catch (Exception e) {
                }
            }
        }

        // Only reached when cancel stopped the timestamp loop.
        Boolean result = true;
        cancel.set(false);
        return result;
    }

    /**
     * Same steps and return values as startLogging, with the access password on every tag access.
     */
    public static Boolean startLoggingAddressed(AtomicBoolean cancel, Tag tag, int accessMethod, int password) {
        cancel.set(false);

        long msSinceEpoch = new Date().getTime();
        long sSinceEpoch = msSinceEpoch / 1000;

        ByteBuffer b = ByteBuffer.allocate(8).putLong(sSinceEpoch);

        byte[] shippingTimeStamp = new byte[] {b.get(6), b.get(7), b.get(4), b.get(5)};

        boolean s = false;

        while (!cancel.get()) {
            if (s)
                break;
            if (accessMethod == 0) {
                try {
                    byte[] res = tag.getTagHandle().readTagData(tag, (short) Tag.BankType.USER.getId(), (short) 0x14,
                            (short) 0x02, password);
                    res[1] = (byte) (res[1] | 1);
                    tag.getTagHandle().writeTagData(tag, (short) Tag.BankType.USER.getId(), (short) 0x14,
                            (short) 0x02, res, password);
                    s = true;
                } catch (RfidException localRfidException) {
                }
            } else if (accessMethod == 1) {
                try {
                    // readMemoryAddressed and writeMemoryAddressed each send their own lockTag
                    // 0x800 and 0x802 around their BlockIo call, so one read-modify-write here
                    // sends four lockTag commands around two BlockIo calls.
                    byte[] res = readMemoryAddressed(tag, (short) Tag.BankType.USER.getId(), (short) 0x14,
                            (short) 0x02, password);
                    res[1] = (byte) (res[1] | 1);
                    writeMemoryAddressed(tag, (short) Tag.BankType.USER.getId(), (short) 0x14,
                            (short) 0x02, res, password);
                    s = true;
                } catch (Exception localException1) {
                }
            } else {
                try {
                    byte[] res = readMemoryAddressed(tag, (short) Tag.BankType.USER.getId(), (short) 0x14,
                            (short) 0x02, password);
                    res[1] = (byte) (res[1] | 1);
                    writeMemoryAddressed(tag, (short) Tag.BankType.USER.getId(), (short) 0x14,
                            (short) 0x02, res, password);
                    s = true;
                } catch (Exception e) {
                }
            }
        }

        if(!cancel.get()) {
            long initTime = System.currentTimeMillis();

            int waitTime = 2200;

            if (accessMethod != 0) {
                waitTime = 5000;
            }

            while (System.currentTimeMillis() - initTime < waitTime) {
                Thread.yield();
            }
        } else {
            Boolean result = true;
            cancel.set(false);
            return result;
        }

        while (!cancel.get()) {
            if (accessMethod == 0) {
                try {
                    // On the direct path the password goes straight to writeTagData; no lockTag
                    // command is sent.
                    tag.getTagHandle().writeTagData(tag, (short) Tag.BankType.USER.getId(), (short) 0x18,
                            (short) 0x04, shippingTimeStamp, password);

                    Boolean result = false;

                    cancel.set(false);

                    return result;
                } catch (RfidException localRfidException2) {
                }
            } else if (accessMethod == 1) {
                try {
                    writeMemoryAddressed(tag, (short) Tag.BankType.USER.getId(), (short) 0x18,
                            (short) 0x04, shippingTimeStamp, password);

                    Boolean result = false;

                    cancel.set(false);

                    return result;
                } catch (Exception localException2) {

                }
            } else {
                try {
                    writeMemoryAddressed(tag, (short) Tag.BankType.USER.getId(), (short) 0x18,
                            (short) 0x04, shippingTimeStamp, password);

                    Boolean result = false;

                    cancel.set(false);

                    return result;
                } catch (Exception e) {
                }
            }
        }

        Boolean result = true;
        cancel.set(false);
        return result;
    }

    /**
     * Sets bit 2 (value 4) of byte 1 in the 2-byte word at user offset 0x14 by read-modify-write,
     * retrying until written or cancelled, then waits 2200 ms (5000 ms when accessMethod is not 0)
     * while polling cancel. It returns false after a full wait and true when cancel ended either
     * phase; the bit is not read back, so false means written and waited, not verified.
     */
    public static Boolean enableAlarmFlag(AtomicBoolean cancel, Tag tag, int accessMethod) {
        cancel.set(false);

        Date currentTime = new Date();

        boolean s = false;

        // Same retry loop as startLogging's first phase: failures are swallowed and the access
        // repeats until s is set or cancel is raised.
        while (!cancel.get()) {
            if (s)
                break;
            if (accessMethod == 0) {
                try {
                    byte[] res = tag.getTagHandle().readTagData(tag, (short) Tag.BankType.USER.getId(), (short) 0x14,
                            (short) 0x02);
                    // Only value 4 changes; e.g. 0x09 becomes 0x0D, with bits 0 and 3 kept as
                    // read.
                    res[1] = (byte) (res[1] | 4);
                    tag.getTagHandle().writeTagData(tag, (short) Tag.BankType.USER.getId(), (short) 0x14,
                            (short) 0x02, res);
                    s = true;
                } catch (RfidException localRfidException) {
                }
            } else if (accessMethod == 1) {
                try {
                    byte[] res = readMemory(tag, (short) Tag.BankType.USER.getId(), (short) 0x14,
                            (short) 0x02);
                    res[1] = (byte) (res[1] | 4);
                    writeMemory(tag, (short) Tag.BankType.USER.getId(), (short) 0x14,
                            (short) 0x02, res);
                    s = true;
                } catch (Exception localException1) {

                }
            } else {
                try {
                    byte[] res = readMemory(tag, (short) Tag.BankType.USER.getId(), (short) 0x14,
                            (short) 0x02);
                    res[1] = (byte) (res[1] | 4);
                    writeMemory(tag, (short) Tag.BankType.USER.getId(), (short) 0x14,
                            (short) 0x02, res);
                    s = true;
                } catch (Exception e) {
                }
            }
        }

        // A cancel during the first phase skips the wait and falls through to the final return of
        // true.
        if(!cancel.get()) {
            long initTime = System.currentTimeMillis();

            int waitTime = 2200;

            if (accessMethod != 0) {
                waitTime = 5000;
            }

            // Unlike startLogging's wait, this loop checks cancel on each pass and can return true
            // early, although the bit is already written by then.
            while (System.currentTimeMillis() - initTime < waitTime) {
                Thread.yield();

                if (cancel.get()) {
                    Boolean result = true;
                    cancel.set(false);
                    return result;
                }
            }

            // A full wait with no cancel is reported as success.
            Boolean result = false;
            cancel.set(false);
            return result;
        }

        Boolean result = true;
        cancel.set(false);
        return result;
    }

    /**
     * Same as enableAlarmFlag, with the access password.
     */
    public static Boolean enableAlarmFlagAddressed(AtomicBoolean cancel, Tag tag, int accessMethod, int password) {
        cancel.set(false);

        Date currentTime = new Date();

        boolean s = false;

        while (!cancel.get()) {
            if (s)
                break;
            if (accessMethod == 0) {
                // Read and write both carry the password; if the write fails, the next attempt
                // reads the word again instead of reusing res.
                try {
                    byte[] res = tag.getTagHandle().readTagData(tag, (short) Tag.BankType.USER.getId(), (short) 0x14,
                            (short) 0x02, password);
                    res[1] = (byte) (res[1] | 4);
                    tag.getTagHandle().writeTagData(tag, (short) Tag.BankType.USER.getId(), (short) 0x14,
                            (short) 0x02, res, password);
                    s = true;
                } catch (RfidException localRfidException) {
                }
            } else if (accessMethod == 1) {
                try {
                    byte[] res = readMemoryAddressed(tag, (short) Tag.BankType.USER.getId(), (short) 0x14,
                            (short) 0x02, password);
                    res[1] = (byte) (res[1] | 4);
                    // Each Addressed helper sends its own lockTag 0x800 before and 0x802 after its
                    // BlockIo call, so the read and the write are bracketed separately.
                    writeMemoryAddressed(tag, (short) Tag.BankType.USER.getId(), (short) 0x14,
                            (short) 0x02, res, password);
                    s = true;
                } catch (Exception localException1) {

                }
            } else {
                try {
                    byte[] res = readMemoryAddressed(tag, (short) Tag.BankType.USER.getId(), (short) 0x14,
                            (short) 0x02, password);
                    res[1] = (byte) (res[1] | 4);
                    writeMemoryAddressed(tag, (short) Tag.BankType.USER.getId(), (short) 0x14,
                            (short) 0x02, res, password);
                    s = true;
                } catch (Exception e) {
                }
            }
        }

        if(!cancel.get()) {
            long initTime = System.currentTimeMillis();

            int waitTime = 2200;

            if (accessMethod != 0) {
                waitTime = 5000;
            }

            while (System.currentTimeMillis() - initTime < waitTime) {
                Thread.yield();

                if (cancel.get()) {
                    Boolean result = true;
                    cancel.set(false);
                    return result;
                }
            }

            Boolean result = false;
            cancel.set(false);
            return result;
        }

        Boolean result = true;
        cancel.set(false);
        return result;
    }

    /**
     * Clears bit 2 (value 4) of byte 1 in the word at user offset 0x14, the bit enableAlarmFlag
     * sets, with the same retry loop, the same 2200 or 5000 ms wait that polls cancel, and the
     * same returns: false after a full wait, true on cancel.
     */
    public static Boolean disableAlarmFlag(AtomicBoolean cancel, Tag tag, int accessMethod) {
        cancel.set(false);

        Date currentTime = new Date();

        boolean s = false;

        while (!cancel.get()) {
            if (s)
                break;
            if (accessMethod == 0) {
                try {
                    byte[] res = tag.getTagHandle().readTagData(tag, (short) Tag.BankType.USER.getId(), (short) 0x14,
                            (short) 0x02);
                    // ~4 is all ones except value 4, so the AND clears just that bit; e.g. 0x0D
                    // becomes 0x09, and a byte already without it is written back unchanged.
                    res[1] = (byte) (res[1] & (~4));
                    tag.getTagHandle().writeTagData(tag, (short) Tag.BankType.USER.getId(), (short) 0x14,
                            (short) 0x02, res);
                    s = true;
                } catch (RfidException localRfidException) {
                }
            } else if (accessMethod == 1) {
                try {
                    byte[] res = readMemory(tag, (short) Tag.BankType.USER.getId(), (short) 0x14,
                            (short) 0x02);
                    res[1] = (byte) (res[1] & (~4));
                    writeMemory(tag, (short) Tag.BankType.USER.getId(), (short) 0x14,
                            (short) 0x02, res);
                    s = true;
                } catch (Exception localException1) {

                }
            } else {
                try {
                    byte[] res = readMemory(tag, (short) Tag.BankType.USER.getId(), (short) 0x14,
                            (short) 0x02);
                    res[1] = (byte) (res[1] & (~4));
                    writeMemory(tag, (short) Tag.BankType.USER.getId(), (short) 0x14,
                            (short) 0x02, res);
                    s = true;
                } catch (Exception e) {
                }
            }
        }

        if(!cancel.get()) {
            long initTime = System.currentTimeMillis();

            int waitTime = 2200;

            if (accessMethod != 0) {
                waitTime = 5000;
            }

            while (System.currentTimeMillis() - initTime < waitTime) {
                Thread.yield();

                if (cancel.get()) {
                    Boolean result = true;
                    cancel.set(false);
                    return result;
                }
            }

            Boolean result = false;
            cancel.set(false);
            return result;
        }

        Boolean result = true;
        cancel.set(false);
        return result;
    }

    /**
     * Clears the same bit as disableAlarmFlag with the password on every read and write; the wait
     * and the return values match it.
     */
    public static Boolean disableAlarmFlagAddressed(AtomicBoolean cancel, Tag tag, int accessMethod, int password) {
        cancel.set(false);

        Date currentTime = new Date();

        boolean s = false;

        while (!cancel.get()) {
            if (s)
                break;
            if (accessMethod == 0) {
                try {
                    byte[] res = tag.getTagHandle().readTagData(tag, (short) Tag.BankType.USER.getId(), (short) 0x14,
                            (short) 0x02, password);
                    // The word is read again on every attempt, so bits that changed on the tag
                    // between tries are kept in the write-back.
                    res[1] = (byte) (res[1] & (~4));
                    tag.getTagHandle().writeTagData(tag, (short) Tag.BankType.USER.getId(), (short) 0x14,
                            (short) 0x02, res, password);
                    s = true;
                } catch (RfidException localRfidException) {
                }
            } else if (accessMethod == 1) {
                try {
                    byte[] res = readMemoryAddressed(tag, (short) Tag.BankType.USER.getId(), (short) 0x14,
                            (short) 0x02, password);
                    res[1] = (byte) (res[1] & (~4));
                    writeMemoryAddressed(tag, (short) Tag.BankType.USER.getId(), (short) 0x14,
                            (short) 0x02, res, password);
                    s = true;
                } catch (Exception localException1) {

                }
            } else {
                try {
                    byte[] res = readMemoryAddressed(tag, (short) Tag.BankType.USER.getId(), (short) 0x14,
                            (short) 0x02, password);
                    res[1] = (byte) (res[1] & (~4));
                    writeMemoryAddressed(tag, (short) Tag.BankType.USER.getId(), (short) 0x14,
                            (short) 0x02, res, password);
                    s = true;
                } catch (Exception e) {
                }
            }
        }

        if(!cancel.get()) {
            long initTime = System.currentTimeMillis();

            int waitTime = 2200;

            if (accessMethod != 0) {
                waitTime = 5000;
            }

            while (System.currentTimeMillis() - initTime < waitTime) {
                Thread.yield();

                if (cancel.get()) {
                    Boolean result = true;
                    cancel.set(false);
                    return result;
                }
            }

            Boolean result = false;
            cancel.set(false);
            return result;
        }

        Boolean result = true;
        cancel.set(false);
        return result;
    }

    /**
     * Writes sampling parameters and per-bin settings into user memory from offset 0x14 and
     * returns false on success or true when cancelled. accessMethod 0 writes field by field: the
     * flags word at 0x14, delay at 0x16, ETA at 0x1C, then from 0x20 the last-bin mask, store
     * mask, timestamp mask and the limit, sample-time and threshold arrays. The other values read
     * one block (0x72 or 0x6A bytes), patch it at the same layout and write it back in one
     * writeMemory call. samplingParameters needs samplingDelay, eta, sensitivity and
     * sampleTimestampStore; each bin map needs upperLimit, sampleTime, threshold and
     * enableSampleStore.
     */
    public static Boolean writeConfiguration(AtomicBoolean cancel, Tag tag, int accessMethod, HashMap<String,Object> samplingParameters,
                                             HashMap<String,HashMap<String,Object>>binsConfigurations) {
        cancel.set(false);

        Date currentTime = new Date();

        // Unboxing casts: a missing key gives a NullPointerException and a wrong type a
        // ClassCastException, thrown here before the loop and outside any catch, with cancel
        // already cleared.
        int samplingDelay = (Integer) samplingParameters.get("samplingDelay");
        int eta = (Integer) samplingParameters.get("eta");
        int sensitivity = (Integer) samplingParameters.get("sensitivity");
        boolean sampleTimestampStore = (boolean) samplingParameters.get("sampleTimestampStore");

        // s turns true only after every write of one attempt has succeeded; each branch sets it as
        // its last step.
        boolean s = false;

        // A cancel seen between writes sends control back here through continue and ends the loop,
        // leaving the fields written so far on the tag.
        while (!cancel.get()) {
            if (s)
                break;
            if (accessMethod == 0) {
                try {
                    // Only the 2-byte flags word at 0x14 is read; the other fields on this path
                    // are written without reading them first.
                    byte[] res = tag.getTagHandle().readTagData(tag, (short) Tag.BankType.USER.getId(), (short) 0x14,
                            (short) 0x02);

                    // Bit 3 (value 8) of byte 1 follows the delay: set for any delay above 0,
                    // cleared for 0 or below. readConfiguration requires this pairing.
                    if (samplingDelay > 0) {
                        res[1] = (byte) (res[1] | 8);
                    } else {
                        res[1] = (byte) (res[1] & (~8));
                    }

                    // This path keeps sensitivity in bits 4 and 5 (16 and 32): 1 sets only bit 4,
                    // 2 only bit 5, and any other value sets both. readConfiguration's direct path
                    // reads them back as (byte & 48) >> 4, giving 1, 2 and 3.
                    if (sensitivity == 1) {
                        res[1] = (byte) ((res[1] | 16) & (~32));
                    } else if (sensitivity == 2) {
                        res[1] = (byte) ((res[1] | 32) & (~16));
                    } else {
                        res[1] = (byte) (res[1] | 32 | 16);
                    }

                    tag.getTagHandle().writeTagData(tag, (short) Tag.BankType.USER.getId(), (short) 0x14,
                            (short) 0x02, res);

                    if (cancel.get()) {
                        continue;
                    }

                    //Programm sampling delay
                    ByteBuffer b = ByteBuffer.allocate(4);
                    // Big-endian int; only bytes 2..3, the low 16 bits, are written, so the delay
                    // is stored modulo 65536; e.g. 70000 is stored as 4464.
                    byte[] delayBytes = b.putInt(samplingDelay).array();

                    tag.getTagHandle().writeTagData(tag, (short) Tag.BankType.USER.getId(), (short) 0x16,
                            (short) 0x02, new byte[] { delayBytes[2], delayBytes[3] });

                    // clear() resets the position so the same 4-byte buffer takes the next value;
                    // putInt then overwrites all four bytes.
                    b.clear().rewind();

                    //Programm ETA
                    byte[] etaBytes = b.putInt(eta).array();

                    // ETA goes to 0x1C as low word then high word, the order readConfiguration
                    // undoes; e.g. eta 0x00010002 writes 00 02 00 01.
                    tag.getTagHandle().writeTagData(tag, (short) Tag.BankType.USER.getId(), (short) 0x1C,
                            (short) 0x04, new byte[]{etaBytes[2], etaBytes[3], etaBytes[0], etaBytes[1]});

                    if (cancel.get()) {
                        continue;
                    }

                    b.clear().rewind();

                    // Bin data starts at 0x20 and advances by each block's length: with 16 bins
                    // the last-bin mask is at 0x20, the store mask at 0x22, the timestamp mask at
                    // 0x24, limits at 0x26, sample times at 0x46 and thresholds at 0x66, the same
                    // offsets the block paths patch at res[12] onward.
                    int sampleConfAddress = (short) 0x20;

                    // getBinCount gives 16 here unless accessMethod is 2, so each array is 32
                    // bytes; ByteBuffer.allocate zero-fills, so slots no bin fills are written as
                    // 0.
                    int sampleConfAddressSize=(getBinCount(accessMethod)*2);

                    ByteBuffer sampleLimits = ByteBuffer.allocate(sampleConfAddressSize);
                    ByteBuffer sampleConfig = ByteBuffer.allocate(sampleConfAddressSize);
                    ByteBuffer samplingTemperatures = ByteBuffer.allocate(sampleConfAddressSize);

                    int lastBin = 0;
                    int binStore = 0;
                    int limitCount = 0;

                    // Bins are looked up by the keys "0" to size()-1; a missing key skips its
                    // putShort calls, so later bins move down one slot, and more entries than
                    // getBinCount overflow the buffers with an exception this branch does not
                    // catch.
                    if (binsConfigurations != null && !binsConfigurations.isEmpty())
                        for (int i = 0; i < binsConfigurations.size(); i++) {
                            HashMap<String, Object> binConfig = binsConfigurations.get(Integer.toString(i));

                            if (binConfig == null) {
                                continue;
                            }

                            // Each bin map needs all four keys with Integer or Boolean values; a
                            // null or another type throws from the unboxing cast.
                            int temperatureLimit = (int) binConfig.get("upperLimit");
                            int sampleTime = (int) binConfig.get("sampleTime");
                            int sampleTemperature = (int) binConfig.get("threshold");
                            boolean storeLogging = (boolean) binConfig.get("enableSampleStore");

                            // Count bins up to the first one whose limit is 70
                            if ((temperatureLimit <= 70) && (lastBin == 0)) {
                                limitCount++;

                                // Example: limits 20, 40, 70, 90 give lastBin 3; limits 20, 90, 70
                                // give lastBin 2, since a limit above 70 before the first 70 is
                                // not counted. Without any limit of exactly 70, lastBin stays 0.
                                if (temperatureLimit == 70) {
                                    lastBin = limitCount;
                                }
                            }

                            // encodeSampleLimit multiplies by 32 and offsets negatives by 8192;
                            // e.g. 70 is stored as 2240 and -10 as 7872.
                            sampleLimits.putShort(encodeSampleLimit((short) temperatureLimit));

                            sampleConfig.putShort((short) sampleTime);

                            samplingTemperatures.putShort((short) sampleTemperature);

                            // Bit i is set when bin i stores samples; e.g. bins 0 and 3 storing
                            // give 0x0009.
                            binStore = binStore | (storeLogging ? ((int) Math.pow(2, i)) : 0);
                        }

                    b.clear().rewind();

                    // 2^lastBin - 1 sets the low lastBin bits: lastBin 3 writes 0x0007, and no
                    // limit of 70 writes 0x0000.
                    b.putShort((short) (Math.pow(2, lastBin) - 1));

                    // b holds 4 bytes and putShort filled bytes 0..1 big-endian, the two that are
                    // sent; bytes 2..3 keep older contents and are not used.
                    byte[] lastBinAddress = b.array();

                    tag.getTagHandle().writeTagData(tag, (short) Tag.BankType.USER.getId(), (short) sampleConfAddress,
                            (short) 0x02, new byte[]{lastBinAddress[0], lastBinAddress[1]});

                    sampleConfAddress += 2;

                    if (cancel.get()) {
                        continue;
                    }

                    b.clear().rewind();

                    b.putShort((short) binStore);

                    byte[] logStoreAddress = b.array();

                    // The store mask goes to 0x22 high byte first, e.g. 0x0009 as 00 09.
                    tag.getTagHandle().writeTagData(tag, (short) Tag.BankType.USER.getId(), (short) sampleConfAddress,
                            (short) 0x02, new byte[]{logStoreAddress[0], logStoreAddress[1]});

                    sampleConfAddress += 2;

                    if (cancel.get()) {
                        continue;
                    }

                    // The timestamp mask at 0x24 is zero when timestamps are off and otherwise the
                    // store mask again, reusing its bytes; readConfiguration accepts a nonzero
                    // timestamp mask only when it equals the store mask.
                    if (!sampleTimestampStore) {
                        logStoreAddress[0] = 0;
                        logStoreAddress[1] = 0;
                    }

                    tag.getTagHandle().writeTagData(tag, (short) Tag.BankType.USER.getId(), (short) sampleConfAddress,
                            (short) 0x02, new byte[]{logStoreAddress[0], logStoreAddress[1]});

                    sampleConfAddress += 2;

                    if (cancel.get()) {
                        continue;
                    }

                    byte[] temperatureLimits = sampleLimits.array();

                    // Sends all 2 × bin-count bytes at once, so zero slots for bins not configured
                    // overwrite whatever limits were there before.
                    tag.getTagHandle().writeTagData(tag, (short) Tag.BankType.USER.getId(), (short) sampleConfAddress,
                            (short) temperatureLimits.length, temperatureLimits);

                    sampleConfAddress += temperatureLimits.length;

                    if (cancel.get()) {
                        continue;
                    }

                    byte[] sampleTimes = sampleConfig.array();

                    tag.getTagHandle().writeTagData(tag, (short) Tag.BankType.USER.getId(), (short) sampleConfAddress,
                            (short) sampleTimes.length, sampleTimes);

                    sampleConfAddress += sampleTimes.length;

                    if (cancel.get()) {
                        continue;
                    }

                    byte[] rnf = samplingTemperatures.array();

                    // Thresholds are written as given, each cast to short, so values up to 65535
                    // keep the same 16 bits.
                    tag.getTagHandle().writeTagData(tag, (short) Tag.BankType.USER.getId(), (short) sampleConfAddress,
                            (short) rnf.length, rnf);

                    // Reached only when no step was cut short by cancel.
                    s = true;
                } catch (RfidException localRfidException) {
                }
            } else if (accessMethod == 1) {
                try {
                    // Block path: one 0x72-byte read from 0x14 covers the flags through the last
                    // threshold, with res index equal to offset minus 0x14. All fields are patched
                    // in this copy and written back in one call, so any failure repeats the whole
                    // read-modify-write and a cancel is noticed only between whole attempts.
                    byte[] res = readMemory(tag, (short) Tag.BankType.USER.getId(), (short) 0x14,
                            (short) 0x72);

                    if (samplingDelay > 0) {
                        res[1] = (byte) (res[1] | 8);
                    } else {
                        res[1] = (byte) (res[1] & (~8));
                    }

                    // Only bit 4 carries sensitivity on this path: 0 clears it and any other value
                    // sets it, leaving bit 5 as read; readConfiguration reads it back here as 0 or
                    // 1.
                    if (sensitivity == 0)
                            res[1] = (byte) (res[1] & (~16));
                else
                            res[1] = (byte) (res[1] | 16);

                    //Programm sampling delay
                    ByteBuffer b = ByteBuffer.allocate(4);
                    byte[] delayBytes = b.putInt(samplingDelay).array();

                    // res[2..3] is offset 0x16, where the direct path writes the delay.
                    res[2] = delayBytes[2];
                    res[3] = delayBytes[3];

                    b.clear().rewind();

                    //Programm ETA
                    byte[] etaBytes = b.putInt(eta).array();

                    // res[8..11] is offset 0x1C, with the same word swap as the direct path.
                    res[8] = etaBytes[2];
                    res[9] = etaBytes[3];
                    res[10] = etaBytes[0];
                    res[11] = etaBytes[1];

                    b.clear().rewind();

                    // This branch runs only for accessMethod 1, so getBinCount gives 16 and the
                    // arrays match the 16 slots of the 0x72 block.
                    int sampleConfAddressSize=(getBinCount(accessMethod)*2);

                    ByteBuffer sampleLimits = ByteBuffer.allocate(sampleConfAddressSize);
                    ByteBuffer sampleConfig = ByteBuffer.allocate(sampleConfAddressSize);
                    ByteBuffer samplingTemperatures = ByteBuffer.allocate(sampleConfAddressSize);

                    int lastBin = 0;
                    int binStore = 0;
                    int limitCount = 0;

                    if (binsConfigurations != null && !binsConfigurations.isEmpty())
                        for (int i = 0; i < binsConfigurations.size(); i++) {
                            HashMap<String, Object> binConfig = binsConfigurations.get(Integer.toString(i));

                            if (binConfig == null) {
                                continue;
                            }

                            int temperatureLimit = (int) binConfig.get("upperLimit");
                            int sampleTime = (int) binConfig.get("sampleTime");
                            int sampleTemperature = (int) binConfig.get("threshold");
                            boolean storeLogging = (boolean) binConfig.get("enableSampleStore");

                            if ((temperatureLimit <= 70) && (lastBin == 0)) {
                                limitCount++;

                                if (temperatureLimit == 70) {
                                    lastBin = limitCount;
                                }
                            }

                            sampleLimits.putShort(encodeSampleLimit((short) temperatureLimit));

                            sampleConfig.putShort((short) sampleTime);

                            samplingTemperatures.putShort((short) sampleTemperature);

                            binStore = binStore | (storeLogging ? ((int) Math.pow(2, i)) : 0);
                        }

                    b.clear().rewind();

                    // Same last-bin mask as the direct path, e.g. lastBin 3 gives 0x0007, placed
                    // at res[12..13], which is offset 0x20.
                    b.putShort((short) (Math.pow(2, lastBin) - 1));

                    byte[] lastBinAddress = b.array();

                    res[12] = lastBinAddress[0];
                    res[13] = lastBinAddress[1];

                    b.clear().rewind();

                    b.putShort((short) binStore);

                    byte[] logConfAddress = b.array();

                    //Copy the bin logging configuration values:
                    res[14] = logConfAddress[0];
                    res[15] = logConfAddress[1];

                    //Copy the timestamp storing bin:
                    if (!sampleTimestampStore) {
                        // res[16..17] is offset 0x24; with timestamps on it copies the store mask,
                        // with them off it gets zero.
                        res[16] = 0;
                        res[17] = 0;
                    } else {
                        res[16] = logConfAddress[0];
                        res[17] = logConfAddress[1];
                    }

                    //Copy the sampling Limits:
                    byte[] sampleLimitsBytes = sampleLimits.array();
                    byte[] sampleConfigBytes = sampleConfig.array();
                    byte[] samplingTemperaturesBytes = samplingTemperatures.array();

                    if (binsConfigurations != null && !binsConfigurations.isEmpty())
                        for (int i = 0; i < binsConfigurations.size(); i++) {
                            // Bin i's limit goes to res[18+2i] (offset 0x26+2i), its sample time
                            // to res[50+2i] and its threshold to res[82+2i]; 16 bins end at 49, 81
                            // and 113, the last byte read. Slots beyond size()-1 keep the values
                            // read from the tag.
                            res[18 + (i * 2)] = sampleLimitsBytes[(i * 2)];
                            res[19 + (i * 2)] = sampleLimitsBytes[(i * 2) + 1];
                            res[50 + (i * 2)] = sampleConfigBytes[(i * 2)];
                            res[51 + (i * 2)] = sampleConfigBytes[(i * 2) + 1];
                            res[82 + (i * 2)] = samplingTemperaturesBytes[(i * 2)];
                            res[83 + (i * 2)] = samplingTemperaturesBytes[(i * 2) + 1];
                        }

                    //Write the whole configuration block back:
                    writeMemory(tag, (short) Tag.BankType.USER.getId(), (short) 0x14, (short) res.length, res);

                    // Set only after writeMemory returns, so a throw from it retries the whole
                    // block.
                    s = true;
                } catch (Exception e) {

                }
            } else {
                try {
                    // 12-bin block of 0x6A bytes, so the thresholds of bins 0..11 end at res[105];
                    // the flags, delay, ETA and mask bytes sit at the same indices as in the
                    // 16-bin block.
                    byte[] res = readMemory(tag, (short) Tag.BankType.USER.getId(), (short) 0x14,
                            (short) 0x6A);

                    if (samplingDelay > 0) {
                        res[1] = (byte) (res[1] | 8);
                    } else {
                        res[1] = (byte) (res[1] & (~8));
                    }

                    // Same single sensitivity bit as accessMethod 1.
                    if (sensitivity == 0)
                        res[1] = (byte) (res[1] & (~16));
                    else
                        res[1] = (byte) (res[1] | 16);

                    //Programm sampling delay
                    ByteBuffer b = ByteBuffer.allocate(4);
                    byte[] delayBytes = b.putInt(samplingDelay).array();

                    res[2] = delayBytes[2];
                    res[3] = delayBytes[3];

                    b.clear().rewind();

                    //Programm ETA
                    byte[] etaBytes = b.putInt(eta).array();

                    res[8] = etaBytes[2];
                    res[9] = etaBytes[3];
                    res[10] = etaBytes[0];
                    res[11] = etaBytes[1];

                    b.clear().rewind();

                    int sampleConfAddressSize=(getBinCount(accessMethod)*2);

                    ByteBuffer sampleLimits = ByteBuffer.allocate(sampleConfAddressSize);
                    ByteBuffer sampleConfig = ByteBuffer.allocate(sampleConfAddressSize);
                    ByteBuffer samplingTemperatures = ByteBuffer.allocate(sampleConfAddressSize);

                    int lastBin1 = 0;
                    // Two last-bin counts, one per group of six bins, packed into one mask below.
                    int lastBin2 = 0;
                    int binStore = 0;
                    int limitCount = 0;

                    if (binsConfigurations != null && !binsConfigurations.isEmpty())
                        for (int i = 0; i < binsConfigurations.size(); i++) {

                            // Bins 6..11 form a second group counted from zero
                            if (i == 6) {
                                limitCount = 0;
                            }

                            HashMap<String, Object> binConfig = binsConfigurations.get(Integer.toString(i));

                            if (binConfig == null) {
                                continue;
                            }

                            int temperatureLimit = (int) binConfig.get("upperLimit");
                            int sampleTime = (int) binConfig.get("sampleTime");
                            int sampleTemperature = (int) binConfig.get("threshold");
                            boolean storeLogging = (boolean) binConfig.get("enableSampleStore");

                            // Bins 0..5 count up to the first limit of 70 into lastBin1, bins
                            // 6..11 up to the first limit of 100 into lastBin2; e.g. limits 30, 70
                            // in the first group and 50, 80, 100 in the second give 2 and 3.
                            if (i < 6) {
                                if ((temperatureLimit <= 70) && (lastBin1 == 0)) {
                                    limitCount++;

                                    if (temperatureLimit == 70) {
                                        lastBin1 = limitCount;
                                    }
                                }
                            } else {
                                if ((temperatureLimit <= 100) && (lastBin2 == 0)) {
                                    limitCount++;

                                    if (temperatureLimit == 100) {
                                        lastBin2 = limitCount;
                                    }
                                }
                            }

                            sampleLimits.putShort(encodeSampleLimit((short) temperatureLimit));

                            sampleConfig.putShort((short) sampleTime);

                            samplingTemperatures.putShort((short) sampleTemperature);

                            binStore = binStore | (storeLogging ? ((int) Math.pow(2, i)) : 0);
                        }

                    b.clear().rewind();

                    // Group two's mask fills bits 6..11 and group one's bits 0..5; e.g. lastBin1 2
                    // and lastBin2 3 give (7 << 6) | 3 = 0x01C3. readConfiguration separates them
                    // again with the masks 63 and 4032.
                    b.putShort((short) ((int) (Math.pow(2, lastBin2) - 1) << 6 | (int) (Math.pow(2, lastBin1) - 1)));

                    byte[] lastBinAddress = b.array();

                    res[12] = lastBinAddress[0];
                    res[13] = lastBinAddress[1];

                    b.clear().rewind();

                    b.putShort((short) binStore);

                    byte[] logConfAddress = b.array();

                    //Copy the bin logging configuration values:
                    res[14] = logConfAddress[0];
                    res[15] = logConfAddress[1];

                    //Copy the timestamp storing bin:
                    if (!sampleTimestampStore) {
                        res[16] = 0;
                        res[17] = 0;
                    } else {
                        res[16] = logConfAddress[0];
                        res[17] = logConfAddress[1];
                    }

                    //Copy the sampling Limits:
                    byte[] sampleLimitsBytes = sampleLimits.array();
                    byte[] sampleConfigBytes = sampleConfig.array();
                    byte[] samplingTemperaturesBytes = samplingTemperatures.array();

                    // Copies as many slots as the map has entries; with 12 bins the limits end at
                    // res[41], the sample times at 73 and the thresholds at 105.
                    if (binsConfigurations != null && !binsConfigurations.isEmpty())
                        for (int i = 0; i < binsConfigurations.size(); i++) {
                            res[18 + (i * 2)] = sampleLimitsBytes[(i * 2)];
                            res[19 + (i * 2)] = sampleLimitsBytes[(i * 2) + 1];
                            res[50 + (i * 2)] = sampleConfigBytes[(i * 2)];
                            res[51 + (i * 2)] = sampleConfigBytes[(i * 2) + 1];
                            res[82 + (i * 2)] = samplingTemperaturesBytes[(i * 2)];
                            res[83 + (i * 2)] = samplingTemperaturesBytes[(i * 2) + 1];
                        }

                    //Write the whole configuration block back:
                    writeMemory(tag, (short) Tag.BankType.USER.getId(), (short) 0x14, (short) res.length, res);

                    s = true;
                } catch (Exception e) {
                }
            }
        }

        // true whenever cancel is set when the loop ends, even if the last attempt had finished
        // all its writes; false only when the loop ended through s with no cancel.
        if(cancel.get()) {
            Boolean result = true;
            cancel.set(false);
            return result;
        }

        Boolean result = false;
        cancel.set(false);
        return result;
    }

    /**
     * Same as writeConfiguration, with the access password on every tag access; see there for the
     * layout and return values.
     */
    public static Boolean writeConfigurationAddressed(AtomicBoolean cancel, Tag tag, int accessMethod, HashMap<String,Object> samplingParameters,
                                             HashMap<String,HashMap<String,Object>>binsConfigurations, int password) {
        cancel.set(false);

        Date currentTime = new Date();

        int samplingDelay = (Integer) samplingParameters.get("samplingDelay");
        int eta = (Integer) samplingParameters.get("eta");
        int sensitivity = (Integer) samplingParameters.get("sensitivity");
        boolean sampleTimestampStore = (boolean) samplingParameters.get("sampleTimestampStore");

        boolean s = false;

        while (!cancel.get()) {
            if (s)
                break;
            if (accessMethod == 0) {
                try {
                    // Direct path: the password goes to each readTagData and writeTagData, with no
                    // lockTag commands.
                    byte[] res = tag.getTagHandle().readTagData(tag, (short) Tag.BankType.USER.getId(), (short) 0x14,
                            (short) 0x02, password);

                    if (samplingDelay > 0) {
                        res[1] = (byte) (res[1] | 8);
                    } else {
                        res[1] = (byte) (res[1] & (~8));
                    }

                    if (sensitivity == 1) {
                        res[1] = (byte) ((res[1] | 16) & (~32));
                    } else if (sensitivity == 2) {
                        res[1] = (byte) ((res[1] | 32) & (~16));
                    } else {
                        res[1] = (byte) (res[1] | 32 | 16);
                    }

                    tag.getTagHandle().writeTagData(tag, (short) Tag.BankType.USER.getId(), (short) 0x14,
                            (short) 0x02, res, password);

                    if (cancel.get()) {
                        continue;
                    }

                    //Programm sampling delay
                    ByteBuffer b = ByteBuffer.allocate(4);
                    byte[] delayBytes = b.putInt(samplingDelay).array();

                    tag.getTagHandle().writeTagData(tag, (short) Tag.BankType.USER.getId(), (short) 0x16,
                            (short) 0x02, new byte[] { delayBytes[2], delayBytes[3] }, password);

                    b.clear().rewind();

                    //Programm ETA
                    byte[] etaBytes = b.putInt(eta).array();

                    tag.getTagHandle().writeTagData(tag, (short) Tag.BankType.USER.getId(), (short) 0x1C,
                            (short) 0x04, new byte[]{etaBytes[2], etaBytes[3], etaBytes[0], etaBytes[1]}, password);

                    if (cancel.get()) {
                        continue;
                    }

                    b.clear().rewind();

                    int sampleConfAddress = (short) 0x20;

                    int sampleConfAddressSize=(getBinCount(accessMethod)*2);

                    ByteBuffer sampleLimits = ByteBuffer.allocate(sampleConfAddressSize);
                    ByteBuffer sampleConfig = ByteBuffer.allocate(sampleConfAddressSize);
                    ByteBuffer samplingTemperatures = ByteBuffer.allocate(sampleConfAddressSize);

                    int lastBin = 0;
                    int binStore = 0;
                    int limitCount = 0;

                    if (binsConfigurations != null && !binsConfigurations.isEmpty())
                        for (int i = 0; i < binsConfigurations.size(); i++) {
                            HashMap<String, Object> binConfig = binsConfigurations.get(Integer.toString(i));

                            if (binConfig == null) {
                                continue;
                            }

                            int temperatureLimit = (int) binConfig.get("upperLimit");
                            int sampleTime = (int) binConfig.get("sampleTime");
                            int sampleTemperature = (int) binConfig.get("threshold");
                            boolean storeLogging = (boolean) binConfig.get("enableSampleStore");

                            if ((temperatureLimit <= 70) && (lastBin == 0)) {
                                limitCount++;

                                if (temperatureLimit == 70) {
                                    lastBin = limitCount;
                                }
                            }

                            sampleLimits.putShort(encodeSampleLimit((short) temperatureLimit));

                            sampleConfig.putShort((short) sampleTime);

                            samplingTemperatures.putShort((short) sampleTemperature);

                            binStore = binStore | (storeLogging ? ((int) Math.pow(2, i)) : 0);
                        }

                    b.clear().rewind();

                    b.putShort((short) (Math.pow(2, lastBin) - 1));

                    byte[] lastBinAddress = b.array();

                    tag.getTagHandle().writeTagData(tag, (short) Tag.BankType.USER.getId(), (short) sampleConfAddress,
                            (short) 0x02, new byte[]{lastBinAddress[0], lastBinAddress[1]}, password);

                    sampleConfAddress += 2;

                    if (cancel.get()) {
                        continue;
                    }

                    b.clear().rewind();

                    b.putShort((short) binStore);

                    byte[] logStoreAddress = b.array();

                    tag.getTagHandle().writeTagData(tag, (short) Tag.BankType.USER.getId(), (short) sampleConfAddress,
                            (short) 0x02, new byte[]{logStoreAddress[0], logStoreAddress[1]}, password);

                    sampleConfAddress += 2;

                    if (cancel.get()) {
                        continue;
                    }

                    if (!sampleTimestampStore) {
                        logStoreAddress[0] = 0;
                        logStoreAddress[1] = 0;
                    }

                    tag.getTagHandle().writeTagData(tag, (short) Tag.BankType.USER.getId(), (short) sampleConfAddress,
                            (short) 0x02, new byte[]{logStoreAddress[0], logStoreAddress[1]}, password);

                    sampleConfAddress += 2;

                    if (cancel.get()) {
                        continue;
                    }

                    byte[] temperatureLimits = sampleLimits.array();

                    tag.getTagHandle().writeTagData(tag, (short) Tag.BankType.USER.getId(), (short) sampleConfAddress,
                            (short) temperatureLimits.length, temperatureLimits, password);

                    sampleConfAddress += temperatureLimits.length;

                    if (cancel.get()) {
                        continue;
                    }

                    byte[] sampleTimes = sampleConfig.array();

                    tag.getTagHandle().writeTagData(tag, (short) Tag.BankType.USER.getId(), (short) sampleConfAddress,
                            (short) sampleTimes.length, sampleTimes, password);

                    sampleConfAddress += sampleTimes.length;

                    if (cancel.get()) {
                        continue;
                    }

                    byte[] rnf = samplingTemperatures.array();

                    tag.getTagHandle().writeTagData(tag, (short) Tag.BankType.USER.getId(), (short) sampleConfAddress,
                            (short) rnf.length, rnf, password);

                    s = true;
                } catch (RfidException localRfidException) {
                }
            } else if (accessMethod == 1) {
                try {
                    // One readMemoryAddressed for the block and one writeMemoryAddressed at the
                    // end, each bracketed by its own lockTag 0x800 and 0x802.
                    byte[] res = readMemoryAddressed(tag, (short) Tag.BankType.USER.getId(), (short) 0x14,
                            (short) 0x72, password);

                    if (samplingDelay > 0) {
                        res[1] = (byte) (res[1] | 8);
                    } else {
                        res[1] = (byte) (res[1] & (~8));
                    }

                    if (sensitivity == 0)
                        res[1] = (byte) (res[1] & (~16));
                    else
                        res[1] = (byte) (res[1] | 16);

                    //Programm sampling delay
                    ByteBuffer b = ByteBuffer.allocate(4);
                    byte[] delayBytes = b.putInt(samplingDelay).array();

                    res[2] = delayBytes[2];
                    res[3] = delayBytes[3];

                    b.clear().rewind();

                    //Programm ETA
                    byte[] etaBytes = b.putInt(eta).array();

                    res[8] = etaBytes[2];
                    res[9] = etaBytes[3];
                    res[10] = etaBytes[0];
                    res[11] = etaBytes[1];

                    b.clear().rewind();

                    int sampleConfAddressSize=(getBinCount(accessMethod)*2);

                    ByteBuffer sampleLimits = ByteBuffer.allocate(sampleConfAddressSize);
                    ByteBuffer sampleConfig = ByteBuffer.allocate(sampleConfAddressSize);
                    ByteBuffer samplingTemperatures = ByteBuffer.allocate(sampleConfAddressSize);

                    int lastBin = 0;
                    int binStore = 0;
                    int limitCount = 0;

                    if (binsConfigurations != null && !binsConfigurations.isEmpty())
                        for (int i = 0; i < binsConfigurations.size(); i++) {
                            HashMap<String, Object> binConfig = binsConfigurations.get(Integer.toString(i));

                            if (binConfig == null) {
                                continue;
                            }

                            int temperatureLimit = (int) binConfig.get("upperLimit");
                            int sampleTime = (int) binConfig.get("sampleTime");
                            int sampleTemperature = (int) binConfig.get("threshold");
                            boolean storeLogging = (boolean) binConfig.get("enableSampleStore");

                            if ((temperatureLimit <= 70) && (lastBin == 0)) {
                                limitCount++;

                                if (temperatureLimit == 70) {
                                    lastBin = limitCount;
                                }
                            }

                            sampleLimits.putShort(encodeSampleLimit((short) temperatureLimit));

                            sampleConfig.putShort((short) sampleTime);

                            samplingTemperatures.putShort((short) sampleTemperature);

                            binStore = binStore | (storeLogging ? ((int) Math.pow(2, i)) : 0);
                        }

                    b.clear().rewind();

                    b.putShort((short) (Math.pow(2, lastBin) - 1));

                    byte[] lastBinAddress = b.array();

                    res[12] = lastBinAddress[0];
                    res[13] = lastBinAddress[1];

                    b.clear().rewind();

                    b.putShort((short) binStore);

                    byte[] logConfAddress = b.array();

                    //Copy the bin logging configuration values:
                    res[14] = logConfAddress[0];
                    res[15] = logConfAddress[1];

                    //Copy the timestamp storing bin:
                    if (!sampleTimestampStore) {
                        res[16] = 0;
                        res[17] = 0;
                    } else {
                        res[16] = logConfAddress[0];
                        res[17] = logConfAddress[1];
                    }

                    //Copy the sampling Limits:
                    byte[] sampleLimitsBytes = sampleLimits.array();
                    byte[] sampleConfigBytes = sampleConfig.array();
                    byte[] samplingTemperaturesBytes = samplingTemperatures.array();

                    if (binsConfigurations != null && !binsConfigurations.isEmpty())
                        for (int i = 0; i < binsConfigurations.size(); i++) {
                            res[18 + (i * 2)] = sampleLimitsBytes[(i * 2)];
                            res[19 + (i * 2)] = sampleLimitsBytes[(i * 2) + 1];
                            res[50 + (i * 2)] = sampleConfigBytes[(i * 2)];
                            res[51 + (i * 2)] = sampleConfigBytes[(i * 2) + 1];
                            res[82 + (i * 2)] = samplingTemperaturesBytes[(i * 2)];
                            res[83 + (i * 2)] = samplingTemperaturesBytes[(i * 2) + 1];
                        }

                    //Write the whole configuration block back:
                    writeMemoryAddressed(tag, (short) Tag.BankType.USER.getId(), (short) 0x14, (short) res.length, res, password);

                    s = true;
                } catch (Exception e) {

                }
            } else {
                // The 12-bin layout, written as writeConfiguration writes it while the password
                // opens user memory, as writeMemoryAddressed does.
                try {
                    // This branch hands the work to writeConfiguration under one 0x800 / 0x802
                    // pair instead of passing the password on each access; writeConfiguration
                    // takes its branch for the same accessMethod and uses readMemory and
                    // writeMemory without a password.
                    tag.getTagHandle().lockTag(tag, 0x800, password);
                    // writeConfiguration clears cancel and gives its own true or false, which is
                    // returned unchanged, skipping the checks at the end of this method.
                    Boolean result = writeConfiguration(cancel, tag, accessMethod, samplingParameters, binsConfigurations);
                    // If this closing lockTag throws RfidException, the loop starts over with a
                    // new 0x800 and a full second write of the configuration.
                    tag.getTagHandle().lockTag(tag, 0x802, password);
                    return result;
                } catch (RfidException e) {
                }
            }
        }

        if(cancel.get()) {
            Boolean result = true;
            cancel.set(false);
            return result;
        }

        Boolean result = false;
        cancel.set(false);
        return result;
    }

    /**
     * Writes finalId, a hex string, into the EPC bank one word at a time from byte address 4, then
     * sets the length bits of the PC word at byte address 2. Each word write goes through a Tag
     * rebuilt from a local EPC copy that is updated after every word, so the next write reaches
     * the tag under its changed EPC. Returns programmed and currentId: finalId on success, "error"
     * after a failed write, a failed PC read or a cancel; a length that is not a multiple of 4
     * returns programmed=false with no currentId.
     */
    public static Map<String,?> programSensorId(AtomicBoolean cancel, Tag tag, String finalId) {
        Map<String, Object> resultMap = new HashMap<>();

        if (finalId.length() % 4 != 0) {
            resultMap.put("programmed", false);
            cancel.set(false);
            return resultMap;
        }

        // Copies getPc() bytes of the EPC; the Tag constructors below take this count as the EPC
        // length, and Arrays.copyOf pads with zeros if it exceeds the array.
        byte[] baseEpc = Arrays.copyOf(tag.getEpc(), tag.getPc());
        boolean errorFlag = false;

        // The body runs at most once: every path through it ends in break.
        while (!errorFlag) {
            int currentPosition;

            // Word k is characters 4k..4k+3 and goes to byte address 4+2k; e.g. "1A2B3C4D" writes
            // 1A2B at 4 and 3C4D at 6.
            for (currentPosition = 0; currentPosition < finalId.length() / 4; currentPosition++) {
                // Cancel is not cleared at entry, so a flag left set before the call stops the
                // method before the first word.
                if (cancel.get()) {
                    break;
                }

                try {
                    // Rebuilt for each word from baseEpc, which already holds the words written
                    // before, so the reader addresses the tag by its current EPC.
                    Tag changeAddr2 = new Tag(baseEpc, tag.getPc(), tag.getTagHandle(), tag.requireReadPoint());
                    String strNibble = finalId.substring(currentPosition * 4, currentPosition * 4 + 4);
                    byte[] writeBytes = ByteUtils.hexToBytes(strNibble);
                    int address = (short) (4 + (2 * currentPosition));

                    // Tries up to three times and rethrows; the catch below then ends the for loop
                    // with currentPosition short of the word count.
                    writeBytesWithRetry(changeAddr2, (short) Tag.BankType.EPC.getId(), (short) address, writeBytes);

                    try {
                        // Mirrors the word into the copy at address - 4, so word k fills
                        // baseEpc[2k] and baseEpc[2k+1]; an empty copy is left alone.
                        if (baseEpc.length != 0) {
                            baseEpc[(address - 4)] = writeBytes[0];
                            baseEpc[(address - 4 + 1)] = writeBytes[1];
                        }
                    } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
                        // The local EPC copy is only a cache; ignore
                    }
                } catch (RfidException e) {
                    break;
                }
            }

            // Either a word failed or cancel was seen; words already written stay on the tag, and
            // currentId is "error".
            if (currentPosition < finalId.length() / 4 || cancel.get()) {
                resultMap.put("programmed", false);
                resultMap.put("currentId", "error");
                cancel.set(false);
                break;
            }

            try {
                // Built with the copy's full length and every new word in it, so the PC access
                // reaches the tag under its new EPC.
                Tag changeAddr2 = new Tag(baseEpc, (short) baseEpc.length, tag.getTagHandle(), tag.requireReadPoint());
                int idWordCount = finalId.length() / 4;
                // readWithRetry returns null after three failed reads rather than throwing, hence
                // the check below.
                byte[] pcBytes = readWithRetry(changeAddr2, (short) Tag.BankType.EPC.getId(), (short) 2, (short) 2);

                if (pcBytes == null) {
                    throw new RfidException("Can't read PC. Try change power level.");
                }

                // Store the new EPC length (in words) in the PC word
                byte[] epcLen = ByteUtils.intToBytes(idWordCount);
                // Keeps bits 0..2 of the first PC byte and ORs in epcLen[3] shifted left by 3,
                // filling bits 3..7; the byte cast drops anything above bit 7. Example: a first
                // byte of 0x35 keeps 0x05 before the OR.
                byte currentEpcLen = pcBytes[0];
                currentEpcLen &= 7;
                pcBytes[0] = (byte) (currentEpcLen | (epcLen[3] << 3));
                writeBytesWithRetry(changeAddr2, (short) Tag.BankType.EPC.getId(), (short) 2, pcBytes);
            } catch (RfidException e) {
                resultMap.put("programmed", false);
                resultMap.put("currentId", "error");
                cancel.set(false);
                break;
            }

            // Set only when every word and the PC write went through.
            resultMap.put("programmed", true);
            resultMap.put("currentId", finalId);
            errorFlag = true;
            break;
        }

        // Clears cancel on every exit of the loop, as the early length check does on its own exit.
        cancel.set(false);
        return resultMap;
    }

    /**
     * Same as programSensorId, with the access password. Any RfidException from the helpers, including the
     * "Communication" errors readWithRetryAddressed rethrows, ends as "error" here.
     */
    public static Map<String,Object> programSensorIdAddressed(AtomicBoolean cancel, Tag tag, String finalId, int password) {
        Map<String, Object> resultMap = new HashMap<>();

        // Checked before any tag access; the map then lacks currentId.
        if (finalId.length() % 4 != 0) {
            resultMap.put("programmed", false);
            cancel.set(false);
            return resultMap;
        }

        byte[] baseEpc = Arrays.copyOf(tag.getEpc(), tag.getPc());

        try {
            Tag changeAddr = new Tag(baseEpc, tag.getPc(), tag.getTagHandle(), tag.requireReadPoint());
        } catch (RfidException localRfidException) {

        }

        boolean errorFlag = false;

        while (!errorFlag) {
            int currentPosition;

            for (currentPosition = 0; currentPosition < finalId.length() / 4; currentPosition++) {
                if (cancel.get()) {
                    break;
                }

                try {
                    Tag changeAddr2 = new Tag(baseEpc, tag.getPc(), tag.getTagHandle(), tag.requireReadPoint());
                    String strNibble = finalId.substring(currentPosition * 4, currentPosition * 4 + 4);
                    byte[] writeBytes = ByteUtils.hexToBytes(strNibble);
                    int address = (short) (4 + (2 * currentPosition));

                    // The password goes to every word write here and to the PC read and write
                    // below; no lockTag command is sent.
                    writeBytesWithRetryAddressed(changeAddr2, (short) Tag.BankType.EPC.getId(), (short) address, writeBytes, password);

                    try {
                        if (baseEpc.length != 0) {
                            baseEpc[(address - 4)] = writeBytes[0];
                            baseEpc[(address - 4 + 1)] = writeBytes[1];
                        }
                    } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
                        // The local EPC copy is only a cache; ignore
                    }
                } catch (RfidException e) {
                    break;
                }
            }

            if (currentPosition < finalId.length() / 4 || cancel.get()) {
                resultMap.put("programmed", false);
                resultMap.put("currentId", "error");
                cancel.set(false);
                break;
            }

            try {
                Tag changeAddr2 = new Tag(baseEpc, (short) baseEpc.length, tag.getTagHandle(), tag.requireReadPoint());
                int idWordCount = finalId.length() / 4;
                // A "Communication" failure is rethrown at once by readWithRetryAddressed; other
                // failures give null after three tries, and the check below turns that into an
                // RfidException.
                byte[] pcBytes = readWithRetryAddressed(changeAddr2, (short) Tag.BankType.EPC.getId(), (short) 2, (short) 2, password);

                if (pcBytes == null) {
                    throw new RfidException("Can't read PC. Try change power level.");
                }

                // Store the new EPC length (in words) in the PC word
                byte[] epcLen = ByteUtils.intToBytes(idWordCount);
                byte currentEpcLen = pcBytes[0];
                currentEpcLen &= 7;
                pcBytes[0] = (byte) (currentEpcLen | (epcLen[3] << 3));
                writeBytesWithRetryAddressed(changeAddr2, (short) Tag.BankType.EPC.getId(), (short) 2, pcBytes, password);
            } catch (RfidException e) {
                resultMap.put("programmed", false);
                resultMap.put("currentId", "error");
                cancel.set(false);
                break;
            }

            resultMap.put("programmed", true);
            resultMap.put("currentId", finalId);
            cancel.set(false);
            errorFlag = true;
            break;
        }

        cancel.set(false);
        return resultMap;
    }

    /**
     * Reads size bytes from bank in reads of 2*wordsPerRead bytes and returns one hex string per
     * 2-byte word, or "error" for each word of a read that failed three times. wordsPerRead must be
     * at least 1; 0 divides by zero. For example, wordsPerRead 4 and size 20 read 8, 8 and 4 bytes
     * at address, +8 and +16 and return 10 strings. An odd partial read drops its last byte.
     */
    public static List<String> readStringList(AtomicBoolean cancel, int wordsPerRead, Tag tag, short bank, short address, short size) {
        ByteBuffer sampleBytes = ByteBuffer.allocate(size);

        List<String> result = new ArrayList<>();

        int sampleSize;

        // Bytes per full read; e.g. wordsPerRead 4 gives 8.
        sampleSize=2*wordsPerRead;

        // size 6 with wordsPerRead 4 gives no full read and a single 6-byte partial read.
        int fullSamples = size / sampleSize;
        int partialSamples = size % sampleSize;

        cancel.set(false);

        // The flag was cleared just above, so the full reads always start; a cancel raised later
        // stops after the current read and also skips the partial one.
        if (!cancel.get()) {
            for (int i = 0; i < fullSamples; i++) {
                // Each read stands alone: a null after three failures becomes one "error" per word
                // in decodeStrings, and the next read still runs.
                byte[] newRes = readWithRetry(tag, bank, (short) (address + (sampleSize * i)), (short) sampleSize);

                String[] newResults = decodeStrings(newRes, sampleSize);

                result.addAll(Arrays.asList(newResults));

                if (cancel.get()) {
                    break;
                }
            }
        }

        if (!cancel.get() && partialSamples > 0) {
            byte[] newRes = readWithRetry(tag, bank, (short) (address + ((sampleSize) * fullSamples)), (short) (partialSamples));

            String[] newResults = decodeStrings(newRes, partialSamples);

            result.addAll(Arrays.asList(newResults));
        }

        // The list has fewer than size/2 entries only after a cancel.
        cancel.set(false);
        return result;
    }

    /**
     * Same reads as readStringList with the password, except that a "Communication" RfidException
     * from readWithRetryAddressed leaves this method at once, losing the words read so far and
     * leaving cancel as it is.
     */
    public static List<String> readStringListAddressed(AtomicBoolean cancel, int wordsPerRead, Tag tag, short bank,
                                                       short address, short size, int password) throws RfidException {
        ByteBuffer sampleBytes = ByteBuffer.allocate(size);

        List<String> result = new ArrayList<>();

        int sampleSize;

        sampleSize=2*wordsPerRead;

        int fullSamples = size / sampleSize;
        int partialSamples = size % sampleSize;

        cancel.set(false);

        if (!cancel.get()) {
            for (int i = 0; i < fullSamples; i++) {
                byte[] newRes = readWithRetryAddressed(tag, bank, (short) (address + (sampleSize * i)), (short) sampleSize, password);

                String[] newResults = decodeStrings(newRes, sampleSize);

                result.addAll(Arrays.asList(newResults));

                if (cancel.get()) {
                    break;
                }
            }
        }

        if (!cancel.get() && partialSamples > 0) {
            byte[] newRes = readWithRetryAddressed(tag, bank, (short) (address + ((sampleSize) * fullSamples)), (short) (partialSamples), password);

            String[] newResults = decodeStrings(newRes, partialSamples);

            result.addAll(Arrays.asList(newResults));
        }

        cancel.set(false);
        return result;
    }

    /**
     * Tries readTagData up to three times back to back and returns its data, or null when all
     * three throw RfidException; other exceptions are not caught. Callers must check for null, as
     * programSensorId does, or pass it to decodeStrings.
     */
    public static byte[] readWithRetry(Tag tag, short bank, short address, short size) {
        boolean readSuccess = false;

        byte[] result = null;

        int readAttempts = 0;

        while (!readSuccess) {
            try {
                result = tag.getTagHandle().readTagData(tag, bank, address, size);
                readSuccess = true;
            } catch (RfidException e) {
                readAttempts++;

                // The third failure ends the loop with result still null.
                if (readAttempts == 3) {
                    readSuccess = true;
                }
            }
        }

        return result;
    }

    /**
     * Same three tries with the password, but an RfidException whose describe() text contains
     * "Communication" is rethrown at once without using the remaining tries.
     */
    public static byte[] readWithRetryAddressed(Tag tag, short bank, short address, short size, int password) throws RfidException {
        boolean readSuccess = false;

        byte[] result = null;

        int readAttempts = 0;

        while (!readSuccess) {
            try {
                result = tag.getTagHandle().readTagData(tag, bank, address, size, password);
                readSuccess = true;
            } catch (RfidException e) {
                if (e.describe().contains("Communication"))
                    throw e;
                readAttempts++;

                if (readAttempts == 3) {
                    readSuccess = true;
                }
            }
        }

        return result;
    }

    /**
     * Writes each map value, a hex string, to the word address given by its key (byte address key
     * × 2) and returns a map of key to the value written or "error". A failure other than a
     * "Communication" RfidException is recorded for its key and the loop goes on; a
     * "Communication" one leaves the method. Keys are taken in the map's own iteration order,
     * which matters when EPC words change how later writes address the tag; cancel stops after the
     * write in progress.
     */
    public static Map<Integer, String> writeStringMap(AtomicBoolean cancel, Tag tag, short bank, Map<Integer, String> strMap) throws RfidException {
        Map<Integer, String> result = new HashMap<>();

        int epcStartReg = 4;
        // The end is exclusive: with a 12-byte EPC, byte addresses 4..15, i.e. keys 2..7, count as
        // EPC words.
        int epcEndReg = epcStartReg + tag.getEpc().length;

        // Copy kept current with every EPC word written, used to rebuild the addressing Tag.
        byte[] newEpc = Arrays.copyOf(tag.getEpc(), tag.getEpc().length);

        // Starts as the caller's Tag and is replaced after each EPC word write.
        Tag changeAddr = tag;

        for (Map.Entry<Integer, String> entry : strMap.entrySet()) {
            short key = entry.getKey().shortValue();
            String str = entry.getValue();

            byte[] memWord = ByteUtils.hexToBytes(str);
            // Keys are word addresses; e.g. key 3 writes at byte address 6. The short cast keeps
            // only 16 bits.
            int byteAddress = key * 2;
            short address = (short) byteAddress;

            try {
                writeBytesWithRetry(changeAddr, bank, address, memWord);
                result.put(entry.getKey(), entry.getValue());

                // Checked after the key is recorded, so the word in progress is always in the
                // result; keys not reached are absent, not "error", and the EPC copy is not
                // updated for the word written just before a cancel.
                if (cancel.get()) {
                    break;
                }

                // Keep the addressing EPC in sync with words written into the EPC itself
                if ((bank == Tag.BankType.EPC.getId()) && (byteAddress >= epcStartReg) && (byteAddress < epcEndReg)) {
                    // In bank 1, byte addresses from 4 up to 4 + EPC length are EPC bytes; key 2
                    // (byte 4) changes newEpc[0..1]. Later writes then go through a Tag carrying
                    // the new EPC.
                    newEpc[byteAddress - epcStartReg] = memWord[0];
                    newEpc[(byteAddress - epcStartReg) + 1] = memWord[1];

                    // Later keys then address the tag by its EPC as changed so far.
                    changeAddr = new Tag(newEpc, (short) newEpc.length, tag.getTagHandle(), tag.requireReadPoint());
                }
            } catch (RfidException e) {
                // Only a "Communication" failure aborts the whole map, leaving cancel as it is;
                // any other RfidException marks this key "error" and the loop goes on.
                if (e.describe().contains("Communication")) {
                    throw e;
                }
                result.put(entry.getKey(), "error");
            }
        }

        cancel.set(false);
        return result;
    }

    /**
     * Same as writeStringMap, with the access password.
     */
    public static Map<Integer, String> writeStringMapAddressed(AtomicBoolean cancel, Tag tag, short bank, Map<Integer, String> strMap,
            int password) throws RfidException {
        Map<Integer, String> result = new HashMap<>();

        int epcStartReg = 4;
        int epcEndReg = epcStartReg + tag.getEpc().length;

        byte[] newEpc = Arrays.copyOf(tag.getEpc(), tag.getEpc().length);

        Tag changeAddr = tag;

        for (Map.Entry<Integer, String> entry : strMap.entrySet()) {
            short key = entry.getKey().shortValue();
            String str = entry.getValue();

            byte[] memWord = ByteUtils.hexToBytes(str);
            int byteAddress = key * 2;
            short address = (short) byteAddress;

            try {
                // writeBytesWithRetryAddressed sends the password with each word; the three-try
                // rule per word is the same.
                writeBytesWithRetryAddressed(changeAddr, bank, address, memWord, password);
                result.put(entry.getKey(), entry.getValue());

                if (cancel.get()) {
                    break;
                }

                // Keep the addressing EPC in sync with words written into the EPC itself
                if ((bank == Tag.BankType.EPC.getId()) && (byteAddress >= epcStartReg) && (byteAddress < epcEndReg)) {
                    // Same index mapping as writeStringMap: key k updates newEpc[2k-4] and
                    // newEpc[2k-3].
                    newEpc[byteAddress - epcStartReg] = memWord[0];
                    newEpc[(byteAddress - epcStartReg) + 1] = memWord[1];

                    changeAddr = new Tag(newEpc, (short) newEpc.length, tag.getTagHandle(), tag.requireReadPoint());
                }
            } catch (RfidException e) {
                if (e.describe().contains("Communication")) {
                    throw e;
                }
                result.put(entry.getKey(), "error");
            }
        }

        cancel.set(false);
        return result;
    }

    /**
     * Writes data as 2-byte words from offset, one command per word, each tried three times before
     * its RfidException is rethrown; earlier words stay written and later ones are never tried.
     * For a multi-word write inside the EPC itself, the Tag used to address the next word is
     * rebuilt with the word just written, so each command reaches the tag under its partly changed
     * EPC.
     */
    public static void writeBytesWithRetry(Tag tag, short bank, short offset, byte[] data) throws RfidException {
        boolean writeSuccess;
        int writeAttempts;

        // Pad odd-length data to a full word
        if (data.length % 2 == 1) {
            // Arrays.copyOf returns a new array, so the caller's data is not padded; e.g. 3 bytes
            // become 4 with a trailing 0 and go out as two words.
            data = Arrays.copyOf(data, data.length + 1);
            data[data.length - 1] = 0;
        }

        Tag changeAddr = tag;
        byte[] newEpc = null;
        int epcUpdPos;
        byte[] chunkBytes;

        // Word pos goes to offset + 2·pos; e.g. offset 4 and 6 bytes write at 4, 6 and 8.
        for (int pos = 0; pos < data.length / 2; pos++) {
            epcUpdPos = pos * 2;
            chunkBytes = Arrays.copyOfRange(data, epcUpdPos, epcUpdPos + 2);
            writeSuccess = false;
            writeAttempts = 0;

            while (!writeSuccess) {
                try {
                    // changeAddr rather than tag is used, so a word written into the EPC changes
                    // how the next one is addressed.
                    changeAddr.getTagHandle().writeTagData(changeAddr, bank, (short) (offset + (pos * 2)), (short) 2, chunkBytes);

                    // The rebuild happens only for the EPC bank, an offset of 4 or more, a word
                    // inside the first getPc() bytes of the EPC, data of more than one word, and
                    // not for the last word, after which no further word is sent in this call.
                    if (((epcUpdPos + 1) < changeAddr.getPc()) && (bank == Tag.BankType.EPC.getId()) && (offset > 3) && ((offset + epcUpdPos) < (changeAddr.getPc() + 4)) && (data.length > 2) && (pos < data.length / 2 - 1)) {
                        newEpc = changeAddr.getEpc();

                        // The EPC byte index is offset - 4 + 2·pos; e.g. offset 6 and pos 1 update
                        // bytes 4 and 5, which sit at byte address 8.
                        newEpc[offset - 4 + epcUpdPos] = chunkBytes[0];
                        newEpc[offset - 4 + epcUpdPos + 1] = chunkBytes[1];

                        changeAddr = new Tag(newEpc, (short) newEpc.length, changeAddr.getTagHandle());
                    }

                    writeSuccess = true;
                } catch (RfidException e) {
                    if (writeAttempts > 2) {
                        if ((bank == Tag.BankType.EPC.getId()) && (offset > 3) && ((offset + (pos * 2)) < (changeAddr.getPc() + 4)) && (data.length > 2) && (pos <= data.length / 2 - 1)) {
                            Tag[] readResult = null;

                            int readAttempts = 0;

                            if ((pos * 2) > 2) {
                                if (newEpc == null) {
                                    newEpc = changeAddr.getEpc();
                                }

                                while ((readResult == null) && (readAttempts <= 3)) {
                                    readResult = changeAddr.getTagHandle().readTags(newEpc, (short) ((pos * 2) - 4), (short) 0);
                                    readAttempts++;
                                }
                            } else {
                                while ((readResult == null) && (readAttempts <= 3)) {
                                    chunkBytes = Arrays.copyOfRange(changeAddr.getEpc(), epcUpdPos + 2, changeAddr.getEpc().length - (epcUpdPos + 2));
                                    readResult = changeAddr.getTagHandle().readTags(chunkBytes, (short) (changeAddr.getEpc().length - (epcUpdPos + 2)), (short) (epcUpdPos + 2));
                                    readAttempts++;
                                }
                            }

                            changeAddr = readResult[0];
                        }
                    }

                    // Counts failures of the current word only; the counter starts again at 0 for
                    // each word.
                    writeAttempts++;

                    // On the third failure the last RfidException is rethrown and the method ends.
                    if (writeAttempts == 3) {
                        writeSuccess = true;
                        throw e;
                    }
                }
            }
        }
    }

    /**
     * Same as writeBytesWithRetry, with the access password.
     */
    public static void writeBytesWithRetryAddressed(Tag tag, short bank, short offset, byte[] data, int password) throws RfidException {
        boolean writeSuccess;
        int writeAttempts;

        // Pad odd-length data to a full word
        if (data.length % 2 == 1) {
            data = Arrays.copyOf(data, data.length + 1);
            data[data.length - 1] = 0;
        }

        Tag changeAddr = tag;
        byte[] newEpc = null;
        int epcUpdPos;
        byte[] chunkBytes;

        for (int pos = 0; pos < data.length / 2; pos++) {
            epcUpdPos = pos * 2;
            chunkBytes = Arrays.copyOfRange(data, epcUpdPos, epcUpdPos + 2);
            writeSuccess = false;
            writeAttempts = 0;

            while (!writeSuccess) {
                try {
                    changeAddr.getTagHandle().writeTagData(changeAddr, bank, (short) (offset + (pos * 2)), (short) 2, chunkBytes, password);

                    if (((epcUpdPos + 1) < changeAddr.getPc()) && (bank == Tag.BankType.EPC.getId()) && (offset > 3) && (offset > 3) && ((offset + epcUpdPos) < (changeAddr.getPc() + 4)) && (data.length > 2) && (pos < data.length / 2 - 1)) {
                        newEpc = changeAddr.getEpc();

                        newEpc[offset - 4 + epcUpdPos] = chunkBytes[0];
                        newEpc[offset - 4 + epcUpdPos + 1] = chunkBytes[1];

                        changeAddr = new Tag(newEpc, (short) newEpc.length, changeAddr.getTagHandle());
                    }

                    writeSuccess = true;
                } catch (RfidException e) {
                    if (writeAttempts > 2) {
                        if ((bank == Tag.BankType.EPC.getId()) && (offset > 3) && (offset > 3) && ((offset + (pos * 2)) < (changeAddr.getPc() + 4)) && (data.length > 2) && (pos <= data.length / 2 - 1)) {
                            Tag[] readResult = null;

                            int readAttempts = 0;

                            if ((pos * 2) > 2) {
                                if (newEpc == null) {
                                    newEpc = changeAddr.getEpc();
                                }

                                while ((readResult == null) && (readAttempts <= 3)) {
                                    readResult = changeAddr.getTagHandle().readTags(newEpc, (short) ((pos * 2) - 4), (short) 0);
                                    readAttempts++;
                                }
                            } else {
                                while ((readResult == null) && (readAttempts <= 3)) {
                                    chunkBytes = Arrays.copyOfRange(changeAddr.getEpc(), epcUpdPos + 2, changeAddr.getEpc().length - (epcUpdPos + 2));
                                    readResult = changeAddr.getTagHandle().readTags(chunkBytes, (short) (changeAddr.getEpc().length - (epcUpdPos + 2)), (short) (epcUpdPos + 2));
                                    readAttempts++;
                                }
                            }

                            changeAddr = readResult[0];
                        }
                    }

                    writeAttempts++;

                    if (writeAttempts == 3) {
                        writeSuccess = true;
                        throw e;
                    }
                }
            }
        }
    }

    /**
     * Turns a whole-number limit into a 13-bit two's-complement value in units of 1/32: positives
     * ×32, negatives ×32 + 8192. Examples: 25 → 800 (0x0320), -10 → -320 + 8192 = 7872 (0x1EC0).
     * decodeTemperature reverses both.
     */
    public static short encodeSampleLimit(short data) {
        return (short) (data >= 0 ? data * 32 : data * 32 + 8192);
    }

    /**
     * 16 bins for every mode except 2, which has 12; writeConfiguration sizes its bin arrays at
     * twice this, in bytes.
     */
    public static int getBinCount(int accessMode) {
        int binCount=16;

        if(accessMode == 2)
            binCount=12;

        return binCount;
    }

    /**
     * Reverses encodeSampleLimit: two big-endian bytes are read as a signed short and divided by
     * 32, with the band 0x1C40..0x1FFF read as negative by first subtracting 8192.
     */
    public static float decodeTemperature(byte[] sampleBytes) {
        float finalTemperature;

        short value = ByteBuffer.wrap(sampleBytes).getShort();

        // Raw values in [0x1C40, 0x2000) encode negative temperatures
        if (value < (short) 0x1C40 || value >= (short) 0x2000) {
            // Examples: 0x0320 gives 25.0; 0x1EC0 lies in the band and gives (7872 - 8192) / 32 =
            // -10.0. The band starts at 0x1C40, so negatives stop at (7232 - 8192) / 32 = -30.0,
            // while 0x1C3F gives 225.96875.
            finalTemperature = value / 32f;
        } else {
            finalTemperature = (value - 8192f) / 32f;
        }

        return finalTemperature;
    }

    /**
     * Splits data into size/2 two-byte words, each rendered by ByteUtils.toHex; null data gives
     * size/2 copies of "error", which is how failed reads show in readStringList. An odd size
     * drops its last byte.
     */
    public static String[] decodeStrings(byte[] data, int size) {
        int stringsCount = size / 2;

        String[] stringResults = new String[stringsCount];

        if (data != null) {
            byte[] res = new byte[2];

            for(int i = 0; i < stringsCount;i++) {
                res[0] = data[i * 2];
                res[1] = data[(i * 2) + 1];

                stringResults[i] = ByteUtils.toHex(res);
            }
        } else {
            for(int i = 0; i < stringsCount; i++) {
                stringResults[i] = "error";
            }
        }

        return stringResults;
    }

    /**
     * Tells whether a bin holds the values of an unused bin: sample time 30, threshold 65535, and
     * a limit that depends on binIndex, the bin's index within its group. A binIndex of 0 expects 70
     * when upLimit is set and 100 otherwise; any other value expects 0.
     */
    public static boolean isDefaultLimit(int binIndex, float limit, int sampleTime, int threshold, boolean upLimit) {
        boolean result;

        if (upLimit) {
            // limit is a float compared with int constants, so 70.0 matches but 69.97 does not.
            if ((limit != (binIndex == 0 ? 70 : 0)) || (sampleTime != 30) || (threshold != 65535)) {
                result = false;
            } else {
                result = true;
            }
        } else {
            if ((limit != (binIndex == 0 ? 100 : 0)) || (sampleTime != 30) || (threshold != 65535)) {
                result = false;
            } else {
                result = true;
            }
        }

        return result;
    }

    /**
     * Reads the configuration area from user offset 0x14 and returns samplingDelay, sensitivity,
     * eta, per-bin upperLimit_i, sampleTime_i, threshold_i and enableSampleStore_i,
     * sampleTimestampStore, and a misconfigured flag from a consistency check. accessMethod 0
     * reads 0x40 and 0x32 bytes and joins them; 1 reads 0x72 and other values 0x6A through
     * readMemory; indices into the buffer equal offset minus 0x14. It retries until success or
     * cancel; on cancel only cancelled=true is certain.
     */
    public static HashMap<String,Object> readConfiguration(AtomicBoolean cancel, Tag tag, int accessMethod) {
        HashMap<String, Object> result = new HashMap<>();

        cancel.set(false);

        while (!cancel.get()) {
            if (accessMethod == 0) {
                try {
                    byte[] res = tag.getTagHandle().readTagData(tag, (short) Tag.BankType.USER.getId(), (short) 0x14, (short) 0x40);
                    byte[] res2 = tag.getTagHandle().readTagData(tag, (short) Tag.BankType.USER.getId(), (short) 0x54, (short) 0x32);
                    // 0x14 + 0x40 = 0x54, so the two reads join into the same 0x72-byte image that
                    // accessMethod 1 reads at once, and every index below is offset minus 0x14.
                    byte[] fRes = new byte[res.length + res2.length];
                    System.arraycopy(res, 0, fRes, 0, res.length);
                    System.arraycopy(res2, 0, fRes, res.length, res2.length);

                    // res[2..3] is offset 0x16, where writeConfiguration puts the delay; it is
                    // read unsigned, 0..65535.
                    int sDelay = ByteBuffer.wrap(new byte[] { 0, 0, fRes[2],
                            fRes[3] }).getInt();

                    result.put("samplingDelay", sDelay);

                    boolean whiteFlag = false;

                    // cfgError stays true while every check passes; it is stored inverted as
                    // misconfigured, so true there means a check failed.
                    boolean cfgError = true;

                    // The delay and bit 3 must agree: a delay above 0 with the bit set, or a delay
                    // of 0 with it clear. Example: delay 0 with bit 3 set fails; delay 5 with bit
                    // 3 set passes; delay 5 without it fails.
                    if ((sDelay <= 0 || (fRes[1] & 8) != 8)) {
                        if (sDelay != 0 || (fRes[1] & 8) != 0) {
                            cfgError = false;
                        }
                    }

                    // (byte & 48) >> 4 takes bits 4..5 as 0..3, matching how the direct write path
                    // stores sensitivity.
                    result.put("sensitivity", (fRes[1] & 48) >> 4);

                    // ETA is rebuilt from offset 0x1C with the word swap writeConfiguration
                    // applies; e.g. bytes 00 02 00 01 give 0x00010002.
                    long eta = ByteBuffer.wrap(new byte[]{0, 0, 0, 0,
                            fRes[10], fRes[11], fRes[8], fRes[9]}).getLong();

                    result.put("eta", eta);

                    // Each mask is two bytes, high first; & 65280 and & 255 stop sign extension of
                    // each byte before the OR.
                    short logConfig = (short) (fRes[14] << 8 & 65280
                            | fRes[15] & 255);

                    // rnprConfig is the word at 0x20 that writeConfiguration fills with the
                    // last-bin mask; logConfig at 0x22 is the store mask and timestampBins at 0x24
                    // the timestamp mask.
                    short rnprConfig = (short) (fRes[12] << 8 & 65280
                            | fRes[13] & 255);

                    short timestampBins = (short) (fRes[16] << 8 & 65280
                            | fRes[17] & 255);

                    float sTemprature = 0;

                    byte[] sTempratureByte = new byte[]{0, 0};

                    byte[] sTimeByte = new byte[]{0, 0, 0, 0};

                    int sTimeLimit;

                    int sTemperatureLimit;

                    // Index of the latest bin whose decoded limit is exactly 70, or -1 before one
                    // appears; it is set after each bin's check.
                    int lastIRBin = -1;

                    // Always 16 bins on this path: limit at 18+2i through decodeTemperature,
                    // sample time at 50+2i and threshold at 82+2i as unsigned 16-bit values.
                    for (int i = 0; i < 16; i++) {

                        sTempratureByte[0] = fRes[18 + i * 2];
                        sTempratureByte[1] = fRes[18 + i * 2 + 1];
                        sTemprature = decodeTemperature(sTempratureByte);
                        // The map gets the limit truncated toward zero, while the float keeps its
                        // fraction for the 70 test below, so 70.5 is stored as 70 but does not
                        // mark the last bin.
                        result.put("upperLimit_" + i, (int) sTemprature);

                        sTimeByte[2] = fRes[50 + i * 2];
                        sTimeByte[3] = fRes[50 + i * 2 + 1];
                        sTimeLimit = ByteBuffer.wrap(sTimeByte).getInt();
                        result.put("sampleTime_" + i, sTimeLimit);

                        sTimeByte[2] = fRes[82 + i * 2];
                        sTimeByte[3] = fRes[82 + i * 2 + 1];
                        sTemperatureLimit = ByteBuffer.wrap(sTimeByte).getInt();
                        result.put("threshold_" + i, sTemperatureLimit);

                        boolean storeBin = ((short) Math.pow(2, i) & logConfig) == (Math.pow(2, i));
                        result.put("enableSampleStore_" + i, storeBin);

                        // After the first failure cfgError stays false, and later bins are decoded
                        // into the map without further checks.
                        if (cfgError) {
                            // Before a 70 limit has been seen, each bin must have its bit set in
                            // the last-bin mask; after it, a bin passes only if isDefaultLimit
                            // accepts it and its bit is clear. Example: limits 20, 70, 0 with mask
                            // 0x0003 pass bins 0 and 1, and bin 2 passes with sample time 30 and
                            // threshold 65535.
                            if (lastIRBin == -1) {
                                if (((short) Math.pow(2, i) & rnprConfig) != (Math.pow(2, i))) {
                                    whiteFlag = false;
                                } else {
                                    whiteFlag = true;
                                }
                            } else if (isDefaultLimit(i, sTemprature, sTimeLimit, sTemperatureLimit, true)) {
                                if (((short) Math.pow(2, i) & rnprConfig) != (Math.pow(2, i))) {
                                    whiteFlag = true;
                                } else {
                                    whiteFlag = false;
                                }
                            } else {
                                whiteFlag = false;
                            }

                            // With timestamps on, the timestamp mask must equal the store mask; in
                            // both cases no store bit may be set above lastIRBin. Example:
                            // lastIRBin 2 with store mask 0x0008 fails, since 0x0008 >>> 3 is 1.
                            if (timestampBins != 0) {
                                cfgError = whiteFlag && logConfig == timestampBins && (lastIRBin == -1 || ((logConfig >>> (lastIRBin + 1) & 65535) == 0));
                            } else {
                                cfgError = whiteFlag && (lastIRBin == -1 || ((logConfig >>> (lastIRBin + 1) & 65535) == 0));
                            }
                        }

                        // Set after the check, so the 70 bin itself is judged as one before the
                        // last bin and needs its mask bit set.
                        if (sTemprature == 70) {
                            lastIRBin = i;
                        }
                    }

                    // Timestamp storing counts as on whenever the word at 0x24 is nonzero.
                    result.put("sampleTimestampStore", timestampBins != 0);
                    result.put("misconfigured", !cfgError);
                    result.put("cancelled", false);

                    cancel.set(false);

                    return result;
                } catch (RfidException e) {
                }
            } else if (accessMethod == 1) {
                try {
                    // Same 0x72 image in one read through readMemory; decoding and checks match
                    // the direct path except for sensitivity.
                    byte[] res = readMemory(tag, (short) Tag.BankType.USER.getId(), (short) 0x14, (short) 0x72);

                    int sDelay = ByteBuffer.wrap(new byte[]{0, 0, res[2],
                            res[3]}).getInt();

                    result.put("samplingDelay", sDelay);

                    boolean whiteFlag = false;

                    boolean cfgError = true;

                    if ((sDelay <= 0 || (res[1] & 8) != 8)) {
                        if (sDelay != 0 || (res[1] & 8) != 0) {
                            cfgError = false;
                        }
                    }

                    // This path keeps sensitivity in bit 4 only, so it reads back as 0 or 1.
                    result.put("sensitivity", (res[1] & 16) == 16 ? 1 : 0);

                    long eta = ByteBuffer.wrap(new byte[]{0, 0, 0, 0,
                            res[10], res[11], res[8], res[9]}).getLong();

                    result.put("eta", eta);

                    short logConfig = (short) (res[14] << 8 & 65280
                            | res[15] & 255);

                    short rnprConfig = (short) (res[12] << 8 & 65280
                            | res[13] & 255);

                    short timestampBins = (short) (res[16] << 8 & 65280
                            | res[17] & 255);

                    float sTemprature = 0;

                    byte[] sTempratureByte = new byte[]{0, 0};

                    byte[] sTimeByte = new byte[]{0, 0, 0, 0};

                    int sTimeLimit;

                    int sTemperatureLimit;

                    int lastIRBin = -1;

                    for (int i = 0; i < 16; i++) {

                        sTempratureByte[0] = res[18 + i * 2];
                        sTempratureByte[1] = res[18 + i * 2 + 1];
                        sTemprature = decodeTemperature(sTempratureByte);
                        result.put("upperLimit_" + i, (int) sTemprature);

                        sTimeByte[2] = res[50 + i * 2];
                        sTimeByte[3] = res[50 + i * 2 + 1];
                        sTimeLimit = ByteBuffer.wrap(sTimeByte).getInt();
                        result.put("sampleTime_" + i, sTimeLimit);

                        sTimeByte[2] = res[82 + i * 2];
                        sTimeByte[3] = res[82 + i * 2 + 1];
                        sTemperatureLimit = ByteBuffer.wrap(sTimeByte).getInt();
                        result.put("threshold_" + i, sTemperatureLimit);

                        boolean storeBin = ((short) Math.pow(2, i) & logConfig) == (Math.pow(2, i));
                        result.put("enableSampleStore_" + i, storeBin);

                        if (cfgError) {
                            if (lastIRBin == -1) {
                                if (((short) Math.pow(2, i) & rnprConfig) != (Math.pow(2, i))) {
                                    whiteFlag = false;
                                } else {
                                    whiteFlag = true;
                                }
                            } else if (isDefaultLimit(i, sTemprature, sTimeLimit, sTemperatureLimit, true)) {
                                if (((short) Math.pow(2, i) & rnprConfig) != (Math.pow(2, i))) {
                                    whiteFlag = true;
                                } else {
                                    whiteFlag = false;
                                }
                            } else {
                                whiteFlag = false;
                            }

                            if (timestampBins != 0) {
                                cfgError = whiteFlag && logConfig == timestampBins && (lastIRBin == -1 || ((logConfig >>> (lastIRBin + 1) & 65535) == 0));
                            } else {
                                cfgError = whiteFlag && (lastIRBin == -1 || ((logConfig >>> (lastIRBin + 1) & 65535) == 0));
                            }
                        }

                        if (sTemprature == 70) {
                            lastIRBin = i;
                        }
                    }

                    result.put("sampleTimestampStore", timestampBins != 0);
                    result.put("misconfigured", !cfgError);
                    result.put("cancelled", false);

                    cancel.set(false);

                    return result;
                } catch (Exception e) {
                }
            } else {
                try {
                    // 12-bin image of 0x6A bytes; bins 0..5 are checked against the first limit of
                    // 70 and bins 6..11 against the first limit of 100.
                    byte[] res = readMemory(tag, (short) Tag.BankType.USER.getId(), (short) 0x14, (short) 0x6A);

                    int sDelay = ByteBuffer.wrap(new byte[]{0, 0, res[2],
                            res[3]}).getInt();

                    result.put("samplingDelay", sDelay);

                    boolean whiteFlag = false;

                    boolean cfgError = true;

                    if ((sDelay <= 0 || (res[1] & 8) != 8)) {
                        if (sDelay != 0 || (res[1] & 8) != 0) {
                            cfgError = false;
                        }
                    }

                    result.put("sensitivity", (res[1] & 16) == 16 ? 1 : 0);

                    long eta = ByteBuffer.wrap(new byte[]{0, 0, 0, 0,
                            res[10], res[11], res[8], res[9]}).getLong();

                    result.put("eta", eta);

                    short logConfig = (short) (res[14] << 8 & 65280
                            | res[15] & 255);

                    short rnprConfig = (short) (res[12] << 8 & 65280
                            | res[13] & 255);

                    short timestampBins = (short) (res[16] << 8 & 65280
                            | res[17] & 255);

                    float sTemprature = 0;

                    byte[] sTempratureByte = new byte[]{0, 0};

                    byte[] sTimeByte = new byte[]{0, 0, 0, 0};

                    int sTimeLimit;

                    int sTemperatureLimit;

                    // One last-bin index per group, for 70 in bins 0..5 and for 100 in bins 6..11,
                    // each -1 until seen.
                    int lastIRBin1 = -1;
                    int lastIRBin2 = -1;

                    // Only 12 bins, so the keys for bins 12..15 are absent from the map.
                    for (int i = 0; i < 12; i++) {

                        sTempratureByte[0] = res[18 + i * 2];
                        sTempratureByte[1] = res[18 + i * 2 + 1];
                        sTemprature = decodeTemperature(sTempratureByte);
                        result.put("upperLimit_" + i, (int) sTemprature);

                        sTimeByte[2] = res[50 + i * 2];
                        sTimeByte[3] = res[50 + i * 2 + 1];
                        sTimeLimit = ByteBuffer.wrap(sTimeByte).getInt();
                        result.put("sampleTime_" + i, sTimeLimit);

                        sTimeByte[2] = res[82 + i * 2];
                        sTimeByte[3] = res[82 + i * 2 + 1];
                        sTemperatureLimit = ByteBuffer.wrap(sTimeByte).getInt();
                        result.put("threshold_" + i, sTemperatureLimit);

                        boolean storeBin = ((short) Math.pow(2, i) & logConfig) == (Math.pow(2, i));
                        result.put("enableSampleStore_" + i, storeBin);

                        if (cfgError) {
                            // First group: the same last-bin rule as the 16-bin check, with
                            // lastIRBin1 in place of lastIRBin.
                            if (i < 6) {
                                if (lastIRBin1 == -1) {
                                    if (((short) Math.pow(2, i) & rnprConfig) == (Math.pow(2, i))) {
                                        whiteFlag = true;
                                    } else {
                                        whiteFlag = false;
                                    }
                                } else if (isDefaultLimit(i, sTemprature, sTimeLimit, sTemperatureLimit, true)) {
                                    if (((short) Math.pow(2, i) & rnprConfig) != (Math.pow(2, i))) {
                                        whiteFlag = true;
                                    } else {
                                        whiteFlag = false;
                                    }
                                } else {
                                    whiteFlag = false;
                                }

                                // No store bit of the first group (mask 63, bits 0..5) may lie
                                // above lastIRBin1; e.g. lastIRBin1 1 with store bits 0x05 fails,
                                // since 0x05 >>> 2 is 1.
                                if (lastIRBin1 != -1) {
                                    if (((logConfig & 63) >>> (lastIRBin1 + 1) & 65535) != 0) {
                                        cfgError = false;
                                    } else {
                                        cfgError = true;
                                    }
                                } else {
                                    cfgError = true;
                                }

                                // Combines the last-bin result and, with timestamps on, equality
                                // of the timestamp and store masks.
                                if (timestampBins != 0) {
                                    cfgError = whiteFlag && (logConfig == timestampBins) && cfgError;
                                } else {
                                    cfgError = whiteFlag && cfgError;
                                }
                            } else {
                                if (lastIRBin2 == -1) {
                                    if (((short) Math.pow(2, i) & rnprConfig) == (Math.pow(2, i))) {
                                        whiteFlag = true;
                                    } else {
                                        whiteFlag = false;
                                    }
                                } else if (isDefaultLimit(i - 6, sTemprature, sTimeLimit, sTemperatureLimit, false)) {
                                    // The second group passes isDefaultLimit the index within the
                                    // group, i - 6, with upLimit false, so bin 6 must hold 100 to
                                    // count as default and bins 7..11 must hold 0.
                                    if (((short) Math.pow(2, i) & rnprConfig) != (Math.pow(2, i))) {
                                        whiteFlag = true;
                                    } else {
                                        whiteFlag = false;
                                    }
                                } else {
                                    whiteFlag = false;
                                }

                                if (lastIRBin2 != -1) {
                                    // 4032 is 0xFC0, bits 6..11; the shift counts from bit 0, so
                                    // lastIRBin2 8 tests store bits 9..11.
                                    if (((logConfig & 4032) >>> (lastIRBin2 + 1) & 65535) != 0) {
                                        cfgError = false;
                                    } else {
                                        cfgError = true;
                                    }
                                } else {
                                    cfgError = true;
                                }

                                if (timestampBins != 0) {
                                    cfgError = whiteFlag && (logConfig == timestampBins) && cfgError;
                                } else {
                                    cfgError = whiteFlag && cfgError;
                                }
                            }
                        }

                        // Both markers follow any bin, so a limit of 100 in bins 0..5 also sets
                        // lastIRBin2 and a limit of 70 in bins 6..11 sets lastIRBin1.
                        if (sTemprature == 70) {
                            lastIRBin1 = i;
                        }

                        if (sTemprature == 100) {
                            lastIRBin2 = i;
                        }
                    }

                    result.put("sampleTimestampStore", timestampBins != 0);
                    result.put("misconfigured", !cfgError);
                    result.put("cancelled", false);

                    cancel.set(false);

                    return result;
                } catch (Exception e) {
                }
            }
        }

        // Cancelled: the map gets cancelled=true beside any keys a failed attempt left.
        cancel.set(false);

        result.put("cancelled", true);

        return result;
    }

    /**
     * Same as readConfiguration, with the access password.
     */
    public static HashMap<String,Object> readConfigurationAddressed(AtomicBoolean cancel, Tag tag, int accessMethod, int password) {
        HashMap<String, Object> result = new HashMap<>();

        cancel.set(false);

        while (!cancel.get()) {
            if (accessMethod == 0) {
                try {
                    // Password on both direct reads; no lockTag is sent on this path.
                    byte[] res = tag.getTagHandle().readTagData(tag, (short) Tag.BankType.USER.getId(), (short) 0x14, (short) 0x40, password);
                    byte[] res2 = tag.getTagHandle().readTagData(tag, (short) Tag.BankType.USER.getId(), (short) 0x54, (short) 0x32, password);
                    byte[] fRes = new byte[res.length + res2.length];
                    System.arraycopy(res, 0, fRes, 0, res.length);
                    System.arraycopy(res2, 0, fRes, res.length, res2.length);

                    int sDelay = ByteBuffer.wrap(new byte[] { 0, 0, fRes[2],
                            fRes[3] }).getInt();

                    result.put("samplingDelay", sDelay);

                    boolean whiteFlag = false;

                    boolean cfgError = true;

                    if ((sDelay <= 0 || (fRes[1] & 8) != 8)) {
                        if (sDelay != 0 || (fRes[1] & 8) != 0) {
                            cfgError = false;
                        }
                    }

                    result.put("sensitivity", (fRes[1] & 48) >> 4);

                    long eta = ByteBuffer.wrap(new byte[]{0, 0, 0, 0,
                            fRes[10], fRes[11], fRes[8], fRes[9]}).getLong();

                    result.put("eta", eta);

                    short logConfig = (short) (fRes[14] << 8 & 65280
                            | fRes[15] & 255);

                    short rnprConfig = (short) (fRes[12] << 8 & 65280
                            | fRes[13] & 255);

                    short timestampBins = (short) (fRes[16] << 8 & 65280
                            | fRes[17] & 255);

                    float sTemprature = 0;

                    byte[] sTempratureByte = new byte[]{0, 0};

                    byte[] sTimeByte = new byte[]{0, 0, 0, 0};

                    int sTimeLimit;

                    int sTemperatureLimit;

                    int lastIRBin = -1;

                    for (int i = 0; i < 16; i++) {

                        sTempratureByte[0] = fRes[18 + i * 2];
                        sTempratureByte[1] = fRes[18 + i * 2 + 1];
                        sTemprature = decodeTemperature(sTempratureByte);
                        result.put("upperLimit_" + i, (int) sTemprature);

                        sTimeByte[2] = fRes[50 + i * 2];
                        sTimeByte[3] = fRes[50 + i * 2 + 1];
                        sTimeLimit = ByteBuffer.wrap(sTimeByte).getInt();
                        result.put("sampleTime_" + i, sTimeLimit);

                        sTimeByte[2] = fRes[82 + i * 2];
                        sTimeByte[3] = fRes[82 + i * 2 + 1];
                        sTemperatureLimit = ByteBuffer.wrap(sTimeByte).getInt();
                        result.put("threshold_" + i, sTemperatureLimit);

                        boolean storeBin = ((short) Math.pow(2, i) & logConfig) == (Math.pow(2, i));
                        result.put("enableSampleStore_" + i, storeBin);

                        if (cfgError) {
                            if (lastIRBin == -1) {
                                if (((short) Math.pow(2, i) & rnprConfig) != (Math.pow(2, i))) {
                                    whiteFlag = false;
                                } else {
                                    whiteFlag = true;
                                }
                            } else if (isDefaultLimit(i, sTemprature, sTimeLimit, sTemperatureLimit, true)) {
                                if (((short) Math.pow(2, i) & rnprConfig) != (Math.pow(2, i))) {
                                    whiteFlag = true;
                                } else {
                                    whiteFlag = false;
                                }
                            } else {
                                whiteFlag = false;
                            }

                            if (timestampBins != 0) {
                                cfgError = whiteFlag && logConfig == timestampBins && (lastIRBin == -1 || ((logConfig >>> (lastIRBin + 1) & 65535) == 0));
                            } else {
                                cfgError = whiteFlag && (lastIRBin == -1 || ((logConfig >>> (lastIRBin + 1) & 65535) == 0));
                            }
                        }

                        if (sTemprature == 70) {
                            lastIRBin = i;
                        }
                    }

                    result.put("sampleTimestampStore", timestampBins != 0);
                    result.put("misconfigured", !cfgError);
                    result.put("cancelled", false);

                    cancel.set(false);

                    return result;
                } catch (RfidException e) {
                }
            } else if (accessMethod == 1) {
                try {
                    // readMemoryAddressed brackets the BlockIo read with lockTag 0x800 and 0x802.
                    byte[] res = readMemoryAddressed(tag, (short) Tag.BankType.USER.getId(), (short) 0x14, (short) 0x72, password);

                    int sDelay = ByteBuffer.wrap(new byte[]{0, 0, res[2],
                            res[3]}).getInt();

                    result.put("samplingDelay", sDelay);

                    boolean whiteFlag = false;

                    boolean cfgError = true;

                    if ((sDelay <= 0 || (res[1] & 8) != 8)) {
                        if (sDelay != 0 || (res[1] & 8) != 0) {
                            cfgError = false;
                        }
                    }

                    result.put("sensitivity", (res[1] & 16) == 16 ? 1 : 0);

                    long eta = ByteBuffer.wrap(new byte[]{0, 0, 0, 0,
                            res[10], res[11], res[8], res[9]}).getLong();

                    result.put("eta", eta);

                    short logConfig = (short) (res[14] << 8 & 65280
                            | res[15] & 255);

                    short rnprConfig = (short) (res[12] << 8 & 65280
                            | res[13] & 255);

                    short timestampBins = (short) (res[16] << 8 & 65280
                            | res[17] & 255);

                    float sTemprature = 0;

                    byte[] sTempratureByte = new byte[]{0, 0};

                    byte[] sTimeByte = new byte[]{0, 0, 0, 0};

                    int sTimeLimit;

                    int sTemperatureLimit;

                    int lastIRBin = -1;

                    for (int i = 0; i < 16; i++) {

                        sTempratureByte[0] = res[18 + i * 2];
                        sTempratureByte[1] = res[18 + i * 2 + 1];
                        sTemprature = decodeTemperature(sTempratureByte);
                        result.put("upperLimit_" + i, (int) sTemprature);

                        sTimeByte[2] = res[50 + i * 2];
                        sTimeByte[3] = res[50 + i * 2 + 1];
                        sTimeLimit = ByteBuffer.wrap(sTimeByte).getInt();
                        result.put("sampleTime_" + i, sTimeLimit);

                        sTimeByte[2] = res[82 + i * 2];
                        sTimeByte[3] = res[82 + i * 2 + 1];
                        sTemperatureLimit = ByteBuffer.wrap(sTimeByte).getInt();
                        result.put("threshold_" + i, sTemperatureLimit);

                        boolean storeBin = ((short) Math.pow(2, i) & logConfig) == (Math.pow(2, i));
                        result.put("enableSampleStore_" + i, storeBin);

                        if (cfgError) {
                            if (lastIRBin == -1) {
                                if (((short) Math.pow(2, i) & rnprConfig) != (Math.pow(2, i))) {
                                    whiteFlag = false;
                                } else {
                                    whiteFlag = true;
                                }
                            } else if (isDefaultLimit(i, sTemprature, sTimeLimit, sTemperatureLimit, true)) {
                                if (((short) Math.pow(2, i) & rnprConfig) != (Math.pow(2, i))) {
                                    whiteFlag = true;
                                } else {
                                    whiteFlag = false;
                                }
                            } else {
                                whiteFlag = false;
                            }

                            if (timestampBins != 0) {
                                cfgError = whiteFlag && logConfig == timestampBins && (lastIRBin == -1 || ((logConfig >>> (lastIRBin + 1) & 65535) == 0));
                            } else {
                                cfgError = whiteFlag && (lastIRBin == -1 || ((logConfig >>> (lastIRBin + 1) & 65535) == 0));
                            }
                        }

                        if (sTemprature == 70) {
                            lastIRBin = i;
                        }
                    }

                    result.put("sampleTimestampStore", timestampBins != 0);
                    result.put("misconfigured", !cfgError);
                    result.put("cancelled", false);

                    cancel.set(false);

                    return result;
                } catch (Exception e) {
                }
            } else {
                try {
                    // 12-bin image read with one lockTag pair; checks as in readConfiguration's
                    // last branch.
                    byte[] res = readMemoryAddressed(tag, (short) Tag.BankType.USER.getId(), (short) 0x14, (short) 0x6A, password);

                    int sDelay = ByteBuffer.wrap(new byte[]{0, 0, res[2],
                            res[3]}).getInt();

                    result.put("samplingDelay", sDelay);

                    boolean whiteFlag = false;

                    boolean cfgError = true;

                    if ((sDelay <= 0 || (res[1] & 8) != 8)) {
                        if (sDelay != 0 || (res[1] & 8) != 0) {
                            cfgError = false;
                        }
                    }

                    result.put("sensitivity", (res[1] & 16) == 16 ? 1 : 0);

                    long eta = ByteBuffer.wrap(new byte[]{0, 0, 0, 0,
                            res[10], res[11], res[8], res[9]}).getLong();

                    result.put("eta", eta);

                    short logConfig = (short) (res[14] << 8 & 65280
                            | res[15] & 255);

                    short rnprConfig = (short) (res[12] << 8 & 65280
                            | res[13] & 255);

                    short timestampBins = (short) (res[16] << 8 & 65280
                            | res[17] & 255);

                    float sTemprature = 0;

                    byte[] sTempratureByte = new byte[]{0, 0};

                    byte[] sTimeByte = new byte[]{0, 0, 0, 0};

                    int sTimeLimit;

                    int sTemperatureLimit;

                    int lastIRBin1 = -1;
                    int lastIRBin2 = -1;

                    for (int i = 0; i < 12; i++) {

                        sTempratureByte[0] = res[18 + i * 2];
                        sTempratureByte[1] = res[18 + i * 2 + 1];
                        sTemprature = decodeTemperature(sTempratureByte);
                        result.put("upperLimit_" + i, (int) sTemprature);

                        sTimeByte[2] = res[50 + i * 2];
                        sTimeByte[3] = res[50 + i * 2 + 1];
                        sTimeLimit = ByteBuffer.wrap(sTimeByte).getInt();
                        result.put("sampleTime_" + i, sTimeLimit);

                        sTimeByte[2] = res[82 + i * 2];
                        sTimeByte[3] = res[82 + i * 2 + 1];
                        sTemperatureLimit = ByteBuffer.wrap(sTimeByte).getInt();
                        result.put("threshold_" + i, sTemperatureLimit);

                        boolean storeBin = ((short) Math.pow(2, i) & logConfig) == (Math.pow(2, i));
                        result.put("enableSampleStore_" + i, storeBin);

                        if (cfgError) {
                            if (i < 6) {
                                if (lastIRBin1 == -1) {
                                    if (((short) Math.pow(2, i) & rnprConfig) == (Math.pow(2, i))) {
                                        whiteFlag = true;
                                    } else {
                                        whiteFlag = false;
                                    }
                                } else if (isDefaultLimit(i, sTemprature, sTimeLimit, sTemperatureLimit, true)) {
                                    if (((short) Math.pow(2, i) & rnprConfig) != (Math.pow(2, i))) {
                                        whiteFlag = true;
                                    } else {
                                        whiteFlag = false;
                                    }
                                } else {
                                    whiteFlag = false;
                                }

                                if (lastIRBin1 != -1) {
                                    if (((logConfig & 63) >>> (lastIRBin1 + 1) & 65535) != 0) {
                                        cfgError = false;
                                    } else {
                                        cfgError = true;
                                    }
                                } else {
                                    cfgError = true;
                                }

                                if (timestampBins != 0) {
                                    cfgError = whiteFlag && (logConfig == timestampBins) && cfgError;
                                } else {
                                    cfgError = whiteFlag && cfgError;
                                }
                            } else {
                                if (lastIRBin2 == -1) {
                                    if (((short) Math.pow(2, i) & rnprConfig) == (Math.pow(2, i))) {
                                        whiteFlag = true;
                                    } else {
                                        whiteFlag = false;
                                    }
                                } else if (isDefaultLimit(i - 6, sTemprature, sTimeLimit, sTemperatureLimit, false)) {
                                    if (((short) Math.pow(2, i) & rnprConfig) != (Math.pow(2, i))) {
                                        whiteFlag = true;
                                    } else {
                                        whiteFlag = false;
                                    }
                                } else {
                                    whiteFlag = false;
                                }

                                if (lastIRBin2 != -1) {
                                    if (((logConfig & 4032) >>> (lastIRBin2 + 1) & 65535) != 0) {
                                        cfgError = false;
                                    } else {
                                        cfgError = true;
                                    }
                                } else {
                                    cfgError = true;
                                }

                                if (timestampBins != 0) {
                                    cfgError = whiteFlag && (logConfig == timestampBins) && cfgError;
                                } else {
                                    cfgError = whiteFlag && cfgError;
                                }
                            }
                        }

                        if (sTemprature == 70) {
                            lastIRBin1 = i;
                        }

                        if (sTemprature == 100) {
                            lastIRBin2 = i;
                        }
                    }

                    result.put("sampleTimestampStore", timestampBins != 0);
                    result.put("misconfigured", !cfgError);
                    result.put("cancelled", false);

                    cancel.set(false);

                    return result;
                } catch (Exception e) {
                }
            }
        }

        cancel.set(false);

        result.put("cancelled", true);

        return result;
    }

    /**
     * Collects battery status, alarm bits, the init, shipping and stop dates, the last sample
     * values and firmware and hardware revisions into a map, retrying until success or cancel.
     * accessMethod 0 makes five reads: user words at 0xA2, 0x18, 0xCC and 0xD4 and the TID bank at
     * 0x10. The other values read 0xCC bytes of user memory from 0x10 once and take fields by
     * index, index being offset minus 0x10, with the revisions from its first four bytes. The
     * humidity keys are null except on the last branch.
     */
    public static Map<String,?> readDeviceInfo(AtomicBoolean cancel, Tag tag, int accessMethod) {
        HashMap<String, Object> result = new HashMap<String, Object>();

        cancel.set(false);

        while (!cancel.get()) {
            if (accessMethod == 0) {
                try {
                    byte[] res = tag.getTagHandle().readTagData(tag, (short) Tag.BankType.USER.getId(), (short) 0xA2,
                            (short) 0x02);

                    // Byte 1 of the word at 0xA2, the first word readSensorStatus reads: bits 0..1
                    // give batteryStatus 0..3, bit 2 temperatureMemoryAlarm, bit 3 etaAlarm and
                    // bit 4 temperatureAlarm.
                    result.put("batteryStatus", (int) res[1] & 3);

                    result.put("temperatureAlarm", (res[1] & 0x10) == 16);

                    result.put("temperatureMemoryAlarm", (res[1] & 4) == 4);

                    // This path reads no humidity bits, so the key maps to null, not false.
                    result.put("humidityAlarm", null);

                    result.put("humidityMemoryAlarm", null);

                    result.put("etaAlarm", (res[1] & 0x08) == 0x08);

                    res = tag.getTagHandle().readTagData(tag, (short) Tag.BankType.USER.getId(), (short) 0x18,
                            (short) 0x04);

                    // Same word swap startLogging uses for the time it writes at 0x18; e.g. bytes
                    // 56 78 12 34 give 0x12345678.
                    long initDate = ByteBuffer.wrap(new byte[]{0, 0, 0, 0,
                            res[2], res[3], res[0], res[1]}).getLong();

                    result.put("initDate", initDate);

                    byte[] bytes = tag.getTagHandle().readTagData(tag, (short) Tag.BankType.USER.getId(), (short) (0xCC),
                            (short) (0x02));

                    // The float goes through its decimal text so the double keeps the float's
                    // shortest form, e.g. 21.3 rather than 21.299999237060547.
                    String sValueStr = Float.toString(ByteUtils.toFloatFromBytes(bytes));

                    double sValue = Double.parseDouble(sValueStr);

                    result.put("lastTemperatureSampleValue", sValue);

                    result.put("lastHumiditySampleValue", null);

                    // Eight bytes at 0xD4: the shipping date in the first four and the stop date
                    // in the last four, each word-swapped as in readSensorStatus.
                    res = tag.getTagHandle().readTagData(tag, (short) Tag.BankType.USER.getId(), (short) 0xD4,
                            (short) 0x08);

                    long shippingDate = ByteBuffer.wrap(new byte[]{0, 0, 0, 0,
                            res[2], res[3], res[0], res[1]}).getLong();

                    result.put("shippingDate", shippingDate);

                    long stopDate = ByteBuffer.wrap(new byte[]{0, 0, 0, 0,
                            res[6], res[7], res[4], res[5]}).getLong();

                    result.put("stopDate", stopDate);

                    // Revisions come from the TID bank on this path; the block paths take them
                    // from user memory at 0x10.
                    res = tag.getTagHandle().readTagData(tag, (short) Tag.BankType.TID.getId(), (short) (0x10),
                            (short) 0x4);

                    // Each part is the signed decimal of one byte; e.g. bytes 01 02 give "1.2".
                    result.put("FWRevision", res[0] +
                            "." + res[1]);

                    result.put("HWRevision", res[2] +
                            "." + res[3]);

                    result.put("cancelled", false);

                    cancel.set(false);

                    return result;
                } catch (RfidException e) {
                }
            } else if (accessMethod == 1) {
                try {
                    // One read of 0xCC bytes from 0x10; index = offset - 0x10, so 146 is 0xA2, 8
                    // is 0x18, 188 is 0xCC and 196 is 0xD4, the addresses the direct path reads.
                    byte[] finRes = readMemory(tag, (short) Tag.BankType.USER.getId(), (short) (0x10),
                            (short) (0xCC));

                    // Any Exception on these paths, including one from indexing the block,
                    // restarts the read.
                    byte[] res = new byte[]{finRes[146], finRes[147]};

                    result.put("batteryStatus", (int) res[1] & 3);

                    result.put("temperatureAlarm", (res[1] & 0x10) == 16);

                    result.put("temperatureMemoryAlarm", (res[1] & 4) == 4);

                    result.put("humidityAlarm", null);

                    result.put("humidityMemoryAlarm", null);

                    result.put("etaAlarm", (res[1] & 0x08) == 0x08);

                    res = new byte[]{finRes[8], finRes[9], finRes[10], finRes[11]};

                    long initDate = ByteBuffer.wrap(new byte[]{0, 0, 0, 0,
                            res[2], res[3], res[0], res[1]}).getLong();

                    result.put("initDate", initDate);

                    res = new byte[]{finRes[188], finRes[189]};

                    String sTValueStr = Float.toString(ByteUtils.toFloatFromBytes(res));

                    double sTValue = Double.parseDouble(sTValueStr);

                    result.put("lastTemperatureSampleValue", sTValue);

                    result.put("lastHumiditySampleValue", null);

                    res = new byte[]{finRes[196], finRes[197], finRes[198], finRes[199],
                            finRes[200], finRes[201], finRes[202], finRes[203]};

                    long shippingDate = ByteBuffer.wrap(new byte[]{0, 0, 0, 0,
                            res[2], res[3], res[0], res[1]}).getLong();

                    result.put("shippingDate", shippingDate);

                    long stopDate = ByteBuffer.wrap(new byte[]{0, 0, 0, 0,
                            res[6], res[7], res[4], res[5]}).getLong();

                    result.put("stopDate", stopDate);

                    result.put("FWRevision", finRes[0] +
                            "." + finRes[1]);

                    result.put("HWRevision", finRes[2] +
                            "." + finRes[3]);

                    result.put("cancelled", false);

                    cancel.set(false);

                    return result;
                } catch (Exception e) {
                }
            } else {
                try {
                    // Same block as accessMethod 1, but this layout adds humidity: alarm bits in
                    // byte 0 of the 0xA2 word, and the last temperature and humidity values at
                    // 0xC4 and 0xC6 (indices 180..183) instead of the temperature at 0xCC.
                    byte[] finRes = readMemory(tag, (short) Tag.BankType.USER.getId(), (short) (0x10),
                            (short) (0xCC));

                    byte[] res = new byte[]{finRes[146], finRes[147]};

                    result.put("batteryStatus", (int) res[1] & 3);

                    result.put("temperatureAlarm", (res[1] & 0x10) == 16);

                    result.put("temperatureMemoryAlarm", (res[1] & 4) == 4);

                    // Byte 0 bit 3 gives humidityAlarm and bit 2 gives humidityMemoryAlarm.
                    result.put("humidityAlarm", (res[0] & 0x08) == 8);

                    result.put("humidityMemoryAlarm", (res[0] & 0x04) == 4);

                    result.put("etaAlarm", (res[1] & 0x08) == 0x08);

                    res = new byte[]{finRes[8], finRes[9], finRes[10], finRes[11]};

                    long initDate = ByteBuffer.wrap(new byte[]{0, 0, 0, 0,
                            res[2], res[3], res[0], res[1]}).getLong();

                    result.put("initDate", initDate);

                    res = new byte[]{finRes[180], finRes[181]};

                    String sTValueStr = Float.toString(ByteUtils.toFloatFromBytes(res));

                    double sTValue = Double.parseDouble(sTValueStr);

                    result.put("lastTemperatureSampleValue", sTValue);

                    res = new byte[]{finRes[182], finRes[183]};

                    String sHValueStr = Float.toString(ByteUtils.toFloatFromBytes(res));

                    double sHValue = Double.parseDouble(sHValueStr);

                    result.put("lastHumiditySampleValue", sHValue);

                    res = new byte[]{finRes[196], finRes[197], finRes[198], finRes[199],
                            finRes[200], finRes[201], finRes[202], finRes[203]};

                    long shippingDate = ByteBuffer.wrap(new byte[]{0, 0, 0, 0,
                            res[2], res[3], res[0], res[1]}).getLong();

                    result.put("shippingDate", shippingDate);

                    long stopDate = ByteBuffer.wrap(new byte[]{0, 0, 0, 0,
                            res[6], res[7], res[4], res[5]}).getLong();

                    result.put("stopDate", stopDate);

                    result.put("FWRevision", finRes[0] +
                            "." + finRes[1]);

                    result.put("HWRevision", finRes[2] +
                            "." + finRes[3]);

                    result.put("cancelled", false);

                    cancel.set(false);

                    return result;
                } catch (Exception e) {
                }
            }
        }

        // Cancelled result: cancelled=true plus any keys a failed attempt put first.
        cancel.set(false);

        result.put("cancelled", true);

        return result;
    }

    /**
     * Same as readDeviceInfo, with the access password.
     */
    public static Map<String,?> readDeviceInfoAddressed(AtomicBoolean cancel, Tag tag, int accessMethod, int password) {
        HashMap<String, Object> result = new HashMap<String, Object>();

        cancel.set(false);

        while (!cancel.get()) {
            if (accessMethod == 0) {
                try {
                    // Password on each of the five direct reads, including the TID read.
                    byte[] res = tag.getTagHandle().readTagData(tag, (short) Tag.BankType.USER.getId(), (short) 0xA2,
                            (short) 0x02, password);

                    result.put("batteryStatus", (int) res[1] & 3);

                    result.put("temperatureAlarm", (res[1] & 0x10) == 16);

                    result.put("temperatureMemoryAlarm", (res[1] & 4) == 4);

                    result.put("humidityAlarm", null);

                    result.put("humidityMemoryAlarm", null);

                    result.put("etaAlarm", (res[1] & 0x08) == 0x08);

                    res = tag.getTagHandle().readTagData(tag, (short) Tag.BankType.USER.getId(), (short) 0x18,
                            (short) 0x04, password);

                    long initDate = ByteBuffer.wrap(new byte[]{0, 0, 0, 0,
                            res[2], res[3], res[0], res[1]}).getLong();

                    result.put("initDate", initDate);

                    byte[] bytes = tag.getTagHandle().readTagData(tag, (short) Tag.BankType.USER.getId(), (short) (0xCC),
                            (short) (0x02), password);

                    String sValueStr = Float.toString(ByteUtils.toFloatFromBytes(bytes));

                    double sValue = Double.parseDouble(sValueStr);

                    result.put("lastTemperatureSampleValue", sValue);

                    result.put("lastHumiditySampleValue", null);

                    res = tag.getTagHandle().readTagData(tag, (short) Tag.BankType.USER.getId(), (short) 0xD4,
                            (short) 0x08, password);

                    long shippingDate = ByteBuffer.wrap(new byte[]{0, 0, 0, 0,
                            res[2], res[3], res[0], res[1]}).getLong();

                    result.put("shippingDate", shippingDate);

                    long stopDate = ByteBuffer.wrap(new byte[]{0, 0, 0, 0,
                            res[6], res[7], res[4], res[5]}).getLong();

                    result.put("stopDate", stopDate);

                    res = tag.getTagHandle().readTagData(tag, (short) Tag.BankType.TID.getId(), (short) (0x10),
                            (short) 0x4, password);

                    result.put("FWRevision", res[0] +
                            "." + res[1]);

                    result.put("HWRevision", res[2] +
                            "." + res[3]);

                    result.put("cancelled", false);

                    cancel.set(false);

                    return result;
                } catch (RfidException e) {

                }
            } else if (accessMethod == 1) {
                try {
                    // A single readMemoryAddressed call, so one lockTag pair covers the whole
                    // 0xCC-byte block.
                    byte[] finRes = readMemoryAddressed(tag, (short) Tag.BankType.USER.getId(), (short) (0x10),
                            (short) (0xCC), password);

                    byte[] res = new byte[]{finRes[146], finRes[147]};

                    result.put("batteryStatus", (int) res[1] & 3);

                    result.put("temperatureAlarm", (res[1] & 0x10) == 16);

                    result.put("temperatureMemoryAlarm", (res[1] & 4) == 4);

                    result.put("humidityAlarm", null);

                    result.put("humidityMemoryAlarm", null);

                    result.put("etaAlarm", (res[1] & 0x08) == 0x08);

                    res = new byte[]{finRes[8], finRes[9], finRes[10], finRes[11]};

                    long initDate = ByteBuffer.wrap(new byte[]{0, 0, 0, 0,
                            res[2], res[3], res[0], res[1]}).getLong();

                    result.put("initDate", initDate);

                    res = new byte[]{finRes[188], finRes[189]};

                    String sTValueStr = Float.toString(ByteUtils.toFloatFromBytes(res));

                    double sTValue = Double.parseDouble(sTValueStr);

                    result.put("lastTemperatureSampleValue", sTValue);

                    result.put("lastHumiditySampleValue", null);

                    res = new byte[]{finRes[196], finRes[197], finRes[198], finRes[199],
                            finRes[200], finRes[201], finRes[202], finRes[203]};

                    long shippingDate = ByteBuffer.wrap(new byte[]{0, 0, 0, 0,
                            res[2], res[3], res[0], res[1]}).getLong();

                    result.put("shippingDate", shippingDate);

                    long stopDate = ByteBuffer.wrap(new byte[]{0, 0, 0, 0,
                            res[6], res[7], res[4], res[5]}).getLong();

                    result.put("stopDate", stopDate);

                    result.put("FWRevision", finRes[0] +
                            "." + finRes[1]);

                    result.put("HWRevision", finRes[2] +
                            "." + finRes[3]);

                    result.put("cancelled", false);

                    cancel.set(false);

                    return result;
                } catch (Exception e) {

                }
            } else {
                try {
                    byte[] finRes = readMemoryAddressed(tag, (short) Tag.BankType.USER.getId(), (short) (0x10),
                            (short) (0xCC), password);

                    byte[] res = new byte[]{finRes[146], finRes[147]};

                    result.put("batteryStatus", (int) res[1] & 3);

                    result.put("temperatureAlarm", (res[1] & 0x10) == 16);

                    result.put("temperatureMemoryAlarm", (res[1] & 4) == 4);

                    result.put("humidityAlarm", (res[0] & 0x08) == 8);

                    result.put("humidityMemoryAlarm", (res[0] & 0x04) == 4);

                    result.put("etaAlarm", (res[1] & 0x08) == 0x08);

                    res = new byte[]{finRes[8], finRes[9], finRes[10], finRes[11]};

                    long initDate = ByteBuffer.wrap(new byte[]{0, 0, 0, 0,
                            res[2], res[3], res[0], res[1]}).getLong();

                    result.put("initDate", initDate);

                    res = new byte[]{finRes[180], finRes[181]};

                    String sTValueStr = Float.toString(ByteUtils.toFloatFromBytes(res));

                    double sTValue = Double.parseDouble(sTValueStr);

                    result.put("lastTemperatureSampleValue", sTValue);

                    res = new byte[]{finRes[182], finRes[183]};

                    String sHValueStr = Float.toString(ByteUtils.toFloatFromBytes(res));

                    double sHValue = Double.parseDouble(sHValueStr);

                    result.put("lastHumiditySampleValue", sHValue);

                    res = new byte[]{finRes[196], finRes[197], finRes[198], finRes[199],
                            finRes[200], finRes[201], finRes[202], finRes[203]};

                    long shippingDate = ByteBuffer.wrap(new byte[]{0, 0, 0, 0,
                            res[2], res[3], res[0], res[1]}).getLong();

                    result.put("shippingDate", shippingDate);

                    long stopDate = ByteBuffer.wrap(new byte[]{0, 0, 0, 0,
                            res[6], res[7], res[4], res[5]}).getLong();

                    result.put("stopDate", stopDate);

                    result.put("FWRevision", finRes[0] +
                            "." + finRes[1]);

                    result.put("HWRevision", finRes[2] +
                            "." + finRes[3]);

                    result.put("cancelled", false);

                    cancel.set(false);

                    return result;
                } catch (Exception e) {

                }
            }
        }

        cancel.set(false);

        result.put("cancelled", true);

        return result;
    }

    /**
     * Reads size bytes at offset from bank: the user bank through BlockIo.readBytes, other banks
     * through readTagData with up to three tries before the last exception is rethrown. EPC-bank
     * requests whose span reaches 62 are refused before any tag access.
     */
    public static byte[] readMemory(Tag tag, short bank, short offset, short size) throws Exception {
        // The span test is inclusive at both ends: offset 60 with size 2 is refused (62 ≤ 62),
        // offset 58 with size 4 too, offset 64 is not.
        if ((bank == Tag.BankType.EPC.getId()) && (62 >= offset) && (62 <= (offset + size))) {
            throw new Exception("Access to configuration registers not allowed");
        }

        byte[] res;

        if (bank != Tag.BankType.USER.getId()) {
            int readAttempts = 0;

            while (true) {
                try {
                    // No pause between tries; the third failure rethrows the exception it caught.
                    res = tag.getTagHandle().readTagData(tag, bank, offset, size);
                    break;
                } catch (Exception e) {
                    readAttempts++;

                    if (readAttempts == 3) {
                        throw e;
                    }
                }
            }
        } else {
            // User memory is read block by block
            res = BlockIo.readBytes(tag.getTagHandle(), tag, offset, size);
        }

        return res;
    }

    /**
     * Same guard as readMemory. For bank 3 the block read is wrapped in two lockTag calls,
     * 0x800 before and 0x802 after, each tried up to four times. If the block read throws, the
     * closing lockTag (0x802) is not sent. BlockIo.readBytes itself gets no password.
     */
    public static byte[] readMemoryAddressed(Tag tag, short bank, short offset, short size, int password) throws Exception {
        if ((bank == Tag.BankType.EPC.getId()) && (62 >= offset) && (62 <= (offset + size))) {
            throw new Exception("Access to configuration registers not allowed");
        }

        byte[] res;

        if (bank != Tag.BankType.USER.getId()) {
            int readAttempts = 0;

            while (true) {
                try {
                    res = tag.getTagHandle().readTagData(tag, bank, offset, size, password);
                    break;
                } catch (Exception e) {
                    readAttempts++;

                    if (readAttempts == 3) {
                        throw e;
                    }
                }
            }
        } else {
            int readAttempts = 0;

            while (true) {
                try {
                    tag.getTagHandle().lockTag(tag, 0x800, password);
                    break;
                } catch (Exception e) {
                    readAttempts++;

                    // Attempts above 3 means the fourth failure throws, one more try than the
                    // non-user read loop above.
                    if (readAttempts > 3) {
                        throw e;
                    }
                }
            }

            // BlockIo reads without the password, after the lockTag 0x800 just sent; a throw here
            // skips the closing lockTag below.
            res = BlockIo.readBytes(tag.getTagHandle(), tag, offset, size);

            readAttempts = 0;

            while (true) {
                try {
                    tag.getTagHandle().lockTag(tag, 0x802, password);
                    break;
                } catch (Exception e) {
                    readAttempts++;

                    if (readAttempts > 3) {
                        throw e;
                    }
                }
            }
        }

        return res;
    }

    /**
     * Writes data at offset in bank: the user bank through one BlockIo.writeBytes call, without
     * retries here, other banks through writeTagData with up to three tries. EPC-bank spans
     * reaching 62 or 64 are refused first.
     */
    public static void writeMemory(Tag tag, short bank, short offset, short size, byte[] data) throws Exception {
        // Same inclusive span test as readMemory, applied to both 62 and 64; e.g. offset 64 with
        // size 2 is refused here although readMemory would allow it.
        if ((bank == Tag.BankType.EPC.getId()) &&
                ((64 >= offset) && (64 <= (offset + size)) || ((62 >= offset) && (62 <= (offset + size))))) {
            throw new Exception("Access to configuration registers not allowed");
        }

        if (bank != Tag.BankType.USER.getId()) {
            int writeAttempts = 0;

            while (true) {
                try {
                    tag.getTagHandle().writeTagData(tag, bank, offset, size, data);
                    break;
                } catch (Exception e) {
                    writeAttempts++;

                    if (writeAttempts == 3) {
                        throw e;
                    }
                }
            }
        } else {
            // Any exception from BlockIo passes straight to the caller.
            BlockIo.writeBytes(tag.getTagHandle(), tag, offset, size, data);
        }
    }

    @SneakyThrows
    public static void writeMemoryAddressed(Tag tag, short bank, short offset, short size, byte[] data, int password) {
        // Same refusal rule as writeMemory.
        if ((bank == Tag.BankType.EPC.getId()) &&
        ((64 >= offset) && (64 <= (offset + size)) || ((62 >= offset) && (62 <= (offset + size))))) {
            throw new Exception("Access to configuration registers not allowed");
        }

        if (bank != Tag.BankType.USER.getId()) {
            int writeAttempts = 0;

            while (true) {
                try {
                    tag.getTagHandle().writeTagData(tag, bank, offset, size, data, password);
                    break;
                } catch (Exception e) {
                    writeAttempts++;

                    if (writeAttempts == 3) {
                        throw e;
                    }
                }
            }
        } else {
            int writeAttempts = 0;

            while (true) {
                try {
                    tag.getTagHandle().lockTag(tag, 0x800, password);
                    break;
                } catch (Exception e) {
                    writeAttempts++;

                    if (writeAttempts > 3) {
                        throw e;
                    }
                }
            }

            // A failing block write is rethrown before the closing lockTag 0x802 is sent.
            try {
                BlockIo.writeBytes(tag.getTagHandle(), tag, offset, size, data);
            } catch (Exception e) {
                throw e;
            }

            writeAttempts = 0;

            while (true) {
                try {
                    tag.getTagHandle().lockTag(tag, 0x802, password);
                    break;
                } catch (Exception e) {
                    writeAttempts++;

                    if (writeAttempts > 3) {
                        throw e;
                    }
                }
            }
        }
    }

    /**
     * Reads numberOfSamples samples from startSample in one of two user-memory areas and returns
     * them in order: Float temperatures, each preceded by an Integer when relativeHumiditySamples
     * is set. Returns null for non-IR samples outside accessMethod 2 or for negative arguments; a
     * cancelled read returns a list ending in Integer -1. A request running past the end of sample
     * memory loses its last sample to the marker 1000f.
     */
    public static List<Object> readSamples(AtomicBoolean cancel, Tag tag, int accessMethod, boolean iRSamples, boolean
                                    relativeHumiditySamples,int startSample, int numberOfSamples) {

        List<Object> samples = new ArrayList<>();

        // 0x0114 for iRSamples, else 0x1114; only accessMethod 2 may use the second, as checked
        // below.
        short address = iRSamples ? (short) 0x0114 : (short) 0x1114;

        // Six bytes per sample with humidity (a 2-byte temperature then a 4-byte value), two bytes
        // without.
        int sampleSize=relativeHumiditySamples ? 6 : 2;

        // Byte offset into the area; e.g. startSample 10 with 6-byte samples starts 60 bytes in.
        int samplesOffset=startSample * sampleSize;

        int sizeToRead = sampleSize * numberOfSamples;

        boolean additionalRead=false;

        // Past the end of sample memory the last sample is replaced by a marker
        if (samplesOffset + sizeToRead > (accessMethod==2 ? 4096 : 8192)) {
            // Example: 2-byte samples, startSample 4090, 10 samples and limit 8192: 8180 + 20 >
            // 8192, so 9 are read and 1000f ends the list. The limit is 4096 for accessMethod 2.
            sizeToRead = sampleSize * (numberOfSamples - 1);
            additionalRead=true;
        }

        // These null returns leave cancel as it was, unlike every other exit.
        if((accessMethod != 2) && (!iRSamples)) {
            return null;
        }

        if((startSample <0) || (numberOfSamples < 0)) {
            return null;
        }

        cancel.set(false);

        while (!cancel.get()) {
            if (accessMethod == 0) {
                try {
                    // One read covers all samples; sample i starts at i × sampleSize in res. The
                    // address and size are cast to short.
                    byte[] res = tag.getTagHandle().readTagData(tag, (short) Tag.BankType.USER.getId(), (short)(address
                        + samplesOffset), (short) sizeToRead);

                    // The loop bound drops the last sample when the marker replaces it.
                    for (int i = 0; i < (additionalRead ? numberOfSamples - 1 : numberOfSamples); i++) {
                        float sample;

                        if (relativeHumiditySamples) {
                            // The 4-byte value is word-swapped: bytes 4..5 are the high word and
                            // 2..3 the low word. Example: bytes 2..5 = 00 0A 00 01 give 0x0001000A
                            // = 65546.
                            int sampleITD = ((int) (res[4 + i * 6] << 24 & 4278190080l)) |
                                    ((int) (res[5 + i * 6] << 16 & 16711680)) |
                                    ((int) (res[2 + i * 6] << 8 & 65280)) |
                                    ((int) (res[3 + i * 6] & 255));
                            samples.add(sampleITD);
                            // The temperature is the first two bytes of each 6-byte sample.
                            byte[] temperatureBytes = new byte[] {res[i * 6],
                                    res[i * 6 + 1] };
                            sample = decodeTemperature(temperatureBytes);
                        } else {
                            byte[] temperatureBytes = new byte[] { res[i * 2],
                                    res[i * 2 + 1] };
                            sample = decodeTemperature(temperatureBytes);
                        }

                        samples.add(sample);
                    }

                    // The marker is 1000f, preceded by Integer 0 in humidity mode, so the list
                    // keeps its pairs.
                    if (additionalRead) {
                        if (relativeHumiditySamples) {
                            samples.add(0);
                            samples.add(1000f);
                        } else {
                            samples.add(1000f);
                        }
                    }

                    cancel.set(false);

                    return samples;
                } catch (RfidException e) {
                }

            } else if (accessMethod == 1) {
                try {
                    byte[] res = readMemory(tag, (short) Tag.BankType.USER.getId(), (short)(address +
                            samplesOffset),
                            (short) sizeToRead);

                    for (int i = 0; i < (additionalRead ? numberOfSamples - 1 : numberOfSamples); i++) {
                        float sample;

                        if (relativeHumiditySamples) {
                            int sampleITD = ((int) (res[4 + i * 6] << 24 & 4278190080l)) |
                                    ((int) (res[5 + i * 6] << 16 & 16711680)) |
                                    ((int) (res[2 + i * 6] << 8 & 65280)) |
                                    ((int) (res[3 + i * 6] & 255));
                            samples.add(sampleITD);
                            byte[] temperatureBytes = new byte[] {res[i * 6],
                                    res[i * 6 + 1] };
                            sample = decodeTemperature(temperatureBytes);
                        } else {
                            byte[] temperatureBytes = new byte[] { res[i * 2],
                                    res[i * 2 + 1] };
                            sample = decodeTemperature(temperatureBytes);
                        }

                        samples.add(sample);
                    }

                    if (additionalRead) {
                        if (relativeHumiditySamples) {
                            samples.add(0);
                            samples.add(1000f);
                        } else {
                            samples.add(1000f);
                        }
                    }

                    cancel.set(false);

                    return samples;
                } catch (Exception e) {
                }
            } else {
                // i and sample are declared outside the try on this branch only; the output
                // matches the other branches.
                int i = 0;
                float sample;

                try {
                    byte[] res = readMemory(tag, (short) Tag.BankType.USER.getId(), (short)(address +
                                    samplesOffset),
                                    (short) sizeToRead);

                    for (i = 0; i < (additionalRead ? numberOfSamples - 1 : numberOfSamples); i++) {
                        if (relativeHumiditySamples) {
                            int sampleITD = ((int) (res[4 + i * 6] << 24 & 4278190080l)) |
                                    ((int) (res[5 + i * 6] << 16 & 16711680)) |
                                    ((int) (res[2 + i * 6] << 8 & 65280)) |
                                    ((int) (res[3 + i * 6] & 255));
                            samples.add(sampleITD);
                            byte[] temperatureBytes = new byte[] { res[i * 6],
                                    res[i * 6 + 1] };
                            sample = decodeTemperature(temperatureBytes);
                        } else {
                            byte[] temperatureBytes = new byte[] { res[i * 2],
                                    res[i * 2 + 1] };
                            sample = decodeTemperature(temperatureBytes);
                        }

                        samples.add(sample);
                    }

                    if (additionalRead) {
                        if (relativeHumiditySamples) {
                            samples.add(0);
                            samples.add(1000f);
                        } else {
                            samples.add(1000f);
                        }
                    }

                    cancel.set(false);

                    return samples;
                } catch (Exception e) {
                }
            }
        }

        // Cancelled: the list ends with Integer -1.
        samples.add(-1);

        cancel.set(false);

        return samples;
    }

    /**
     * Password twin of readSamples with one difference in results: a range past the end of sample
     * memory returns null instead of a shortened list with the 1000f marker, so a full list always
     * has numberOfSamples entries, twice that with humidity.
     */
    public static List<Object> readSamplesAddressed(AtomicBoolean cancel, Tag tag, int accessMethod, boolean
                                    iRSamples, boolean relativeHumiditySamples,int startSample, int numberOfSamples, int
                                                  password){

        List<Object> samples = new ArrayList<>();

        short address = iRSamples ? (short) 0x0114 : (short) 0x1114;

        short sampleSize=relativeHumiditySamples ? (short) 6 : (short) 2;

        int samplesOffset=startSample * sampleSize;

        int sizeToRead = sampleSize * numberOfSamples;

        // Checked before the other argument checks; like them, it returns null without clearing
        // cancel.
        if(samplesOffset + sizeToRead > (accessMethod==2 ? 4096 : 8192)) {
            return null;
        }

        if((accessMethod != 2) && (!iRSamples)) {
            return null;
        }

        if((startSample <0) || (numberOfSamples < 0)) {
            return null;
        }

        cancel.set(false);

        while (!cancel.get()) {
            if (accessMethod == 0) {
                try {
                    byte[] res = tag.getTagHandle().readTagData(tag, (short) Tag.BankType.USER.getId(), (short)(address +
                                    samplesOffset),
                            (short) sizeToRead, password);

                    // No marker here, since the range check above already refused reads past the
                    // end.
                    for (int i = 0; i < numberOfSamples; i++) {
                        float sample;

                        if (relativeHumiditySamples) {
                            int sampleITD = ((int) (res[4 + i * 6] << 24 & 4278190080l)) |
                                    ((int) (res[5 + i * 6] << 16 & 16711680)) |
                                    ((int) (res[2 + i * 6] << 8 & 65280)) |
                                    ((int) (res[3 + i * 6] & 255));
                            samples.add(sampleITD);
                            byte[] temperatureBytes = new byte[] {res[i * 6],
                                    res[i * 6 + 1] };
                            sample = decodeTemperature(temperatureBytes);
                        } else {
                            byte[] temperatureBytes = new byte[] { res[i * 2],
                                    res[i * 2 + 1] };
                            sample = decodeTemperature(temperatureBytes);
                        }

                        samples.add(sample);
                    }

                    cancel.set(false);

                    return samples;
                } catch (RfidException e) {
                }

            } else if(accessMethod==1) {
                try {
                    byte[] res = readMemoryAddressed(tag, (short) Tag.BankType.USER.getId(), (short)(address +
                                    samplesOffset),
                            (short) sizeToRead, password);

                    for (int i = 0; i < numberOfSamples; i++) {
                        float sample;

                        if (relativeHumiditySamples) {
                            int sampleITD = ((int) (res[4 + i * 6] << 24 & 4278190080l)) |
                                    ((int) (res[5 + i * 6] << 16 & 16711680)) |
                                    ((int) (res[2 + i * 6] << 8 & 65280)) |
                                    ((int) (res[3 + i * 6] & 255));
                            samples.add(sampleITD);
                            byte[] temperatureBytes = new byte[] {res[i * 6],
                                    res[i * 6 + 1] };
                            sample = decodeTemperature(temperatureBytes);
                        } else {
                            byte[] temperatureBytes = new byte[] { res[i * 2],
                                    res[i * 2 + 1] };
                            sample = decodeTemperature(temperatureBytes);
                        }

                        samples.add(sample);
                    }

                    cancel.set(false);

                    return samples;
                } catch (Exception e) {

                }
            } else {
                try {
                    byte[] res = readMemoryAddressed(tag, (short) Tag.BankType.USER.getId(), (short)(address +
                                    samplesOffset),
                            (short) sizeToRead, password);

                    for (int i = 0; i < numberOfSamples; i++) {
                        if (relativeHumiditySamples) {
                            int sampleITD = ((int) (res[4 + i * 6] << 24 & 4278190080l)) |
                                    ((int) (res[5 + i * 6] << 16 & 16711680)) |
                                    ((int) (res[2 + i * 6] << 8 & 65280)) |
                                    ((int) (res[3 + i * 6] & 255));
                            samples.add(sampleITD);
                            byte[] temperatureBytes = new byte[] {res[i * 6],
                                    res[i * 6 + 1] };
                            samples.add(decodeTemperature(temperatureBytes));
                        } else {
                            byte[] temperatureBytes = new byte[] { res[i * 2],
                                    res[i * 2 + 1] };
                            samples.add(decodeTemperature(temperatureBytes));
                        }
                    }

                    cancel.set(false);

                    return samples;
                } catch (Exception e) {
                }
            }
        }

        // Cancelled result, with the same -1 ending as readSamples.
        samples.add(-1);

        cancel.set(false);

        return samples;
    }

    /**
     * Reads the same block with the same decoding as readSensorStatus, without a password; the
     * result keys and status codes match.
     */
    public static HashMap<String,Object> readBinStatus(AtomicBoolean cancel, Tag tag, int accessMethod) {
        HashMap<String, Object> result = new HashMap<String, Object>();

        cancel.set(false);

        while (!cancel.get()) {
            if (accessMethod == 0) {
                try {
                    // Direct read without the password, the only difference from readSensorStatus
                    // on this path.
                    byte[] res = tag.getTagHandle().readTagData(tag, (short) Tag.BankType.USER.getId(), (short) 0xA2,
                            (short) 0x3A);

                    long stopDate = ByteBuffer.wrap(new byte[]{0, 0, 0, 0,
                            res[56], res[57], res[54], res[55]}).getLong();

                    long shippingDate = ByteBuffer.wrap(new byte[]{0, 0, 0, 0,
                            res[52], res[53], res[50], res[51]}).getLong();

                    if((shippingDate == 0) && (shippingDate==stopDate)) {
                        result.put("status", 0);
                    } else if((shippingDate != 0) && (stopDate == 0)) {
                        result.put("status", 1);
                    } else {
                        result.put("status", 2);
                    }

                    result.put("shippingDate", shippingDate);
                    result.put("stopDate", stopDate);
                    result.put("sampleCounterT", ByteBuffer.wrap(new byte[]{0, 0,
                            res[44], res[45]}).getInt());

                    result.put("sampleCounterH", 0);

                    //Decode the bin alarm flags
                    int statusFlags = ByteBuffer.wrap(new byte[]{0, 0,
                            res[8], res[9]}).getInt() & 0xffff;

                    for (int i = 0; i < 16; i++) {
                        result.put("bin_alarm_" + i, (statusFlags & ((int) Math.pow(2, i))) ==
                                ((int) Math.pow(2, i)));
                        result.put("bin_counter_" + i, ByteBuffer.wrap(new byte[]{0, 0,
                                res[10 + (i * 2)], res[10 + (i * 2) + 1]}).getInt());
                    }

                    result.put("cancelled", false);

                    cancel.set(false);

                    return result;
                } catch (RfidException e) {
                }
            } else if(accessMethod==1) {
                try {
                    byte[] res = readMemory(tag, (short) Tag.BankType.USER.getId(), (short) 0xA2,
                            (short) 0x3A);

                    long stopDate = ByteBuffer.wrap(new byte[]{0, 0, 0, 0,
                            res[56], res[57], res[54], res[55]}).getLong();

                    long shippingDate = ByteBuffer.wrap(new byte[]{0, 0, 0, 0,
                            res[52], res[53], res[50], res[51]}).getLong();

                    if((shippingDate == 0) && (shippingDate==stopDate)) {
                        result.put("status", 0);
                    } else if((shippingDate != 0) && (stopDate == 0)) {
                        result.put("status", 1);
                    } else {
                        result.put("status", 2);
                    }

                    result.put("shippingDate", shippingDate);
                    result.put("stopDate", stopDate);
                    result.put("sampleCounterT", ByteBuffer.wrap(new byte[]{0, 0,
                            res[44], res[45]}).getInt());

                    result.put("sampleCounterH", 0);

                    //Decode the bin alarm flags
                    int statusFlags = ByteBuffer.wrap(new byte[]{0, 0,
                            res[8], res[9]}).getInt() & 0xffff;

                    for (int i = 0; i < 16; i++) {
                        result.put("bin_alarm_" + i, (statusFlags & ((int) Math.pow(2, i))) ==
                                ((int) Math.pow(2, i)));
                        result.put("bin_counter_" + i, ByteBuffer.wrap(new byte[]{0, 0,
                                res[10 + (i * 2)], res[10 + (i * 2) + 1]}).getInt());
                    }

                    result.put("cancelled", false);

                    cancel.set(false);

                    return result;
                } catch (Exception e) {
                }
            } else {
                try {
                    byte[] res = readMemory(tag, (short) Tag.BankType.USER.getId(), (short) 0xA2,
                            (short) 0x3A);

                    long stopDate = ByteBuffer.wrap(new byte[]{0, 0, 0, 0,
                            res[56], res[57], res[54], res[55]}).getLong();

                    long shippingDate = ByteBuffer.wrap(new byte[]{0, 0, 0, 0,
                            res[52], res[53], res[50], res[51]}).getLong();

                    if((shippingDate == 0) && (shippingDate==stopDate)) {
                        result.put("status", 0);
                    } else if((shippingDate != 0) && (stopDate == 0)) {
                        result.put("status", 1);
                    } else {
                        result.put("status", 2);
                    }

                    result.put("shippingDate", shippingDate);
                    result.put("stopDate", stopDate);
                    // 12-bin layout counters at 38..39 and 40..41, as in readSensorStatus.
                    result.put("sampleCounterT", ByteBuffer.wrap(new byte[]{0, 0,
                            res[38], res[39]}).getInt());

                    result.put("sampleCounterH", ByteBuffer.wrap(new byte[]{0, 0,
                            res[40], res[41]}).getInt());

                    //Decode the bin alarm flags
                    int statusFlags = ByteBuffer.wrap(new byte[]{0, 0,
                            res[8], res[9]}).getInt() & 0xffff;

                    for (int i = 0; i < 12; i++) {
                        result.put("bin_alarm_" + i, (statusFlags & ((int) Math.pow(2, i))) ==
                                ((int) Math.pow(2, i)));
                        result.put("bin_counter_" + i, ByteBuffer.wrap(new byte[]{0, 0,
                                res[10 + (i * 2)], res[10 + (i * 2) + 1]}).getInt());
                    }

                    result.put("cancelled", false);

                    cancel.set(false);

                    return result;
                } catch (Exception e) {
                }
            }
        }

        cancel.set(false);

        result.put("cancelled", true);

        return result;
    }
}
