/*
 * Renders a mixed feed of News items. Entries of type AD get a holder that hosts an Ad Manager
 * banner, and every other entry gets a news card. getItemViewType maps AD to view type 1 and all
 * else to 0, onCreateViewHolder inflates the matching layout, and onBindViewHolder chooses the
 * bind by holder class. A news card's image, texts, header and colours depend on the item's type
 * (PREVIEW, JOKE or another) and on which of its texts are null or empty. Clicks on news cards
 * report the item at the current position to the adapter's click listener; ad holders install no
 * click handler.
 */
package app.adapters;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.solreto.models.News;
import com.solreto.widget.AspectRatioImageView;
import com.vocediferrara.R;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.squareup.picasso.Picasso;

public class NewsAdapter extends ItemListAdapter {

	public NewsAdapter() {
		setHasStableIds(true);
	}

	@Override
	public int getItemViewType(int position) {
		News news = (News) getItems().get(position);
		// Every non-AD type, PREVIEW and JOKE included, shares view type 0 and the news layout.
		if (news.getType() == News.Type.AD) {
			return 1;
		}
		return 0;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		News news = (News) getItems().get(position);
		if (viewHolder instanceof AdViewHolder) {
			((AdViewHolder) viewHolder).bind(news);
		} else {
			((NewsViewHolder) viewHolder).bind(news);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
		// These numbers must match getItemViewType: 1 builds an ad holder, and any other value
		// falls back to a news card.
		if (type == 1) {
			AdViewHolder holder;
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_advertisement, parent, false);
			holder = new AdViewHolder(view);
			return holder;
		} else {
			NewsViewHolder holder;
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_news, parent, false);
			holder = new NewsViewHolder(view);
			return holder;
		}
	}

	private static class AdViewHolder extends RecyclerView.ViewHolder {

		/**
		 * Stays null until the first bind, and from then on marks that this holder's ad has
		 * already been built.
		 */
		private AdManagerAdView adView;

		private AdViewHolder(View itemView) {
			super(itemView);
		}

		private void bind(News news) {
			// the ad is created only once per holder
			if (adView != null) {
				return;
			}

			CardView cardView = itemView.findViewById(R.id.ad_view);
			adView = new AdManagerAdView(itemView.getContext());
			// Offers two banner sizes in dp, 300x100 and 300x50, so either one may be served into
			// the card.
			adView.setAdSizes(new AdSize(300, 100), new AdSize(300, 50));
			// The ad unit comes from the first item bound to this holder, because later binds
			// return early.
			adView.setAdUnitId(news.getAdId());
			cardView.addView(adView);

			AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();
			// The request is built with the builder's defaults and no extra targeting.
			adView.loadAd(builder.build());
		}
	}

	private class NewsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private final View wrapperLayout;

		private final View imageLayout;
		private final AspectRatioImageView image;
		private final TextView imageDescription;

		private final View contentLayout;

		private final TextView headerView;
		private final TextView headerSubtitle;
		private final TextView titleView;
		private final TextView subtitleView;

		private NewsViewHolder(View view) {
			super(view);
			view.setOnClickListener(this);

			wrapperLayout = view.findViewById(R.id.layout_wrapper);

			imageLayout = view.findViewById(R.id.layout_image);
			image = view.findViewById(R.id.image_view);
			imageDescription = view.findViewById(R.id.text_view_image_description);

			contentLayout = view.findViewById(R.id.layout_content);

			headerView = view.findViewById(R.id.text_view_header);
			headerSubtitle = view.findViewById(R.id.text_view_header_subtitle);
			titleView = view.findViewById(R.id.text_view_title);
			subtitleView = view.findViewById(R.id.text_view_subtitle);
		}

		private void bind(News news) {
			// The item layout's root must be a CardView, because its background colour is set per
			// type further down.
			CardView cardView = (CardView) itemView;

			// immatge
			if (news.getImageUrl() != null) {
				// The image area shows only when a URL is present. With a null URL the whole image
				// layout is hidden, but its aspect ratio is still set below.
				Picasso imageLoader = new Picasso.Builder(image.getContext()).build();
				imageLoader.load(news.getImageUrl()).into(image);
				imageLayout.setVisibility(View.VISIBLE);
			} else {
				imageLayout.setVisibility(View.GONE);
			}

			// relacio d'aspecte i descripcio d'imatge
			if (news.getType() == News.Type.PREVIEW
					&& !TextUtils.isEmpty(news.getImageDescription())) {
				// Example: a PREVIEW with a non-empty description gets ratio 1.5 and a visible
				// caption. A PREVIEW whose description is null or empty, or any other type, gets
				// 0.5625 and no caption.
				image.setAspectRatio(1.5f);
				imageDescription.setText(news.getImageDescription());
				imageDescription.setVisibility(View.VISIBLE);
			} else {
				image.setAspectRatio(0.5625f);
				imageDescription.setVisibility(View.GONE);
			}

			// titol
			if (news.getTitle() != null) {
				// The check is only for null, so an empty title keeps the view visible with empty
				// text. The content check below uses isEmpty instead.
				titleView.setText(news.getTitle());
				titleView.setVisibility(View.VISIBLE);
			} else {
				titleView.setVisibility(View.GONE);
			}

			// joke
			if (news.getType() == News.Type.JOKE
					&& !TextUtils.isEmpty(news.getShortText())) {
				// A joke's short text is set here, and it is also set in the subtitle view below
				// whenever it is non-null.
				headerSubtitle.setText(news.getShortText());
				headerSubtitle.setVisibility(View.VISIBLE);
			} else {
				headerSubtitle.setVisibility(View.GONE);
			}

			// subtitol
			if (news.getShortText() != null) {
				subtitleView.setText(news.getShortText());
				subtitleView.setVisibility(View.VISIBLE);
			} else {
				subtitleView.setVisibility(View.GONE);
			}

			// contingut
			if (news.getType() == News.Type.JOKE
					|| TextUtils.isEmpty(news.getTitle()) && TextUtils.isEmpty(news.getShortText())) {
				// && binds tighter than ||. The content area is therefore hidden for every JOKE,
				// and for any other type whose title and short text are both null or empty.
				// Example: a non-joke item with title "" and short text null hides it, but with
				// title "A" it shows.
				contentLayout.setVisibility(View.GONE);
			} else {
				contentLayout.setVisibility(View.VISIBLE);
			}

			if (news.getType() == News.Type.PREVIEW) {
				// PREVIEW and JOKE share the preview card colour, and only JOKE paints the wrapper
				// white. The other branches clear the wrapper background, so a recycled holder
				// does not keep a joke's white.
				cardView.setCardBackgroundColor(
						ContextCompat.getColor(cardView.getContext(), R.color.news_preview_background));
				wrapperLayout.setBackground(null);
			} else if (news.getType() == News.Type.JOKE) {
				cardView.setCardBackgroundColor(
						ContextCompat.getColor(cardView.getContext(), R.color.news_preview_background));
				wrapperLayout.setBackgroundColor(Color.WHITE);
			} else {
				cardView.setCardBackgroundColor(Color.WHITE);
				wrapperLayout.setBackground(null);
			}

			// capcalera
			if (news.getType() == News.Type.PREVIEW) {
				// Text, visibility and gravity are all reset for each type, because a holder can
				// be rebound to an item of another type.
				headerView.setText(R.string.news_title_preview);
				headerView.setVisibility(View.VISIBLE);
				headerView.setGravity(Gravity.START);
			} else if (news.getType() == News.Type.JOKE) {
				headerView.setText(R.string.news_title_joke);
				headerView.setVisibility(View.VISIBLE);
				headerView.setGravity(Gravity.CENTER_HORIZONTAL);
			} else {
				headerView.setVisibility(View.GONE);
			}
		}

		@Override
		public void onClick(View view) {
			// NO_POSITION means the item was removed or its position is waiting for a layout pass.
			// The click is dropped in that case, so the list is never indexed with -1.
			if (getClickListener() != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
				Object item = getItems().get(getAdapterPosition());
				getClickListener().onItemClick(view, item);
			}
		}
	}

}
