package com.evdevan.xunsmart.gallery.listener;

/**
 * A gallery page tells its host: mode 3 shows the mobile-data banner, any other mode toggles
 * select mode.
 */
public interface GalleryListener {
    void onModeChanged(int mode);
}
