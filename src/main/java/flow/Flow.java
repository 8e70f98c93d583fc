package flow;

import kotlin.coroutines.Continuation;

/**
 * A stream of values which is produced asynchronously.
 */
public interface Flow {
    /**
     * Accepts the given collector and emits values into it.
     */
    Object collect(FlowCollector collector, Continuation continuation);
}
