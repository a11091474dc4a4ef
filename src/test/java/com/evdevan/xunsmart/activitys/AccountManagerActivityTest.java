package com.evdevan.xunsmart.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.evdevan.xunsmart.AppDriver;
import com.evdevan.xunsmart.XunSmartApp;
import com.evdevan.xunsmart.view.CustomSettingView;
import com.jalderel.robot.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account page of the me page: a new head image, cropped, uploaded (40111) and recorded (10051). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AccountManagerActivityTest {
	private AppDriver driver;

	@Before
	public void setUp() throws Exception {
		driver = new AppDriver();
		// Start must come before any screen opens, since NetService has to be connected before a
		// login is sent.
		driver.start();
	}

	@After
	public void tearDown() {
		driver.stop();
	}

	@Test
	public void headImageFromTheAlbumIsCroppedUploadedAndShown() throws Exception {
		driver.launch("alice", "alice123");
		UserInfoActivityTest.openMePage(driver).findViewById(R.id.layout_user_info).performClick();
		// Settle opens the screen the click started and makes it current.
		driver.settle();
		final Activity account = driver.current;
		assertEquals(AccountManagerActivity.class, account.getClass());
		assertEquals("Alice", ((CustomSettingView) account.findViewById(R.id.user_ncikname)).getState());

		// No network: the upload fails and the head image shown before (none yet) comes back.
		ConnectivityManager network = (ConnectivityManager) driver.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the network can be restored for the second, online attempt.
		NetworkInfo online = network.getActiveNetworkInfo();
		// With no active network, the page reports the error instead of uploading.
		shadowOf(network).setActiveNetworkInfo(null);
		pickAndCrop(account);
		driver.waitFor(new AppDriver.Condition() {
			public boolean met() {
				return account.getString(R.string.phone_network_error_prompt).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// The head key stays empty because the failed attempt left it unset.
		assertEquals("", driver.app.getFamily().getHeadKey());
		// The shown bitmap still comes from the default resource, whose description holds
		// "relation_custom".
		assertTrue(shownFile(account).contains("relation_custom"));

		// Online again: uploaded (40111), then recorded in the account's Custom (10051), and shown.
		shadowOf(network).setActiveNetworkInfo(online);
		pickAndCrop(account);
		// Read before any reply arrives: the page has already set the key once the crop is
		// handled.
		final String key = driver.app.getFamily().getHeadKey();
		assertEquals(32, key.length());
		driver.waitFor(new AppDriver.Condition() {
			public boolean met() {
				return account.getString(R.string.modify_success).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// waitFor also returns on timeout, so this assert is what fails the test when the toast
		// never came.
		assertEquals(account.getString(R.string.modify_success), ShadowToast.getTextOfLatestToast());
		// The server's stored Custom profile must hold the same key the app chose.
		assertTrue(String.valueOf(driver.server.state().users.get("U1001").profile.get("Custom")).contains("\"custom_headkey\":\"" + key + "\""));
		assertTrue(new File(XunSmartApp.getIconDir(), key + ".jpg").exists());
		assertTrue(shownFile(account).endsWith("/" + key + ".jpg"));
	}

	private static String shownFile(Activity account) {
		BitmapDrawable head = (BitmapDrawable) ((ImageView) account.findViewById(R.id.iv_head)).getDrawable();
		// Robolectric's shadow bitmap describes its source (a resource name or a file path), which
		// tells which image is shown.
		return shadowOf(head.getBitmap()).getDescription();
	}

	/** Plays the album and the crop app: the crop app writes the 160 x 160 JPEG asked for. */
	private void pickAndCrop(Activity account) throws Exception {
		ShadowActivity shadow = shadowOf(account);
		account.findViewById(R.id.user_headimg).performClick();
		// Item 1 of the head image dialog is the one that starts the album pick, as the next
		// assert checks.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		// One step lets the main looper run the click, so the pick intent is recorded.
		driver.step();
		Intent pick = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Any media URI will do: the page only passes it on to the crop request.
		returnTo(account, pick, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadow.getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The page must ask for a 160-pixel-wide crop, which matches the image written below.
		assertEquals(160, crop.getIntExtra("outputX", 0));
		Bitmap image = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
		image.eraseColor(0xff3366cc);
		// The page names the output file; the test writes the cropped JPEG to that path itself.
		Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream f = new FileOutputStream(out.getPath())) {
			image.compress(Bitmap.CompressFormat.JPEG, 90, f);
		}
		// The crop result carries no data; the page finds the image at the output path.
		returnTo(account, crop, null);
		// The page reads the crop 100 ms later.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		driver.settle();
	}

	/** The page is paused while the other app is on top, gets its result and is resumed, as on a phone. */
	private static void returnTo(Activity page, Intent started, Intent result) {
		// Pause, then result, then resume follows the order a phone uses, where onActivityResult
		// comes before onResume.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(page);
		shadowOf(page).receiveResult(started, Activity.RESULT_OK, result);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(page);
	}
}
