/*
 * The apply and rest values live in the bean from the extra. Each row opens a minute picker, and
 * the chosen value is written straight into the bean and redrawn. Only the confirm button in the
 * title bar returns the edited bean. The back button finishes without setting a result, so the
 * caller gets RESULT_CANCELED.
 */
package com.evdevan.xunsmart.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalderel.robot.R;
import com.evdevan.xunsmart.bean.ProtectEyeBean;
import com.evdevan.xunsmart.utils.TimePickerHelper;
import com.evdevan.xunsmart.view.CustomerPickerView;

/**
 * Edits the apply and rest minutes of the eye protection passed in as the "protectEye" extra and
 * returns the bean under the same extra.
 */
public class ProtectEyeActivity extends NormalActivity implements View.OnClickListener {

    private TextView applyTimeDetail;
    private TextView restTimeDetail;
    private ImageButton menuButton;
    private ImageButton backButton;

    /**
     * refreshTimeText reads this bean at once in onCreate, so the screen needs the "protectEye"
     * extra to be present.
     */
    private ProtectEyeBean protectEye;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protect_eye);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.protect_eye);
        backButton = (ImageButton) findViewById(R.id.iv_title_back);
        menuButton = (ImageButton) findViewById(R.id.iv_title_menu);
        applyTimeDetail = (TextView) findViewById(R.id.apply_time_detail);
        restTimeDetail = (TextView) findViewById(R.id.rest_time_detail);
        // The title bar's menu and back buttons are given the confirm and cancel drawables.
        menuButton.setBackgroundResource(R.drawable.btn_confirm_selector);
        backButton.setBackgroundResource(R.drawable.btn_cancle_selector);
        protectEye = (ProtectEyeBean) getIntent().getSerializableExtra("protectEye");
        backButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        findViewById(R.id.apply_time_view).setOnClickListener(this);
        findViewById(R.id.rest_time_view).setOnClickListener(this);
        refreshTimeText();
    }

    private void refreshTimeText() {
        // The minutes are stored as strings and shown with the localized minute suffix, so "45" is
        // shown as "45" followed by that suffix.
        applyTimeDetail.setText(protectEye.applyTime + getString(R.string.minute));
        restTimeDetail.setText(protectEye.restTime + getString(R.string.minute));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.apply_time_view:
                // The picker opens on the current apply minutes. The third argument is 1 here,
                // while the rest-time row passes 2.
                TimePickerHelper.showMinutePicker(this, protectEye.applyTime, 1, new CustomerPickerView.OnSelectListener() {
                    @Override
                    public void onSelect(String minute) {
                        protectEye.applyTime = minute;
                        refreshTimeText();
                    }
                });
                break;
            case R.id.rest_time_view:
                TimePickerHelper.showMinutePicker(this, protectEye.restTime, 2, new CustomerPickerView.OnSelectListener() {
                    @Override
                    public void onSelect(String minute) {
                        protectEye.restTime = minute;
                        refreshTimeText();
                    }
                });
                break;
            case R.id.iv_title_menu:
                // Only this path sets RESULT_OK, and the bean goes back under the same extra key
                // it came in with.
                setResult(RESULT_OK, new Intent().putExtra("protectEye", protectEye));
                finish();
                break;
            case R.id.iv_title_back:
                finish();
                break;
        }
    }
}
