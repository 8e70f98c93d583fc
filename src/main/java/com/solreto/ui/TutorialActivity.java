/*
 * Shows a swipeable intro built from three parallel resource arrays of titles, descriptions and
 * icons, with a circle indicator under the pager. A flipper beneath the pager swaps the indicator
 * for a done button on the last page. Tapping done records in PreferenceStore that the tutorial
 * was shown and closes the screen.
 */
package com.solreto.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.core.PreferenceStore;
import app.views.IntroCard;

import me.relex.circleindicator.CircleIndicator;
import com.vocediferrara.R;

import java.util.Objects;

public class TutorialActivity extends AppCompatActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    /**
     * The ordinals are child indexes of the navigation flipper, with the indicator first and the
     * button second.
     */
    private enum IntroView {
        INDICATOR, BUTTON
    }

    private ViewFlipper navigationFlipper;
    private ViewPager viewPager;

    public static Intent createIntent(Context context) {
        return new Intent(context, TutorialActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        navigationFlipper = findViewById(R.id.view_flipper_navigation);
        CircleIndicator circleIndicator = findViewById(R.id.circle_indicator);
        viewPager = findViewById(R.id.view_pager_intro);
        findViewById(R.id.intro_done).setOnClickListener(this);

        IntroPagerAdapter adapter = new IntroPagerAdapter();
        viewPager.setAdapter(adapter);
        circleIndicator.setViewPager(viewPager);
        viewPager.addOnPageChangeListener(this);

        // ViewPager does not report the starting page to its listener, so the first page is
        // applied by hand; with a single page this shows the done button at once.
        onPageSelected(0);
    }

    private void finishIntro() {
        // The flag is written before finishing, and only the done button leads here.
        PreferenceStore.setTutorialShown(this);

        finish();
    }

    //Click
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.intro_done) {
            finishIntro();
        }
    }

    //Pager
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        //EMPTY
    }

    @Override
    public void onPageSelected(int position) {
        int pageCount = Objects.requireNonNull(viewPager.getAdapter()).getCount();
        boolean isEnd = position == pageCount - 1;

        // Switches only when reaching the last page or when the button is showing. With three
        // pages, selecting page 2 shows the button and going back to page 1 restores the
        // indicator, while moves between earlier pages leave the flipper alone.
        if (isEnd || navigationFlipper.getDisplayedChild() != IntroView.INDICATOR.ordinal()) {
            navigationFlipper.setDisplayedChild((isEnd ? IntroView.BUTTON : IntroView.INDICATOR).ordinal());
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        //EMPTY
    }

    private class IntroPagerAdapter extends PagerAdapter {

        private final TypedArray titles;
        private final TypedArray descriptions;
        private final TypedArray icons;

        IntroPagerAdapter() {
            this.titles = getResources().obtainTypedArray(R.array.tutorial_titles);
            this.descriptions = getResources().obtainTypedArray(R.array.tutorial_descriptions);
            this.icons = getResources().obtainTypedArray(R.array.tutorial_icons);
        }

        @Override
        public int getCount() {
            // The page count comes from titles alone, so the description and icon arrays need at
            // least as many entries.
            return titles.length();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            IntroCard view = new IntroCard(getApplicationContext());
            view.setTitle(titles.getString(position));
            view.setDescription(descriptions.getString(position));
            // A missing icon entry yields resource id 0.
            view.setImage(icons.getResourceId(position, 0));

            container.addView(view);
            // The view itself is the page key, which is why isViewFromObject compares by identity.
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

}
