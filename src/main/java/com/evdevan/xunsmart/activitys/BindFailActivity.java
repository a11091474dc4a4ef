/*
 * Shows the device-binding failure screen with a back button that closes it; the title is set on
 * each resume after initViews has bound the views in onCreate.
 */
package com.evdevan.xunsmart.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalderel.robot.R;

public class BindFailActivity extends NormalActivity{

    private ImageButton backView;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bind_fail);
        initViews();
        bindListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set in onResume rather than onCreate, so the title is written again whenever the screen
        // returns to the front.
        titleView.setText(getString(R.string.device_bind_fail_title));
    }
    private void initViews(){
        backView = (ImageButton) findViewById(R.id.iv_title_back);
        titleView = (TextView) findViewById(R.id.tv_title);
    }

    private void bindListeners(){
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BindFailActivity.this.finish();
            }
        });
    }
}
