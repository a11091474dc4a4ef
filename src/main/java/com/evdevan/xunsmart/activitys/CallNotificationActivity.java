/*
 * Incoming-call alert that wakes the screen, shows over the lock screen, plays a ringtone from the
 * app assets and offers a button that opens MainActivity. It finishes after 45 seconds, when the
 * screen turns off, when the user unlocks, or 2 seconds after a call-end broadcast. onDestroy
 * unregisters the receiver, stops the ringtone and clears every pending callback on
 * timeoutHandler, which removes both the timeout and any call-end delay still waiting.
 */
package com.evdevan.xunsmart.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalderel.robot.R;
import com.evdevan.xunsmart.utils.AudioPlayer;
import com.evdevan.xunsmart.utils.LogUtil;
import com.evdevan.xunsmart.utils.ToastUtils;

import java.io.IOException;

public class CallNotificationActivity extends NormalActivity {
    private TextView titleView;
    private ImageButton backView;
    private ImageButton lookUpButton;
    private android.os.Handler timeoutHandler;
    private BroadcastReceiver screenReceiver;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        keepScreenOn();
        setContentView(R.layout.activity_call_notification);
        initViews();
        startTimeout();
        registerScreenReceiver();
        playRingtone();
    }

    private void keepScreenOn(){
        // Keeps the screen on, shows over the lock screen, turns the screen on and dismisses a
        // non-secure keyguard so the alert is visible at once.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    private void initViews(){
        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(getString(R.string.app_name));
        backView = (ImageButton) findViewById(R.id.iv_title_back);
        // With no back arrow, the screen closes through the timeout, the screen and unlock events,
        // or the call-end broadcast.
        backView.setVisibility(View.GONE);
        lookUpButton = (ImageButton) findViewById(R.id.btn_look_up);
        lookUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens MainActivity without finishing this activity; the ringtone is stopped only
                // in onDestroy.
                CallNotificationActivity.this.startActivity(new Intent(CallNotificationActivity.this, MainActivity.class));
            }
        });
    }

    private void startTimeout(){
        // Created on the main thread, so its callbacks run there and may call finish directly.
        timeoutHandler = new Handler();
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CallNotificationActivity.this.finish();
            }
        }, 45*1000);
    }

    private void registerScreenReceiver(){
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Screen-on needs no action; the branch only keeps it apart from the closing
                // events.
                if (Intent.ACTION_SCREEN_ON.equals(action))
                {
                    // 开屏
                }
                else if (Intent.ACTION_SCREEN_OFF.equals(action))
                {
                    CallNotificationActivity.this.finish();
                    // 锁屏
                }
                else if (Intent.ACTION_USER_PRESENT.equals(action))
                {
                    CallNotificationActivity.this.finish();
                    // 解锁
                }
                else if ("com.jalderel.robot.action.tutk.call.end".equals(action))
                {
                    ToastUtils.showShortToast(CallNotificationActivity.this, getString(R.string.videocall_end_by_other));
                    // The 2000 ms delay leaves the toast readable before the screen closes.
                    timeoutHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CallNotificationActivity.this.finish();
                        }
                    }, 2000);
                }
            }
        };
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        intentFilter.addAction("com.jalderel.robot.action.tutk.call.end");
        registerReceiver(screenReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(screenReceiver);
        stopRingtone();
        // A null token removes every pending Runnable and message on this handler.
        timeoutHandler.removeCallbacksAndMessages(null);
    }

    public void playRingtone() {
        try {
            // The player is prepared before the asset is opened; an IOException from opening it is
            // logged and no sound plays.
            AudioPlayer.getInstance().prepare(app);
            AssetFileDescriptor afd = getAssets().openFd("music/call_in.wav");
            AudioPlayer.getInstance().play(afd,app);

        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.info("CallNotificationActivity  music exception " + e.toString());
        }
    }

    public void stopRingtone() {
        AudioPlayer.getInstance().stop(app);
    }
}
