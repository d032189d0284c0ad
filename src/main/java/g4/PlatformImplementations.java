/*
 * Supplies the default random source: IMPLEMENTATIONS is one shared instance, and each
 * defaultPlatformRandom() call builds a new per-thread generator.
 */
package g4;

/**
 * The platform's implementations: defaultPlatformRandom() gives the default random number source.
 */
public final class PlatformImplementations {
    public static final PlatformImplementations IMPLEMENTATIONS = new PlatformImplementations();

    public o4.Random defaultPlatformRandom() {
        return new o4.FallbackThreadLocalRandom();
    }
}
