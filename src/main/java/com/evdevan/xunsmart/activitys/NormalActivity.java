package com.evdevan.xunsmart.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.evdevan.xunsmart.XunSmartApp;

/**
 * Base of the app's screens: holds the application object, and closes on the logout's
 * com.jalderel.robot.action.app.quit as the home screens do.
 */
public class NormalActivity extends AppCompatActivity {
    protected XunSmartApp app;

    private final BroadcastReceiver quitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (XunSmartApp) getApplication();
        registerReceiver(quitReceiver, new IntentFilter("com.jalderel.robot.action.app.quit"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(quitReceiver);
    }

    public void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= 21)
            getWindow().setStatusBarColor(color);
    }
}
