/*
 * Shows Publication covers as clickable cards, with each image loaded by Picasso from the
 * publication's URL. The scale passed to the constructor is applied to every card when its holder
 * is created, not on each bind. A click reports the publication at the holder's current position
 * to the adapter's click listener.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.solreto.models.Publication;
import com.solreto.widget.CoverCardView;
import com.vocediferrara.R;

import com.squareup.picasso.Picasso;

public class CoverAdapter extends ItemListAdapter {

	/**
	 * The only constructor overwrites this value. Each CoverViewHolder reads it, which is why the
	 * holder is an inner, non-static class.
	 */
	private float scale = 1f;

	public CoverAdapter(float scale) {
		setHasStableIds(true);
		this.scale = scale;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
		Publication publication = (Publication) getItems().get(position);

		CoverViewHolder holder = (CoverViewHolder) viewHolder;
		holder.bind(publication);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
		CoverViewHolder holder;
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_publication, parent, false);
		holder = new CoverViewHolder(view);
		return holder;
	}

	private class CoverViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private final ImageView image;

		public CoverViewHolder(View view) {
			super(view);
			view.setOnClickListener(this);
			// Assumes the root of the publication layout is a CoverCardView; any other root type
			// makes this cast throw.
			CoverCardView cardView = (CoverCardView) view;
			cardView.setScale(scale);
			image = view.findViewById(R.id.image_view);
		}

		private void bind(Publication publication) {
			Picasso imageLoader = new Picasso.Builder(image.getContext()).build();
			// The placeholder shows while the image loads, and the error drawable replaces it if
			// the load fails.
			imageLoader.load(publication.getImageUrl())
					.placeholder(R.drawable.placeholder)
					.error(R.drawable.error)
					.into(image);
		}

		@Override
		public void onClick(View view) {
			if (getClickListener() != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
				Object item = getItems().get(getAdapterPosition());
				getClickListener().onItemClick(view, item);
			}
		}
	}
}
