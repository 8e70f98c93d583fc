/*
 * Lists search results. Each row shows a Picasso-loaded image, a title, the publish time relative
 * to now and a pluralised count line. Clicking a row reports the SearchResult at the holder's
 * current position to the adapter's click listener.
 */
package app.adapters;

import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solreto.models.SearchResult;
import com.vocediferrara.R;

import com.squareup.picasso.Picasso;

public class SearchAdapter extends ItemListAdapter {

	public SearchAdapter() {
		setHasStableIds(true);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
		SearchResult result = (SearchResult) getItems().get(position);

		SearchViewHolder holder = (SearchViewHolder) viewHolder;
		holder.bind(result);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
		SearchViewHolder holder;
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search, parent, false);
		holder = new SearchViewHolder(view);
		return holder;
	}

	/**
	 * An inner class so that onClick can reach the enclosing adapter's item list and click
	 * listener.
	 */
	private class SearchViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private final ImageView image;
		private final TextView nameView;
		private final TextView infoView;
		private final TextView descriptionView;

		public SearchViewHolder(View view) {
			super(view);
			view.setOnClickListener(this);

			image = view.findViewById(R.id.image_view);
			nameView = view.findViewById(R.id.text_view_name);
			infoView = view.findViewById(R.id.text_view_info);
			descriptionView = view.findViewById(R.id.text_view_description);
		}

		public void bind(SearchResult result) {
			Picasso imageLoader = new Picasso.Builder(image.getContext()).build();
			imageLoader
					.load(result.getImageUrl())
					.into(image);

			nameView.setText(result.getTitle());

			// getPublishedAt must be non-null. Its millisecond time is formatted relative to the
			// current time, so a result published two hours ago reads like "2 hours ago".
			String dateRelative = DateUtils.getRelativeTimeSpanString(result.getPublishedAt().getTime()).toString();
			infoView.setText(dateRelative);

			// The count is passed twice, once to choose the plural form and once as its format
			// argument. For example, 1 selects the singular form and fills it with 1.
			descriptionView.setText(descriptionView.getContext().getResources()
					.getQuantityString(R.plurals.search_item_result, result.getCount(), result.getCount()));
		}

		@Override
		public void onClick(View view) {
			// The item is read from the list at the current position, not from the bound result,
			// so the click reports whatever sits there now.
			if (getClickListener() != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
				Object item = getItems().get(getAdapterPosition());
				getClickListener().onItemClick(view, item);
			}
		}
	}
}
