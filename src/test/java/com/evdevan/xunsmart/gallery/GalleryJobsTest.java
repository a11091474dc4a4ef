package com.evdevan.xunsmart.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.evdevan.xunsmart.AppDriver;
import com.evdevan.xunsmart.activitys.MainActivity;
import com.evdevan.xunsmart.dao.ChatMsgDao;
import com.evdevan.xunsmart.dao.DeviceDao;
import com.evdevan.xunsmart.dao.UserRelationDao;
import com.evdevan.xunsmart.gallery.adapter.BaseGalleryAdapter;
import com.evdevan.xunsmart.gallery.db.GalleryDbHelper;
import com.evdevan.xunsmart.gallery.model.GalleryItem;
import com.evdevan.xunsmart.gallery.model.GalleryRow;
import com.evdevan.xunsmart.utils.DateUtils;
import com.jalderel.robot.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import androidx.test.platform.app.InstrumentationRegistry;
import uk.co.senab.photoview.PhotoView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import standin.backend.State;
import standin.files.FileServer;

/**
 * The photos tab's jobs run from the start: log in, open the tab of MainActivity, and use the
 * cloud album (the file server stand-in), the photo viewer, the video player and the local album
 * as a person would. The system's DownloadManager is Robolectric's record of requests, so the
 * test does the system's part: it fetches each requested file into its destination and
 * broadcasts the completion.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GalleryJobsTest {
	private AppDriver driver;
	private FileServer files;
	private MainActivity main;
	private GalleryFragment gallery;

	@Before
	public void setUp() throws Exception {
		resetStatics();
		driver = new AppDriver();
		files = new FileServer(443, driver.server);
		files.start();
		driver.start();
	}

	@After
	public void tearDown() throws Exception {
		files.stop();
		driver.stop();
		resetStatics();
	}

	/** The album's caches and modes are static; these singletons keep an earlier app's context. */
	private static void resetStatics() throws Exception {
		GalleryConfig.clearCaches();
		GalleryConfig.selectMode = 0;
		contentFragment.noMoreData = false;
		for (Class<?> cls : new Class<?>[] { Picasso.class, DeviceDao.class, ChatMsgDao.class, UserRelationDao.class }) {
			Field singleton = cls.getDeclaredField(cls == Picasso.class ? "singleton" : "instance");
			singleton.setAccessible(true);
			singleton.set(null, null);
		}
	}

	@Test
	public void cloudAlbumListsLoadsMoreRefreshesDeletesAndWorksOffline() throws Exception {
		openPhotosTab("alice", "alice123");
		String eid = driver.app.getFamily().getPrimaryMember().getEid();
		View page = cloudPage();
		RecyclerView list = (RecyclerView) page.findViewById(R.id.list);
		List<String> stored = serverNames(eid);
		// The first page: the ten newest files (the smallest reversed keys), newest day first.
		assertEquals(stored.subList(0, 10), names(GalleryConfig.previewCache));
		List<Date> days = new ArrayList<>();
		for (String text : driver.texts()) {
			if (text.matches("\\d{4}\\.\\d+\\.\\d+")) {
				days.add(new SimpleDateFormat("yyyy.M.d").parse(text));
			}
		}
		assertTrue(days.size() >= 2 && days.get(0).after(days.get(1)));
		assertTrue(driver.texts().contains("You are on mobile data"));

		// Scrolled to the end: the next page (from NextKey), then none is left.
		for (int i = 0; i < 4 && !contentFragment.noMoreData; i++) {
			drag(list, 300, 50);
		}
		assertEquals(stored, names(GalleryConfig.previewCache));
		assertEquals("No more photos", ShadowToast.getTextOfLatestToast());
		// The next page's pictures of a day already shown join its row: one row per day, and the footer.
		Set<String> dates = new HashSet<>();
		for (GalleryItem item : GalleryConfig.previewCache) {
			dates.add(new SimpleDateFormat("yyyyMMdd").format(DateUtils.parseReversedKey(item.getTimestamp())));
		}
		assertEquals(dates.size() + 1, list.getAdapter().getItemCount());

		// The watch sent two new pictures and one file is gone: a pull to refresh shows both and drops it.
		String gone = stored.get(2);
		serverFile(eid, "PREVIEW", gone).delete();
		serverFile(eid, "SOURCE", gone).delete();
		long now = System.currentTimeMillis();
		for (long millis : new long[] { now, now - 1000 }) {
			for (String kind : new String[] { "PREVIEW", "SOURCE" }) {
				Files.copy(serverFile(eid, kind, stored.get(0)).toPath(), serverFile(eid, kind, reversedName(millis)).toPath());
			}
		}
		stored = serverNames(eid);
		for (int i = 0; i < 3; i++) {
			drag(page.findViewById(R.id.swipe_ly), 20, 400);
		}
		assertEquals(stored.subList(0, 10), sorted(names(GalleryConfig.previewCache)));
		GalleryDbHelper db = new GalleryDbHelper(driver.app);
		assertNull(db.queryItem(gone, eid));

		// The admin selects today's two pictures and deletes them: gone from the server, the phone and the list.
		int rows = list.getAdapter().getItemCount();
		page.findViewById(R.id.title_del).performClick();
		ViewGroup today = (ViewGroup) list.getChildAt(0).findViewById(R.id.img_box);
		assertEquals(2, today.getChildCount());
		today.getChildAt(0).performClick();
		today.getChildAt(1).performClick();
		// Cancelled and begun again, the rows are drawn anew and the picked pictures still show their ticks.
		page.findViewById(R.id.title_del).performClick();
		page.findViewById(R.id.title_del).performClick();
		frames();
		today = (ViewGroup) list.getChildAt(0).findViewById(R.id.img_box);
		assertTrue(((CheckBox) today.getChildAt(1).findViewById(R.id.checkbox)).isChecked());
		Target late = null;
		for (GalleryItem item : GalleryConfig.previewCache) {
			late = item.getName().equals(stored.get(0)) ? item.target : late;
		}
		page.findViewById(R.id.title_del_confirm).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		driver.settle();
		// A thumbnail that comes after the delete brings no row back.
		late.onBitmapLoaded(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), Picasso.LoadedFrom.NETWORK);
		List<String> left = serverNames(eid);
		assertEquals(stored.subList(2, stored.size()), left);
		assertEquals(left, serverNamesOf(eid, "SOURCE"));
		assertNull(db.queryItem(stored.get(0), eid));
		assertNull(db.queryItem(stored.get(1), eid));
		assertEquals(rows - 1, list.getAdapter().getItemCount());
		assertEquals(0, GalleryConfig.selectMode);

		// The refresh started the list over, so at its end the older pictures load again.
		for (int i = 0; i < 4 && !contentFragment.noMoreData; i++) {
			drag(list, 300, 50);
		}
		assertTrue(names(GalleryConfig.previewCache).containsAll(left));

		// A fresh start of the tab loads more again at the list's end.
		GalleryConfig.previewCache.clear();
		openMain();
		assertFalse(contentFragment.noMoreData);

		// Offline, a fresh start of the tab shows what the phone's database holds.
		setNetwork(false, false);
		GalleryConfig.previewCache.clear();
		openMain();
		assertEquals(left, sorted(names(GalleryConfig.previewCache)));
		db.close();
	}

	@Test
	public void memberWithoutAdminRightsSeesTheAlbumButCannotDelete() throws Exception {
		// Bob has two watches: the list of watches comes first; a row's photo button opens the tab.
		driver.launch("bob", "bob123");
		RecyclerView watches = (RecyclerView) driver.current.findViewById(R.id.list);
		for (int i = 0; i < watches.getChildCount(); i++) {
			View row = watches.getChildAt(i);
			if ("Tom".equals(((TextView) row.findViewById(R.id.nametxt)).getText().toString())) {
				row.findViewById(R.id.photo).performClick();
			}
		}
		driver.settle();
		openTab();
		String eid = driver.app.getFamily().getPrimaryMember().getEid();
		assertEquals(watchOf("alice"), eid);
		assertEquals(serverNames(eid).subList(0, 10), names(GalleryConfig.previewCache));
		assertEquals(View.GONE, cloudPage().findViewById(R.id.title_del).getVisibility());
	}

	@Test
	public void photoViewerDownloadsTheOriginalZoomsAndSharesAndKeepsWifiOnly() throws Exception {
		driver.launch("alice", "alice123");
		setNetwork(false, true);
		openTab();
		String eid = driver.app.getFamily().getPrimaryMember().getEid();
		// Left at once, before the original's address comes (its request held back): the viewer closes without a fault.
		List<Runnable> held = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		thumbnail(false, 0).performClick();
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(driver.open(shadowOf(driver.app).getNextStartedActivity()));
		ShadowPausedAsyncTask.reset();
		held.forEach(Runnable::run);
		driver.settle();
		assertEquals(0, downloads().getRequestCount());
		thumbnail(false, 0).performClick();
		driver.settle();
		Activity viewer = driver.current;
		assertTrue(viewer instanceof PreviewActivity);
		String name = viewer.getIntent().getStringExtra("name");
		assertTrue(name.endsWith(".jpg"));
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.progressbar).getVisibility());
		assertEquals(1, downloads().getRequestCount());
		assertTrue(shadowOf(downloads().getRequest(0)).getUri().toString().endsWith("/" + eid + "/SOURCE/" + name));
		completeDownloads();
		File original = new File(driver.app.getExternalFilesDir(null), GalleryConfig.rootDir + eid + "/" + name);
		assertTrue(original.isFile());
		PhotoView photo = (PhotoView) viewer.findViewById(R.id.img);
		assertTrue(photo.getDrawable() instanceof BitmapDrawable);
		assertEquals(View.INVISIBLE, viewer.findViewById(R.id.progressbar).getVisibility());
		tap(photo);
		tap(photo);
		frames();
		// Tapped twice, it zooms in.
		assertTrue(photo.getScale() > 1);
		// A finger swiped across moves the zoomed picture.
		float left = photo.getDisplayRect().left;
		long t = SystemClock.uptimeMillis();
		float y = photo.getHeight() / 2f;
		photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, photo.getWidth() / 2f, y, 0));
		for (int i = 1; i <= 10; i++) {
			photo.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, photo.getWidth() / 2f + i * 10, y, 0));
		}
		photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, photo.getWidth() / 2f + 100, y, 0));
		assertTrue(photo.getDisplayRect().left > left);

		// A finger on the viewer's own title bar reaches its buttons: no action bar lies over it.
		tap(viewer.findViewById(R.id.iv_title_menu));
		Intent send = shadowOf(driver.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(original), send.getParcelableExtra(Intent.EXTRA_STREAM));

		// Downloads on Wi-Fi only, and on mobile data now: the next picture's original is not fetched.
		driver.app.putStringPref("download_onlywifi_onoff", "1");
		setNetwork(true, false);
		// The title button goes back to the running home, whose photos tab lists each day once.
		List<String> listed = names(GalleryConfig.previewCache);
		tap(viewer.findViewById(R.id.iv_title_userinfo));
		driver.settle();
		assertTrue(viewer.isFinishing());
		assertSame(main, driver.current);
		assertEquals(listed, names(GalleryConfig.previewCache));
		thumbnail(false, 1).performClick();
		driver.settle();
		assertTrue(driver.current instanceof PreviewActivity);
		assertEquals(1, downloads().getRequestCount());
		assertEquals("处于移动数据网络状态，不会下载原图。", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void videoPlayerSharesDownloadsAndPlays() throws Exception {
		openPhotosTab("alice", "alice123");
		String eid = driver.app.getFamily().getPrimaryMember().getEid();
		thumbnail(true, 0).performClick();
		driver.settle();
		Activity player = driver.current;
		assertTrue(player instanceof VideoPlayActivity);
		String name = player.getIntent().getStringExtra("name");
		assertTrue(name.endsWith(".mp4"));

		player.findViewById(R.id.iv_title_menu).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.iv_share_more).performClick();
		Intent send = shadowOf(driver.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://files.example/play/" + eid + "/" + name));

		player.findViewById(R.id.sign).performClick();
		driver.settle();
		assertEquals(View.VISIBLE, player.findViewById(R.id.progressbar).getVisibility());
		completeDownloads();
		File source = new File(driver.app.getExternalFilesDir(null), GalleryConfig.sourceDir + eid + "/" + name);
		assertTrue(source.isFile());
		VideoView video = (VideoView) player.findViewById(R.id.videoV);
		assertEquals(source.getAbsolutePath(), shadowOf(video).getVideoPath());
		assertEquals(View.INVISIBLE, player.findViewById(R.id.videoPreview).getVisibility());
		// The player's media is ready: the curtain lifts and it plays.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
		MediaPlayer media = new MediaPlayer();
		media.setDataSource(source.getAbsolutePath());
		media.prepare();
		shadowOf(video).getOnPreparedListener().onPrepared(media);
		assertEquals(View.GONE, player.findViewById(R.id.curtain).getVisibility());
		assertTrue(media.isPlaying());
		media.release();
		// Sent to the background while it plays, and back: the player opens the video again.
		video.start();
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(player);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(player);
		assertEquals(ShadowVideoView.RESUME, shadowOf(video).getCurrentVideoState());
	}

	@Test
	public void localAlbumListsByDaySelectsByDragDeletesAndPreviews() throws Exception {
		// Video calls left screenshots in the watch's folder, and the last frame, named by the watch's
		// EID: an EID is longer than the 18 characters of a screenshot's name, so it is no screenshot.
		String eid = watchOf("alice");
		File folder = new File(Environment.getExternalStorageDirectory(), "XtrRobot/videocall/" + eid);
		folder.mkdirs();
		File picture = new File(files.root(), eid + "/SOURCE/" + serverNames(eid).get(0));
		long day = 24 * 3600 * 1000L;
		long noon = (System.currentTimeMillis() / day - 3) * day + 12 * 3600 * 1000L;
		File older = screenshot(folder, picture, noon - 2 * day);
		File first = screenshot(folder, picture, noon);
		File second = screenshot(folder, picture, noon + 60000);
		File lastFrame = new File(folder, eid + ".jpg");
		Files.copy(picture.toPath(), lastFrame.toPath());

		openPhotosTab("alice", "alice123");
		assertEquals(eid, driver.app.getFamily().getPrimaryMember().getEid());
		gallery.getView().findViewById(R.id.title_local_name).performClick();
		driver.settle();
		View page = gallery.getChildFragmentManager().getFragments().get(0).getView();
		assertTrue(page.isShown());
		RecyclerView list = (RecyclerView) page.findViewById(R.id.list);
		// By date: each day's header, then its screenshots.
		assertEquals(Arrays.asList("header", older.getName(), "header", first.getName(), second.getName()), rows(list));

		// A tap opens the screenshot.
		list.getChildAt(4).performClick();
		driver.settle();
		assertTrue(driver.current instanceof previewLocalActivity);
		assertTrue(((ImageView) driver.current.findViewById(R.id.img)).getDrawable() instanceof BitmapDrawable);
		driver.current.findViewById(R.id.iv_title_userinfo).performClick();
		driver.current = main;

		// A long press starts selecting; another long press and a drag select the rows passed over.
		press(list, 3, 3);
		assertEquals(1, GalleryConfig.selectMode);
		assertEquals(View.VISIBLE, gallery.getView().findViewById(R.id.title_del_confirm).getVisibility());
		press(list, 3, 4);
		assertEquals(Arrays.asList("header", older.getName(), "+header", "+" + first.getName(), "+" + second.getName()), rows(list));
		// A tap checks one more and unchecks one; the day's header follows its rows.
		list.getChildAt(1).performClick();
		list.getChildAt(4).performClick();
		driver.settle();
		// A header is checked when all of its day's rows are, and stays so when one is unchecked.
		assertEquals(Arrays.asList("+header", "+" + older.getName(), "+header", "+" + first.getName(), second.getName()), rows(list));
		gallery.getView().findViewById(R.id.title_del_confirm).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		driver.settle();
		assertFalse(older.exists());
		assertFalse(first.exists());
		assertTrue(second.exists());
		assertTrue(lastFrame.exists());
		assertEquals(Arrays.asList("header", second.getName()), rows(list));
		assertEquals(Arrays.asList(second.getName()), names(GalleryConfig.sourceCache));
		// Done, the title leaves select mode.
		assertEquals(0, GalleryConfig.selectMode);
		assertEquals(View.GONE, gallery.getView().findViewById(R.id.title_del_confirm).getVisibility());
	}

	/** The list's rows: "header" for a day's title, else the screenshot's name; "+" marks a checked row. */
	private static List<String> rows(RecyclerView list) throws Exception {
		Field field = BaseGalleryAdapter.class.getDeclaredField("items");
		field.setAccessible(true);
		List<String> rows = new ArrayList<>();
		for (GalleryRow row : (List<GalleryRow>) field.get(list.getAdapter())) {
			rows.add((row.checked ? "+" : "") + (row.type == 0 ? "header" : row.item.getName()));
		}
		return rows;
	}

	/** A finger held on one row past the long-press time, then moved to another row and lifted. */
	private void press(RecyclerView list, int from, int to) throws Exception {
		View a = list.getChildAt(from);
		View b = list.getChildAt(to);
		long t = SystemClock.uptimeMillis();
		float x = a.getLeft() + a.getWidth() / 2f;
		float y = a.getTop() + a.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		float x2 = b.getLeft() + b.getWidth() / 2f;
		float y2 = b.getTop() + b.getHeight() / 2f;
		for (int i = 1; i <= 5; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000 + i * 20, MotionEvent.ACTION_MOVE, x + (x2 - x) * i / 5, y + (y2 - y) * i / 5, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, x2, y2, 0));
		driver.settle();
	}

	/** The watch of the account's family group, as the backend stand-in holds it. */
	private String watchOf(String account) {
		State state = driver.server.state();
		synchronized (state) {
			String user = state.userByName(account).eid();
			for (State.Group group : state.groups) {
				if (group.users.contains(user)) {
					return group.watches.get(0);
				}
			}
		}
		return null;
	}

	/** A screenshot named as the call screen names them (the GMT time, each digit d as 9-d). */
	private static File screenshot(File folder, File picture, long millis) throws Exception {
		File file = new File(folder, reversedName(millis));
		Files.copy(picture.toPath(), file.toPath());
		return file;
	}

	private void openPhotosTab(String account, String password) throws Exception {
		driver.launch(account, password);
		openTab();
	}

	/** Taps the photos tab of MainActivity; the list's first page shows and its spinner goes. */
	private void openTab() throws Exception {
		main = (MainActivity) driver.current;
		TabLayout tabs = (TabLayout) main.findViewById(R.id.main_tab);
		((View) tabs.getTabAt(3).getCustomView().getParent()).performClick();
		driver.settle();
		frames();
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof GalleryFragment) {
				gallery = (GalleryFragment) f;
			}
		}
	}

	private void openMain() throws Exception {
		main.finish();
		driver.open(new Intent(driver.app, MainActivity.class));
		driver.settle();
		openTab();
	}

	/** The index-th thumbnail of a picture (or of a video) in the first rows of the cloud album. */
	private View thumbnail(boolean video, int index) {
		RecyclerView list = (RecyclerView) cloudPage().findViewById(R.id.list);
		for (int row = 0; row < list.getChildCount(); row++) {
			ViewGroup box = (ViewGroup) list.getChildAt(row).findViewById(R.id.img_box);
			for (int i = 0; box != null && i < box.getChildCount(); i++) {
				View thumbnail = box.getChildAt(i);
				if ((thumbnail.findViewById(R.id.video_sign).getVisibility() == View.VISIBLE) == video && index-- == 0) {
					return thumbnail;
				}
			}
		}
		throw new AssertionError("no such thumbnail");
	}

	private void setNetwork(boolean mobile, boolean wifi) {
		ShadowConnectivityManager manager = shadowOf((ConnectivityManager) driver.app.getSystemService(Context.CONNECTIVITY_SERVICE));
		manager.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, mobile));
		manager.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, wifi));
	}

	private static NetworkInfo network(int type, boolean connected) {
		return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	private ShadowDownloadManager downloads() {
		return shadowOf((DownloadManager) driver.app.getSystemService(Context.DOWNLOAD_SERVICE));
	}

	private View cloudPage() {
		return gallery.getChildFragmentManager().getFragments().get(1).getView();
	}

	private List<String> serverNames(String eid) {
		return serverNamesOf(eid, "PREVIEW");
	}

	private List<String> serverNamesOf(String eid, String kind) {
		String[] names = new File(files.root(), eid + "/" + kind).list();
		Arrays.sort(names);
		return new ArrayList<>(Arrays.asList(names));
	}

	private File serverFile(String eid, String kind, String name) {
		return new File(files.root(), eid + "/" + kind + "/" + name);
	}

	private static String reversedName(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		StringBuilder name = new StringBuilder();
		for (char c : format.format(new Date(millis)).toCharArray()) {
			name.append((char) ('9' - c + '0'));
		}
		return name + ".jpg";
	}

	private static List<String> sorted(List<String> names) {
		Collections.sort(names);
		return names;
	}

	/** A quick tap of a finger on the screen at the view's middle, a tenth of a second after the previous one. */
	private static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> names(List<GalleryItem> items) {
		List<String> names = new ArrayList<>();
		for (GalleryItem item : items) {
			names.add(item.getName());
		}
		return names;
	}

	/** A finger on the view from y0 to y1, held still before it lifts (no fling). */
	private void drag(View view, float y0, float y1) throws Exception {
		float x = view.getWidth() / 2f;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, x, y1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 520, MotionEvent.ACTION_UP, x, y1, 0));
		frames();
	}

	/**
	 * Time passes, as on a phone, so delayed work and view animations run. A view hears that its
	 * animation ended when it is drawn, which Robolectric does not do: that call is made here.
	 */
	private void frames() throws Exception {
		Method onEnd = View.class.getDeclaredMethod("onAnimationEnd");
		onEnd.setAccessible(true);
		for (int i = 0; i < 10; i++) {
			List<View> animating = new ArrayList<>();
			animating(driver.current.getWindow().getDecorView(), animating);
			List<Animation> animations = new ArrayList<>();
			for (View view : animating) {
				animations.add(view.getAnimation());
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			for (int j = 0; j < animating.size(); j++) {
				if (animations.get(j).hasEnded()) {
					onEnd.invoke(animating.get(j));
				}
			}
			driver.step();
		}
	}

	private static void animating(View view, List<View> found) {
		if (view.getAnimation() != null) {
			found.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				animating(((ViewGroup) view).getChildAt(i), found);
			}
		}
	}

	/** The system's part of the downloads asked for: fetch each into its destination, then broadcast. */
	private void completeDownloads() throws Exception {
		ShadowDownloadManager manager = downloads();
		for (long id = 0; id < manager.getRequestCount(); id++) {
			ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(id));
			if (request.getStatus() != DownloadManager.STATUS_SUCCESSFUL) {
				File destination = new File(request.getDestination().getPath());
				destination.getParentFile().mkdirs();
				try (InputStream in = new URL(request.getUri().toString()).openStream()) {
					Files.copy(in, destination.toPath());
				}
				request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
				driver.app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
			}
		}
		driver.settle();
	}
}
