/*
 * Web page screen for the homepage URL from resources, with a toolbar whose menu drives the page
 * navigation inherited from WebViewFragment. newInstance packs the URL and two flags as arguments;
 * onViewCreated wires the toolbar menu and registers a child WebViewToolbar as the page listener.
 */
package app.screens;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.solreto.widget.WebViewToolbar;
import com.vocediferrara.R;

import analytics.AnalyticsFactory;

public class HomeFragment extends WebViewFragment {

    /**
     * Maps each known menu id to an inherited page action and returns true; any other id goes to
     * the superclass's onOptionsItemSelected.
     */
    private boolean handleMenuItem(MenuItem menuItem) {
        int itemId = menuItem.getItemId();

        if (itemId == R.id.reload) {
            reloadPage();
            return true;
        } else if (itemId == R.id.arrow_back) {
            goBack();
            return true;
        } else if (itemId == R.id.arrow_forward) {
            goForward();
            return true;
        } else if (itemId == R.id.home) {
            // Home loads the same resource URL that newInstance starts with.
            loadUrl(requireContext().getString(R.string.homepage_url));
            return true;
        } else if (itemId == R.id.share) {
            shareUrl();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    public static HomeFragment newInstance(Context context) {
        Bundle arguments = new Bundle();

        arguments.putString("URL", context.getString(R.string.homepage_url));
        arguments.putBoolean("CLEAR_COOKIES", false);
        arguments.putBoolean("INTERNAL", true);

        HomeFragment fragment = new HomeFragment();

        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsFactory.create(requireContext()).trackHomepage();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Superclass setup runs before this class adds the toolbar listener and page listener.
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.fragment_home_toolbar);

        toolbar.setOnMenuItemClickListener(this::handleMenuItem);

        // The WebViewToolbar is looked up among child fragments by its container id in
        // fragment_home; a null result passes through the cast unchanged.
        setPageListener((WebViewToolbar) getChildFragmentManager().findFragmentById(R.id.homepage_toolbar));
    }
}
