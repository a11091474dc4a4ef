package com.evdevan.xunsmart;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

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

	@Test
	public void start() throws Exception {
		AppDriver driver = new AppDriver();
		try {
			driver.start();
			say("connected to the backend: " + driver.app.getNetService().isSocketReady());
			driver.launch(System.getProperty("account"), System.getProperty("password", ""));
			report(driver);
		} finally {
			driver.stop();
		}
	}

	/** Prints the texts the screen shows (and a dialog over it) and writes a PNG of the screen. */
	private void report(AppDriver driver) throws Exception {
		if (driver.current == null) {
			say("no screen is showing");
			return;
		}
		say("screen: " + driver.current.getClass().getSimpleName());
		for (String text : driver.texts()) {
			say("  " + text);
		}
		View root = driver.current.getWindow().getDecorView();
		File png = new File(System.getProperty("screenshot", "target/app-start.png")).getAbsoluteFile();
		png.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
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

	private static void say(String line) {
		System.out.println("[start] " + line);
	}
}
