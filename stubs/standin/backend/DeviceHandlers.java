package standin.backend;

import java.util.HashMap;
import java.util.Map;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * Stand-in for the app's backend server: one watch's settings and its family group. Watch info
 * (10261) and its edit (10251), watch keys read (60021; values as strings) and
 * written (60031), a member removed or the group left or disbanded (20061), the admin rights handed
 * on (20031).
 */
final class DeviceHandlers {
	/** sub_action of 20061: the admin unbinds the watch, which ends the group. */
	static final int DISBAND = 220;

	private DeviceHandlers() {
	}

	static void register(BackendServer server) {
		State state = server.state();
		server.register(10261, (c, req) -> {
			String watch = (String) payload(req).get("EID");
			if (groupOf(state, c.eid(), watch) == null) {
				return BackendServer.error(AccountHandlers.FAILED);
			}
			return BackendServer.ok(new JSONObject(state.watches.get(watch)));
		});
		server.register(10251, (c, req) -> {
			JSONObject edits = new JSONObject(payload(req));
			String watch = (String) edits.remove("EID");
			State.Group g = groupOf(state, c.eid(), watch);
			if (g == null || !c.eid().equals(g.adminEid)) {
				return BackendServer.error(AccountHandlers.FAILED);
			}
			state.watches.get(watch).putAll(edits);
			return BackendServer.ok(null);
		});
		server.register(60021, (c, req) -> {
			JSONObject pl = payload(req);
			return readKeys(state, c.eid(), (String) pl.get("EID"), new JSONArray().appendElement(pl.get("Key")));
		});
		server.register(60031, (c, req) -> {
			JSONObject values = new JSONObject(payload(req));
			String watch = (String) values.remove("TEID");
			String gid = (String) values.remove("TGID");
			values.remove("settype");
			values.remove("SMS");
			State.Group g = groupOf(state, c.eid(), watch);
			if (g == null || !g.gid.equals(gid)) {
				return BackendServer.error(AccountHandlers.FAILED);
			}
			Map<String, String> keys = state.settings.get(watch);
			values.forEach((k, v) -> keys.put(k, String.valueOf(v)));
			return BackendServer.ok(null);
		});
		server.register(20061, (c, req) -> {
			JSONObject pl = payload(req);
			State.Group g = group(state, (String) pl.get("GID"));
			String me = c.eid();
			if (g == null || !g.users.contains(me)) {
				return BackendServer.error(AccountHandlers.FAILED);
			}
			boolean admin = me.equals(g.adminEid);
			if (((Number) pl.get("sub_action")).intValue() == DISBAND) {
				if (!admin) {
					return BackendServer.error(AccountHandlers.FAILED);
				}
				state.groups.remove(g);
				return BackendServer.ok(null);
			}
			String member = (String) pl.get("EID");
			// A member leaves by naming itself; only the admin removes someone else, and the admin
			// does not leave its own group this way.
			if (!g.users.contains(member) || admin == me.equals(member)) {
				return BackendServer.error(AccountHandlers.FAILED);
			}
			g.users.remove(member);
			return BackendServer.ok(null);
		});
		server.register(20031, (c, req) -> {
			JSONObject pl = payload(req);
			State.Group g = group(state, (String) pl.get("GID"));
			String to = (String) pl.get("AdminEid");
			if (g == null || !c.eid().equals(g.adminEid) || !g.users.contains(to)) {
				return BackendServer.error(AccountHandlers.FAILED);
			}
			g.adminEid = to;
			JSONObject reply = new JSONObject();
			reply.put("GID", g.gid);
			reply.put("AdminEid", to);
			return BackendServer.ok(reply);
		});
	}

	/**
	 * The stored values of the asked keys that are set, as strings; a key never set is left out. The
	 * keys are a watch's of the user's group, or the user's own.
	 */
	private static JSONObject readKeys(State state, String user, String eid, JSONArray keys) {
		if (!user.equals(eid) && groupOf(state, user, eid) == null) {
			return BackendServer.error(AccountHandlers.FAILED);
		}
		Map<String, String> stored = state.settings.getOrDefault(eid, new HashMap<>());
		JSONObject values = new JSONObject();
		for (Object k : keys) {
			if (stored.containsKey(k)) {
				values.put((String) k, stored.get(k));
			}
		}
		return BackendServer.ok(values);
	}

	/** The group holding both the user and the watch, or null. */
	private static State.Group groupOf(State state, String user, String watch) {
		for (State.Group g : state.groups) {
			if (g.users.contains(user) && g.watches.contains(watch)) {
				return g;
			}
		}
		return null;
	}

	private static State.Group group(State state, String gid) {
		for (State.Group g : state.groups) {
			if (g.gid.equals(gid)) {
				return g;
			}
		}
		return null;
	}

	private static JSONObject payload(JSONObject req) {
		Object pl = req.get("PL");
		return pl instanceof JSONObject ? (JSONObject) pl : new JSONObject();
	}
}
