/*
 * Sets an activity's status bar colour and switches between dark and light status bar icons. The
 * colour is applied only after setStatusBarTintEnabled(true) has been called and only on API 21 or
 * later.
 */
package com.evdevan.xunsmart.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * Colours the status bar of an activity.
 */
public class StatusBarHelper {
    private final Activity activity;
    /**
     * Starts false, so setStatusBarTintColor does nothing until tint is enabled.
     */
    private boolean enabled;

    public StatusBarHelper(Activity activity) {
        this.activity = activity;
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setStatusBarTintColor(int color) {
        // setStatusBarColor exists only from Lollipop, and earlier devices keep their colour.
        if (enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            activity.getWindow().setStatusBarColor(color);
    }

    /**
     * dark: dark icons on a light bar (API 23+).
     */
    public void setStatusBarMode(boolean dark, Activity activity) {
        // Acts on the activity passed in rather than the stored one, and does nothing below API
        // 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = activity.getWindow().getDecorView();
            int flags = decor.getSystemUiVisibility();
            // Only the light-status-bar bit is changed; the decor view's other visibility flags
            // stay as they were.
            decor.setSystemUiVisibility(dark ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
}
