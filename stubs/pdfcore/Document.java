// Stand-in for the PDF engine's document (MuPDF core; not served here): opens the PDF with the served
// pdfbox-android, counts pages, renders a page to a Bitmap and finds text on a page.
package pdfcore;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.rendering.PDFRenderer;
import com.tom_roush.pdfbox.text.PDFTextStripper;
import com.tom_roush.pdfbox.text.TextPosition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Document {
  private final PDDocument document;

  public Document(byte[] buffer, String magic) throws IOException {
    document = PDDocument.load(buffer);
  }

  public synchronized int countPages() {
    return document.getNumberOfPages();
  }

  /** Page size in points. */
  public synchronized PointF getPageSize(int index) {
    PDRectangle box = document.getPage(index).getMediaBox();
    return new PointF(box.getWidth(), box.getHeight());
  }

  /** Renders the zero-based page to fit width x height. */
  public synchronized Bitmap renderPage(int index, int width, int height) {
    PointF size = getPageSize(index);
    float scale = Math.min(width / size.x, height / size.y);
    try {
      return new PDFRenderer(document).renderImage(index, scale);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Boxes, in page points from the top left, of every case-insensitive hit of text on the page. */
  public synchronized RectF[] searchPage(int index, String text) {
    final String needle = text.toLowerCase(Locale.ROOT);
    final ArrayList<RectF> hits = new ArrayList<>();
    try {
      PDFTextStripper stripper = new PDFTextStripper() {
        @Override
        protected void writeString(String line, List<TextPosition> positions) {
          String lower = line.toLowerCase(Locale.ROOT);
          for (int at = lower.indexOf(needle); at >= 0 && !needle.isEmpty(); at = lower.indexOf(needle, at + 1)) {
            RectF box = null;
            for (int i = at; i < at + needle.length() && i < positions.size(); i++) {
              TextPosition p = positions.get(i);
              RectF r = new RectF(p.getXDirAdj(), p.getYDirAdj() - p.getHeightDir(), p.getXDirAdj() + p.getWidthDirAdj(), p.getYDirAdj());
              if (box == null) {
                box = r;
              } else {
                box.union(r);
              }
            }
            if (box != null) {
              hits.add(box);
            }
          }
        }
      };
      stripper.setStartPage(index + 1);
      stripper.setEndPage(index + 1);
      stripper.getText(document);
    } catch (IOException e) {
      return new RectF[0];
    }
    return hits.toArray(new RectF[0]);
  }

  public synchronized void destroy() {
    try {
      document.close();
    } catch (IOException e) {
      // closing a read-only document
    }
  }
}
