package com.evdevan.xunsmart.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evdevan.xunsmart.AppDriver;
import com.evdevan.xunsmart.XunSmartApp;
import com.evdevan.xunsmart.bean.NetworkRequest;
import com.evdevan.xunsmart.callback.JsonCallback;
import com.evdevan.xunsmart.utils.ProtocolMessage;

import net.minidev.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The request engine answers a request it can't send, or that gets no reply in time, itself:
 * -203 not logged in, -201 no network, -200 timed out (counted down by the 20 s loop alarm),
 * -202 the connection is down.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NetServiceRequestTest {
	private AppDriver driver;
	private XunSmartApp app;

	@Test
	public void requestsThatCannotGoOrGetNoReplyAreAnsweredWithTheirErrorCodes() throws Exception {
		driver = new AppDriver();
		try {
			app = driver.start();
			NetService net = app.getNetService();
			assertEquals(-203, (int) rcOf(send(true)));

			ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo network = cm.getActiveNetworkInfo();
			shadowOf(cm).setActiveNetworkInfo(null);
			assertEquals(-201, (int) rcOf(send(true)));
			shadowOf(cm).setActiveNetworkInfo(network);

			// The server is busy: no reply comes while it is held.
			synchronized (driver.server.state()) {
				Integer[] rc = send(false);
				loopAlarm();
				assertNull("10 s of the 30 s are left", rc[0]);
				loopAlarm();
				assertEquals(-200, (int) rc[0]);
			}

			driver.server.stop(1000);
			driver.waitFor(() -> !net.isSocketReady());
			assertEquals(-202, (int) rcOf(send(true)));
		} finally {
			driver.stop();
		}
	}

	/** Sends a group query (20091); the returned cell gets the RC of its reply. */
	private Integer[] send(boolean needsAuth) throws InterruptedException {
		final Integer[] rc = new Integer[1];
		NetworkRequest request = new NetworkRequest();
		request.setCallback(new JsonCallback() {
			@Override
			public void onResult(JSONObject reqMsg, JSONObject respMsg) {
				rc[0] = ProtocolMessage.getRc(respMsg);
			}
		});
		request.setBody(app.buildRequest(20091, null));
		if (needsAuth) {
			app.getNetService().sendRequest(request);
		} else {
			app.getNetService().sendRequestWithoutAuth(request);
		}
		driver.step();
		return rc;
	}

	private Integer rcOf(Integer[] rc) throws InterruptedException {
		driver.waitFor(() -> rc[0] != null);
		return rc[0];
	}

	private void loopAlarm() throws InterruptedException {
		app.sendBroadcast(new Intent("com.jalderel.robot.loopalarm"));
		driver.step();
	}
}
