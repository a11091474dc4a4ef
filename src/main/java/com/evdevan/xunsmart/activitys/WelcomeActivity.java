package com.evdevan.xunsmart.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalderel.robot.R;
import com.evdevan.xunsmart.bean.DeviceInfo;
import com.evdevan.xunsmart.bean.RequestConfig;
import com.evdevan.xunsmart.gallery.downloadUtils.DownloadCallback;
import com.evdevan.xunsmart.gallery.downloadUtils.RequestTask;
import com.evdevan.xunsmart.services.NetService;
import com.evdevan.xunsmart.utils.AdUtil;
import com.jalderel.robot.wxapi.WXEntryActivity;

import java.util.ArrayList;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * The launcher and login screen. A logged-in user goes on at once: to the splash ad when one is
 * due, else home (MainActivity with one watch, DevicesListActivity with several), or to
 * BindNewActivity with none. Anyone else logs in here with an account and password (CID 10011
 * through NetService); the account is kept for NetService's auto-login once the login succeeds,
 * and the screen goes on when the groups arrive. Extra "cp" (kicked off, session expired) is the
 * reason shown above the form. The WeChat button logs in with the account too: WXEntryActivity's
 * login result names the token URL, and the union id that it answers goes with the name and password.
 */
public class WelcomeActivity extends NormalActivity {
    private EditText accountEdit;
    private EditText passwordEdit;
    private String account;
    private String password;
    private String unionId;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.jalderel.robot.action.receive.login".equals(intent.getAction())) {
                if (account != null) {
                    app.putStringPref("last_uid", account);
                    app.putStringPref("last_ppssww", password);
                    app.putStringPref("last_unionid", unionId);
                }
            } else if ("com.jalderel.robot.action.wexin.login.result".equals(intent.getAction())) {
                if ("ok".equals(intent.getStringExtra("result"))) {
                    exchangeWeChatCode(intent.getStringExtra("url"));
                }
            } else {
                // refresh.allgroups or unbind.resetwatch: the groups have arrived.
                route();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (app.getLoginState() == 259) {
            route();
            return;
        }
        setContentView(R.layout.activity_welcome);
        // After a logout the service has been stopped: a login needs it running again.
        startService(new Intent(this, NetService.class));

        String reason = getIntent().getStringExtra("cp");
        if (reason == null) {
            reason = app.getPendingLogoutMessage();
        }
        if (reason != null) {
            TextView notice = (TextView) findViewById(R.id.welcome_notice);
            notice.setText(reason);
            notice.setVisibility(View.VISIBLE);
        }
        accountEdit = (EditText) findViewById(R.id.welcome_account);
        passwordEdit = (EditText) findViewById(R.id.welcome_password);
        findViewById(R.id.welcome_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login(null);
            }
        });
        findViewById(R.id.welcome_wechat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(WelcomeActivity.this, WXEntryActivity.class).putExtra("enter", "login"));
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jalderel.robot.action.receive.login");
        filter.addAction("com.jalderel.robot.action.refresh.allgroups");
        filter.addAction("com.jalderel.robot.action.unbind.resetwatch");
        filter.addAction("com.jalderel.robot.action.wexin.login.result");
        registerReceiver(receiver, filter);
    }

    private void login(String unionId) {
        String name = accountEdit.getText().toString().trim();
        String pwd = passwordEdit.getText().toString();
        NetService netService = app.getNetService();
        if (name.length() == 0 || pwd.length() == 0 || netService == null) {
            return;
        }
        account = name;
        password = pwd;
        this.unionId = unionId;
        netService.login(name, pwd, unionId);
    }

    /** Asks WeChat's token URL for the union id, then logs in with it. */
    private void exchangeWeChatCode(String url) {
        new RequestTask(new DownloadCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(String reply) {
                JSONObject token = reply == null ? null : (JSONObject) JSONValue.parse(reply);
                if (token != null && token.get("unionid") != null) {
                    login((String) token.get("unionid"));
                }
            }

            @Override
            public void onError(String reply) {
            }
        }).execute(url, "");
    }

    private void route() {
        if (isFinishing()) {
            return;
        }
        ArrayList<DeviceInfo> devices = app.getFamily().getMembers();
        Intent intent;
        if (devices == null || devices.size() == 0) {
            intent = new Intent(this, BindNewActivity.class);
        } else {
            intent = splashAdIntent();
            if (intent == null) {
                intent = new Intent(this, devices.size() == 1 ? MainActivity.class : DevicesListActivity.class);
            }
        }
        startActivity(intent);
        finish();
    }

    /**
     * The splash ad that is due, as MainActivity opens it but with entry type "0" (go on home
     * afterwards); null when the ads are off or none is due.
     */
    private Intent splashAdIntent() {
        if (!app.isAdSplashOn()) {
            return null;
        }
        String adId = AdUtil.getSplashAdId(app);
        if (adId.equals("#########")) {
            return null;
        }
        for (RequestConfig bean : app.getBeanList()) {
            if (adId.equals(bean.id)) {
                Intent intent = new Intent(this, SplashAdActivity.class);
                intent.putExtra("adEnterType", "0");
                intent.putExtra("adfilepath", bean.id);
                intent.putExtra("adInterval", bean.showTime);
                intent.putExtra("targetUrl", bean.targetUrl);
                return intent;
            }
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (accountEdit != null) {
            unregisterReceiver(receiver);
        }
    }
}
