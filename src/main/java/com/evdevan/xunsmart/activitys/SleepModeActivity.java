/*
 * Edits the start and end times of a sleep period held in a SleepTimeBean passed in as the
 * "sleeptime" extra, and hands the edited bean back with result code 100. Tapping a time row
 * highlights it through updateSelection and opens an hour-minute picker. The picker's callbacks
 * write the chosen strings straight into the bean and redraw that row's text. The confirm button
 * rejects a period whose start equals its end. onResult handles server replies for two CID values:
 * it saves a returned sleep list through the network service and shows a toast for certain failure
 * codes.
 */
package com.evdevan.xunsmart.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalderel.robot.R;
import com.evdevan.xunsmart.bean.DeviceInfo;
import com.evdevan.xunsmart.bean.SleepTimeBean;
import com.evdevan.xunsmart.callback.JsonCallback;
import com.evdevan.xunsmart.utils.ProtocolMessage;
import com.evdevan.xunsmart.utils.TimePickerHelper;
import com.evdevan.xunsmart.utils.ToastUtils;
import com.evdevan.xunsmart.view.CustomerPickerView;

import net.minidev.json.JSONObject;

public class SleepModeActivity extends NormalActivity implements View.OnClickListener, JsonCallback {

    private TextView titleView;
    private RelativeLayout startTimeView;
    private TextView startTimeDetail;
    private RelativeLayout endTimeView;
    private TextView endTimeDetail;
    private ImageButton menuButton;
    private ImageButton backButton;

    private ImageView selectStartIcon;
    private ImageView selectEndIcon;
    private TextView startTimeTitle;
    private TextView endTimeTitle;

    /**
     * The primary family member at creation; its eid keys the sleep list saved in onResult.
     */
    private DeviceInfo member ;

    /**
     * The picker callbacks edit this in place and confirm returns it whole; it has to be non-null
     * from onCreate on, because onResume reads it.
     */
    private SleepTimeBean sleepTime ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep_mode);
        member = app.getFamily().getPrimaryMember();
        initViews();
        // Requires the "sleeptime" extra, since refreshTimeText in onResume reads the bean's
        // fields without a null check.
        loadSleepTime(getIntent());
        bindListeners();

    }

    @Override
    protected void onResume() {
        super.onResume();
        menuButton.setVisibility(View.VISIBLE);
        titleView.setText(getString(R.string.sleep_mode));
        // The text is rebuilt from the bean on every resume, after onCreate has set up the views
        // and the bean.
        refreshTimeText();
    }

    private void initViews(){
        titleView = (TextView)findViewById(R.id.tv_title);
        backButton = (ImageButton) findViewById(R.id.iv_title_back);
        menuButton = (ImageButton) findViewById(R.id.iv_title_menu);

        startTimeView = (RelativeLayout) findViewById(R.id.start_time_view);
        startTimeDetail = (TextView) findViewById(R.id.start_time_title_detail);
        endTimeView = (RelativeLayout) findViewById(R.id.end_time_view);
        endTimeDetail = (TextView) findViewById(R.id.end_time_title_detail);
        selectStartIcon = (ImageView) findViewById(R.id.iv_select_start);
        selectEndIcon = (ImageView) findViewById(R.id.iv_select_end);
        startTimeTitle = (TextView)findViewById(R.id.start_time_title);
        endTimeTitle = (TextView)findViewById(R.id.end_time_title);
        menuButton.setBackgroundResource(R.drawable.btn_confirm_selector);
        backButton.setBackgroundResource(R.drawable.btn_cancle_selector);
    }

    private void loadSleepTime(Intent intent){
        sleepTime = (SleepTimeBean)intent.getSerializableExtra("sleeptime");
    }

    private void bindListeners(){
        backButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        startTimeView.setOnClickListener(this);
        endTimeView.setOnClickListener(this);
        menuButton.setOnClickListener(this);
    }

    private void refreshTimeText(){
        // Hour and minute are joined as stored strings, so "22" and "30" give "22:30"; no padding
        // is added here.
        startTimeDetail.setText(sleepTime.startHour+":"+sleepTime.startMinute);
        endTimeDetail.setText(sleepTime.endHour+":"+sleepTime.endMinute);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.start_time_view:
                updateSelection(1);
                // Hour and minute arrive in separate callbacks, so each listener updates one field
                // and redraws the row using the other field's current value.
                TimePickerHelper.showHourMinutePicker(this, sleepTime.startHour, sleepTime.startMinute, 1, new CustomerPickerView.OnSelectListener() {
                    @Override
                    public void onSelect(String selectHour) {
                        sleepTime.startHour = selectHour;
                        startTimeDetail.setText(sleepTime.startHour+":"+sleepTime.startMinute);
                    }
                }, new CustomerPickerView.OnSelectListener() {
                    @Override
                    public void onSelect(String selectMinute) {
                        sleepTime.startMinute = selectMinute;
                        startTimeDetail.setText(sleepTime.startHour+":"+sleepTime.startMinute);
                    }
                });

                break;
            case R.id.end_time_view:
                updateSelection(2);
                TimePickerHelper.showHourMinutePicker(this, sleepTime.endHour, sleepTime.endMinute, 2, new CustomerPickerView.OnSelectListener() {
                    @Override
                    public void onSelect(String selectHour) {
                        sleepTime.endHour = selectHour;
                        endTimeDetail.setText(sleepTime.endHour+":"+sleepTime.endMinute);
                    }
                }, new CustomerPickerView.OnSelectListener() {
                    @Override
                    public void onSelect(String selectMinute) {
                        sleepTime.endMinute = selectMinute;
                        endTimeDetail.setText(sleepTime.endHour+":"+sleepTime.endMinute);
                    }
                });
                break;
            case R.id.iv_title_menu:
                // Fields are compared as strings: start "22","00" against end "22","00" is
                // rejected, and any other pair is accepted, even one that ends earlier in the day
                // than it starts.
                if(sleepTime.startHour.equals(sleepTime.endHour) && sleepTime.startMinute.equals(sleepTime.endMinute)){
                    ToastUtils.showShortToast(this,getString(R.string.starttime_cannot_equals_endtime));
                    return;
                }
                Intent msg = new Intent();
                msg.putExtra("sleeptime",sleepTime);
                // Uses result code 100 rather than RESULT_OK, so a caller reading the bean back
                // has to match 100.
                setResult(100,msg);
                SleepModeActivity.this.finish();
                break;
            case R.id.iv_title_back:
                // Leaves without setting a result, so the edits are not passed back.
                finish();
                break;
        }
    }

    /**
     * 1 shows the start icon with an orange start title and a black end title; 2 does the reverse;
     * any other value changes nothing.
     */
    private void updateSelection(int pos){
        if(pos==1){
            selectStartIcon.setVisibility(View.VISIBLE);
            startTimeTitle.setTextColor(getResources().getColor(R.color.bg_color_orange));
            selectEndIcon.setVisibility(View.INVISIBLE);
            endTimeTitle.setTextColor(getResources().getColor(R.color.black));
        }else if(pos==2){
            selectStartIcon.setVisibility(View.INVISIBLE);
            startTimeTitle.setTextColor(getResources().getColor(R.color.black));
            selectEndIcon.setVisibility(View.VISIBLE);
            endTimeTitle.setTextColor(getResources().getColor(R.color.bg_color_orange));
        }
    }

    @Override
    public void onResult(JSONObject request, JSONObject response) {
        // CID is cast straight to int, so the response has to carry it as an Integer.
        int cid =(int) response.get("CID");
        int rc = ProtocolMessage.getRc(response);
        // For 60032 the payload comes from the sent request and only rc 1 counts as success. For
        // 60052 it comes from the response and any positive rc counts.
        if(cid == 60032){
            JSONObject msgbody = (JSONObject) request.get("PL");
            if(rc== 1){
                // The sleep list is saved under the primary member's eid, then both rows are
                // redrawn from the bean; any rc other than 1 in this branch is silent.
                if(msgbody.containsKey("SleepList")) {
                    String sleepListJson = (String) msgbody.get("SleepList");
                    app.getNetService().saveSleepMode(member.getEid(),sleepListJson);
                }
                refreshTimeText();
            }
        }else if (cid == 60052){
            if(rc > 0){
                JSONObject msgbody = (JSONObject) response.get("PL");
                if(msgbody.containsKey("SleepList")) {
                    String sleepListJson = (String) msgbody.get("SleepList");
                    app.getNetService().saveSleepMode(member.getEid(),sleepListJson);
                }
                refreshTimeText();
            }else if(rc == -200){
                ToastUtils.showShortToast(this, getString(R.string.phone_set_timeout));
            }else if(rc == -201 || rc == -202){
                ToastUtils.showShortToast(this,getString(R.string.phone_network_error_prompt));
            }else if(rc == -12){
                ToastUtils.showShortToast(this,getString(R.string.phone_set_error));
            }
        }
    }
}
