// Stand-in for kotlin.Result under the R8 name flow/ uses: a(value) makes a success result, which
// (Result being an inline class) is the value itself.
package t8;

public final class n_2 {
    private n_2() {
    }

    public static Object a(Object value) {
        return value;
    }
}
