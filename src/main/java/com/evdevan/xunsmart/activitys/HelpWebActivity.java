/*
 * Shows help content in a WebView, loading the "page" extra or a default help URL, and POSTs the
 * "params" extra as the body when one is given. The title is set on every resume, and the
 * "privacy" extra switches it to the privacy title. JavaScript is on and caching is off; mailto
 * and tel links go to the system, links on one forum host open outside the app, and every other
 * link loads in the same WebView. Back walks the page history before it closes the screen.
 */
package com.evdevan.xunsmart.activitys;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalderel.robot.R;
import com.evdevan.xunsmart.XunSmartApp;
import com.evdevan.xunsmart.utils.LogUtil;

public class HelpWebActivity extends NormalActivity implements
		View.OnClickListener {
	private TextView titleView;
	private ImageButton backButton;
	private WebView webView;

	private XunSmartApp app;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_faq);
		app = (XunSmartApp) getApplication();
		bindViews();
		setBackListener();
		configWebSettings();
		setupWebClient();
		loadContent();
	}
	
	@Override 
	protected void onResume(){
		super.onResume();
        refreshTitle();
	}
	
	
	private void bindViews() {
		titleView = (TextView)findViewById(R.id.tv_title);	
		backButton = (ImageButton)findViewById(R.id.iv_title_back);
		webView = (WebView) findViewById(R.id.webcontent);
	}
	private void setBackListener(){
		backButton.setOnClickListener(this);
	}

	private void refreshTitle(){
		titleView.setText(R.string.user_help);
		// Replaces the help title when the intent asks for the privacy page; both end up on the
		// same title view.
		if(getIntent().getBooleanExtra("privacy", false)) {
			((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.app_privacy));
		}
	}

	private void loadContent(){
		String page = getIntent().getStringExtra("page");
		String params = getIntent().getStringExtra("params");

		if (page == null) {
			page = "https://app.example/601_A02/help.html";
		}
		if (params != null) {
			LogUtil.debug("HYY params:" + params);
			// getBytes uses the platform default charset, so the POST body carries params in that
			// encoding.
			webView.postUrl(page, params.getBytes());
		} else {
			webView.loadUrl(page);
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
    private void configWebSettings() {
        // Initialize the WebView
        final WebSettings settings = this.webView.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // removeJavascriptInterface exists only from API 11, hence the version check and the
        // TargetApi annotation.
        if (Build.VERSION.SDK_INT >= 11) {
            removeJsInterfaces();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void removeJsInterfaces() {
        this.webView.removeJavascriptInterface("searchBoxJavaBridge_");
        this.webView.removeJavascriptInterface("accessibility");
        this.webView.removeJavascriptInterface("accessibilityTraversal");
    }
	
    private void setupWebClient() {
        final WebViewClient client = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            	// Mail and phone links cannot load in the WebView, so they are handed to an
            	// external activity.
            	if (url.startsWith("mailto:") || url.startsWith("tel:"))
            	{
            		 Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                     try {
                         // If no app can handle the link, the exception is swallowed and nothing
                         // happens.
                         startActivity(i);
                     } catch (ActivityNotFoundException e) {
                     }
            	}else if(url.contains("bbs.xiaomi.cn")){
            		Intent openBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            		startActivity(openBrowser);
            	}else{
                view.loadUrl(url);
            	}
                // Returning true tells the WebView this method handled the URL, which is why the
                // last branch loads it itself.
                return true;
            }
        };
        this.webView.setWebViewClient(client);
      
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back steps through the WebView history first; only with no history left does it
            // close the screen.
            if (webView.canGoBack()) {
            	webView.goBack();
            	return true; 
            } else {
            	// After finish the event still falls through to the default key handling.
            	this.finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.iv_title_back:
			finish();
			break;
		}
		
	}
}
