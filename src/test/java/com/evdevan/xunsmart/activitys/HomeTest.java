package com.evdevan.xunsmart.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevan.xunsmart.AppDriver;
import com.evdevan.xunsmart.XunSmartApp;
import com.evdevan.xunsmart.dao.ChatMsgDao;
import com.evdevan.xunsmart.dao.DeviceDao;
import com.evdevan.xunsmart.dao.UserRelationDao;
import com.evdevan.xunsmart.gallery.GalleryFragment;
import com.evdevan.xunsmart.maichang.MCAlbumFragment;
import com.evdevan.xunsmart.message.NoticeMessageFragment;
import com.evdevan.xunsmart.utils.AdUtil;
import com.evdevan.xunsmart.utils.SystemUpdateUtils;
import com.evdevan.xunsmart.videocall.VideoCallFragment;
import com.jalderel.robot.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.minidev.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.ads.AdServer;
import standin.backend.State;

/**
 * The home screens run from the login with the backend stand-in: the main screen and its tabs, the
 * watch list, the splash ad (with the ad server stand-in), the join request and "no family" notices.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HomeTest {
	private AppDriver driver;
	private XunSmartApp app;

	@Before
	public void setUp() throws Exception {
		// Singletons that keep an earlier test's context, and the ad fetch still marked running.
		for (Class<?> c : Arrays.asList(DeviceDao.class, UserRelationDao.class, ChatMsgDao.class, SystemUpdateUtils.class)) {
			ReflectionHelpers.setStaticField(c, "instance", null);
		}
		ReflectionHelpers.setStaticField(AdUtil.class, "updateTask", null);
		driver = new AppDriver();
		app = driver.start();
	}

	@After
	public void tearDown() {
		driver.stop();
	}

	/** Jobs 5, 1, 3 and 7: alice's one watch. */
	@Test
	public void oneWatchOpensTheMainScreen() throws Exception {
		// A join request to alice's group (carol's bind of W0000000000000000000000000002001, as the stand-in forwards it)
		// arrives after the login, while the login screen is still on top.
		Activity welcome = aliceOnTheLoginScreen();
		welcome.findViewById(R.id.welcome_login).performClick();
		driver.waitFor(welcome::isFinishing);
		JSONObject ask = new JSONObject();
		ask.put("sub_action", 200);
		ask.put("EID", "U1003");
		ask.put("NickName", "Carol");
		ask.put("GID", "G3001");
		ask.put("timestamp", new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));
		JSONObject push = new JSONObject();
		push.put("CID", 30012);
		push.put("SN", 50001);
		push.put("SEID", "U1003");
		push.put("PL", ask);
		driver.server.push("U1001", push);
		driver.waitFor(() -> app.getPendingJoinRequest() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(app).peekNextStartedActivity().getComponent().getClassName());

		MainActivity main = (MainActivity) openNext(MainActivity.class);
		assertTrue(driver.current instanceof BlankActivity);
		assertTrue(driver.texts().toString(), driver.texts().contains("新成员加入请求"));
		ShadowDialog.getLatestDialog().dismiss();

		// Four tabs, each showing its page when tapped.
		TabLayout tabs = (TabLayout) main.findViewById(R.id.main_tab);
		ViewPager pager = (ViewPager) main.findViewById(R.id.main_page);
		List<Class<?>> pages = Arrays.asList(VideoCallFragment.class, NoticeMessageFragment.class, MCAlbumFragment.class,
				GalleryFragment.class);
		List<String> titles = Arrays.asList("通话", "动态", main.getString(R.string.maichang), main.getString(R.string.photos));
		assertEquals(4, tabs.getTabCount());
		for (int i = 3; i >= 0; i--) {
			View tab = tabs.getTabAt(i).getCustomView();
			assertEquals(titles.get(i), ((TextView) tab.findViewById(R.id.title)).getText().toString());
			((View) tab.getParent()).performClick();
			driver.settle();
			Fragment page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
			assertEquals(i, pager.getCurrentItem());
			assertEquals(pages.get(i), page.getClass());
			assertTrue(page.getUserVisibleHint() && page.getView().isShown());
		}

		// The video call tab's title button opens the menu: me, add a watch.
		View me = ((FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView().findViewById(R.id.iv_title_userinfo);
		assertEquals(UserInfoActivity.class.getName(), chooseFromMenu(me, 0).getComponent().getClassName());
		assertEquals(BindNewActivity.class.getName(), chooseFromMenu(me, 1).getComponent().getClassName());

		// The page extra opens the tab it names, in a new home (a running one keeps its tab).
		main.finish();
		MainActivity photos = (MainActivity) driver.open(new Intent(app, MainActivity.class).putExtra("page", 3));
		driver.settle();
		assertEquals(3, ((ViewPager) photos.findViewById(R.id.main_page)).getCurrentItem());
		assertEquals(3, ((TabLayout) photos.findViewById(R.id.main_tab)).getSelectedTabPosition());

		// Back with one group moves the task back and keeps the screen.
		photos.onBackPressed();
		assertTrue(shadowOf(photos).isTaskMovedToBack());
		assertFalse(photos.isFinishing());
	}

	/** Job 2: bob's two watches, then ten. */
	@Test
	public void severalWatchesOpenTheWatchList() throws Exception {
		driver.server.state().watches.get("W0000000000000000000000000002001").put("Weight", 21);
		DevicesListActivity list = (DevicesListActivity) driver.launch("bob", "bob123");
		RecyclerView rows = (RecyclerView) list.findViewById(R.id.list);
		assertEquals(2, rows.getAdapter().getItemCount());
		View tom = rows.findViewHolderForAdapterPosition(0).itemView;
		View lily = rows.findViewHolderForAdapterPosition(1).itemView;
		assertRow(tom, "Tom", "20150601", R.drawable.boy, View.INVISIBLE);
		assertRow(lily, "Lily", "20170315", R.drawable.girl, View.VISIBLE);

		// Each icon opens the main screen on its row's watch and tab; the row itself on the first.
		int[] icons = {R.id.videocall, R.id.dynamic, R.id.record, R.id.photo};
		for (int page = 0; page < icons.length; page++) {
			View row = page % 2 == 0 ? lily : tom;
			row.findViewById(icons[page]).performClick();
			MainActivity main = (MainActivity) openNext(MainActivity.class);
			assertEquals(page % 2 == 0 ? "W0000000000000000000000000002002" : "W0000000000000000000000000002001", app.getFamily().getPrimaryMember().getEid());
			assertEquals(page, ((ViewPager) main.findViewById(R.id.main_page)).getCurrentItem());
			// With two groups back closes the main screen, back to the list.
			main.onBackPressed();
			assertTrue(main.isFinishing());
		}
		tom.performClick();
		MainActivity main = (MainActivity) openNext(MainActivity.class);
		assertEquals("W0000000000000000000000000002001", app.getFamily().getPrimaryMember().getEid());
		assertEquals(0, ((ViewPager) main.findViewById(R.id.main_page)).getCurrentItem());
		lily.findViewById(R.id.adminsetting).performClick();
		assertEquals("W0000000000000000000000000002002", app.getFamily().getPrimaryMember().getEid());
		assertEquals(DeviceSettingActivity.class.getName(), nextStarted().getComponent().getClassName());
		list.findViewById(R.id.iv_title_menu).performClick();
		assertEquals(BindNewActivity.class.getName(), nextStarted().getComponent().getClassName());

		// Eight more watches in bob's group, which the group's notice (sub_action 211) tells the
		// app to read again: at ten, "+" only says so.
		State state = driver.server.state();
		for (int i = 3; i <= 10; i++) {
			JSONObject watch = new JSONObject(state.watches.get("W0000000000000000000000000002002"));
			watch.put("EID", "W29" + i);
			watch.put("Name", "watch29" + i);
			state.watches.put("W29" + i, watch);
			state.groups.get(1).watches.add("W29" + i);
		}
		JSONObject changed = new JSONObject();
		changed.put("sub_action", 211);
		changed.put("GID", "G3002");
		JSONObject notice = new JSONObject();
		notice.put("CID", 30032);
		notice.put("SN", 50002);
		notice.put("SEID", "W0000000000000000000000000002002");
		notice.put("TGID", "G3002");
		notice.put("PL", changed);
		driver.server.push("U1002", notice);
		// Ten watches' records take the app a while to store (several seconds on a busy machine).
		for (int i = 0; i < 4 && rows.getAdapter().getItemCount() != 10; i++) {
			driver.waitFor(() -> rows.getAdapter().getItemCount() == 10);
		}
		assertEquals(10, rows.getAdapter().getItemCount());
		list.findViewById(R.id.iv_title_menu).performClick();
		assertEquals(list.getString(R.string.max_watch_num_prompt_msg), ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());
	}

	/** Job 4: alice's splash ads. */
	@Test
	public void splashAdShowsOnReturnFromTheBackground() throws Exception {
		AdServer ads = new AdServer(AdServer.PORT);
		ads.start();
		try {
			File icons = XunSmartApp.getIconDir();
			for (File f : icons.listFiles()) {
				f.delete();
			}
			MainActivity main = (MainActivity) driver.launch("alice", "alice123");
			// The switches came with the home screen; the ads were fetched and the images of the
			// ads not expired downloaded.
			driver.waitFor(() -> app.getStringPref("share_pref_ad_update_time", null) != null
					&& new File(icons, "sun01.jpg").exists() && new File(icons, "sea02.jpg").exists());
			assertTrue(app.isAdSplashOn());
			assertTrue(new File(icons, "sea02.jpg").exists());
			assertFalse(new File(icons, "old03.jpg").exists());
			String nextFetch = app.getStringPref("share_pref_ad_update_time", null);
			long day = new SimpleDateFormat("yyyyMMddHHmmssSSS").parse(nextFetch).getTime() - System.currentTimeMillis();
			assertTrue(day > 23 * 3600000L && day <= 24 * 3600000L);

			// Back from the background: the first ad with its countdown (3 s), then home.
			SplashAdActivity splash = (SplashAdActivity) backFromBackground(main);
			assertEquals("sun01", splash.getIntent().getStringExtra("adfilepath"));
			assertNotNull(((ImageView) splash.findViewById(R.id.splashAd)).getDrawable());
			assertEquals("跳过", ((TextView) splash.findViewById(R.id.closeTimer)).getText().toString());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			assertFalse(splash.isFinishing());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertTrue(splash.isFinishing());
			assertNull(nextStarted());

			// Within the ads' interval (30 min) no ad.
			assertEquals(main, backFromBackground(main));

			// Later, at a start: the same ad (showNum 2); a tap opens its page, whose close goes home.
			intervalPassed();
			driver.open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
			splash = (SplashAdActivity) openNext(SplashAdActivity.class);
			assertEquals("sun01", splash.getIntent().getStringExtra("adfilepath"));
			splash.findViewById(R.id.splashAd).performClick();
			AdWebViewActivity web = (AdWebViewActivity) openNext(AdWebViewActivity.class);
			assertTrue(splash.isFinishing());
			WebView page = (WebView) web.findViewById(R.id.webcontent);
			assertEquals("https://ads.example/ads/summer", shadowOf(page).getLastLoadedUrl());
			assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());
			// A phone link with no app for it leaves the page as it is.
			shadowOf(app).checkActivities(true);
			assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:10086"));
			shadowOf(app).checkActivities(false);
			web.findViewById(R.id.iv_title_menu).performClick();
			assertTrue(web.isFinishing());
			main = (MainActivity) openNext(MainActivity.class);

			// Next time the next ad, skipped.
			intervalPassed();
			splash = (SplashAdActivity) backFromBackground(main);
			assertEquals("sea02", splash.getIntent().getStringExtra("adfilepath"));
			splash.findViewById(R.id.clost_time_layer).performClick();
			assertTrue(splash.isFinishing());

			// Switched off for the watch: a new home reads the switch; no ad, and no second fetch today.
			driver.server.state().settings.get("W0000000000000000000000000002001").put("GLOBAL:splashOnOff:WE601", "0");
			main.finish();
			main = (MainActivity) driver.open(new Intent(app, MainActivity.class));
			driver.waitFor(() -> !app.isAdSplashOn());
			assertFalse(app.isAdSplashOn());
			intervalPassed();
			assertEquals(main, backFromBackground(main));
			assertEquals(nextFetch, app.getStringPref("share_pref_ad_update_time", null));
		} finally {
			ads.stop();
		}
	}

	/** Job 6: told in the background that alice is in no family, home says so and logs out. */
	@Test
	public void noFamilyLeftLogsOut() throws Exception {
		State.Group family = driver.server.state().groups.get(0);
		family.users.remove("U1001");
		Activity welcome = aliceOnTheLoginScreen();
		setForeground(false);
		welcome.findViewById(R.id.welcome_login).performClick();
		driver.waitFor(app::isNoGroupNoticePending);
		assertTrue(app.isNoGroupNoticePending());
		assertNull(nextStarted());
		// Home opened then (say from the recent screens) closes in its onCreate, destroyed straight after.
		ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).create();
		assertTrue(closed.get().isFinishing());
		closed.destroy();

		// Back in a family and logged in again: home opens with the notice, whose OK logs out.
		family.users.add("U1001");
		setForeground(true);
		welcome.findViewById(R.id.welcome_login).performClick();
		driver.waitFor(welcome::isFinishing);
		MainActivity main = (MainActivity) openNext(MainActivity.class);
		assertTrue(driver.texts().toString(), driver.texts().contains("您已不在任何家庭组中，请退出"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		driver.settle();
		assertEquals(258, app.getLoginState());
		assertTrue(main.isFinishing());
	}

	private Activity aliceOnTheLoginScreen() {
		Activity welcome = driver.open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		((EditText) welcome.findViewById(R.id.welcome_account)).setText("alice");
		((EditText) welcome.findViewById(R.id.welcome_password)).setText("alice123");
		return welcome;
	}

	private static void assertRow(View row, String name, String birth, int sex, int admin) {
		Period age = Period.between(LocalDate.parse(birth, DateTimeFormatter.BASIC_ISO_DATE), LocalDate.now());
		String years = age.getYears() + row.getContext().getString(R.string.age_year_str);
		String text = age.getMonths() == 0 ? years : years + age.getMonths() + row.getContext().getString(R.string.age_month_str);
		assertEquals(name, ((TextView) row.findViewById(R.id.nametxt)).getText().toString());
		assertEquals(text, ((TextView) row.findViewById(R.id.agetxt)).getText().toString());
		assertEquals(sex, shadowOf(((ImageView) row.findViewById(R.id.seximg)).getDrawable()).getCreatedFromResId());
		assertEquals(admin, row.findViewById(R.id.adminsetting).getVisibility());
	}

	/** Taps the title button and the menu's item; returns the screen it started. */
	private Intent chooseFromMenu(View button, int item) throws InterruptedException {
		button.performClick();
		driver.step();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		driver.step();
		return nextStarted();
	}

	/** The app goes to the background and comes back to the screen; returns the screen then on top. */
	private Activity backFromBackground(Activity home) throws InterruptedException {
		ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(home), "controller");
		setForeground(false);
		controller.pause().stop();
		setForeground(true);
		controller.restart().resume();
		driver.current = home;
		driver.settle();
		return driver.current;
	}

	private void setForeground(boolean foreground) {
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
		process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
	}

	/** The last splash ad was shown longer ago than the ads' interval. */
	private void intervalPassed() {
		long before = System.currentTimeMillis() - 31 * 60000L;
		app.putStringPref("check_ad_interval_time", new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(before)));
	}

	private Intent nextStarted() throws InterruptedException {
		driver.step();
		return shadowOf(app).getNextStartedActivity();
	}

	private Activity openNext(Class<? extends Activity> expected) throws InterruptedException {
		Intent next = nextStarted();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		Activity activity = driver.open(next);
		driver.settle();
		return activity;
	}
}
