package o4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Random;

import org.junit.Test;

public class c_2Test {
    @Test
    public void platformSourceStaysWithinTheBitCount() {
        for (int bits = 0; bits <= 32; bits++) {
            for (int n = 0; n < 50; n++) {
                assertEquals(0, Integer.toUnsignedLong(c_2.a().c(bits)) >>> bits);
            }
        }
    }

    @Test
    public void defaultInstanceDelegatesToThePlatformSource() {
        b_2$a storage = ((b_2) c_2.a()).f;
        try {
            storage.set(new Random(7));
            Random expected = new Random(7);
            assertEquals(expected.nextInt(), c_2.d.b());
            assertEquals(expected.nextInt() >>> 27, c_2.d.c(5));
            storage.set(null);
            assertThrows(NullPointerException.class, c_2.d::b);
        } finally {
            storage.remove();
        }
    }
}
