package com.evdevan.xunsmart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evdevan.xunsmart.dao.ChatMsgDao;
import com.evdevan.xunsmart.dao.DeviceDao;
import com.evdevan.xunsmart.dao.UserRelationDao;
import com.evdevan.xunsmart.services.NetService;
import com.evdevan.xunsmart.utils.SystemUpdateUtils;
import com.jalderel.robot.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import standin.backend.BackendServer;

/**
 * Runs the app as a phone would, for AppStart and the tests: the backend stand-in on port 8455
 * with NetService pointed at its key (as the host names are pointed at this machine), external
 * storage mounted, the services the app starts created, and every screen the app starts opened
 * in turn ({@link #current} is the newest). Tests using it run with @LazyApplication(ON), so the
 * app is made by {@link #start()}, after the stand-in is up.
 */
public class AppDriver {
	/** The longest wait for the app's answers: they come on other threads, slowly on a loaded machine. */
	public static final long WAIT_MILLIS = 60000;
	private static final long QUIET_MILLIS = 1500;

	public final BackendServer server;
	public XunSmartApp app;
	public Activity current;
	private ServiceController<NetService> netService;
	/** The screens opened, oldest first. */
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
	/** When set, the main looper's clock runs with the real one, so delayed posts come due as on a phone. */
	public boolean clockRuns;
	private long lastStep;

	public interface Condition {
		boolean met();
	}

	public AppDriver() throws Exception {
		// A new process: no singleton holds a Context of an earlier test's app.
		for (Class<?> cls : new Class<?>[] {DeviceDao.class, UserRelationDao.class, ChatMsgDao.class, AppInfo.class,
				SystemUpdateUtils.class}) {
			Field instance = cls.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		server = new BackendServer(8455);
		server.start();
		Field key = NetService.class.getDeclaredField("publicKey");
		key.setAccessible(true);
		key.set(null, server.publicKeyBase64());
	}

	/**
	 * Makes the app from the manifest and waits for NetService's connection. A login sent before it
	 * is answered by NetService itself with -202, 30 s of the main looper's clock later, and is not
	 * sent again: a test that taps it then waits in vain.
	 */
	public XunSmartApp start() throws InterruptedException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		XunSmartApp.rootDir = null; // static: else the folders stay those of the first test's storage
		app = (XunSmartApp) RuntimeEnvironment.getApplication();
		Condition connected = new Condition() {
			public boolean met() {
				return app.getNetService() != null && app.getNetService().isSocketReady();
			}
		};
		waitFor(connected);
		if (!connected.met()) {
			throw new AssertionError("NetService did not connect to the backend stand-in");
		}
		return app;
	}

	/** Opens the launcher screen and, with an account, logs in on it and follows the route. */
	public Activity launch(String account, String password) throws InterruptedException {
		open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		settle();
		final Activity login = current;
		if (account != null && login != null && login.findViewById(R.id.welcome_account) != null) {
			((EditText) login.findViewById(R.id.welcome_account)).setText(account);
			((EditText) login.findViewById(R.id.welcome_password)).setText(password);
			login.findViewById(R.id.welcome_login).performClick();
			waitFor(new Condition() {
				public boolean met() {
					return login.isFinishing();
				}
			});
			settle();
		}
		return current;
	}

	/** Ends the run: the app's connection goes too, else it would reconnect to the next test's stand-in. */
	public void stop() {
		if (app != null && app.getNetService() != null) {
			app.getNetService().setRunning(false);
		}
		if (netService != null) {
			netService.destroy();
		}
		try {
			server.stop(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Runs the main looper (the network answers on other threads) until the condition holds. */
	public void waitFor(Condition condition) throws InterruptedException {
		long end = System.currentTimeMillis() + WAIT_MILLIS;
		while (!condition.met() && System.currentTimeMillis() < end) {
			step();
		}
		step();
	}

	/** Runs until nothing new has happened for a while, opening every screen the app starts. */
	public void settle() throws InterruptedException {
		long quietSince = System.currentTimeMillis();
		long end = quietSince + WAIT_MILLIS;
		while (System.currentTimeMillis() - quietSince < QUIET_MILLIS && System.currentTimeMillis() < end) {
			step();
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null) {
				open(next);
				quietSince = System.currentTimeMillis();
			}
		}
	}

	/** Set: each step collects garbage, as a phone may at any time, so what the app holds only weakly goes. */
	public boolean collectGarbage;

	public void step() throws InterruptedException {
		long now = System.currentTimeMillis();
		if (clockRuns && lastStep > 0) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lastStep));
		} else {
			shadowOf(Looper.getMainLooper()).idle();
		}
		lastStep = now;
		startServices();
		if (collectGarbage) {
			System.gc();
		}
		Thread.sleep(50);
	}

	/**
	 * Creates the services the app asked for, as the system does on startService. NetService is
	 * created once: a running one only gets the start command, until stopService destroys it.
	 */
	private void startServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			if (classOf(intent, Service.class) == NetService.class && netService != null) {
				netService.destroy();
				netService = null;
			}
		}
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> cls = classOf(intent, Service.class);
			if (cls == NetService.class) {
				if (netService == null) {
					netService = Robolectric.buildService(NetService.class, intent).create();
				}
				netService.startCommand(0, 1);
			} else if (cls != null) {
				Robolectric.buildService(cls, intent).create().startCommand(0, 1);
			}
		}
	}

	/**
	 * Opens a screen the app started, and tells the activity manager that it is on top. A
	 * singleTask screen that runs already gets the intent instead, and the screens above it close.
	 */
	public Activity open(Intent intent) {
		Class<? extends Activity> cls = classOf(intent, Activity.class);
		if (cls == null) {
			return null;
		}
		ActivityInfo info = info(intent);
		// A screen the manifest fixes in landscape turns the phone.
		if (info != null && info.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			RuntimeEnvironment.setQualifiers("+land");
		}
		// On top from its start: replies handled while it is being set up see it there.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = intent.getComponent();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		for (int i = 0; info != null && info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK && i < screens.size(); i++) {
			Activity running = screens.get(i).get();
			if (running.getClass() == cls && !running.isFinishing()) {
				for (ActivityController<? extends Activity> above : screens.subList(i + 1, screens.size())) {
					above.get().finish();
				}
				screens.subList(i + 1, screens.size()).clear();
				screens.get(i).newIntent(intent);
				return current = running;
			}
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		screens.add(controller);
		Activity activity = controller.get();
		if (!activity.isFinishing()) {
			current = activity;
		}
		return activity;
	}

	private ActivityInfo info(Intent intent) {
		try {
			return app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** The app's class the intent names, or null (an intent for another app, e.g. a picture picker). */
	private static <T> Class<? extends T> classOf(Intent intent, Class<T> kind) {
		if (intent.getComponent() == null) {
			return null;
		}
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(kind);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/**
	 * Pages the current screen's tab of this class out and back, so its view is made anew; returns
	 * how many receivers of receiverClass then take the action.
	 */
	public int reattachTab(Class<?> tabClass, String action, Class<?> receiverClass) {
		FragmentManager fm = ((FragmentActivity) current).getSupportFragmentManager();
		for (Fragment f : fm.getFragments()) {
			if (tabClass.isInstance(f)) {
				fm.beginTransaction().detach(f).commitNow();
				fm.beginTransaction().attach(f).commitNow();
			}
		}
		int receivers = 0;
		for (BroadcastReceiver r : shadowOf(app).getReceiversForIntent(new Intent(action))) {
			receivers += receiverClass.isInstance(r) ? 1 : 0;
		}
		return receivers;
	}

	/** The row at the position, scrolled to as a person would. */
	public static View row(RecyclerView list, int position) {
		RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
		if (holder == null || holder.itemView.getParent() == null) {
			list.scrollToPosition(position);
			shadowOf(Looper.getMainLooper()).idle();
			holder = list.findViewHolderForAdapterPosition(position);
		}
		if (holder == null) {
			throw new AssertionError("row " + position);
		}
		return holder.itemView;
	}

	/** The texts the current screen shows, and those of a dialog over it. */
	public List<String> texts() {
		List<String> texts = new ArrayList<String>();
		if (current != null) {
			collect(current.getWindow().getDecorView(), texts);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			collect(dialog.getWindow().getDecorView(), texts);
		}
		return texts;
	}

	/** Visible texts, depth first; an empty field shows its hint in brackets, a password stars. */
	private static void collect(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			int variation = tv.getInputType() & InputType.TYPE_MASK_VARIATION;
			if (tv.getText().length() > 0) {
				texts.add(variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ? "********" : tv.getText().toString());
			} else if (tv.getHint() != null) {
				texts.add("(" + tv.getHint() + ")");
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}
}
