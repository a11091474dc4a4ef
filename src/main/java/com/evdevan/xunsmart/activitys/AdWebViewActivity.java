/*
 * Shows a web page in an embedded WebView under a title bar, taking the address from the
 * "targetUrl" extra and falling back to a fixed default address when that extra is missing or is
 * not http/https. onCreate binds the views, then configures the WebView settings, then loads the
 * page; configWebSettings reads webView, so initViews must run first. The page title replaces the
 * bar title as it arrives, links are routed by scheme, downloads are handed to an external viewer,
 * and a failed load shows a local error page. Back steps through WebView history before exitToHome
 * closes the screen and, depending on "activityType", opens the next screen.
 */
package com.evdevan.xunsmart.activitys;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.jalderel.robot.R;
import com.evdevan.xunsmart.utils.LogUtil;

public class AdWebViewActivity extends NormalActivity implements
                                                      View.OnClickListener{
    private TextView titleView;
    private View backView;
    private WebView webView;
    private View menuView;
    private String targetUrl;
    private  String activityType;
    private  String testImei;
    /**
     * Fallback address, used whenever the supplied URL is absent or fails isWebUrl.
     */
    private final String defaultUrl = "https://ads.example/ads/activity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ad_web_view);
        initViews();
        configWebSettings();
        // Extras are read after the views and settings are ready; any of the three may be null.
        targetUrl = getIntent().getStringExtra("targetUrl");
        activityType = getIntent().getStringExtra("activityType");
        testImei = getIntent().getStringExtra("testimei");
        if(targetUrl == null || !isWebUrl(targetUrl))
            targetUrl = defaultUrl;
        Thread loadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                loadWebContent();
            }
        });
        // run() executes the Runnable on the calling thread, so loadWebContent runs on the main
        // thread that owns the WebView before onCreate returns.
        loadThread.run();
    }

    private static boolean isWebUrl(String url) {
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Installs the clients for navigation, titles and downloads around the load of targetUrl;
     * navigation after setWebViewClient goes through AdWebViewClient.
     */
    private void loadWebContent(){
        webView.loadUrl(targetUrl);
        webView.setWebViewClient(new AdWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Overwrites the ad_title text that initViews put in the bar with the page's own
                // title.
                titleView.setText(title);
            }
        });
        webView.loadUrl(targetUrl);
        webView.setDownloadListener(new AdWebViewActivity.DownloadHandler());
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(getString(R.string.ad_title));
        backView = findViewById(R.id.iv_title_back);
        backView.setOnClickListener(this);
        menuView = findViewById(R.id.iv_title_menu);
        menuView.setVisibility(View.VISIBLE);
        // The menu slot is made visible and restyled as a close button; its click always leaves
        // through exitToHome.
        menuView.setBackgroundResource(R.drawable.btn_web_close_selector);
        menuView.setOnClickListener(this);
        webView = (WebView) findViewById(R.id.webcontent);
    }

    private void configWebSettings(){
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Pages are always fetched from the network, not from the WebView cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        //设置页面自适应屏幕
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        //https页面不加载http内容
        if (Build.VERSION.SDK_INT >= 21) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        //移除系统默认注入的JS接口
        if (Build.VERSION.SDK_INT >= 11) {
            removeJsInterfaces();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void removeJsInterfaces() {
        // Removes the three interface names a WebView may expose to page scripts on its own.
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
    }

    /**
     * Opens a next screen only when activityType is "0": MainActivity when the family has exactly
     * one member, DevicesListActivity for any other count. Any other type just closes, and the
     * activity finishes in every case.
     */
    private void exitToHome() {
        if(activityType.equals("0")) {
            if (app.getFamily().getMembers().size() == 1){
                startActivity(new Intent(AdWebViewActivity.this, MainActivity.class));
                app.debugLog("WelcomeActivity open MainActivity");
            }else{
                startActivity(new Intent(AdWebViewActivity.this, DevicesListActivity.class));
                app.debugLog("WelcomeActivity open DevicesListActivity");
            }
        }
        this.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed while the WebView has history; otherwise exitToHome finishes the
        // activity and the key event still goes on to the superclass.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(webView.canGoBack()){
                webView.goBack();
                return true;
            }else{
                exitToHome();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        // The title-bar back button mirrors the hardware back key, while the close button leaves
        // at once whatever the history holds.
        if(v == backView){
            if(webView.canGoBack()){
                webView.goBack();
            }else{
                exitToHome();
            }
        }else if(v == menuView){
            exitToHome();
        }
    }

    /**
     * Keeps every navigation inside this activity or hands it to other apps, and swaps failed
     * loads for a local message page.
     */
    private class AdWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            super.onReceivedError(webView, errorCode, description, failingUrl);
            // Replaces the failed page with an inline HTML message centred on screen; the
            // about:blank base gives the page no real origin.
            webView.loadDataWithBaseURL("about:blank",
                    "<html><head><title>发现</title>" +
                            "</head><body><div style=\"position:relative;height:100%; width:100%; display:table; *position:absolute; *top:50%; *left:0;\">" +
                            "<p style=\"font-size:50px;position:absolute; top:40%; left:0; text-align:center; width:100%; *top:0;\">" +
                            "网络错误，请稍后重试</p>" +
                            "</div></body></html>", "text/html", "UTF-8", null);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Always returns true, so the WebView never navigates by itself: mail and phone links
            // go to an external app (nothing happens when none can handle them), web links are
            // loaded again in this WebView, and any other scheme is only logged.
            if (url.startsWith("mailto:") || url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            } else if(url.startsWith("http:") || url.startsWith("https:")) {
                view.loadUrl(url);
            } else {
                LogUtil.error(url);
            }
            return true;
        }
    }


    /**
     * Gives the download address to whichever app handles ACTION_VIEW for it; user agent,
     * disposition, type and length are not used.
     */
    private class DownloadHandler implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }
}
