/*
 * Shows a web help page above a text box where the user writes feedback, and sends that text to
 * the server. onCreate finds the views, wires clicks to onClick, sets up the WebView, loads the
 * page URL from the intent extra "page" (or a built-in default) and installs a client that keeps
 * navigation inside the WebView. Submitting passes the text to submitFeedback, which queues a
 * request on the app's network service. The reply comes back through onResult, which clears the
 * box and closes the screen on success.
 */
package com.evdevan.xunsmart.activitys;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalderel.robot.R;
import com.evdevan.xunsmart.callback.JsonCallback;
import com.evdevan.xunsmart.bean.NetworkRequest;
import com.evdevan.xunsmart.utils.ProtocolMessage;
import com.evdevan.xunsmart.utils.ToastUtils;

import net.minidev.json.JSONObject;

public class FeedBackActivity extends NormalActivity implements View.OnClickListener, JsonCallback {
    private TextView titleView;
    private ImageButton backButton;
    private EditText feedBackInput;
    private Button cleanButton;
    private Button submitButton;
    private WebView webContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_back);
        this.initViews();
        this.bindListeners();
        this.configureWebSettings();
        this.loadPage();
        this.setWebViewClient();
    }

    /**
     * The title is set again on every resume, not only at creation.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.updateTitle();
    }

    private void initViews() {
        this.titleView = (TextView) this.findViewById(R.id.tv_title);
        this.backButton = (ImageButton) this.findViewById(R.id.iv_title_back);
        this.feedBackInput = (EditText) this.findViewById(R.id.et_feed_back);
        this.cleanButton = (Button) this.findViewById(R.id.btn_clean);
        this.submitButton = (Button) this.findViewById(R.id.btn_submit);
        this.webContent = (WebView) this.findViewById(R.id.webcontent);
    }

    private void bindListeners() {
        this.backButton.setOnClickListener(this);
        this.cleanButton.setOnClickListener(this);
        this.submitButton.setOnClickListener(this);
    }

    private void updateTitle() {
        this.titleView.setText(R.string.feed_back);
    }

    private void loadPage() {
        Intent intent = this.getIntent();
        // Only a missing extra falls back to the default; an empty string is passed to loadUrl as
        // it is.
        String page = intent.getStringExtra("page");
        if (page == null) {
            // if page param not exist, use default feedback url
            page = "https://www.vendor.example/501/help.html";
        }
        this.webContent.loadUrl(page);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebSettings() {
        WebSettings webSettings = this.webContent.getSettings();
        //support javascript
        webSettings.setJavaScriptEnabled(true);
        // cache settings
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Wide viewport together with overview mode lays the page out at its own width and then
        // scales it down to fit the screen.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
    }

    private void setWebViewClient() {
        this.webContent.setWebViewClient(new WebViewClient() {
            // Always returns true, so the WebView never follows a link on its own: mailto: and
            // tel: links go to another app through ACTION_VIEW, and every other URL is loaded back
            // into this same WebView. If no app can handle the intent, the exception is caught and
            // the tap does nothing.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // in webView cannot go to start call page.
                if (url.startsWith("mailto:") || url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        FeedBackActivity.this.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                } else {
                    webView.loadUrl(url);
                }
                return true;
            }
        });
    }

    /**
     * The back key first walks back through the WebView history; only when there is none does it
     * finish the activity, and the key is then still passed on to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.webContent.canGoBack()) {
                this.webContent.goBack();
                return true;
            } else {
                this.finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_title_back:
                FeedBackActivity.this.finish();
                break;
            case R.id.btn_clean:
                this.feedBackInput.setText("");
                break;
            // An empty box shows a toast and sends nothing; text made only of spaces is not empty
            // and is sent.
            case R.id.btn_submit:
                String feedback = this.feedBackInput.getText().toString();
                if (TextUtils.isEmpty(feedback)) {
                    ToastUtils.showShortToast(this, "别闹");
                    return;
                }
                this.submitFeedback(feedback);
                // The toast appears right after the request is queued; the outcome arrives later
                // in onResult.
                ToastUtils.showShortToast(this, "正在提交……");
                break;
            default:
                break;
        }
    }

    /**
     * The text goes in the "Name" field of a command 90011 body built by app.buildRequest. When
     * the network service is null the request is dropped, and onResult is never called.
     */
    private void submitFeedback(String info) {
        NetworkRequest request = new NetworkRequest();
        request.setCallback(this);
        JSONObject json = new JSONObject();
        json.put("Name", info);
        request.setBody(app.buildRequest(90011, json));
        if (app.getNetService() != null) {
            app.getNetService().sendRequest(request);
        }
    }

    /**
     * Only replies with cid 90012 are handled. rc 1 clears the input and closes the screen; -200,
     * -201, -202 and -12 each show a failure toast, with the two network codes sharing one string
     * resource. Any other rc is ignored and the screen stays open.
     */
    @Override
    public void onResult(JSONObject request, JSONObject response) {
        int cid = ProtocolMessage.getCid(response);
        int rc = ProtocolMessage.getRc(response);
        if (cid == 90012) {
            if (rc == 1) {
                this.feedBackInput.setText("");
                ToastUtils.showShortToast(this, "已经提交，谢谢反馈");
                this.finish();
            } else if (rc == -200) {
                ToastUtils.showShortToast(this, "提交超时失败");
            } else if (rc == -201 || rc == -202) {
                ToastUtils.showShortToast(this, this.getString(R.string.phone_network_error_prompt));
            } else if (rc == -12) {
                ToastUtils.showShortToast(this, "提交失败");
            }
        }
    }
}
