/*
 * Offers a two-step archive picker for one publication. Opened without a YEAR extra, it lists
 * years from the publication's archive start year up to the current year, newest first, and a tap
 * relaunches this activity with that year. Opened with a year, it lists that year's months, and a
 * tap opens ArchiveActivity for the year and month index. The year field doubles as the mode
 * switch, with -1 meaning no year has been chosen.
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

import app.adapters.OnItemClickListener;
import app.adapters.StringAdapter;

import com.solreto.models.Publication;
import com.vocediferrara.R;

import java.util.Objects;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;

public class StartArchiveActivity extends AppCompatActivity implements OnItemClickListener {

    /**
     * Holds -1 when the intent has no YEAR extra; any larger value selects month mode.
     */
    int year;
    Publication publication;

    /**
     * Entry point for the year list; createYearIntent adds the chosen year to get the month list.
     */
    public static Intent createIntent(Context context, Publication publication) {
        Intent intent = new Intent(context, StartArchiveActivity.class);
        intent.putExtra("PUBLICATION", publication);
        return intent;
    }

    public static Intent createYearIntent(Context context, Publication publication, int year) {
        Intent intent = new Intent(context, StartArchiveActivity.class);
        intent.putExtra("PUBLICATION", publication);
        intent.putExtra("YEAR", year);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_archive);

        this.year = getIntent().getIntExtra("YEAR", -1);
        this.publication = (Publication) getIntent().getSerializableExtra("PUBLICATION");

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(year > -1 ? getString(R.string.start_archive_select_month, year)
                : getString(R.string.start_archive_select_year));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setHasFixedSize(true);

        StringAdapter adapter = new StringAdapter();
        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);

        if (year > -1) {
            Calendar calendar = Calendar.getInstance();
            int currentYear = calendar.get(Calendar.YEAR);
            int loopStart = 0;
            // Calendar months are zero-based, and getMaximum(MONTH) is 11 for a Gregorian
            // calendar, so past years list indexes 0 to 11. The current year stops at the current
            // month, so month index 3 yields four items.
            int loopEnd = currentYear == year ? calendar.get(Calendar.MONTH)
                    : calendar.getMaximum(Calendar.MONTH);

            ArrayList months = new ArrayList(loopEnd - loopStart + 1);
            for (int i = loopStart; i <= loopEnd; i++) {
                // Month names come from the default locale, and the item id is the zero-based
                // index passed on to ArchiveActivity.
                months.add(new StringAdapter.StringItem(i, DateFormatSymbols.getInstance().getMonths()[i]));
            }
            adapter.setMessageResId(R.string.start_archive_prefix_month);
            adapter.addItems(months);
        } else {
            // The archive start year must not exceed the current year, because a negative capacity
            // makes the ArrayList constructor throw.
            int loopStart = publication.getArchiveStartYear();
            int loopEnd = Calendar.getInstance().get(Calendar.YEAR);

            ArrayList years = new ArrayList(loopEnd - loopStart + 1);
            // Counts down so the newest year comes first; with a start year two below the current
            // one, the list holds three years.
            for (int i = loopEnd; i >= loopStart; i--) {
                years.add(new StringAdapter.StringItem(i, Integer.toString(i)));
            }
            adapter.setMessageResId(R.string.start_archive_prefix_year);
            adapter.addItems(years);
            // The archive view is tracked only when the year list opens, not on the month step.
            AnalyticsFactory.create(this).trackArchive(publication);
        }

    }

    @Override
    public void onItemClick(View view, Object data) {
        // Both modes feed the StringItem id into the next intent: a year in year mode and a month
        // index in month mode.
        if (data instanceof StringAdapter.StringItem) {
            StringAdapter.StringItem item = (StringAdapter.StringItem) data;
            startActivity(
                    year > -1 ? ArchiveActivity.newIntent(this, publication, year, item.getId())
                            : StartArchiveActivity.createYearIntent(this, publication, item.getId())
            );
        }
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
}
