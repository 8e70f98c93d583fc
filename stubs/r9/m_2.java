// Stand-in for kotlinx.coroutines.CancellableContinuationImpl under the R8 name flow/ uses: B() is
// initCancellability (no cancellation here), y() is getResult, b(result) is resumeWith. A resume
// that comes before getResult is returned by getResult; one that comes after it (the caller then
// got the suspended marker and suspended) is passed on to the waiting continuation.
package r9;

import java.util.concurrent.atomic.AtomicInteger;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

public class m_2 implements Continuation {

    private static final int UNDECIDED = 0;
    private static final int SUSPENDED = 1;
    private static final int RESUMED = 2;

    private final Continuation delegate;
    private final AtomicInteger decision = new AtomicInteger(UNDECIDED);
    private volatile Object result;

    public m_2(Continuation delegate, int resumeMode) {
        this.delegate = delegate;
    }

    public void B() {
    }

    public Object y() {
        if (decision.compareAndSet(UNDECIDED, SUSPENDED)) {
            return IntrinsicsKt.getCOROUTINE_SUSPENDED();
        }
        return result;
    }

    @Override
    public CoroutineContext getContext() {
        return delegate.getContext();
    }

    @Override
    public void resumeWith(Object value) {
        b(value);
    }

    public void b(Object value) {
        result = value;
        if (decision.compareAndSet(UNDECIDED, RESUMED)) {
            return;
        }
        if (decision.compareAndSet(SUSPENDED, RESUMED)) {
            delegate.resumeWith(value);
            return;
        }
        throw new IllegalStateException("Already resumed");
    }
}
