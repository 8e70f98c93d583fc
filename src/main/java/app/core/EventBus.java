package app.core;

import android.os.Handler;
import android.os.Looper;

/**
 * The bus is created on first use by any of the three methods.
 */
public abstract class EventBus {
    private static MainThreadEventBus instance;

    public static void post(Object obj) {
        if (instance == null) {
            instance = new MainThreadEventBus();
        }
        instance.i(obj);
    }

    public static void register(Object obj) {
        if (instance == null) {
            instance = new MainThreadEventBus();
        }
        instance.j(obj);
    }

    public static void unregister(Object obj) {
        if (instance == null) {
            instance = new MainThreadEventBus();
        }
        instance.l(obj);
    }

    private static class MainThreadEventBus extends q8.b_2 {
        private final Handler mainHandler;

        private MainThreadEventBus() {
            this.mainHandler = new Handler(Looper.getMainLooper());
        }

        /**
         * Delivers straight to the base i, bypassing the thread check below.
         */
        private void dispatchToSuper(final Object obj) {
            super.i(obj);
        }

        // Events posted from other threads are delivered on the main thread
        @Override
        public void i(final Object obj) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.i(obj);
            } else {
                // Off the main thread, delivery is deferred, so post returns before handlers run.
                this.mainHandler.post(() -> dispatchToSuper(obj));
            }
        }
    }
}
