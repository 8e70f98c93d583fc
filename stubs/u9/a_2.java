// Stand-in for kotlinx.coroutines.flow.AbstractFlow under the R8 name flow/ uses: collect hands the
// collector to b (collectSafely).
package u9;

import flow.Flow;
import flow.FlowCollector;

public abstract class a_2 implements Flow {

    @Override
    public final Object collect(FlowCollector collector, x8.d_2 continuation) {
        return b(collector, continuation);
    }

    public abstract Object b(FlowCollector collector, x8.d_2 continuation);
}
