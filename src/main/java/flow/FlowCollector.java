package flow;

import kotlin.coroutines.Continuation;

/**
 * FlowCollector用来收集数据的接口
 */
public interface FlowCollector {
    /**
     * Collect the value emitted by the upstream.
     */
    Object emit(Object value, Continuation continuation);
}
