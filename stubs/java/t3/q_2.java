package t3;

import io.flutter.plugin.common.MethodCodec;

/**
 * Stand-in for Flutter's standard method codec; b is the shared instance that channels are given.
 */
public final class q_2 implements MethodCodec {
    public static final q_2 b = new q_2();
}
