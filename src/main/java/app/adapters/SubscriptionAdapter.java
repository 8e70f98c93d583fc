/*
 * Lists subscription offers as a description line and a price line, and reports the clicked
 * Subscription to the adapter's click listener.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solreto.models.Subscription;
import com.vocediferrara.R;

public class SubscriptionAdapter extends ItemListAdapter {

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
		Subscription subscription = (Subscription) getItems().get(position);

		SubscriptionViewHolder holder = (SubscriptionViewHolder) viewHolder;
		holder.bind(subscription);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
		SubscriptionViewHolder holder;
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_subscription, parent, false);
		holder = new SubscriptionViewHolder(view);
		return holder;
	}

	/**
	 * An inner class so that onClick can reach the enclosing adapter's item list and click
	 * listener.
	 */
	private class SubscriptionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private final TextView descriptionView;
		private final TextView priceView;

		public SubscriptionViewHolder(View view) {
			super(view);
			// The whole row is the click target, and the listener is set once per holder rather
			// than on every bind.
			view.setOnClickListener(this);

			descriptionView = view.findViewById(R.id.text_view_description);
			priceView = view.findViewById(R.id.text_view_price);
		}

		public void bind(Subscription subscription) {
			descriptionView.setText(subscription.getDescription());
			// Both texts are overwritten on every bind, so a reused holder never shows the
			// previous subscription's values.
			priceView.setText(subscription.getPrice());
		}

		@Override
		public void onClick(View view) {
			// A click on a holder whose item was just removed, or whose position is still pending
			// a layout pass, reports nothing.
			if (getClickListener() != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
				Object item = getItems().get(getAdapterPosition());
				getClickListener().onItemClick(view, item);
			}
		}
	}
}
