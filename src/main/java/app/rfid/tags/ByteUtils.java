/*
 * Static helpers convert between byte arrays, big-endian ints and shorts, hex text, ASCII text and
 * a fixed-point float. Byte order is big-endian throughout: the first array byte is the most
 * significant. Except for toInt, null or empty input gives an empty array, null or 0 instead of an
 * exception.
 */
package app.rfid.tags;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class ByteUtils {

    /**
     * Uppercase digits indexed by nibble value 0–15, read by toHex.
     */
    public static final char[] HEX_DIGITS = new char[]{
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'A', 'B', 'C', 'D', 'E', 'F'
    };

    /**
     * Throws IllegalArgumentException unless exactly four bytes are given; intToBytes is the
     * inverse.
     */
    public static int toInt(byte[] data) {
        if (data.length != 4) {
            throw new IllegalArgumentException("4 bytes are required");
        }

        int result = (data[0] & 0xff) << 24;
        result |= (data[1] & 0xff) << 16;
        result |= (data[2] & 0xff) << 8;
        result |= data[3] & 0xff;

        return result;
    }

    public static short toShort(byte[] data) {
        return toShortAt(data, 0);
    }

    /**
     * Returns 0 when data is null or holds fewer than two bytes from start. Putting the second
     * byte first into a little-endian buffer reads the pair big-endian, so {0x12, 0x34} gives
     * 0x1234.
     */
    public static short toShortAt(byte[] data, int start) {
        if (data == null || data.length < start + 2) {
            return 0;
        }
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(data[start + 1]);
        buffer.put(data[start]);
        return buffer.getShort(0);
    }

    /**
     * The bits above the low five form the whole part, with 128–255 mapped to -128…-1, and the low
     * five bits are 32nds. For example, 808 gives 25 plus 8/32, which is 25.25, and 8160 gives
     * 255, which maps to -1.0.
     */
    public static float toFloat(short value) {
        float temp = (float) (value >> 5);
        float whole = temp > 127 ? -(256 - temp) : temp;
        int fractionalPart = value & 31;
        return whole + (fractionalPart / 32f);
    }

    public static float toFloatFromBytes(byte[] data) {
        return toFloat(toShort(data));
    }


    public static byte[] hexToBytes(String in) {
        if (in == null || in.isEmpty()) {
            return new byte[]{};
        }
        String hex = String.copyValueOf(in.toCharArray());
        // An odd-length string gets a leading '0', so "ABC" becomes {0x0A, 0xBC}.
        if (hex.length() % 2 == 1) {
            hex = "0" + in;
        }
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

    public static byte[] intToBytes(int value) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (value >>> 24);
        bytes[1] = (byte) (value >>> 16);
        bytes[2] = (byte) (value >>> 8);
        bytes[3] = (byte) value;
        return bytes;
    }

    /**
     * Null or empty input yields null rather than an empty string.
     */
    public static String toAscii(byte[] in) {
        return in == null || in.length == 0 ? null : new String(in, StandardCharsets.US_ASCII);
    }

    /**
     * Writes two uppercase digits per byte, high nibble first, so {0x0A, 0xFF} gives "0AFF". Null
     * or empty input gives null.
     */
    public static String toHex(byte[] in) {
        if (in == null || in.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder(in.length * 2);
        for (int index = 0; index < in.length; ++index) {
            sb.append(HEX_DIGITS[(in[index] & 240) >>> 4]);
            sb.append(HEX_DIGITS[in[index] & 15]);
        }
        return sb.toString();
    }
}
