package com.evdevan.xunsmart.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalderel.robot.R;

/**
 * The parent password screen of the watch named by the "watch_id" extra: a title and a way back.
 */
public class ParentPwdActivity extends NormalActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parent_pwd);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.parent_pwd);
        findViewById(R.id.iv_title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
