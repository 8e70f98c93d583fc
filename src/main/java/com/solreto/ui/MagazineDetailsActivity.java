/*
 * Shows a preview of one magazine passed in the intent and lets the user open it for reading.
 * onCreate reads the magazine extra, records a preview event and fills the cover, title, date and
 * description through bindMagazine. Only the id is kept afterwards; the read button hands it to
 * PrepareMagazineActivity and closes this screen.
 */
package com.solreto.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import analytics.AnalyticsFactory;

import com.solreto.models.Magazine;
import com.vocediferrara.R;

import java.util.Objects;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import com.squareup.picasso.Picasso;

public class MagazineDetailsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Boxed so it can be null before onCreate sets it; openReader does nothing while it is null.
     */
    private Integer magazineId;
    private ImageView coverView;
    private TextView titleView;
    private TextView publishedView;
    private TextView descriptionView;

    /**
     * onCreate reads this back with getSerializableExtra under the same "MAGAZINE" key, so the two
     * must stay in step.
     */
    public static Intent newIntent(Context context, Magazine magazine) {
        Intent intent = new Intent(context, MagazineDetailsActivity.class);
        intent.putExtra("MAGAZINE", magazine);

        return intent;
    }

    private void openReader() {
        if (magazineId == null) {
            return;
        }

        // Finishing here means back from the reader path does not return to this preview.
        startActivity(PrepareMagazineActivity.newIntent(this, magazineId));
        finish();
    }

    private void bindMagazine(Magazine magazine) {
        titleView.setText(magazine.getName());

        // A null or empty description gets placeholder text, set in italic on top of the view's
        // current typeface.
        if (magazine.getDescription() != null && !magazine.getDescription().isEmpty()) {
            descriptionView.setText(magazine.getDescription());
        } else {
            descriptionView.setText(R.string.magazine_details_no_description);
            descriptionView.setTypeface(descriptionView.getTypeface(), Typeface.ITALIC);
        }

        // Builds its own Picasso instance from the cover view's context and loads the image URL
        // straight into the cover.
        new Picasso.Builder(coverView.getContext())
                .build()
                .load(magazine.getImageUrl())
                .into(coverView);

        // The date pattern comes from a string resource, so each translation can set its own
        // layout and literal text; month and day names follow the device's default locale.
        DateFormat publishedDateFormat = new SimpleDateFormat(
                getString(R.string.magazine_details_published_on),
                Locale.getDefault()
        );
        publishedView.setText(publishedDateFormat.format(magazine.getPublishedOn()));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.button_read) {
            openReader();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_magazine_details);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar supportActionBar = getSupportActionBar();
        Objects.requireNonNull(supportActionBar);
        supportActionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        coverView = findViewById(R.id.image_view_cover);
        titleView = findViewById(R.id.text_view_title);
        publishedView = findViewById(R.id.text_view_published_on);
        descriptionView = findViewById(R.id.text_view_description);

        View readButton = findViewById(R.id.button_read);
        readButton.setOnClickListener(this);

        Magazine magazine = (Magazine) getIntent().getSerializableExtra("MAGAZINE");
        // Without the extra the screen fails immediately instead of showing empty views.
        Objects.requireNonNull(magazine);
        magazineId = magazine.getId();

        // The preview is tracked before the views are filled, once per creation of the activity.
        AnalyticsFactory.create(this).trackMagazinePreview(magazine);

        bindMagazine(magazine);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
