/*
 * Lays out a grid whose column count is the space across the scroll axis divided by a target
 * column width. The count is computed in onLayoutChildren only while a flag set by setColumnWidth
 * is raised, so later size changes alone do not recompute it.
 */
package com.solreto.widget;

import android.content.Context;
import android.util.TypedValue;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GridAutoFitLayoutManager extends GridLayoutManager {
    private int columnWidth;
    private boolean needsRecalculation = true;

    public GridAutoFitLayoutManager(Context context, int columnWidth) {
        // Starts with one span until the first layout with a known size sets the real count.
        super(context, 1);
        setColumnWidth(resolveColumnWidth(context, columnWidth));
    }

    private int resolveColumnWidth(Context context, int columnWidth) {
        // Zero or negative widths fall back to 48 dp converted to pixels for the current display.
        if (columnWidth <= 0) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, context.getResources().getDisplayMetrics());
        }
        return columnWidth;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth();
        int height = getHeight();
        // Until the view has a nonzero size the flag stays set, so the next layout tries again.
        if (needsRecalculation && columnWidth > 0 && width > 0 && height > 0) {
            // Span count is the available space across the scroll axis divided by the column width
            setSpanCount(Math.max(1, (getOrientation() == VERTICAL ? width - getPaddingRight() - getPaddingLeft() : height - getPaddingTop() - getPaddingBottom()) / columnWidth));
            needsRecalculation = false;
        }
        super.onLayoutChildren(recycler, state);
    }

    public void setColumnWidth(int newColumnWidth) {
        // Non-positive or unchanged widths are ignored, so only a real change triggers
        // recalculation.
        if (newColumnWidth > 0 && newColumnWidth != columnWidth) {
            columnWidth = newColumnWidth;
            needsRecalculation = true;
        }
    }
}
