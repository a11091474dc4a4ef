package standin.backend;

import java.util.List;

import net.minidev.json.JSONObject;

import standin.backend.BackendServer.Conn;

/**
 * Stand-in for the app's backend server: accounts. Login (10011), session resume (70011), the
 * user's groups (20091), own profile (10061) and its edit (10051).
 */
final class AccountHandlers {
	/** RC of a failed request; the app's handlers treat it as the server's failure. */
	static final int FAILED = -12;
	static final int NO_SESSION = -14;

	private AccountHandlers() {
	}

	static void register(BackendServer server) {
		State state = server.state();
		server.register(10011, (c, req) -> login(server, c, req));
		server.register(70011, (c, req) -> {
			String eid = state.sessionEid((String) req.get("SID"));
			if (eid == null) {
				return BackendServer.error(NO_SESSION);
			}
			c.token = (String) req.get("SID");
			return BackendServer.ok(null);
		});
		server.register(20091, (c, req) -> BackendServer.ok(state.groupsOf(c.eid())));
		server.register(10061, (c, req) -> {
			State.User u = state.users.get(c.eid());
			return BackendServer.ok(new JSONObject(u.profile));
		});
		server.register(10051, (c, req) -> {
			JSONObject edits = new JSONObject(payload(req));
			edits.remove("EID");
			state.users.get(c.eid()).profile.putAll(edits);
			return BackendServer.ok(null);
		});
	}

	/**
	 * A right name and password start a new session, kept with the WeChat union id sent along; the
	 * account's older connections are told.
	 */
	private static JSONObject login(BackendServer server, Conn c, JSONObject req) {
		State state = server.state();
		JSONObject pl = payload(req);
		State.User u = state.userByName((String) pl.get("Name"));
		if (u == null || !u.password.equals(pl.get("Password"))) {
			return BackendServer.error(FAILED);
		}
		List<Conn> older = server.connectionsOf(u.eid());
		older.remove(c);
		state.dropSessions(u.eid());
		c.token = state.newSession(u.eid());
		u.unionId = (String) pl.get("Uuid");
		JSONObject kick = new JSONObject();
		kick.put("CID", 79002);
		kick.put("CP", pl.get("ads"));
		for (Conn o : older) {
			o.send(kick);
		}
		JSONObject self = new JSONObject();
		self.put("EID", u.eid());
		JSONObject reply = BackendServer.ok(self);
		reply.put("SID", c.token);
		return reply;
	}

	private static JSONObject payload(JSONObject req) {
		Object pl = req.get("PL");
		return pl instanceof JSONObject ? (JSONObject) pl : new JSONObject();
	}
}
