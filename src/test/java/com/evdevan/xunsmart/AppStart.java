package com.evdevan.xunsmart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evdevan.xunsmart.services.NetService;
import com.jalderel.robot.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import standin.backend.BackendServer;

/**
 * Starts the app here as a phone launches it, with the backend stand-in running:
 *
 *     mvn -B test -Dtest=AppStart [-Daccount=alice -Dpassword=alice123] [-Dscreenshot=target/app-start.png]
 *
 * Robolectric creates XunSmartApp from the manifest (external storage mounted), the services the
 * app starts are created (NetService connects), and the launcher intent opens its screen. With an
 * account it is typed into the login screen and sent. Every screen the app starts is opened in
 * turn; at the end the texts the last one shows are printed ("[start]" lines) and a PNG of it is
 * written. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	private static final long WAIT_MILLIS = 15000;
	private static final long QUIET_MILLIS = 1500;

	private XunSmartApp app;
	private Activity current;

	private interface Condition {
		boolean met();
	}

	@Test
	public void start() throws Exception {
		BackendServer server = new BackendServer(8455);
		server.start();
		try {
			run(server.publicKeyBase64());
		} finally {
			server.stop(1000);
		}
	}

	private void run(String publicKey) throws Exception {
		// The stand-in has its own key pair: NetService is pointed at its public half, as the
		// host names are pointed at this machine.
		Field key = NetService.class.getDeclaredField("publicKey");
		key.setAccessible(true);
		key.set(null, publicKey);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = (XunSmartApp) RuntimeEnvironment.getApplication();
		waitFor(new Condition() {
			public boolean met() {
				return app.getNetService() != null && app.getNetService().isSocketReady();
			}
		});
		say("connected to the backend: " + (app.getNetService() != null && app.getNetService().isSocketReady()));

		open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		settle();

		String account = System.getProperty("account");
		final Activity login = current;
		if (account != null && login != null && login.findViewById(R.id.welcome_account) != null) {
			String password = System.getProperty("password", "");
			((EditText) login.findViewById(R.id.welcome_account)).setText(account);
			((EditText) login.findViewById(R.id.welcome_password)).setText(password);
			say("logging in as " + account);
			login.findViewById(R.id.welcome_login).performClick();
			waitFor(new Condition() {
				public boolean met() {
					return login.isFinishing();
				}
			});
			settle();
		}
		report();
	}

	/** Runs the main looper (the network answers on other threads) until the condition holds. */
	private void waitFor(Condition condition) throws InterruptedException {
		long end = System.currentTimeMillis() + WAIT_MILLIS;
		while (!condition.met() && System.currentTimeMillis() < end) {
			step();
		}
		step();
	}

	/** Runs until nothing new has happened for a while, opening every screen the app starts. */
	private void settle() throws InterruptedException {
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

	private void step() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		startServices();
		Thread.sleep(50);
	}

	/** Creates the services the app asked for, as the system does on startService. */
	private void startServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> cls = classOf(intent, Service.class);
			// A running NetService only gets the start command; the system creates it once.
			if (cls != null && !(cls == NetService.class && app.getNetService() != null)) {
				Robolectric.buildService(cls, intent).create().startCommand(0, 1);
			}
		}
	}

	/** Opens a screen the app started, and tells the activity manager that it is on top. */
	private void open(Intent intent) {
		Class<? extends Activity> cls = classOf(intent, Activity.class);
		if (cls == null) {
			return;
		}
		say("opening " + cls.getSimpleName());
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = intent.getComponent();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		if (!activity.isFinishing()) {
			current = activity;
		}
	}

	private static <T> Class<? extends T> classOf(Intent intent, Class<T> kind) {
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(kind);
		} catch (ClassNotFoundException e) {
			say("not in the build: " + intent.getComponent().getClassName());
			return null;
		}
	}

	/** Prints the texts the screen shows (and a dialog over it) and writes a PNG of the screen. */
	private void report() throws Exception {
		if (current == null) {
			say("no screen is showing");
			return;
		}
		say("screen: " + current.getClass().getSimpleName());
		View root = current.getWindow().getDecorView();
		List<String> texts = new ArrayList<String>();
		collect(root, texts);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			collect(dialog.getWindow().getDecorView(), texts);
		}
		for (String text : texts) {
			say("  " + text);
		}

		File png = new File(System.getProperty("screenshot", "target/app-start.png")).getAbsoluteFile();
		png.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		if (dialog != null && dialog.isShowing()) {
			View window = dialog.getWindow().getDecorView();
			canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
		}
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		say("picture: " + png);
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

	private static void say(String line) {
		System.out.println("[start] " + line);
	}
}
