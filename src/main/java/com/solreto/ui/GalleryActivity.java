/*
 * Shows a list of items passed in the intent as a three-column grid, and opens
 * GallerySliderActivity at the tapped item's position when an entry is clicked. The same list is
 * handed on to the slider, so the position comes from its indexOf.
 */
package com.solreto.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.GalleryAdapter;
import app.adapters.OnItemClickListener;

import com.solreto.models.Button;
import com.vocediferrara.R;

import java.util.ArrayList;
import java.util.Objects;

public class GalleryActivity extends AppCompatActivity implements OnItemClickListener {

  private RecyclerView recyclerView;
  private GalleryAdapter adapter;

  /**
   * Raw list read from the ITEMS extra; it is also passed to the slider, so its order defines the
   * slider's page positions.
   */
  private ArrayList items;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_gallery);

    // Setup toolbar
    setSupportActionBar(findViewById(R.id.toolbar));
    Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);

    recyclerView = findViewById(R.id.recycler_view);

    // Get items
    items = (ArrayList) getIntent().getSerializableExtra("ITEMS");

    GridLayoutManager layoutManager = new GridLayoutManager(this, 3);

    adapter = new GalleryAdapter();
    adapter.setClickListener(this);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setAdapter(adapter);
    recyclerView.setHasFixedSize(true);
    recyclerView.setItemAnimator(null);

    adapter.addItems(items);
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
  // Item Click Listener
  // ---------------------------------------------
  @Override
  public void onItemClick(View v, Object model) {
    // With a missing or empty list, clicks do nothing.
    if (items == null || items.size() == 0)
      return;

    // Only Button.Item models open the slider; clicks on any other model type are ignored.
    if (!(model instanceof Button.Item))
      return;

    // Can show gallery slider
    startActivity(GallerySliderActivity.createIntent(this, items, items.indexOf(model)));
  }

  // ---------------------------------------------
  // Public
  // ---------------------------------------------
  public static Intent createIntent(Context context, ArrayList items) {
    Intent intent = new Intent(context, GalleryActivity.class);
    // ArrayList is Serializable, so this is the serializable putExtra read back with
    // getSerializableExtra; its elements must be serializable as well.
    intent.putExtra("ITEMS", items);
    return intent;
  }
}
