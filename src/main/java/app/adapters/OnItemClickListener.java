/*
 * Callback that receives a clicked view and the list item bound to it.
 */
package app.adapters;

import android.view.View;

public interface OnItemClickListener {

	void onItemClick(View view, Object item);

}
