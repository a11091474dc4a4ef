/*
 * Shows the brand and serial number of one family device. The "watch_id" extra selects the member
 * in onCreate, and each onResume refreshes the rows, first reloading the device from DeviceDao
 * when its serial number or QR string is missing.
 */
package com.evdevan.xunsmart.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalderel.robot.R;
import com.evdevan.xunsmart.bean.DeviceInfo;
import com.evdevan.xunsmart.dao.DeviceDao;
import com.evdevan.xunsmart.view.CustomSettingView;

public class DeviceInfoActivity extends NormalActivity {
	private DeviceInfo deviceInfo;
	private CustomSettingView snView, brandView;
	private ImageButton backButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_info);
		TextView titleView = (TextView) this.findViewById(R.id.tv_title);
		titleView.setText(R.string.device_qr_info);
		Bundle b = getIntent().getExtras();
		String watchId=b.getString("watch_id");

		// Looked up once per creation; refreshViews works on this cached object.
		deviceInfo = app.getFamily().findMember(watchId);

		initViews();
		bindListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing on every resume picks up a serial number that storage filled in since the
		// last visit.
		refreshViews();
	}

	private void initViews() {
		backButton = (ImageButton) findViewById(R.id.iv_title_back);
		brandView = (CustomSettingView) findViewById(R.id.layout_device_brand);
		snView = (CustomSettingView) findViewById(R.id.layout_device_sn);
	}

	private void bindListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceInfoActivity.this.finish();
			}
		});
	}

	private void refreshViews() {
		brandView.setIvArrow(null);
		snView.setIvArrow(null);
		
		// Loads from storage when either the serial or the QR string is absent; the returned
		// object replaces the cached one for later resumes.
		if(deviceInfo.getMachSerialNo()==null||deviceInfo.getQrStr()==null){
			deviceInfo = DeviceDao.getInstance(this).loadDevice(deviceInfo);
		}
		String serialNo=deviceInfo.getMachSerialNo();
		// A null or empty serial number both show an empty state text.
		if(serialNo!=null&&serialNo.length()>0)
			snView.setState(serialNo);
		else
			snView.setState("");
	}
}
