/*
 * Shows the magazines saved on the device in a grid and lets the user open or delete them.
 * onViewCreated sets up the toolbar, adapter and grid once. refreshList rebuilds the list from
 * MagazineStorage on every resume and after each confirmed delete. The adapter reports taps
 * through onReadClick and onDeleteClick, and a ViewFlipper switches between the grid and an
 * empty-state notification.
 */
package app.screens;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.solreto.models.Download;
import com.solreto.ui.PrepareMagazineActivity;
import com.solreto.widget.GridAutoFitLayoutManager;
import com.solreto.widget.NotificationView;
import com.vocediferrara.R;

import app.adapters.DownloadAdapter;
import app.core.MagazineStorage;

import analytics.AnalyticsFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class DownloadsFragment extends Fragment implements DownloadAdapter.DownloadActionListener {

    /**
     * Ordinals are used as ViewFlipper child indexes, so MAIN must stay first and NOTIFICATION
     * second to match the child order in the layout's flipper.
     */
    private enum ViewState {
        MAIN,
        NOTIFICATION
    }

    private ViewFlipper viewFlipper;
    private RecyclerView recyclerView;
    private DownloadAdapter downloadsAdapter;
    private NotificationView notificationView;

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.ic_logo_header);
        toolbar.inflateMenu(R.menu.menu_main);
        toolbar.setOnMenuItemClickListener(this::onToolbarItemSelected);

        viewFlipper = view.findViewById(R.id.view_flipper);
        recyclerView = view.findViewById(R.id.recycler_view);
        notificationView = view.findViewById(R.id.notification_view);

        // init downloads view
        downloadsAdapter = new DownloadAdapter();
        downloadsAdapter.setListener(this);

        // The downloads_width dimension, read in pixels, is the column width handed to the
        // auto-fit grid.
        GridAutoFitLayoutManager gridLayoutManager = new GridAutoFitLayoutManager(getContext(), requireActivity().getResources().getDimensionPixelSize(R.dimen.downloads_width));
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(downloadsAdapter);
    }

    /**
     * Menu clicks are passed to the host activity, and returning true marks every item as handled
     * here.
     */
    private boolean onToolbarItemSelected(MenuItem item) {
        requireActivity().onOptionsItemSelected(item);
        return true;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_downloads, container, false);
    }

    /**
     * The list is reloaded on each resume rather than once in onViewCreated, so the grid is
     * rebuilt from storage whenever the screen comes back to the foreground.
     */
    @Override public void onResume() {
        super.onResume();

        refreshList(); // updates magazines list

        // track event
        AnalyticsFactory.create(requireContext()).trackDownloads();
    }

    @Override public void onReadClick(int magazineId) {
        startActivity(PrepareMagazineActivity.newIntent(getActivity(), magazineId));
    }

    /**
     * Nothing is deleted until the positive button is pressed. The negative button has no listener
     * and only closes the dialog.
     */
    @Override public void onDeleteClick(int magazineId) {
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.downloads_delete_confirmation_title)
                .setMessage(R.string.downloads_delete_confirmation_description)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> onDeleteConfirmed(magazineId, dialog, which))
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * After the magazine is removed from storage, the whole list is reloaded so that filtering,
     * sorting and the empty-state check all see the new contents.
     */
    private void onDeleteConfirmed(int magazineId, DialogInterface dialog, int which) {
        MagazineStorage.deleteMagazine(requireContext(), magazineId);
        refreshList();
    }

    private void refreshList() {
        ArrayList<Download> downloads = MagazineStorage.loadAllDownloads(requireContext());

        // remove products
        for (Iterator<Download> iterator = downloads.iterator(); iterator.hasNext();) {
            Download download = iterator.next();
            if (download.hasProduct()) {
                iterator.remove();
            }
        }

        // Sorting uses Download's own compareTo, so the display order is whatever that ordering
        // defines.
        Collections.sort(downloads);
        downloadsAdapter.setItems(downloads);

        // The check reads the adapter after setItems. For example, three stored downloads that all
        // have a product leave zero items, so the empty notification is shown.
        if (downloadsAdapter.getItemCount() == 0) {
            notificationView.setTitle(R.string.downloads_empty_title);
            notificationView.setDescription(R.string.downloads_empty_description);
            notificationView.setIcon(R.drawable.ic_notification_magazine_empty);

            viewFlipper.setDisplayedChild(ViewState.NOTIFICATION.ordinal());
        } else {
            viewFlipper.setDisplayedChild(ViewState.MAIN.ordinal());
        }
    }
}
