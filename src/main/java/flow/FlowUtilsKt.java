package flow;

import g9.p_2;
import g9.q_2;

/**
 * Flow接口本身的实用函数
 */
public abstract class FlowUtilsKt {
    public static final Flow flowOnDispatcher(Flow flow, q_2 block) {
        return u9.h_2.a(flow, block);
    }

    public static final Object collectWith(Flow flow, FlowCollector collector, x8.d_2 continuation) {
        return u9.h_2.b(flow, collector, continuation);
    }

    public static final Flow withBlock(Flow flow, p_2 block) {
        return u9.i_2.a(flow, block);
    }

    /**
     * Collects the given flow into the collector.
     */
    public static final Object collectSafely(FlowCollector collector, Flow flow, x8.d_2 continuation) {
        // Calls completeEmitter on the collector before the flow starts collecting into it, so
        // that check always comes first.
        return CollectHelper.run(collector, flow, continuation);
    }

    public static final void completeEmitter(FlowCollector collector) {
        u9.g_2.a(collector);
    }

    public static final Object firstValue(Flow flow, x8.d_2 continuation) {
        return u9.j_2.a(flow, continuation);
    }

    /**
     * Creates a flow that invokes the given block with each collector.
     */
    public static final Flow flowFrom(p_2 block) {
        // The block runs again for every collector, each time collect is called on the returned
        // flow.
        return FlowFactory.create(block);
    }
}
