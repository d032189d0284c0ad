/*
 * Adapts a java.util.Random to this package's Random. Every call asks getImpl() again, so a
 * subclass may hand out a different generator for each thread.
 */
package o4;

/**
 * A Random whose numbers come from the java.util.Random that getImpl() gives.
 */
public abstract class AbstractPlatformRandom extends Random {
    public abstract java.util.Random getImpl();

    @Override
    public int nextInt() {
        return getImpl().nextInt();
    }

    /**
     * The next int's upper bitCount bits. 0 bits gives 0, since a shift by 32 would shift nothing.
     */
    @Override
    public int nextBits(int bitCount) {
        int next = getImpl().nextInt();
        // Example: bitCount 8 shifts right by 24, which gives a value from 0 to 255.
        return bitCount == 0 ? 0 : next >>> (32 - bitCount);
    }
}
