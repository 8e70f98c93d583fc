package navigation;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Shows one fragment per tab in a container. Each tab's fragment is created once through the
 * adapter and found again by its tag; the other tabs' fragments are hidden, not destroyed.
 */
public class TabController {

    private static final String STATE_CURRENT_TAB = "tab_controller_current_tab";

    private final FragmentManager fragmentManager;
    private final TabAdapter adapter;
    private final int containerId;
    private int currentTab = -1;

    public TabController(FragmentManager fragmentManager, TabAdapter adapter, int containerId) {
        this.fragmentManager = fragmentManager;
        this.adapter = adapter;
        this.containerId = containerId;
    }

    public void setCurrentTab(int position) {
        switchTab(position, false);
    }

    /**
     * Shows the tab at position. With recreate its fragment is replaced by a new one from the
     * adapter, which starts again at the top.
     */
    public void switchTab(int position, boolean recreate) {
        if (position == currentTab && !recreate) {
            return;
        }
        String tag = adapter.getTag(position);
        Fragment current = getCurrentFragment();
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (fragment != null && recreate) {
            transaction.remove(fragment);
            fragment = null;
        }
        if (current != null && position != currentTab) {
            transaction.hide(current);
        }
        if (fragment == null) {
            transaction.add(containerId, adapter.getItem(position), tag);
        } else {
            transaction.show(fragment);
        }
        transaction.commitNow();
        currentTab = position;
    }

    public Fragment getCurrentFragment() {
        if (currentTab < 0) {
            return null;
        }
        return fragmentManager.findFragmentByTag(adapter.getTag(currentTab));
    }

    public void saveInstanceState(Bundle outState) {
        outState.putInt(STATE_CURRENT_TAB, currentTab);
    }

    public void restoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            currentTab = savedInstanceState.getInt(STATE_CURRENT_TAB, -1);
        }
    }
}
