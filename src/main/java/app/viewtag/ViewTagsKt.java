/*
 * Keeps state for each view in view tags: a boolean flag, and a disposable holder that the dispose
 * helpers create on demand and then dispose.
 */
package app.viewtag;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewGroupKt;
import androidx.core.view.ViewKt;

import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;

public abstract class ViewTagsKt {

    private static final int disposableKey = ViewTagIds.disposableTagId;

    private static final int flagKey = ViewTagIds.flagTagId;

    /**
     * Visits the view itself and every descendant, so a holder is created for each view that
     * lacked one.
     */
    public static final void disposeViewTree(View view) {
        Intrinsics.checkNotNullParameter(view, "<this>");
        Iterator it = ViewKt.getAllViews(view).iterator();
        while (it.hasNext()) {
            View child = (View) it.next();
            getOrCreateHolder(child).dispose();
        }
    }

    /**
     * Visits only direct children; the group itself and deeper descendants are left alone.
     */
    public static final void disposeChildren(ViewGroup viewGroup) {
        Intrinsics.checkNotNullParameter(viewGroup, "<this>");
        Iterator it = ViewGroupKt.getChildren(viewGroup).iterator();
        while (it.hasNext()) {
            View view = (View) it.next();
            getOrCreateHolder(view).dispose();
        }
    }

    // The holder is kept as a view tag and created on first access
    private static final DisposableHolder getOrCreateHolder(View view) {
        int key = disposableKey;
        // The cast expects only a holder under this key; a value of another type there throws
        // ClassCastException.
        DisposableHolder disposableHolder = (DisposableHolder) view.getTag(key);
        if (disposableHolder == null) {
            disposableHolder = new DisposableHolder();
            view.setTag(key, disposableHolder);
        }
        return disposableHolder;
    }

    /**
     * Stores the flag as a boxed Boolean, replacing any earlier value.
     */
    public static final void setViewFlag(View view, boolean flag) {
        Intrinsics.checkNotNullParameter(view, "<this>");
        view.setTag(flagKey, Boolean.valueOf(flag));
    }
}
