/*
 * Checks the helpers that store values in view tags on a three-level tree. The flag tag keeps the
 * last value set, disposeChildren gives a holder only to direct children, and disposeViewTree
 * covers the whole tree while reusing any holder already present.
 */
package internals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import app.viewtag.ViewTagIds;
import app.viewtag.ViewTagsKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewTagTest {

    @Test
    public void flagAndHoldersLandInTheViewTags() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout parent = new FrameLayout(context);
        FrameLayout child = new FrameLayout(context);
        View grandchild = new View(context);
        parent.addView(child);
        child.addView(grandchild);

        ViewTagsKt.setViewFlag(parent, true);
        ViewTagsKt.setViewFlag(parent, false);
        // The second call replaces the first, so the tag holds FALSE rather than nothing.
        assertEquals(Boolean.FALSE, parent.getTag(ViewTagIds.flagTagId));

        // Only the direct child gets a holder; neither the parent nor the grandchild does.
        ViewTagsKt.disposeChildren(parent);
        Object childHolder = child.getTag(ViewTagIds.disposableTagId);
        assertNotNull(childHolder);
        assertNull(parent.getTag(ViewTagIds.disposableTagId));
        assertNull(grandchild.getTag(ViewTagIds.disposableTagId));

        ViewTagsKt.disposeViewTree(parent);
        assertNotNull(parent.getTag(ViewTagIds.disposableTagId));
        assertNotNull(grandchild.getTag(ViewTagIds.disposableTagId));
        // The child's existing holder is kept, not replaced.
        assertSame(childHolder, child.getTag(ViewTagIds.disposableTagId));
    }
}
