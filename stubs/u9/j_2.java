// Stand-in for kotlinx.coroutines.flow.FlowKt__ReduceKt under the R8 name flow/ uses: a(flow,
// continuation) is first, the flow's first value; upstream is not resumed after it. A flow that
// ends without a value throws NoSuchElementException.
package u9;

import flow.Flow;

import java.util.NoSuchElementException;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

public final class j_2 {
    private j_2() {
    }

    public static Object a(Flow flow, Continuation continuation) {
        Object none = new Object();
        Object[] first = {none};
        boolean[] waiting = {false};
        Object result = flow.collect((value, c) -> {
            if (first[0] == none) {
                first[0] = value;
                if (waiting[0]) {
                    continuation.resumeWith(value);
                }
            }
            return IntrinsicsKt.getCOROUTINE_SUSPENDED();
        }, new Continuation() {
            @Override
            public CoroutineContext getContext() {
                return continuation.getContext();
            }

            @Override
            public void resumeWith(Object result1) {
            }
        });
        if (first[0] != none) {
            return first[0];
        }
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            waiting[0] = true;
            return result;
        }
        throw new NoSuchElementException("Expected at least one element");
    }
}
