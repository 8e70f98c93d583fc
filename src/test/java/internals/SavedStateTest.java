/*
 * Round-trips a bundle through the saved state controller: performSave writes out a provider
 * registered on one owner, and a second owner restored from that bundle hands the same data back
 * by key.
 */
package internals;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.savedstate.SavedStateRegistry;

import app.savedstate.SavedStateController;
import app.savedstate.SavedStateOwner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SavedStateTest {

    private static final class Owner implements SavedStateOwner {
        /**
         * Declared before controller, which receives this while the object is being built, so the
         * lifecycle already exists when the controller is created.
         */
        final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
        final SavedStateController controller = SavedStateController.create(this);

        @Override
        public Lifecycle getLifecycle() {
            return lifecycle;
        }

        @Override
        public SavedStateRegistry getSavedStateRegistry() {
            return controller.getSavedStateRegistry();
        }
    }

    @Test
    public void savedStateComesBackAfterRestore() {
        Owner first = new Owner();
        // A null bundle restores as a fresh start, before the provider is registered and saved.
        first.controller.performRestore(null);
        first.getSavedStateRegistry().registerSavedStateProvider("page", () -> {
            Bundle state = new Bundle();
            state.putInt("number", 7);
            return state;
        });
        Bundle saved = new Bundle();
        first.controller.performSave(saved);

        Owner second = new Owner();
        // consumeRestoredStateForKey returns the bundle that the first owner's provider built
        // under page.
        second.controller.performRestore(saved);
        assertEquals(7, second.getSavedStateRegistry().consumeRestoredStateForKey("page").getInt("number"));
    }
}
