/*
 * Gives the app one shared event bus, built lazily by the first post, register or unregister call,
 * whose post delivers events on the main thread whatever thread posts them.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;

public abstract class EventBus {
    /**
     * Created under the class lock that the static methods hold, so concurrent first calls still
     * build only one instance.
     */
    private static MainThreadEventBus instance;

    public static synchronized void post(Object obj) {
        if (instance == null) {
            instance = new MainThreadEventBus();
        }
        instance.post(obj);
    }

    public static synchronized void register(Object obj) {
        if (instance == null) {
            instance = new MainThreadEventBus();
        }
        instance.register(obj);
    }

    public static synchronized void unregister(Object obj) {
        if (instance == null) {
            instance = new MainThreadEventBus();
        }
        instance.unregister(obj);
    }

    private static class MainThreadEventBus extends com.squareup.otto.Bus {
        private final Handler mainHandler;

        private MainThreadEventBus() {
            this.mainHandler = new Handler(Looper.getMainLooper());
        }

        /**
         * Delivers straight to the base post, bypassing the thread check below.
         */
        private void dispatchToSuper(final Object obj) {
            super.post(obj);
        }

        // Events posted from other threads are delivered on the main thread
        @Override
        public void post(final Object obj) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(obj);
            } else {
                // Off the main thread the event is queued on the main looper, so post returns
                // before any subscriber runs.
                this.mainHandler.post(() -> dispatchToSuper(obj));
            }
        }
    }
}
