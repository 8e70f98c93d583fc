package flow;

/**
 * A flow holding a current value that can be read and replaced.
 */
public interface MutableStateFlow extends Flow, FlowCollector {
    /**
     * The current value of this state flow.
     */
    Object getValue();

    /**
     * Replaces the value that getValue returns afterwards.
     */
    void setValue(Object value);
}
