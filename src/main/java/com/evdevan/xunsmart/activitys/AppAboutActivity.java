/*
 * Shows the app's version label and a row that opens the user agreement. The version name is read
 * once in onCreate and written into the label on each onResume, so loadAppVersion must run before
 * updateViews. Tapping the privacy row opens HelpWebActivity with the agreement address and a
 * request parameter built from the application's device data.
 */
package com.evdevan.xunsmart.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalderel.robot.R;
import com.evdevan.xunsmart.AppConstants;
import com.evdevan.xunsmart.AppInfo;
import com.evdevan.xunsmart.utils.LogUtil;
import com.evdevan.xunsmart.view.CustomSettingView;

public class AppAboutActivity extends NormalActivity implements View.OnClickListener {

    private TextView titleView;
    private ImageButton backView;
    private CustomSettingView privacyView;
    private TextView versionView;

    private String appVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_app_about);
        initViews();
        loadAppVersion();
        bindListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateViews();
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.tv_title);
        backView = (ImageButton) findViewById(R.id.iv_title_back);
        privacyView = (CustomSettingView) findViewById(R.id.layout_privacy);
        versionView = (TextView) findViewById(R.id.tv_app_ver_name);
    }

    private void loadAppVersion() {
        // Read from AppInfo once per creation, so the label shows the installed version without
        // looking it up again on resume.
        appVersion = AppInfo.getInstance(getApplicationContext()).getVersionName();
    }

    private void bindListeners(){
        backView.setOnClickListener(this);
        privacyView.setOnClickListener(this);
    }

    private void updateViews(){
        titleView.setText(R.string.app_about);
        // A version name such as 1.2.3 is shown as V1.2.3.
        versionView.setText("V" + appVersion);
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by view id; any other id falls through without action.
        switch (v.getId()){
            case R.id.iv_title_back:
                this.finish();
                break;
            case R.id.layout_privacy:
                Intent intent = new Intent(AppAboutActivity.this, HelpWebActivity.class);
                intent.putExtra("privacy", true);
                intent.putExtra("page", AppConstants.userAgreementUrl);
                // The JSON is built once for the extra and again for the log line, so the logged
                // text comes from a separate call.
                intent.putExtra("params", "requestData=" + app.buildDeviceUpdateJson());
                LogUtil.info("HYY requestData=" + app.buildDeviceUpdateJson());
                startActivity(intent);

                break;
            default:
                break;
        }
    }
}
