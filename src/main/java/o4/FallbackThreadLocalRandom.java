/*
 * Backs the random source with one java.util.Random per thread. Each generator is created lazily
 * the first time a thread calls getImpl, so threads never draw from a shared generator.
 */
package o4;

import java.util.Random;

import kotlin.jvm.internal.Intrinsics;

public final class FallbackThreadLocalRandom extends AbstractPlatformRandom {
    /**
     * Each instance creates its own storage object, so storage is never shared.
     */
    public final ImplStorage implStorage = new ImplStorage();

    @Override
    public Random getImpl() {
        Random impl = implStorage.get();
        // Throws if the stored value is null; initialValue never yields null, so the check always
        // passes here.
        Intrinsics.checkNotNullExpressionValue(impl, "implStorage.get()");
        return impl;
    }

    /**
     * The storage: each thread gets its own Random.
     */
    public static final class ImplStorage extends ThreadLocal<Random> {
        @Override
        protected Random initialValue() {
            return new Random();
        }
    }
}
