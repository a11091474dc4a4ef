package com.evdevan.xunsmart.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.evdevan.xunsmart.XunSmartApp;
import com.evdevan.xunsmart.bean.RequestConfig;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The rules the splash ad rests on: when the ads are fetched, and which one is due. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AdUtilTest {
	private static final String NONE = "#########";
	private XunSmartApp app;

	@Before
	public void setUp() {
		ReflectionHelpers.setStaticField(AdUtil.class, "updateTask", null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = (XunSmartApp) RuntimeEnvironment.getApplication();
		for (File f : XunSmartApp.getIconDir().listFiles()) {
			f.delete();
		}
		app.setRefreshInterval(30);
		RequestConfig main = new RequestConfig();
		main.type = 1;
		main.id = "main";
		main.isShow = 1;
		main.expirationTime = minutesFromNow(60);
		app.getBeanList().add(main);
	}

	@After
	public void tearDown() {
		ReflectionHelpers.setStaticField(AdUtil.class, "updateTask", null);
	}

	/** A fetch starts (the task marked running) only when no next fetch time is stored or it has passed. */
	@Test
	public void fetchesWhenNoFetchIsStoredOrTheStoredDayHasPassed() {
		AdUtil.updateIfDue(app);
		assertTrue(fetching());
		ReflectionHelpers.setStaticField(AdUtil.class, "updateTask", null);

		app.putStringPref("share_pref_ad_update_time", minutesFromNow(1));
		AdUtil.updateIfDue(app);
		assertFalse(fetching());

		app.putStringPref("share_pref_ad_update_time", minutesFromNow(-1));
		AdUtil.updateIfDue(app);
		assertTrue(fetching());
	}

	/** The ads' interval is in minutes; with no ad shown yet the first one is due at once. */
	@Test
	public void showsNoAdUntilTheIntervalHasPassedSinceTheLastOne() throws IOException {
		splash("a", 1, minutesFromNow(60));
		assertEquals("a", AdUtil.getSplashAdId(app));
		app.putStringPref("check_ad_interval_time", minutesFromNow(-29));
		assertEquals(NONE, AdUtil.getSplashAdId(app));
		app.putStringPref("check_ad_interval_time", minutesFromNow(-31));
		assertEquals("a", AdUtil.getSplashAdId(app));
	}

	@Test
	public void keepsEachAdForItsShowNumThenMovesOnAndWraps() throws IOException {
		splash("a", 2, minutesFromNow(60));
		splash("b", 1, minutesFromNow(60));
		assertEquals(Arrays.asList("a", "a", "b", "a", "a", "b"), due(6));
	}

	/** An expired next ad is passed over (back to the first); an expired current one shows nothing. */
	@Test
	public void passesOverExpiredAds() throws IOException {
		RequestConfig a = splash("a", 1, minutesFromNow(60));
		splash("b", 1, minutesFromNow(-1));
		assertEquals(Arrays.asList("a", "a"), due(2));
		a.expirationTime = minutesFromNow(-1);
		assertEquals(NONE, AdUtil.getSplashAdId(app));
	}

	/** The ids due on that many returns, the interval since the last one passed each time. */
	private List<String> due(int times) {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < times; i++) {
			app.putStringPref("check_ad_interval_time", minutesFromNow(-31));
			ids.add(AdUtil.getSplashAdId(app));
		}
		return ids;
	}

	/** A splash ad as the ad list holds it, with its downloaded image. */
	private RequestConfig splash(String id, int showNum, String expiry) throws IOException {
		RequestConfig ad = new RequestConfig();
		ad.type = 0;
		ad.id = id;
		ad.showNum = showNum;
		ad.expirationTime = expiry;
		ad.isShow = 1;
		new File(XunSmartApp.getIconDir(), id + ".jpg").createNewFile();
		app.getBeanList().add(ad);
		return ad;
	}

	private boolean fetching() {
		return ReflectionHelpers.getStaticField(AdUtil.class, "updateTask") != null;
	}

	private static String minutesFromNow(long minutes) {
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(System.currentTimeMillis() + minutes * 60000));
	}
}
