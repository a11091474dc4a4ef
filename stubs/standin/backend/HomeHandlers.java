package standin.backend;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * Stand-in for the app's backend server: keys read by EID (60051 → 60052), the home screen's (ad
 * switches, battery level) and the device screens' (protect_eye, SleepList, ... as 60031 stored
 * them). Each user and each watch has its own store of keys (State.settings; a watch's starts from
 * its "settings" in accounts.json). The global ad switches (GLOBAL:...) that a store does not hold
 * come from home.json. Values are strings, as the app casts them; keys with no value are left out.
 */
final class HomeHandlers {
	private HomeHandlers() {
	}

	static void register(BackendServer server) {
		final State state = server.state();
		final Map<String, String> global = load("/standin/backend/home.json");
		server.register(60051, (c, req) -> {
			Object pl = req.get("PL");
			JSONObject query = pl instanceof JSONObject ? (JSONObject) pl : new JSONObject();
			String eid = (String) query.get("EID");
			Object keys = query.get("Keys");
			if (eid == null || !(keys instanceof JSONArray) || !canRead(state, c.eid(), eid)) {
				return BackendServer.error(AccountHandlers.FAILED);
			}
			Map<String, String> store = state.settings.computeIfAbsent(eid, k -> new HashMap<>());
			JSONObject values = new JSONObject();
			for (Object key : (JSONArray) keys) {
				String value = store.get(key);
				if (value == null && String.valueOf(key).startsWith("GLOBAL:")) {
					value = global.get(key);
				}
				if (value != null) {
					values.put((String) key, value);
				}
			}
			return BackendServer.ok(values);
		});
	}

	/** A user reads its own keys and those of the watches in its groups. */
	private static boolean canRead(State state, String user, String eid) {
		if (eid.equals(user)) {
			return true;
		}
		for (State.Group g : state.groups) {
			if (g.users.contains(user) && g.watches.contains(eid)) {
				return true;
			}
		}
		return false;
	}

	private static Map<String, String> load(String resource) {
		Map<String, String> values = new HashMap<>();
		try (InputStream in = HomeHandlers.class.getResourceAsStream(resource)) {
			JSONObject root = (JSONObject) JSONValue.parseWithException(new InputStreamReader(in, StandardCharsets.UTF_8));
			root.forEach((k, v) -> values.put(k, String.valueOf(v)));
		} catch (Exception e) {
			throw new IllegalStateException("cannot read " + resource, e);
		}
		return values;
	}
}
