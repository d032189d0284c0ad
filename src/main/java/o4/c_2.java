package o4;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class c_2 {
    /**
     * Declared before e. Its methods read e through a() on every call, so they reach whatever e
     * holds at that moment.
     */
    public static final a_2 d = new a_2(null);
    public static final c_2 e = g4.b_2.a.b();

    public static final c_2 a() {
        return e;
    }

    public abstract int b();

    public abstract int c(int p0);

    // Default instance that delegates every call to the platform implementation.
    public static final class a_2 extends c_2 implements Serializable {
        public a_2() {}

        public a_2(DefaultConstructorMarker marker) {
            this();
        }

        @Override
        public int b() {
            return c_2.a().b();
        }

        @Override
        public int c(int i) {
            return c_2.a().c(i);
        }
    }
}
