package o4;

import java.util.Random;

import kotlin.jvm.internal.Intrinsics;

public final class b_2 extends o4.a_2 {
    /**
     * Each instance creates its own storage object, so storage is never shared.
     */
    public final b_2$a f = new b_2$a();

    @Override
    public Random d() {
        Object o = f.get();
        Intrinsics.checkNotNullExpressionValue(o, "implStorage.get()");
        return (Random) o;
    }
}
