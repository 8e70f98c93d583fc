// Stand-in for the PDF engine's page adapter (MuPDF viewer; not served here): one PageView per page
// of the document, with the page items (buttons, article areas) drawn and hit on it.
package pdfcore;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class PageAdapter extends BaseAdapter {
  private final Context context;
  private final Document document;
  private final ArrayList<PageView> views = new ArrayList<>();
  private ArrayList annotations = new ArrayList();

  public PageAdapter(Context context, Document document) {
    this.context = context;
    this.document = document;
  }

  public void setAnnotations(ArrayList annotations) {
    this.annotations = annotations;
  }

  /** Frees the rendered pages of this adapter. */
  public void release() {
    for (PageView view : views) {
      view.releaseBitmap();
    }
    views.clear();
  }

  @Override
  public int getCount() {
    return document.countPages();
  }

  @Override
  public Object getItem(int position) {
    return position;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    PageView view;
    if (convertView instanceof PageView) {
      view = (PageView) convertView;
    } else {
      view = new PageView(context, document, annotations);
      views.add(view);
    }
    view.setPage(position);
    return view;
  }
}
