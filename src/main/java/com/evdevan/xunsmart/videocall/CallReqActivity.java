/*
 * Runs the screen that rings for an outgoing or incoming video call until the call is accepted,
 * refused, failed or ended, then hands over to CallActivity or closes. handleIntent reads the
 * direction from the intent. It either sends the request over NetService or parses the incoming
 * one, and then posts a state to CallHandler. Button clicks, the call-end broadcast and onResult
 * for the 30012 reply post further states. CallHandler updates the views, the ringtone and the
 * app-wide activeCount, which is 0 when idle, 1 while ringing and 2 once connected. That count
 * decides whether a second incoming request, the back keys and a late reply are acted on.
 */
package com.evdevan.xunsmart.videocall;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalderel.robot.R;
import com.evdevan.view.CallActivity;
import com.evdevan.xunsmart.activitys.DeviceSettingActivity;
import com.evdevan.xunsmart.activitys.NormalActivity;
import com.evdevan.xunsmart.callback.JsonCallback;
import com.evdevan.xunsmart.bean.NetworkRequest;
import com.evdevan.xunsmart.bean.DeviceInfo;
import com.evdevan.xunsmart.services.NetService;
import com.evdevan.xunsmart.utils.LogUtil;
import com.evdevan.xunsmart.utils.DateUtils;
import com.evdevan.xunsmart.utils.ToastUtils;
import com.evdevan.xunsmart.utils.ProtocolMessage;
import com.evdevan.xunsmart.utils.ImageLoadUtil;
import com.evdevan.xunsmart.utils.AudioPlayer;

import java.io.IOException;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

public class CallReqActivity extends NormalActivity implements View.OnClickListener , JsonCallback{
    private TextView titleText;
    private ImageButton backBtn;
    private ImageButton menuBtn;
    private ImageView headImg;
    private TextView stateText;
    private View receiveLayout;
    private ImageButton acceptBtn;
    private ImageButton denyBtn;
    private View endLayout;
    private ImageButton endBtn;

    private DeviceInfo deviceInfo;
    private NetService netService;
    private String tutkUid;
    /**
     * Id of the other side: the TEID extra for an outgoing call, or the SEID of the incoming
     * request. Every request, reply and end message is addressed to it.
     */
    private String remoteId;
    /**
     * SN of the incoming request, echoed in the accept or deny reply. Outgoing requests use a
     * fresh local value and leave this field at 0.
     */
    private int sn;

    private CallHandler handler;
    private AssetManager assetManager;
    private MediaPlayer mediaPlayer;

    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_req);

        deviceInfo = app.getFamily().getPrimaryMember();
        netService = app.getNetService();

        initViews();
        // handleIntent only queues states on CallHandler, and they run after onCreate returns. So
        // initMedia below has set assetManager before playRingtone runs. For an incoming call, the
        // avatar then comes from the member looked up by SEID after the post.
        handleIntent(getIntent());
        registerReceivers();
        bindListeners();
        initMedia();
        // Turns the screen on when this window is shown, so an incoming ring lights the display.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    private void initMedia() {
        assetManager = getAssets();
        mediaPlayer = new MediaPlayer();
    }
    private void initViews() {
        titleText = (TextView) findViewById(R.id.tv_title);
        backBtn = (ImageButton) findViewById(R.id.iv_title_back);
        menuBtn = (ImageButton) findViewById(R.id.iv_title_menu);
        headImg = (ImageView) findViewById(R.id.iv_videocall_head);
        stateText = (TextView) findViewById(R.id.tv_videocall_state);
        receiveLayout = findViewById(R.id.layout_receive);
        acceptBtn = (ImageButton) findViewById(R.id.btn_call_accept);
        denyBtn = (ImageButton) findViewById(R.id.btn_call_deny);
        endLayout = findViewById(R.id.layout_call_end);
        endBtn = (ImageButton) findViewById(R.id.btn_call_end);
    }

    private void bindListeners() {
        backBtn.setOnClickListener(this);
        menuBtn.setOnClickListener(this);
        acceptBtn.setOnClickListener(this);
        denyBtn.setOnClickListener(this);
        endBtn.setOnClickListener(this);
    }

    private void handleIntent(Intent intent) {
        // Created on the main thread with no looper argument, so its messages run one after
        // another on the main looper once the current callback returns.
        handler = new CallHandler();
        menuBtn.setBackgroundResource(R.drawable.btn_setting_selector);
        menuBtn.setVisibility(View.GONE);

        // Type 0 is an outgoing call and 1 an incoming one. Any other value sends nothing and
        // posts no state, leaving only the title set from the primary member.
        int type = intent.getIntExtra("type", -1);
        if (type == 0) {
            remoteId = intent.getStringExtra("TEID");
            tutkUid = intent.getStringExtra("tutkUid");
            sendCallRequest(remoteId, tutkUid);
            handler.sendEmptyMessage(CallHandler.STATE_SEND_REQUEST);
        } else if (type == 1) {
            LogUtil.info("HYY tutk_req==" + intent.getStringExtra("tutk_req"));
            // A second incoming request while a call is already ringing or running is ignored
            // and its screen closed. This also returns before the title is set.
            if (app.activeCount != 0) {
                finish();
                return;
            }
            // The request is JSON whose PL object carries tutkUid and SN and whose SEID names the
            // caller. A missing PL, or an SN that is absent or not an Integer, throws here.
            JSONObject tutkReq = (JSONObject) JSONValue.parse(intent.getStringExtra("tutk_req"));
            JSONObject pl = (JSONObject) tutkReq.get("PL");
            remoteId = (String) tutkReq.get("SEID");
            tutkUid = (String) pl.get("tutkUid");
            sn = (Integer) pl.get("SN");
            if (tutkUid == null) {
                finish();
                return;
            }
            handler.sendEmptyMessage(CallHandler.STATE_RECEIVE_REQUEST);
            deviceInfo = app.getFamily().findMember(remoteId);
        }

        titleText.setText(deviceInfo.getNickName());
    }

    private void registerReceivers() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Device details arriving refresh tutkUid from deviceInfo, so a later request or
                // CallActivity gets the current uid.
                if(action.equals("com.jalderel.robot.action.receive.get.device.info")){
                    tutkUid = deviceInfo.getTutkUid();
                }
                else if(action.equals("com.jalderel.robot.action.tutk.call.end")){
                    // A call ended elsewhere resets activeCount and closes this screen with no
                    // delay.
                    handler.sendEmptyMessage(CallHandler.STATE_CALL_END);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jalderel.robot.action.receive.get.device.info");
        intentFilter.addAction("com.jalderel.robot.action.tutk.call.end");
        registerReceiver(receiver,intentFilter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_title_menu:
                Intent intent = new Intent(this, DeviceSettingActivity.class);
                intent.putExtra("watch_id", deviceInfo.getEid());
                startActivity(intent);
                break;
            case R.id.iv_title_back:
                // While ringing (1) or connected (2) the title back button does nothing, so the
                // call can only be left through deny or end. At 0 it closes the screen.
                if(app.activeCount == 1 || app.activeCount == 2){
                    return;
                }else{
                    finish();
                }
                break;
            case R.id.btn_call_accept:
                // "0" accepts. The reply reuses the incoming sn so it pairs with that request.
                sendCallResponse(remoteId, sn, "0");
                handler.sendEmptyMessage(CallHandler.STATE_CALL_RECEIVE);
                break;
            case R.id.btn_call_deny:
                sendCallResponse(remoteId, sn, "1"); // 拒接
                // Denying closes the screen at once, without the 4 second wait used for failures.
                handler.sendEmptyMessage(CallHandler.STATE_CALL_END);
                break;
            case R.id.btn_call_req:
                sendCallRequest(remoteId, tutkUid);
                handler.sendEmptyMessage(CallHandler.STATE_SEND_REQUEST);
                break;
            case R.id.btn_call_end:
                // The other side is told to stop (sub_action 117) before this screen closes.
                sendCallEnd(remoteId);
                handler.sendEmptyMessage(CallHandler.STATE_CALL_END);
                break;
        }
    }
    @Override
    public void onBackPressed() {
        // Same gate as the title back button: the system back key is ignored while activeCount is
        // 1 or 2.
        if(app.activeCount == 1 || app.activeCount == 2){
            return;
        }else{
            super.onBackPressed();

        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the ringtone here silences it on every path that destroys the screen, including
        // the delayed finish.
        unregisterReceiver(receiver);
        stopRingtone();
    }

    private void sendCallRequest(String id, String tutkUid){

        NetworkRequest out = new NetworkRequest();
        out.setCallback(this);
        // Timeout of 60000 ms, one minute, for the reply that arrives in onResult.
        out.setTimeout(60000);
        String[] to = new String[1];
        to[0] = id;
        // The current GMT time string is parsed as a long and narrowed to its low 32 bits; for
        // example, a parsed 4294967297 becomes 1. This value is both the message sequence number
        // and the payload SN. The string must be all digits or Long.valueOf throws.
        int sn = Long.valueOf(DateUtils.formatNowGmt()).intValue();
        JSONObject inner = new JSONObject();
        // sub_action 116 is used for the request and for the accept or deny reply, while
        // sendCallEnd uses 117.
        inner.put("sub_action", 116);
        inner.put("SN", sn);
        inner.put("SEID", app.getFamily().getEid());
        inner.put("tutkUid", tutkUid);
        inner.put("tutkType","1");
        out.setBody(ProtocolMessage.buildMessageWithTeids(30011, sn, app.getAppEid(), null, to, inner));
        // With no NetService the request is dropped. The screen still posts STATE_SEND_REQUEST and
        // rings until the user or a broadcast ends it.
        if (netService != null) {
            netService.sendRequest(out);
        }
    }

    private void sendCallResponse(String id, int sn, String result){
        NetworkRequest out = new NetworkRequest();
        out.setCallback(null);
        out.setResendOnReconnect(false);
        String[] to = new String[1];
        to[0] = id;
        JSONObject inner = new JSONObject();
        inner.put("sub_action", 116);
        // Result is "0" for accept and "1" for deny. These are the same codes onResult reads from
        // tutk_result when this side is the caller.
        inner.put("tutk_result", result);
        inner.put("SEID", app.getFamily().getEid());
        out.setBody(ProtocolMessage.buildResponse(30011, sn, to, app.getAppEid(), inner));
        if (netService != null) {
            netService.sendRequest(out);
        }
    }

    private void sendCallEnd(String id) {
        NetworkRequest out = new NetworkRequest();
        out.setCallback(null);
        String[] to = new String[1];
        to[0] = id;
        // Fresh sequence number built the same way as in sendCallRequest. No callback is set for
        // this message.
        int sn = Long.valueOf(DateUtils.formatNowGmt()).intValue();
        JSONObject inner = new JSONObject();
        inner.put("sub_action", 117);
        inner.put("SEID", app.getFamily().getEid());
        out.setBody(ProtocolMessage.buildMessageWithTeids(30011, sn, app.getAppEid(), null, to, inner));
        if (netService != null) {
            netService.sendRequest(out);
        }
    }

    @Override
    public void onResult(JSONObject out, JSONObject in) {
        // Only replies with CID 30012 are handled. CID must be present as an Integer or the
        // unboxing throws.
        int cid = (Integer) in.get("CID");
        int rc = ProtocolMessage.getRc(in);
        if(cid == 30012){
            // The reply is acted on only while this side is still ringing (1). A late reply after
            // the call connected or closed is dropped.
            if (app.activeCount != 1) {
                return;
            }
            JSONObject inner = (JSONObject) in.get("PL");
            // No PL means the request failed. rc picks the toast, and every such reply ends in
            // STATE_SEND_REQUEST_FAIL, even rc 0 or above, which shows no toast. For example, rc
            // -160 shows the offline text, then the screen closes 4 seconds later.
            if (inner == null) {
                if (rc == -201) {
                    ToastUtils.showShortToast(this, getString(R.string.phone_network_error_prompt));
                } else if (rc == -160) {
                    ToastUtils.showShortToast(this, getString(R.string.offline));
                } else if (rc == -200) {
                    ToastUtils.showShortToast(this, getString(R.string.videocall_request_fail));
                    // Only on -200 is the other side also sent an end message.
                    sendCallEnd(remoteId);
                } else if (rc < 0) {
                    ToastUtils.showShortToast(this, getString(R.string.maybe_offline));
                }
                handler.sendEmptyMessage(CallHandler.STATE_SEND_REQUEST_FAIL);
            } else {
                String result = (String)inner.get("tutk_result");
                // A tutk_result other than "0" or "1" changes nothing, so the screen keeps
                // ringing.
                if ("0".equals(result)) {
                    handler.sendEmptyMessage(CallHandler.STATE_SEND_REQUEST_SUCCESS);
                } else if ("1".equals(result)) {
                    handler.sendEmptyMessage(CallHandler.STATE_CALL_RESPONSE_REFUSE);
                }
            }
        }
    }

    /**
     * Turns each STATE_ message code into a screen state. Each case sets activeCount first, so the
     * checks in onClick, onBackPressed, handleIntent and onResult see the new value.
     */
    @SuppressLint("HandlerLeak")
    private class CallHandler extends Handler {
        public static final int STATE_SEND_REQUEST = 0;

        public static final int STATE_SEND_REQUEST_SUCCESS = 1;

        public static final int STATE_SEND_REQUEST_FAIL = 2;

        public static final int STATE_CALL_RESPONSE_REFUSE = 3; // 拒绝

        public static final int STATE_RECEIVE_REQUEST = 4;

        public static final int STATE_CALL_RECEIVE = 5;

        public static final int STATE_CALL_END = 6;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case STATE_SEND_REQUEST:
                    app.activeCount = 1;
                    stateText.setText(getString(R.string.videocall_request_ing));
                    endLayout.setVisibility(View.VISIBLE);
                    Drawable headDrawable = app.loadAvatarDrawable(getResources(), deviceInfo.getHeadKey(), deviceInfo.getEid(), R.drawable.default_head, true);
                    ImageLoadUtil.load(headImg, R.drawable.videocall_default_head, headDrawable);
                    playRingtone();
                    break;
                case STATE_SEND_REQUEST_FAIL:
                    app.activeCount = 0;
                    stateText.setText(getString(R.string.videocall_request_fail));
                    endLayout.setVisibility(View.VISIBLE);
                    stopRingtone();
                    finishWithDelay(true);
                    break;
                case STATE_SEND_REQUEST_SUCCESS:
                    // Connected as caller: CallActivity takes over and this screen closes at once.
                    app.activeCount = 2;
                    stateText.setText(getString(R.string.videocall_conversation_ing));
                    endLayout.setVisibility(View.VISIBLE);
                    startCallActivity(tutkUid);
                    stopRingtone();
                    finish();
                    break;
                case STATE_CALL_RESPONSE_REFUSE:
                    app.activeCount = 0;
                    stateText.setText(getString(R.string.videocall_request_deny));
                    ToastUtils.showShortToast(CallReqActivity.this,getString(R.string.videocall_request_deny));
                    endLayout.setVisibility(View.VISIBLE);
                    stopRingtone();
                    finishWithDelay(true);
                    break;
                case STATE_RECEIVE_REQUEST:
                    // The incoming ring shows accept and deny and hides the end button.
                    app.activeCount = 1;
                    stateText.setText(getString(R.string.videocall_receive_request));
                    endLayout.setVisibility(View.GONE);
                    receiveLayout.setVisibility(View.VISIBLE);
                    Drawable drawable = app.loadAvatarDrawable(getResources(), deviceInfo.getHeadKey(), deviceInfo.getEid(), R.drawable.default_head, true);
                    ImageLoadUtil.load(headImg, R.drawable.videocall_default_head, drawable);
                    playRingtone();
                    break;
                case STATE_CALL_RECEIVE:
                    app.activeCount = 2;
                    stateText.setText(getString(R.string.videocall_conversation_ing));
                    receiveLayout.setVisibility(View.GONE);
                    endLayout.setVisibility(View.VISIBLE);
                    stopRingtone();
                    startCallActivity(tutkUid);
                    finishWithDelay(false);
                    break;
                case STATE_CALL_END:
                    app.activeCount = 0;
                    stateText.setText(getString(R.string.videocall_end));
                    stopRingtone();
                    // Ending closes at once; only failure and refusal wait before closing.
                    finishWithDelay(false);
                    break;
            }
        }
    }

    private void startCallActivity(String tutkUid){
        Intent intent = new Intent(this, CallActivity.class);
        intent.putExtra("tutkUid",tutkUid);
        intent.putExtra("tutkType","1");
        intent.putExtra("EID", deviceInfo.getEid());
        startActivity(intent);
    }

    private void finishWithDelay(boolean isDelay) {
        if (isDelay) {
            // Posted on the same handler, so finish runs 4000 ms later on the main thread while
            // the failure or refusal text stays on screen.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 4000L);
        } else {
            finish();
        }
    }

    private void playRingtone() {
        try {
			AudioPlayer.getInstance().prepare(app);
            // The bell is an app asset. An IOException, such as a missing file, is only printed,
            // so the call flow goes on without sound.
            AssetFileDescriptor descriptor = assetManager.openFd("music/bell.mp3");
            AudioPlayer.getInstance().play(descriptor, app);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void stopRingtone() {
        // Stops the same shared AudioPlayer instance that playRingtone started.
        AudioPlayer.getInstance().stop(app);
    }
}
