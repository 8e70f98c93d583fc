/*
 * Displays a full-screen, swipeable pager of images with optional captions, opened at a given
 * position in a list received through the intent. Each page is inflated on demand by
 * GalleryPagerAdapter, which loads the image URL with Picasso into a zoomable PhotoView and
 * removes the page view when the pager discards it. The page change callbacks have empty bodies.
 */
package com.solreto.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.solreto.models.Gallery;
import com.solreto.widget.ZoomableViewPager;
import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.picasso.Picasso;
import com.vocediferrara.R;

import java.util.ArrayList;
import java.util.Objects;

public class GallerySliderActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_gallery_slider);

    // Setup toolbar
    setSupportActionBar(findViewById(R.id.toolbar));
    Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);

    // Set custom empty title
    setTitle(" ");

    ArrayList items = (ArrayList) getIntent().getSerializableExtra("ITEMS");
    // Defaults to the first page when no INDEX extra is present.
    int index = getIntent().getIntExtra("INDEX", 0);

    ZoomableViewPager viewPager = findViewById(R.id.view_pager);
    // Elements are cast to Gallery in instantiateItem, so every list entry must be a Gallery.
    GalleryPagerAdapter adapter = new GalleryPagerAdapter(this, items);
    viewPager.setAdapter(adapter);
    // Called after setAdapter so the pager has pages to move to.
    viewPager.setCurrentItem(index);
  }

  @Override
  public boolean onOptionsItemSelected(@NonNull MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  // ---------------------------------------------
  // OnPageChangeListener
  // ---------------------------------------------
  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    // Do none
  }

  @Override
  public void onPageSelected(int position) {
    // Do none
  }

  @Override
  public void onPageScrollStateChanged(int state) {
    // Do none
  }

  // ---------------------------------------------
  // Adapter
  // ---------------------------------------------
  private static class GalleryPagerAdapter extends PagerAdapter {

    private LayoutInflater inflater;
    /**
     * The activity's list; getCount reads its size each time the pager asks.
     */
    private ArrayList items;

    public GalleryPagerAdapter(Context context, ArrayList items) {
      this.items = items;
      this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
      return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      // instantiateItem returns the page view itself as its key, so an identity check is enough to
      // match a view to its page.
      return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // Inflated with attachToRoot false and added to the container by hand below, as PagerAdapter
      // expects instantiateItem to do before returning the key.
      View itemView = inflater.inflate(R.layout.item_gallery_slider, container, false);

      // The image view has zoom switched on and is filled by a Picasso instance built from its
      // context for this page, with the placeholder drawable shown until the URL loads.
      PhotoView imageView = itemView.findViewById(R.id.image_view);
      TextView descriptionTextView = itemView.findViewById(R.id.text_view_description);

      // Enable zoom
      imageView.setZoomable(true);

      // Load image with placeholder
      new Picasso.Builder(imageView.getContext())
        .build().load(((Gallery) items.get(position)).getUrl())
        .placeholder(R.drawable.placeholder)
        .into(imageView);

      // Check empty description
      if (((Gallery) items.get(position)).getDescription() != null && !((Gallery) items.get(position)).getDescription().isEmpty()) {
        // Reached only for a non-null, non-empty description; otherwise the text view keeps the
        // visibility set in the layout.
        descriptionTextView.setVisibility(View.VISIBLE);
        descriptionTextView.setText(((Gallery) items.get(position)).getDescription());
      }

      container.addView(itemView);
      return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      // The key is the view returned by instantiateItem, so it can be removed from the container
      // directly.
      container.removeView((View) object);
    }
  }

  // ---------------------------------------------
  // Public
  // ---------------------------------------------
  public static Intent createIntent(Context context, ArrayList items, int index) {
    Intent intent = new Intent(context, GallerySliderActivity.class);
    intent.putExtra("ITEMS", items);
    intent.putExtra("INDEX", index);
    return intent;
  }
}
