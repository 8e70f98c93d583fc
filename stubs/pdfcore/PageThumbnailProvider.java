// Stand-in for the PDF engine's page image provider (not served here): a Picasso RequestHandler that
// renders the one-based page of a "solreto://<page>" request through the reader at the asked size.
package pdfcore;

import com.solreto.pdfreader.PDFReader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

public class PageThumbnailProvider extends RequestHandler {
  private final PDFReader reader;

  public PageThumbnailProvider(PDFReader reader) {
    this.reader = reader;
  }

  @Override
  public boolean canHandleRequest(Request data) {
    return "solreto".equals(data.uri.getScheme());
  }

  @Override
  public Result load(Request request, int networkPolicy) {
    int page = Integer.parseInt(request.uri.getHost());
    return new Result(reader.renderPage(page - 1, request.targetWidth, request.targetHeight), Picasso.LoadedFrom.DISK);
  }
}
