package app.savedstate;

import androidx.savedstate.SavedStateRegistryOwner;

/**
 * A lifecycle owner that also exposes its saved-state registry.
 */
public interface SavedStateOwner extends SavedStateRegistryOwner {

    androidx.savedstate.SavedStateRegistry getSavedStateRegistry();
}
