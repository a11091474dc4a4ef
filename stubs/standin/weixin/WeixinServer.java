package standin.weixin;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import net.minidev.json.JSONObject;

import standin.StandInTls;

/**
 * Stand-in for WeChat's sign-in service, only its exchange of a login code for a token
 * (https://api.weixin.qq.com/sns/oauth2/access_token?appid=..&secret=..&code=..&grant_type=authorization_code).
 * It knows no WeChat users: the ids it answers are made from the code, and a request without a code
 * gets WeChat's error reply.
 */
public class WeixinServer {
	private final HttpsServer https;

	public WeixinServer(int port) throws Exception {
		https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("api.weixin.qq.com"), port), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(StandInTls.serverContext()));
		https.createContext("/sns/oauth2/access_token", this::token);
	}

	public void start() {
		https.start();
	}

	public void stop() {
		https.stop(0);
	}

	private void token(HttpExchange ex) {
		try {
			Map<String, String> query = new HashMap<String, String>();
			String raw = ex.getRequestURI().getRawQuery();
			for (String pair : (raw == null ? "" : raw).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
			String code = query.get("code");
			JSONObject reply = new JSONObject();
			// Appid and secret are never checked, unlike WeChat, which rejects a wrong pair; a
			// code here also works any number of times, unlike WeChat's single-use codes.
			if (code == null || code.isEmpty() || !"authorization_code".equals(query.get("grant_type"))) {
				reply.put("errcode", 40029);
				reply.put("errmsg", "invalid code");
			} else {
				reply.put("access_token", "token-" + code);
				reply.put("expires_in", 7200);
				reply.put("refresh_token", "refresh-" + code);
				reply.put("openid", "open-" + code);
				reply.put("scope", "snsapi_userinfo");
				reply.put("unionid", "union-" + code);
			}
			byte[] body = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		} catch (Exception e) {
			System.out.println("[weixin stand-in] " + e);
		} finally {
			ex.close();
		}
	}
}
