// Stand-in for the PDF engine's page view (MuPDF viewer; not served here): draws the rendered page
// fitted and centred, the current search hits and the page buttons' icons, and finds the page item
// (pdfcore's page link) under a point. Item and hit coordinates are page points from the top left.
package pdfcore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import com.artifex.mupdf.viewer.SearchTaskResult;

import java.util.ArrayList;

import page.PageItem;

public class PageView extends View {
  private final Document document;
  private final ArrayList annotations;
  private final Paint paint = new Paint();
  private int page;
  private Bitmap bitmap;
  private float scale;
  private float left;
  private float top;

  public PageView(Context context, Document document, ArrayList annotations) {
    super(context);
    this.document = document;
    this.annotations = annotations;
  }

  public Bitmap getBitmap() {
    return bitmap;
  }

  public void setPage(int page) {
    this.page = page;
    releaseBitmap();
    render(getWidth(), getHeight());
    invalidate();
  }

  void releaseBitmap() {
    if (bitmap != null) {
      bitmap.recycle();
      bitmap = null;
    }
  }

  private void render(int width, int height) {
    if (width <= 0 || height <= 0) {
      return;
    }
    PointF size = document.getPageSize(page);
    scale = Math.min(width / size.x, height / size.y);
    left = (width - size.x * scale) / 2;
    top = (height - size.y * scale) / 2;
    bitmap = document.renderPage(page, width, height);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    releaseBitmap();
    render(w, h);
  }

  private boolean isOnPage(PageItem item) {
    return item.getPageNumber() == page + 1;
  }

  /** Page item under the view point, or null. A button is hit within its icon around its point. */
  public PageItem getLinkAt(float x, float y) {
    if (scale == 0) {
      return null;
    }
    float px = (x - left) / scale;
    float py = (y - top) / scale;
    for (Object o : annotations) {
      PageItem item = (PageItem) o;
      if (!isOnPage(item)) {
        continue;
      }
      RectF rect = item.getRect();
      if (rect == null) {
        float half = (item.getImage() != null ? item.getImage().getWidth() : 48) / 2f / scale;
        rect = new RectF(item.getX() - half, item.getY() - half, item.getX() + half, item.getY() + half);
      }
      if (rect.contains(px, py)) {
        return item;
      }
    }
    return null;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (bitmap == null) {
      return;
    }
    canvas.drawBitmap(bitmap, left, top, null);
    canvas.save();
    canvas.translate(left, top);
    canvas.scale(scale, scale);
    SearchTaskResult result = SearchTaskResult.get();
    if (result != null && result.pageNumber == page) {
      paint.setColor(Color.argb(100, 255, 200, 0));
      for (RectF box : result.searchBoxes) {
        canvas.drawRect(box, paint);
      }
    }
    canvas.restore();
    for (Object o : annotations) {
      PageItem item = (PageItem) o;
      if (isOnPage(item) && item.getImage() != null) {
        Bitmap icon = item.getImage();
        paint.setColor(item.getColor());
        float cx = left + item.getX() * scale;
        float cy = top + item.getY() * scale;
        canvas.drawCircle(cx, cy, icon.getWidth() * 0.75f, paint);
        canvas.drawBitmap(icon, cx - icon.getWidth() / 2f, cy - icon.getHeight() / 2f, null);
      }
    }
  }
}
