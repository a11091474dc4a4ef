package com.evdevan.xunsmart.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalderel.robot.R;
import com.evdevan.xunsmart.bean.NetworkRequest;
import com.evdevan.xunsmart.utils.ProtocolMessage;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * Result page of the bind screens (BindNewActivity, BindInputImsiActivity): shows "msg_content".
 * With "result_code" 1 it sends the bind request 20171 for the scanned "SerialNo" or the typed
 * "imsi", marks its SN "0" in the bind request map and closes the bind screens with the bind-end
 * broadcast. While this page is on top, NetService hands it the 20172 reply as
 * "...receive.join.watch.resp": a success goes back to NetService's own handling (groups query,
 * then the first set-up of the watch), any other answer leads to BindFailActivity.
 */
public class BindResultActivity extends NormalActivity implements View.OnClickListener {
    private View backButton;
    private View okButton;
    private int bindSn;
    private BroadcastReceiver joinRespReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_result);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.bind_new_title);
        ((TextView) findViewById(R.id.tv_bind_result)).setText(getIntent().getCharSequenceExtra("msg_content"));
        backButton = findViewById(R.id.iv_title_back);
        backButton.setOnClickListener(this);
        okButton = findViewById(R.id.btn_bind_result_ok);
        okButton.setOnClickListener(this);

        if (getIntent().getIntExtra("result_code", 0) == 1) {
            registerJoinRespReceiver();
            sendBindRequest();
            sendBroadcast(new Intent("com.jalderel.robot.action.receive.bindend"));
        }
    }

    private void sendBindRequest() {
        JSONObject pl = new JSONObject();
        String serialNo = getIntent().getStringExtra("SerialNo");
        if (serialNo != null) {
            pl.put("SerialNo", serialNo);
        } else {
            pl.put("imsi", getIntent().getStringExtra("imsi"));
        }
        NetworkRequest request = new NetworkRequest();
        request.setBody(app.buildRequest(20171, pl));
        bindSn = ProtocolMessage.getSn(request.getBody());
        app.getBindStateBySn().put("" + bindSn, "0");
        if (app.getNetService() != null) {
            app.getNetService().sendRequest(request);
        }
    }

    private void registerJoinRespReceiver() {
        joinRespReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                JSONObject reply = (JSONObject) JSONValue.parse(intent.getStringExtra("json_msg"));
                if (ProtocolMessage.getSn(reply) != bindSn) {
                    return;
                }
                app.getBindStateBySn().remove("" + bindSn);
                if (ProtocolMessage.getRc(reply) == 1) {
                    // With the SN out of the map, NetService handles the reply as its own.
                    app.getNetService().onResult(null, reply);
                } else {
                    startActivity(new Intent(BindResultActivity.this, BindFailActivity.class));
                }
                finish();
            }
        };
        registerReceiver(joinRespReceiver, new IntentFilter("com.jalderel.robot.action.receive.join.watch.resp"));
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (joinRespReceiver != null) {
            unregisterReceiver(joinRespReceiver);
        }
    }
}
