package com.evdevan.xunsmart.view;

import android.content.Context;
import android.support.v7.widget.DividerItemDecoration;

/**
 * The line between the singing album's rows.
 */
public class AlbumItemDecoration extends DividerItemDecoration {

    public AlbumItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
