// Stand-in for kotlinx.coroutines.flow.internal.NullSurrogateKt under the R8 name flow/ uses: a is
// the NULL marker a state flow stores in place of null.
package v9;

import w9.h0_2;

public final class h_2 {
    public static final h0_2 a = new h0_2("NULL");

    private h_2() {
    }
}
