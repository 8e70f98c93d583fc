/*
 * A fragment that shows a toolbar with back, forward, home, share and reload menu items and a
 * progress bar, updated through the WebPageListener callbacks. onViewCreated inflates the menu,
 * caches the items and starts with the bar visible and every item except home disabled. After
 * that, showLoading and updateButtons switch the items and the bar. Both callbacks use the cached
 * fields, so they must not arrive before onViewCreated.
 */
package com.solreto.widget;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.vocediferrara.R;

import webview.WebPageListener;

import java.util.Objects;

public class WebViewToolbar extends Fragment implements WebPageListener {
    /**
     * These menu items are cached in findMenuItems and stay null until onViewCreated has run.
     */
    private MenuItem backItem;
    private MenuItem forwardItem;
    private MenuItem homeItem;
    private MenuItem reloadItem;
    private MenuItem shareItem;
    private ProgressBar progressBar;

    private void findMenuItems(Menu menu) {
        this.backItem = menu.findItem(R.id.arrow_back);
        this.forwardItem = menu.findItem(R.id.arrow_forward);
        this.homeItem = menu.findItem(R.id.home);
        this.shareItem = menu.findItem(R.id.share);
        this.reloadItem = menu.findItem(R.id.reload);
        // Home is left untouched, so it is the only item enabled before the first updateButtons
        // call.
        setItemEnabled(false, this.shareItem);
        setItemEnabled(false, this.reloadItem);
        setItemEnabled(false, this.backItem);
        setItemEnabled(false, this.forwardItem);
    }

    /**
     * A disabled item is greyed by dimming its icon to alpha 130 out of 255, not by hiding it; an
     * item without an icon makes requireNonNull throw.
     */
    private void setItemEnabled(boolean enabled, MenuItem item) {
        if (enabled) {
            item.setEnabled(true);
            Drawable icon = item.getIcon();
            Objects.requireNonNull(icon);
            icon.setAlpha(255);
            return;
        }
        item.setEnabled(false);
        Drawable icon = item.getIcon();
        Objects.requireNonNull(icon);
        icon.setAlpha(130);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached to the container here; the fragment manager attaches the
        // returned view.
        return inflater.inflate(R.layout.fragment_home_toolbar, container, false);
    }

    @Override
    public void updateButtons(boolean canGoBack, boolean canGoForward) {
        // Share and reload are always enabled again, while back and forward follow the history
        // flags passed in.
        setItemEnabled(true, this.shareItem);
        setItemEnabled(canGoBack, this.backItem);
        setItemEnabled(canGoForward, this.forwardItem);
        setItemEnabled(true, this.reloadItem);
        // GONE hides the bar and frees its space.
        this.progressBar.setVisibility(View.GONE);
    }

    @Override
    public void showLoading() {
        // Share and reload stay disabled until the next updateButtons.
        this.progressBar.setVisibility(View.VISIBLE);
        setItemEnabled(false, this.shareItem);
        setItemEnabled(false, this.reloadItem);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.fragment_home_toolbar);
        toolbar.setLogo(R.drawable.ic_logo_header);
        // The menu has to be inflated before findMenuItems, which looks the items up by id.
        toolbar.inflateMenu(R.menu.menu_home);
        findMenuItems(toolbar.getMenu());
        this.progressBar = view.findViewById(R.id.web_view_toolbar_progress_bar);
        // The bar starts visible, so it stays visible until the first updateButtons call hides it.
        this.progressBar.setVisibility(View.VISIBLE);
    }
}
