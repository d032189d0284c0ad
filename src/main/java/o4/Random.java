/*
 * Minimal random-number abstraction: subclasses supply nextInt and nextBits. The static
 * defaultRandom is taken from the platform implementations when the class initializes, and Default
 * forwards both calls to it.
 */
package o4;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class Random {
    /**
     * Declared before defaultRandom. Its methods read defaultRandom through getDefaultRandom() on
     * every call, so they reach whatever defaultRandom holds at that moment.
     */
    public static final Default Default = new Default(null);
    /**
     * Set once during class initialization and final, so the same generator serves for the life of
     * the class.
     */
    public static final Random defaultRandom = g4.PlatformImplementations.IMPLEMENTATIONS.defaultPlatformRandom();

    public static final Random getDefaultRandom() {
        return defaultRandom;
    }

    public abstract int nextInt();

    public abstract int nextBits(int bitCount);

    // Default instance that delegates every call to the platform implementation.
    public static final class Default extends Random implements Serializable {
        public Default() {}

        /**
         * Ignores the marker and delegates to the no-argument constructor.
         */
        public Default(DefaultConstructorMarker marker) {
            this();
        }

        @Override
        public int nextInt() {
            return Random.getDefaultRandom().nextInt();
        }

        @Override
        public int nextBits(int bitCount) {
            return Random.getDefaultRandom().nextBits(bitCount);
        }
    }
}
