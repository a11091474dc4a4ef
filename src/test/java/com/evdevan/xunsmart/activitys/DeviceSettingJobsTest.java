package com.evdevan.xunsmart.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.evdevan.xunsmart.AppDriver;
import com.evdevan.xunsmart.AppInfo;
import com.evdevan.xunsmart.bean.DeviceInfo;
import com.evdevan.xunsmart.dao.ChatMsgDao;
import com.evdevan.xunsmart.dao.DeviceDao;
import com.evdevan.xunsmart.dao.UserRelationDao;
import com.evdevan.xunsmart.utils.DateUtils;
import com.evdevan.xunsmart.utils.SystemUpdateUtils;
import com.evdevan.xunsmart.utils.ToastUtils;
import com.evdevan.xunsmart.view.CustomSettingView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.jalderel.robot.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.backend.State;

/**
 * The watch settings screen as alice (admin of W0000000000000000000000000002001, with bob as member) reaches it from the
 * main screen's title menu: its keys, eye protection, sleep mode, auto-upgrade, members, unbind.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DeviceSettingJobsTest {
	static final String WATCH = "W0000000000000000000000000002001";

	AppDriver d;
	Activity main;

	@Before
	public void setUp() throws Exception {
		resetSingletons();
		d = new AppDriver();
		d.start();
		main = d.launch("alice", "alice123");
	}

	@After
	public void tearDown() {
		d.stop();
	}

	/** Singletons that keep the previous test's app or context. */
	public static void resetSingletons() throws Exception {
		for (Class<?> c : new Class<?>[] { DeviceDao.class, UserRelationDao.class, ChatMsgDao.class, AppInfo.class,
				SystemUpdateUtils.class }) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		ToastUtils.shortToast = null;
		ToastUtils.longToast = null;
	}

	Activity openSettings() throws InterruptedException {
		main.findViewById(R.id.iv_title_menu).performClick();
		d.settle();
		assertTrue(d.current instanceof DeviceSettingActivity);
		return d.current;
	}

	Map<String, String> keys() {
		return d.server.state().settings.get(WATCH);
	}

	JSONObject key(String name) {
		return (JSONObject) JSONValue.parse(keys().get(name));
	}

	static int imageOf(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Hands the finished screen's result to the one that started it, as the system does. */
	static void returnTo(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
	}

	/** Turns the wheel of the newest time picker on the screen to the value, as a finger would. */
	static void pick(Activity a, int wheel, String value) throws Exception {
		ViewGroup content = a.findViewById(android.R.id.content);
		pick(content.getChildAt(content.getChildCount() - 1), wheel, value);
	}

	static void pick(View picker, int wheel, String value) throws Exception {
		NumberPicker p = picker.findViewById(wheel);
		Method m = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
		m.setAccessible(true);
		m.invoke(p, Arrays.asList(p.getDisplayedValues()).indexOf(value), true);
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	View memberHead(Activity s, int position) {
		RecyclerView list = s.findViewById(R.id.rv_member_list);
		return list.getChildAt(position).findViewById(R.id.iv_member_head);
	}

	/** Jobs 1-4: the watch's keys load and show; eye protection, sleep mode and auto-upgrade edits reach the stand-in. */
	@Test
	public void settingsLoadAndEdit() throws Exception {
		keys().put("SleepList", "{\"starthour\":\"21\",\"startmin\":\"30\",\"endhour\":\"6\",\"endmin\":\"45\",\"onoff\":\"1\",\"timeid\":\"t1\"}");
		keys().put("watch_auto_upgrade", "0");
		Activity s = openSettings();
		assertTrue(d.texts().contains("21:30-06:45"));
		assertEquals(R.drawable.switch_off, imageOf(s, R.id.device_ver_onoff));

		// Eye protection times, edited on their own screen, and sent.
		s.findViewById(R.id.protect_eye_time).performClick();
		d.settle();
		Activity eye = d.current;
		eye.findViewById(R.id.apply_time_view).performClick();
		pick(eye, R.id.start_min_pv, "40");
		eye.findViewById(R.id.rest_time_view).performClick();
		pick(eye, R.id.start_min_pv, "20");
		eye.findViewById(R.id.iv_title_menu).performClick();
		returnTo(s, eye);
		d.settle();
		assertEquals("40", key("protect_eye").get("applytime"));
		assertEquals("20", key("protect_eye").get("resttime"));
		assertEquals("1", key("protect_eye").get("onoff"));

		// Read back from the stand-in on reopening, not from this phone's copy.
		d.app.putStringPref(WATCH + "protect_eye", "");
		s.finish();
		s = openSettings();
		assertTrue(d.texts().containsAll(Arrays.asList("40 min", "20 min")));
		s.findViewById(R.id.protect_eye_onoff).performClick();
		d.settle();
		assertEquals("0", key("protect_eye").get("onoff"));
		assertEquals(R.drawable.switch_off, imageOf(s, R.id.protect_eye_onoff));

		// Sleep mode: equal start and end are refused on the screen; a real window is sent.
		s.findViewById(R.id.layout_sleep_time).performClick();
		d.settle();
		Activity sleep = d.current;
		sleep.findViewById(R.id.start_time_view).performClick();
		pick(sleep, R.id.start_hour_pv, "06");
		pick(sleep, R.id.start_min_pv, "45");
		sleep.findViewById(R.id.iv_title_menu).performClick();
		assertEquals(sleep.getString(R.string.starttime_cannot_equals_endtime), ShadowToast.getTextOfLatestToast());
		assertFalse(sleep.isFinishing());
		pick(sleep, R.id.start_hour_pv, "20");
		sleep.findViewById(R.id.iv_title_menu).performClick();
		returnTo(s, sleep);
		d.settle();
		assertEquals("20", key("SleepList").get("starthour"));
		assertEquals("45", key("SleepList").get("startmin"));
		s.findViewById(R.id.sleep_mode_onoff).performClick();
		d.settle();
		assertEquals("0", key("SleepList").get("onoff"));
		assertEquals(R.drawable.switch_off, imageOf(s, R.id.sleep_mode_onoff));

		// Auto-upgrade: on at once; off only after the confirm dialog.
		s.findViewById(R.id.device_ver_onoff).performClick();
		d.settle();
		assertEquals("1", keys().get("watch_auto_upgrade"));
		s.findViewById(R.id.device_ver_onoff).performClick();
		d.settle();
		assertEquals("1", keys().get("watch_auto_upgrade"));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		d.settle();
		assertEquals("0", keys().get("watch_auto_upgrade"));
		assertEquals(R.drawable.switch_off, imageOf(s, R.id.device_ver_onoff));
	}

	/** Jobs 5 and 6: the admin removes a member, then unbinds the watch, her only one. */
	@Test
	public void adminRemovesMemberThenUnbinds() throws Exception {
		Activity s = openSettings();
		memberHead(s, 1).performClick();
		shadowOf(dialog()).clickOnItem(0);
		assertTrue(shadowOf(dialog()).getMessage().toString().contains("\"Bob\""));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		d.settle();
		assertEquals(Arrays.asList("U1001"), d.server.state().groups.get(0).users);
		assertEquals(2, ((RecyclerView) s.findViewById(R.id.rv_member_list)).getAdapter().getItemCount());

		s.findViewById(R.id.btn_unbind).performClick();
		assertEquals(s.getString(R.string.clean_group_alert), shadowOf(dialog()).getMessage());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		d.settle();
		assertTrue(d.server.state().groups.stream().noneMatch(g -> g.gid.equals("G3001")));
		// She is logged out and the screens close.
		assertTrue(s.isFinishing());
		assertTrue(main.isFinishing());
	}

	/**
	 * Jobs 5 and 6: the admin hands the rights to bob; alice, now a member, is refused every edit
	 * and leaves the watch's family, which was her only one.
	 */
	@Test
	public void transferAdminThenLeave() throws Exception {
		Activity s = openSettings();
		memberHead(s, 1).performClick();
		shadowOf(dialog()).clickOnItem(1);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		d.settle();
		State.Group g = d.server.state().groups.get(0);
		assertEquals("U1002", g.adminEid);
		// The new admin heads the member strip.
		assertEquals("Dad", d.texts().get(d.texts().indexOf("Watch settings") + 1));

		// Every edit is the admin's: each tap only tells her so.
		for (int id : new int[] { R.id.protect_eye_onoff, R.id.protect_eye_time, R.id.sleep_mode_onoff,
				R.id.layout_sleep_time, R.id.device_ver_onoff, R.id.layout_parent_pwd }) {
			int shown = ShadowToast.shownToastCount();
			s.findViewById(id).performClick();
			assertEquals(shown + 1, ShadowToast.shownToastCount());
		}
		d.settle();
		assertEquals(s.getString(R.string.need_admit_edit), ShadowToast.getTextOfLatestToast());
		assertSame(s, d.current);
		assertFalse(keys().containsKey("protect_eye") || keys().containsKey("SleepList"));
		assertEquals("1", keys().get("watch_auto_upgrade"));

		s.findViewById(R.id.btn_unbind).performClick();
		assertEquals(s.getString(R.string.really_unbind_watch), shadowOf(dialog()).getMessage());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		d.settle();
		assertEquals(Arrays.asList("U1002"), g.users);
		// That was her only watch: she is logged out and the screens close.
		assertTrue(s.isFinishing());
		assertTrue(main.isFinishing());
	}

	/**
	 * Jobs 7 and 8: the admin edits the watch's details (a future birthday is refused) and her
	 * relation to it; then the watch's info, QR card and parent password screens.
	 */
	@Test
	public void watchDetailsInfoAndQr() throws Exception {
		Activity s = openSettings();
		s.findViewById(R.id.iv_head).performClick();
		d.settle();
		Activity detail = d.current;
		assertTrue(detail instanceof DeviceDetailActivity);
		// The server refuses the edit (alice is not its admin there): the watch's stored record stays.
		State.Group g = d.server.state().groups.get(0);
		g.adminEid = "U1002";
		((EditText) detail.findViewById(R.id.et_nickname)).setText("Tim");
		detail.findViewById(R.id.btn_complete).performClick();
		d.settle();
		DeviceInfo stored = new DeviceInfo();
		stored.setName(d.app.getFamily().getPrimaryMember().getName());
		assertEquals(WATCH, DeviceDao.getInstance(detail).loadDevice(stored).getEid());
		g.adminEid = "U1001";
		((EditText) detail.findViewById(R.id.et_nickname)).setText("Tommy");
		detail.findViewById(R.id.iv_sex_girl).performClick();
		String today = DateUtils.formatNow().substring(0, 8);
		if (!today.endsWith("1231")) {
			setBirthday(detail, today.substring(0, 4), "12", "31");
			assertEquals(detail.getString(R.string.date_error), ShadowToast.getTextOfLatestToast().replace("\n", ""));
			assertEquals("2015-06-01", ((CustomSettingView) detail.findViewById(R.id.layout_birthday)).getState());
		}
		setBirthday(detail, "2016", "03", "09");
		assertEquals("2016-03-09", ((CustomSettingView) detail.findViewById(R.id.layout_birthday)).getState());
		detail.findViewById(R.id.btn_complete).performClick();
		d.settle();
		JSONObject watch = d.server.state().watches.get(WATCH);
		assertEquals("Tommy", watch.get("NickName"));
		assertEquals(0, ((Number) watch.get("Sex")).intValue());
		assertEquals("20160309", watch.get("DateOfBirth"));
		assertTrue(detail.isFinishing());

		// Her own head in the member strip leads to the relation screen.
		memberHead(s, 0).performClick();
		shadowOf(dialog()).clickOnItem(0);
		d.settle();
		Activity relation = d.current;
		assertTrue(relation instanceof RelationSetActivity);
		shadowOf((ListView) relation.findViewById(R.id.relation_list)).performItemClick(1);
		returnTo(s, relation);
		d.settle();
		String custom = (String) d.server.state().users.get("U1001").profile.get("Custom");
		assertTrue(custom, custom.contains("妈妈"));
		assertTrue(d.texts().contains("妈妈"));

		watchInfoQrCardAndParentPassword(s);
	}

	void setBirthday(Activity detail, String year, String month, String day) throws Exception {
		detail.findViewById(R.id.layout_birthday).performClick();
		View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		pick(picker, R.id.year_pv, year);
		pick(picker, R.id.month_pv, month);
		pick(picker, R.id.day_pv, day);
		picker.findViewById(R.id.confirm_btn).performClick();
	}

	/**
	 * Job 8: the watch's info and its QR card, whose code decodes back to the watch's; the parent
	 * password, refused while the two entries differ, then set on the watch.
	 */
	void watchInfoQrCardAndParentPassword(Activity s) throws Exception {
		s.findViewById(R.id.layout_parent_pwd).performClick();
		d.settle();
		Activity pwd = d.current;
		assertTrue(pwd instanceof ParentPwdActivity);
		((EditText) pwd.findViewById(R.id.et_parent_pwd)).setText("2468");
		((EditText) pwd.findViewById(R.id.et_parent_pwd_again)).setText("2469");
		pwd.findViewById(R.id.btn_save).performClick();
		d.settle();
		assertEquals(pwd.getString(R.string.parent_pwd_differ), ShadowToast.getTextOfLatestToast());
		assertFalse(keys().containsKey("parent_pwd"));
		((EditText) pwd.findViewById(R.id.et_parent_pwd_again)).setText("2468");
		pwd.findViewById(R.id.btn_save).performClick();
		d.settle();
		assertEquals("2468", keys().get("parent_pwd"));
		assertTrue(pwd.isFinishing());

		s.findViewById(R.id.layout_device_info).performClick();
		d.settle();
		assertTrue(d.current instanceof DeviceInfoActivity);
		assertTrue(d.texts().contains("SN2001"));

		RecyclerView list = s.findViewById(R.id.rv_member_list);
		memberHead(s, list.getAdapter().getItemCount() - 1).performClick();
		d.settle();
		Activity qr = d.current;
		assertTrue(qr instanceof DeviceQrActivity);
		assertTrue(d.texts().contains(qr.getString(R.string.device_tv_imei) + "860000000002001"));
		Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.iv_device_qr)).getDrawable()).getBitmap();
		int[] pixels = new int[code.getWidth() * code.getHeight()];
		code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)));
		assertEquals("QR2001", new QRCodeReader().decode(image).getText());
	}
}
