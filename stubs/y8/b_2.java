// Stand-in for kotlin.coroutines.intrinsics under the R8 name flow/ uses: c() is the
// COROUTINE_SUSPENDED marker, b(continuation) is intercepted (there is no interceptor here).
package y8;

import x8.d_2;

public final class b_2 {
    private static final Object COROUTINE_SUSPENDED = new Object() {
        @Override
        public String toString() {
            return "COROUTINE_SUSPENDED";
        }
    };

    private b_2() {
    }

    public static Object c() {
        return COROUTINE_SUSPENDED;
    }

    public static d_2 b(d_2 continuation) {
        return continuation;
    }
}
