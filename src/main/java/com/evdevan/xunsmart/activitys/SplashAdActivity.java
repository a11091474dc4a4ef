/*
 * Shows a full-screen splash ad from a jpg named by the "adfilepath" extra, then moves on when the
 * countdown ends, the skip layer is tapped, or no image can be shown. onCreate decodes the bitmap,
 * wires the skip and image-tap handlers, records a display event and the show time, and starts a
 * countdown that ticks once per second. Timeout, skip and a missing image all go through
 * leaveSplash, while tapping the image opens AdWebViewActivity instead. The countdownTimer field
 * is shared by the tick runnable, both click handlers and onDestroy, and cancelCountdown nulls it
 * so that later ticks do nothing.
 */
package com.evdevan.xunsmart.activitys;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.mistatistic.sdk.MiStatInterface;
import com.jalderel.robot.R;
import com.evdevan.xunsmart.XunSmartApp;
import com.evdevan.xunsmart.utils.DelayedTask;
import com.evdevan.xunsmart.utils.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SplashAdActivity extends NormalActivity {
    private ImageView adImage;

    /**
     * Null whenever no countdown is running; the tick runnable checks it to ignore ticks that
     * arrive after cancellation.
     */
    private DelayedTask countdownTimer = null;
    private int remainingSeconds = 5;
    private RelativeLayout skipLayer;
    private TextView skipText;

    private XunSmartApp app;
    private String adId,adEnterType;//adId作为1-标识广告是否存在，2-广告id
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_ad);
        setStatusBarColor(getResources().getColor(R.color.black));
        app = (XunSmartApp) getApplication();
        adId = getIntent().getStringExtra("adfilepath");
        adEnterType = getIntent().getStringExtra("adEnterType");
        app.debugLog("splashActivity:adId:"+adId+"myApp.getIsMainActivityOpen()"+app.isMainActivityOpen());
        // A missing or empty id shows nothing and goes straight to the next screen.
        if ((adId != null)&&(!adId.equals(""))){
            Bitmap adBmp = BitmapFactory.decodeFile(XunSmartApp.getIconDir()+"/" + adId+".jpg");
            app.debugLog("splashActivity:bitmap:"+adBmp+"myApp.getIsMainActivityOpen()"+app.isMainActivityOpen());
            // decodeFile returns null when the file is absent or undecodable, so the splash is
            // left instead of showing a blank screen.
            if(adBmp == null){
                leaveSplash();
                return;
            }
            // Milliseconds, converted to seconds below; 0 (extra absent) falls back to a
            // five-second countdown.
            int adInterval = getIntent().getIntExtra("adInterval",0);
            final String targetUrl = getIntent().getStringExtra("targetUrl");
            skipLayer = findViewById(R.id.clost_time_layer);
            skipText = findViewById(R.id.closeTimer);
            skipLayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelCountdown();
                    leaveSplash();
                    finish();
                }
            });

            adImage = findViewById(R.id.splashAd);
            adImage.setImageBitmap(adBmp);
            adImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelCountdown();
                    try {
                        Intent intent = new Intent(SplashAdActivity.this,AdWebViewActivity.class);
                        // A missing or empty targetUrl is replaced by a fixed default page.
                        if (targetUrl != null && !targetUrl.equals("")){
                            intent.putExtra("targetUrl",targetUrl);
                        }else{
                            intent.putExtra("targetUrl","https://ads.example/ads/activity");
                        }
                        intent.putExtra("activityType", adEnterType);
                        startActivity(intent);
                        finish();
                    }catch (Exception e){
                        leaveSplash();
                    }
                }
            });
            // Any exception from the statistics or preference calls is swallowed so the ad still
            // shows and counts down.
            try {
                if(app.getFamily().getPrimaryMember().getEid() != null){
                    MiStatInterface.recordCountEvent("AdState", "开屏广告显示："+adId+"_"+app.getFamily().getPrimaryMember().getEid()+"_NewApp");
                }
                // Seventeen digits, from year down to milliseconds.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                String curTimeStr = sdf.format(new Date()).toString();
                app.putStringPref("check_ad_interval_time", curTimeStr);
            }catch (Exception e){

            }

            if(adInterval == 0){
                startCountdown(5);
            }else{
                skipText.setText("跳过");
                // Integer division: 3000 gives 3 seconds; anything under 1000 gives 0, so the
                // first tick drives remainingSeconds to -1 and leaves after about one second.
                startCountdown(adInterval/1000);
            }
        }else{
            leaveSplash();
        }
    }
    private void leaveSplash(){
        // Only enter type "0" chooses a next screen: one family member opens MainActivity, more
        // open DevicesListActivity; other types just finish.
        if(adEnterType.equals("0")) {
            if (app.getFamily().getMembers().size() == 1) {
                startActivity(new Intent(this, MainActivity.class));
                app.debugLog("WelcomeActivity open MainActivity");
            } else {
                startActivity(new Intent(this, DevicesListActivity.class));
                app.debugLog("WelcomeActivity open DevicesListActivity");
            }
        }
        finish();
    }
    @Override
    public void onBackPressed(){
        LogUtil.info("SplashAdActivity onBackPressed");
    }

    private void startCountdown(int seconds) {
        // Stops any running timer first so that two countdowns never tick together.
        cancelCountdown();
        remainingSeconds = seconds;
        countdownTimer = new DelayedTask(1000, new Runnable() {
            public void run() {
                if (countdownTimer != null) {
                    --remainingSeconds;
                    skipText.setText("跳过");
                    skipText.invalidate();
                    if (remainingSeconds <= 0) {
                        cancelCountdown();
                        leaveSplash();
                    } else {
                        // When seconds remain, restart is called so the runnable fires again a
                        // second later.
                        countdownTimer.restart();
                    }
                }
            }
        });
        countdownTimer.start();
    }
    private void cancelCountdown() {
        if (countdownTimer != null) {
            LogUtil.info("time is stop!");
            countdownTimer.stop();
            countdownTimer = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer so a pending tick cannot navigate after the activity is destroyed.
        cancelCountdown();
    }
}
