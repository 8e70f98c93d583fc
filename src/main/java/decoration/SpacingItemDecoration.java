/*
 * An item decoration that turns an item's adapter position into offsets: spacing before every item
 * but the first, plus optional spacing before the first and after the last. The offsets go left
 * and right for a horizontal LinearLayoutManager, and top and bottom otherwise.
 */
package decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts the given spacing between the items of a linear list, along its orientation, and optionally
 * before the first and after the last item.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;
    private final boolean includeStart;
    private final boolean includeEnd;

    public SpacingItemDecoration(int spacing, boolean includeStart, boolean includeEnd) {
        this.spacing = spacing;
        this.includeStart = includeStart;
        this.includeEnd = includeEnd;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // An item being removed or not yet bound has no adapter position, so its offsets stay
        // zero.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        boolean first = position == 0;
        boolean last = position == state.getItemCount() - 1;
        // With spacing 8, includeStart false, includeEnd true and 3 items: item 0 gets 0 and 0,
        // item 1 gets 8 before, and item 2 gets 8 before and 8 after.
        int before = first ? (includeStart ? spacing : 0) : spacing;
        int after = last && includeEnd ? spacing : 0;

        // Any layout manager that is not a LinearLayoutManager gets vertical offsets.
        boolean horizontal = parent.getLayoutManager() instanceof LinearLayoutManager
                && ((LinearLayoutManager) parent.getLayoutManager()).getOrientation() == RecyclerView.HORIZONTAL;
        if (horizontal) {
            outRect.set(before, 0, after, 0);
        } else {
            outRect.set(0, before, 0, after);
        }
    }
}
