package com.evdevan.xunsmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's string preferences go through AesCrypto: stored encrypted, read back as written. With no
 * sleep list stored, the video call tab's sleep check uses the default the settings show.
 */
@RunWith(RobolectricTestRunner.class)
public class XunSmartAppTest {

	@Test
	public void stringPreferencesRoundTripThroughAesCrypto() {
		XunSmartApp app = (XunSmartApp) RuntimeEnvironment.getApplication();
		app.putStringPref("last_uid", "alice");
		String stored = app.getSharedPreferences("xunsmart_share", Context.MODE_PRIVATE).getString("last_uid", null);
		assertNotEquals("alice", stored);
		assertNotEquals("alice", new String(android.util.Base64.decode(stored, 0)));
		assertEquals("alice", app.getStringPref("last_uid", null));

		// Nothing stored: the default as it is (the notice marks test for it).
		assertEquals("**********", app.getStringPref("next_keyU1001G3001", "**********"));
		// A null clears the value: a forgotten token is no longer resumed.
		app.putStringPref("login_token", "abc");
		app.putStringPref("login_token", null);
		assertNull(app.getStringPref("login_token", null));
	}

	@Test
	public void sleepModeWithNoListStoredIsTheDefaultTenPmToEightAm() {
		XunSmartApp app = (XunSmartApp) RuntimeEnvironment.getApplication();
		int[] hours = {23, 7, 12};
		boolean[] asleep = {true, true, false};
		TimeZone zone = TimeZone.getDefault();
		try {
			for (int i = 0; i < hours.length; i++) {
				// The phone's clock reads hours[i]:30 in a time zone picked for it.
				ZonedDateTime utc = ZonedDateTime.now(ZoneOffset.UTC);
				int minutes = Math.floorMod(hours[i] * 60 + 30 - utc.getHour() * 60 - utc.getMinute() + 720, 1440) - 720;
				TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(minutes * 60)));
				assertEquals("at " + hours[i] + ":30", asleep[i], app.isInSleepMode("W0000000000000000000000000002001"));
			}
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
