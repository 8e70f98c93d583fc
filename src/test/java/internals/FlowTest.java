/*
 * Checks the flow helpers from Java: a mutable state flow that holds and replaces one value,
 * including null, and a flow built from a block that runs anew on each collection. Suspending
 * calls are driven with a continuation that ignores resumption, which works here because every
 * collector returns at once.
 */
package internals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import flow.Flow;
import flow.FlowCollector;
import flow.FlowUtilsKt;
import flow.MutableStateFlow;
import flow.StateFlowKt;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import org.junit.Test;

public class FlowTest {

    /**
     * resumeWith discards its result, so it suits only calls that complete without suspending.
     */
    private static final Continuation NO_WAIT = new Continuation() {
        @Override
        public CoroutineContext getContext() {
            return EmptyCoroutineContext.INSTANCE;
        }

        @Override
        public void resumeWith(Object result) {
        }
    };

    @Test
    public void stateFlowKeepsAndReplacesItsValue() {
        MutableStateFlow state = StateFlowKt.createMutableStateFlow("first");
        assertEquals("first", state.getValue());
        state.setValue("second");
        assertEquals("second", state.getValue());
        assertNull(StateFlowKt.createMutableStateFlow(null).getValue());
    }

    @Test
    public void blockFlowRunsOncePerCollect() {
        // An array lets the lambda bump the count; the count still being 0 after flowFrom shows
        // that building the flow runs nothing.
        int[] runs = {0};
        Flow flow = FlowUtilsKt.flowFrom((collector, continuation) -> {
            runs[0]++;
            return ((FlowCollector) collector).emit("run " + runs[0], (Continuation) continuation);
        });
        assertEquals(0, runs[0]);
        List<Object> seen = new ArrayList<>();
        FlowCollector collector = (value, continuation) -> {
            seen.add(value);
            return Unit.INSTANCE;
        };
        // Two collections of one flow run the block twice, each emitting its own run number.
        FlowUtilsKt.collectSafely(collector, flow, NO_WAIT);
        FlowUtilsKt.collectSafely(collector, flow, NO_WAIT);
        assertEquals(List.of("run 1", "run 2"), seen);
    }
}
