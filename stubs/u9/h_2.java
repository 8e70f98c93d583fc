// Stand-in for kotlinx.coroutines.flow.FlowKt__ErrorsKt under the R8 name flow/ uses: a(flow, action)
// is catch, b(flow, collector, continuation) is catchImpl. An exception from upstream is caught and
// handed to the action (with the collector); one thrown downstream by the collector passes through.
package u9;

import flow.Flow;
import flow.FlowCollector;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function3;

public final class h_2 {
    private h_2() {
    }

    public static Flow a(Flow flow, Function3 action) {
        return new a_2() {
            @Override
            public Object b(FlowCollector collector, Continuation continuation) {
                Object caught = h_2.b(flow, collector, continuation);
                if (caught == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                    return caught;
                }
                if (caught != null) {
                    Object result = action.invoke(collector, caught, continuation);
                    return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
                }
                return Unit.INSTANCE;
            }
        };
    }

    /** Collects the flow into the collector; gives the upstream exception, or null. */
    public static Object b(Flow flow, FlowCollector collector, Continuation continuation) {
        Throwable[] downstream = new Throwable[1];
        try {
            Object result = flow.collect((value, c) -> {
                try {
                    return collector.emit(value, c);
                } catch (Throwable t) {
                    downstream[0] = t;
                    throw t;
                }
            }, continuation);
            return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : null;
        } catch (Throwable t) {
            if (t == downstream[0]) {
                throw t;
            }
            return t;
        }
    }
}
