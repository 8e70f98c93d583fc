// Stand-in for kotlinx.coroutines.flow.StateFlowImpl under the R8 name flow/ uses: it holds one value
// (null kept as the v9.h_2.a marker) that setValue or emit replaces; a value equal to the current one
// changes nothing. A collector gets the current value, then every new one; a state flow never
// completes, so collect stays suspended.
package u9;

import flow.FlowCollector;
import flow.MutableStateFlow;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

public class m_2 implements MutableStateFlow {

    /** Emissions of a collector's loop are not the collect call's own continuation. */
    private static final Continuation LOOP = new Continuation() {
        @Override
        public CoroutineContext getContext() {
            return EmptyCoroutineContext.INSTANCE;
        }

        @Override
        public void resumeWith(Object result) {
        }
    };

    private final List<FlowCollector> collectors = new ArrayList<>();
    private Object state;

    public m_2(Object initialState) {
        this.state = initialState;
    }

    @Override
    public Object getValue() {
        Object current = state;
        return current == v9.h_2.a ? null : current;
    }

    @Override
    public void setValue(Object value) {
        Object newState = value != null ? value : v9.h_2.a;
        List<FlowCollector> receivers;
        synchronized (this) {
            if (state.equals(newState)) {
                return;
            }
            state = newState;
            receivers = new ArrayList<>(collectors);
        }
        for (FlowCollector collector : receivers) {
            collector.emit(value, LOOP);
        }
    }

    @Override
    public Object emit(Object value, Continuation continuation) {
        setValue(value);
        return Unit.INSTANCE;
    }

    @Override
    public Object collect(FlowCollector collector, Continuation continuation) {
        synchronized (this) {
            collectors.add(collector);
        }
        collector.emit(getValue(), LOOP);
        return IntrinsicsKt.getCOROUTINE_SUSPENDED();
    }
}
