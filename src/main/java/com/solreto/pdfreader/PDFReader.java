/*
 * Wraps the mupdf ReaderView to show a PDF that openDocument reads completely into memory from a
 * content URI. The loaded bytes become a Document, which a PageAdapter then renders. Public page
 * numbers are one-based, while the underlying view index is zero-based. goToPage and
 * getCurrentPage convert between the two, and onMoveToChild reports each move to the registered
 * listeners as a one-based page. Text search reuses one SearchTask per document; closeDocument
 * releases the adapter, destroys the document and drops that task. Taps hit page links first, then
 * the left or right edge zones, which turn pages.
 */
package com.solreto.pdfreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Adapter;

import com.artifex.mupdf.viewer.ReaderView;
import com.artifex.mupdf.viewer.SearchTask;
import com.artifex.mupdf.viewer.SearchTaskResult;

import java.util.Objects;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import pdfcore.Document;
import pdfcore.PageAdapter;
import page.PageItem;
import pdfcore.PageView;

public class PDFReader extends ReaderView implements GestureDetector.OnDoubleTapListener {

  public enum Direction {
    FORWARD, BACKWARD
  }

  private final ArrayList<PageChangeListener> pageChangeListeners = new ArrayList<>();
  public  Document        document;
  private SearchTask      searchTask;
  private OnTapListener   tapListener;
  /**
   * Width in pixels of the left and right tap zones that turn pages, set once in the constructor.
   */
  private int             edgeWidth;

  public interface OnTapListener {

    boolean onDoubleTapHit(PageItem link);

    boolean onBlankTap();

    boolean onSingleTapHit(PageItem link);
  }

  public interface PageChangeListener {

    void onPageChanged(int currentPage);
  }

  private void initEdgeWidth()
  {
    DisplayMetrics dm = new DisplayMetrics();
    WindowManager wm  = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    wm.getDefaultDisplay().getMetrics(dm);

    // Roughly one inch of screen, held between 100 pixels and a fifth of the screen width; e.g.
    // xdpi 320 on a 1080-pixel screen gives 320, capped to 216.
    edgeWidth = (int) dm.xdpi;

    if (edgeWidth < 100) {
      edgeWidth = 100;
    }

    if (edgeWidth > dm.widthPixels / 5) {
      edgeWidth = dm.widthPixels / 5;
    }
  }

  /**
   * Copies the whole stream into a byte array in 16 KB chunks; any exception, or running out of
   * memory, is logged and yields null.
   */
  private Document loadDocument(final String docLocation)
  {
    Document doc  = null;
    InputStream is = null;

    try {
      is = getContext().getContentResolver().openInputStream(Uri.parse(docLocation));

      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte[] b = new byte[16 * 1024];
      int    n;

      // A null stream from openInputStream throws here and is handled by the generic catch, so
      // loadDocument returns null.
      while ((n = Objects.requireNonNull(is).read(b, 0, b.length)) != -1) {
        bos.write(b, 0, n);
      }

      bos.flush();
      final byte[] data = bos.toByteArray();
      is.close();
      doc = new Document(data, "application/pdf");

    } catch (OutOfMemoryError e) {
      Log.d("ERROR", "Out of memory during buffer reading");
      return null;

    } catch (Exception e) {
      Log.d("ERROR", ("Exception reading from stream: " + e));
      return null;

    } finally {
      try {
        if (is != null) {
          is.close();
        }
      } catch (IOException ignored) {
      }
    }

    return doc;
  }

  public void addPageChangeListener(final PDFReader.PageChangeListener listener)
  {
    pageChangeListeners.add(listener);
  }

  public void close()
  {
    // Clears the search highlight and redraws; the document and adapter stay open.
    SearchTaskResult.set(null);
    refresh();
  }

  public Bitmap renderPage(int index, int width, int height)
  {
    return document.renderPage(index, width, height);
  }

  public void goToPage(int index)
  {
    if (document == null) {
      return;
    }

    // Takes a one-based page; a page past the end is clamped, so page 15 in a 12-page document
    // shows view index 11.
    if (index < 0) {
      index = 1;

    } else if (index > document.countPages()) {
      index = document.countPages();
    }

    // Moves only when a different page is requested.
    if (getDisplayedViewIndex() != index - 1) {
      setDisplayedViewIndex(index - 1);
    }
  }

  public void closeDocument()
  {
    // The adapter is released before the document it renders from is destroyed.
    if (getAdapter() != null && getAdapter() instanceof PageAdapter) {
      ((PageAdapter) getAdapter()).release();
    }

    if (document != null) {
      document.destroy();
      document = null;
    }

    // The search task reads the document it was built with, so the next search builds a new one.
    searchTask = null;

    SearchTaskResult.set(null);
  }

  public void stopSearch()
  {
    if (searchTask != null) {
      searchTask.stop();
    }
  }

  public boolean openDocument(final String docLocation, final ArrayList annotations)
  {
    // A failed load leaves document null, so page count and goToPage then act as if no document
    // were open.
    document = loadDocument(docLocation);

    if (document != null) {

      final PageAdapter adapter = new PageAdapter(getContext(), document);

      adapter.setAnnotations(annotations);

      // Goes through the overriding setAdapter, which releases any previous PageAdapter.
      setAdapter(adapter);

      return true;
    }

    Log.d("ERROR", "CORE IS NULL");

    return false;
  }

  public void search(final String text, final Direction direction)
  {
    // Built on the first search of a document and reused afterwards.
    if (searchTask == null) {

      searchTask = new SearchTask(getContext(), document) {

        @Override
        protected void onTextFound(final SearchTaskResult result)
        {
          SearchTaskResult.set(result);
          // The result's pageNumber is used directly as a zero-based view index; resetupChildren
          // rebuilds the page views so the new hit is drawn.
          PDFReader.this.setDisplayedViewIndex(result.pageNumber);
          PDFReader.this.resetupChildren();
        }
      };
    }

    // Passes the current view index and the page of the previous hit (-1 when there is none) so
    // the task can continue from the last match in the chosen direction.
    final int        increment  = direction == Direction.FORWARD ? 1 : -1;
    int              startIndex = getDisplayedViewIndex();
    SearchTaskResult cur        = SearchTaskResult.get();
    int              current    = cur != null ? cur.pageNumber : -1;

    searchTask.go(text, increment, startIndex, current);

    refresh();
  }

  @Override
  protected void onMoveToChild(int index)
  {
    super.onMoveToChild(index);

    for (PageChangeListener listener : pageChangeListeners) {
      // Converts the zero-based view index to a page number, so index 0 is reported as page 1.
      listener.onPageChanged(index + 1);
    }
  }

  public PDFReader(final Context context, final AttributeSet attrs)
  {
    super(context, attrs);

    initEdgeWidth();
  }

  public int getCurrentPage()
  {
    return getDisplayedViewIndex() + 1;
  }

  public int getPageCount()
  {
    // Zero when no document is loaded, which gives the thumbnail strip no items.
    return document == null ? 0 : document.countPages();
  }

  @Override
  public boolean onDoubleTap(MotionEvent event)
  {
    final PageView pv = (PageView) getDisplayedView();

    if (pv == null) {
      return false;
    }

    PageItem link = pv.getLinkAt(event.getX(), event.getY());

    // Double taps that miss a link, or arrive with no listener set, are left unhandled.
    if (link != null && tapListener != null) {
      return tapListener.onDoubleTapHit(link);
    }

    return false;
  }

  @Override
  public boolean onDoubleTapEvent(MotionEvent e)
  {
    return false;
  }

  @Override
  public boolean onSingleTapConfirmed(MotionEvent event)
  {
    PageView pv = (PageView) getDisplayedView();

    if (pv == null) {
      return false;
    }

    PageItem link = pv.getLinkAt(event.getX(), event.getY());

    // The listener is only asked when a link was hit; false sends the tap on to the edge and
    // blank-tap handling.
    boolean handled = link != null && tapListener != null && tapListener.onSingleTapHit(link);

    if (!handled) {

      // Taps within edgeWidth of the left or right side go to smartMoveBackwards or smartMoveForwards. Only taps in the middle
      // reach onBlankTap.
      if (event.getX() < edgeWidth) {

        super.smartMoveBackwards();

      } else if (event.getX() > super.getWidth() - edgeWidth) {

        super.smartMoveForwards();

      } else if (tapListener != null) {

        tapListener.onBlankTap();
      }
    }

    return false;
  }

  @Override
  public boolean onSingleTapUp(MotionEvent e)
  {
    return false;
  }

  @Override
  public void setAdapter(Adapter adapter)
  {
    // Only a replaced PageAdapter is released; setting the same adapter again keeps it alive.
    if (getAdapter() != null && adapter != getAdapter()) {

      if (getAdapter() instanceof PageAdapter) {
        ((PageAdapter) getAdapter()).release();
      }
    }

    super.setAdapter(adapter);
  }

  public void setOnTapListener(final OnTapListener listener)
  {
    tapListener = listener;
  }
}
