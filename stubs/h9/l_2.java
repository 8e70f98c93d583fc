// Stand-in for kotlin.jvm.internal.Intrinsics under the R8 name flow/ uses: c(value) is checkNotNull.
package h9;

public final class l_2 {
    private l_2() {
    }

    public static void c(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }
}
