package flow;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

/**
 * Utility functions for the Flow interface itself.
 */
public abstract class FlowUtilsKt {
    public static final Flow catchErrors(Flow flow, Function3 action) {
        return u9.h_2.a(flow, action);
    }

    public static final Object collectWith(Flow flow, FlowCollector collector, Continuation continuation) {
        return u9.h_2.b(flow, collector, continuation);
    }

    public static final Flow withBlock(Flow flow, Function2 block) {
        return u9.i_2.a(flow, block);
    }

    /**
     * Collects the given flow into the collector.
     */
    public static final Object collectSafely(FlowCollector collector, Flow flow, Continuation continuation) {
        // Calls ensureActive on the collector before the flow starts collecting into it, so
        // that check always comes first.
        return CollectHelper.run(collector, flow, continuation);
    }

    public static final void ensureActive(FlowCollector collector) {
        u9.g_2.a(collector);
    }

    public static final Object firstValue(Flow flow, Continuation continuation) {
        return u9.j_2.a(flow, continuation);
    }

    /**
     * Creates a flow that invokes the given block with each collector.
     */
    public static final Flow flowFrom(Function2 block) {
        // The block runs again for every collector, each time collect is called on the returned
        // flow.
        return FlowFactory.create(block);
    }
}
