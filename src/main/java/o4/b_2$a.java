package o4;

import java.util.Random;

/**
 * b_2's storage: each thread gets its own Random.
 */
public final class b_2$a extends ThreadLocal<Random> {
    @Override
    protected Random initialValue() {
        return new Random();
    }
}
