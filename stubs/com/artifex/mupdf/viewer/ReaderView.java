// Stand-in for MuPDF's viewer widget com.artifex.mupdf.viewer.ReaderView (not served here): shows the
// adapter's view of the displayed page, turns pages on flings and by the move calls. Only the members
// the app calls; the PDF work is done by pdfcore.Document on pdfbox-android.
package com.artifex.mupdf.viewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

/**
 * Only one page view is kept and only horizontal flings act on it; MuPDF's ReaderView also
 * pinch-zooms and pans the page, which this stub lacks.
 */
public class ReaderView extends AdapterView<Adapter> implements GestureDetector.OnGestureListener {
  private static final int FLING_VELOCITY = 500;

  private final GestureDetector mGestureDetector;
  private Adapter mAdapter;
  private int mCurrent;
  private View mChild;

  public ReaderView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // pdfbox-android reads its fonts and glyph lists from the assets
    PDFBoxResourceLoader.init(context);
    mGestureDetector = new GestureDetector(context, this);
  }

  public int getDisplayedViewIndex() {
    return mCurrent;
  }

  public void setDisplayedViewIndex(int i) {
    if (mAdapter != null && 0 <= i && i < mAdapter.getCount()) {
      mCurrent = i;
      onMoveToChild(i);
      resetupChildren();
    }
  }

  public View getDisplayedView() {
    return mChild;
  }

  public void moveToNext() {
    setDisplayedViewIndex(mCurrent + 1);
  }

  public void moveToPrevious() {
    setDisplayedViewIndex(mCurrent - 1);
  }

  /**
   * MuPDF's version first scrolls through a zoomed page that is larger than the screen and turns
   * the page only at its edge; here the page turns at once.
   */
  public void smartMoveForwards() {
    moveToNext();
  }

  public void smartMoveBackwards() {
    moveToPrevious();
  }

  public void refresh() {
    resetupChildren();
  }

  public void resetupChildren() {
    removeAllViewsInLayout();
    mChild = mAdapter == null || mCurrent >= mAdapter.getCount() ? null : mAdapter.getView(mCurrent, mChild, this);
    if (mChild != null) {
      addViewInLayout(mChild, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT), true);
    }
    requestLayout();
    invalidate();
  }

  protected void onMoveToChild(int i) {
  }

  @Override
  public Adapter getAdapter() {
    return mAdapter;
  }

  @Override
  public void setAdapter(Adapter adapter) {
    mAdapter = adapter;
    mCurrent = 0;
    mChild = null;
    resetupChildren();
  }

  @Override
  public View getSelectedView() {
    return mChild;
  }

  @Override
  public void setSelection(int position) {
    setDisplayedViewIndex(position);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    if (mChild != null) {
      mChild.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
    }
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    if (mChild != null) {
      mChild.layout(0, 0, right - left, bottom - top);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    mGestureDetector.onTouchEvent(event);
    return true;
  }

  @Override
  public boolean onDown(MotionEvent e) {
    return true;
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    if (velocityX < -FLING_VELOCITY) {
      moveToNext();
    } else if (velocityX > FLING_VELOCITY) {
      moveToPrevious();
    }
    return true;
  }

  @Override
  public void onShowPress(MotionEvent e) {
  }

  @Override
  public boolean onSingleTapUp(MotionEvent e) {
    return false;
  }

  /**
   * MuPDF's ReaderView pans the zoomed page on scroll; here drags are ignored.
   */
  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    return false;
  }

  @Override
  public void onLongPress(MotionEvent e) {
  }
}
