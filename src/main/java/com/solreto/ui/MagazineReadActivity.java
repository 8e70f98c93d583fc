/*
 * Displays a downloaded magazine either as one PDF reader or, when it has articles and no product,
 * as three tabs in a ViewPager2: the print reader and two section fragments. A search toolbar in a
 * ViewSwitcher sends queries to the current fragment through SearchableReader, looked up by
 * fragment tag; the single reader is added under tag "f0" so the same lookup works in both modes.
 * A search term from the intent waits in searchTerm until the first reader fragment takes it. The
 * app bar's top margin and hide/show animation only apply on the print tab, and the chosen tab is
 * saved in PreferenceStore.
 */
package com.solreto.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import app.core.MagazineStorage;
import app.core.PreferenceStore;
import app.screens.MagazineSectionFragment;

import com.solreto.models.Magazine;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.vocediferrara.R;

import java.util.Objects;

import reader.SearchableReader;

public class MagazineReadActivity extends AppCompatActivity implements ReaderFragment.ControlsListener {

    /**
     * Page used when the intent has no INITIAL_PAGE extra; newIntent never sets that extra.
     */
    private final int startPage = 1;
    private ViewSwitcher toolbarSwitcher;
    private ViewPager2 pager;
    private EditText searchField;
    private View previousButton;
    private View nextButton;
    /**
     * Pending search term from the intent; read once and then cleared by the pager adapter.
     */
    private String searchTerm;
    private AppBarLayout appBar;
    private Magazine magazine;

    public static Intent newIntent(Context context, Magazine magazine, String searchTerm) {
        Intent intent = new Intent(context, MagazineReadActivity.class);
        intent.putExtra("MAGAZINE", magazine);
        intent.putExtra("SEARCH_TERM", searchTerm);

        return intent;
    }

    /**
     * Builds the print reader over the stored magazine.pdf for this magazine. The preview flag
     * mirrors hasProduct(); the login option is set only when a product exists and is available
     * with login; a null or empty term leaves the search unset.
     */
    private ReaderFragment buildPdfFragment(String searchTerm) {
        var readerBuilder = new ReaderFragment.ReaderFragmentBuilder(magazine.getId(), magazine.getPublicationId())
                .pdfPath(MagazineStorage.magazineFilePath(getApplicationContext(), magazine.getId(), "magazine.pdf"))
                .title(magazine.getName())
                .preview(magazine.hasProduct())
                .initialPage(getIntent().getIntExtra("INITIAL_PAGE", startPage));

        if (magazine.getProduct() != null && magazine.getProduct().isAvailableWithLogin()) {
            readerBuilder.showLogin(Boolean.TRUE);
        }

        if (searchTerm != null && !searchTerm.isEmpty()) {
            readerBuilder.searchTerm(searchTerm);
        }

        return readerBuilder.build();
    }

    /**
     * Runs the listener once after the next layout pass: the wrapper removes itself before calling
     * it. The observer is fetched again inside because a view's observer can be replaced, and
     * removing from a dead one would throw. If the observer is already dead the listener is posted
     * to the view instead.
     */
    public static void whenLaidOut(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        var vto = view.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    var vto = view.getViewTreeObserver();
                    if (vto.isAlive()) {
                        vto.removeOnGlobalLayoutListener(this);
                        listener.onGlobalLayout();
                    }
                }
            });
        } else {
            Objects.requireNonNull(listener);
            view.post(() -> listener.onGlobalLayout());
        }
    }

    /**
     * Returns null when no fragment has that tag or the fragment does not implement
     * SearchableReader; every caller checks for null.
     */
    private SearchableReader currentSearchableReader() {
        try {
            // pager fragments are tagged "f" + position
            return (SearchableReader) getSupportFragmentManager().findFragmentByTag("f" + pager.getCurrentItem());
        } catch (ClassCastException e) {
            return null;
        }
    }

    /**
     * The print tab gets no top margin because its app bar slides away over the page; other tabs
     * are pushed down by the app bar's full height.
     */
    private void updateTopMargin(int position) {
        var params = (ViewGroup.MarginLayoutParams) pager.getLayoutParams();
        params.setMargins(params.leftMargin, position == 0 ? 0 : appBar.getHeight(), params.rightMargin, params.bottomMargin);
    }

    private void hideKeyboard() {
        var inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        }
    }

    private void showFullReader() {
        var readerFragment = buildPdfFragment(searchTerm);
        // Tag "f0" makes the single reader findable by currentSearchableReader.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, readerFragment, "f0").commit();
    }

    private void setupListeners() {
        var searchToolbar = (Toolbar) findViewById(R.id.toolbar_search);
        searchToolbar.setNavigationOnClickListener(this::closeSearch);

        // The hint is a format string with the magazine name as its only argument.
        searchField.setHint(String.format(getString(R.string.search_hint), magazine.getName()));
        searchField.setOnEditorActionListener(this::onSearchEditorAction);
        searchField.setOnKeyListener(this::onSearchKey);

        previousButton.setOnClickListener(this::searchBack);
        nextButton.setOnClickListener(this::searchForward);
    }

    private void setupTabs() {
        var pagerAdapter = new ReaderPagerAdapter(this);

        pager.setAdapter(pagerAdapter);
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setVisibility(View.VISIBLE);

        // autoRefresh and smoothScroll are both false; tab titles come from configureTab.
        new TabLayoutMediator(tabLayout, pager, false, false, MagazineReadActivity::configureTab).attach();

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            // On switching tabs: clear the search, bring the app bar back, rebuild the menu for
            // the new tab, reset the top margin, return to the normal toolbar and remember the
            // tab.
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                var searchableReader = currentSearchableReader();
                if (searchableReader != null) {
                    searchableReader.clear();
                }

                showControls();
                invalidateOptionsMenu();
                updateTopMargin(tab.getPosition());

                if (toolbarSwitcher.getDisplayedChild() != 0) {
                    toolbarSwitcher.setDisplayedChild(0);
                }

                PreferenceStore.setReaderView(MagazineReadActivity.this, tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
        });

        // Restores the last saved tab without animation.
        int selectedPage = PreferenceStore.getReaderView(this);
        pager.setCurrentItem(selectedPage, false);
    }

    private void closeSearch(View v) {
        toolbarSwitcher.setDisplayedChild(0);
        hideKeyboard();
        var searchableReader = currentSearchableReader();
        if (searchableReader != null) {
            searchableReader.clear();
        }
    }

    /**
     * Returning false lets the field's default handling of the action continue as well.
     */
    private boolean onSearchEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            var searchableReader = currentSearchableReader();
            if (searchableReader != null) {
                searchableReader.search(searchField.getText().toString(), SearchableReader.SearchDirection.FORWARD);
            }
            hideKeyboard();
        }

        return false;
    }

    /**
     * Unlike the done action and the arrow buttons, Enter clears earlier results before searching
     * again; only key-down events count, so one press searches once.
     */
    private boolean onSearchKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && keyCode == KeyEvent.KEYCODE_ENTER) {
            var searchableReader = currentSearchableReader();
            if (searchableReader != null) {
                searchableReader.clear();
                searchableReader.search(searchField.getText().toString(), SearchableReader.SearchDirection.FORWARD);
            }

            hideKeyboard();
        }

        return false;
    }

    private void searchBack(View v) {
        var searchableReader = currentSearchableReader();
        if (searchableReader != null) {
            searchableReader.search(searchField.getText().toString(), SearchableReader.SearchDirection.BACK);
        }
        hideKeyboard();
    }

    private void searchForward(View v) {
        var searchableReader = currentSearchableReader();
        if (searchableReader != null) {
            searchableReader.search(searchField.getText().toString(), SearchableReader.SearchDirection.FORWARD);
        }
        hideKeyboard();
    }

    /**
     * Titles positions 0 to 2, the only positions the adapter creates; any other position keeps
     * its default text.
     */
    private static void configureTab(TabLayout.Tab tab, int position) {
        int tabTextId = -1;

        switch (position) {
            case 0:
                tabTextId = R.string.reader_section_print;
                break;
            case 1:
                tabTextId = R.string.reader_section_content;
                break;
            case 2:
                tabTextId = R.string.reader_section_articles;
                break;
            default:
                return;
        }

        tab.setText(tabTextId);
    }

    /**
     * Passed to whenLaidOut because the app bar's height is only known after layout.
     */
    private void restoreTopMargin() {
        updateTopMargin(pager.getCurrentItem());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_magazine_read);

        // Not null-checked here; a missing extra fails on first use a few lines below.
        magazine = (Magazine) getIntent().getSerializableExtra("MAGAZINE");

        pager = findViewById(R.id.pager);
        toolbarSwitcher = findViewById(R.id.view_switcher_toolbar);

        // disable pager swipe
        pager.setUserInputEnabled(false);

        appBar = findViewById(R.id.app_bar_layout);
        searchField = findViewById(R.id.edit_text_search);
        previousButton = findViewById(R.id.button_search_previous);
        nextButton = findViewById(R.id.button_search_next);

        // A term from the intent opens the search toolbar (child 1) with the field already filled.
        String initialSearchTerm = getIntent().getStringExtra("SEARCH_TERM");
        if (initialSearchTerm != null && !initialSearchTerm.isEmpty()) {
            searchField.setText(initialSearchTerm);
            toolbarSwitcher.setDisplayedChild(1);
            // Set before the reader is built: the single reader takes it at once, the pager's
            // first fragment when it is created on a later layout pass.
            searchTerm = initialSearchTerm;
        }

        ReaderMode mode;
        ViewFlipper flipper = findViewById(R.id.view_flipper);

        // The mode ordinal picks the flipper child: TABS 0, FULL 1, so the layout's child order
        // must match.
        if (magazine.hasArticles() && !magazine.hasProduct()) {
            setupTabs();
            mode = ReaderMode.TABS;
        } else {
            showFullReader();
            mode = ReaderMode.FULL;
        }

        flipper.setDisplayedChild(mode.ordinal());

        // Needs magazine and searchField, so it runs after both are set.
        setupListeners();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar supportActionBar = getSupportActionBar();
        Objects.requireNonNull(supportActionBar);
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        getSupportActionBar().setTitle(magazine.getName());

        // The margin depends on the app bar's height, so it waits for the first layout.
        whenLaidOut(appBar, this::restoreTopMargin);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d("MagazineReadActivity", "onCreateOptionsMenu with viewPager " + pager.getCurrentItem());

        int visibility;

        // The print tab gets the reader menu and visible search arrows; other tabs get the search
        // menu with the arrows hidden. The tab listener's invalidateOptionsMenu runs this again
        // after each switch.
        if (pager.getCurrentItem() == 0) {
            getMenuInflater().inflate(R.menu.menu_reader, menu);
            visibility = View.VISIBLE;
        } else {
            getMenuInflater().inflate(R.menu.menu_search, menu);
            visibility = View.GONE;
        }

        previousButton.setVisibility(visibility);
        nextButton.setVisibility(visibility);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.search) {
            toolbarSwitcher.setDisplayedChild(1);
            searchField.requestFocus();
            searchField.setText("");
            showKeyboard();
            return true;
        }

        return false;
    }

    private void showKeyboard() {
        var inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.showSoftInput(searchField, 0);
        }
    }

    @Override
    public void showControls() {
        // Reader callbacks only move the app bar on the print tab; a pager with no adapter, as in
        // full mode, reports 0, so they always apply there.
        if (pager.getCurrentItem() != 0) {
            return;
        }

        appBar.animate().translationY(0.0f).setDuration(300).start();
    }

    @Override
    public void hideControls() {
        if (pager.getCurrentItem() != 0) {
            return;
        }

        // Slides the app bar up by its own height over 300 ms; showControls slides it back to 0.
        appBar.animate().translationY(-appBar.getHeight()).setDuration(300).start();
    }

    private enum ReaderMode {
        TABS,
        FULL
    }

    private class ReaderPagerAdapter extends FragmentStateAdapter {
        public ReaderPagerAdapter(FragmentActivity fa) {
            super(fa);
        }

        /**
         * Positions 1 and 2 create the same section fragment, differing only in the final boolean
         * argument.
         */
        @Override
        public Fragment createFragment(int position) {
            // the pending search term is handed to the first fragment created only
            var term = searchTerm;
            searchTerm = null;

            Log.d("MagazineReadPager", "createFragment(" + position + ")");

            switch (position) {
                case 0:
                    return buildPdfFragment(term);
                case 1:
                    return MagazineSectionFragment.newInstance(magazine.getName(), magazine.getId(), magazine.getPublishedOn(), term, true);
                default:
                    return MagazineSectionFragment.newInstance(magazine.getName(), magazine.getId(), magazine.getPublishedOn(), term, false);
            }
        }

        @Override
        public int getItemCount() {
            // Fixed at three, matching the titles in configureTab.
            return 3;
        }
    }
}
