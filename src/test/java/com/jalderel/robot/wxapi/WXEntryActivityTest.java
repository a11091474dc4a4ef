package com.jalderel.robot.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.a.a;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * WeChat's callback screen, handed the WeChat app's requests' answers as the WeChat app hands them
 * (its login from the welcome screen: WelcomeActivityTest).
 */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
	private static final String RESULT = "com.jalderel.robot.action.wexin.login.result";
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ShareState.getInstance().setSharing(false);
	}

	@Test
	public void deniedLoginAndShareAnswersEndTheScreen() {
		SendAuth.Resp denied = new SendAuth.Resp();
		denied.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
		answer(denied);
		assertEquals(1, results().size());
		assertEquals("fail", results().get(0).getStringExtra("result"));
		assertNull(ShadowToast.getLatestToast());

		// A share's answer is no auth answer: shared, or cancelled (said only while a share is on).
		SendMessageToWX.Resp shared = new SendMessageToWX.Resp();
		shared.errCode = BaseResp.ErrCode.ERR_OK;
		answer(shared);
		assertEquals("\u5206\u4eab\u6210\u529f", ShadowToast.getTextOfLatestToast());

		SendMessageToWX.Resp cancelled = new SendMessageToWX.Resp();
		cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
		ShadowToast.reset();
		answer(cancelled);
		assertNull(ShadowToast.getLatestToast());
		ShareState.getInstance().setSharing(true);
		answer(cancelled);
		assertEquals("\u53d6\u6d88\u5206\u4eab", ShadowToast.getTextOfLatestToast());
	}

	/** WeChat starts the screen with its answer; the screen ends itself. */
	private void answer(BaseResp resp) {
		ActivityController<WXEntryActivity> entry = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(app, resp)).setup();
		assertTrue(entry.get().isFinishing());
		entry.destroy();
	}

	/** The intent the WeChat app sends back: the answer's fields, signed with the SDK's own checksum. */
	public static Intent fromWeChat(Context app, BaseResp resp) {
		Bundle fields = new Bundle();
		resp.toBundle(fields);
		String content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
		int version = 638058496;
		return new Intent(app, WXEntryActivity.class).putExtras(fields)
				.putExtra("wx_token_key", "com.tencent.mm.openapi.token")
				.putExtra("_mmessage_content", content)
				.putExtra("_mmessage_sdkVersion", version)
				.putExtra("_mmessage_appPackage", "com.tencent.mm")
				.putExtra("_mmessage_checksum", a.a(content, version, "com.tencent.mm"));
	}

	private List<Intent> results() {
		List<Intent> list = new ArrayList<Intent>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (RESULT.equals(i.getAction())) {
				list.add(i);
			}
		}
		return list;
	}
}
