package com.evdevan.xunsmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's string preferences go through AesCrypto: stored encoded, read back as written. */
@RunWith(RobolectricTestRunner.class)
public class XunSmartAppTest {

	@Test
	public void stringPreferencesRoundTripThroughAesCrypto() {
		XunSmartApp app = (XunSmartApp) RuntimeEnvironment.getApplication();
		app.putStringPref("last_uid", "alice");
		String stored = app.getSharedPreferences("xunsmart_share", Context.MODE_PRIVATE).getString("last_uid", null);
		assertNotEquals("alice", stored);
		assertEquals("alice", app.getStringPref("last_uid", null));

		// Nothing stored: the default as it is (the notice marks test for it).
		assertEquals("**********", app.getStringPref("next_keyU1001G3001", "**********"));
		// A null clears the value: a forgotten token is no longer resumed.
		app.putStringPref("login_token", "abc");
		app.putStringPref("login_token", null);
		assertNull(app.getStringPref("login_token", null));
	}
}
