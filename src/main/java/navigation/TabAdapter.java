package navigation;

import androidx.fragment.app.Fragment;

/**
 * Supplies the fragment and the fragment tag of each tab position for TabController.
 */
public interface TabAdapter {
    int getCount();

    Fragment getItem(int position);

    String getTag(int position);
}
