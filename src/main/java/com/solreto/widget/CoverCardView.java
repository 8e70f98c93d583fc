/*
 * Measures the card at a fixed width-to-height ratio, then scales both sides by an adjustable
 * factor and measures again at exact sizes.
 */
package com.solreto.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

public class CoverCardView extends CardView {
    private float scale = 1.0f;

    public CoverCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int initialWidth = getMeasuredWidth();
        // Height follows the content width at a 0.7 width/height ratio, plus vertical padding
        int initialHeight = (int) ((getMeasuredWidth() - getPaddingLeft() - getPaddingRight()) / 0.7f) + getPaddingTop() + getPaddingBottom();
        int width = (int) (initialWidth * scale);
        int height = (int) (initialHeight * scale);
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /**
     * The new factor is only read in onMeasure, so it applies from the next measure pass.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }
}
