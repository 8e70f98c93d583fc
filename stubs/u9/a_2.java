// Stand-in for kotlinx.coroutines.flow.AbstractFlow under the R8 name flow/ uses: collect hands the
// collector to b (collectSafely).
package u9;

import flow.Flow;
import flow.FlowCollector;

import kotlin.coroutines.Continuation;

public abstract class a_2 implements Flow {

    @Override
    public final Object collect(FlowCollector collector, Continuation continuation) {
        return b(collector, continuation);
    }

    public abstract Object b(FlowCollector collector, Continuation continuation);
}
