/*
 * Static screen that shows the find-QR layout under the bind-new title, with a back button that
 * closes it.
 */
package com.evdevan.xunsmart.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalderel.robot.R;

public class FindQrActivity extends NormalActivity implements View.OnClickListener {
    private TextView titleView;
    private View backView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_find_qr);
        this.initViews();
    }

    private void initViews() {
        this.titleView = (TextView) this.findViewById(R.id.tv_title);
        this.backView = this.findViewById(R.id.iv_title_back);
        this.titleView.setText(this.getResources().getString(R.string.bind_new_title));
        this.backView.setOnClickListener(this);
    }

    /**
     * Only the title back button is registered here, so any other id falls through and nothing
     * happens.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_title_back)
            FindQrActivity.this.finish();
    }
}
