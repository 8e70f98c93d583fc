package flow;

import w9.h0_2;

public abstract class StateFlowKt {

    /**
     * Creates a MutableStateFlow with the given initial value; null is stored as a placeholder value.
     */
    public static final MutableStateFlow createMutableStateFlow(Object value) {
        // A null initial value is stored as v9.h_2.a instead.
        return new u9.m_2(value != null ? value : v9.h_2.a);
    }

    /**
     * Slot states are compared by identity, so these instances must stay unique and never be
     * recreated.
     */
    private static final h0_2 NONE = new h0_2("NONE");
    private static final h0_2 PENDING = new h0_2("PENDING");

    public static final h0_2 getNone() {
        return NONE;
    }

    public static final h0_2 getPending() {
        return PENDING;
    }
}
