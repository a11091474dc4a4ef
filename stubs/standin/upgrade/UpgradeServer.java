package standin.upgrade;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import standin.StandInTls;

/**
 * Stand-in for the app and firmware update server: https://upgrade.vendor.example (upgradeApp,
 * upgradeWatch, getDeviceDescription), the same on plain http for its test twin
 * http://report.vendor.example/upgradeTest/..., and the files its catalogue names under /files/.
 * It answers from the class path resource /standin/upgrade/catalogue.json, compared with what each
 * request sends.
 */
public class UpgradeServer {
	private static final String RES = "/standin/upgrade/";

	private final JSONObject catalogue;
	private final String filesUrl;
	private final HttpsServer https;
	private final HttpServer http;

	/** The app's addresses need 443 and 80; the plain port also serves the downloads. */
	public UpgradeServer(int httpsPort, int httpPort) throws Exception {
		try (InputStream in = UpgradeServer.class.getResourceAsStream(RES + "catalogue.json")) {
			catalogue = (JSONObject) JSONValue.parseWithException(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		filesUrl = "http://upgrade.vendor.example" + (httpPort == 80 ? "" : ":" + httpPort) + "/files/";
		https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("upgrade.vendor.example"), httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(StandInTls.serverContext()));
		https.createContext("/", this::serve);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("upgrade.vendor.example"), httpPort), 0);
		http.createContext("/", this::serve);
	}

	/** Its data: "apps" and "firmware" entries, which a test may change. */
	public JSONObject catalogue() {
		return catalogue;
	}

	public void start() {
		https.start();
		http.start();
	}

	public void stop() {
		https.stop(0);
		http.stop(0);
	}

	private void serve(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body;
			if (path.startsWith("/files/")) {
				body = read(UpgradeServer.class.getResourceAsStream(RES + "files/" + path.substring(7)));
			} else {
				Object req = JSONValue.parse(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8));
				JSONObject reply = answer(path.replaceFirst("^/upgradeTest", ""),
						req instanceof JSONObject ? (JSONObject) req : new JSONObject());
				body = reply == null ? null : reply.toJSONString().getBytes(StandardCharsets.UTF_8);
			}
			if (body == null) {
				ex.sendResponseHeaders(404, -1);
			} else {
				ex.sendResponseHeaders(200, body.length);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(body);
				}
			}
		} catch (Exception e) {
			System.out.println("[upgrade stand-in] " + e);
		} finally {
			ex.close();
		}
	}

	private JSONObject answer(String path, JSONObject req) {
		switch (path) {
		case "/upgradeApp":
			return app(req);
		case "/upgradeWatch":
			return watch(req);
		case "/getDeviceDescription":
			return description(req);
		default:
			return null;
		}
	}

	/** The newest app of the request's project and package above the version it sends. */
	private JSONObject app(JSONObject req) {
		JSONObject best = null;
		for (Object o : (JSONArray) catalogue.get("apps")) {
			JSONObject a = (JSONObject) o;
			if (a.get("project").equals(req.get("project")) && a.get("packageName").equals(req.get("packageName"))
					&& number(a, "versionCode") > number(req, "versionCode")
					&& (best == null || number(a, "versionCode") > number(best, "versionCode"))) {
				best = a;
			}
		}
		if (best == null) {
			return rc(-1);
		}
		JSONObject reply = rc(1);
		for (String k : new String[] { "versionCode", "versionName", "description", "force", "md5", "size" }) {
			reply.put(k, best.get(k));
		}
		reply.put("downloadUrl", filesUrl + best.get("file"));
		return reply;
	}

	/**
	 * The firmware package made for the version the watch runs (its oldver); else the newest one
	 * above it, whose oldver then tells the app it does not apply.
	 */
	private JSONObject watch(JSONObject req) {
		String cur = String.valueOf(req.get("versionName"));
		JSONObject match = null, newest = null;
		for (Object o : (JSONArray) catalogue.get("firmware")) {
			JSONObject f = (JSONObject) o;
			String ver = (String) f.get("ver");
			if (!f.get("project").equals(req.get("project")) || f.get("file") == null || ver.compareTo(cur) <= 0) {
				continue;
			}
			if (cur.equals(f.get("oldver"))) {
				match = f;
			}
			if (newest == null || ver.compareTo((String) newest.get("ver")) > 0) {
				newest = f;
			}
		}
		JSONObject f = match != null ? match : newest;
		if (f == null) {
			return rc(-1);
		}
		JSONObject reply = rc(1);
		for (String k : new String[] { "ver", "oldver", "description", "md5" }) {
			reply.put(k, f.get(k));
		}
		reply.put("downloadUrl", filesUrl + f.get("file"));
		return reply;
	}

	/** What the version the watch runs brings. */
	private JSONObject description(JSONObject req) {
		for (Object o : (JSONArray) catalogue.get("firmware")) {
			JSONObject f = (JSONObject) o;
			if (f.get("project").equals(req.get("project")) && f.get("ver").equals(req.get("versionName"))) {
				JSONObject reply = rc(1);
				reply.put("description", f.get("description"));
				return reply;
			}
		}
		return rc(-1);
	}

	private static JSONObject rc(int rc) {
		JSONObject reply = new JSONObject();
		reply.put("rc", rc);
		return reply;
	}

	private static long number(JSONObject o, String key) {
		Object v = o.get(key);
		return v instanceof Number ? ((Number) v).longValue() : Long.MIN_VALUE;
	}

	private static byte[] read(InputStream in) throws Exception {
		if (in == null) {
			return null;
		}
		try (InputStream i = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = i.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		}
	}
}
