/*
 * Shows named groups of publications, each as a title above a horizontal row of covers. Every bind
 * builds a fresh CoverAdapter from the group's scale and publications. The inner adapter's clicks
 * are relayed through the group holder to this adapter's own click listener, so a single listener
 * receives publications from every row.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solreto.models.PublicationGroup;
import com.vocediferrara.R;

import decoration.SpacingItemDecoration;

public class PublicationGroupAdapter extends ItemListAdapter {

	public PublicationGroupAdapter() {
		setHasStableIds(true);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
		PublicationGroup group = (PublicationGroup) getItems().get(position);

		GroupViewHolder holder = (GroupViewHolder) viewHolder;
		holder.bind(group);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
		GroupViewHolder holder;
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_publication_group, parent, false);
		holder = new GroupViewHolder(view);
		return holder;
	}

	private class GroupViewHolder extends RecyclerView.ViewHolder implements OnItemClickListener {

		private final TextView titleView;
		private final RecyclerView recyclerView;

		public GroupViewHolder(View view) {
			super(view);
			titleView = view.findViewById(R.id.title);
			recyclerView = view.findViewById(R.id.recycler_view);
			// The layout manager and spacing decoration are set once per holder here, because bind
			// runs again on each reuse and repeated addItemDecoration calls would stack spacing.
			recyclerView.setLayoutManager(new LinearLayoutManager
					(view.getContext(), RecyclerView.HORIZONTAL, false));
			recyclerView.addItemDecoration(new SpacingItemDecoration(
					view.getResources().getDimensionPixelSize(R.dimen.publications_spacing), true, true));
		}

		public void bind(PublicationGroup group) {
			titleView.setText(group.getName());

			// A new adapter is created on every bind, so the row always reflects the current
			// group's scale and publications.
			ItemListAdapter adapter = new CoverAdapter(group.getScale());
			adapter.setClickListener(this);
			adapter.addItems(group.getPublications());

			recyclerView.setAdapter(adapter);
		}

		@Override
		public void onItemClick(View view, Object item) {
			// Forwards the inner item, a publication, unchanged; the group itself is never
			// reported.
			if (getClickListener() != null) {
				getClickListener().onItemClick(view, item);
			}
		}
	}

}
