/*
 * Ties an owner's lifecycle to a saved-state registry. performAttach must run while the lifecycle
 * is INITIALIZED. performRestore attaches first if that has not happened and must run before
 * STARTED. performSave writes the registry into an outgoing bundle.
 */
package app.savedstate;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.savedstate.Recreator;
import androidx.savedstate.SavedStateRegistry;

import kotlin.jvm.internal.Intrinsics;

/**
 * Connects an owner's lifecycle to its saved-state registry; build it through create, which rejects
 * a null owner.
 */
public final class SavedStateController {

    /**
     * Holds the create method that the static create forwards to.
     */
    public static final Companion Companion = new Companion();

    private final SavedStateOwner owner;
    private final SavedStateRegistry savedStateRegistry;

    /**
     * Set by performAttach, so performRestore attaches only when that has not already been done.
     */
    private boolean restored;

    private SavedStateController(SavedStateOwner savedStateOwner) {
        this.owner = savedStateOwner;
        this.savedStateRegistry = new SavedStateRegistry();
    }

    public static final SavedStateController create(SavedStateOwner savedStateOwner) {
        return Companion.create(savedStateOwner);
    }

    public final SavedStateRegistry getSavedStateRegistry() {
        return this.savedStateRegistry;
    }

    /**
     * Throws once the owner has moved past INITIALIZED; otherwise adds a Recreator observer to the
     * lifecycle and attaches the registry to it.
     */
    public final void performAttach() {
        Lifecycle lifecycle = this.owner.getLifecycle();
        if (!(lifecycle.getCurrentState() == Lifecycle.State.INITIALIZED)) {
            throw new IllegalStateException("Restarter must be created only during owner's initialization stage".toString());
        }
        lifecycle.addObserver(new Recreator(this.owner));
        this.savedStateRegistry.performAttach$savedstate_release(lifecycle);
        this.restored = true;
    }

    /**
     * A restore in the CREATED state succeeds, while one in STARTED or RESUMED throws
     * IllegalStateException naming that state.
     */
    public final void performRestore(Bundle bundle) {
        if (!this.restored) {
            performAttach();
        }
        Lifecycle lifecycle = this.owner.getLifecycle();
        if (!lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            this.savedStateRegistry.performRestore$savedstate_release(bundle);
        } else {
            throw new IllegalStateException(("performRestore cannot be called when owner is " + lifecycle.getCurrentState()).toString());
        }
    }

    /**
     * A null bundle fails the Kotlin null check before the registry writes its saved state into
     * it.
     */
    public final void performSave(Bundle bundle) {
        Intrinsics.checkNotNullParameter(bundle, "outBundle");
        this.savedStateRegistry.performSave(bundle);
    }

    public static final class Companion {
        public final SavedStateController create(SavedStateOwner savedStateOwner) {
            Intrinsics.checkNotNullParameter(savedStateOwner, "owner");
            return new SavedStateController(savedStateOwner);
        }

        private Companion() {
        }
    }
}
