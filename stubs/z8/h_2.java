// Stand-in for kotlin.coroutines.jvm.internal.DebugProbesKt under the R8 name flow/ uses: c(frame)
// is probeCoroutineSuspended, a hook for debuggers that does nothing without one.
package z8;

import x8.d_2;

public final class h_2 {
    private h_2() {
    }

    public static void c(d_2 frame) {
    }
}
