/*
 * Drives the app's start and login through AppDriver, with its backend server: the first start's
 * login form, an account with several watches routed to the device list, an account with no watch
 * told so and logged out, a wrong password followed by a right one, the WeChat login through a
 * WeixinServer on port 443, a session resumed across a simulated process restart, an expired
 * session, and server pushes naming this or another client. restart stops NetService and runs the
 * application's onCreate again on the same storage, and settleUntil keeps settling until the app
 * has opened the screen a test waits for. Preferences such as login_stae, last_uid and login_token
 * are read back to check what each path leaves stored.
 */
package com.evdevan.xunsmart.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.evdevan.xunsmart.AppDriver;
import com.evdevan.xunsmart.XunSmartApp;
import com.evdevan.xunsmart.bean.NoticeMsgData;
import com.evdevan.xunsmart.dao.ChatMsgDao;
import com.evdevan.xunsmart.services.NetService;
import com.evdevan.xunsmart.utils.DateUtils;
import com.evdevan.xunsmart.utils.DeviceUtils;
import com.jalderel.robot.R;
import com.jalderel.robot.wxapi.WXEntryActivityTest;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minidev.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import standin.backend.NoticeHandlers;
import standin.weixin.WeixinServer;

/**
 * The start as a phone runs it: the launcher's login screen, logging in and the route after it,
 * a wrong password, the WeChat login, the resumed session on the next start, and being logged in elsewhere.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WelcomeActivityTest {
	/**
	 * Made anew in setUp and stopped in tearDown, so each test begins at a first start.
	 */
	private AppDriver driver;
	/**
	 * The application object start returns; the preferences read here are the ones the app itself
	 * writes.
	 */
	private XunSmartApp app;

	@Before
	public void setUp() throws Exception {
		driver = new AppDriver();
		app = driver.start();
	}

	@After
	public void tearDown() {
		driver.stop();
	}

	@Test
	public void startShowsTheLoginScreenAndSeveralWatchesLeadToTheList() throws Exception {
		// Null credentials launch without logging in, so the login screen stays; its hints appear
		// wrapped in parentheses.
		Activity login = driver.launch(null, null);
		assertTrue(login instanceof WelcomeActivity);
		assertTrue(driver.texts().containsAll(Arrays.asList("(" + app.getString(R.string.welcome_account_hint) + ")",
				"(" + app.getString(R.string.welcome_password_hint) + ")", app.getString(R.string.welcome_login))));

		// The account with two watches lands on DevicesListActivity; the family then holds two
		// members, last_uid is saved and login_stae is 259.
		assertTrue(driver.launch("bob", "bob123") instanceof DevicesListActivity);
		assertEquals(2, app.getFamily().getMembers().size());
		assertEquals("bob", app.getStringPref("last_uid", null));
		assertEquals(259, app.getIntPref("login_stae", 0));
	}

	@Test
	public void anAccountWithoutWatchesIsToldItIsInNoGroupAndLoggedOut() throws Exception {
		Activity login = driver.launch(null, null);
		type(login, "carol", "carol123");
		// The app records each dialog it raises in its dialog map; once one is there, settle opens
		// BlankActivity, which hosts it.
		driver.waitFor(new AppDriver.Condition() {
			public boolean met() {
				return !app.getDialogMap().isEmpty();
			}
		});
		driver.settle();
		assertTrue(driver.current instanceof BlankActivity);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		driver.settle();
		// After the dialog's button, login_stae holds 258, the value a logout leaves.
		assertEquals(258, app.getIntPref("login_stae", 0));
		assertTrue("the app quits", login.isFinishing());
	}

	@Test
	public void aWrongPasswordLeavesTheLoginScreenWorking() throws Exception {
		final Activity login = driver.launch(null, null);
		type(login, "alice", "alice124");
		// NetService's pending queue empties once the login request is answered; a wrong password
		// then leaves no token and no last_uid, and the screen stays open.
		driver.waitFor(new AppDriver.Condition() {
			public boolean met() {
				return pending(app.getNetService()).isEmpty();
			}
		});
		driver.settle();
		assertTrue(pending(app.getNetService()).isEmpty());
		assertFalse(login.isFinishing());
		assertNull(app.getAppEid());
		assertNull(app.getStringPref("last_uid", null));

		// The same screen takes a second attempt, and the right password leads to MainActivity.
		type(login, "alice", "alice123");
		driver.waitFor(new AppDriver.Condition() {
			public boolean met() {
				return login.isFinishing();
			}
		});
		driver.settle();
		assertTrue(driver.current instanceof MainActivity);
	}

	@Test
	public void theNextStartResumesTheSessionAndAnExpiredOneShowsTheNotice() throws Exception {
		assertTrue(driver.launch("alice", "alice123") instanceof MainActivity);
		String token = app.getAppEid();

		// A notice comes while the phone is off (stamped a day on: later than the notice mark the
		// app took from the server's clock, in any time zone).
		app.stopService(new Intent(app, NetService.class));
		// Lets the stop take effect before the notice is added, so it arrives with no live
		// connection.
		driver.step();
		String key = NoticeHandlers.add(driver.server, "G3001", "U1002", "deviceRemind", "away",
				System.currentTimeMillis() + 24 * 3600 * 1000L);
		restart();
		// No credentials: the stored session alone must bring the app to MainActivity.
		assertTrue(driver.launch(null, null) instanceof MainActivity);
		driver.waitFor(new AppDriver.Condition() {
			public boolean met() {
				return app.getNetService().isAuthenticated() && !notices().isEmpty();
			}
		});
		assertTrue(app.getNetService().isAuthenticated());
		// The token is unchanged, so the session was resumed rather than replaced by a new login.
		assertEquals(token, app.getAppEid());
		List<NoticeMsgData> notices = notices();
		assertEquals(1, notices.size());
		assertEquals("G3001", notices.get(0).getDeviceId());
		// The notice's date is what DateUtils.reversedKeyChecked reads from the last path segment
		// of the key the server gave it.
		assertEquals(DateUtils.reversedKeyChecked(key.substring(key.lastIndexOf('/') + 1)), notices.get(0).getDate());

		// The server no longer accepts this account's session, so the next start must drop
		// login_token and show the welcome screen with the reason.
		driver.server.expireSessions("U1001");
		restart();
		driver.launch(null, null);
		settleUntil(new AppDriver.Condition() {
			public boolean met() {
				return driver.current instanceof WelcomeActivity;
			}
		});
		assertNull(app.getStringPref("login_token", null));
		assertNotice(driver.current);
	}

	@Test
	public void aLoginOnAnotherPhoneSendsThisOneToTheWelcomeScreenWithTheReason() throws Exception {
		assertTrue(driver.launch("alice", "alice123") instanceof MainActivity);
		final String token = app.getAppEid();

		// Its own client named (a login of its own superseded): no notice, it logs in again.
		JSONObject kick = new JSONObject();
		kick.put("CID", 79002);
		kick.put("CP", DeviceUtils.buildUserAgent(app));
		// push returns how many clients got the message; exactly one, this app's connection.
		assertEquals(1, driver.server.push("U1001", kick));
		driver.waitFor(new AppDriver.Condition() {
			public boolean met() {
				// A CP equal to this app's own user agent makes it log in again: the wait ends on
				// a new token and an authenticated service.
				return app.getAppEid() != null && !app.getAppEid().equals(token) && app.getNetService().isAuthenticated();
			}
		});
		assertTrue(app.getNetService().isAuthenticated());
		assertEquals(app.getAppEid(), app.getStringPref("login_token", null));
		assertTrue(driver.current instanceof MainActivity);

		// A CP naming another phone sends this app to the welcome screen with the reason instead.
		kick.put("CP", "Android_com.jalderel.robot_9f3c2a7d_MI8_9.0_0_1.0_0");
		assertEquals(1, driver.server.push("U1001", kick));
		settleUntil(new AppDriver.Condition() {
			public boolean met() {
				return driver.current instanceof WelcomeActivity;
			}
		});
		assertEquals(258, app.getIntPref("login_stae", 0));
		assertNotice(driver.current);
	}

	@Test
	public void weChatLoginSendsTheUnionIdOfWeChatsCodeWithTheAccount() throws Exception {
		// Stopped in the finally block, so its port is free even when an assertion fails.
		WeixinServer weixin = new WeixinServer(443);
		weixin.start();
		try {
			Activity welcome = driver.launch(null, null);
			((EditText) welcome.findViewById(R.id.welcome_account)).setText("alice");
			((EditText) welcome.findViewById(R.id.welcome_password)).setText("alice123");
			welcome.findViewById(R.id.welcome_wechat).performClick();
			// Each getNextStartedActivity call takes the next started intent: first the screen the
			// button opened, then the one that screen started, whose extras rebuild the SendAuth
			// request.
			Activity login = driver.open(shadowOf(app).getNextStartedActivity());
			SendAuth.Req req = new SendAuth.Req(shadowOf(app).getNextStartedActivity().getExtras());
			assertEquals("snsapi_userinfo", req.scope);

			// WeChat hands back the user's code; WeChat's token stand-in answers a union id made from it.
			SendAuth.Resp resp = new SendAuth.Resp();
			resp.errCode = BaseResp.ErrCode.ERR_OK;
			resp.code = "0a1B2c";
			// The request's state is copied into the response, as WeChat returns it.
			resp.state = req.state;
			// Delivered through onNewIntent, as when WeChat returns to the app; the screen then
			// finishes.
			InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(login, WXEntryActivityTest.fromWeChat(app, resp));
			assertTrue(login.isFinishing());
			driver.waitFor(new AppDriver.Condition() {
				public boolean met() {
					// Waits until the server has stored the union id, which it makes from the
					// code: "0a1B2c" becomes "union-0a1B2c".
					return driver.server.state().userByName("alice").unionId != null;
				}
			});
			driver.settle();
			assertTrue(driver.current instanceof MainActivity);
			assertEquals("union-0a1B2c", driver.server.state().userByName("alice").unionId);
			assertEquals("union-0a1B2c", app.getStringPref("last_unionid", null));
		} finally {
			weixin.stop();
		}
	}

	/** The welcome screen's login form, with the reason the app gave it shown above. */
	private void assertNotice(Activity screen) {
		assertTrue(screen instanceof WelcomeActivity);
		assertNotNull(screen.findViewById(R.id.welcome_login));
		// The reason travels in the welcome screen's "cp" extra and must be shown on screen as
		// text.
		String reason = screen.getIntent().getStringExtra("cp");
		assertNotNull(reason);
		assertTrue(driver.texts().contains(reason));
	}

	/** The process starts again over the same storage: its service goes, the app is made anew. */
	private void restart() throws Exception {
		// The service is stopped and step lets that run before onCreate, so the new app start
		// finds no old connection; storage and preferences are kept.
		app.stopService(new Intent(app, NetService.class));
		driver.step();
		app.onCreate();
	}

	/** Runs the app, opening the screens it starts, until the condition holds. */
	private void settleUntil(AppDriver.Condition condition) throws InterruptedException {
		// Settles until the condition holds or WAIT_MILLIS pass, and returns either way; the
		// callers assert on the screen afterwards.
		long end = System.currentTimeMillis() + AppDriver.WAIT_MILLIS;
		while (!condition.met() && System.currentTimeMillis() < end) {
			driver.settle();
		}
	}

	private static void type(Activity login, String account, String password) {
		((EditText) login.findViewById(R.id.welcome_account)).setText(account);
		((EditText) login.findViewById(R.id.welcome_password)).setText(password);
		// Fills both fields before the click, so the login reads the new account and password.
		login.findViewById(R.id.welcome_login).performClick();
	}

	private List<NoticeMsgData> notices() {
		ArrayList<NoticeMsgData> list = new ArrayList<NoticeMsgData>();
		// The notices the database holds for group G3001 as seen by user U1001, filled into the
		// list.
		ChatMsgDao.getInstance(app).readAllMsgForFamily("G3001", "U1001", list);
		return list;
	}

	private static List<?> pending(NetService service) {
		try {
			// pendingMessages is private, so it is read through reflection; a missing field
			// becomes an AssertionError rather than a checked exception.
			Field field = NetService.class.getDeclaredField("pendingMessages");
			field.setAccessible(true);
			return (List<?>) field.get(service);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
