/*
 * Starts device binding: the user either scans a QR code through MipcaActivityCapture or types a
 * code in BindInputImsiActivity, and the scan result is routed to BindResultActivity. Leaving this
 * screen while the family has no members logs the user out, with the reason that binding has not
 * ended. The screen closes itself on the bind-end broadcast, registered in onCreate and
 * unregistered in onDestroy.
 */
package com.evdevan.xunsmart.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalderel.robot.R;

public class BindNewActivity extends NormalActivity {

	private Button nextButton;
	private Button randomCodeButton;
	private ImageButton backButton;
	private TextView titleView;

	private BroadcastReceiver bindEndReceiver;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_guide);
		setStatusBarColor(getResources().getColor(R.color.welcome_bg_color));
		registerBindReceiver();

		nextButton = (Button)findViewById(R.id.btn_next_step);
		randomCodeButton = (Button)findViewById(R.id.btn_random_code);
		randomCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(BindNewActivity.this, BindInputImsiActivity.class);
				startActivity(intent);
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(BindNewActivity.this, MipcaActivityCapture.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Request code 1 is the value onActivityResult checks to pick up the scan result.
				startActivityForResult(intent, 1);
			}
		});

		titleView = (TextView)findViewById(R.id.tv_title);
		titleView.setVisibility(View.VISIBLE);
		titleView.setText(getString(R.string.bind_new_title));
		backButton = (ImageButton)findViewById(R.id.iv_title_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a null or empty member list the title back button logs out instead of just
				// closing this screen.
				if (app.getFamily().getMembers() == null || app.getFamily().getMembers().size() == 0) {
					app.logout("bind not end quit login");
				} else {
					finish();
				}
			}
		});


	}

	private void registerBindReceiver(){
		bindEndReceiver=new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				String action=intent.getAction();
				if(action.equals("com.jalderel.robot.action.receive.bindend")){
					BindNewActivity.this.finish();
				}
			}
		};
		IntentFilter intentFilter=new IntentFilter();
		intentFilter.addAction("com.jalderel.robot.action.receive.bindend");
		registerReceiver(bindEndReceiver, intentFilter);
	}

	private void unregisterBindReceiver(){
		try {
			unregisterReceiver(bindEndReceiver);
		} catch (Exception e) {
		
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (app.getFamily().getMembers() == null || app.getFamily().getMembers().size() == 0) {
			app.logout("bind not end quit login");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterBindReceiver();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 1 with RESULT_OK is handled, so a cancelled scan does nothing. A serial
		// already in the family gives code 0 with the already-bound message, a new serial gives
		// code 1 and is passed as "SerialNo", and a missing "result" gives code 0 with the
		// wrong-code message.
		if(requestCode==1){
			if(resultCode==RESULT_OK){
				Bundle bundle = data.getExtras();
				String scanResult = bundle.getString("result");
				if(scanResult!=null){
					if(app.getFamily().hasMemberNamed(scanResult)){
						Intent intent=new Intent();
						intent.setClass(this, BindResultActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("result_code", 0);
						intent.putExtra("msg_content", getText(R.string.bind_result_binded));
						startActivity(intent);
					}else{
						Intent intent=new Intent();
						intent.setClass(this, BindResultActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("result_code", 1);
						intent.putExtra("SerialNo", scanResult);
						intent.putExtra("msg_content", getText(R.string.bind_result_req_send));
						startActivity(intent);
					}
				}else{
					Intent intent=new Intent();
					intent.setClass(this, BindResultActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("result_code", 0);
					intent.putExtra("msg_content", getText(R.string.bind_result_wrong));
					startActivity(intent);
				}
			}
		}
	}

}
