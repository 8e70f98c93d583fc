package app.viewtag;

import androidx.appcompat.app.e0_2;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

/**
 * One instance is kept per view as a tag by ViewTagsKt.
 */
final class DisposableHolder {

    private final ArrayList disposables = new ArrayList();

    public DisposableHolder() {
    }

    public final void dispose() {
        int lastIndex = CollectionsKt.getLastIndex(this.disposables);
        if (-1 < lastIndex) {
            e0_2.a(this.disposables.get(lastIndex));
            throw null;
        }
    }
}
