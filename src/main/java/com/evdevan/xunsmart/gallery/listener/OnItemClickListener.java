package com.evdevan.xunsmart.gallery.listener;

import android.view.View;

/**
 * A long press on a row of the local album; returns whether it was consumed.
 */
public interface OnItemClickListener {
    boolean onItemLongClick(View view, int position);
}
