package standin.backend;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * Stand-in for the app's backend server: its data. Accounts, family groups and watches come from
 * the class path resource /standin/backend/accounts.json; sessions and edits live in memory.
 * Profiles and watches are held as the JSON the app reads (Custom as JSON text).
 */
public final class State {
	public static final long SESSION_MILLIS = 7L * 24 * 3600 * 1000;

	/** An account: its password and the profile fields the app reads (EID, Name, NickName, ...). */
	public static final class User {
		public final String password;
		public final JSONObject profile;
		/** The WeChat union id sent with the last login, if any. */
		public String unionId;

		User(String password, JSONObject profile) {
			this.password = password;
			this.profile = profile;
		}

		public String eid() {
			return (String) profile.get("EID");
		}
	}

	/** A family group: one or more watches and the users who share them. */
	public static final class Group {
		public final String gid;
		public String adminEid;
		public final List<String> users = new ArrayList<>();
		public final List<String> watches = new ArrayList<>();

		Group(String gid) {
			this.gid = gid;
		}
	}

	private static final class Session {
		final String eid;
		long expires;

		Session(String eid, long expires) {
			this.eid = eid;
			this.expires = expires;
		}
	}

	public final Map<String, User> users = new LinkedHashMap<>();
	public final Map<String, JSONObject> watches = new LinkedHashMap<>();
	public final Map<String, Map<String, String>> settings = new HashMap<>();
	public final List<Group> groups = new ArrayList<>();
	private final Map<String, Session> sessions = new HashMap<>();

	public static State load(String resource) throws Exception {
		State s = new State();
		JSONObject root;
		try (InputStream in = State.class.getResourceAsStream(resource)) {
			root = (JSONObject) JSONValue.parseWithException(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		for (Object o : (JSONArray) root.get("users")) {
			JSONObject u = (JSONObject) o;
			String password = (String) u.remove("Password");
			customAsText(u);
			s.users.put((String) u.get("EID"), new User(password, u));
		}
		for (Object o : (JSONArray) root.get("watches")) {
			JSONObject w = (JSONObject) o;
			Map<String, String> keys = new HashMap<>();
			JSONObject given = (JSONObject) w.remove("settings");
			if (given != null) {
				given.forEach((k, v) -> keys.put(k, String.valueOf(v)));
			}
			customAsText(w);
			s.watches.put((String) w.get("EID"), w);
			s.settings.put((String) w.get("EID"), keys);
		}
		for (Object o : (JSONArray) root.get("groups")) {
			JSONObject g = (JSONObject) o;
			Group group = new Group((String) g.get("GID"));
			group.adminEid = (String) g.get("AdminEid");
			for (Object e : (JSONArray) g.get("users")) {
				group.users.add((String) e);
			}
			for (Object e : (JSONArray) g.get("watches")) {
				group.watches.add((String) e);
			}
			s.groups.add(group);
		}
		return s;
	}

	/** The data file writes Custom as an object; the app reads it as text, relation text inside. */
	private static void customAsText(JSONObject record) {
		Object custom = record.get("Custom");
		if (custom instanceof JSONObject) {
			JSONObject c = (JSONObject) custom;
			Object relation = c.get("custom_relation");
			if (relation instanceof JSONObject) {
				c.put("custom_relation", ((JSONObject) relation).toJSONString());
			}
			record.put("Custom", c.toJSONString());
		}
	}

	public User userByName(String name) {
		for (User u : users.values()) {
			if (u.profile.get("Name").equals(name)) {
				return u;
			}
		}
		return null;
	}

	/** Starts a session for the user and returns its token. */
	public String newSession(String eid) {
		String token = UUID.randomUUID().toString().replace("-", "");
		sessions.put(token, new Session(eid, System.currentTimeMillis() + SESSION_MILLIS));
		return token;
	}

	/** The user EID of a live session, or null when the token is unknown or expired. */
	public String sessionEid(String token) {
		Session s = token == null ? null : sessions.get(token);
		return s != null && s.expires > System.currentTimeMillis() ? s.eid : null;
	}

	public void dropSessions(String eid) {
		sessions.values().removeIf(s -> s.eid.equals(eid));
	}

	public void expireSessions(String eid) {
		for (Session s : sessions.values()) {
			if (s.eid.equals(eid)) {
				s.expires = System.currentTimeMillis() - 1;
			}
		}
	}

	/** The user's groups as the app's group list reads them: GID, AdminEid, Endpoints. */
	public JSONArray groupsOf(String eid) {
		JSONArray list = new JSONArray();
		for (Group g : groups) {
			if (!g.users.contains(eid)) {
				continue;
			}
			JSONArray endpoints = new JSONArray();
			for (String u : g.users) {
				JSONObject e = new JSONObject(users.get(u).profile);
				e.put("Type", 100);
				endpoints.add(e);
			}
			for (String w : g.watches) {
				endpoints.add(new JSONObject(watches.get(w)));
			}
			JSONObject group = new JSONObject();
			group.put("GID", g.gid);
			group.put("AdminEid", g.adminEid);
			group.put("Endpoints", endpoints);
			list.add(group);
		}
		return list;
	}
}
