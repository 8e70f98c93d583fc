// Stand-in for kotlinx.coroutines.flow.FlowKt__EmittersKt under the R8 name flow/ uses: a(collector)
// is ensureActive, which throws the exception a throwing collector (left behind by a finished
// operator) carries. The stand-ins make no throwing collector, so there is nothing to throw.
package u9;

import flow.FlowCollector;

public final class g_2 {
    private g_2() {
    }

    public static void a(FlowCollector collector) {
    }
}
