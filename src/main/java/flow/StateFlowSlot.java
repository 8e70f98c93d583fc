/*
 * Holds one collector's wake-up state for a u9.m_2 flow in a single atomically updated field. The
 * field is null while the slot is free, NONE once it is claimed and idle, PENDING after a signal
 * arrives with nobody waiting, or the suspended waiter itself. A collector claims the slot, calls
 * await to sleep until resumeWaiter signals it, uses resetAndCheckPending to consume a signal, and
 * releases the slot to free it.
 */
package flow;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugProbesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CancellableContinuationImpl;

final class StateFlowSlot extends v9.d_2 {
    /**
     * The field updater finds _state by name through reflection, so the field must stay a volatile
     * Object named _state.
     */
    private static final AtomicReferenceFieldUpdater updater = AtomicReferenceFieldUpdater.newUpdater(StateFlowSlot.class, Object.class,
            "_state");
    private volatile Object _state;

    public static final AtomicReferenceFieldUpdater getUpdater() {
        return updater;
    }

    @Override
    public boolean a(Object allocator) {
        // The allocator must be a u9.m_2; any other type throws ClassCastException.
        return this.tryClaim((u9.m_2) allocator);
    }

    @Override
    public Continuation[] b(Object allocator) {
        return this.release((u9.m_2) allocator);
    }

    public boolean tryClaim(u9.m_2 flow) {
        // Any non-null state means the slot is already in use, so claiming fails.
        if (updater.get(this) != null) {
            return false;
        }
        updater.set(this, StateFlowKt.getNone());
        return true;
    }

    /**
     * Suspends until the slot is resumed, unless it is already pending.
     */
    public final Object await(Continuation frame) {
        CancellableContinuationImpl waiter = new CancellableContinuationImpl(IntrinsicsKt.intercepted(frame), 1);
        waiter.initCancellability();
        // If the state is not NONE, for example PENDING, the waiter is resumed at once and await
        // returns without suspending.
        if (!getUpdater().compareAndSet(this, StateFlowKt.getNone(), waiter)) {
            waiter.resumeWith(t8.n_2.a(Unit.INSTANCE));
        }

        Object result = waiter.getResult();
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            DebugProbesKt.probeCoroutineSuspended(frame);
        }

        return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
    }

    public Continuation[] release(u9.m_2 flow) {
        // Clearing the state to null makes the slot claimable again.
        updater.set(this, null);
        return v9.c_2.a;
    }

    /**
     * Resumes a suspended waiter, or marks an idle slot as pending.
     */
    public final void resumeWaiter() {
        while (true) {
            Object cur = updater.get(this);
            if (cur != null) {
                if (cur == StateFlowKt.getPending()) {
                    return;
                }

                if (cur == StateFlowKt.getNone()) {
                    // An idle slot is marked PENDING, so the next await returns at once.
                    if (updater.compareAndSet(this, cur, StateFlowKt.getPending())) {
                        return;
                    }
                } else if (updater.compareAndSet(this, cur, StateFlowKt.getNone())) {
                    ((CancellableContinuationImpl) cur).resumeWith(t8.n_2.a(Unit.INSTANCE));
                    return;
                }
                // A failed compareAndSet means another thread changed the state, so the loop
                // rereads it and tries again.
                continue;
            }

            return;
        }
    }

    public final boolean resetAndCheckPending() {
        Object previous = updater.getAndSet(this, StateFlowKt.getNone());
        // Throws when the slot was free (null), so this may only run on a claimed slot.
        Intrinsics.checkNotNull(previous);
        return previous == StateFlowKt.getPending();
    }

    public StateFlowSlot() {}
}
