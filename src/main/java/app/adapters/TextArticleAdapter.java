/*
 * Shows articles grouped under section headers in a single list. setItems takes sections and
 * flattens them into each section followed by its articles, so every position indexes the
 * flattened list. getItemViewType tells headers from articles by class, and onCreateViewHolder
 * builds either a header holder or the shared article holder. Article holders receive this adapter
 * and the date used in their subtitles.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.solreto.models.Identifiable;
import com.solreto.models.TextArticle;
import com.solreto.models.TextArticleSection;
import com.vocediferrara.R;

import java.util.ArrayList;
import java.util.Date;

public class TextArticleAdapter extends ItemListAdapter {

	final Date date;

	private enum ItemType {
		SECTION, ARTICLE
	}

	public TextArticleAdapter(Date date) {
		this.date = date;
		setHasStableIds(true);
	}

	/**
	 * Example: section A with articles a1 and a2, and section B with none, give [A, a1, a2, B].
	 * Any element that is not a TextArticleSection fails the cast.
	 */
	private ArrayList flattenSections(ArrayList items) {
		ArrayList allSectionsAndArticles = new ArrayList();
		for (Object o : items) {
			TextArticleSection s = (TextArticleSection) o;
			allSectionsAndArticles.add(s);
			allSectionsAndArticles.addAll(s.getArticles());
		}
		return allSectionsAndArticles;
	}

	@Override
	public void setItems(ArrayList allItems) {
		super.setItems(flattenSections(allItems));
	}

	@Override
	public int getItemViewType(int position) {
		// Enum ordinals serve as view types, so SECTION is 0 and ARTICLE is 1. onCreateViewHolder
		// compares against the same ordinals.
		return (getItems().get(position) instanceof TextArticleSection ? ItemType.SECTION : ItemType.ARTICLE).ordinal();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		Identifiable item = (Identifiable) getItems().get(position);

		if (viewHolder instanceof SectionHeaderViewHolder) {
			TextArticleSection section = (TextArticleSection) item;
			((SectionHeaderViewHolder) viewHolder).bind(section.getName());
		} else {
			TextArticleViewHolder holder = (TextArticleViewHolder) viewHolder;
			TextArticle article = (TextArticle) item;
			holder.bind(article);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
		if (type == ItemType.ARTICLE.ordinal()) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_text_article, parent, false);
			return new TextArticleViewHolder(view, date, this);
		} else {
			// Every type other than ARTICLE gets the section header layout.
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_section_header, parent, false);
			return new SectionHeaderViewHolder(view);
		}
	}
}
