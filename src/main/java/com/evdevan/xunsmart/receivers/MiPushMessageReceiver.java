/*
 * Handles push callbacks from the Xiaomi push SDK. The arrival, pass-through and click callbacks
 * copy the message's strings into instance fields. A notification click parses the c() string as
 * JSON. A payload whose outer "PL" object carries "tutkUid" and is at most 40 seconds old opens
 * CallActivity directly with the caller's details. Any other payload opens WelcomeActivity,
 * carrying the raw JSON and a flag that marks late call pushes. A successful registration result
 * marks the app active and syncs push aliases once a family EID exists. The application object is
 * kept in a static field and is assigned in the click and register callbacks before it is used.
 */
package com.evdevan.xunsmart.receivers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.evdevan.view.CallActivity;
import com.evdevan.xunsmart.XunSmartApp;
import com.evdevan.xunsmart.activitys.WelcomeActivity;
import com.evdevan.xunsmart.bean.DeviceInfo;
import com.evdevan.xunsmart.utils.DateUtils;
import com.evdevan.xunsmart.utils.LogUtil;

import java.util.List;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

public class MiPushMessageReceiver extends PushMessageReceiver {

    private static final String TAG = MiPushMessageReceiver.class.getSimpleName();
    private String mRegId;
    private long mResultCode = -1;
    private String mReason;
    private String mCommand;
    private String mMessage;
    private String mTopic;
    private String mAlias;
    private String mUserAccount;
    private String mStartTime;
    private String mEndTime;
    /**
     * Reset for every click; it becomes true only for a call push older than 40 seconds and is
     * passed on to WelcomeActivity.
     */
    private boolean isVideoCallMsg = false;

    /**
     * Static, so it is shared by every receiver instance; it is assigned before use in
     * onNotificationMessageClicked and onReceiveRegisterResult, and no other method reads it.
     */
    private static XunSmartApp mApp;

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        mMessage = message.c();
        // Only the first non-empty value of f(), d() and e() is stored, in that order of priority,
        // and the other two fields keep whatever they held before.
        if(!TextUtils.isEmpty(message.f())) {
            mTopic = message.f();
        }else if(!TextUtils.isEmpty(message.d())) {
            mAlias = message.d();
        }else if(!TextUtils.isEmpty(message.e())) {
            mUserAccount = message.e();
        }
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        LogUtil.verbose("MiPushMessageReceiveronNotificationMessageClicked is called. " + message.toString());
        mApp = (XunSmartApp) context.getApplicationContext();
        mMessage = message.c();
        if(!TextUtils.isEmpty(message.f())) {
            mTopic = message.f();
        }else if(!TextUtils.isEmpty(message.d())) {
            mAlias = message.d();
        }else if(!TextUtils.isEmpty(message.e())) {
            mUserAccount = message.e();
        }
        mApp.debugLog("MiPushMessageReceiveronNotificationMessageClicked is called. " + mMessage);
        // Cleared here so a flag left from an earlier click cannot leak into this launch.
        isVideoCallMsg = false;
        if((message.c() != null)&&(message.c().length() > 0)) {
            // The cast assumes the top level parses to a JSON object; unparseable text gives null
            // and falls through to the welcome screen.
            JSONObject pushJson = (JSONObject) JSONValue.parse(message.c());
            if (pushJson != null) {
                // The payload nests objects as {"PL": {"PL": {"type": ...}, "tutkUid": ...,
                // "SEID": ..., "SN": ...}}, with the outer object also carrying "TimeStamp".
                JSONObject pl = (JSONObject) pushJson.get("PL");
                if(pl != null){
                    JSONObject subPl = (JSONObject) pl.get("PL");
                    if(subPl != null){
                        Integer msgType = (Integer) subPl.get("type");
                        if(msgType != null){
                            // A nested type of 0x1001 or 0x1004 ends the handling with no activity
                            // launched at all.
                            if((msgType == 0x1001)||(msgType == 0x1004)) {
                                return;
                            }
                        }
                    }
                    // The presence of "tutkUid" is what marks a call push; the broadcast is sent
                    // before the age check, so it goes out for late calls as well.
                    if(pl.containsKey("tutkUid")) {
                        mApp.sendBroadcast(new Intent("com.jalderel.robot.action.check.websocket.state"));
                        // Age is measured in milliseconds. For example, a timestamp 50 s old gives
                        // an age of 50000, which is more than 40000, so the flag is set and
                        // control falls through to WelcomeActivity.
                        long reqTime = DateUtils.parseTimestamp((String) pushJson.get("TimeStamp")).getTime();
                        long age = System.currentTimeMillis() - reqTime;
                        LogUtil.info("MiPushMessageReceiver currentTime-reqTime = " + age);
                        // Calls older than 40 seconds are handed to the welcome screen instead of ringing.
                        if (age > (40 * 1000)) {
                            isVideoCallMsg = true;
                        } else {
                            String seid = (String) pl.get("SEID");
                            // The family member matched by the sender's SEID supplies the nickname
                            // and the head image key for the call screen.
                            DeviceInfo deviceInfo = mApp.getFamily().findMember(seid);
                            Intent intent = new Intent();
                            intent.setComponent(new ComponentName("com.jalderel.robot", CallActivity.class.getName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            intent.putExtra("type", 1);
                            intent.putExtra("tutkUid", (String) pl.get("tutkUid"));
                            intent.putExtra("tutkType", "1");
                            intent.putExtra("EID", (String) pl.get("SEID"));
                            intent.putExtra("NickName", deviceInfo.getNickName());
                            if (pl.containsKey("pwd")) {
                                intent.putExtra("pwd", (String) pl.get("pwd"));
                            }
                            // Builds the head image path from the icon directory and the member's
                            // head key, for example "<iconDir>/abc.jpg" for the key "abc".
                            intent.putExtra("headPath", XunSmartApp.getIconDir() + "/" + deviceInfo.getHeadKey() + ".jpg");
                            mApp.startActivity(intent);
                            mApp.setLastWatch(deviceInfo);
                            // The call's "SN" is kept on the app for later use, and the cast
                            // expects the JSON number to be an Integer.
                            mApp.callSn = (Integer)pl.get("SN");
                            // Returning here stops the welcome screen from also being launched on
                            // top of the call.
                            return;
                        }
                    }
                }
            }
        }
        // Reached when the string is empty or unparsed, when there is no outer "PL", when
        // "tutkUid" is missing, or when the call is older than 40 s.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName("com.jalderel.robot", WelcomeActivity.class.getName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.putExtra("json_msg", message.c());
        intent.putExtra("video_call_push_msg",isVideoCallMsg);
        mApp.startActivity(intent);
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        LogUtil.verbose("MiPushMessageReceiveronNotificationMessageArrived is called. " + message.toString());
        mMessage = message.c();
        if(!TextUtils.isEmpty(message.f())) {
            mTopic = message.f();
        } else if(!TextUtils.isEmpty(message.d())) {
            mAlias = message.d();
        } else if(!TextUtils.isEmpty(message.e())) {
            mUserAccount = message.e();
        }
    }


    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        String command = message.a();
        LogUtil.verbose("MiPushMessageReceiver  onCommandResult is called. " + message.toString());
        List<String> arguments = message.b();
        String cmdArg1 = null;
        String cmdArg2 = null;
        // The first and second arguments are taken only when present, so a short or null list
        // leaves them null.
        if (arguments != null && arguments.size() > 0) {
            cmdArg1 = arguments.get(0);
        }
        if (arguments != null && arguments.size() > 1) {
            cmdArg2 = arguments.get(1);
        }
        if ("register".equals(command)) {
            // Each command updates its field only when c() is 0; any other value leaves the
            // earlier value in place.
            if (message.c() == 0L) {
                mRegId = cmdArg1;
            }
        } else if ("set-alias".equals(command)) {
            if (message.c() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("unset-alias".equals(command)) {
            if (message.c() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.c() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.c() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("accept-time".equals(command)) {
            // accept-time is the only command that uses both arguments, stored as the start and
            // end times.
            if (message.c() == 0L) {
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
            }
        }

    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        LogUtil.verbose("MiPushMessageReceiveronReceiveRegisterResult is called. " + message.toString());
        String command = message.a();
        List<String> arguments = message.b();
        String cmdArg1 = null;
        String cmdArg2 = null;
        if (arguments != null && arguments.size() > 0) {
            cmdArg1 = arguments.get(0);
        }
        if (arguments != null && arguments.size() > 1) {
            cmdArg2 = arguments.get(1);
        }
        if ("register".equals(command)) {
            if (message.c() == 0L) {
                mRegId = cmdArg1;

                // Assigned here as well, because this callback can run before any notification
                // click has set the static field.
                mApp = (XunSmartApp) context.getApplicationContext();
                mApp.setActive(true);
                // Aliases are synced only when the family EID is non-null and non-empty, so the
                // sync waits until a family is loaded.
                if((mApp.getFamily().getEid() != null) && (mApp.getFamily().getEid().length() > 0)) {
                    mApp.syncPushAliases();
                }
            }
        }

    }

}
