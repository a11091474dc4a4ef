/*
 * Robolectric tests that pin the update rules by driving SystemUpdateUtils through the application
 * object, its stored preferences and a local upgrade server. setUp resets the singletons and marks
 * storage mounted before getInstance builds the helper each test uses. The app-prompt test changes
 * only the stored app_update.info JSON between calls. The MD5 test writes an APK into the root
 * directory twice. The firmware test checks two watch versions by waiting for broadcasts, then
 * presses the prompt's positive button at three battery levels.
 */
package com.evdevan.xunsmart.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.evdevan.xunsmart.XunSmartApp;
import com.evdevan.xunsmart.activitys.DeviceSettingJobsTest;
import com.evdevan.xunsmart.activitys.ParentPwdActivity;
import com.evdevan.xunsmart.activitys.SystemUpdateActivity;
import com.evdevan.xunsmart.bean.DeviceInfo;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.upgrade.UpgradeServer;

/**
 * The rules the update jobs rest on: the app prompt's 0/1/2, the MD5 check of a downloaded app,
 * and the firmware offer (the server's package must be made for the version the watch runs; the
 * watch's battery must be at 65% at least).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SystemUpdateRulesTest {
	XunSmartApp app;
	SystemUpdateUtils updates;

	@Before
	public void setUp() throws Exception {
		// Done before getInstance, so the helper fetched below is built for this test's
		// application.
		DeviceSettingJobsTest.resetSingletons();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = (XunSmartApp) RuntimeEnvironment.getApplication();
		updates = SystemUpdateUtils.getInstance(app);
	}

	/** The manifest's versionCode is 1. */
	@Test
	public void appPromptIsNoneNormalOrForced() {
		// No app_update.info is stored yet, so the result is 0 and there is no prompt.
		assertEquals(0, updates.promptAppUpdate(app, false));
		// versionCode 1 equals the manifest's, so the result is still 0. Version 3 gives 1, and
		// force 1 turns the same newer version into 2.
		app.putStringPref("app_update.info", "{\"versionCode\":1,\"description\":\"same\",\"force\":0}");
		assertEquals(0, updates.promptAppUpdate(app, false));
		app.putStringPref("app_update.info", "{\"versionCode\":3,\"description\":\"newer\",\"force\":0}");
		assertEquals(1, updates.promptAppUpdate(app, false));
		app.putStringPref("app_update.info", "{\"versionCode\":3,\"description\":\"newer\",\"force\":1}");
		assertEquals(2, updates.promptAppUpdate(app, false));
	}

	@Test
	public void downloadedAppMustMatchTheServersMd5() throws Exception {
		// Only the md5 field is stored. The bundled robot-1.1.0.apk read below is the file that
		// must match it.
		app.putStringPref("app_update.info", "{\"md5\":\"CBFEB7E81385E514F75384292E610C40\"}");
		File apk = new File(XunSmartApp.getRootDir(), "XunSmart.apk");
		byte[] good = UpgradeServer.class.getResourceAsStream("/standin/upgrade/files/robot-1.1.0.apk").readAllBytes();
		write(apk, good);
		assertTrue(updates.installDownloadedApp(true));
		// Flipping the low bit of the first byte changes the file's digest, so this install is
		// refused and the file is deleted.
		good[0] ^= 1;
		write(apk, good);
		assertFalse(updates.installDownloadedApp(true));
		assertFalse(apk.exists());
	}

	/**
	 * Overwrites the file each time. Try-with-resources closes the stream even if the write
	 * throws.
	 */
	static void write(File f, byte[] data) throws Exception {
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
	}

	@Test
	public void firmwareOfferedOnlyForTheRunningVersionAndACharge() throws Exception {
		// Stopped in the finally block, so a failed assertion does not leave the ports bound.
		UpgradeServer upgrade = new UpgradeServer(443, 80);
		upgrade.start();
		try {
			DeviceInfo watch = new DeviceInfo();
			watch.setEid("W0000000000000000000000000002001");
			watch.setImei("860000000002001");
			app.getFamily().setPrimaryMember(watch);
			// The newest package is made for RW100_1.0.3, not for a watch on RW100_1.0.2.
			watch.setVersionCur("RW100_1.0.2");
			// Each check waits for its broadcast before the prompt is queried, so the prompt sees
			// that check's answer.
			check(watch);
			assertEquals(0, updates.promptWatchUpdate(app, true, false));
			watch.setVersionCur("RW100_1.0.3");
			check(watch);
			assertEquals(1, updates.promptWatchUpdate(app, true, false));

			// "Update now" is refused with no known battery level, and at 64%; at 65% it goes on.
			Activity screen = Robolectric.buildActivity(ParentPwdActivity.class).setup().get();
			// No battery_level preference is stored yet for this EID, so the first press is
			// refused with the toast.
			updateNow(screen);
			assertEquals("儿童电脑电量不足65%无法完成升级", ShadowToast.getTextOfLatestToast().replace("\n", ""));
			assertNull(shadowOf(app).getNextStartedActivity());
			// The value is a timestamp, an underscore, then the percent. 64 is one short of 65, so
			// no activity starts.
			app.putStringPref("W0000000000000000000000000002001battery_level", "20240601120000_64");
			updateNow(screen);
			assertNull(shadowOf(app).getNextStartedActivity());
			app.putStringPref("W0000000000000000000000000002001battery_level", "20240601120000_65");
			updateNow(screen);
			Intent started = shadowOf(app).getNextStartedActivity();
			assertEquals(SystemUpdateActivity.class.getName(), started.getComponent().getClassName());
		} finally {
			upgrade.stop();
		}
	}

	/** Asks the upgrade stand-in about the watch's version and waits for the answer. */
	void check(DeviceInfo watch) throws InterruptedException {
		// Broadcasts already sent are counted first, so only one sent by this check ends the wait.
		int before = shadowOf(app).getBroadcastIntents().size();
		updates.checkWatchUpdate(false, watch);
		// Polls for up to 10 s, idling the main looper every 20 ms so work posted there runs. It
		// then fails if no broadcast came.
		long end = System.currentTimeMillis() + 10000;
		while (shadowOf(app).getBroadcastIntents().size() == before && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(shadowOf(app).getBroadcastIntents().size() > before);
	}

	/** The firmware prompt, as the main screen shows it, and its "update now". */
	void updateNow(Activity screen) {
		// Given an Activity, the prompt shows an AlertDialog whose positive button is pressed.
		// Idling the looper runs what the click posts.
		updates.promptWatchUpdate(screen, true, true);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
