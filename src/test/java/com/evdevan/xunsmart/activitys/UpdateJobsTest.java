package com.evdevan.xunsmart.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.evdevan.xunsmart.AppDriver;
import com.evdevan.xunsmart.XunSmartApp;
import com.evdevan.xunsmart.utils.HashUtil;
import com.jalderel.robot.R;

import java.io.File;
import java.lang.reflect.Field;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.upgrade.UpgradeServer;

/**
 * Job 9 from the start, with the upgrade stand-in: the user page checks for a new app, the next
 * start prompts for it, the update screen downloads it with progress and checks its MD5, and
 * checks the firmware, which the settings screen then offers; once no newer app is offered, a
 * start prompts for the firmware, which the watch's battery (80%) lets through.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UpdateJobsTest {
	AppDriver d;
	UpgradeServer upgrade;

	@Before
	public void setUp() throws Exception {
		DeviceSettingJobsTest.resetSingletons();
		upgrade = new UpgradeServer(443, 80);
		upgrade.start();
		d = new AppDriver();
		d.start();
	}

	@After
	public void tearDown() {
		d.stop();
		upgrade.stop();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The user page, from the main screen's title: it asks the upgrade server for a new app. */
	void visitUserPage(Activity main) throws InterruptedException {
		main.findViewById(R.id.iv_title_userinfo).performClick();
		shadowOf(dialog()).clickOnItem(0);
		d.settle();
		assertTrue(d.current instanceof UserInfoActivity);
	}

	@Test
	public void appAndFirmwareUpdate() throws Exception {
		Activity main = d.launch("alice", "alice123");
		main.findViewById(R.id.iv_title_menu).performClick();
		d.settle();
		Activity settings = d.current;
		visitUserPage(main);

		// The next start (the home screen gone with the process) prompts; "update now" opens the
		// update screen, which asks before a download over mobile data.
		main.finish();
		main = d.launch(null, null);
		assertTrue(d.texts().contains("Sleep mode now shows its times on the settings screen."));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		d.settle();
		Activity update = d.current;
		assertTrue(update instanceof SystemUpdateActivity);
		assertTrue(d.texts().contains("最新版本 1.1.0"));
		assertTrue(d.texts().contains("最新版本 RW100_1.0.4"));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		d.settle();
		Field percent = SystemUpdateActivity.class.getDeclaredField("downloadPercent");
		percent.setAccessible(true);
		assertEquals(100, percent.get(update));
		assertEquals("安装", ((Button) update.findViewById(R.id.btn_app_update)).getText().toString());
		File apk = new File(XunSmartApp.getRootDir(), "XunSmart.apk");
		assertEquals("cbfeb7e81385e514f75384292e610c40", HashUtil.computeMd5(apk.getPath()));
		update.findViewById(R.id.btn_watch_info).performClick();
		assertEquals("Eye protection and sleep mode.", shadowOf(dialog()).getMessage());

		// The firmware check the update screen made shows on the settings screen.
		assertEquals(settings.getString(R.string.device_version_new), text(settings, R.id.tv_device_verinfo_title));
		assertEquals("RW100_1.0.4", text(settings, R.id.tv_device_verinfo));
		settings.findViewById(R.id.layout_device_verinfo).performClick();
		assertEquals("Longer battery life.", shadowOf(dialog()).getMessage());

		// No newer app any more: the next start prompts for the firmware.
		upgrade.catalogue().put("apps", new JSONArray());
		main.finish();
		main = d.launch(null, null);
		visitUserPage(main);
		main.finish();
		d.launch(null, null);
		assertTrue(d.texts().contains("检测到新的固件版本"));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		d.settle();
		assertTrue(d.current instanceof SystemUpdateActivity);
		assertEquals(0, d.current.getIntent().getIntExtra("SystemUpdateType", -1));

		// Versions of 21 and 22 characters show whole, as on the settings screen.
		String cur = "RW100_1.0.4_000000001", next = "RW100_1.0.5_0000000001";
		d.server.state().watches.get(DeviceSettingJobsTest.WATCH).put("VersionCur", cur);
		JSONArray firmware = (JSONArray) upgrade.catalogue().get("firmware");
		JSONObject fw = new JSONObject((JSONObject) firmware.get(1));
		fw.put("ver", next);
		fw.put("oldver", cur);
		firmware.add(fw);
		d.open(new Intent(d.app, SystemUpdateActivity.class));
		d.waitFor(() -> d.texts().contains("最新版本 " + next));
		assertTrue(d.texts().contains("当前版本 " + cur));
		assertTrue(d.texts().contains("最新版本 " + next));
	}
}
