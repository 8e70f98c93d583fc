/*
 * Lists a magazine's sections, passed in through the intent, and returns the one the user taps to
 * the calling activity as a SECTION extra with RESULT_OK. Opening the list and choosing a section
 * are both reported to analytics with the magazine's name and id.
 */
package com.solreto.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.AnalyticsFactory;

import app.adapters.ItemListAdapter;
import app.adapters.OnItemClickListener;
import app.adapters.SectionAdapter;

import com.solreto.models.Section;
import com.vocediferrara.R;

import java.util.Objects;

import java.util.ArrayList;

public class SectionsActivity extends AppCompatActivity implements OnItemClickListener {
    private RecyclerView recyclerView;
    private int magazineId;
    private String magazineName;

    /**
     * The list is stored as a Serializable extra, so Section must be serializable for onCreate to
     * read it back.
     */
    public static Intent createIntent(Context context, int magazineId, String magazineName, ArrayList<Section> sections) {
        Intent intent = new Intent(context, SectionsActivity.class);
        intent.putExtra("SECTIONS", sections);
        intent.putExtra("MAGAZINE_ID", magazineId);
        intent.putExtra("MAGAZINE_NAME", magazineName);
        return intent;
    }

    @Override
    public void onItemClick(View view, Object item) {
        if (item instanceof Section) {
            Section section = (Section) item;
            Intent intent = new Intent();
            intent.putExtra("SECTION", section);
            // The result is set before finish so the caller receives it; the tracking call in
            // between does not change it.
            setResult(Activity.RESULT_OK, intent);
            AnalyticsFactory.create(this).trackMagazineIndexClick(magazineName, magazineId, section.getName());
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sections);

        setSupportActionBar(findViewById(R.id.toolbar));
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);

        // An unchecked cast of the extra written by createIntent; magazineId falls back to -1 when
        // its extra is missing.
        ArrayList<Section> sections = (ArrayList<Section>) getIntent().getSerializableExtra("SECTIONS");
        magazineName = getIntent().getStringExtra("MAGAZINE_NAME");
        magazineId = getIntent().getIntExtra("MAGAZINE_ID", -1);

        recyclerView = findViewById(R.id.recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        ItemListAdapter adapter = new SectionAdapter();

        adapter.setClickListener(this);

        recyclerView.setAdapter(adapter);

        adapter.addItems(sections);

        // Recorded on every creation of the activity, including recreation after a configuration
        // change.
        AnalyticsFactory.create(this).trackMagazineIndex(magazineName, magazineId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Closing through home sets no result, so the caller gets RESULT_CANCELED and no section.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
