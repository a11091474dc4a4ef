package com.evdevan.xunsmart.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevan.xunsmart.AppDriver;
import com.evdevan.xunsmart.activitys.MCSharePageActivity;
import com.evdevan.xunsmart.bean.NoticeMsgData;
import com.evdevan.xunsmart.dao.ChatMsgDao;
import com.evdevan.xunsmart.dao.DeviceDao;
import com.evdevan.xunsmart.dao.UserRelationDao;
import com.evdevan.xunsmart.gallery.PreviewActivity;
import com.evdevan.xunsmart.gallery.VideoPlayActivity;
import com.evdevan.xunsmart.utils.BitmapCache;
import com.evdevan.view.CallActivity;
import com.jalderel.robot.R;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.java_websocket.WebSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.backend.NoticeHandlers;
import standin.files.FileServer;
import standin.karaoke.KaraokeServer;

/**
 * The notices tab, run from the start as alice (admin of G3001 with the watch W0000000000000000000000000002001, "Tom"): the
 * group's notices from the backend stand-in, their pictures from the file and karaoke stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NoticeMessageTest {
	private static final String PHOTO = "EP/W0000000000000000000000000002001/ALBUM/PREVIEW/79759396908499999.jpg";
	private static final String VIDEO = "EP/W0000000000000000000000000002001/ALBUM/PREVIEW/79759396916999999.mp4";
	private static final String GONE = "EP/W0000000000000000000000000002001/ALBUM/PREVIEW/79759390000000000.jpg";
	private static final String SHARE = "https://karaoke.example/karaoke/share?opusId=1001";

	private AppDriver driver;
	private FileServer files;
	private KaraokeServer karaoke;

	@Before
	public void setUp() throws Exception {
		// Singletons that would keep an earlier test's context or pictures.
		for (Class<?> c : new Class<?>[] {ChatMsgDao.class, DeviceDao.class, UserRelationDao.class}) {
			Field dao = c.getDeclaredField("instance");
			dao.setAccessible(true);
			dao.set(null, null);
		}
		Field cache = BitmapCache.class.getDeclaredField("bitmapCache");
		cache.setAccessible(true);
		((android.support.v4.util.LruCache<?, ?>) cache.get(BitmapCache.getInstance())).evictAll();
		// The phone trusts the stand-ins' certificate, as it would a real server's.
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = getClass().getResourceAsStream("/server.p12")) {
			store.load(in, "standin".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(store);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, tmf.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

		driver = new AppDriver();
		files = new FileServer(443, driver.server);
		files.start();
		karaoke = new KaraokeServer(443);
		karaoke.start();
	}

	@After
	public void tearDown() {
		karaoke.stop();
		files.stop();
		driver.stop();
	}

	/** Each notice type as the tab draws it, newest first under day headers, and what a tap opens. */
	@Test
	public void eachNoticeShowsAsDrawnAndOpensItsPage() throws Exception {
		driver.start();
		String marker = "Tom called you, " + stringOf(R.string.videocall_receive_req_fail);
		add("20240601090000000", "W0000000000000000000000000002001", "photo", PHOTO);
		add("20240601100000000", "W0000000000000000000000000002001", "video", VIDEO);
		add("20240602080000000", "W0000000000000000000000000002001", "photo", GONE);
		JSONObject sing = new JSONObject();
		sing.put("PreViewUrl", "https://karaoke.example/karaoke/cover/cover1.png");
		sing.put("ResourceUrl", SHARE);
		add("20240602090000000", "W0000000000000000000000000002001", "sing", sing.toJSONString());
		add("20240603070000000", "W0000000000000000000000000002001", "deviceRemind", "Tom's watch battery is low");
		JSONObject joined = new JSONObject();
		joined.put("NickName", "Bob");
		joined.put("Type", "1");
		add("20240603080000000", "U1002", "groupBody", joined);
		add("20240603090000000", "W0000000000000000000000000002001", "avCallLog", marker);
		JSONObject timer = new JSONObject();
		timer.put("text", "Time for homework");
		timer.put("timestamp", "20240603100000000");
		JSONArray timers = new JSONArray();
		timers.add(timer);
		add("20240603100000000", "W0000000000000000000000000002001", "apktimer", timers);

		final RecyclerView list = openNotices();
		// The family change is kept but not listed.
		assertEquals(7, list.getAdapter().getItemCount());
		// Thumbnails from the file server and the song's cover from the karaoke server; the
		// deleted file's row is marked so.
		driver.waitFor(new AppDriver.Condition() {
			public boolean met() {
				return picture(AppDriver.row(list, 6), R.id.iv_msg_image) == -1 && picture(AppDriver.row(list, 5), R.id.iv_msg_image) == -1
						&& picture(AppDriver.row(list, 4), R.id.iv_msg_image) == R.drawable.image_deleted
						&& picture(AppDriver.row(list, 3), R.id.iv_mc_image) == -1;
			}
		});
		String[] texts = {"Time for homework", marker, "Tom's watch battery is low", "Tom唱了一首歌", "图片已删除",
				"Tom录了一段视频", "Tom拍了一张照片"};
		String[] days = {"2024.06.03", null, null, "2024.06.02", null, "2024.06.01", null};
		int[] pictures = {0, 0, 0, 0, R.drawable.image_deleted, -1, -1};
		for (int i = 0; i < texts.length; i++) {
			View row = AppDriver.row(list, i);
			assertEquals(texts[i], text(row, i < 3 ? R.id.message_content : R.id.tv_msg_text));
			assertEquals("row " + i, days[i] != null, row.findViewById(R.id.layout_timeline).getVisibility() == View.VISIBLE);
			if (days[i] != null) {
				assertEquals(days[i], text(row, R.id.time_txt));
			}
			if (pictures[i] != 0) {
				assertEquals("row " + i, pictures[i], picture(row, R.id.iv_msg_image));
			}
		}
		assertEquals(-1, picture(AppDriver.row(list, 3), R.id.iv_mc_image));
		assertTrue(new File(driver.app.getExternalFilesDir(null), "/Roboot//Preview/W0000000000000000000000000002001/79759396908499999.jpg").isFile());
		ArrayList<NoticeMsgData> stored = new ArrayList<>();
		ChatMsgDao.getInstance(driver.app).readAllMsgForFamily("G3001", "U1001", stored);
		assertEquals(GONE, stored.get(2).getContent());
		assertEquals(2, stored.get(2).getUnread());

		AppDriver.row(list, 6).findViewById(R.id.iv_msg_image).performClick();
		assertStarted(PreviewActivity.class, "name", "79759396908499999.jpg");
		AppDriver.row(list, 5).findViewById(R.id.iv_msg_image).performClick();
		assertStarted(VideoPlayActivity.class, "name", "79759396916999999.mp4");
		assertFalse(AppDriver.row(list, 4).findViewById(R.id.iv_msg_image).isClickable());
		AppDriver.row(list, 3).findViewById(R.id.iv_mc_image).performClick();
		assertStarted(MCSharePageActivity.class, "sharePagUrl", SHARE + "&package=xunsmart");
		// Only the missed call is a button; it calls back, on mobile data after a confirm.
		assertFalse(AppDriver.row(list, 2).findViewById(R.id.message_content).isClickable());
		AppDriver.row(list, 1).findViewById(R.id.message_content).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertStarted(CallActivity.class, "EID", "W0000000000000000000000000002001");
		// With no network it only says so.
		ConnectivityManager cm = (ConnectivityManager) driver.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		AppDriver.row(list, 1).findViewById(R.id.message_content).performClick();
		assertEquals(stringOf(R.string.phone_network_error_prompt), ShadowToast.getTextOfLatestToast());
		driver.step();
		assertEquals(null, shadowOf(driver.app).getNextStartedActivity());
		// The missed call's row bound again to the timer's notice is plain text.
		View call = AppDriver.row(list, 1);
		list.getAdapter().bindViewHolder(list.getChildViewHolder(call), 0);
		assertFalse(call.findViewById(R.id.message_content).isClickable());
		assertEquals(null, call.findViewById(R.id.message_content).getBackground());
	}

	/** Bob has two watches: a missed call's notice calls back the watch that called, not the current one. */
	@Test
	public void missedCallCallsBackTheWatchThatCalled() throws Exception {
		driver.start();
		add("20240603090000000", "W0000000000000000000000000002001", "avCallLog", "Tom called you, " + stringOf(R.string.videocall_receive_req_fail));
		driver.launch("bob", "bob123");
		AppDriver.row((RecyclerView) driver.current.findViewById(R.id.list), 0).performClick();
		driver.settle();
		RecyclerView list = noticesTab();
		waitForCount(list, 1);
		// Lily becomes the current watch (as when she calls) while Tom's notices are listed.
		driver.app.setLastWatch(driver.app.getFamily().findMember("W0000000000000000000000000002002"));
		AppDriver.row(list, 0).findViewById(R.id.message_content).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertStarted(CallActivity.class, "EID", "W0000000000000000000000000002001");
	}

	/**
	 * More notices than one refresh lists, then load more, a live push, a notice of alice's own
	 * that only a refresh fetches, and one made while the phone was cut off.
	 */
	@Test
	public void refreshLoadMoreLiveAndOffline() throws Exception {
		driver.start();
		long start = System.currentTimeMillis() - 86400000L;
		for (int i = 0; i < 203; i++) {
			NoticeHandlers.add(driver.server, "G3001", "W0000000000000000000000000002001", "deviceRemind", "Reminder " + i, start + i * 60000L);
		}
		final RecyclerView list = openNotices();
		assertEquals(200, list.getAdapter().getItemCount());
		assertEquals("Reminder 202", text(AppDriver.row(list, 0), R.id.message_content));

		list.scrollToPosition(199);
		driver.step();
		pull(false);
		waitForCount(list, 203);
		assertEquals("Reminder 0", text(AppDriver.row(list, 202), R.id.message_content));

		NoticeHandlers.add(driver.server, "G3001", "W0000000000000000000000000002001", "deviceRemind", "Pushed live");
		waitForCount(list, 204);
		assertEquals("Pushed live", text(AppDriver.row(list, 0), R.id.message_content));

		// A notice of alice's own is pushed but not kept; a pull fetches it, and the notices the
		// range gives again are not kept twice.
		NoticeHandlers.add(driver.server, "G3001", "U1001", "avCallLog", "Alice called Tom");
		driver.settle();
		assertEquals(204, list.getAdapter().getItemCount());
		list.scrollToPosition(0);
		driver.step();
		pull(true);
		waitForCount(list, 205);
		assertEquals("Alice called Tom", text(AppDriver.row(list, 0), R.id.message_content));

		// The phone loses its network and a notice is made; back online, NetService resumes the
		// session and fetches it as an offline notice.
		ConnectivityManager cm = (ConnectivityManager) driver.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		for (WebSocket ws : driver.server.getConnections()) {
			ws.close();
		}
		while (!driver.server.getConnections().isEmpty()) {
			Thread.sleep(20);
		}
		NoticeHandlers.add(driver.server, "G3001", "W0000000000000000000000000002001", "deviceRemind", "While away");
		driver.settle();
		assertEquals(205, list.getAdapter().getItemCount());
		shadowOf(cm).setActiveNetworkInfo(network);
		driver.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitForCount(list, 206);
		assertEquals("While away", text(AppDriver.row(list, 0), R.id.message_content));

		driver.settle();
		HashSet<String> dates = new HashSet<>();
		ArrayList<NoticeMsgData> stored = new ArrayList<>();
		ChatMsgDao.getInstance(driver.app).readAllMsgForFamily("G3001", "U1001", stored);
		for (NoticeMsgData n : stored) {
			dates.add(n.getDate());
		}
		assertEquals(206, stored.size());
		assertEquals(206, dates.size());

		// Paged out and back, the tab's view is made anew: one receiver, and a push still shows.
		assertEquals(1, driver.reattachTab(NoticeMessageFragment.class, "com.jalderel.robot.acion.receive.notice.msg.all",
				NoticeMessageFragment.NoticeReceiver.class));
		NoticeHandlers.add(driver.server, "G3001", "W0000000000000000000000000002001", "deviceRemind", "Back again");
		waitForCount((RecyclerView) noticesView().findViewById(R.id.view_notice_msg_list), 207);
	}

	private void add(String gmt, String eid, String type, Object content) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		NoticeHandlers.add(driver.server, "G3001", eid, type, content, f.parse(gmt).getTime());
	}

	/** Logs in as alice and opens the notices tab; its list once the first answer is in. */
	private RecyclerView openNotices() throws Exception {
		driver.launch("alice", "alice123");
		return noticesTab();
	}

	private RecyclerView noticesTab() throws Exception {
		TabLayout tabs = driver.current.findViewById(R.id.main_tab);
		((View) tabs.getTabAt(1).getCustomView().getParent()).performClick();
		driver.settle();
		return noticesView().findViewById(R.id.view_notice_msg_list);
	}

	private View noticesView() {
		for (Fragment f : ((FragmentActivity) driver.current).getSupportFragmentManager().getFragments()) {
			if (f instanceof NoticeMessageFragment) {
				return f.getView();
			}
		}
		throw new AssertionError("no notices tab");
	}

	/** A finger pulling the list down (refresh) or up (load more) and letting go. */
	private void pull(boolean down) throws InterruptedException {
		View layout = noticesView().findViewById(R.id.swipe_refresh_layout);
		long t = SystemClock.uptimeMillis();
		float x = layout.getWidth() / 2f;
		float y = layout.getHeight() / 2f;
		float dy = (down ? 1 : -1) * layout.getResources().getDisplayMetrics().density * 300;
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
		}
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + dy, 0));
		driver.step();
	}

	private void waitForCount(final RecyclerView list, final int count) throws InterruptedException {
		driver.waitFor(new AppDriver.Condition() {
			public boolean met() {
				return list.getAdapter().getItemCount() == count;
			}
		});
		assertEquals(count, list.getAdapter().getItemCount());
	}

	private void assertStarted(Class<?> screen, String extra, String value) {
		Intent started = shadowOf(driver.app).getNextStartedActivity();
		assertNotNull(screen.getSimpleName() + " not started", started);
		assertEquals(screen.getName(), started.getComponent().getClassName());
		assertEquals(value, started.getStringExtra(extra));
	}

	/** The resource an image view shows, or -1 for a picture set as a bitmap. */
	private static int picture(View row, int id) {
		Drawable d = ((ImageView) row.findViewById(id)).getDrawable();
		return d == null ? 0 : shadowOf(d).getCreatedFromResId() > 0 ? shadowOf(d).getCreatedFromResId() : -1;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private String stringOf(int id) {
		return driver.app.getString(id);
	}
}
