// Stand-in for kotlinx.coroutines.flow.internal.AbstractSharedFlowSlot under the R8 name flow/ uses:
// a(flow) is allocateLocked, b(flow) is freeLocked (giving the continuations to resume).
package v9;

import kotlin.coroutines.Continuation;

public abstract class d_2 {
    public abstract boolean a(Object flow);

    public abstract Continuation[] b(Object flow);
}
