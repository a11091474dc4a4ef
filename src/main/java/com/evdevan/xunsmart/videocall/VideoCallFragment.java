/*
 * Shows the primary family member's video-call page: name, battery icon, an optional background
 * picture and a call button. onCreateView caches the app and that member, builds the views, then
 * registers DeviceInfoReceiver. That receiver's broadcasts refresh the battery icon, the name or
 * the background while the fragment lives. The call button checks the member's tutkUid, sleep mode
 * and the network type before asking NetService to start the call, either directly or after a
 * confirmation dialog.
 */
package com.evdevan.xunsmart.videocall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalderel.robot.R;
import com.evdevan.xunsmart.XunSmartApp;
import com.evdevan.xunsmart.activitys.DeviceSettingActivity;
import com.evdevan.xunsmart.activitys.MainActivity;
import com.evdevan.xunsmart.callback.JsonCallback;
import com.evdevan.xunsmart.bean.DeviceInfo;
import com.evdevan.xunsmart.utils.ToastUtils;
import com.evdevan.xunsmart.utils.NetworkUtil;
import com.evdevan.xunsmart.utils.DialogUtil;

import java.io.File;

import net.minidev.json.JSONObject;

public class VideoCallFragment extends Fragment implements JsonCallback {
    private View titleBar;
    private ImageButton infoBtn;
    private ImageButton setBtn;
    private ImageView headImg;
    private TextView devNameText;
    private ImageView bgImg;
    private ImageButton callBtn;
    private DeviceInfo deviceInfo;
    /**
     * Registered by initReceiver and unregistered in onDestroy; initReceiver keeps at most one
     * registered at a time.
     */
    private DeviceInfoReceiver mReceiver;

    private XunSmartApp app;

    private ImageView batteryImg;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_call, container,false);
        // app must be set before initViews, which reads the device list through it.
        // updateBatteryImg needs batteryImg, so it runs after initViews.
        app = (XunSmartApp) getActivity().getApplication();
        // deviceInfo is fixed here. Later broadcasts and the call button read this same object
        // rather than fetching the primary member again.
        deviceInfo = app.getFamily().getPrimaryMember();

        initViews(view);
        setImgBg();
        initReceiver();
        bindListeners();
        updateBatteryImg();
        return view;
    }


    private void initViews(View parent) {
        titleBar = parent.findViewById(R.id.title);
        infoBtn = (ImageButton) parent.findViewById(R.id.iv_title_userinfo);
        // With more than one member, the left title button gets the back icon, and in
        // bindListeners it closes the activity.
        if (app.getFamily().getMembers().size() > 1)
            infoBtn.setBackgroundResource(R.drawable.btn_title_back_selector);
        setBtn = (ImageButton) parent.findViewById(R.id.iv_title_menu);
        devNameText = (TextView) parent.findViewById(R.id.device_name);
        devNameText.setText(deviceInfo.getNickName());
        bgImg = (ImageView) parent.findViewById(R.id.iv_videocall_img);
        headImg = (ImageView) parent.findViewById(R.id.iv_videocall_head);
        callBtn = (ImageButton) parent.findViewById(R.id.btn_videocall);
        batteryImg = (ImageView) parent.findViewById(R.id.iv_battery_level);
    }

    private void setImgBg(){
        // The picture path is <video call dir>/<eid>/<eid>.jpg; for eid abc that is
        // <dir>/abc/abc.jpg. When the file is absent, the layout's own image stays.
        File bgFile = new File(XunSmartApp.getVideoCallDir() + "/" + deviceInfo.getEid() + "/" + deviceInfo.getEid()+".jpg");
        if(bgFile.exists()){
            BitmapDrawable bd = new BitmapDrawable(app.getResources(), bgFile.getPath());
            bgImg.setBackground(bd);
            // The view is stretched to fill its RelativeLayout parent only when a picture was
            // found.
            ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            bgImg.setLayoutParams(params);
        }
    }

    private void initReceiver(){
        // Unregistering any earlier receiver first keeps a repeated onCreateView on the same
        // fragment from leaving two registered.
        if (mReceiver != null) {
            mReceiver.unregister(getActivity());
        }
        mReceiver = new DeviceInfoReceiver();
        mReceiver.register(getActivity());
    }

    private void bindListeners() {
        infoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With exactly one member, the button opens the picker anchored at the title bar,
                // which needs the host to be MainActivity. With any other count it closes the
                // activity.
                if (app.getFamily().getMembers().size() == 1)
                    ((MainActivity)getActivity()).openSelectItemDialog(titleBar);
                else
                    getActivity().finish();
            }
        });
        setBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), DeviceSettingActivity.class);
                // Reads the primary member at click time, which may differ from the deviceInfo
                // cached in onCreateView.
                intent.putExtra("watch_id", app.getFamily().getPrimaryMember().getEid());
                startActivity(intent);
            }
        });
        callBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: missing tutkUid, then sleep time for this member, then
                // network type. Each failing check shows a toast and stops.
                if (deviceInfo.getTutkUid() == null) {
                    ToastUtils.showShortToast(getActivity(),getActivity().getString(R.string.videocall_tutkuid_null));
                    return;
                }
                if(app.isInSleepMode(deviceInfo.getEid())){
                    ToastUtils.showShortToast(getActivity(),getActivity().getString(R.string.videocall_cannot_in_sleeptime));
                    return;
                }
                int networkType = NetworkUtil.getNetworkType(getActivity());
                // Network type 1 asks for confirmation first, -1 means no network, and any other
                // type starts the call right away.
                switch (networkType) {
                    case 1:
                        showMobileCallDialog();
                        break;
                    case -1:
                        ToastUtils.showShortToast(getActivity(),getActivity().getString(R.string.phone_network_error_prompt));
                        break;
                    default:
                        if (app.getNetService() != null) {
                            app.getNetService().startCall(deviceInfo);
                        }
                }
            }
        });
    }

    private class DeviceInfoReceiver extends BroadcastReceiver {

        public void register(Context context) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.jalderel.robot.action.receive.battery.level.change");
            intentFilter.addAction("com.jalderel.robot.action.receive.get.device.info");
            intentFilter.addAction("com.jalderel.robot.action.receive.set.device.info.change");
            intentFilter.addAction("com.jalderel.robot.action.iotc.stop.broadcast");
            context.registerReceiver(this, intentFilter);
        }

        public void unregister(Context context) {
            context.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent data) {
            if ("com.jalderel.robot.action.receive.battery.level.change".equals(data.getAction())) {
                updateBatteryImg();
            }
            else if("com.jalderel.robot.action.receive.get.device.info".equals(data.getAction())
                    || "com.jalderel.robot.action.receive.set.device.info.change".equals(data.getAction())){
                // Re-reads the nickname from the cached deviceInfo.
                devNameText.setText(deviceInfo.getNickName());
            }
            else if("com.jalderel.robot.action.iotc.stop.broadcast".equals(data.getAction())){
                // Same picture lookup as setImgBg, run again on the iotc stop broadcast so a
                // picture that now exists is shown.
                File bgFile = new File(XunSmartApp.getVideoCallDir() + "/" + deviceInfo.getEid() + "/" + deviceInfo.getEid()+".jpg");
                if(bgFile.exists()){
                    BitmapDrawable bd = new BitmapDrawable(app.getResources(), bgFile.getPath());
                    bgImg.setBackground(bd);
                    ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
                    bgImg.setLayoutParams(params);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with initReceiver: the receiver stays registered across view recreation until the
        // fragment itself is destroyed.
        mReceiver.unregister(getActivity());
    }

    private void showMobileCallDialog(){
        DialogUtil.createDialog(getActivity(),
                getString(R.string.prompt),
                getString(R.string.videocall_request_in_mobile),
                new DialogUtil.DialogButtonListener() {
                    // Cancel takes no action of its own.
                    @Override
                    public void onClick(View v) {

                    }
                },getString(R.string.cancel),
                new DialogUtil.DialogButtonListener() {
                    @Override
                    public void onClick(View v) {
                        // Confirm starts the call the same way as the direct path in the call
                        // button.
                        if (app.getNetService() != null) {
                            app.getNetService().startCall(deviceInfo);
                        }
                    }
                },getString(R.string.confirm)
        ).show();
    }

    private void updateBatteryImg(){
        // Stored per member under its eid followed by "battery_level". An empty or missing value
        // leaves the icon unchanged.
        String batteryLevelStr = app.getStringPref(deviceInfo.getEid() + "battery_level", "");
        if (!TextUtils.isEmpty(batteryLevelStr)) {
            // The level is the second "_"-separated part. A stored value whose second part is 35
            // gives level 35, which shows battery_level_40. A value without "_", or with a
            // non-number there, throws.
            int batteryLevel = Integer.parseInt(batteryLevelStr.split("_")[1]);
            // Bands include their upper limit: 0–20, 21–40, 41–60, 61–80, then anything above 80.
            if (batteryLevel <= 20)
                batteryImg.setImageResource(R.drawable.battery_level_20);
            else if (batteryLevel <= 40)
                batteryImg.setImageResource(R.drawable.battery_level_40);
            else if (batteryLevel <= 60)
                batteryImg.setImageResource(R.drawable.battery_level_60);
            else if (batteryLevel <= 80)
                batteryImg.setImageResource(R.drawable.battery_level_80);
            else
                batteryImg.setImageResource(R.drawable.battery_level_100);
        }
    }

    /**
     * Every result passed here is ignored.
     */
    @Override
    public void onResult(JSONObject out, JSONObject in) {

    }
}
