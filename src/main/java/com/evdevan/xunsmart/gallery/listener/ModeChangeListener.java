package com.evdevan.xunsmart.gallery.listener;

/**
 * An adapter reports that a change finished: 0 when its data changed, another value otherwise.
 */
public interface ModeChangeListener {
    void onDataChanged(int result);
}
