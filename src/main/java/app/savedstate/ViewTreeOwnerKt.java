/*
 * Stores a saved-state owner on a view under the shared tag key, replacing any earlier value.
 */
package app.savedstate;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public abstract class ViewTreeOwnerKt {

    public static final void setViewTreeOwner(View view, SavedStateOwner savedStateOwner) {
        Intrinsics.checkNotNullParameter(view, "<this>");
        view.setTag(ViewTreeOwnerIds.viewTreeOwnerKey, savedStateOwner);
    }
}
