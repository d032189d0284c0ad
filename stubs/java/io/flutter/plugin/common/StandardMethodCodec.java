package io.flutter.plugin.common;

/**
 * Stand-in for Flutter's StandardMethodCodec; INSTANCE is the shared instance that channels are
 * given.
 */
public final class StandardMethodCodec implements MethodCodec {
    /**
     * Encodes nothing, unlike Flutter's, which writes calls in its standard binary format.
     */
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();
}
