/*
 * Lists StringItem entries, optionally wrapping each text in a string resource that is then parsed
 * as HTML. Wrapping stays off until setMessageResId supplies an id. That id should be set before
 * rows bind, because rows already on screen keep their text until they are bound again.
 */
package app.adapters;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solreto.models.Identifiable;
import com.vocediferrara.R;

import java.io.Serializable;

public class StringAdapter extends ItemListAdapter {

	/**
	 * -1 means no wrapper resource; any value above -1 switches bind to the formatted HTML path.
	 */
	int messageResId = -1;

	public void setMessageResId(int messageResId) {
		this.messageResId = messageResId;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		StringItem item = (StringItem) getItems().get(position);

		StringViewHolder holder = (StringViewHolder) viewHolder;
		holder.bind(item);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_string, parent, false);
		return new StringViewHolder(view);
	}

	private class StringViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private final TextView titleView;

		public StringViewHolder(View view) {
			super(view);
			view.setOnClickListener(this);

			titleView = view.findViewById(R.id.text_view_title);
		}

		public void bind(StringItem stringItem) {
			if (messageResId > -1) {
				Context context = titleView.getContext();
				// The item text is substituted into the resource's format argument, and the result
				// is parsed as HTML so markup in it becomes styled spans.
				String text = context.getString(messageResId, stringItem.toString());
				Spanned spanned = Html.fromHtml(text);
				titleView.setText(spanned);
			} else {
				// Without a wrapper, the raw text is shown as is, with no HTML parsing.
				titleView.setText(stringItem.toString());
			}
		}

		@Override
		public void onClick(View view) {
			if (getClickListener() != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
				Object item = getItems().get(getAdapterPosition());
				getClickListener().onItemClick(view, item);
			}
		}
	}

	/**
	 * An id and text pair used as a list item. toString returns the raw text, which is what bind
	 * displays or substitutes into the format.
	 */
	public static class StringItem implements Identifiable, Serializable {

		final int id;
		public final String text;

		public StringItem(int id, String text) {
			this.id = id;
			this.text = text;
		}

		@Override
		public int getId() {
			// Supplies the id required by Identifiable.
			return id;
		}

		@Override
		public String toString() {
			return text;
		}
	}
}
