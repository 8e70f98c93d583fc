/*
 * Base adapter that owns the item list shared by the concrete adapters and keeps the row count and
 * stable ids in step with it. Subclasses read items and the optional click and long-click
 * listeners through the getters and do their own row creation and binding.
 */
package app.adapters;

import androidx.recyclerview.widget.RecyclerView;

import com.solreto.models.Identifiable;

import java.util.ArrayList;

public abstract class ItemListAdapter extends RecyclerView.Adapter {

    /**
     * setItems and addItems copy into this list, but getItems returns the list itself, so changes
     * made through that reference are not followed by a notify.
     */
    private final ArrayList items = new ArrayList<>();
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;

    public ItemListAdapter() {
        super();
    }

    public ArrayList getItems() {
        return this.items;
    }

    /**
     * Package-private so only adapters in this package can reach the listeners.
     */
    OnItemClickListener getClickListener() {
        return this.clickListener;
    }

    OnItemLongClickListener getLongClickListener() {
        return this.longClickListener;
    }

    public void setItems(ArrayList items) {
        this.items.clear();
        this.items.addAll(items);
        // Every row is rebound after any change because no finer-grained notify is used.
        notifyDataSetChanged();
    }

    public void clearItems() {
        this.items.clear();
        notifyDataSetChanged();
    }

    public void addItems(ArrayList items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void setClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    public void setLongClickListener(OnItemLongClickListener listener) {
        this.longClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public long getItemId(final int position) {
        final Identifiable item = (Identifiable) getItems().get(position);
        // A null entry in the list gets id -1.
        return item != null ? item.getId() : -1;
    }
}
