/*
 * Shows a magazine list that can begin with one message row and end with one footer button, around
 * the magazines held by ItemListAdapter. Because of the optional message row, every list index is
 * the adapter position minus one when a message is set, and getItemId, onBindViewHolder and each
 * click handler apply that same offset. When showLatest is on and there is more than one magazine,
 * the first magazine uses a larger layout with a read button. Message, footer and magazine rows
 * each pick their holder from the view type that getItemViewType computes.
 */
package app.adapters;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solreto.models.Identifiable;
import com.solreto.models.Magazine;
import com.solreto.models.PublicationGroup;
import com.vocediferrara.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import com.squareup.picasso.Picasso;

public class MagazineAdapter extends ItemListAdapter {

    /**
     * Ordinals serve as the view type integers, and getItemViewType and onCreateViewHolder both
     * use them, so the order only needs to stay consistent between the two.
     */
    private enum ItemType {
        LATEST, NORMAL, MESSAGE, FOOTER;
    }

    /**
     * The initial true is always replaced by the constructor argument.
     */
    private boolean showLatest = true;
    private View.OnClickListener footerClickListener;
    private PublicationGroup.Collection.Message message;

    public MagazineAdapter(boolean showLatest) {
        super();
        setHasStableIds(true);
        this.showLatest = showLatest;
    }

    /**
     * A footer row exists exactly when a footer listener is set.
     */
    public boolean hasFooter() {
        return this.footerClickListener != null;
    }

    public boolean hasMessage() {
        return this.message != null;
    }

    /**
     * Neither setMessage nor setFooterClickListener notifies the adapter, so row count changes
     * show only after a later notify, for example through setItems.
     */
    public void setMessage(PublicationGroup.Collection.Message message) {
        this.message = message;
    }

    public void setFooterClickListener(View.OnClickListener listener) {
        this.footerClickListener = listener;
    }

    @Override
    public int getItemCount() {
        // Three magazines with a message and a footer give 5 rows.
        return this.getItems().size() + (this.hasMessage() ? 1 : 0) + (this.hasFooter() ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        // The message row and the footer row both report id -1.
        if (this.hasMessage() && position == 0) {
            return -1;
        }

        // With a message, 3 magazines and a footer (5 rows), position 2 maps to list index 1,
        // while position 4 is caught as the footer below before any lookup.
        final int curPosition = this.hasMessage() ? position - 1 : position;

        if (this.hasFooter() && this.getItemCount() == position + 1) {
            return -1;
        }

        final Identifiable item = (Identifiable) getItems().get(curPosition);
        return item != null ? item.getId() : -1;
    }

    @Override
    public int getItemViewType(int position) {
        final ItemType itemType;

        // Checks run in this order: message first, then the latest slot, then footer. With a
        // message, 3 magazines and a footer, positions are 0 MESSAGE, 1 LATEST, 2 and 3 NORMAL, 4
        // FOOTER.
        if (this.hasMessage() && position == 0) {
            itemType = ItemType.MESSAGE;
        } else if (this.showLatest && this.getItems().size() > 1 && position == (this.hasMessage() ? 1 : 0)) {
            itemType = ItemType.LATEST;
        } else if (this.hasFooter() && position == this.getItemCount() - 1) {
            itemType = ItemType.FOOTER;
        } else {
            itemType = ItemType.NORMAL;
        }

        return itemType.ordinal();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Footer holders need no binding because their click listener is set when they are
        // created.
        if (holder instanceof MessageViewHolder) {
            ((MessageViewHolder) holder).bind(this.message);
        } else if (holder instanceof MagazineViewHolder) {
            // The message offset turns the adapter position into a list index.
            final Magazine item = (Magazine) this.getItems().get(position - (this.hasMessage() ? 1 : 0));
            ((MagazineViewHolder) holder).bind(item);
        } else if (holder instanceof LatestViewHolder) {
            final Magazine item = (Magazine) this.getItems().get(position - (this.hasMessage() ? 1 : 0));
            ((LatestViewHolder) holder).bind(item);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type not matched below falls back to the normal magazine row.
        if (viewType == ItemType.LATEST.ordinal()) {
            final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_magazine_latest, parent, false);
            return new LatestViewHolder(v);
        } else if (viewType == ItemType.MESSAGE.ordinal()) {
            final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_view, parent, false);
            return new MessageViewHolder(v);
        } else if (viewType == ItemType.FOOTER.ordinal()) {
            final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_magazine_footer, parent, false);
            return new FooterViewHolder(v);
        } else {
            final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_magazine, parent, false);
            return new MagazineViewHolder(v);
        }
    }

    private class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView messageText;
        private final Button messageButton;

        public MessageViewHolder(View v) {
            super(v);

            // Forces the inner message_layout visible whatever visibility the inflated layout
            // gives it.
            v.findViewById(R.id.message_layout).setVisibility(View.VISIBLE);
            this.messageText = v.findViewById(R.id.message_text);
            this.messageButton = v.findViewById(R.id.message_button);
        }

        public void bind(PublicationGroup.Collection.Message item) {
            this.messageText.setText(item.getText());
            // The button text, visibility and click handler are set only when the message has an
            // action; a rebound holder without one hides the button.
            if (item.hasAction()) {
                this.messageButton.setText(item.getLabel());
                this.messageButton.setVisibility(View.VISIBLE);
                this.messageButton.setOnClickListener(this);
            } else {
                this.messageButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            // The URL is read from the adapter's current message at tap time, not from the message
            // that was bound.
            final Intent intent = new Intent(
                    Intent.ACTION_VIEW, Uri.parse(MagazineAdapter.this.message.getUrl()));
            v.getContext().startActivity(intent);
        }
    }

    private class FooterViewHolder extends RecyclerView.ViewHolder {

        private final Button button;

        public FooterViewHolder(View v) {
            super(v);
            // The footer layout's root view must itself be a Button, or this cast fails.
            this.button = (Button) v;
            // The listener is captured once here, so a later setFooterClickListener does not reach
            // footer holders already created.
            this.button.setOnClickListener(MagazineAdapter.this.footerClickListener);
        }
    }

    private class LatestViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        private final ImageView imageView;
        private final TextView titleView;
        private final TextView subtitleView;
        private final TextView descriptionView;
        private final View readButton;

        public LatestViewHolder(View v) {
            super(v);

            this.imageView = v.findViewById(R.id.image_view);
            this.titleView = v.findViewById(R.id.text_view_title);
            this.subtitleView = v.findViewById(R.id.text_view_subtitle);
            this.descriptionView = v.findViewById(R.id.text_view_description);
            this.readButton = v.findViewById(R.id.button_read);

            // Registered once per holder, the listener runs on every layout pass of the view tree,
            // so the line limit follows later size changes.
            this.descriptionView.getViewTreeObserver().addOnGlobalLayoutListener(this::adjustMaxLines);
        }

        // Limits the description to the number of whole lines that fit its measured height.
        private void adjustMaxLines() {
            // A measured height of 200 px with a 48 px line height gives 4 lines; a height under
            // one line gives 0, which the max below raises to 1.
            final int lines = this.descriptionView.getMeasuredHeight() / this.descriptionView.getLineHeight();
            // setMaxLines requests another layout, so an unchanged limit is left alone.
            if (this.descriptionView.getMaxLines() != Math.max(1, lines)) {
                this.descriptionView.setMaxLines(Math.max(1, lines));
            }
        }

        public void bind(Magazine item) {
            this.titleView.setText(item.getName());
            this.descriptionView.setText(item.getDescription());
            // The date pattern comes from a string resource, so its format follows the app's
            // localized strings.
            final DateFormat fmt = new SimpleDateFormat(this.subtitleView.getContext().getString(R.string.publication_latest_magazine_published), Locale.getDefault());
            this.subtitleView.setText(fmt.format(item.getPublishedOn()));
            // Listeners are set again on every bind; the read button reaches the default branch of
            // onClick below.
            this.readButton.setOnClickListener(this);
            this.titleView.setOnClickListener(this);
            this.subtitleView.setOnClickListener(this);
            this.descriptionView.setOnClickListener(this);
            this.imageView.setOnClickListener(this);
            this.imageView.setOnLongClickListener(this);
            new Picasso.Builder(this.imageView.getContext()).build().load(item.getImageUrl()).into(this.imageView);
        }

        @Override
        public void onClick(View v) {
            // Only the read button, or any other view without one of these ids, reaches the
            // default branch and the click listener.
            switch (v.getId()) {
                // Taps on the cover and the texts are handled like a long press.
                case R.id.text_view_title:
                case R.id.text_view_subtitle:
                case R.id.text_view_description:
                case R.id.image_view:
                    // Forwards to onLongClick so these taps reach the long-click listener; the
                    // returned flag is dropped.
                    this.onLongClick(v);
                    break;
                default:
                    if (MagazineAdapter.this.getClickListener() != null) {
                        if (this.getAdapterPosition() == RecyclerView.NO_POSITION) {
                            return;
                        }
                        // The message offset turns the adapter position into a list index.
                        final Object item = MagazineAdapter.this.getItems().get(this.getAdapterPosition() - (MagazineAdapter.this.hasMessage() ? 1 : 0));
                        MagazineAdapter.this.getClickListener().onItemClick(v, item);
                    }
                    break;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (MagazineAdapter.this.getLongClickListener() != null) {
                if (this.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return false;
                }
                final Object item = MagazineAdapter.this.getItems().get(this.getAdapterPosition() - (MagazineAdapter.this.hasMessage() ? 1 : 0));
                MagazineAdapter.this.getLongClickListener().onItemLongClick(v, item);
                return true;
            }
            // Returning false leaves the long press unconsumed when no long-click listener is set.
            return false;
        }
    }

    private class MagazineViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        private final ImageView imageView;
        private final TextView titleView;
        private final TextView subtitleView;

        public MagazineViewHolder(View v) {
            super(v);
            // Both listeners sit on the row's root view, so the whole row answers taps and long
            // presses.
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
            this.imageView = v.findViewById(R.id.image_view);
            this.titleView = v.findViewById(R.id.text_view_title);
            this.subtitleView = v.findViewById(R.id.text_view_subtitle);
        }

        public void bind(Magazine item) {
            new Picasso.Builder(this.imageView.getContext()).build().load(item.getImageUrl()).into(this.imageView);
            this.titleView.setText(item.getName());
            // The fixed pattern gives day number, a dot, the short month name in the default
            // locale and the four-digit year.
            final DateFormat fmt = new SimpleDateFormat("d. MMM yyyy", Locale.getDefault());
            this.subtitleView.setText(fmt.format(item.getPublishedOn()));
        }

        @Override
        public void onClick(View v) {
            if (MagazineAdapter.this.getClickListener() != null) {
                if (this.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                // The message offset is subtracted so the tap maps to the right magazine.
                final Object item = MagazineAdapter.this.getItems().get(this.getAdapterPosition() - (MagazineAdapter.this.hasMessage() ? 1 : 0));
                MagazineAdapter.this.getClickListener().onItemClick(v, item);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (MagazineAdapter.this.getLongClickListener() != null) {
                if (this.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return false;
                }
                final Object item = MagazineAdapter.this.getItems().get(this.getAdapterPosition() - (MagazineAdapter.this.hasMessage() ? 1 : 0));
                MagazineAdapter.this.getLongClickListener().onItemLongClick(v, item);
                return true;
            }
            return false;
        }
    }
}
