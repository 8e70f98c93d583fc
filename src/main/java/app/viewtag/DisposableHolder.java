/*
 * Keeps a list of pooling-container listeners for each view; dispose reads the list's last index
 * and, when the list is not empty, calls onRelease on the last listener.
 */
package app.viewtag;

import androidx.customview.poolingcontainer.PoolingContainerListener;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

final class DisposableHolder {

    private final ArrayList<PoolingContainerListener> disposables = new ArrayList<>();

    public DisposableHolder() {
    }

    public final void dispose() {
        int lastIndex = CollectionsKt.getLastIndex(this.disposables);
        if (-1 < lastIndex) {
            this.disposables.get(lastIndex).onRelease();
            throw null;
        }
    }
}
