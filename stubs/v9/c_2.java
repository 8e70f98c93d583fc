// Stand-in for kotlinx.coroutines.flow.internal.AbstractSharedFlowKt under the R8 name flow/ uses:
// a is EMPTY_RESUMES, the no-continuations-to-resume answer of a freed slot.
package v9;

import kotlin.coroutines.Continuation;

public final class c_2 {
    public static final Continuation[] a = new Continuation[0];

    private c_2() {
    }
}
