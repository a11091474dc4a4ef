/*
 * Shows a shared works page whose URL, title, cover file name and device EID arrive as intent
 * extras, keeping every navigation inside its WebView. The title-bar menu button opens a share
 * dialog through the WeChat and QQ SDK handles made in onCreate, using a locally stored cover
 * image and the page URL. The page reloads whenever the activity pauses, and Back closes the
 * screen.
 */
package com.evdevan.xunsmart.activitys;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.jalderel.robot.R;
import com.evdevan.xunsmart.gallery.GalleryConfig;
import com.evdevan.xunsmart.utils.LogUtil;
import com.evdevan.xunsmart.utils.ShareHelper;

import java.io.File;

public class MCSharePageActivity extends NormalActivity implements
		View.OnClickListener {
	
	private WebView webView;
	
	private TextView titleView;
	private View backButton,menuButton;
	
	
	private String pageUrl;
	/**
	 * Replaced in onCreate by the "sharePagName" extra, which can leave it null when the extra is
	 * absent.
	 */
	private String shareTitle = "我的作品";
	private String coverUrl;
	private String deviceEid;
	
	private IWXAPI wxApi = null;
	private Tencent tencentApi;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mcshare_page);
		
		pageUrl = getIntent().getStringExtra("sharePagUrl");
		shareTitle = getIntent().getStringExtra("sharePagName");
		coverUrl = getIntent().getStringExtra("sharePagCoverUrl");
		deviceEid = getIntent().getStringExtra("shareDeviceEid");
	    LogUtil.error("pageUrl:"+pageUrl);
		// The WeChat handle is created with signature checking on and registered before any share
		// dialog can use it.
		wxApi = WXAPIFactory.createWXAPI(this,  "WECHAT_APP_ID", true);
		wxApi.registerApp("WECHAT_APP_ID");
		tencentApi = Tencent.createInstance("QQ_APP_ID", getApplicationContext());
		// Runs after the extras are read, because it shows shareTitle in the title bar.
		bindViews();
		
		// Settings are applied before loadUrl so that the first load already runs with JavaScript
		// on and no cache.
		configureWebView();
		webView.loadUrl(pageUrl);
		// Every link followed from the page is loaded in this WebView rather than handed to a
		// browser.
		webView.setWebViewClient(new WebViewClient(){
			@Override  
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {  
				view.loadUrl(url);  
				return true;
	        } 
		}); 
	}
	
	private void bindViews() {	
		titleView = (TextView) findViewById(R.id.tv_title);
		webView = (WebView) findViewById(R.id.mcWebView);
		
		backButton = findViewById(R.id.iv_title_back);
		menuButton = findViewById(R.id.iv_title_menu);
		menuButton.setVisibility(View.VISIBLE);
		menuButton.setBackgroundResource(R.drawable.btn_share_selector);
		menuButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		titleView.setText(shareTitle);
	}
	private void configureWebView(){
		final WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setDefaultTextEncodingName("UTF-8");
		if(Build.VERSION.SDK_INT >= 21) {
			// Blocks mixed HTTP content on HTTPS pages; the setting exists only from API 21.
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}
		// removeJavascriptInterface exists only from API 11, hence this check and the TargetApi
		// annotation.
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

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.iv_title_back:
			finish();
			break;
		case R.id.iv_title_menu:
			// The cover path is the app's external files dir plus GalleryConfig.previewDir, the
			// device EID, "/" and the cover name.
			String imagePath= new File(getExternalFilesDir(null).getAbsolutePath(), GalleryConfig.previewDir + deviceEid + "/" + coverUrl).getAbsolutePath();
			ShareHelper.showShareDialog(this, wxApi, tencentApi, "示例儿童电脑", "作品集："+shareTitle,imagePath , pageUrl).show();
			break;
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
        if(keyCode == KeyEvent.KEYCODE_BACK) {
        	// Back always closes the screen, with no page-history stepping, and the event still
        	// reaches the default handler.
        	finish();
        }
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	protected void onPause() {
		super.onPause();
		//再读页面
		webView.reload();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
