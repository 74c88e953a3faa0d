/*
 * The callback that KGHolder calls with itself, the clicked view and the row's position.
 */
package com.lorlabex.tools.widget.recyclerview;

import android.view.View;

public interface OnItemClickListener {

    /**
     * @param view     the clicked view inside the row
     * @param position the row's position in the adapter
     */
    void onItemClick(KGHolder holder, View view, int position);
}
