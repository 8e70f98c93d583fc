// Stand-in for kotlinx.coroutines.flow.FlowKt__ErrorsKt under the R8 name flow/ uses: a(flow, action)
// is catch, b(flow, collector, continuation) is catchImpl. An exception from upstream is caught and
// handed to the action (with the collector); one thrown downstream by the collector passes through.
package u9;

import flow.Flow;
import flow.FlowCollector;

public final class h_2 {
    private h_2() {
    }

    public static Flow a(Flow flow, g9.q_2 action) {
        return new a_2() {
            @Override
            public Object b(FlowCollector collector, x8.d_2 continuation) {
                Object caught = h_2.b(flow, collector, continuation);
                if (caught == y8.b_2.c()) {
                    return caught;
                }
                if (caught != null) {
                    Object result = action.invoke(collector, caught, continuation);
                    return result == y8.b_2.c() ? result : t8.t_2.a;
                }
                return t8.t_2.a;
            }
        };
    }

    /** Collects the flow into the collector; gives the upstream exception, or null. */
    public static Object b(Flow flow, FlowCollector collector, x8.d_2 continuation) {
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
            return result == y8.b_2.c() ? result : null;
        } catch (Throwable t) {
            if (t == downstream[0]) {
                throw t;
            }
            return t;
        }
    }
}
