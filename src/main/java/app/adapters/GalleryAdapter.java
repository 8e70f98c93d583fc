/*
 * Shows a grid or list of images, one per Button.Item, each loaded from the item's URL with a
 * placeholder while it loads. Tapping anywhere on a row hands the view and its item to the click
 * listener inherited from ItemListAdapter.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.solreto.models.Button;
import com.vocediferrara.R;

import com.squareup.picasso.Picasso;

public class GalleryAdapter extends ItemListAdapter {

    public GalleryAdapter() {
        super();
        // ItemListAdapter.getItemId casts each item to Identifiable, so the Button.Item entries
        // must implement it for stable ids to work.
        this.setHasStableIds(true);
    }

    @Override
    public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery_image, parent, false);
        return new GalleryViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Button.Item item = (Button.Item) this.getItems().get(position);
        ((GalleryViewHolder) holder).bind(item);
    }

    private class GalleryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView imageView;

        public GalleryViewHolder(View v) {
            super(v);
            // The listener is on the row's root view, so a tap anywhere on the image row counts.
            v.setOnClickListener(this);
            this.imageView = v.findViewById(R.id.image_view);
        }

        private void bind(Button.Item item) {
            new Picasso.Builder(this.imageView.getContext())
                    .build()
                    .load(item.getUrl())
                    .placeholder(R.drawable.placeholder)
                    .into(this.imageView);
        }

        @Override
        public void onClick(View v) {
            // Nothing happens without a click listener; a holder with no adapter position is also
            // ignored so the list is never indexed at -1.
            if (GalleryAdapter.this.getClickListener() != null) {
                if (this.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                final Object item = GalleryAdapter.this.getItems().get(this.getAdapterPosition());
                GalleryAdapter.this.getClickListener().onItemClick(v, item);
            }
        }
    }
}
