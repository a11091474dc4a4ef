package com.evdevan.xunsmart.activitys;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.evdevan.xunsmart.XunSmartApp;

/**
 * Base of the app's screens: holds the application object.
 */
public class NormalActivity extends AppCompatActivity {
    protected XunSmartApp app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (XunSmartApp) getApplication();
    }

    public void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= 21)
            getWindow().setStatusBarColor(color);
    }
}
