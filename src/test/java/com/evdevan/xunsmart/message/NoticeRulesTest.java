package com.evdevan.xunsmart.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evdevan.xunsmart.bean.NoticeMsgData;
import com.evdevan.xunsmart.utils.DateUtils;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** The rules the notices' range and rows rest on. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NoticeRulesTest {

	/** The range's keys: 17 nines minus the GMT time, so newer is smaller, and back again. */
	@Test
	public void reversedKeysRunNewestFirstAndBack() {
		String key = DateUtils.reversedKeyFromString("20240601120000000");
		assertEquals("79759398879999999", key);
		assertTrue(DateUtils.reversedKeyFromString("20240601120000001").compareTo(key) < 0);
		assertEquals("20240601120000000", DateUtils.reversedKeyChecked(key));
		assertNull(DateUtils.reversedKeyChecked("7975939887"));
		// The marks step one millisecond past a notice (refresh) or before it (load more).
		assertEquals("20250101000000000", DateUtils.nextTimestamp("20241231235959999"));
		assertEquals("20241231235959999", DateUtils.previousTimestamp("20250101000000000"));
		// A mark not yet set stands for now.
		String before = DateUtils.formatNowGmt();
		String now = DateUtils.reversedKeyChecked(DateUtils.reversedKeyFromString("**********"));
		assertTrue(now.compareTo(before) >= 0 && now.compareTo(DateUtils.formatNowGmt()) <= 0);
	}

	/** A notice's type name gives the code its row is drawn by; its Key the group and the time. */
	@Test
	public void typeNamesKeysAndContent() {
		String[] names = {"video", "photo", "sing", "deviceRemind", "groupBody", "avCallLog", "apktimer", "weather"};
		JSONObject joined = new JSONObject();
		joined.put("NickName", "Bob");
		joined.put("Type", "1");
		for (int i = 0; i < names.length; i++) {
			JSONObject json = new JSONObject();
			json.put("Type", names[i]);
			json.put("EID", "W0000000000000000000000000002001");
			json.put("Key", "GP/G3001/MSG/79759398879999999");
			json.put("Content", i == 4 ? joined : "text " + i);
			NoticeMsgData n = NoticeMsgData.fromJson(new NoticeMsgData(), json);
			// An unknown type keeps code 0 and no content.
			assertEquals(names[i], i < 7 ? i + 1 : 0, n.getTypeCode());
			assertEquals(i == 4 ? joined : i < 7 ? "text " + i : "", i == 4 ? JSONValue.parse(n.getContent()) : n.getContent());
			assertEquals("G3001", n.getDeviceId());
			assertEquals("W0000000000000000000000000002001", n.getEid());
			assertEquals("20240601120000000", n.getDate());
		}
	}
}
