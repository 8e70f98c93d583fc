package flow;

import kotlin.coroutines.Continuation;

/**
 * The interface through which a FlowCollector collects the values of a flow.
 */
public interface FlowCollector {
    /**
     * Collect the value emitted by the upstream.
     */
    Object emit(Object value, Continuation continuation);
}
