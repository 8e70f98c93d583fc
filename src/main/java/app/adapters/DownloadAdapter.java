/*
 * Shows downloaded magazines in a RecyclerView list, one row per Download, with cover image, name,
 * description and an info line giving the relative download time and the on-disk size. Rows are
 * created from the item_download layout and filled by the holder's bind. Taps on a row's read or
 * delete button are turned into the item's id and passed to the single DownloadActionListener, if
 * one is set. The item list, stable ids and item count come from ItemListAdapter.
 */
package app.adapters;

import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solreto.models.Download;
import com.vocediferrara.R;

import java.util.ArrayList;

import com.squareup.picasso.Picasso;
import app.core.MagazineStorage;

public class DownloadAdapter extends ItemListAdapter {

    /**
     * Callbacks receive the download's id rather than its position, so they stay valid if the list
     * changes before they run.
     */
    public interface DownloadActionListener {
        void onDeleteClick(int downloadId);

        void onReadClick(int downloadId);
    }

    private DownloadActionListener listener;

    public DownloadAdapter() {
        super();
        // Stable ids come from ItemListAdapter.getItemId, which casts each item to Identifiable,
        // so every Download placed in the list must implement it.
        this.setHasStableIds(true);
    }

    public void setListener(DownloadActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The list is expected to hold only Download objects; any other type fails this cast.
        final Download item = (Download) this.getItems().get(position);
        ((DownloadViewHolder) holder).bind(item);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_download, parent, false);
        return new DownloadViewHolder(v);
    }

    private class DownloadViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView imageView;
        private final TextView nameView;
        private final TextView descriptionView;
        private final TextView infoView;
        private final View deleteButton;
        private final View readButton;

        public DownloadViewHolder(View v) {
            super(v);

            this.imageView = v.findViewById(R.id.image_view);
            this.nameView = v.findViewById(R.id.text_view_name);
            this.descriptionView = v.findViewById(R.id.text_view_description);
            this.infoView = v.findViewById(R.id.text_view_info);
            this.deleteButton = v.findViewById(R.id.button_delete);
            this.deleteButton.setOnClickListener(this);
            this.readButton = v.findViewById(R.id.button_read);
            this.readButton.setOnClickListener(this);
        }

        // Formats a byte count with decimal (SI) unit prefixes.
        private String formatSize(long size) {
            if (size < 1000)
                return size + " B";
            // The exponent picks the unit; for example 1,500,000 bytes gives log ratio about 2.07,
            // so exp is 2, the suffix is 'M' and the result is "1.5 MB".
            int exp = (int) (Math.log(size) / Math.log(1000));
            // exp is at least 1 here because sizes under 1000 returned above, so index 0 maps to
            // 'k'.
            char suffix = "kMGTPE".charAt(exp - 1);
            // String.format without a Locale uses the default locale, so the decimal separator
            // follows the device settings.
            return String.format("%.1f %sB", size / Math.pow(1000, exp), suffix);
        }

        public void bind(Download item) {
            new Picasso.Builder(this.imageView.getContext()).build().load(item.getImageUrl()).into(this.imageView);
            this.nameView.setText(item.getName());
            this.descriptionView.setText(item.getDescription());
            final ArrayList parts = new ArrayList<>();
            // Without a download time only the size is shown.
            if (item.getDownloadedAt() != null) {
                parts.add(DateUtils.getRelativeTimeSpanString(item.getDownloadedAt().getTime()).toString());
            }
            // The size is measured from the magazine's storage directory, looked up by item id,
            // every time the row is bound.
            parts.add(formatSize(MagazineStorage.directorySize(MagazineStorage.magazineDir(this.infoView.getContext(), item.getId()))));
            // With both parts present the text reads like "3 hours ago - 1.5 MB".
            this.infoView.setText(TextUtils.join(" - ", parts));
        }

        @Override
        public void onClick(View v) {
            // A holder can be clicked while its row is being removed or before layout; NO_POSITION
            // would otherwise index the list at -1.
            if (this.getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }

            // The adapter position maps straight to the list index because this adapter adds no
            // extra rows.
            final Download item = (Download) DownloadAdapter.this.getItems().get(this.getAdapterPosition());
            // Both buttons share this handler and are told apart by view id; with no listener set
            // the click is ignored.
            switch (v.getId()) {
                case R.id.button_read:
                    if (DownloadAdapter.this.listener != null) {
                        DownloadAdapter.this.listener.onReadClick(item.getId());
                    }
                    break;
                case R.id.button_delete:
                    if (DownloadAdapter.this.listener != null) {
                        DownloadAdapter.this.listener.onDeleteClick(item.getId());
                    }
                    break;
            }
        }
    }

}
