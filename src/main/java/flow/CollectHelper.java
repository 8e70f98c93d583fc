package flow;

import t8.t_2;

abstract class CollectHelper {
    public static final Object run(FlowCollector collector, Flow flow, x8.d_2 continuation) {
        FlowUtilsKt.completeEmitter(collector);

        Object collect = flow.collect(collector, continuation);
        // A y8.b_2.c() result passes through unchanged; any other result collapses to t_2.a.
        return collect == y8.b_2.c() ? collect : t_2.a;
    }
}
