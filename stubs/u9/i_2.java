// Stand-in for the kotlinx.coroutines.flow.FlowKt operator flow/ calls with a two-argument block
// (taken here as onEach): each value goes to the block, then on to the collector.
package u9;

import flow.Flow;
import flow.FlowCollector;

public final class i_2 {
    private i_2() {
    }

    public static Flow a(Flow flow, g9.p_2 action) {
        return new a_2() {
            @Override
            public Object b(FlowCollector collector, x8.d_2 continuation) {
                return flow.collect((value, c) -> {
                    Object result = action.g(value, (x8.d_2) done -> {
                        Object emitted = collector.emit(value, c);
                        if (emitted != y8.b_2.c()) {
                            c.b(emitted);
                        }
                    });
                    return result == y8.b_2.c() ? result : collector.emit(value, c);
                }, continuation);
            }
        };
    }
}
