/*
 * Shows a flat list of TextArticle rows, each inflated from the text-article layout and filled in
 * by the shared TextArticleViewHolder.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.solreto.models.TextArticle;
import com.vocediferrara.R;

import java.util.Date;

public class ArticleAdapter extends ItemListAdapter {

	final Date date;

	public ArticleAdapter(Date date) {
		this.date = date;
		setHasStableIds(true);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
		TextArticle article = (TextArticle) getItems().get(position);

		TextArticleViewHolder holder = (TextArticleViewHolder) viewHolder;
		holder.bind(article);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
		TextArticleViewHolder holder;
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_text_article, parent, false);
		// The holder gets this adapter so its click handler can read the item list and click
		// listener, and the date so every subtitle shows the same day.
		holder = new TextArticleViewHolder(view, date, this);
		return holder;
	}
}
