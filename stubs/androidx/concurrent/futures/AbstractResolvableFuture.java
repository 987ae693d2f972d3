// Stand-in for androidx's AbstractResolvableFuture, whose published members used here are not public: only the members this app's files use.
package androidx.concurrent.futures;

public abstract class AbstractResolvableFuture {
    public static final Object NULL = new Object();
    public static final AtomicHelper ATOMIC_HELPER = new AtomicHelper();

    public static void complete(AbstractResolvableFuture future) {
    }

    /** The type of ATOMIC_HELPER. */
    public static final class AtomicHelper {
        public boolean casValue(AbstractResolvableFuture future, Object expect, Object update) {
            return false;
        }
    }
}
