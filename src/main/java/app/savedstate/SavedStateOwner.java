package app.savedstate;

import androidx.lifecycle.LifecycleOwner;

/**
 * A lifecycle owner that also exposes its saved-state registry controller.
 */
public interface SavedStateOwner extends LifecycleOwner {

    androidx.savedstate.a_2 getSavedStateRegistryController();
}
