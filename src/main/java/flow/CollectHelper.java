package flow;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

abstract class CollectHelper {
    public static final Object run(FlowCollector collector, Flow flow, Continuation continuation) {
        FlowUtilsKt.ensureActive(collector);

        Object collect = flow.collect(collector, continuation);
        // A COROUTINE_SUSPENDED result passes through unchanged; any other result collapses to Unit.
        return collect == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? collect : Unit.INSTANCE;
    }
}
