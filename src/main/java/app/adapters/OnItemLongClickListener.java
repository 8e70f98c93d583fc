/*
 * Callback for long presses that receives the pressed view and its item.
 */
package app.adapters;

import android.view.View;

public interface OnItemLongClickListener {

	void onItemLongClick(View view, Object item);

}
