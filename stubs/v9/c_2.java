// Stand-in for kotlinx.coroutines.flow.internal.AbstractSharedFlowKt under the R8 name flow/ uses:
// a is EMPTY_RESUMES, the no-continuations-to-resume answer of a freed slot.
package v9;

import x8.d_2;

public final class c_2 {
    public static final d_2[] a = new d_2[0];

    private c_2() {
    }
}
