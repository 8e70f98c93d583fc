package flow;

/**
 * A stream of values which is produced asynchronously.
 */
public interface Flow {
    /**
     * Accepts the given collector and emits values into it.
     */
    Object collect(FlowCollector collector, x8.d_2 continuation);
}
