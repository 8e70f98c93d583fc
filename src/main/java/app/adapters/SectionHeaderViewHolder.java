/*
 * Holds one title view for a section header row; bind puts the given name into it.
 */
package app.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vocediferrara.R;

public class SectionHeaderViewHolder extends RecyclerView.ViewHolder {

	private final TextView titleView;

	public SectionHeaderViewHolder(View view) {
		super(view);
		titleView = view.findViewById(R.id.text_view_title);
	}

	public void bind(String sectionName) {
		titleView.setText(sectionName);
	}
}
