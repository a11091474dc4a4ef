/*
 * Runs a full-screen audio/video call screen that does nothing in portrait. It reads call
 * parameters from the launching intent, gets audio, camera and storage permissions, then builds
 * its views in code and starts audio processing, a wake lock and a ringtone. Camera preview frames
 * are encoded with AvcEncoder and queued on the AvServer session, while a DecoderThread pulls
 * frames from the StreamClient and renders them as H.264 onto the remote TextureView. Two handlers
 * carry state changes: callHandler takes call events (session start, decode start, voice switch,
 * connect failure, remote hang-up), and uiHandler drives the dialing title, the call clock and the
 * delayed finish. Answering goes through answerCall("2"); the end paths go through finishCall,
 * which tears the call down, broadcasts the talk time and kills the process.
 */
package com.evdevan.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xiaomi.audioprocess.AudioProcess;
import com.xiaomi.audioprocess.AudioUtils;
import com.jalderel.robot.R;
import com.evdevan.avc.AvcEncoder;
import com.evdevan.avserver.AvServer;
import com.evdevan.avserver.StreamClient;
import com.evdevan.xunsmart.utils.AudioPlayer;
import com.evdevan.xunsmart.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class CallActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
	/**
	 * Overwritten only when the intent carries a "tutkUid" extra; it is passed to the StreamClient
	 * and to the session in startSession.
	 */
	private String tutkUid = "YOUR_TUTK_UID";
	/**
	 * "1" turns on the video paths: camera preview, remote view, screenshot and camera-switch
	 * buttons. Any other value makes the call audio-only and stops video on the session and the
	 * stream.
	 */
	private String tutkType = "1";
	/**
	 * Also names the screenshot subfolder and the fixed end-of-call capture file; when empty,
	 * captures go straight into the base folder.
	 */
	private String eid = "";
	private AvServer callSession;
	private AudioProcess audioProcess;
	/**
	 * Fixed size of the remote stream, used to configure the decoder and, through its 4:3 ratio,
	 * to work out how far the remote view is shifted up.
	 */
	private final int frameWidth = 640;
	private final int frameHeight = 480;
	private TextureView remoteView;
	private TextureView localView;
	private FrameLayout rootLayout;
	private FrameLayout controlLayout;
	private Camera camera;
	/**
	 * -1 until chooseCameraSize runs inside openCamera; the encoder built right after openCamera
	 * reads these values.
	 */
	private int previewWidth = -1;
	private int previewHeight = -1;
	/**
	 * Null until the first 4098 message starts decoding; the null check there keeps a second
	 * decoder from starting.
	 */
	private Thread decoderThread = null;
	private ImageView answerButton = null;
	private ImageView hangupButton = null;
	private ImageView switchCameraButton = null;
	private ImageView screenshotButton = null;
	private ImageView snapshotView = null;
	/**
	 * Wraps the remote TextureView's SurfaceTexture once it is available; the decoder renders onto
	 * it.
	 */
	private Surface decoderSurface = null;
	/**
	 * Static, so it is not tied to this instance; setKeepScreenOn replaces it on each enable and
	 * releases it on disable.
	 */
	private static PowerManager.WakeLock wakeLock;
	int frameRate = 20;// 20帧每秒
	/**
	 * -1 until a camera is opened, then 3*w*h/2, e.g. 460800 for 640x480; the encoder and the
	 * decoder format both use it.
	 */
	int bitrate = -1;
	/**
	 * Reused output buffer for every encoded preview frame, sized w*h*3/2 by openCamera.
	 */
	byte[] encodeBuffer = null;
	private StreamClient videoStream = null;
	AvcEncoder videoEncoder;
	/**
	 * Kept so switchCameraListener can attach a newly opened camera to the same preview texture.
	 */
	private SurfaceTexture cameraSurfaceTexture;
	/**
	 * The front camera opens first.
	 */
	private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
	/**
	 * "0" shows a cancel-only dial panel and starts streaming when the callreq.success broadcast
	 * arrives. "1" shows reject and answer buttons and streams from setup. It stays "0" when the
	 * intent has no non-negative "type" extra.
	 */
	private String callType = "0";
	private ImageView avatarView = null;
	/**
	 * Small top-right size for whichever video view is currently shrunk; the two views trade it on
	 * tap.
	 */
	private FrameLayout.LayoutParams localLayoutParams = null;
	private RelativeLayout.LayoutParams fullLayoutParams = null;
	private RelativeLayout callerPanel = null;
	private RelativeLayout rejectPanel = null;
	private RelativeLayout answerPanel = null;
	/**
	 * True once the StreamClient is running. It gates preview encoding, taps on the video views,
	 * the start of decoding and the teardown in finishCall, and the decoder loop exits when it
	 * turns false.
	 */
	boolean callActive = false;
	/**
	 * Number of trailing dots on the dialing title, cycling from 0 to 9.
	 */
	private int dotCount = 0;
	/**
	 * Seconds since the answer, advanced by each 4101 tick and sent with the stop broadcast.
	 */
	private int callSeconds = 0;
	/**
	 * Null until the call is answered; uiHandler uses this to keep animating the dialing title
	 * only before that point.
	 */
	private Timer timer = null;
	private TimerTask timerTask = null;
	TextView timeText = null;
	int localWidth = 320;
	int localHeight = 240;
	private String deviceEid = "";
	private String tutkPassword = "";
	/**
	 * Set only by answerCall("2"). Together with callActive it is required before frames are
	 * encoded or the decoder starts.
	 */
	private boolean callConnected = false;
	private String headPath = "";
	private String nickName = "";
	/**
	 * Checked by timeoutRunnable; once true, the 40-second timeout does nothing.
	 */
	private boolean callAnswered = false;
	private TextView cancelLabel = null;
	private TextView titleText = null;
	private TextView nickNameText = null;
	private TextView answerLabel = null;
	/**
	 * Non-null while the voice-switch dialog exists, so repeated 4099 messages don't stack
	 * dialogs; the dismiss listener clears it.
	 */
	AlertDialog.Builder switchDialogBuilder = null;
	AlertDialog switchDialog = null;
	/**
	 * answerClicked marks a local answer tap made before the other side is ready. remoteAnswered
	 * is set when a 4097 session start arrives. The answer completes when both hold, either in the
	 * click handler or in refreshTitle.
	 */
	private boolean answerClicked = false;
	private boolean remoteAnswered = false;
	/**
	 * Registered in onCreate for three actions. Call end shows the error extra (or a default text)
	 * and finishes 2 s later. callreq.success starts the stream for type "0" calls. Screen off
	 * tears the call down at once.
	 */
	private BroadcastReceiver callEndReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.jalderel.robot.action.tutk.call.end".equals(intent.getAction())) {
				String errorMsg = intent.getStringExtra("errorMsg");
				if (errorMsg == null) {
					errorMsg = getResources().getString(R.string.cancle_call_three);
				}
				Toast toast = Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				// The delay leaves the toast on screen before finishCall ends the activity and
				// kills the process.
				uiHandler.sendEmptyMessageDelayed(4100, 2000);
			} else if ("com.jalderel.robot.action.tutk.callreq.success".equals(intent.getAction())) {
				if (callType.equals("0")) {
					// Same start sequence as the type "1" branch at the end of setupViews; video
					// stays paused unless tutkType is "1".
					videoStream = StreamClient.getInstance(tutkUid, callHandler, audioProcess, deviceEid, tutkPassword);
					new Thread(videoStream).start();
					callActive = true;
					videoStream.setAudioEnabled(callActive);
					videoStream.setVideoPaused(!tutkType.equals("1"));
				}
			} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {

				// Drops the pending answer timeout and any queued delayed finish, so neither fires
				// after this teardown.
				if (callHandler != null) {
					callHandler.removeCallbacks(timeoutRunnable);
				}
				if (uiHandler != null) {
					uiHandler.removeMessages(4100);
				}
				answerClicked = false;
				remoteAnswered = false;
				setKeepScreenOn(false);
				if (videoStream != null) {
					videoStream.sendAudioStop();
				}
				finishCall();
			}
		}
	};
	/**
	 * Created on the main thread, so its messages run there; setupViews also hands it to
	 * AvServer.getInstance.
	 */
	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 4100:// 结束通话
				finishCall();
				break;
			case 4113:// 刷新标题
				// Only before the call clock starts, so the dots stop once answerCall("2") has
				// called startTimer.
				if (timer == null) {
					dotCount++;
					refreshTitle();
				}
				break;
			case 4101:// 刷新通话时长
				// One tick per second from the timer task.
				callSeconds++;
				updateTimeText();
				break;
			}
		}
	};
	/**
	 * Set when answer is tapped before the remote side has answered; refreshTitle then shows the
	 * waiting title and polls once a second.
	 */
	boolean showAnswering = false;
	/**
	 * Posted 40 s after each answerCall. If nobody has answered by then, it shows a notice and
	 * finishes 2 s later.
	 */
	Runnable timeoutRunnable = new Runnable() {
		public void run() {
			try {
				if (!callAnswered) {
					Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.cancle_call_one), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					uiHandler.sendEmptyMessageDelayed(4100, 2000);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Filled by chooseCameraSize with the camera's 16:9 picture sizes; read only when preferRatio
	 * is true.
	 */
	List<Size> previewSizes = new ArrayList<Size>();
	boolean preferRatio = false;

	/**
	 * Height-first pair for the 16:9 candidates. The constructor takes height before width, and
	 * area() ranks candidates when the smallest is wanted.
	 */
	public class Size {
		int height, width;

		public Size(int height, int width) {
			this.height = height;
			this.width = width;
		}

		public int area() {
			return this.height * this.width;
		}

	}

	/**
	 * Sets up a full-screen window with no title. In portrait it stops after setContentView, so
	 * nothing is read, registered or started. Otherwise intent extras override the defaults, the
	 * call-end receiver is registered, and the views are built now or after a permission grant. On
	 * API 23 and up, any missing permission among the five sends the flow through
	 * requestAppPermissions; older versions build at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			return;
		}
		if (getIntent().getStringExtra("tutkUid") != null) {
			tutkUid = getIntent().getStringExtra("tutkUid");
		}
		if (getIntent().getStringExtra("tutkType") != null) {
			tutkType = getIntent().getStringExtra("tutkType");
		}
		if (getIntent().getStringExtra("EID") != null) {
			eid = getIntent().getStringExtra("EID");
		}
		// deviceEid mirrors eid; it is the value the session and the stream receive.
		deviceEid = eid;
		if (getIntent().getStringExtra("pwd") != null) {
			tutkPassword = getIntent().getStringExtra("pwd");
		}
		if (getIntent().getStringExtra("headPath") != null) {
			headPath = getIntent().getStringExtra("headPath");
		}
		// -1 marks a missing extra, so callType keeps "0" unless the intent holds a non-negative
		// type.
		if (getIntent().getIntExtra("type", -1) >= 0) {
			callType = String.valueOf(getIntent().getIntExtra("type", 0));
		}
		if (getIntent().getStringExtra("NickName") != null) {// 有名字用名字
			nickName = getIntent().getStringExtra("NickName");
		} else {
			nickName = getResources().getString(R.string.baobao);
		}
		IntentFilter filter = new IntentFilter("com.jalderel.robot.action.tutk.call.end");
		filter.addAction("com.jalderel.robot.action.tutk.callreq.success");
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(callEndReceiver, filter);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			if (!hasPermissions(REQUIRED_PERMISSIONS)) {
				requestAppPermissions();
			} else {
				setupViews();
			}
		} else {
			setupViews();
		}

	}

	/**
	 * Lets the call window show over the lock screen, wake the screen and keep it on;
	 * onDetachedFromWindow clears the same flags.
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
						WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
						WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
						WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
						WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * Picks the asset by callType: "1" gets call_out, any other value call_in. It plays through
	 * the shared AudioPlayer; a missing asset is only logged.
	 */
	public void playRingtone() {
		try {
			AudioPlayer.getInstance().prepare(this);
			AssetManager assetManager = getAssets();
			String assetPath = "music/call_in.wav";
			if ("0".equals(callType)) {
				assetPath = "music/call_in.wav";
			} else if ("1".equals(callType)) {
				assetPath = "music/call_out.wav";
			}
			AssetFileDescriptor descriptor = assetManager.openFd(assetPath);
			AudioPlayer.getInstance().play(descriptor, this);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void stopRingtone() {
		AudioPlayer.getInstance().stop(this);
	}

	/**
	 * Rebuilds the dialing title with dotCount dots and reschedules itself through 4113: every 200
	 * ms while dialing, every second while waiting after an answer tap. For example, dotCount 3 on
	 * a type "0" call gives the call title followed by "...". While waiting, it completes the
	 * answer once remoteAnswered is true. If titleText was never created, it does nothing and the
	 * loop stops.
	 */
	private void refreshTitle() {

		// Wraps at 10, so the title shows between 0 and 9 dots.
		if (dotCount == 10) {
			dotCount = 0;
		}
		StringBuffer dot = new StringBuffer();
		for (int i = 0; i < dotCount; i++) {
			dot.append(".");
		}
		if (titleText != null) {
			titleText.setText(showAnswering ? getResources().getString(R.string.call_title_one)
					: ((callType.equals("0") ? getResources().getString(R.string.call_title) : getResources().getString(R.string.baobao_want_talk))
							+ dot.toString()));
			if (showAnswering) {
				uiHandler.sendEmptyMessageDelayed(4113, 1000);
				if (remoteAnswered) {
					answerCall("2");
				} else {
					answerClicked = false;
					remoteAnswered = false;
				}
			} else {
				uiHandler.sendEmptyMessageDelayed(4113, 200);
			}
		}
	}

	/**
	 * First tick after one second, then one per second. The timer thread only posts 4101, so
	 * callSeconds and the view change on the main thread.
	 */
	private void startTimer() {
		timer = new Timer();
		timerTask = new TimerTask() {

			@Override
			public void run() {
				// 需要做的事:发送消息
				Message message = new Message();
				message.what = 4101;
				uiHandler.sendMessage(message);
			}
		};
		timer.schedule(timerTask, 1000, 1000);
	}

	/**
	 * Formats callSeconds as zero-padded HH:MM:SS, with hours wrapping every 24 h. Example: 3725 s
	 * gives 1 h, 2 min and 5 s, shown as 01:02:05.
	 */
	private void updateTimeText() {
		long hour = callSeconds % (24 * 60 * 60) / (60 * 60);
		long min = callSeconds % (60 * 60) / 60;
		long sec = callSeconds % 60;
		if (timeText != null) {
			timeText.setText((String.valueOf(hour).length() > 1 ? String.valueOf(hour) : "0" + String.valueOf(hour)) + ":"
					+ (String.valueOf(min).length() > 1 ? String.valueOf(min) : "0" + String.valueOf(min)) + ":"
					+ (String.valueOf(sec).length() > 1 ? String.valueOf(sec) : "0" + String.valueOf(sec)));
		}
		// Connection watchdog: if the session is still not ready 5 s after the answer, a notice is
		// shown; at 8 s the call is ended.
		if ((callSeconds == 5 || callSeconds == 8)
				&& callSession != null && !callSession.getReady()) {
			if (callSeconds == 5) {
				Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.close_connect), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			if (callSeconds == 8) {
				finishCall();
				callSeconds = 0;
			}
		}
	}

	/**
	 * Requested on API 23 and up. Only RECORD_AUDIO and CAMERA are required to go on; the storage
	 * entries are asked for but not enforced.
	 */
	static final String[] REQUIRED_PERMISSIONS = {
			Manifest.permission.RECORD_AUDIO,
			Manifest.permission.MODIFY_AUDIO_SETTINGS,
			Manifest.permission.CAMERA,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE
	};

	/**
	 * Returns only the entries not yet granted, in input order, or an empty array when all are
	 * granted.
	 */
	public static String[] getDeniedPermissions(Context context, String... permissions) {
		List<String> denied = new ArrayList<>();
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
				denied.add(permission);
			}
		}
		String[] result = new String[denied.size()];
		result = denied.toArray(result);
		return result;
	}

	/**
	 * A request is made only when audio or camera is missing. It then asks for every permission
	 * still denied, storage included. With both granted the views are built at once.
	 */
	private void requestAppPermissions() {
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(this,
						Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					getDeniedPermissions(this, REQUIRED_PERMISSIONS),
					255);
		} else {
			setupViews();
		}
	}

	/**
	 * True only if every listed permission is granted; also true for an empty list.
	 */
	public boolean hasPermissions(String... permissions) {
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Runs once permissions allow. It registers the connectivity receiver, gets the session and
	 * audio singletons, builds the video views, the dial panel for the call type and the in-call
	 * controls, and wires the surface listeners. It then starts audio, takes the wake lock and
	 * shows the dial screen through answerCall(callType). The in-call views are only created here;
	 * answerCall("2") adds them to rootLayout later.
	 */
	private void setupViews() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(networkReceiver, intentFilter);
		callSession = AvServer.getInstance(getApplicationContext(), uiHandler, deviceEid, tutkPassword);
		callSession.setStopped(!tutkType.equals("1"));
		audioProcess = AudioProcess.getInstance(getApplicationContext());
		// The small view is a third of the display height at 4:3. Example: an 800 px tall display
		// gives 266 x 354, since 266*4/3 rounds down to 354.
		localHeight = getWindowManager().getDefaultDisplay().getHeight() / 3;
		localWidth = localHeight * 4 / 3;
		rootLayout = (FrameLayout) findViewById(R.id.activity_main);
		localView = new TextureView(this);
		remoteView = new TextureView(this);
		// Full-size video is as wide as the display at 4:3. For example, a width of 1280 gives
		// 1280 x 960, which is taller than a landscape display; computeTranslationY shifts it up
		// to compensate.
		remoteView.setLayoutParams(new FrameLayout.LayoutParams(getWindowManager().getDefaultDisplay().getWidth(), getWindowManager()
				.getDefaultDisplay().getWidth() * 3 / 4));
		localLayoutParams = new FrameLayout.LayoutParams(localWidth, localHeight);
		localLayoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
		fullLayoutParams = new RelativeLayout.LayoutParams(getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay()
				.getWidth() * 3 / 4);
		localView.setLayoutParams(localLayoutParams);
		// Tapping the local view while it is small makes it full size and moves the remote view
		// into the corner. Tapping it while it is full size toggles the controls.
		localView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!callActive) {
					return;
				}
				// A height equal to localHeight marks the view that is currently the small one.
				if (localView.getHeight() == localHeight) {
					localView.setLayoutParams(new FrameLayout.LayoutParams(getWindowManager().getDefaultDisplay().getWidth(), getWindowManager()
							.getDefaultDisplay().getWidth() * 3 / 4));
					remoteView.setLayoutParams(localLayoutParams);
					remoteView.setTranslationY(0);
					// Reorders children so the now-small remote view and the controls draw above
					// the full-size local view.
					rootLayout.bringChildToFront(remoteView);
					rootLayout.bringChildToFront(controlLayout);
					rootLayout.bringChildToFront(snapshotView);
					rootLayout.bringChildToFront(timeText);
					remoteView.requestLayout();
					localView.requestLayout();
				} else {
					// If any control is hidden, all are shown and a 4104 hide is queued for 5 s;
					// otherwise all are hidden and the pending hide is dropped.
					if (rootLayout != null
							&& (controlLayout.getVisibility() == View.INVISIBLE || timeText.getVisibility() == View.INVISIBLE || snapshotView
									.getVisibility() == View.INVISIBLE)) {
						controlLayout.setVisibility(View.VISIBLE);
						timeText.setVisibility(View.VISIBLE);
						snapshotView.setVisibility(View.VISIBLE);
						callHandler.sendEmptyMessageDelayed(4104, 5000);
					} else {
						controlLayout.setVisibility(View.INVISIBLE);
						timeText.setVisibility(View.INVISIBLE);
						snapshotView.setVisibility(View.INVISIBLE);
						callHandler.removeMessages(4104);
					}

				}
			}
		});
		// Mirrors the local tap handler; making the remote view full size also reapplies its
		// upward shift.
		remoteView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!callActive) {
					return;
				}
				if (remoteView.getHeight() == localHeight) {
					remoteView.setLayoutParams(new FrameLayout.LayoutParams(getWindowManager().getDefaultDisplay().getWidth(), getWindowManager()
							.getDefaultDisplay().getWidth() * 3 / 4));
					remoteView.setTranslationY(computeTranslationY());
					localView.setLayoutParams(localLayoutParams);
					rootLayout.bringChildToFront(localView);
					rootLayout.bringChildToFront(controlLayout);
					rootLayout.bringChildToFront(snapshotView);
					rootLayout.bringChildToFront(timeText);
					remoteView.requestLayout();
					localView.requestLayout();
				} else {
					if (rootLayout != null
							&& (controlLayout.getVisibility() == View.INVISIBLE || timeText.getVisibility() == View.INVISIBLE || snapshotView
									.getVisibility() == View.INVISIBLE)) {
						controlLayout.setVisibility(View.VISIBLE);
						timeText.setVisibility(View.VISIBLE);
						snapshotView.setVisibility(View.VISIBLE);
						callHandler.sendEmptyMessageDelayed(4104, 5000);
					} else {
						controlLayout.setVisibility(View.INVISIBLE);
						timeText.setVisibility(View.INVISIBLE);
						snapshotView.setVisibility(View.INVISIBLE);
						callHandler.removeMessages(4104);
					}
				}
			}
		});
		controlLayout = new FrameLayout(getApplicationContext());
		FrameLayout.LayoutParams controlParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		controlParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		controlLayout.setBackground(getResources().getDrawable(R.drawable.middle_bg));
		controlLayout.setLayoutParams(controlParams);
		hangupButton = new ImageView(getApplicationContext());
		// Type "0" dial panel: avatar, name, animated title and a single hang-up button with a
		// cancel label beneath it.
		if (callType.equals("0")) {
			RelativeLayout.LayoutParams cancelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			cancelParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			cancelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			cancelLabel = new TextView(getApplicationContext());
			// Id 1 lets the ABOVE rule place the hang-up button over this label. The type "1"
			// panel reuses id 1 the same way and uses id 2 for the answer label.
			cancelLabel.setId(1);
			cancelLabel.setLayoutParams(cancelParams);
			cancelLabel.setText(getResources().getString(R.string.cancle_call));
			cancelLabel.setTextColor(Color.WHITE);
			RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			buttonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			buttonParams.addRule(RelativeLayout.ABOVE, 1);
			buttonParams.bottomMargin = 10;
			hangupButton.setImageResource(R.drawable.stopcall);
			hangupButton.setLayoutParams(buttonParams);
			RelativeLayout.LayoutParams headParams = new RelativeLayout.LayoutParams(getWindowManager().getDefaultDisplay().getWidth() / 8, getWindowManager()
					.getDefaultDisplay().getWidth() / 8);
			headParams.topMargin = getWindowManager().getDefaultDisplay().getHeight() / 4;
			headParams.leftMargin = getWindowManager().getDefaultDisplay().getWidth() / 4;
			avatarView = new ImageView(getApplicationContext());
			// Falls back to the default photo when no path is given or the file does not exist.
			if (headPath.equals("")) {
				avatarView.setImageResource(R.drawable.default_photo);
			} else {
				if (new File(headPath).exists()) {
					avatarView.setImageBitmap(BitmapFactory.decodeFile(headPath));
				} else {
					avatarView.setImageResource(R.drawable.default_photo);
				}

			}
			avatarView.setLayoutParams(headParams);
			RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			titleParams.topMargin = getWindowManager().getDefaultDisplay().getHeight() / 4 + getWindowManager().getDefaultDisplay().getWidth() / 14;
			titleParams.leftMargin = getWindowManager().getDefaultDisplay().getWidth() * 5 / 12;
			titleText = new TextView(getApplicationContext());
			titleText.setText(getResources().getString(R.string.call_title));
			// Starts the dotted-title loop in refreshTitle.
			uiHandler.sendEmptyMessageDelayed(4113, 1000);
			titleText.setTextColor(Color.WHITE);
			titleText.setTextSize(20);
			titleText.setLayoutParams(titleParams);
			RelativeLayout.LayoutParams nickParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			nickParams.topMargin = getWindowManager().getDefaultDisplay().getHeight() / 4;
			nickParams.leftMargin = getWindowManager().getDefaultDisplay().getWidth() * 5 / 12;
			nickNameText = new TextView(getApplicationContext());
			nickNameText.setText(nickName);
			nickNameText.setTextColor(Color.WHITE);
			nickNameText.setTextSize(30);
			nickNameText.getTextSize();
			nickNameText.setLayoutParams(nickParams);
			callerPanel = new RelativeLayout(getApplicationContext());
			callerPanel.addView(avatarView, headParams);
			callerPanel.addView(cancelLabel, cancelParams);
			callerPanel.addView(titleText, titleParams);
			callerPanel.addView(nickNameText, nickParams);
			callerPanel.addView(hangupButton, buttonParams);
		} else if (callType.equals("1")) {
			rejectPanel = new RelativeLayout(getApplicationContext());
			RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			labelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			labelParams.leftMargin = getWindowManager().getDefaultDisplay().getWidth() / 2;
			labelParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			cancelLabel = new TextView(getApplicationContext());
			cancelLabel.setId(1);
			cancelLabel.setLayoutParams(labelParams);
			cancelLabel.setTextColor(Color.WHITE);
			cancelLabel.setText(getResources().getString(R.string.reject_call));

			RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			buttonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			buttonParams.addRule(RelativeLayout.ABOVE, 1);
			buttonParams.bottomMargin = 10;
			buttonParams.leftMargin = getWindowManager().getDefaultDisplay().getWidth() / 2;
			hangupButton.setImageResource(R.drawable.stopcall);
			hangupButton.setLayoutParams(buttonParams);
			rejectPanel.addView(cancelLabel);
			rejectPanel.addView(hangupButton);

			answerPanel = new RelativeLayout(getApplicationContext());
			RelativeLayout.LayoutParams answerLabelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			answerLabelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			answerLabelParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			answerLabelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			answerLabelParams.rightMargin = getWindowManager().getDefaultDisplay().getWidth() * 1 / 3;
			answerLabel = new TextView(getApplicationContext());
			answerLabel.setId(2);
			answerLabel.setLayoutParams(answerLabelParams);
			answerLabel.setTextColor(Color.WHITE);
			answerLabel.setText(getResources().getString(R.string.answer_call));

			RelativeLayout.LayoutParams answerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			answerParams.addRule(RelativeLayout.ABOVE, 2);
			answerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			answerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			answerParams.bottomMargin = 10;
			answerParams.rightMargin = getWindowManager().getDefaultDisplay().getWidth() * 1 / 3 - 20;
			answerButton = new ImageView(getApplicationContext());
			answerButton.setImageResource(R.drawable.answer);
			answerButton.setLayoutParams(answerParams);

			// If the remote side has already answered, this completes the answer now. Otherwise it
			// disables the button and waits, and refreshTitle finishes the answer once
			// remoteAnswered turns true.
			answerButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (remoteAnswered) {
						answerCall("2");
					} else {
						answerClicked = true;
						showAnswering = true;
						refreshTitle();
						answerButton.setImageResource(R.drawable.answer_press);
						answerButton.setEnabled(false);
					}
				}
			});
			answerPanel.addView(answerButton);
			answerPanel.addView(answerLabel);

			RelativeLayout.LayoutParams headParams = new RelativeLayout.LayoutParams(getWindowManager().getDefaultDisplay().getWidth() / 8, getWindowManager()
					.getDefaultDisplay().getWidth() / 8);
			headParams.topMargin = getWindowManager().getDefaultDisplay().getHeight() / 4;
			headParams.leftMargin = getWindowManager().getDefaultDisplay().getWidth() / 4;
			avatarView = new ImageView(getApplicationContext());
			if (headPath.equals("")) {
				avatarView.setImageResource(R.drawable.default_photo);
			} else {
				if (new File(headPath).exists()) {
					avatarView.setImageBitmap(BitmapFactory.decodeFile(headPath));
				} else {
					avatarView.setImageResource(R.drawable.default_photo);
				}
			}
			avatarView.setLayoutParams(headParams);

			RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			titleParams.topMargin = getWindowManager().getDefaultDisplay().getHeight() / 4 + getWindowManager().getDefaultDisplay().getWidth() / 14;
			titleParams.leftMargin = getWindowManager().getDefaultDisplay().getWidth() * 5 / 12;
			titleText = new TextView(getApplicationContext());
			titleText.setText(getResources().getString(R.string.baobao_want_talk));
			titleText.setTextColor(Color.WHITE);
			titleText.setTextSize(20);
			titleText.setLayoutParams(titleParams);
			uiHandler.sendEmptyMessageDelayed(4113, 1000);

			RelativeLayout.LayoutParams nickParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			nickParams.topMargin = getWindowManager().getDefaultDisplay().getHeight() / 4;
			nickParams.leftMargin = getWindowManager().getDefaultDisplay().getWidth() * 5 / 12;
			nickNameText = new TextView(getApplicationContext());
			nickNameText.setText(nickName);
			nickNameText.setTextColor(Color.WHITE);
			nickNameText.setTextSize(30);
			nickNameText.getTextSize();
			nickNameText.setLayoutParams(nickParams);
			callerPanel = new RelativeLayout(getApplicationContext());
			callerPanel.addView(avatarView, headParams);
			callerPanel.addView(titleText, titleParams);
			callerPanel.addView(nickNameText, nickParams);
			callerPanel.addView(rejectPanel);
			callerPanel.addView(answerPanel);
		} else {
			FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			buttonParams.gravity = Gravity.CENTER;
			hangupButton.setImageResource(R.drawable.stopcall);
			hangupButton.setLayoutParams(buttonParams);
		}
		screenshotButton = new ImageView(getApplicationContext());
		FrameLayout.LayoutParams screenshotLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		screenshotLayout.gravity = Gravity.LEFT | Gravity.CENTER;
		screenshotLayout.setMarginStart(53);
		screenshotButton.setImageResource(R.drawable.shot);
		screenshotButton.setLayoutParams(screenshotLayout);
		switchCameraButton = new ImageView(getApplicationContext());
		FrameLayout.LayoutParams switchLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		switchLayout.gravity = Gravity.RIGHT | Gravity.CENTER;
		switchCameraButton.setImageResource(R.drawable.switch_camera);
		switchLayout.setMarginEnd(53);
		switchCameraButton.setLayoutParams(switchLayout);
		timeText = new TextView(getApplicationContext());
		FrameLayout.LayoutParams timeLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		timeLayout.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		timeText.setText(getResources().getString(R.string.init_time));
		timeText.setTextSize(22);
		timeText.setTextColor(Color.WHITE);
		timeText.setLayoutParams(timeLayout);
		snapshotView = new ImageView(getApplicationContext());
		FrameLayout.LayoutParams snapshotPictureParams = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		snapshotPictureParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		snapshotPictureParams.setMarginEnd(41);
		snapshotPictureParams.bottomMargin = 34;
		snapshotView.setBackgroundResource(R.drawable.pic_restore_pic);
		snapshotView.setLayoutParams(snapshotPictureParams);
		// The hang-up, camera-switch and screenshot listeners are fields defined further down.
		hangupButton.setOnClickListener(hangupListener);
		switchCameraButton.setOnClickListener(switchCameraListener);
		screenshotButton.setOnClickListener(screenshotListener);
		localView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture arg0, int arg1, int arg2) {
				// A size change starts one autofocus pass, which is cancelled once it reports
				// success.
				camera.autoFocus(new Camera.AutoFocusCallback() {

					@Override
					public void onAutoFocus(boolean success, Camera camera) {
						if (success) {
							camera.cancelAutoFocus();
						}
					}
				});
			}

			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture arg0) {
				// Frees the camera and the encoder when the preview texture goes away; returning
				// true lets the TextureView release the texture itself.
				camera.setPreviewCallback(null);
				camera.stopPreview();
				camera.release();
				camera = null;
				videoEncoder.release();
				return true;
			}

			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int arg1, int arg2) {
				// The encoder has to be built after openCamera, because openCamera sets
				// previewWidth, previewHeight and bitrate.
				cameraSurfaceTexture = surfaceTexture;
				openCamera(cameraSurfaceTexture, cameraFacing);
				videoEncoder = new AvcEncoder(previewWidth, previewHeight, frameRate, bitrate);
			}

			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture arg0) {
			}
		});
		remoteView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture arg0, int arg1, int arg2) {
			}

			// Returning false means the TextureView does not release this texture, so
			// decoderSurface keeps wrapping it.
			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture arg0) {
				return false;
			}

			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int arg1, int arg2) {
				// Once the remote texture exists, the view is made visible and shifted up, and a
				// Surface is made for the decoder; 4098 later hands that Surface to DecoderThread.
				remoteView.setAlpha(1);
				remoteView.setTranslationY(computeTranslationY());
				decoderSurface = new Surface(surfaceTexture);
			}

			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture arg0) {
			}
		});

		// callType here is never "2", so answerCall takes its ringing branch; only state "2"
		// answers.
		setupAudio();
		setKeepScreenOn(true);
		answerCall(callType);
		// 类型为1时，从开始就开启流读取
		if (callType.equals("1")) {
			videoStream = StreamClient.getInstance(tutkUid, callHandler, audioProcess, deviceEid, tutkPassword);
			new Thread(videoStream).start();
			callActive = true;
			videoStream.setAudioEnabled(callActive);
			videoStream.setVideoPaused(!tutkType.equals("1"));
		}
	}

	/**
	 * Every call arms the 40 s timeout. State "2" answers: it broadcasts the answer action, stops
	 * ringing, removes the dial panel, starts the clock and adds the in-call views (the video ones
	 * only when tutkType is "1"). It then marks the call connected for audio and stream and sends
	 * 4098 to start decoding. Any other state rings and shows the dial panel, with a full-size
	 * local preview for video calls.
	 */
	private void answerCall(String state) {
		callHandler.postDelayed(timeoutRunnable, 40000);
		if (state.equals("2")) {
			Intent intentAnswer = new Intent();
			intentAnswer.setAction("com.jalderel.robot.action.iotc.answer.broadcast");
			sendBroadcast(intentAnswer);
			stopRingtone();
			callAnswered = true;
			// The local preview shrinks to the corner because the remote view becomes the main
			// picture.
			localView.setLayoutParams(localLayoutParams);
			if (answerPanel != null) {
				answerPanel.removeAllViews();
			}
			if (rejectPanel != null) {
				rejectPanel.removeAllViews();
			}
			if (callerPanel != null) {
				callerPanel.removeAllViews();
				rootLayout.removeView(callerPanel);
			}
			startTimer();
			if (tutkType.equals("1")) {
				rootLayout.addView(remoteView);
				controlLayout.addView(screenshotButton);
				controlLayout.addView(switchCameraButton);
				FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
				buttonParams.gravity = Gravity.CENTER;
				hangupButton.setLayoutParams(buttonParams);
				controlLayout.addView(hangupButton);
				rootLayout.addView(snapshotView);
				// Keeps the small local preview above the full remote view that was just added.
				rootLayout.bringChildToFront(localView);
			} else {
				controlLayout.addView(hangupButton);
			}
			rootLayout.addView(controlLayout);
			rootLayout.addView(timeText);
			if (tutkType.equals("1")) {
				// The controls hide on their own 8 s after a video call is answered.
				callHandler.sendEmptyMessageDelayed(4104, 8000);
			}
			callConnected = true;
			if (audioProcess != null) {
				audioProcess.setCanCall(callConnected);
			}
			if (videoStream != null) {
				videoStream.setStallNotifyEnabled(callConnected);
			}

			// 4098 starts decoding only if callActive is already true and no decoder thread exists
			// yet.
			Message msg = new Message();
			msg.what = 4098;
			callHandler.sendMessage(msg);
		} else {
			playRingtone();
			localView.setLayoutParams(fullLayoutParams);
			if (tutkType.equals("1")) {// 视频类型才显示摄像头预览
				rootLayout.addView(localView);
			}
			rootLayout.addView(callerPanel);
		}
	}

	/**
	 * Formats UTC time as 17 digits (yyyyMMddHHmmssSSS) and replaces each digit d with 9-d, so a 2
	 * becomes 7 and a 0 becomes 9. Because all names have the same length, a later capture gets a
	 * name that sorts before an earlier one.
	 */
	public String buildTimestampName() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		TimeZone gmtTimeZone = TimeZone.getTimeZone("Etc/GMT+0");
		Date currentTime = new Date();
		sdf.setTimeZone(gmtTimeZone);
		char[] now = sdf.format(currentTime).toCharArray();
		StringBuffer nowTimestampName = new StringBuffer();
		for (char digit : now) {
			nowTimestampName.append(String.valueOf(9 - Integer.valueOf(String.valueOf(digit))));
		}

		return nowTimestampName.toString();
	}

	/**
	 * Draws the frame over white into an ARGB_8888 bitmap, so transparent pixels come out white,
	 * and writes it as JPEG at quality 80 under the external-storage videocall folder. When eid is
	 * set, it goes into a per-eid subfolder. timestamped picks a new name for each capture;
	 * otherwise one fixed file is overwritten each time. IOExceptions are dropped silently.
	 */
	public void saveScreenshot(Bitmap bitmap, boolean timestamped) {
		try {
			Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(newBitmap);
			canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(bitmap, 0, 0, null);
			File f;
			if (!eid.equals("")) {
				f = new File(Environment.getExternalStorageDirectory() + "/XtrRobot/videocall/" + eid);
			} else {
				f = new File(Environment.getExternalStorageDirectory() + "/XtrRobot/videocall");
			}

			// Creates any missing folders before the output stream is opened.
			if (!f.exists()) {
				f.mkdirs();
			}
			FileOutputStream fOut;
			if (timestamped) {
				if (!eid.equals("")) {
					fOut = new FileOutputStream(Environment.getExternalStorageDirectory() + "/XtrRobot/videocall/" + eid + "/" + buildTimestampName() + ".jpg");
				} else {
					fOut = new FileOutputStream(Environment.getExternalStorageDirectory() + "/XtrRobot/videocall/" + buildTimestampName() + ".jpg");
				}
			} else {
				if (!eid.equals("")) {
					f = new File(Environment.getExternalStorageDirectory() + "/XtrRobot/videocall/" + eid + "/" + eid + ".jpg");
				} else {
					f = new File(Environment.getExternalStorageDirectory() + "/XtrRobot/videocall/eid.jpg");
				}
				fOut = new FileOutputStream(f);
			}
			newBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
			fOut.close();
		} catch (IOException e) {
		}

	}

	/**
	 * Takes the height the 4:3 stream would need at full display width, subtracts the display
	 * height, multiplies by 3/4 and negates the result to shift up. Example: 1280 x 800 gives
	 * 480*1280/640 = 960; 960 minus 800 is 160; times 0.75 is 120, so the shift is -120 px.
	 */
	private float computeTranslationY() {
		DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
		float translationY = -1 * (frameHeight * dm.widthPixels * 1f / frameWidth - dm.heightPixels) * 3f / 4f;
		LogUtil.info("KLM  translationY = " + translationY);
		return translationY;
	}

	/**
	 * Receives call events. It is handed to StreamClient.getInstance, and the view handlers and
	 * answerCall post to it as well.
	 */
	Handler callHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			switch (message.what) {
			case 4097:// 开始会话
				// Records that the other side is ready, which lets a pending answer tap complete,
				// and starts the session with arg1 as its id.
				remoteAnswered = true;
				startSession(message.arg1);
				break;
			case 4104:// 隐藏控制栏
				// Hides the controls, clock and thumbnail together if either the controls or the
				// clock is still visible.
				if (rootLayout != null && (controlLayout.getVisibility() == View.VISIBLE || timeText.getVisibility() == View.VISIBLE)) {
					controlLayout.setVisibility(View.INVISIBLE);
					timeText.setVisibility(View.INVISIBLE);
					snapshotView.setVisibility(View.INVISIBLE);
				}
				break;
			case 4098:// 开始解码视频
				// Needs an answered, active call; the null check makes the decoder start only
				// once.
				if (callActive && callConnected && decoderThread == null) {
					decoderThread = new Thread(new DecoderThread(decoderSurface));
					decoderThread.start();
				}
				break;
			case 4099:// 切换到语音
				// The builder also serves as the flag that a dialog is open.
				if (switchDialogBuilder == null) {
					switchDialogBuilder = new AlertDialog.Builder(CallActivity.this);
					switchDialogBuilder.setTitle(getResources().getString(R.string.switch_to_voice));
					switchDialogBuilder.setMessage(getResources().getString(R.string.switch_to_voice_mention));
					switchDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Confirming removes every video view and button, keeps the hang-up
							// controls and the clock visible, and stops video on both the session
							// and the stream.
							if (rootLayout != null) {
								rootLayout.removeView(remoteView);
								rootLayout.removeView(localView);
								controlLayout.removeView(switchCameraButton);
								controlLayout.removeView(screenshotButton);
								rootLayout.removeView(snapshotView);
								controlLayout.setVisibility(View.VISIBLE);
								timeText.setVisibility(View.VISIBLE);
								rootLayout.requestLayout();
								if (callSession != null) {
									callSession.setStopped(true);
								}
								if (videoStream != null) {
									videoStream.setVideoPaused(true);
								}
							}
						}
					});
					switchDialogBuilder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					switchDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							switchDialogBuilder = null;

						}
					});
					CallActivity.this.switchDialog = switchDialogBuilder.create();
					switchDialog.show();
				}
				break;
			case 4113:// 连接失败
				// Closes an open voice-switch dialog before showing the failure, then finishes 2 s
				// later.
				if (switchDialog != null) {
					switchDialog.dismiss();
				}
				Toast connectFailToast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.dial_tutk_connect_fail), Toast.LENGTH_LONG);
				connectFailToast.setGravity(Gravity.CENTER, 0, 0);
				connectFailToast.show();
				uiHandler.sendEmptyMessageDelayed(4100, 2000);
				break;
			case 4112:// 接通请求
				// Only type "0" calls answer on this event; type "1" calls answer through the
				// button.
				if (callType.equals("0")) {
					answerCall("2");
				}
				break;
			case 4105:// 对方结束通话
				if (switchDialog != null) {
					switchDialog.dismiss();
				}
				Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.dial_quit_quest_one), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				uiHandler.sendEmptyMessageDelayed(4100, 2000);
				break;
			}
		}
	};

	/**
	 * Shrinks the view from its top-left corner and slides it toward the thumbnail: to 10% when
	 * the remote view is the small one, to 3% when it is full size. Scaling takes 500 ms and the
	 * move 700 ms with ease-in-out. At the end, the thumbnail gets a capture of the remote view at
	 * the thumbnail's own size, and the controls hide after 8 s.
	 */
	public void transAndScaleAnimation(View targetView) {
		AnimationSet set = new AnimationSet(true);
		ScaleAnimation sa;
		TranslateAnimation ta;
		if (remoteView.getHeight() == localHeight) {
			sa = new ScaleAnimation(1.0f, 0.1f, 1.0f, 0.1f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			ta = new TranslateAnimation(0, snapshotView.getRight() - remoteView.getLeft() - snapshotView.getWidth() / 2, 0,
					(snapshotView.getBottom() - snapshotView.getHeight() / 4));
		} else {
			sa = new ScaleAnimation(1.0f, 0.03f, 1.0f, 0.03f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			ta = new TranslateAnimation(0, snapshotView.getLeft() + snapshotView.getWidth() / 4, 0, snapshotView.getTop() + snapshotView.getHeight() / 4);
		}
		sa.setDuration(500);
		ta.setInterpolator(new AccelerateDecelerateInterpolator());
		ta.setDuration(700);
		set.addAnimation(sa);
		set.addAnimation(ta);
		set.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				snapshotView.setImageDrawable(new CircleBitmapDrawable(remoteView.getBitmap(snapshotView.getWidth(), snapshotView.getHeight())));
				callHandler.sendEmptyMessageDelayed(4104, 8000);
			}
		});
		targetView.startAnimation(set);
	}

	/**
	 * Acts only while a call is active and the session is ready. It drops the pending auto-hide so
	 * the controls stay during the animation, saves a timestamped capture and starts the
	 * animation, which queues a new hide when it ends.
	 */
	View.OnClickListener screenshotListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (callActive && callSession.getReady()) {
				callHandler.removeMessages(4104);
				saveScreenshot(remoteView.getBitmap(), true);
				transAndScaleAnimation(remoteView);
			}
		}
	};

	/**
	 * Collects the 16:9 picture sizes; with preferRatio set, the smallest of them by area would be
	 * taken. Otherwise it starts from the middle entry of the supported list and takes 640x480 or
	 * 320x240, whichever it finds first. After that search the size is set to 640x480 in every
	 * case, and bitrate follows as 3*640*480/2 = 460800. With an empty size list, none of these
	 * fields change.
	 */
	private void chooseCameraSize(Camera.Parameters cameraParam) {
		List<Camera.Size> pictureSizes = cameraParam.getSupportedPictureSizes();
		if (pictureSizes.size() > 0) {
			for (int i = 0; i < pictureSizes.size(); i++) {
				// A float comparison: only sizes whose ratio gives exactly the float value of 16/9
				// qualify, such as 1920x1080 or 1280x720.
				if ((float) pictureSizes.get(i).width / (float) pictureSizes.get(i).height == (float) 16 / (float) 9) {
					previewSizes.add(new Size(pictureSizes.get(i).height, pictureSizes.get(i).width));
				}
			}

			if (previewSizes.size() > 0 && preferRatio) {
				int minArea = previewSizes.get(0).area();
				int index = 0;
				for (int i = 0; i < previewSizes.size(); i++) {
					if (minArea > previewSizes.get(i).area()) {
						minArea = previewSizes.get(i).area();
						index = i;
					}
				}
				previewHeight = previewSizes.get(index).height;
				previewWidth = previewSizes.get(index).width;
			} else {
				previewHeight = pictureSizes.get(pictureSizes.size() / 2).height;
				previewWidth = pictureSizes.get(pictureSizes.size() / 2).width;
				for (int i = 0; i < pictureSizes.size(); i++) {
					if (pictureSizes.get(i).width == 640 && pictureSizes.get(i).height == 480) {
						previewHeight = 480;
						previewWidth = 640;
						break;
					}
					if (pictureSizes.get(i).width == 320 && pictureSizes.get(i).height == 240) {
						previewHeight = 240;
						previewWidth = 320;
						break;
					}
				}
			}
			previewHeight = 480;
			previewWidth = 640;
			LogUtil.debug(" CallActivity width is :" + previewWidth + ";height is :" + previewHeight);
			bitrate = 3 * previewWidth * previewHeight / 2;
		}
	}

	/**
	 * Handles request 255 by checking audio and camera again instead of reading grantResults. If
	 * either is still missing, it shows a notice and finishes 2 s later.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		if (requestCode == 255) {
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||
					ContextCompat.checkSelfPermission(this,
							Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(this, getResources().getString(R.string.need_audio_and_camera_permission), Toast.LENGTH_SHORT).show();
				uiHandler.sendEmptyMessageDelayed(4100, 2000);
			} else {
				setupViews();
			}
		}
	}

	/**
	 * Toggles between front and back, releasing the current camera fully before opening the other
	 * one on the same preview texture. The existing encoder is kept, and the preview size still
	 * comes out as 640x480.
	 */
	View.OnClickListener switchCameraListener = new View.OnClickListener() {

		@Override
		public void onClick(View switchView) {
			if (camera != null) {
				cameraFacing = (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) ? Camera.CameraInfo.CAMERA_FACING_FRONT
						: Camera.CameraInfo.CAMERA_FACING_BACK;
				camera.setPreviewCallback(null);
				camera.stopPreview();
				camera.release();
				camera = null;
				openCamera(cameraSurfaceTexture, cameraFacing);
			}

		}
	};

	/**
	 * Opens the camera by facing id, binds it to the texture, and applies the chosen size as both
	 * preview and picture size, with YV12 preview frames. It installs a callback that encodes each
	 * frame while the call is active and connected and the session is ready. Any failure ends the
	 * call and shows the camera-permission notice.
	 */
	private void openCamera(SurfaceTexture surfaceTexture, int cameraFacing) {
		try {
			camera = Camera.open(cameraFacing);
			camera.setPreviewTexture(surfaceTexture);

			Camera.Parameters cameraParam = camera.getParameters();
			chooseCameraSize(cameraParam);
			// YUV 4:2:0 frame size, e.g. 640*480*3/2 = 460800 bytes.
			encodeBuffer = new byte[previewWidth * previewHeight * 3 / 2];
			cameraParam.setPreviewSize(previewWidth, previewHeight);
			cameraParam.setPictureSize(previewWidth, previewHeight);

			cameraParam.setPreviewFormat(ImageFormat.YV12);
			camera.setParameters(cameraParam);

			camera.setPreviewCallback(new Camera.PreviewCallback() {

				@Override
				public void onPreviewFrame(byte[] frame, Camera camera) {
					if (callActive && callConnected && callSession.getReady()) {
						int size = videoEncoder.encodeFrame(frame, encodeBuffer);
						if (size > 0) {
							// Copies only the encoded bytes, because encodeBuffer is reused for
							// the next frame.
							byte[] videoData = new byte[size];
							System.arraycopy(encodeBuffer, 0, videoData, 0, size);
							callSession.enqueueFrame(videoData);
						}
					}
				}
			});
			camera.startPreview();
		} catch (Exception e) {
			finishCall();
			Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.need_camera_permission), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			e.printStackTrace();
		}
	}

	View.OnClickListener hangupListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finishCall();
		}
	};

	PowerManager powerManager = null;
	/**
	 * Registered in setupViews. On a connectivity change with no connected active network, it
	 * shows a notice and finishes 2 s later.
	 */
	BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		Context receiverContext;

		@Override
		public void onReceive(Context context, Intent intent) {
			this.receiverContext = context;
			String action = intent.getAction();
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				checkNetwork();

			}
		}

		private void checkNetwork() {
			ConnectivityManager conMan = (ConnectivityManager) receiverContext.getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo activeInfo = conMan.getActiveNetworkInfo();
			if (activeInfo != null && activeInfo.isConnected()) {
				activeInfo.getType();
				activeInfo.getType();
			} else {
				Toast.makeText(CallActivity.this, getResources().getString(R.string.close_connect), Toast.LENGTH_SHORT).show();
				uiHandler.sendEmptyMessageDelayed(4100, 2000);
			}
		}
	};

	/**
	 * Teardown runs only if the call was active. It takes a final capture without a timestamp
	 * (then pauses 500 ms) when remote video is showing and the session is ready, sends the exit
	 * control message, and stops the timer, session, stream threads, decoder, encoder and audio.
	 * The stop broadcast is sent in every case, then the activity finishes and the process is
	 * killed, so nothing after this call in the caller runs.
	 */
	private void finishCall() {
		if (callActive) {
			try {
				if (remoteView.isAvailable() && callSession.getReady()) {
					saveScreenshot(remoteView.getBitmap(), false);
					Thread.sleep(500);
				}
				if (callSession != null) {
					callSession.sendIoCtrlExit();
				}
				if (timer != null) {
					timer.cancel();
					timer = null;
				}

				if (timerTask != null) {
					timerTask.cancel();
					timerTask = null;
				}
				// Clearing callActive ends the decoder loop and stops preview frames from being
				// encoded.
				callActive = false;
				callSession.setRunning(false);
				videoStream.setAudioEnabled(callActive);
				callSession.stop();
				videoStream.interruptThreads();
				if (decoderThread != null) {
					decoderThread.interrupt();
				}

				if (videoEncoder != null) {
					videoEncoder.release();
				}

				if (audioProcess != null) {
					audioProcess.stop();
					audioProcess.stopSpeex();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// tutk_talk_time carries the call length in seconds.
		Intent stopIntent = new Intent();
		stopIntent.setAction("com.jalderel.robot.action.iotc.stop.broadcast");
		stopIntent.putExtra("tutk_talk_time", callSeconds);
		sendBroadcast(stopIntent);
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());

	}

	/**
	 * Enables echo cancelling according to device support, sets both rates to 8000 and starts the
	 * processor. Calling stays off until answerCall("2") turns it on.
	 */
	private void setupAudio() {
		audioProcess.setAecEnable(AudioUtils.isAcousticEchoCancelerSupported());
		audioProcess.setEnableBuildInAec(AudioUtils.isAcousticEchoCancelerApproved());
		audioProcess.setAudioParams(8000, 8000);
		audioProcess.setCanCall(callConnected);
		audioProcess.start();
	}

	/**
	 * Configures the session with the id from the 4097 message, the uid and the audio processor,
	 * marks it running and starts it; finishCall sets running back to false.
	 */
	private void startSession(int sessionId) {
		callSession.setSessionId(sessionId);
		callSession.setUid(tutkUid);
		callSession.setRunning(true);
		callSession.setAudioProcess(audioProcess);
		callSession.startSession();
	}

	/**
	 * In landscape with the screen on, leaving the activity ends the call with the same steps as
	 * the screen-off broadcast. powerManager is set only by setKeepScreenOn(true), so before
	 * setupViews this does nothing extra.
	 */
	@Override
	protected void onPause() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && powerManager != null && powerManager.isScreenOn()) {
			if (callHandler != null) {
				callHandler.removeCallbacks(timeoutRunnable);
			}
			if (uiHandler != null) {
				uiHandler.removeMessages(4100);
			}
			answerClicked = false;
			remoteAnswered = false;
			setKeepScreenOn(false);
			if (videoStream != null) {
				videoStream.sendAudioStop();
			}
			finishCall();
		}
		super.onPause();
	}

	/**
	 * Unregisters both receivers only when powerManager exists and the screen is on, then stops
	 * the ringtone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (powerManager != null && powerManager.isScreenOn()) {
			unregisterReceiver(networkReceiver);
			unregisterReceiver(callEndReceiver);
		}

		stopRingtone();
	}

	/**
	 * Each enable creates and acquires a new bright-screen wake lock, replacing the static field;
	 * ON_AFTER_RELEASE keeps the screen on briefly after release. Disable releases the lock and
	 * clears the field, so a second disable does nothing.
	 */
	public void setKeepScreenOn(boolean enable) {
		if (enable) {
			if (powerManager == null) {
				powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
			}
			wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
					"==KeepScreenOn==");
			wakeLock.acquire();
		} else {
			if (wakeLock != null) {
				wakeLock.release();
				wakeLock = null;
			}
		}
	}

	/**
	 * Left empty, so the back key never leaves the call; the call ends through hang-up, timeouts,
	 * broadcasts or onPause.
	 */
	@Override
	public void onBackPressed() {

	}

	/**
	 * Feeds frames from videoStream into an H.264 decoder that renders straight to the given
	 * surface, for as long as callActive stays true.
	 */
	private class DecoderThread implements Runnable {
		private MediaCodec codec = null;
		private Surface surface = null;

		public DecoderThread(Surface surface) {
			this.surface = surface;
		}

		@SuppressLint("NewApi")
		@Override
		public void run() {
			try {
				codec = MediaCodec.createDecoderByType("video/avc");
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Configured for the fixed 640x480 stream with the shared bitrate and frame rate.
			MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", frameWidth, frameHeight);
			mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
			mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
			codec.configure(mediaFormat, surface, null, 0);
			codec.start();
			int frameIndex = 0;
			ByteBuffer[] inputBuffers = codec.getInputBuffers();
			ByteBuffer[] outputBuffers = codec.getOutputBuffers();
			if (null == inputBuffers) {
				LogUtil.debug(" CallActivity  PlayerThread null == inputBuffers");
			}
			if (null == outputBuffers) {
				LogUtil.debug(" CallActivity  PlayerThread null == outputBuffers 111");
			}
			// A null frame skips this round, and the loop asks again.
			while (callActive) {
				byte[] data = videoStream.takeVideoFrame();
				if (data != null) {
					// A timeout of -1 waits for a free input buffer with no limit.
					int inputBufferIndex = codec.dequeueInputBuffer(-1);
					if (inputBufferIndex >= 0) {
						ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
						inputBuffer.clear();
						inputBuffer.put(data, 0, data.length);
						// Timestamps are in microseconds at frameRate, e.g. frame 20 at 20 fps is
						// 1,000,000.
						codec.queueInputBuffer(inputBufferIndex, 0, data.length, 1000000L * frameIndex / frameRate, 0);
						frameIndex++;
					} else {
						LogUtil.debug(" CallActivity  PlayerThread dequeueInputBuffer error");
					}
					MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
					int outputBufferIndex = codec.dequeueOutputBuffer(info, 0);
					// Drains every ready output buffer without waiting and renders each one to the
					// surface.
					while (outputBufferIndex >= 0) {
						ByteBuffer outBuffer = outputBuffers[outputBufferIndex];
						codec.releaseOutputBuffer(outputBufferIndex, true);
						outputBufferIndex = codec.dequeueOutputBuffer(info, 0);
					}

					if (outputBufferIndex >= 0) {
						codec.releaseOutputBuffer(outputBufferIndex, false);
					} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
						outputBuffers = codec.getOutputBuffers();
						LogUtil.debug(" CallActivity  PlayerThread outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED");
					} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						LogUtil.debug(" CallActivity  PlayerThread outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED");
					}

				}
			}
		}
	}
}
