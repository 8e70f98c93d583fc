/*
 * Lists the articles of one magazine section passed in the launching intent and opens a tapped
 * article. createIntent packs the magazine id, name, publication date and section as extras.
 * onCreate reads them back, titles the toolbar with the section name and fills an ArticleAdapter
 * built with the publication date. Each tap is reported to analytics with the magazine name and id
 * before the article screen starts.
 */
package com.solreto.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.AnalyticsFactory;

import app.adapters.ArticleAdapter;
import app.adapters.OnItemClickListener;
import app.screens.ArticleIntents;

import com.solreto.models.TextArticle;
import com.solreto.models.TextArticleSection;
import com.vocediferrara.R;

import java.util.Objects;

import java.util.Date;

public class TextArticlesListActivity extends AppCompatActivity implements OnItemClickListener {

    private RecyclerView recyclerView;
    private ArticleAdapter adapter;
    private Date publishedOn;

    /**
     * The name and id are kept only for the analytics call in onItemClick.
     */
    private String magazineName;
    private int magazineId;

    /**
     * The section and date are read back with getSerializableExtra, so both must remain
     * Serializable for the intent to carry them.
     */
    public static Intent createIntent(
            Context context, int magazineId, String magazineName, Date publishedOn, TextArticleSection section
    ) {
        Intent nextIntent = new Intent(context, TextArticlesListActivity.class);
        nextIntent.putExtra("MAGAZINE_ID", magazineId);
        nextIntent.putExtra("MAGAZINE_NAME", magazineName);
        nextIntent.putExtra("PUBLISHED_ON", publishedOn);
        nextIntent.putExtra("SECTION", section);
        return nextIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_articles_list);

        // The section is required: requireNonNull below throws if the extra is missing, while a
        // missing MAGAZINE_ID falls back to -1.
        TextArticleSection section = (TextArticleSection) getIntent().getSerializableExtra("SECTION");
        magazineId = getIntent().getIntExtra("MAGAZINE_ID", -1);
        publishedOn = (Date) getIntent().getSerializableExtra("PUBLISHED_ON");
        magazineName = getIntent().getStringExtra("MAGAZINE_NAME");

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(Objects.requireNonNull(section).getName());

        recyclerView = findViewById(R.id.recycler_view);
        // The adapter receives the publication date at construction, before its items and the
        // click listener are set.
        adapter = new ArticleAdapter(publishedOn);
        adapter.setClickListener(this);
        adapter.addItems(section.getArticles());

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onItemClick(View view, Object data) {
        // Taps on anything other than a TextArticle are ignored.
        if (data instanceof TextArticle) {
            TextArticle article = (TextArticle) data;
            Intent nextIntent = ArticleIntents.createIntent(this, article);
            AnalyticsFactory.create(this).trackArticle(magazineName, magazineId, article);

            startActivity(nextIntent);
        }
    }
}
