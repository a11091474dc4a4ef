/*
 * Drives the share flow from the first row of the songs list to the share page, then through each
 * target of its share sheet. It runs against a local karaoke server on port 443 and installs fake
 * packages through the shadow package manager. First, with nothing installed, the test checks the
 * disabled icon, the toasts, and that no activity starts. It then writes a cover image to disk and
 * installs both apps. Finally it reads back each intent the app started: the WeChat request
 * rebuilt from its extras, the QQ intent, and the system chooser.
 */
package com.evdevan.xunsmart.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevan.xunsmart.AppDriver;
import com.jalderel.robot.R;
import com.jalderel.robot.wxapi.ShareState;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.karaoke.KaraokeServer;

/** A song's share page, opened from the songs tab, and its share sheet: WeChat (the served SDK), QQ (stand-in), more. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MCSharePageActivityTest {
	private static final String TITLE = "示例儿童电脑";
	private static final String SONG = "Twinkle Twinkle Little Star";
	private static final String SUMMARY = "作品集：" + SONG;

	private AppDriver driver;
	private KaraokeServer karaoke;

	@Before
	public void setUp() throws Exception {
		// ShareState is a singleton whose flag is asserted true after the WeChat hand-off, so it
		// starts each run cleared.
		ShareState.getInstance().setSharing(false);
		karaoke = new KaraokeServer(443);
		karaoke.start();
		driver = new AppDriver();
		driver.start();
	}

	@After
	public void tearDown() {
		// The driver is stopped before the karaoke server, the reverse of their start order.
		driver.stop();
		karaoke.stop();
	}

	@Test
	public void shareSheetHandsThePageToWeChatQqAndOthers() throws Exception {
		Activity main = driver.launch("alice", "alice123");
		final RecyclerView songs = (RecyclerView) main.findViewById(R.id.mc_album_list);
		// The song list fills in asynchronously, so the test waits until row 0 has a bound view
		// holder before clicking it.
		driver.waitFor(new AppDriver.Condition() {
			public boolean met() {
				return songs.findViewHolderForAdapterPosition(0) != null;
			}
		});
		songs.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layout_track_item).performClick();
		driver.settle();
		Activity page = driver.current;
		assertEquals(MCSharePageActivity.class, page.getClass());
		String url = page.getIntent().getStringExtra("sharePagUrl");
		assertEquals("https://karaoke.example/karaoke/share?opusId=1001", url);
		assertEquals(url, shadowOf((WebView) page.findViewById(R.id.mcWebView)).getLastLoadedUrl());
		assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, ((WebView) page.findViewById(R.id.mcWebView)).getSettings().getMixedContentMode());
		assertEquals(SONG, ((TextView) page.findViewById(R.id.tv_title)).getText().toString());

		// Neither app installed: the icons say so, and each tap gets the code's toast.
		Dialog sheet = openSheet(page);
		assertEquals(R.drawable.share_weixin_uninstall, shadowOf(((ImageView) sheet.findViewById(R.id.iv_share_weixin)).getDrawable()).getCreatedFromResId());
		sheet.findViewById(R.id.iv_share_pengyouquan).performClick();
		assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());
		openSheet(page).findViewById(R.id.iv_share_qzone).performClick();
		assertEquals("未安装QQ", ShadowToast.getTextOfLatestToast());
		// Neither of the two taps above may have started an activity.
		assertEquals(null, shadowOf(driver.app).getNextStartedActivity());

		// The song's cover, as the app caches it, is the image shared.
		String cover = new File(page.getExternalFilesDir(null).getAbsolutePath(), com.evdevan.xunsmart.gallery.GalleryConfig.previewDir
				+ "W0000000000000000000000000002001/" + page.getIntent().getStringExtra("sharePagCoverUrl")).getAbsolutePath();
		// A solid 120x120 PNG in a known colour lets the thumbnail checks below prove the shared
		// image came from this file.
		new File(cover).getParentFile().mkdirs();
		Bitmap image = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		image.eraseColor(0xff2288ee);
		try (FileOutputStream out = new FileOutputStream(cover)) {
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// WeChat gets the signature the SDK compares against; QQ is installed with no signatures.
		install("com.tencent.mm", weChatSignature());
		install("com.tencent.mobileqq", null);

		openSheet(page).findViewById(R.id.iv_share_weixin).performClick();
		// The request is rebuilt from the bundle the SDK put on the started intent, so its fields
		// can be compared directly.
		SendMessageToWX.Req chat = new SendMessageToWX.Req(toWeChat());
		assertEquals(SendMessageToWX.Req.WXSceneSession, chat.scene);
		assertEquals(TITLE, chat.message.title);
		assertEquals(SUMMARY, chat.message.description);
		assertEquals(url, ((WXWebpageObject) chat.message.mediaObject).webpageUrl);
		Bitmap thumb = BitmapFactory.decodeByteArray(chat.message.thumbData, 0, chat.message.thumbData.length);
		// The thumbnail is 60 pixels wide, half of the 120-pixel source, and keeps the fill colour
		// at its centre.
		assertEquals(60, thumb.getWidth());
		assertEquals(0xff2288ee, thumb.getPixel(30, 30));
		assertTrue(ShareState.getInstance().isSharing());

		openSheet(page).findViewById(R.id.iv_share_pengyouquan).performClick();
		SendMessageToWX.Req moments = new SendMessageToWX.Req(toWeChat());
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, moments.scene);
		assertEquals(url, ((WXWebpageObject) moments.message.mediaObject).webpageUrl);

		openSheet(page).findViewById(R.id.iv_share_qzone).performClick();
		// getNextStartedActivity removes the intent from the queue, so each share tap is read
		// exactly once.
		Intent qq = shadowOf(driver.app).getNextStartedActivity();
		assertEquals("com.tencent.mobileqq", qq.getPackage());
		assertEquals(SUMMARY, qq.getStringExtra("title"));
		assertEquals(url, qq.getStringExtra("targetUrl"));
		assertEquals(cover, qq.getStringExtra("imageLocalUrl"));

		openSheet(page).findViewById(R.id.iv_share_more).performClick();
		Intent chooser = shadowOf(driver.app).getNextStartedActivity();
		// The "more" target wraps the ACTION_SEND intent inside a chooser under EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(TITLE, send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The text is the summary, one space, then the page URL.
		assertEquals(SUMMARY + " " + url, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * Taps the page's title menu and returns the newest dialog; the test calls this again before
	 * every share tap.
	 */
	private static Dialog openSheet(Activity page) {
		page.findViewById(R.id.iv_title_menu).performClick();
		return ShadowDialog.getLatestDialog();
	}

	/** What the served SDK handed to the WeChat app's entry screen. */
	private android.os.Bundle toWeChat() {
		Intent intent = shadowOf(driver.app).getNextStartedActivity();
		assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
		return intent.getExtras();
	}

	/** Installs a package as the shadow package manager knows it; WeChat with the signature the SDK checks for. */
	private void install(String name, String signature) {
		PackageInfo p = new PackageInfo();
		p.packageName = name;
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = name;
		if (signature != null) {
			p.signatures = new Signature[] {new Signature(signature)};
		}
		shadowOf(driver.app.getPackageManager()).installPackage(p);
	}

	private static String weChatSignature() throws Exception {
		// Reads the private static constant by reflection, so the installed signature always
		// matches what the bundled SDK expects.
		Field f = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
		f.setAccessible(true);
		return (String) f.get(null);
	}
}
