/*
 * The save button checks both entries before anything is sent. It then hands the password to
 * NetService.sendWatchSetting with this screen as the JsonCallback. onResult closes the screen on
 * reply code 1; otherwise it stays open with an error toast so the user can try again.
 */
package com.evdevan.xunsmart.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalderel.robot.R;
import com.evdevan.xunsmart.bean.DeviceInfo;
import com.evdevan.xunsmart.callback.JsonCallback;
import com.evdevan.xunsmart.utils.DateUtils;
import com.evdevan.xunsmart.utils.ProtocolMessage;
import com.evdevan.xunsmart.utils.ToastUtils;

import net.minidev.json.JSONObject;

/**
 * The parent password screen of the watch named by the "watch_id" extra: the password, typed twice,
 * is sent to the watch as its "parent_pwd" setting. An empty or unequal entry is refused here.
 */
public class ParentPwdActivity extends NormalActivity implements View.OnClickListener, JsonCallback {

    private EditText pwdEdit;
    private EditText pwdAgainEdit;
    private DeviceInfo watch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parent_pwd);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.parent_pwd);
        pwdEdit = (EditText) findViewById(R.id.et_parent_pwd);
        pwdAgainEdit = (EditText) findViewById(R.id.et_parent_pwd_again);
        // The watch is looked up once in the family by the extra, and the save path uses its EID
        // and watch id.
        watch = app.getFamily().findMember(getIntent().getStringExtra("watch_id"));
        findViewById(R.id.iv_title_back).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_title_back:
                finish();
                break;
            case R.id.btn_save:
                String pwd = pwdEdit.getText().toString();
                // This check comes before the equality test, so two empty fields show the empty
                // message, not the one for unequal entries.
                if (pwd.length() == 0) {
                    ToastUtils.showShortToast(this, getString(R.string.parent_pwd_empty));
                    return;
                }
                if (!pwd.equals(pwdAgainEdit.getText().toString())) {
                    ToastUtils.showShortToast(this, getString(R.string.parent_pwd_differ));
                    return;
                }
                // The sequence is the current GMT time text from DateUtils, parsed as a long and
                // narrowed to int; intValue keeps only the low 32 bits of a larger number.
                int seq = Long.valueOf(DateUtils.formatNowGmt()).intValue();
                // With no NetService, nothing is sent and no toast appears; the screen stays as it
                // is.
                if (app.getNetService() != null) {
                    app.getNetService().sendWatchSetting(watch.getEid(), watch.getWatchId(), seq, "parent_pwd", pwd, this);
                }
                break;
        }
    }

    @Override
    public void onResult(JSONObject request, JSONObject response) {
        // Reply code 1 means the watch took the setting; any other code keeps the typed entries
        // for another try.
        if (ProtocolMessage.getRc(response) == 1) {
            ToastUtils.showShortToast(this, getString(R.string.parent_pwd_set));
            finish();
        } else {
            ToastUtils.showShortToast(this, getString(R.string.phone_set_error));
        }
    }
}
