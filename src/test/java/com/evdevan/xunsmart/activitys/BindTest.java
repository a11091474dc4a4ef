/*
 * Drives the real app through Robolectric to bind a watch end to end, both by a scanned QR picture
 * and by a typed code. Each test starts a fresh AppDriver and logs an account in. It clicks
 * through screens, then checks the shown texts and the records kept in driver.server.state(). The
 * helpers feed codes into the bind flow (scan, typeCode), act on the list or dialog on top (click,
 * dialogText, confirmDialog), and hand activity results back by hand (answer, giveBack).
 * Robolectric does not deliver those results itself. OtherPhone plays a second logged-in account
 * whose requests and replies are matched by request number.
 */
package com.evdevan.xunsmart.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.evdevan.xunsmart.AppDriver;
import com.evdevan.xunsmart.XunSmartApp;
import com.evdevan.xunsmart.bean.DeviceInfo;
import com.evdevan.xunsmart.bean.FamilyMember;
import com.evdevan.xunsmart.dao.DeviceDao;
import com.evdevan.xunsmart.dao.UserRelationDao;
import com.evdevan.xunsmart.utils.ToastUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jalderel.robot.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import standin.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Binding a watch from the start: by a picture of its QR code or its typed code, a free watch
 * (the binder sets the watch up) or a held one (its admin answers the join request).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BindTest {
	/**
	 * Created and started in setUp and stopped in tearDown, so each test gets its own driver, app
	 * and screens.
	 */
	private AppDriver driver;

	@Before
	public void setUp() throws Exception {
		// The DAOs keep the Context of the app they were first asked in: each test makes a new one.
		ReflectionHelpers.setStaticField(DeviceDao.class, "instance", null);
		ReflectionHelpers.setStaticField(UserRelationDao.class, "instance", null);
		// These static toast fields are cleared with the DAOs, so no toast made in an earlier
		// test's app is reused here.
		ToastUtils.longToast = null;
		ToastUtils.shortToast = null;
		driver = new AppDriver();
		driver.start();
	}

	@After
	public void tearDown() {
		driver.stop();
	}

	@Test
	public void aFreeWatchBoundByItsQrPictureIsSetUpByItsBinder() throws Exception {
		// The guide stays open under each scan, so the back button on the result page returns to
		// it and the next scan can start from it.
		Activity guide = openBindGuide("bob", "bob123");
		// A picture without a code, then bob's own watch: the result page only says so.
		scan(guide, Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888));
		assertTrue(driver.texts().contains(guide.getString(R.string.bind_result_wrong)));
		driver.current.findViewById(R.id.iv_title_back).performClick();
		scan(guide, qrCode("QR2001"));
		assertTrue(driver.texts().contains(guide.getString(R.string.bind_result_binded)));
		// A watch the account already holds only shows a result page; the guide is not closed as
		// it is on a successful bind.
		assertTrue(!guide.isFinishing());
		driver.current.findViewById(R.id.iv_title_back).performClick();
		scan(guide, qrCode("QR2003"));
		// The bind result page sent 20171; the stand-in made bob admin of the watch (sdt 0).
		confirmDialog();
		Activity setUp = driver.current;
		assertTrue(setUp instanceof WatchFirstSetActivity);

		((EditText) setUp.findViewById(R.id.edit_nickname)).setText("Max");
		setUp.findViewById(R.id.sel_sex_male).performClick();
		setUp.findViewById(R.id.layout_birthday).performClick();
		// step() lets the date dialog show before getLatestDialog() is read.
		driver.step();
		Dialog birthday = ShadowDialog.getLatestDialog();
		// One row back on the year wheel; the resulting date is checked at the end as 20170101.
		turnBack((NumberPicker) birthday.findViewById(R.id.year_pv));
		birthday.findViewById(R.id.confirm_btn).performClick();

		setUp.findViewById(R.id.layout_relation).performClick();
		driver.settle();
		Activity relations = driver.current;
		// Row 9 asks for a custom name. "Ab" is refused with relation_custom_check_alert, and the
		// list screen stays open.
		click(relations, 9);
		dialogText("Ab");
		assertEquals(setUp.getString(R.string.relation_custom_check_alert), toast());
		// Row 8 opens a second list of relations; its row 2 is the "叔叔" checked in the profile
		// below.
		click(relations, 8);
		driver.settle();
		Activity others = driver.current;
		click(others, 2);
		// Results go back innermost first: the second list finishes into the relation screen, and
		// that one into the set-up screen.
		giveBack(relations, others);
		giveBack(setUp, relations);

		setUp.findViewById(R.id.iv_head).performClick();
		driver.step();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		answer(setUp, new Intent().setData(picture(qrCode("face"), "face.png")));
		Intent crop = shadowOf(setUp).getNextStartedActivityForResult().intent;
		// The screen then starts a crop screen for a result. The test plays that screen by writing
		// a JPEG to the Uri in its "output" extra before returning RESULT_OK.
		Uri cropped = crop.getParcelableExtra("output");
		try (FileOutputStream out = new FileOutputStream(cropped.getPath())) {
			qrCode("face").compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(setUp).receiveResult(crop, Activity.RESULT_OK, new Intent());
		driver.settle();
		setUp.findViewById(R.id.btn_complete).performClick();
		driver.settle();

		assertTrue(driver.current instanceof DevicesListActivity && driver.texts().contains("Max"));
		JSONObject watch = driver.server.state().watches.get("W0000000000000000000000000002003");
		assertEquals("Max", watch.get("NickName"));
		assertEquals(1, watch.get("Sex"));
		assertEquals("20170101", watch.get("DateOfBirth"));
		// Custom is itself a JSON string, so it is parsed a second time to get the head key.
		String head = (String) ((JSONObject) JSONValue.parse((String) watch.get("Custom"))).get("custom_headkey");
		assertTrue(new File(XunSmartApp.getIconDir(), head + ".jpg").isFile());
		// custom_relation is a JSON string inside the Custom JSON string, so its quotes appear
		// escaped. That gives the \\\" sequences here.
		assertTrue(((String) driver.server.state().users.get("U1002").profile.get("Custom")).contains("W0000000000000000000000000002003\\\":\\\"叔叔"));
		DeviceInfo saved = new DeviceInfo();
		saved.setName("watch2003");
		// loadDevice fills the given DeviceInfo from the local record found by its name,
		// watch2003.
		DeviceDao.getInstance(driver.app).loadDevice(saved);
		assertEquals("Max 1 20170101 " + head, saved.getNickName() + " " + saved.getSex() + " " + saved.getDateOfBirth() + " " + saved.getHeadKey());
	}

	@Test
	public void aTypedCodeOfAHeldWatchJoinsOnceItsAdminAccepts() throws Exception {
		OtherPhone bob = new OtherPhone(driver.server, "bob", "bob123");
		JSONObject bobs = new JSONObject();
		bobs.put("custom_headkey", "");
		bobs.put("custom_relation", "{\"W0000000000000000000000000002001\":\"Dad\",\"W0000000000000000000000000002002\":\"爸爸\"}");
		// Gives bob's profile relations to two watches before alice binds; these shape which rows
		// of her relation list are covered later.
		bob.request(10051, new JSONObject(Map.of("Custom", bobs.toJSONString())));
		driver.launch("alice", "alice123");
		Activity home = driver.current;
		Activity guide = openBindGuide(home);
		guide.findViewById(R.id.btn_random_code).performClick();
		driver.settle();
		Activity typing = driver.current;
		// Four characters are refused with bind_verifycode_length_error, and the typing screen
		// stays current.
		typeCode(typing, "P4X8");
		assertEquals(typing.getString(R.string.bind_verifycode_length_error), toast());
		assertTrue(driver.current == typing);
		// A six-character code the backend does not know leads to BindFailActivity and closes both
		// the guide and the typing screen. The guide is therefore opened again from home.
		typeCode(typing, "ZZZZZZ");
		assertTrue(driver.current instanceof BindFailActivity);
		assertTrue(guide.isFinishing() && typing.isFinishing());

		openBindGuide(home).findViewById(R.id.btn_random_code).performClick();
		driver.settle();
		typeCode(driver.current, "P4X8N2");
		// Waits until bob's phone has received the join request; its PL carries the asking
		// account's EID, U1001.
		driver.waitFor(() -> bob.reply(30012) != null);
		JSONObject ask = bob.reply(30012);
		assertEquals("U1001", ((JSONObject) ask.get("PL")).get("EID"));
		JSONObject yes = new JSONObject(Map.of("sub_action", 200, "RC", 1));
		// Bob answers with the request's own SN, addressed by TEID to U1001.
		bob.request(30011, yes, "SN", ask.get("SN"), "TEID", new JSONArray().appendElement("U1001"));
		driver.settle();
		confirmDialog();
		Activity firstSet = driver.current;
		assertTrue(firstSet instanceof FirstSetActivity);

		ListView list = firstSet.findViewById(R.id.relation_list);
		// Row 0 is covered and row 1 is not. Picking the covered row and pressing next gives
		// no_relation, so the custom list (row 8) is used instead.
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.cover).getVisibility());
		assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.cover).getVisibility());
		click(firstSet, 0);
		firstSet.findViewById(R.id.btn_next_step).performClick();
		assertEquals(firstSet.getString(R.string.no_relation), toast());
		click(firstSet, 8);
		driver.settle();
		Activity others = driver.current;
		click(others, 2);
		others.findViewById(R.id.next_step).performClick();
		// Waits until bob's phone has been sent the 30032 message; its sub_action is checked
		// below.
		driver.waitFor(() -> bob.reply(30032) != null);
		driver.settle();

		assertTrue(firstSet.isFinishing());
		assertTrue(driver.current instanceof DevicesListActivity && driver.texts().contains("Lily"));
		assertTrue(driver.server.state().groups.get(1).users.contains("U1001"));
		assertTrue(((String) driver.server.state().users.get("U1001").profile.get("Custom")).contains("W0000000000000000000000000002002\\\":\\\"叔叔"));
		assertEquals(211, ((JSONObject) bob.reply(30032).get("PL")).get("sub_action"));
		bob.close();
	}

	@Test
	public void theAdminIgnoresOrAcceptsAJoinRequestFromItsDialog() throws Exception {
		driver.launch("bob", "bob123");
		OtherPhone alice = new OtherPhone(driver.server, "alice", "alice123");
		alice.request(20171, new JSONObject(Map.of("imsi", "P4X8N2")));
		driver.settle();
		// The texts are the failure message, so a missing dialog shows what was on screen instead.
		assertTrue(driver.texts().toString(), driver.texts().stream().anyMatch(t -> t.startsWith("Alice请求加入")));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
		driver.waitFor(() -> alice.reply(20172) != null);
		assertEquals(-156, alice.reply(20172).get("RC"));
		assertTrue(!driver.server.state().groups.get(1).users.contains("U1001"));

		// forget() is called before asking again, so that the waitFor below waits on the reply to
		// this second request.
		alice.forget();
		alice.request(20171, new JSONObject(Map.of("imsi", "P4X8N2")));
		driver.settle();
		confirmDialog();
		driver.waitFor(() -> alice.reply(20172) != null);
		assertEquals(1, alice.reply(20172).get("RC"));
		// sdt is 1 for a joiner accepted by the admin, where the free watch's binder in the first
		// test got 0.
		assertEquals(1, ((JSONObject) alice.reply(20172).get("PL")).get("sdt"));
		assertTrue(driver.server.state().groups.get(1).users.contains("U1001"));
		alice.close();
	}

	@Test
	public void aCustomRelationNeedsANameAndItsUploadIsTriedThreeTimes() throws Exception {
		// Alice's relation to her watch is unset: home asks her to set it (FirstSetActivity).
		driver.server.state().users.get("U1001").profile.put("Custom", "{\"custom_headkey\":\"\",\"custom_relation\":\"{}\"}");
		// An array, so the handlers below can count: [0] counts 10051 requests and [1] counts
		// 30031 requests.
		final int[] sent = new int[2];
		// Every 10051 upload fails with -12, so each try counts as failed.
		driver.server.register(10051, (c, req) -> {
			sent[0]++;
			return BackendServer.error(-12);
		});
		driver.server.register(30031, (c, req) -> {
			sent[1]++;
			return BackendServer.ok(null);
		});
		driver.launch("alice", "alice123");
		// With the relation unset, the dialog on launch leads to FirstSetActivity.
		confirmDialog();
		Activity firstSet = driver.current;
		click(firstSet, 9);
		// An empty name is refused with wrong_nickname before anything is sent.
		dialogText("");
		assertEquals(firstSet.getString(R.string.wrong_nickname), toast());
		click(firstSet, 9);
		dialogText("小王");
		firstSet.findViewById(R.id.btn_next_step).performClick();
		// Each failed reply is followed by another try a second later, two at most.
		driver.waitFor(() -> later(200) && sent[0] == 3);
		// A further 20 × 200 ms = 4 s of clock shows that no fourth try comes.
		for (int i = 0; i < 20; i++) {
			driver.step();
			later(200);
		}
		driver.settle();

		assertEquals(3, sent[0]);
		// The relation upload here goes only through 10051; no 30031 is sent.
		assertEquals(0, sent[1]);
		assertTrue(driver.current instanceof MainActivity);
		// The name is kept on the phone, in memory and in the DAO, even though all three uploads
		// failed.
		assertEquals("小王", driver.app.getFamily().getRelationName("W0000000000000000000000000002001"));
		String stored = null;
		for (FamilyMember saved : UserRelationDao.getInstance(driver.app).readFamilyUsers("G3001")) {
			// Keeps the relation of U1001's row; any other member leaves the last value unchanged.
			stored = saved.getEid().equals("U1001") ? (String) saved.getCustomInfo().getRelation().get("W0000000000000000000000000002001") : stored;
		}
		assertEquals("小王", stored);
	}

	/** Logs in and opens the bind guide from the home screen's menu. */
	private Activity openBindGuide(String account, String password) throws Exception {
		driver.launch(account, password);
		return openBindGuide(driver.current);
	}

	private Activity openBindGuide(Activity home) throws Exception {
		// The home screen differs: DevicesListActivity has a title menu button. Otherwise the
		// user-info button opens a list dialog whose item 1 opens the guide.
		if (home instanceof DevicesListActivity) {
			home.findViewById(R.id.iv_title_menu).performClick();
		} else {
			home.findViewById(R.id.iv_title_userinfo).performClick();
			// step() lets the dialog show before it is read.
			driver.step();
			((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		}
		driver.settle();
		return driver.current;
	}

	/** The latest toast's text (ToastUtils breaks long ones in two lines). */
	private static String toast() {
		return ShadowToast.getTextOfLatestToast().replace("\n", "");
	}

	private void typeCode(Activity typing, String code) throws Exception {
		((EditText) typing.findViewById(R.id.edit_imsi)).setText(code);
		typing.findViewById(R.id.btn_next_step).performClick();
		driver.settle();
	}

	/** Scans a picture (of a QR code) from the bind guide. */
	private void scan(Activity guide, Bitmap picture) throws Exception {
		guide.findViewById(R.id.btn_next_step).performClick();
		driver.settle();
		Activity scanner = driver.current;
		// The scanner reads a picked picture instead of the camera; answer() returns the PNG
		// written by picture().
		scanner.findViewById(R.id.btn_pick_qr_image).performClick();
		answer(scanner, new Intent().setData(picture(picture, "scan.png")));
		// The scanner has finished after reading; its result reaches the guide, which opens the
		// result page.
		giveBack(guide, scanner);
		driver.settle();
	}

	private void click(Activity list, int row) throws Exception {
		((ListView) list.findViewById(R.id.relation_list)).performItemClick(null, row, row);
		driver.step();
	}

	/** Types the text into the edit dialog on top and confirms it. */
	private void dialogText(String text) throws Exception {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog's EditText sits inside its custom view, so it is found by searching the decor
		// view.
		edit(dialog.getWindow().getDecorView()).setText(text);
		dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
		driver.step();
	}

	/**
	 * Depth-first search for the first EditText; it returns null when there is none. The loop
	 * condition rechecks ViewGroup, so a plain view skips the loop.
	 */
	private static EditText edit(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = edit(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private void confirmDialog() throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		driver.settle();
	}

	/** Another app (a picture picker, a crop screen) answers what the screen last asked it. */
	private static void answer(Activity asker, Intent result) {
		// The request intent must be the one the activity started for a result, so Robolectric
		// matches it to its request code.
		shadowOf(asker).receiveResult(shadowOf(asker).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
	}

	/** A finished screen's result reaches the screen that started it for one. */
	private static void giveBack(Activity caller, Activity callee) {
		assertTrue(callee.isFinishing());
		// Sent with the callee's own result code and intent, as the system would on its finish.
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
	}

	/** Lets the app's clock run on by the given time. */
	private static boolean later(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		// Returns true so it can sit inside && conditions that must move the clock on each pass.
		return true;
	}

	/** Scrolls the wheel one row back as a finger would, until its value has changed. */
	private static void turnBack(NumberPicker picker) {
		int before = picker.getValue();
		// The scroll is animated: computeScroll advances it as the clock moves 50 ms a pass. It
		// stops once the value changes, or after 40 passes (2 s).
		picker.getAccessibilityNodeProvider().performAction(View.NO_ID, AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, null);
		for (int i = 0; i < 40 && picker.getValue() == before && later(50); i++) {
			picker.computeScroll();
		}
	}

	private static Bitmap qrCode(String text) throws Exception {
		// A 160 × 160 matrix, drawn pixel for pixel, so the bitmap's modules match the matrix
		// exactly.
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 160, 160);
		Bitmap bitmap = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 160; y++) {
			for (int x = 0; x < 160; x++) {
				// Set modules are opaque black and all others opaque white.
				bitmap.setPixel(x, y, m.get(x, y) ? 0xff000000 : 0xffffffff);
			}
		}
		return bitmap;
	}

	private Uri picture(Bitmap bitmap, String name) throws Exception {
		// Kept in the app's external files dir and returned as a file Uri, as a picker would
		// return it.
		File file = new File(driver.app.getExternalFilesDir(null), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG at quality 100 keeps the pixels exact for decoding.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Uri.fromFile(file);
	}
}
