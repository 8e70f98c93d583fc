// Stand-in for the kotlinx.coroutines.flow.FlowKt operator flow/ calls with a two-argument block
// (taken here as onEach): each value goes to the block, then on to the collector.
package u9;

import flow.Flow;
import flow.FlowCollector;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;

/**
 * Runs the block on each value, then emits it; a suspended block resuming with a failure still
 * emits here, unlike kotlinx onEach, which rethrows.
 */
public final class i_2 {
    private i_2() {
    }

    public static Flow a(Flow flow, Function2 action) {
        return new a_2() {
            @Override
            public Object b(FlowCollector collector, Continuation continuation) {
                return flow.collect((value, c) -> {
                    Object result = action.invoke(value, new Continuation() {
                        @Override
                        public CoroutineContext getContext() {
                            return c.getContext();
                        }

                        @Override
                        public void resumeWith(Object done) {
                            Object emitted = collector.emit(value, c);
                            if (emitted != IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                                c.resumeWith(emitted);
                            }
                        }
                    });
                    return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : collector.emit(value, c);
                }, continuation);
            }
        };
    }
}
