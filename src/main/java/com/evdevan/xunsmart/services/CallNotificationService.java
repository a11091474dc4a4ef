/*
 * Holds an incoming call's details until the user unlocks the device. Each start command copies
 * the call extras into fields and, on the first start only, registers a receiver for screen on,
 * screen off, user present and a call-end broadcast. Unlocking launches CallActivity with the
 * stored extras and then stops the service. Screen off or call end stops the service without
 * launching anything, and screen on just keeps it waiting.
 */
package com.evdevan.xunsmart.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.evdevan.view.CallActivity;

public class CallNotificationService extends Service {

    private BroadcastReceiver screenReceiver;
    private int callType;
    private String tutkUid;
    private String headPath;
    private String tutkType;
    private String nickName;
    private String eid;
    private String pwd;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The receiver is registered once per service instance; later starts only overwrite the
        // extras, so the most recent call is the one launched.
        if (screenReceiver == null) {
            registerScreenReceiver();
        }
        readIntentExtras(intent);

        // Not sticky, so the system does not restart the service with a null intent after the
        // process is killed, which readIntentExtras could not handle.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the receiver that was registered in onStartCommand.
        unregisterReceiver(screenReceiver);
    }

    private void readIntentExtras(Intent intent) {
        // The call type defaults to 1 when the extra is absent; missing string extras come back as
        // null.
        callType = intent.getIntExtra("type", 1);
        tutkUid = intent.getStringExtra("tutkUid");
        tutkType = intent.getStringExtra("tutkType");
        eid = intent.getStringExtra("EID");
        nickName = intent.getStringExtra("NickName");
        headPath = intent.getStringExtra("headPath");
        pwd = intent.getStringExtra("pwd");
    }

    private void registerScreenReceiver() {
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if( Intent.ACTION_SCREEN_ON.equals(action)){
                    // Screen turned on: keep waiting for the unlock.
                }else if( Intent.ACTION_SCREEN_OFF.equals(action)){
                    stopSelf();
                }else if( Intent.ACTION_USER_PRESENT.equals(action)){
                    startCallActivity();
                    stopSelf();
                }else if("com.jalderel.robot.action.tutk.call.end".equals(action)) {
                    stopSelf();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction("com.jalderel.robot.action.tutk.call.end");
        registerReceiver(screenReceiver, filter);
    }

    public void startCallActivity() {
        Intent intent = new Intent(this, CallActivity.class);
        intent.putExtra("type", callType);
        intent.putExtra("tutkUid", tutkUid);
        intent.putExtra("tutkType", tutkType);
        intent.putExtra("EID", eid);
        intent.putExtra("NickName", nickName);
        intent.putExtra("headPath", headPath);
        intent.putExtra("pwd", pwd);
        // NEW_TASK is required because the activity is started from a Service context rather than
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
    }
}
