/*
 * Lists text-article sections by name with a pluralised count of their articles, and reports the
 * clicked section to the adapter's click listener.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solreto.models.TextArticleSection;
import com.vocediferrara.R;

public class TextArticleSectionAdapter extends ItemListAdapter {

	public TextArticleSectionAdapter() {
		setHasStableIds(true);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
		TextArticleSection section = (TextArticleSection) getItems().get(position);

		TextArticleSectionViewHolder holder = (TextArticleSectionViewHolder) viewHolder;
		holder.bind(section);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
		TextArticleSectionViewHolder holder;
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_text_article_section, parent, false);
		holder = new TextArticleSectionViewHolder(view);
		return holder;
	}

	/**
	 * An inner class so that onClick can read the enclosing adapter's current items and click
	 * listener.
	 */
	private class TextArticleSectionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private final TextView titleView;
		private final TextView subtitleView;

		public TextArticleSectionViewHolder(View view) {
			super(view);
			view.setOnClickListener(this);

			titleView = view.findViewById(R.id.text_view_title);
			subtitleView = view.findViewById(R.id.text_view_subtitle);
		}

		public void bind(TextArticleSection textArticleSection) {
			titleView.setText(textArticleSection.getName());
			// The article count selects the plural form and also fills its format. For example, 1
			// picks the singular form, and 12 picks the plural form showing 12.
			subtitleView.setText(subtitleView.getContext().getResources().
				getQuantityString(R.plurals.articles_amount, textArticleSection.getArticleCount(),
					textArticleSection.getArticleCount()));
		}

		@Override
		public void onClick(View view) {
			// The position is checked at click time, because the item may have been removed or
			// moved since this holder was bound.
			if (getClickListener() != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
				Object item = getItems().get(getAdapterPosition());
				getClickListener().onItemClick(view, item);
			}
		}
	}
}
