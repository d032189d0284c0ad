/*
 * Checks o4.Random's default instance. nextBits never sets bits above the requested count, and
 * Random.Default forwards to the java.util.Random held in FallbackThreadLocalRandom's per-thread
 * storage.
 */
package o4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class RandomTest {
    @Test
    public void platformSourceStaysWithinTheBitCount() {
        for (int bits = 0; bits <= 32; bits++) {
            for (int n = 0; n < 50; n++) {
                // Shifting the unsigned result right by bits must leave 0: for 32 any int passes,
                // and for 0 only 0 does.
                assertEquals(0, Integer.toUnsignedLong(Random.getDefaultRandom().nextBits(bits)) >>> bits);
            }
        }
    }

    @Test
    public void defaultInstanceDelegatesToThePlatformSource() {
        FallbackThreadLocalRandom.ImplStorage storage = ((FallbackThreadLocalRandom) Random.getDefaultRandom()).implStorage;
        try {
            storage.set(new java.util.Random(7));
            java.util.Random expected = new java.util.Random(7);
            assertEquals(expected.nextInt(), Random.Default.nextInt());
            // Five bits are the top five bits of the next int, hence the shift by 27.
            assertEquals(expected.nextInt() >>> 27, Random.Default.nextBits(5));
            storage.set(null);
            // With null stored, nextInt throws NullPointerException; the finally block removes the
            // entry so nothing stays set for later tests.
            assertThrows(NullPointerException.class, Random.Default::nextInt);
        } finally {
            storage.remove();
        }
    }
}
