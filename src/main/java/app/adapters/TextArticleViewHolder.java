/*
 * Fills in one text-article row for ArticleAdapter and TextArticleAdapter. The row shows the
 * title, a subtitle made from a fixed date plus the article's page numbers, and a Picasso-loaded
 * image or a placeholder. The owning adapter is passed in so that the click handler can read that
 * adapter's items and listener, which lets this top-level holder serve any ItemListAdapter.
 */
package app.adapters;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solreto.models.TextArticle;
import com.vocediferrara.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import com.squareup.picasso.Picasso;

public class TextArticleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

	private final TextView titleView;
	private final TextView subtitleView;

	private final ImageView imageView;
	private final Picasso imageLoader;

	/**
	 * Every row shows this same date; it comes from the adapter, not from the article.
	 */
	private final Date date;
	private final ItemListAdapter adapter;

	public TextArticleViewHolder(View view, Date date, ItemListAdapter adapter) {
		super(view);
		view.setOnClickListener(this);

		this.date = date;
		this.adapter = adapter;
		titleView = view.findViewById(R.id.text_view_title);
		subtitleView = view.findViewById(R.id.text_view_subtitle);
		imageView = view.findViewById(R.id.image_view);

		// A single loader is built per holder and reused by each bind and by cancelRequest.
		imageLoader = new Picasso.Builder(imageView.getContext()).build();
	}

	public void bind(TextArticle article) {
		titleView.setText(article.getTitle());

		// Example: with pages [3, 4] the subtitle is the formatted date, then ", ", then the
		// plural text for a count of 2, then ": 3, 4". With no pages it is the date alone.
		SimpleDateFormat format = new SimpleDateFormat("d. MMM yyyy", Locale.getDefault());
		String subtitle = format.format(date);
		if (!article.getPageNumbers().isEmpty()) {
			int pageCount = article.getPageNumbers().size();
			subtitle += ", ";
			// Only the quantity is passed, with no format arguments, so the chosen plural string
			// is used as written.
			subtitle += subtitleView.getContext().getResources().getQuantityString(R.plurals.page_or_pages, pageCount);
			subtitle += ": ";
			subtitle += TextUtils.join(", ", article.getPageNumbers());
		}
		subtitleView.setText(subtitle);

		if (article.getImageUrl() != null) {
			imageLoader
					.load(article.getImageUrl())
					.placeholder(R.drawable.article_placeholder)
					.into(imageView);
		} else {
			// cancelRequest() runs before the placeholder is set, so the placeholder is the last thing
			// applied to the view.
			imageLoader.cancelRequest(imageView);
			imageView.setImageResource(R.drawable.article_placeholder);
		}
	}

	@Override
	public void onClick(View view) {
		// Goes through the stored adapter, not an enclosing instance, so the check and lookup use
		// whichever adapter created this holder.
		if (adapter.getClickListener() != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
			Object item = adapter.getItems().get(getAdapterPosition());
			adapter.getClickListener().onItemClick(view, item);
		}
	}
}
