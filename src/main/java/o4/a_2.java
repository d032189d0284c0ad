package o4;

import java.util.Random;

/**
 * A c_2 whose numbers come from the java.util.Random that d() gives.
 */
public abstract class a_2 extends c_2 {
    public abstract Random d();

    @Override
    public int b() {
        return d().nextInt();
    }

    /**
     * The next int's upper bitCount bits. 0 bits gives 0, since a shift by 32 would shift nothing.
     */
    @Override
    public int c(int bitCount) {
        int next = d().nextInt();
        return bitCount == 0 ? 0 : next >>> (32 - bitCount);
    }
}
