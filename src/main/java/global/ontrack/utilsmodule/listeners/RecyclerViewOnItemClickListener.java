/*
 * Callback receiving a view, an untyped item value and its position.
 */
package global.ontrack.utilsmodule.listeners;

import android.view.View;

public interface RecyclerViewOnItemClickListener {
	void onItemClick(View view, Object itemValue, int position);
}
