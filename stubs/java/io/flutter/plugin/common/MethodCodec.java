package io.flutter.plugin.common;

/**
 * Stand-in for Flutter's MethodCodec. No bytes travel through the stand-in messenger, so it encodes
 * nothing.
 */
public interface MethodCodec {
}
