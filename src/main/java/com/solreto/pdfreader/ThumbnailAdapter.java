package com.solreto.pdfreader;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import com.vocediferrara.R;

import pdfcore.PageThumbnailProvider;

public class ThumbnailAdapter extends RecyclerView.Adapter {

  private final Picasso             imageLoader;
  private final PDFReader           reader;
  private       OnPageClickListener listener;
  /**
   * One-based, matching the pages PDFReader reports.
   */
  private       int                 currentPage = 1;
  private       int                 selectedColorRes;
  private final boolean             largeThumbnails;

  @Override
  public ThumbnailHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
  {
    final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.thumbnail, parent, false);

    return new ThumbnailHolder(view);
  }

  private boolean isTablet(final Context context)
  {
    // Only xlarge screens at the listed densities count;
    // denser ones get the small size.
    boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);

    if (xlarge) {

      DisplayMetrics metrics = new DisplayMetrics();
      // When the screen is xlarge, the context passed in must be an Activity for this cast to
      // succeed.
      Activity       activity = (Activity) context;

      activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

      int densityDpi = metrics.densityDpi;

      return densityDpi == DisplayMetrics.DENSITY_HIGH ||
          densityDpi == DisplayMetrics.DENSITY_MEDIUM ||
          densityDpi == DisplayMetrics.DENSITY_TV ||
          densityDpi == DisplayMetrics.DENSITY_XHIGH;
    }

    return false;
  }

  /**
   * Rebinds both the previous and the new position so only they redraw; e.g. moving from page 3 to
   * 5 rebinds positions 2 and 4.
   */
  public void setCurrentPage(int page)
  {
    notifyItemChanged(currentPage - 1);

    currentPage = page;

    notifyItemChanged(page - 1);
  }

  public void setOnPageClickListener(final OnPageClickListener listener)
  {
    this.listener = listener;
  }

  public void setSelectedColor(final int resId)
  {
    this.selectedColorRes = resId;
  }

  private class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final RoundedImageView image;

    private void bindPage(int index)
    {
      // The selected colour is a resource id resolved through ContextCompat, while the unselected
      // one is a literal black at alpha 100 and is applied directly.
      int colorRes = index == currentPage ? selectedColorRes : Color.argb(100, 0, 0, 0);

      if (index == currentPage) {
        image.setBorderWidth(R.dimen.thumbnail_border_selected);
        image.setBorderColor(ContextCompat.getColor(image.getContext(), colorRes));

      } else {
        image.setBorderWidth(R.dimen.thumbnail_border_normal);
        image.setBorderColor(colorRes);
      }

      // Thumbnails are resized to 140x198 pixels on tablets and 92x130 otherwise.
      final int width  = largeThumbnails ? 140 : 92;
      final int height = largeThumbnails ? 198 : 130;

      // The page number in the key lets the Picasso instance built in the constructor find the
      // page; white is shown until the bitmap arrives.
      imageLoader.load("solreto://" + index)
          .resize(width, height)
          .placeholder(android.R.color.white)
          .into(image);
    }

    ThumbnailHolder(View itemView)
    {
      super(itemView);
      itemView.setOnClickListener(this);
      // The inflated thumbnail layout's root view must itself be a RoundedImageView.
      image = (RoundedImageView) itemView;
    }

    @Override
    public void onClick(View view)
    {
      if (listener != null) {
        // Clicks while getAdapterPosition() reports NO_POSITION are dropped. Otherwise the zero-based position
        // becomes a one-based page.
        if (getAdapterPosition() != RecyclerView.NO_POSITION) {
          listener.onPageClick(getAdapterPosition() + 1);
        }
      }
    }
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, final int index)
  {
    ((ThumbnailHolder) holder).bindPage(index + 1);
  }

  @Override
  public long getItemId(int position)
  {
    return position;
  }

  @Override
  public int getItemCount()
  {
    return reader.getPageCount();
  }

  public ThumbnailAdapter(final Context context, PDFReader reader)
  {
    // Stable ids are valid here because getItemId returns the position and the list is the
    // document's fixed page order.
    setHasStableIds(true);

    this.reader = reader;
    this.imageLoader = new Picasso.Builder(context)
        .addRequestHandler(new PageThumbnailProvider(reader))
        .build();

    this.largeThumbnails = isTablet(context);
  }

  public interface OnPageClickListener {

    void onPageClick(final int page);
  }
}
