/*
 * End-to-end Robolectric tests of video calls, run by an AppDriver that starts the app with its
 * backend, and a SimulatedWatch that plays the other end. Each test logs in through login, which
 * also stores sleep mode as off for both watches. Calls are then dialled from the main screen
 * through dial and confirm, or started by the watch calling the phone. Helpers walk the view tree
 * to find image buttons by drawable and to give TextureViews their surfaces, and they read screen
 * texts through the driver. setUp and tearDown both run resetCallProcess, so no sender, audio
 * process or P2P state carries over between tests.
 */
package com.evdevan.xunsmart.videocall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevan.avserver.AvServer;
import com.evdevan.avserver.StreamClient;
import com.evdevan.view.CallActivity;
import com.evdevan.xunsmart.AppDriver;
import com.evdevan.xunsmart.activitys.CallNotificationActivity;
import com.evdevan.xunsmart.activitys.WelcomeActivity;
import com.evdevan.xunsmart.receivers.MiPushMessageReceiver;
import com.evdevan.xunsmart.services.CallNotificationService;
import com.evdevan.xunsmart.utils.DateUtils;
import com.jalderel.robot.R;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;
import com.xiaomi.audioprocess.AudioProcess;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.e;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minidev.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.watch.SimulatedWatch;

/**
 * Video calls run from the start: alice (or bob) logs in, calls from the video-call tab or is
 * called by the simulated watch, and the call runs over the backend and P2P stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class VideoCallTest {
	/**
	 * Sleep period 22:00 to 8:00 with onoff 0, so sleep time never blocks a call. The sleep test
	 * restores it after its own setting.
	 */
	private static final String SLEEP_OFF = "{\"starthour\":\"22\",\"startmin\":\"00\",\"endhour\":\"8\",\"endmin\":\"00\",\"onoff\":\"0\",\"timeid\":\"1\"}";

	private AppDriver driver;
	private SimulatedWatch watch;
	private Activity main;

	@Before
	public void setUp() throws Exception {
		// Also cleared before the driver starts, in case an earlier run left a sender, audio
		// process or P2P state behind.
		resetCallProcess();
		driver = new AppDriver();
		driver.start();
		driver.clockRuns = true;
		// Granted up front for the microphone, audio settings, camera and storage. The
		// incoming-call test then denies storage to show the call goes on without it.
		shadowOf(driver.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS,
				Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		watch = SimulatedWatch.byEid("W0000000000000000000000000002001");
	}

	@After
	public void tearDown() throws Exception {
		// a call still running ends as when the screen goes off
		driver.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// The step lets the screen-off broadcast reach its receivers before the driver stops.
		driver.step();
		driver.stop();
		// Run after the driver stops, so the static fields are null for the next test.
		resetCallProcess();
	}

	/**
	 * The call screen runs in a process of its own that it kills after each call; its singletons
	 * (stream, sender, audio) and the P2P library state go with it. Here they are dropped instead.
	 */
	private static void resetCallProcess() throws Exception {
		// Audio is switched off and both singletons are stopped before their static references are
		// dropped, so no running instance is left unreachable.
		StreamClient.audioEnabled = false;
		AvServer sender = ReflectionHelpers.getStaticField(AvServer.class, "instance");
		if (sender != null) {
			sender.stop();
		}
		AudioProcess audio = ReflectionHelpers.getStaticField(AudioProcess.class, "audioprocess");
		if (audio != null) {
			audio.stop();
		}
		// With these null, the next call builds fresh instances, as a new call process would.
		ReflectionHelpers.setStaticField(StreamClient.class, "instance", null);
		ReflectionHelpers.setStaticField(AvServer.class, "instance", null);
		ReflectionHelpers.setStaticField(AudioProcess.class, "audioprocess", null);
		Thread.sleep(200);
		AVAPIs.avDeInitialize();
		IOTCAPIs.IOTC_DeInitialize();
	}

	/**
	 * Keeps the launched main screen in main. Sleep mode is then stored as off for both watches,
	 * so no call is refused for sleep time.
	 */
	private void login(String account, String password) throws Exception {
		main = driver.launch(account, password);
		for (String eid : new String[] {"W0000000000000000000000000002001", "W0000000000000000000000000002002"}) {
			driver.app.getNetService().saveSleepMode(eid, SLEEP_OFF);
		}
	}

	/** Taps the tab's call button and confirms the mobile-data prompt; returns the screen reached. */
	private Activity dial() throws Exception {
		// A call asks first whether to go on. confirm presses its positive button and settles, so
		// driver.current is whatever screen came next.
		main.findViewById(R.id.btn_videocall).performClick();
		confirm();
		return driver.current;
	}

	/**
	 * The latest dialog is taken to be an AlertDialog. settle lets the activity the click starts
	 * come up.
	 */
	private void confirm() throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		driver.settle();
	}

	/**
	 * Steps the driver until the wall clock passes the given milliseconds, so the backend and the
	 * watch keep exchanging messages.
	 */
	private void run(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			driver.step();
		}
	}

	/**
	 * Asserts the condition after the driver's wait, so a timeout fails the test instead of going
	 * on silently.
	 */
	private void waitFor(AppDriver.Condition condition) throws InterruptedException {
		driver.waitFor(condition);
		assertTrue(condition.met());
	}

	/** The shown image button the call screen built in code with this picture. */
	private static ImageView button(View view, int drawable) {
		// Depth-first search. A shown ImageView whose drawable was created from the resource is
		// returned; otherwise the children are searched in order and the first match wins, else
		// null.
		if (view instanceof ImageView && view.isShown()) {
			Drawable d = ((ImageView) view).getDrawable();
			if (d != null && shadowOf(d).getCreatedFromResId() == drawable) {
				return (ImageView) view;
			}
		}
		// The ViewGroup check in the loop condition makes leaf views skip the loop and return
		// null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ImageView found = button(((ViewGroup) view).getChildAt(i), drawable);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * A hidden or absent button fails as an assertion rather than a NullPointerException.
	 */
	private static void tap(Activity screen, int drawable) {
		ImageView b = button(screen.getWindow().getDecorView(), drawable);
		assertNotNull(b);
		b.performClick();
	}

	/**
	 * Gives each TextureView its surface, as a phone does when it draws the view (Robolectric
	 * draws none); returns the largest.
	 */
	private static TextureView surfaces(View view, TextureView largest) {
		// A view without a surface gets a new SurfaceTexture in TextureView's private mSurface
		// field, and its listener is told at the view's size. Views that already have one are left
		// alone, so repeated calls are harmless.
		if (view instanceof TextureView) {
			TextureView v = (TextureView) view;
			if (v.getSurfaceTexture() == null) {
				SurfaceTexture st = new SurfaceTexture(false);
				ReflectionHelpers.setField(TextureView.class, v, "mSurface", st);
				v.getSurfaceTextureListener().onSurfaceTextureAvailable(st, v.getWidth(), v.getHeight());
			}
			// Chosen by height; a tie keeps the earlier view. For example, heights 300 then 300
			// keep the first.
			return largest == null || v.getHeight() > largest.getHeight() ? v : largest;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			largest = surfaces(((ViewGroup) view).getChildAt(i), largest);
		}
		return largest;
	}

	/**
	 * driver.texts reads driver.current, so it is swapped to the given screen and restored. This
	 * lets a test read a screen that is not the one shown.
	 */
	private List<String> texts(Activity screen) {
		Activity shown = driver.current;
		driver.current = screen;
		List<String> texts = driver.texts();
		driver.current = shown;
		return texts;
	}

	private String string(int id) {
		return driver.app.getString(id);
	}

	@Test
	public void outgoingCallRunsBothWaysUntilThePhoneHangsUp() throws Exception {
		// The phone's codecs: an AVC decoder that counts frames, and an AVC encoder.
		final AtomicInteger decoded = new AtomicInteger();
		// Decoder with 1024-byte buffers that counts every buffer it copies, which shows remote
		// video reached the phone.
		ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> {
			decoded.incrementAndGet();
			out.put(in);
		}));
		// Listed as a 640x480 AVC encoder taking YUV420 semi-planar frames, so the call can select
		// it by name.
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
						.setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480))
						.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build())
				.build());
		// The 460800-byte input equals one 640x480 YUV420 frame (640*480*3/2). Each input is
		// consumed whole and a fixed eight-byte output is written.
		ShadowMediaCodec.addEncoder("avc.encoder", new ShadowMediaCodec.CodecConfig(460800, 1024, (in, out) -> {
			in.position(in.limit());
			out.put(new byte[] {0, 0, 0, 1, 0x65, 7, 7, 7});
		}));
		login("alice", "alice123");
		// The name Tom and the 80% battery drawable come from the account's watch data, checked
		// before dialling.
		assertEquals("Tom", ((TextView) main.findViewById(R.id.device_name)).getText().toString());
		ImageView battery = main.findViewById(R.id.iv_battery_level);
		assertEquals(R.drawable.battery_level_80, shadowOf(battery.getDrawable()).getCreatedFromResId());

		final CallActivity call = (CallActivity) dial();
		surfaces(call.getWindow().getDecorView(), null);
		// Camera 1 is the one opened first. The switch button later opens camera 0.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		waitFor(() -> watch.audioFramesReceived() > 0 && decoded.get() > 0);
		// The watch took the P2P login with the call's password, which is not its serial number.
		assertFalse(watch.currentCall().pwd.equals(String.valueOf(Math.abs(watch.currentCall().sn))));
		// The control codes the watch received, in order.
		assertEquals(Arrays.asList(255, 511, 768, 261), watch.ioctrls());
		// a headset plugged in: microphone and player start again, the loudspeaker goes off
		AudioManager am = (AudioManager) driver.app.getSystemService(Context.AUDIO_SERVICE);
		// The speaker is on before the headset flag. The two waits show audio still reaches the
		// watch and the speaker turns off.
		assertTrue(am.isSpeakerphoneOn());
		AudioProcess.getInstance(driver.app).setHeadSetOn(true);
		int heard = watch.audioFramesReceived();
		waitFor(() -> watch.audioFramesReceived() > heard + 5);
		waitFor(() -> !am.isSpeakerphoneOn());
		// activeCount reads 2 while a call runs, 1 while an incoming call rings, and 0 after the
		// call.
		assertEquals(2, driver.app.activeCount);
		TextureView remote = surfaces(call.getWindow().getDecorView(), null);
		Camera camera = ReflectionHelpers.getField(call, "camera");
		// Three preview frames of 640x480 YUV420 size go through the camera callback, giving the
		// encoder frames to send.
		for (int i = 0; i < 3; i++) {
			shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		}
		waitFor(() -> watch.videoFramesReceived() > 0);

		// The bar holds its three buttons side by side: a finger on one reaches no other.
		View decor = call.getWindow().getDecorView();
		// Right edge at or left of the next left edge: shot, then stopcall, then switch_camera,
		// with no overlap.
		assertTrue(button(decor, R.drawable.shot).getRight() <= button(decor, R.drawable.stopcall).getLeft());
		assertTrue(button(decor, R.drawable.stopcall).getRight() <= button(decor, R.drawable.switch_camera).getLeft());
		tap(call, R.drawable.switch_camera);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		tap(call, R.drawable.shot);
		File dir = new File(Environment.getExternalStorageDirectory(), "XtrRobot/videocall/W0000000000000000000000000002001");
		// The snapshot writes exactly one file into the watch's videocall directory.
		assertEquals(1, dir.list().length);
		// the controls hide after 8 s; a tap on the big view shows them
		waitFor(() -> texts(call).isEmpty());
		remote.performClick();
		// After the tap, the first text is the call timer, still under a minute.
		assertTrue(texts(call).get(0).matches("00:00:\\d\\d"));

		tap(call, R.drawable.stopcall);
		// Waits for the watch to drop the call, then checks the phone side: screen finishing,
		// count 0, one hang-up received.
		waitFor(() -> watch.currentCall() == null);
		assertTrue(call.isFinishing());
		assertEquals(0, driver.app.activeCount);
		assertEquals(1, watch.hangUpsReceived());
		// the last frame is the tab's background; the call log lists the call
		assertTrue(new File(dir, "W0000000000000000000000000002001.jpg").exists());
		assertTrue(main.findViewById(R.id.iv_videocall_img).getBackground() instanceof BitmapDrawable);
		// Waits until the main screen's texts include the call log entry with its duration.
		waitFor(() -> texts(main).toString().matches(".*Video call 00:00:\\d\\d.*"));
	}

	@Test
	public void callsThatDoNotConnectEndWithTheirMessages() throws Exception {
		login("alice", "alice123");
		// Characters 8 and 9 of the formatted time are taken as the hour, and the next hour wraps
		// 23 to 0. The period then covers now: hour 14 gives 14:00 to 15:00 with onoff 1.
		String hour = DateUtils.formatNow().substring(8, 10);
		String next = String.valueOf((Integer.parseInt(hour) + 1) % 24);
		driver.app.getNetService().saveSleepMode("W0000000000000000000000000002001",
				"{\"starthour\":\"" + hour + "\",\"startmin\":\"00\",\"endhour\":\"" + next + "\",\"endmin\":\"00\",\"onoff\":\"1\",\"timeid\":\"2\"}");
		main.findViewById(R.id.btn_videocall).performClick();
		// Refused before any call screen opens: only a toast appears, and activeCount stays 0.
		assertEquals(string(R.string.videocall_cannot_in_sleeptime), ShadowToast.getTextOfLatestToast());
		assertEquals(0, driver.app.activeCount);
		driver.app.getNetService().saveSleepMode("W0000000000000000000000000002001", SLEEP_OFF);

		// Each block below sets how the watch answers, dials, and checks the toast left once the
		// call screen finishes.
		watch.answer = SimulatedWatch.Answer.REFUSE;
		Activity call = dial();
		assertTrue(texts(call).toString(), texts(call).containsAll(Arrays.asList("Tom", string(R.string.cancle_call))));
		waitFor(call::isFinishing);
		assertEquals(string(R.string.cancle_call_three), ShadowToast.getTextOfLatestToast());

		watch.answer = SimulatedWatch.Answer.ACCEPT;
		// The watch already holds a call with SN 1234, so this call gets the busy message. The
		// hang-up after it frees the watch.
		watch.onCallRequest(1234, "1234");  // another phone's call
		call = dial();
		waitFor(call::isFinishing);
		assertEquals(string(R.string.videocall_conversation_ing), ShadowToast.getTextOfLatestToast());
		watch.onHangUp(1234);

		// With the watch offline, the call ends with the offline toast and nothing stays active.
		watch.online = false;
		call = dial();
		waitFor(call::isFinishing);
		assertEquals(string(R.string.offline), ShadowToast.getTextOfLatestToast());
		assertEquals(0, driver.app.activeCount);

		watch.online = true;
		watch.answer = SimulatedWatch.Answer.NONE;
		int hangUps = watch.hangUpsReceived();
		int requests = watch.callRequestsReceived();
		call = dial();
		// With no answer, 40 s of main-looper time pass, so the ringing times out with
		// cancle_call_one and a hang-up goes to the watch.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
		assertEquals(string(R.string.cancle_call_one), ShadowToast.getTextOfLatestToast());
		waitFor(call::isFinishing);
		waitFor(() -> watch.hangUpsReceived() > hangUps);
		assertEquals(0, driver.app.activeCount);
		// while it rang the request went again every 2 s, and it stops with the call
		run(1000);
		// At least two requests must have arrived by one real second after the end. After 6 more
		// looper seconds and another second, the count must not have grown.
		int sent = watch.callRequestsReceived() - requests;
		assertTrue("requests sent while ringing: " + sent, sent > 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		run(1000);
		assertEquals(sent, watch.callRequestsReceived() - requests);
	}

	@Test
	public void incomingCallIsAnsweredUntilTheWatchHangsUp() throws Exception {
		login("alice", "alice123");
		// storage denied: the call goes on without it
		shadowOf(driver.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		// The watch rings the phone. While it rings, the call screen shows the child's name,
		// reject and answer, and activeCount is 1.
		watch.callPhones();
		driver.settle();
		final CallActivity call = (CallActivity) driver.current;
		assertTrue(texts(call).containsAll(Arrays.asList("Tom", string(R.string.reject_call), string(R.string.answer_call))));
		assertTrue(texts(call).get(0).startsWith(string(R.string.baobao_want_talk)));
		assertEquals(1, driver.app.activeCount);

		// End and Answer lie apart on the phone's screen.
		ImageView end = button(call.getWindow().getDecorView(), R.drawable.stopcall);
		ImageView answer = button(call.getWindow().getDecorView(), R.drawable.answer);
		int[] endAt = new int[2], answerAt = new int[2];
		end.getLocationOnScreen(endAt);
		answer.getLocationOnScreen(answerAt);
		// End's right edge on screen lies at or left of Answer's left edge, so the two cannot be
		// hit by one tap.
		assertTrue(endAt[0] + end.getWidth() <= answerAt[0]);

		tap(call, R.drawable.answer);
		waitFor(() -> watch.audioFramesReceived() > 0);
		assertEquals(2, driver.app.activeCount);
		// Once answered, the first text becomes the hh:mm:ss call timer.
		assertTrue(texts(call).get(0).matches("\\d\\d:\\d\\d:\\d\\d"));

		watch.hangUp();
		waitFor(call::isFinishing);
		assertTrue(ShadowToast.showedToast(string(R.string.videocall_end_by_other)));
		assertEquals(0, driver.app.activeCount);

		// a call whose P2P link fails closes its session and the P2P libraries
		resetCallProcess();
		watch.callPhones();
		// Going offline just after the watch calls makes the P2P link fail. The wait ends when the
		// failure toast has shown and the initialized field of IOTCAPIs is false.
		watch.online = false;
		driver.settle();
		waitFor(() -> ShadowToast.showedToast(string(R.string.dial_tutk_connect_fail))
				&& !(Boolean) ReflectionHelpers.getStaticField(IOTCAPIs.class, "initialized"));
	}

	@Test
	public void rejectedIncomingCallIsLoggedAndCalledBack() throws Exception {
		login("alice", "alice123");
		// request screens that cannot ring close at once and leave no call state
		Intent req = new Intent(driver.app, CallReqActivity.class).putExtra("type", 1)
				.putExtra("tutk_req", "{\"SEID\":\"W0000000000000000000000000002001\",\"PL\":{\"SN\":5}}");
		// With no tutkUid in PL, the request screen is finishing once setup and destroy return,
		// and activeCount stays 0.
		assertTrue(Robolectric.buildActivity(CallReqActivity.class, req).setup().destroy().get().isFinishing());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, driver.app.activeCount);
		// With activeCount set to 1, as during another call, a request that carries a tutkUid also
		// finishes at once. The count is put back to 0 before the real call.
		driver.app.activeCount = 1;
		req.putExtra("tutk_req", "{\"SEID\":\"W0000000000000000000000000002001\",\"PL\":{\"SN\":5,\"tutkUid\":\"TUTK0000000000002001\"}}");
		assertTrue(Robolectric.buildActivity(CallReqActivity.class, req).setup().destroy().get().isFinishing());
		driver.app.activeCount = 0;
		watch.callPhones();
		driver.settle();
		CallActivity call = (CallActivity) driver.current;
		tap(call, R.drawable.stopcall);
		waitFor(() -> watch.currentCall() == null);
		assertTrue(call.isFinishing());
		assertEquals(0, driver.app.activeCount);

		// the missed call in the notices tab calls the watch back
		final String missed = "Tom: " + string(R.string.videocall_receive_req_fail);
		// The rejected call shows in the notices as the watch's name, a colon, and the
		// failed-request text.
		waitFor(() -> texts(main).contains(missed));
		// Cleared before calling back, so the new call starts with no stream, sender or P2P state
		// from the rejected one.
		resetCallProcess();
		TextView notice = findText(main.getWindow().getDecorView(), missed);
		assertTrue(notice.isClickable());
		// Clicking the notice asks the same question as dialling, and confirming it opens a call
		// screen that reaches the watch.
		notice.performClick();
		confirm();
		assertTrue(driver.current instanceof CallActivity);
		waitFor(() -> watch.currentCall() != null);
	}

	/**
	 * Depth-first search for the first TextView whose text equals the string exactly, or null if
	 * none does.
	 */
	private static TextView findText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return (TextView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = findText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void incomingCallOnSecureLockScreenOpensAfterUnlock() throws Exception {
		login("alice", "alice123");
		// started again by another call, it keeps one receiver; a killed one is not restarted
		int receivers = shadowOf(driver.app).getRegisteredReceivers().size();
		// Created and started once, then asked to start again directly. The second start returns
		// START_NOT_STICKY, and after destroy the registered receiver count is back where it was.
		ServiceController<CallNotificationService> service = Robolectric.buildService(CallNotificationService.class).create();
		service.startCommand(0, 1);
		assertEquals(Service.START_NOT_STICKY, service.get().onStartCommand(new Intent(), 0, 2));
		service.destroy();
		assertEquals(receivers, shadowOf(driver.app).getRegisteredReceivers().size());
		KeyguardManager keyguard = (KeyguardManager) driver.app.getSystemService(Context.KEYGUARD_SERVICE);
		// A secure keyguard in restricted input mode makes an incoming call open
		// CallNotificationActivity, titled with the app name, instead of the call screen.
		shadowOf(keyguard).setinRestrictedInputMode(true);
		shadowOf(keyguard).setIsKeyguardSecure(true);
		watch.callPhones();
		driver.settle();
		Activity alert = driver.current;
		assertTrue(alert instanceof CallNotificationActivity);
		assertEquals(string(R.string.app_name), ((TextView) alert.findViewById(R.id.tv_title)).getText().toString());

		// Lifting restricted mode and broadcasting USER_PRESENT finishes the alert. It then opens
		// the call screen with type 1 and the watch's call password.
		shadowOf(keyguard).setinRestrictedInputMode(false);
		driver.app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		driver.settle();
		assertTrue(alert.isFinishing());
		CallActivity call = (CallActivity) driver.current;
		assertEquals(1, call.getIntent().getIntExtra("type", -1));
		assertEquals(watch.currentCall().pwd, call.getIntent().getStringExtra("pwd"));
		assertTrue(texts(call).get(0).startsWith(string(R.string.baobao_want_talk)));
	}

	@Test
	public void pushClicksOpenTheCallOrTheApp() throws Exception {
		login("alice", "alice123");
		MiPushMessageReceiver receiver = new MiPushMessageReceiver();
		long now = System.currentTimeMillis();
		// 35 s old: still fresh, though its minute or hour may differ from now's
		receiver.onNotificationMessageClicked(driver.app, push(now - 35000, "{\"tutkUid\":\"TUTK0000000000002001\",\"SEID\":\"W0000000000000000000000000002001\",\"SN\":777,\"pwd\":\"777\"}"));
		Intent call = shadowOf(driver.app).getNextStartedActivity();
		assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
		assertEquals(1, call.getIntExtra("type", -1));
		assertEquals("W0000000000000000000000000002001", call.getStringExtra("EID"));
		assertEquals("777", call.getStringExtra("pwd"));
		assertEquals(777, driver.app.callSn);

		// At 60 s old, the push is not taken as a live call. WelcomeActivity opens instead,
		// flagged as coming from a video-call push.
		receiver.onNotificationMessageClicked(driver.app, push(now - 60000, "{\"tutkUid\":\"TUTK0000000000002001\",\"SEID\":\"W0000000000000000000000000002001\",\"SN\":778}"));
		Intent old = shadowOf(driver.app).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), old.getComponent().getClassName());
		assertTrue(old.getBooleanExtra("video_call_push_msg", false));

		// A PL of type 4097 starts nothing. A PL with only an EID opens the app with the whole
		// message in json_msg and the video-call flag false.
		receiver.onNotificationMessageClicked(driver.app, push(now, "{\"PL\":{\"type\":4097}}"));
		assertNull(shadowOf(driver.app).getNextStartedActivity());
		String other = push(now, "{\"EID\":\"W0000000000000000000000000002001\"}").c();
		receiver.onNotificationMessageClicked(driver.app, new MiPushMessage(other, null, null, null));
		Intent app = shadowOf(driver.app).getNextStartedActivity();
		assertEquals(other, app.getStringExtra("json_msg"));
		assertFalse(app.getBooleanExtra("video_call_push_msg", true));

		driver.app.setActive(false);
		// A register result with code 0 marks the app active again. The next line checks the
		// family's EID against what e.b returns.
		receiver.onReceiveRegisterResult(driver.app, new MiPushCommandMessage("register", Arrays.asList("reg-1"), 0));
		assertTrue(driver.app.isActive());
		assertTrue(e.b(driver.app).contains(driver.app.getFamily().getEid()));
	}

	/**
	 * TimeStamp uses yyyyMMddHHmmssSSS in the default time zone, so each test sets how old the
	 * push looks.
	 */
	private static MiPushMessage push(long millis, String pl) {
		return new MiPushMessage("{\"TimeStamp\":\"" + new java.text.SimpleDateFormat("yyyyMMddHHmmssSSS").format(new java.util.Date(millis))
				+ "\",\"PL\":" + pl + "}", null, null, null);
	}

	/**
	 * Signalling rules: a second watch calling during a call gets the busy answer and does not
	 * take the call's place; a hang-up naming another call's SN is ignored; the hang-up of the
	 * call reaches its watch.
	 */
	@Test
	public void busyAnswerAndHangUpsKeepToTheirCall() throws Exception {
		login("bob", "bob123");
		((RecyclerView) main.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.videocall).performClick();
		driver.settle();
		main = driver.current;
		assertEquals("W0000000000000000000000000002001", driver.app.getFamily().getPrimaryMember().getEid());
		final CallActivity call = (CallActivity) dial();
		waitFor(() -> watch.audioFramesReceived() > 0);

		final SimulatedWatch other = SimulatedWatch.byEid("W0000000000000000000000000002002");
		// The second watch calls during the call and ends up with no call. The primary member
		// stays the first watch.
		int sn = other.callPhones();
		waitFor(() -> other.currentCall() == null);
		assertEquals("W0000000000000000000000000002001", driver.app.getFamily().getPrimaryMember().getEid());

		// A hang-up message whose PL carries the second watch's call SN, pushed to U1002. A second
		// later the running call must still be up, with activeCount 2.
		JSONObject pl = new JSONObject();
		pl.put("sub_action", 117);
		pl.put("SN", sn);
		pl.put("SEID", "W0000000000000000000000000002002");
		JSONObject hangUp = new JSONObject();
		hangUp.put("CID", 30012);
		hangUp.put("SN", sn + 1);
		hangUp.put("PL", pl);
		driver.server.push("U1002", hangUp);
		run(1000);
		assertFalse(call.isFinishing());
		assertEquals(2, driver.app.activeCount);

		// The controls may have hidden by now. A click on the largest surface shows them again
		// before stopcall is tapped.
		if (button(call.getWindow().getDecorView(), R.drawable.stopcall) == null) {
			surfaces(call.getWindow().getDecorView(), null).performClick();
		}
		tap(call, R.drawable.stopcall);
		waitFor(() -> watch.currentCall() == null);
		// The call's hang-up reached only its own watch; the second watch received none.
		assertEquals(0, other.hangUpsReceived());
	}
}
