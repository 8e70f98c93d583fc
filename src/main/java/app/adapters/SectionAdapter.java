/*
 * Lists sections by name together with their page span, and reports the clicked Section to the
 * adapter's click listener.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solreto.models.Section;
import com.vocediferrara.R;

import java.util.Locale;

public class SectionAdapter extends ItemListAdapter {

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
		Section section = (Section) getItems().get(position);

		SectionViewHolder holder = (SectionViewHolder) viewHolder;
		holder.bind(section);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
		SectionViewHolder holder;
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_section, parent, false);
		holder = new SectionViewHolder(view);
		return holder;
	}

	private class SectionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private final TextView titleView;
		private final TextView pageView;

		public SectionViewHolder(View view) {
			super(view);
			// The whole row is the click target, and the listener is set once per holder rather
			// than on every bind.
			view.setOnClickListener(this);

			titleView = view.findViewById(R.id.text_view_title);
			pageView = view.findViewById(R.id.text_view_page);
		}

		public void bind(Section section) {
			titleView.setText(section.getName());

			// With Locale.ENGLISH, %d prints ASCII digits whatever the device locale. For example,
			// pages 3 to 7 show "3 - 7".
			pageView.setText(String.format(Locale.ENGLISH, "%d - %d", section.getFromPage(), section.getToPage()));
		}

		@Override
		public void onClick(View view) {
			// A click after the item has been removed, or before its position is laid out, reports
			// nothing.
			if (getClickListener() != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
				Object item = getItems().get(getAdapterPosition());
				getClickListener().onItemClick(view, item);
			}
		}
	}
}
