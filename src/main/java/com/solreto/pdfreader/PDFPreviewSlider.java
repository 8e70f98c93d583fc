/*
 * Shows a horizontal strip of page thumbnails that stays in step with a PDFReader. The constructor
 * reads the selectedColor attribute and installs a centring horizontal layout manager. setReader
 * must then be called: it builds the ThumbnailAdapter and registers this view both as the
 * adapter's click listener and as the reader's page-change listener. A thumbnail click asks the
 * reader to go to that page. The reader then reports the page change back, so the strip smoothly
 * scrolls that thumbnail to the centre and moves the highlight.
 */
package com.solreto.pdfreader;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

import com.vocediferrara.R;

public class PDFPreviewSlider extends RecyclerView implements PDFReader.PageChangeListener, ThumbnailAdapter.OnPageClickListener {

  private int             selectedColorRes;
  private PDFReader       reader;
  private ThumbnailAdapter thumbnailAdapter;

  private void setupLayout()
  {
    setLayoutManager(new CenteredLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
    this.setHasFixedSize(true);
    // With no item animator, the two notifyItemChanged calls made on each page change redraw the
    // borders at once instead of cross-fading.
    this.setItemAnimator(null);
  }

  private void readAttributes(final Context context, final AttributeSet attrs)
  {
    final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PDFPreviewSlider, 0, 0);

    try {

      selectedColorRes = a.getResourceId(R.styleable.PDFPreviewSlider_selectedColor, android.R.color.holo_blue_dark);

    } finally {

      // Recycled in finally so the TypedArray is returned even if reading the attribute throws.
      a.recycle();
    }
  }

  public void setReader(PDFReader reader)
  {
    this.reader = reader;

    this.thumbnailAdapter = new ThumbnailAdapter(getContext(), reader);

    // A zero id leaves the adapter's own default colour untouched.
    if (selectedColorRes > 0) {
      this.thumbnailAdapter.setSelectedColor(selectedColorRes);
    }

    this.thumbnailAdapter.setOnPageClickListener(this);

    this.setAdapter(thumbnailAdapter);

    // onPageChanged uses thumbnailAdapter, so this registration must come after the adapter is
    // built.
    this.reader.addPageChangeListener(this);
  }

  @Override
  public void onPageClick(final int page)
  {
    this.reader.goToPage(page);
  }

  @Override
  public void onPageChanged(final int page)
  {
    final RecyclerView.LayoutManager layoutManager = this.getLayoutManager();
    Objects.requireNonNull(layoutManager);
    // Pages arrive one-based and adapter positions are zero-based, so page 5 scrolls to position
    // 4; the state argument is ignored by CenteredLayoutManager.
    layoutManager.smoothScrollToPosition(this, null, page - 1);

    thumbnailAdapter.setCurrentPage(page);
  }

  public PDFPreviewSlider(Context context, AttributeSet attrs)
  {
    super(context, attrs);

    readAttributes(context, attrs);
    setupLayout();
  }

  private static class CenteredLayoutManager extends LinearLayoutManager {

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position)
    {
      final CenteringScroller centeringSmoothScroller = new CenteringScroller(recyclerView.getContext());

      centeringSmoothScroller.setTargetPosition(position);

      startSmoothScroll(centeringSmoothScroller);
    }

    private static class CenteringScroller extends LinearSmoothScroller {

      CenteringScroller(Context context)
      {
        super(context);
      }

      // Offset that puts the centre of the view on the centre of the box
      @Override
      public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference)
      {
        // Example: box 0..1000 and view 100..300 give 500 - 200 = 300, moving the view's centre
        // from 200 to 500.
        return boxStart + (boxEnd - boxStart) / 2 - (viewStart + (viewEnd - viewStart) / 2);
      }

      @Override
      protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics)
      {
        // Multiplying the time per pixel by 1.5 makes every centring scroll take half as long
        // again as the default.
        return super.calculateSpeedPerPixel(displayMetrics) * 1.5f;
      }
    }

    public CenteredLayoutManager(Context context, int orientation, boolean reverseLayout)
    {
      super(context, orientation, reverseLayout);
    }
  }
}
