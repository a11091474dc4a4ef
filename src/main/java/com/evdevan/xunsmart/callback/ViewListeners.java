/*
 * Groups three view callback interfaces: item click and long click pass the view and its position,
 * while selection passes only a position.
 */
package com.evdevan.xunsmart.callback;

import android.view.View;

public class ViewListeners {
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface ItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

    public interface PositionListener {
        void onSelected(int position);
    }
}
