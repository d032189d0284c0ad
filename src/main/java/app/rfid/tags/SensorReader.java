/*
 * Configures and reads a sensor tag through SensorAccess, using the password-addressed call
 * whenever a password is given. writeConfig and readChannelInfo share one layout: the EPC-bank
 * block at 28, holding a channel-settings word then a conversions word, plus USER words at 10 and
 * 12. The encode and decode pairs must therefore stay in step. Measurement constants identify
 * sensor types by exact TID, and readMeasurements dispatches to readers that pull a 14-byte USER
 * block, check validity bits and turn raw words into values. Double.MIN_VALUE, the smallest
 * positive double, marks a failed reading.
 */
package app.rfid.tags;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import rfid.RfidException;
import rfid.Tag;

public class SensorReader {

    /**
     * Immutable pair of doubles handed to readMeasurements.
     */
    public static class Reading {
        public final double temperature;
        public final double strain;

        public Reading(double temperature, double strain) {
            this.temperature = temperature;
            this.strain = strain;
        }

        public double getTemperature() {
            return this.temperature;
        }

        public double getStrain() {
            return this.strain;
        }
    }

    /**
     * Loops until one full read-modify-write pass succeeds or another thread sets cancel, and any
     * failed step restarts from the read. cancel is cleared on entry and on exit, so a cancel set
     * before the call has no effect. Returns false only when cancelled.
     */
    public static boolean writeConfig(AtomicBoolean cancel, Tag tag, int conversions, int gain,
                                      int userMode, short userSetting5, short userSetting6, Integer password) {
        cancel.set(false);
        while (!cancel.get()) {
            byte[] config;
            try {
                config = password == null ? SensorAccess.readWithRetry(tag, (short) Tag.BankType.EPC.getId(), (short) 28, (short) 6) :
                        SensorAccess.readWithRetryAddressed(tag, (short) Tag.BankType.EPC.getId(), (short) 28, (short) 6, password);
                if (config == null) {
                    continue;
                }
            } catch (RfidException e) {
                continue;
            }
            // Bytes 0–1 form the channel-settings word and bytes 2–3 the conversions word, both
            // big-endian.
            int channelSettings = ((config[0] & 255) << 8) | (config[1] & 255);
            int conversionsAndGain = (((config[2] & 255) << 8) | ((config[3] & 255)));
            // The low two bits take the conversions code, so 4 conversions writes 0b10.
            conversionsAndGain = ((conversionsAndGain & 0xFFFC) | encodeConversions(conversions));
            // Clearing bits 11, 3 and 2 before OR-ing in the gain code replaces the gain field.
            // Example: 0x0F0D & 0xF7F3 gives 0x0701, gain 10 ORs in 0x004 for 0x0705, and userMode
            // 0 then clears bit 0 for 0x0704.
            channelSettings = ((channelSettings & 0xF7F3) | encodeGain(gain));
            // Bit 0 ends up cleared for userMode 0 and set for any other value.
            byte mode = (byte) (channelSettings & 1);
            if (userMode == 0) {
                if (mode == 1) {
                    channelSettings &= ~1;
                }
            } else {
                if (mode == 0) {
                    channelSettings |= 1;
                }
            }
            byte updateBytes[] = new byte[]{
                    (byte) (channelSettings >> 8), (byte) channelSettings,
                    (byte) (conversionsAndGain >> 8), (byte) conversionsAndGain
            };
            // -1 leaves the user word untouched. Otherwise the value is written big-endian to USER
            // offset 10, and userSetting6 likewise to offset 12.
            if (userSetting5 != -1) {
                byte[] settingBytes = new byte[]{
                        (byte) (((userSetting5 & 0xFF00) >> 8)),
                        (byte) ((userSetting5 & 0xFF)),
                };
                try {
                    if (password == null) {
                        SensorAccess.writeBytesWithRetry(tag, (short) Tag.BankType.USER.getId(), (short) 10, settingBytes);
                    } else {
                        SensorAccess.writeBytesWithRetryAddressed(tag, (short) Tag.BankType.USER.getId(), (short) 10, settingBytes, password);
                    }
                } catch (RfidException e) {
                    continue;
                }

            }
            if (userSetting6 != -1) {
                byte[] settingBytes = new byte[]{
                        (byte) (((userSetting6 & 0xFF00) >> 8)),
                        (byte) ((userSetting6 & 0xFF)),
                };
                try {
                    if (password == null) {
                        SensorAccess.writeBytesWithRetry(tag, (short) Tag.BankType.USER.getId(), (short) 12, settingBytes);
                    } else {
                        SensorAccess.writeBytesWithRetryAddressed(tag, (short) Tag.BankType.USER.getId(), (short) 12, settingBytes, password);
                    }
                } catch (RfidException e) {
                    continue;
                }
            }
            // The EPC block is written last, so a failed user write restarts the pass before the
            // channel settings change. User words already written are then written again.
            try {
                if (password == null) {
                    SensorAccess.writeBytesWithRetry(tag, (short) Tag.BankType.EPC.getId(), (short) 28, updateBytes);
                } else {
                    SensorAccess.writeBytesWithRetryAddressed(tag, (short) Tag.BankType.EPC.getId(), (short) 28, updateBytes, password);
                }
            } catch (RfidException e) {
                continue;
            }
            cancel.set(false);
            return true;
        }
        cancel.set(false);
        return false;
    }

    /**
     * Maps gain 1, 2, 10 and 20 onto bits 3–2. Any other gain sets bit 11 alone, which decodeGain
     * reads back as 70.
     */
    public static int encodeGain(int gain) {
        switch (gain) {
            case 1:
                return 0b0000001100;
            case 2:
                return 0b0000001000;
            case 10:
                return 0b0000000100;
            case 20:
                return 0b0000000000;
            default:
                return 0b100000000000;
        }
    }

    /**
     * Expects the channel word masked with 0x80C, as readChannelInfo does. Every unlisted pattern,
     * bit 11 included, decodes to 70.
     */
    public static int decodeGain(int encodedGain) {
        switch (encodedGain) {
            case 0b0000001100:
                return 1;
            case 0b0000001000:
                return 2;
            case 0b0000000100:
                return 10;
            case 0b0000000000:
                return 20;
            default:
                return 70;
        }
    }

    /**
     * Inverse of encodeConversions: codes 0, 1 and 2 give 1, 2 and 4 conversions, and any other
     * code gives 8.
     */
    public static int decodeConversions(int encodedConversions) {
        switch (encodedConversions) {
            case 0:
                return 0b0000000001;
            case 1:
                return 0b0000000010;
            case 2:
                return 0b0000000100;
            default:
                return 0b0000001000;
        }
    }

    /**
     * Counts 1, 2 and 4 map to codes 0–2. Anything else, such as 8 or 5, maps to 3, which decodes
     * back as 8.
     */
    public static int encodeConversions(int conversions) {
        switch (conversions) {
            case 1:
                return 0b0000000000;
            case 2:
                return 0b0000000001;
            case 4:
                return 0b0000000010;
            default:
                return 0b0000000011;
        }
    }

    /**
     * Bit 13 flags a valid measurement; without it the result is -1. Temperature takes the low 13
     * bits, while strain uses the top two bits to pick a 10-bit window shifted right by that
     * range. Example: 0x6404 has range 1 and bit 13 set, so strain gives 0x404 >> 1 = 514 and
     * temperature gives 0x0404 = 1028.
     */
    public static int extractValue(int rawData, boolean isTemperature) {
        int range = (rawData & 0b1100000000000000) >> 14; //  00, 01, 10, 11
        boolean validTagMeasure = (rawData & 0b0010000000000000) == 0b0010000000000000;
        if (!validTagMeasure) {
            return -1;
        }
        int value = 0;
        if (isTemperature) {
            return rawData & 8191;
        }
        // Range 0 uses bits 0–9, range 1 bits 1–10, range 2 bits 2–11 and range 3 bits 3–12.
        switch (range) {
            case 0:
                value = rawData & 1023;
                break;
            case 1:
                value = (rawData & 2046) >> 1;
                break;
            case 2:
                value = (rawData & 4092) >> 2;
                break;
            default:
                value = (rawData & 8184) >> 3;
                break;
        }
        return value;
    }

    /**
     * Passes only a four-byte TID that equals one Measurement's bytes and whose bits 12–20 read as
     * 58. For E2 03 A0 01 the int is 0xE203A001, masking leaves 0x3A000 and shifting gives 0x3A =
     * 58, so both listed types pass.
     */
    public static boolean isKnownTag(byte[] tid) {
        if (tid.length != 4) {
            return false;
        }
        int word = ByteUtils.toInt(tid);
        boolean matchesKnownType = Arrays.stream(Measurement.values()).anyMatch(t -> {
            return matchesType(tid, t);
        });
        int partNumber = (word & 0x1FF000) >>> 12;
        return partNumber == 58 && matchesKnownType;
    }

    /**
     * Exact byte-for-byte match; Arrays.equals gives false for a null tid.
     */
    public static boolean matchesType(byte[] tid, Measurement sensorType) {
        return Arrays.equals(sensorType.getBytes(), tid);
    }

    /**
     * Follows the same retry and cancel rules as writeConfig. The map is filled only after both
     * reads succeed, so a cancelled call returns an empty map. Keys are channelGain, conversions,
     * adc_ref (bit 0 of the channel word), user5 and user6.
     */
    public static HashMap<String, Object> readChannelInfo(AtomicBoolean cancel, Tag tag, Integer password) {
        HashMap<String, Object> config = new HashMap<>();
        int channelSettings = 0;
        int conversionSettings = 0;
        cancel.set(false);
        while (!cancel.get()) {
            byte[] config1 = null;
            byte[] user56Config = null;
            try {
                config1 = password == null ? SensorAccess.readWithRetry(tag, (short) Tag.BankType.EPC.getId(), (short) 28, (short) 6) :
                        SensorAccess.readWithRetryAddressed(tag, (short) Tag.BankType.EPC.getId(), (short) 28, (short) 6, password);
                if (config1 == null) {
                    continue;
                }
                user56Config = password == null ? SensorAccess.readWithRetry(tag, (short) Tag.BankType.USER.getId(), (short) 10, (short) 4) :
                        SensorAccess.readWithRetryAddressed(tag, (short) Tag.BankType.USER.getId(), (short) 10, (short) 4, password);
                if (user56Config == null) {
                    continue;
                }
            } catch (RfidException e) {
                continue;
            }
            channelSettings = ((config1[0] & 255) << 8) | (config1[1] & 255);
            conversionSettings = (((config1[2] & 255) << 8) | (config1[3] & 255));
            // The 0x80C mask keeps exactly the bits writeConfig replaces, so an unlisted gain
            // written as bit 11 reads back as 70.
            int channelGain = decodeGain(channelSettings & 0b100000001100);
            int conversions = decodeConversions(conversionSettings & 0b00000011);
            int mode = channelSettings & 0b0001;
            config.put("channelGain", channelGain);
            config.put("conversions", conversions);
            config.put("adc_ref", mode);
            // The high byte is shifted without masking, but the cast to short drops the
            // sign-extended bits, so each entry is the signed big-endian word.
            config.put("user5", (short) ((user56Config[0] << 8) | (user56Config[1] & 0xFF)));
            config.put("user6", (short) ((user56Config[2] << 8) | (user56Config[3] & 0xFF)));
            cancel.set(false);
            return config;
        }
        cancel.set(false);
        return config;
    }

    /**
     * TID bytes identifying each supported sensor type.
     */
    public enum Measurement {
        temperature(new byte[]{(byte) 0xE2, 0x03, (byte) 0xA0, 0x01}),
        temperatureAndStrain(new byte[]{(byte) 0xE2, 0x03, (byte) 0xA0, 0x02});

        public byte[] bytes;

        Measurement(byte[] bytes) {
            this.bytes = bytes;
        }

        /**
         * Returns the enum's own array, so changing its contents changes what matchesType and
         * fromBytes compare against.
         */
        public byte[] getBytes() {
            return bytes;
        }

        public static Measurement[] allTypes() {
            return new Measurement[]{
                    temperature,
                    temperatureAndStrain
            };
        }

        /**
         * Linear exact match over all constants; returns null when no TID matches.
         */
        public static Measurement fromBytes(byte[] tid) {
            for (Measurement type : Arrays.stream(Measurement.values()).collect(Collectors.toList())) {
                if (Arrays.equals(tid, type.bytes)) {
                    return type;
                }
            }
            return null;
        }

    }

    /**
     * The temperatureAndStrain case needs a non-null reading. The temperature case returns a
     * one-element array, while temperatureAndStrain returns four elements on success or one on
     * failure.
     */
    public static double[] readMeasurements(Tag tag, Integer password, Measurement type, Reading reading) {
        switch (type) {
            case temperatureAndStrain:
                return readTemperatureAndStrain(tag, password, reading.getTemperature(), reading.getStrain());
            case temperature:
                return new double[]{readTemperature(tag, password, type)};
            default:
                return new double[]{Double.MIN_VALUE};
        }
    }

    /**
     * Both branches read 14 bytes from USER offset 0 and need bit 13 of the word at bytes 2–3. A
     * failed read, an invalid flag or any other type returns Double.MIN_VALUE.
     */
    public static double readTemperature(Tag tag, Integer password, Measurement type) {
        if (type == Measurement.temperature) {
            byte[] batteryReading = null;
            try {
                batteryReading = password == null ? SensorAccess.readWithRetry(tag, (short) Tag.BankType.USER.getId(), (short) 0, (short) 14) :
                        SensorAccess.readWithRetryAddressed(tag, (short) Tag.BankType.USER.getId(), (short) 0, (short) 14, password);
            } catch (RfidException e) {
                return Double.MIN_VALUE;
            }
            if (batteryReading == null) {
                return Double.MIN_VALUE;
            }
            int temperatureValid = ((batteryReading[2] & 255) << 8) | (batteryReading[3] & 255);
            if ((temperatureValid & 0x2000) != 0x2000) {
                return Double.MIN_VALUE;
            }
            // The top two bits of the same word give the conversion count, so 0b01 gives 2.
            int conversionSettings = decodeConversions(((temperatureValid & 49152) >>> 14) & 3);
            // Bytes 10–11 divided by 100 feed the Vbe estimate. That estimate is scaled by 8, and
            // the word at bytes 12–13 is subtracted to form the offset added to the raw count.
            int daFromBat = ((batteryReading[10] & 255) << 8) | (batteryReading[11] & 255);
            double batV = (double) daFromBat / 100;
            double vbe = -1.4944064367074041 * (batV - 398.54);
            double alBatDac = (vbe * 8.0) - (((batteryReading[12] & 255) << 8) | (batteryReading[13] & 255));
            int temperature2 = extractValue(temperatureValid, true);
            // Example: a raw count of 1000, an offset of 0 and 2 conversions give 398.54 -
            // 0.669162 × 500 ≈ 63.96.
            return 398.54 + ((-0.669162) * ((temperature2 + alBatDac) / conversionSettings));

        } else if (type == Measurement.temperatureAndStrain) {
            byte[] strainReading = null;
            try {
                strainReading = password == null ? SensorAccess.readWithRetry(tag, (short) Tag.BankType.USER.getId(), (short) 0, (short) 14) :
                        SensorAccess.readWithRetryAddressed(tag, (short) Tag.BankType.USER.getId(), (short) 0, (short) 14, password);
            } catch (RfidException e) {
                return Double.MIN_VALUE;
            }
            if (strainReading == null) {
                return Double.MIN_VALUE;
            }
            // The strain branch also needs bit 13 of the word at bytes 0–1.
            int strainCheckWord = ((strainReading[0] & 255) << 8) | (strainReading[1] & 255);
            boolean strainValidTagMeasure = (strainCheckWord & 0x2000) == 0x2000;
            if (!strainValidTagMeasure) {
                return Double.MIN_VALUE;
            }

            int strainValidTagMeasure2 = ((strainReading[2] & 255) << 8) | (strainReading[3] & 255);
            if ((strainValidTagMeasure2 & 0x2000) != 0x2000) {
                return Double.MIN_VALUE;
            }

            int conversionSettings = decodeConversions(((strainValidTagMeasure2 & 49152) >>> 14) & 3);

            // Only 13 bits of bytes 12–13 are used, because the high byte is masked to its low
            // five bits.
            int daFromBatFromStrain = ((strainReading[12] & 31) << 8) | (strainReading[13] & 255);
            double batVFromStrainBase = 3860.27 - daFromBatFromStrain;

            int strain2 = extractValue(strainValidTagMeasure2, false);

            // Example: strain2 = 514 and a battery word of 1000 give (514 + 2860.27 / 8) × 0.3378
            // - 133 ≈ 161.4.
            return (strain2 + batVFromStrainBase / 8.0) * 0.3378 - 133.0;
        } else {
            return Double.MIN_VALUE;
        }
    }

    /**
     * Repeats the strain computation of readTemperature and returns four elements: the value, the
     * raw word from bytes 0–1 and two Double.MIN_VALUE fillers. Every failure returns a
     * single-element array instead, so the length tells the two apart.
     */
    public static double[] readTemperatureAndStrain(Tag tag, Integer password, double temperature, double strain) {
        byte[] strainReading = null;
        try {
            strainReading = password == null ? SensorAccess.readWithRetry(tag, (short) Tag.BankType.USER.getId(), (short) 0, (short) 14) :
                    SensorAccess.readWithRetryAddressed(tag, (short) Tag.BankType.USER.getId(), (short) 0, (short) 14, password);
            if (strainReading == null) {
                return new double[]{Double.MIN_VALUE};
            }
        } catch (RfidException e) {
            return new double[]{Double.MIN_VALUE};
        }

        int strainCheckWord = ((strainReading[0] & 255) << 8) | (strainReading[1] & 255);
        boolean strainValidTagMeasure = (strainCheckWord & 0x2000) == 0x2000;
        if (!strainValidTagMeasure) {
            return new double[]{Double.MIN_VALUE};
        }

        int strainValidTagMeasure2 = ((strainReading[2] & 255) << 8) | (strainReading[3] & 255);
        if ((strainValidTagMeasure2 & 0x2000) != 0x2000) {
            return new double[]{Double.MIN_VALUE};
        }

        int conversionSettings = decodeConversions(((strainValidTagMeasure2 & 49152) >>> 14) & 3);

        int daFromBatFromStrain = ((strainReading[12] & 31) << 8) | (strainReading[13] & 255);
        double batVFromStrainBase = 3860.27 - daFromBatFromStrain;

        int strain2 = extractValue(strainValidTagMeasure2, false);

        return new double[]{
                (strain2 + batVFromStrainBase / 8.0) * 0.3378 - 133.0,
                strainCheckWord,
                Double.MIN_VALUE,
                Double.MIN_VALUE,
        };
    }
}
