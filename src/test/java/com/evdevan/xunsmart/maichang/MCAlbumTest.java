/*
 * Runs the app under Robolectric to check the singing album tab against a local karaoke server.
 * setUp resets cached singletons and starts a new AppDriver and server for each test. Each test
 * logs in, opens the tab and then asserts on row text, drawables, started intents and the server's
 * song list. The admin test is one ordered sequence whose item counts carry from step to step: 20,
 * 25, 23, 20, then empty. The member test checks that a long press leaves the tab unchanged.
 */
package com.evdevan.xunsmart.maichang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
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
import com.evdevan.xunsmart.XunSmartApp;
import com.evdevan.xunsmart.activitys.MCSharePageActivity;
import com.evdevan.xunsmart.bean.ContactInfo;
import com.evdevan.xunsmart.dao.ChatMsgDao;
import com.evdevan.xunsmart.dao.DeviceDao;
import com.evdevan.xunsmart.dao.UserRelationDao;
import com.jalderel.robot.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import standin.karaoke.KaraokeServer;

/**
 * The singing album tab, run from the start: W0000000000000000000000000002001's songs from the karaoke stand-in, as alice
 * (admin of its group) and as bob (a member).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MCAlbumTest {
	private AppDriver driver;
	private KaraokeServer karaoke;

	@Before
	public void setUp() throws Exception {
		// Singletons keep the first context they were given; each test has a new app.
		for (Class<?> c : new Class<?>[] {ChatMsgDao.class, DeviceDao.class, UserRelationDao.class, Picasso.class}) {
			// Picasso holds its shared object in a field named singleton, and the DAOs use
			// instance, so one loop can clear all four.
			Field f = c.getDeclaredField(c == Picasso.class ? "singleton" : "instance");
			// setAccessible lets reflection write the static field whatever its access modifier.
			f.setAccessible(true);
			f.set(null, null);
		}
		driver = new AppDriver();
		karaoke = new KaraokeServer(443);
		karaoke.start();
	}

	@After
	public void tearDown() {
		// Stops in the reverse of the start order: the server first, then the driver.
		karaoke.stop();
		driver.stop();
	}

	/** The list with covers, dates and stars; more on scrolling; a tap opens the share page; batch delete. */
	@Test
	public void adminListsOpensAndDeletesSongs() throws Exception {
		driver.collectGarbage = true;
		driver.start();
		driver.launch("alice", "alice123");
		TabLayout tabs = driver.current.findViewById(R.id.main_tab);
		((View) tabs.getTabAt(2).getCustomView().getParent()).performClick();
		driver.settle();
		final RecyclerView list = albumView().findViewById(R.id.mc_album_list);
		// The first page shows 20 songs. The server holds more, as the count of 25 after loading
		// the next page shows.
		assertEquals(20, list.getAdapter().getItemCount());
		JSONObject first = karaoke.songsOf("W0000000000000000000000000002001").get(0);
		assertEquals(first.get("name"), text(AppDriver.row(list, 0), R.id.tv_album_name));
		// createDate is a string of epoch milliseconds. It is formatted as yyyy.MM.dd HH:mm in the
		// JVM's default time zone, the form the row is expected to show.
		assertEquals(new SimpleDateFormat("yyyy.MM.dd HH:mm").format(new Date(Long.parseLong((String) first.get("createDate")))),
				text(AppDriver.row(list, 0), R.id.tv_album_createdate));
		// The stars: "1", "2" and "3" of the first three songs.
		int[] stars = {R.id.mc_album_start_1, R.id.mc_album_start_2, R.id.mc_album_start_3};
		// Star s is lit when s is below the song's totalScore. For a score of 2, stars 0 and 1 use
		// mc_album_star_yes and star 2 uses mc_album_star_no.
		for (int i = 0; i < 3; i++) {
			int score = Integer.parseInt((String) karaoke.songsOf("W0000000000000000000000000002001").get(i).get("totalScore"));
			for (int s = 0; s < 3; s++) {
				Drawable star = AppDriver.row(list, i).findViewById(stars[s]).getBackground();
				assertEquals("song " + i + " star " + s, s < score ? R.drawable.mc_album_star_yes : R.drawable.mc_album_star_no,
						shadowOf(star).getCreatedFromResId());
			}
		}
		// Covers load asynchronously, so the test polls until row 0 shows a bitmap (-1) instead of
		// a resource drawable.
		driver.waitFor(new AppDriver.Condition() {
			public boolean met() {
				return picture(AppDriver.row(list, 0)) == -1;
			}
		});
		assertEquals("cover", -1, picture(AppDriver.row(list, 0)));
		// The loaded cover is also written to the icon directory as mc_<mcId>_<opusId>.jpg.
		assertTrue(new File(XunSmartApp.getIconDir(), "mc_" + first.get("mcId") + "_" + first.get("opusId") + ".jpg").isFile());
		// The row bound again to a song with no cover shows no cover.
		ContactInfo album = ((List<ContactInfo>) field(AlbumAdapter.class, "albums").get(list.getAdapter())).get(0);
		String cover = album.getCompany();
		album.setCompany(null);
		list.getAdapter().bindViewHolder(list.findViewHolderForAdapterPosition(0), 0);
		assertEquals(0, picture(AppDriver.row(list, 0)));
		// Restores the cover so that later rebinds of row 0 still show it.
		album.setCompany(cover);

		// Scrolling to the last row loads the next page.
		AppDriver.row(list, 19);
		driver.waitFor(new AppDriver.Condition() {
			public boolean met() {
				return list.getAdapter().getItemCount() == 25;
			}
		});
		assertEquals(25, list.getAdapter().getItemCount());
		// The last row bound again asks for no further page.
		AppDriver.row(list, 24);
		driver.settle();
		// Reads the adapter's page counter, forces a full rebind, and expects the counter to be
		// unchanged. Binding the last row after the final page must not request another page.
		Field page = field(AlbumAdapter.class, "page");
		int asked = page.getInt(list.getAdapter());
		list.getAdapter().notifyDataSetChanged();
		driver.step();
		assertEquals(asked, page.getInt(list.getAdapter()));

		// Row 1 is song opusId 1002, so its share URL and name come from that song.
		AppDriver.row(list, 1).performClick();
		Intent share = shadowOf(driver.app).getNextStartedActivity();
		assertEquals(MCSharePageActivity.class.getName(), share.getComponent().getClassName());
		assertEquals("https://karaoke.example/karaoke/share?opusId=1002", share.getStringExtra("sharePagUrl"));
		assertEquals("Row Row Row Your Boat", share.getStringExtra("sharePagName"));
		assertEquals("W0000000000000000000000000002001", share.getStringExtra("shareDeviceEid"));

		// A long press enters batch mode with that song checked; a tap checks another; delete.
		AppDriver.row(list, 0).performLongClick();
		driver.step();
		assertEquals("批量操作", text(albumView(), R.id.device_name));
		assertEquals(View.VISIBLE, AppDriver.row(list, 0).findViewById(R.id.select_checkbox).getVisibility());
		// In batch mode a tap checks the row instead of opening the share page, so no activity is
		// started.
		AppDriver.row(list, 2).performClick();
		driver.step();
		assertEquals(null, shadowOf(driver.app).getNextStartedActivity());
		// In batch mode the title's user-info icon acts as delete, and the dialog's positive
		// button confirms it.
		albumView().findViewById(R.id.iv_title_userinfo).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Two checked songs are deleted, so 25 minus 2 leaves 23 on both the list and the server.
		// Songs 1001 and 1003 are gone and 1002 becomes the first row.
		driver.waitFor(new AppDriver.Condition() {
			public boolean met() {
				return list.getAdapter().getItemCount() == 23;
			}
		});
		assertEquals(23, list.getAdapter().getItemCount());
		List<String> left = new ArrayList<>();
		for (JSONObject song : karaoke.songsOf("W0000000000000000000000000002001")) {
			left.add((String) song.get("opusId"));
		}
		assertEquals(23, left.size());
		assertTrue(!left.contains("1001") && !left.contains("1003") && left.contains("1002"));
		assertEquals("Row Row Row Your Boat", text(AppDriver.row(list, 0), R.id.tv_album_name));

		// Cancel leaves batch mode; a pull reloads the first page of what the server has.
		albumView().findViewById(R.id.iv_title_menu).performClick();
		assertEquals("Tom", text(albumView(), R.id.device_name));
		// A pull-to-refresh starts only when the list is at its top, so the list is scrolled there
		// first.
		list.scrollToPosition(0);
		driver.step();
		// A refresh replaces the list with the first page, so the count drops from 23 back to 20.
		pull(albumView().findViewById(R.id.swipe_refresh_layout));
		driver.waitFor(new AppDriver.Condition() {
			public boolean met() {
				return list.getAdapter().getItemCount() == 20;
			}
		});
		assertEquals(20, list.getAdapter().getItemCount());

		// A pull when the server has no songs left empties the list and shows the empty view.
		((Map<String, List<JSONObject>>) field(KaraokeServer.class, "songs").get(karaoke)).get("W0000000000000000000000000002001").clear();
		pull(albumView().findViewById(R.id.swipe_refresh_layout));
		driver.waitFor(new AppDriver.Condition() {
			public boolean met() {
				return albumView().findViewById(R.id.no_msg_layout).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(View.VISIBLE, albumView().findViewById(R.id.no_msg_layout).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
	}

	/** Bob is only a member of W0000000000000000000000000002001's group: a long press does not enter batch mode. */
	@Test
	public void memberCannotEnterBatchMode() throws Exception {
		driver.start();
		driver.launch("bob", "bob123");
		// Bob's home list has one row per watch. The record button on the row named Tom opens that
		// watch's album tab.
		RecyclerView kids = driver.current.findViewById(R.id.list);
		for (int i = 0; i < kids.getChildCount(); i++) {
			View kid = kids.getChildAt(i);
			if ("Tom".equals(text(kid, R.id.nametxt))) {
				kid.findViewById(R.id.record).performClick();
			}
		}
		driver.settle();
		final RecyclerView list = albumView().findViewById(R.id.mc_album_list);
		// The test waits only for a non-empty list, since it checks no page size.
		driver.waitFor(new AppDriver.Condition() {
			public boolean met() {
				return list.getAdapter().getItemCount() > 0;
			}
		});
		AppDriver.row(list, 0).performLongClick();
		driver.step();
		// The title still shows the device name and the checkbox stays hidden, so batch mode was
		// not entered.
		assertEquals("Tom", text(albumView(), R.id.device_name));
		assertEquals(View.GONE, AppDriver.row(list, 0).findViewById(R.id.select_checkbox).getVisibility());
		AppDriver.row(list, 0).performClick();
		Intent share = shadowOf(driver.app).getNextStartedActivity();
		assertNotNull(share);
		assertEquals(MCSharePageActivity.class.getName(), share.getComponent().getClassName());
		// Paged out and back, the tab's view is made anew and keeps one receiver.
		assertEquals(1, driver.reattachTab(MCAlbumFragment.class, "com.jalderel.robot.action.receive.get.device.info",
				MCAlbumFragment.DeviceInfoReceiver.class));
	}

	private View albumView() {
		// Looks for the album fragment among the current activity's fragments. If the tab is
		// absent, the AssertionError fails the test.
		for (Fragment f : ((FragmentActivity) driver.current).getSupportFragmentManager().getFragments()) {
			if (f instanceof MCAlbumFragment) {
				return f.getView();
			}
		}
		throw new AssertionError("no album tab");
	}

	/** A finger pulling the list down and letting go. */
	private void pull(View layout) throws InterruptedException {
		// Starts a quarter of the way down the layout and drags 300 dp in ten moves 10 ms apart,
		// then lifts at 120 ms. At a density of 2 the drag is 600 px.
		long t = SystemClock.uptimeMillis();
		float x = layout.getWidth() / 2f;
		float y = layout.getHeight() / 4f;
		float dy = layout.getResources().getDisplayMetrics().density * 300;
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
		}
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + dy, 0));
		// Runs the work the gesture posted before the caller checks anything.
		driver.step();
	}

	/** -1 for a picture set as a bitmap, else the resource shown (0 for none). */
	private static int picture(View row) {
		Drawable d = ((ImageView) row.findViewById(R.id.iv_album)).getDrawable();
		// A null drawable gives 0. A positive creating resource id is returned as it is. Any other
		// value means the drawable was not built from a resource and is returned as -1.
		return d == null ? 0 : shadowOf(d).getCreatedFromResId() > 0 ? shadowOf(d).getCreatedFromResId() : -1;
	}

	private static Field field(Class<?> c, String name) throws Exception {
		// getDeclaredField searches only c itself, not its superclasses.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static String text(View view, int id) {
		// Throws a NullPointerException if no view with that id is under view.
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
