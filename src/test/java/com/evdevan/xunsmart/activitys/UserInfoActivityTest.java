/*
 * Drives the me page of the running app through AppDriver, one fresh driver per test: each test
 * logs in, reaches the page through openMePage from the main screen's title menu, then clicks
 * views and checks what the app shows, keeps in its preferences, posts or toasts. The tests cover
 * the nickname and avatar, switches that survive reopening the page, clearing the cache while a
 * pause and resume land mid-clear, the help, about, privacy and feedback pages, and logout.
 * PostingWebView is installed by the class's @Config, so every WebView in these tests records its
 * postUrl calls instead of loading anything.
 */
package com.evdevan.xunsmart.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import com.evdevan.xunsmart.AppConstants;
import com.evdevan.xunsmart.AppDriver;
import com.evdevan.xunsmart.view.CustomSettingView;
import com.jalderel.robot.R;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The me page, opened from the main screen's title menu, and the pages it opens. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = UserInfoActivityTest.PostingWebView.class)
public class UserInfoActivityTest {
	/**
	 * Made anew in setUp; its current field is the foreground activity that every helper here
	 * reads and that settle updates.
	 */
	private AppDriver driver;

	@Before
	public void setUp() throws Exception {
		// A fresh driver per test, so no test sees screens or server changes left by another;
		// start must come before any launch.
		driver = new AppDriver();
		driver.start();
	}

	@After
	public void tearDown() {
		// Runs even after a failed assertion, so the next test starts clean.
		driver.stop();
	}

	/** Picks the me item of the main screen's title menu (alice's main screen). */
	static Activity openMePage(AppDriver driver) throws InterruptedException {
		// Precondition: driver.current is the main screen, whose title bar holds this button; item
		// 0 of the menu it opens is the me entry, and settle lets the started activity come up
		// before the class check.
		driver.current.findViewById(R.id.iv_title_userinfo).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		driver.settle();
		assertEquals(UserInfoActivity.class, driver.current.getClass());
		return driver.current;
	}

	/**
	 * Presses the positive button of the newest dialog, so that dialog must already be showing.
	 */
	static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Reads which drawable resource the ImageView shows, so a switch's state is checked by what is
	 * drawn: switch_off before the first tap, switch_on after it.
	 */
	private static int shownRes(Activity page, int id) {
		return shadowOf(((ImageView) page.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void mePageShowsTheAccountKeepsTheSwitchesAndClearsTheCache() throws Exception {
		File cached = new File(driver.app.getCacheDir(), "page.tmp");
		try (RandomAccessFile f = new RandomAccessFile(cached, "rw")) {
			// 3 * 1024 * 1024 / 2 = 1572864 bytes, which the page reports as "1.50MB" below;
			// setLength gives the file that size without writing any data.
			f.setLength(3 * 1024 * 1024 / 2);
		}
		driver.launch("alice", "alice123");
		// Changed on the server after login but before the page opens, so the page must ask for
		// the profile when it opens rather than reuse what login returned.
		driver.server.state().users.get("U1001").profile.put("NickName", "Ally");
		final Activity page = openMePage(driver);

		// The nickname comes back from the stand-in's profile (10061); the avatar is drawn.
		assertEquals("Ally", ((TextView) page.findViewById(R.id.tv_username)).getText().toString());
		assertTrue(((ImageView) page.findViewById(R.id.iv_head)).getDrawable() != null);

		// The switches are kept and read back: download on Wi-Fi only is what the downloads ask.
		assertEquals(R.drawable.switch_off, shownRes(page, R.id.new_message_notice_onoff));
		page.findViewById(R.id.new_message_notice_onoff).performClick();
		page.findViewById(R.id.download_onlywifi_onoff).performClick();
		assertEquals(R.drawable.switch_on, shownRes(page, R.id.new_message_notice_onoff));
		assertTrue(driver.app.isDownloadWifiOnly());
		// A new instance from the same intent must read both switches back from storage, not from
		// the first page's views.
		Activity again = driver.open(page.getIntent());
		assertEquals(R.drawable.switch_on, shownRes(again, R.id.new_message_notice_onoff));
		assertEquals(R.drawable.switch_on, shownRes(again, R.id.download_onlywifi_onoff));
		// Tapped again on the second instance, the Wi-Fi-only switch turns the app's setting back
		// off.
		again.findViewById(R.id.download_onlywifi_onoff).performClick();
		assertFalse(driver.app.isDownloadWifiOnly());

		// Clear cache: the size, a confirmation, then cleared and said so; a second tap says it already is.
		final CustomSettingView cache = (CustomSettingView) page.findViewById(R.id.layout_clear_cache);
		assertEquals("1.50MB", cache.getState());
		cache.performClick();
		// Left for another screen and back while clearing: the clear still ends.
		PausedExecutorService background = new PausedExecutorService();
		// With the paused executor, the clear queued by confirm does not run, so the pause and
		// resume below happen while it is still pending.
		ShadowPausedAsyncTask.overrideExecutor(background);
		confirm();
		// Lets the main-thread work started by confirm run before the pause.
		driver.step();
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(page);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(page);
		// Only now does the queued clear run, after the page has been paused and resumed.
		background.runAll();
		// Restores the default executor so later AsyncTasks in this test run at once.
		ShadowPausedAsyncTask.reset();
		driver.waitFor(new AppDriver.Condition() {
			public boolean met() {
				return cache.getState().equals(page.getString(R.string.clear_cache_success));
			}
		});
		assertFalse(cached.exists());
		assertEquals(page.getString(R.string.clear_cache_success), ShadowToast.getTextOfLatestToast());
		// With nothing left to clear, a second tap only toasts that the cache is already clear.
		cache.performClick();
		assertEquals(page.getString(R.string.clear_cache_success_already), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void helpAboutAndFeedbackOpenFromTheMePage() throws Exception {
		driver.launch("alice", "alice123");
		Activity page = openMePage(driver);

		page.findViewById(R.id.layout_common_faq).performClick();
		driver.settle();
		assertEquals(HelpWebActivity.class, driver.current.getClass());
		assertEquals("https://app-help.example/601_A02/help.html", loaded(driver.current));

		page.findViewById(R.id.layout_app_about).performClick();
		driver.settle();
		Activity about = driver.current;
		assertEquals(AppAboutActivity.class, about.getClass());
		about.findViewById(R.id.layout_privacy).performClick();
		driver.settle();
		assertEquals(HelpWebActivity.class, driver.current.getClass());
		assertEquals(about.getString(R.string.app_privacy), ((TextView) driver.current.findViewById(R.id.tv_title)).getText().toString());
		// Shadow.extract returns a PostingWebView because of the class's @Config; the privacy page
		// posts its address rather than loading it.
		PostingWebView posted = Shadow.extract(driver.current.findViewById(R.id.webcontent));
		assertEquals(AppConstants.userAgreementUrl, posted.url);
		// The body is a form field whose JSON carries the logged-in account's id.
		assertTrue(new String(posted.body).startsWith("requestData={"));
		assertTrue(new String(posted.body).contains("\"appEID\":\"U1001\""));

		// Feedback (90011): empty text gets the code's own toast; a text is sent and acknowledged.
		page.findViewById(R.id.layout_feed_back).performClick();
		driver.settle();
		final Activity feedback = driver.current;
		assertEquals(FeedBackActivity.class, feedback.getClass());
		// With the text empty, submit toasts and the screen stays open.
		feedback.findViewById(R.id.btn_submit).performClick();
		assertEquals("别闹", ShadowToast.getTextOfLatestToast());
		((EditText) feedback.findViewById(R.id.et_feed_back)).setText("The app is fine");
		feedback.findViewById(R.id.btn_submit).performClick();
		// The screen finishes only once the feedback is acknowledged, so waiting for isFinishing
		// waits for the server's answer.
		driver.waitFor(new AppDriver.Condition() {
			public boolean met() {
				return feedback.isFinishing();
			}
		});
		assertTrue(feedback.isFinishing());
		assertEquals("已经提交，谢谢反馈", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void logoutClosesTheScreensAndTheLauncherShowsTheLoginForm() throws Exception {
		Activity main = driver.launch("alice", "alice123");
		Activity page = openMePage(driver);
		page.findViewById(R.id.btn_logout).performClick();
		confirm();
		driver.settle();
		assertTrue(main.isFinishing());
		assertTrue(page.isFinishing());
		// The same login_stae value that WelcomeActivityTest reads after the app logs an account
		// out.
		assertEquals(258, driver.app.getLoginState());
		// Asked for by the user, the logout shows no reason, then or at the next start.
		assertFalse(driver.texts().contains("normal do logout"));
		// Launching without credentials after a logout must land on the welcome screen's login
		// form, with no notice line shown.
		Activity welcome = driver.launch(null, null);
		assertEquals(WelcomeActivity.class, welcome.getClass());
		assertTrue(welcome.findViewById(R.id.welcome_login).isShown());
		assertFalse(welcome.findViewById(R.id.welcome_notice).isShown());
	}

	/** Records what a WebView is told to post (Robolectric's WebView records loads only). */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * Both stay null until postUrl is called; each call overwrites the last one.
		 */
		String url;
		byte[] body;

		@Implementation
		protected void postUrl(String url, byte[] body) {
			this.url = url;
			this.body = body;
		}
	}

	private static String loaded(Activity web) {
		// ShadowWebView's last loadUrl address; postUrl calls, which PostingWebView takes over, do
		// not appear here.
		return shadowOf((WebView) web.findViewById(R.id.webcontent)).getLastLoadedUrl();
	}
}
