package standin.backend;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import standin.backend.BackendServer.Conn;

/**
 * Stand-in for the app's backend server: binding a watch and its first set-up. Bind 20171 by the
 * watch's QR text ("SerialNo") or its 6-character code ("imsi"); the administrator's answer to a
 * join request (30011 sub_action 200; other 30011 messages are the call signalling's);
 * group notices 30031, relayed to the group's other members as 30032.
 * The watches nobody holds yet and every watch's code are in accounts.json under "bind".
 */
final class BindHandlers {
	/** RC of a bind whose QR text or code names no watch, or by a member of the watch's group. */
	static final int FAILED = AccountHandlers.FAILED;
	/** RC of a join request the administrator ignored. */
	static final int IGNORED = -156;
	/** RC 30011 carries when the administrator's app only says it got the join request. */
	static final int RECEIVED = 7777;

	/** A join request waiting for the administrator's answer. */
	private static final class Join {
		final String requester;
		final int requestSn;
		final String watch;
		final State.Group group;

		Join(String requester, int requestSn, String watch, State.Group group) {
			this.requester = requester;
			this.requestSn = requestSn;
			this.watch = watch;
			this.group = group;
		}
	}

	private final BackendServer server;
	private final State state;
	/** Watch EID to its 6-character code. */
	private final Map<String, String> codes = new LinkedHashMap<>();
	/** Join requests by the SN of the 30012 that asked the administrator. */
	private final Map<Integer, Join> joins = new HashMap<>();
	private int lastSn = 50000;

	private BindHandlers(BackendServer server) throws Exception {
		this.server = server;
		this.state = server.state();
		JSONObject bind;
		try (InputStream in = BindHandlers.class.getResourceAsStream("/standin/backend/accounts.json")) {
			JSONObject root = (JSONObject) JSONValue.parseWithException(new InputStreamReader(in, StandardCharsets.UTF_8));
			bind = (JSONObject) root.get("bind");
		}
		for (Map.Entry<String, Object> e : ((JSONObject) bind.get("codes")).entrySet()) {
			codes.put(e.getKey(), (String) e.getValue());
		}
		for (Object o : (JSONArray) bind.get("watches")) {
			JSONObject w = (JSONObject) o;
			state.watches.put((String) w.get("EID"), w);
			state.settings.put((String) w.get("EID"), new HashMap<String, String>());
		}
	}

	static void register(BackendServer server) throws Exception {
		BindHandlers h = new BindHandlers(server);
		server.register(20171, h::bind);
		server.register(30011, h::answer);
		server.register(30031, h::notice);
	}

	/**
	 * A watch nobody holds: a new group with the binder as administrator, RC 1 at once (sdt 0).
	 * A held watch: the administrator is asked (30012 sub_action 200) and the reply waits for the
	 * answer (see {@link #answer}).
	 */
	private JSONObject bind(Conn c, JSONObject req) {
		JSONObject pl = payload(req);
		String watch = findWatch((String) pl.get("SerialNo"), (String) pl.get("imsi"));
		if (watch == null) {
			return BackendServer.error(FAILED);
		}
		String me = c.eid();
		State.Group group = groupOfWatch(watch);
		if (group == null) {
			group = new State.Group(newGid());
			group.adminEid = me;
			group.users.add(me);
			group.watches.add(watch);
			state.groups.add(group);
			return BackendServer.ok(bound(watch, 0));
		}
		if (group.users.contains(me)) {
			return BackendServer.error(FAILED);
		}
		JSONObject ask = new JSONObject();
		ask.put("sub_action", 200);
		ask.put("EID", me);
		ask.put("NickName", state.users.get(me).profile.get("NickName"));
		ask.put("GID", group.gid);
		ask.put("timestamp", new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));
		int sn = ++lastSn;
		joins.put(sn, new Join(me, ((Number) req.get("SN")).intValue(), watch, group));
		server.push(group.adminEid, message(30012, sn, me, ask));
		return null;
	}

	/**
	 * The administrator's answer to a join request: RC 1 adds the requester to the group and
	 * answers its 20171 with RC 1 (sdt 1), RC 0 answers it with {@link #IGNORED}. Every other
	 * message is the call signalling's (CallHandlers.relay).
	 */
	private JSONObject answer(Conn c, JSONObject req) {
		JSONObject pl = payload(req);
		int sn = ((Number) req.get("SN")).intValue();
		Join join = joins.get(sn);
		Object rc = pl.get("RC");
		if (join != null && c.eid().equals(join.group.adminEid) && rc instanceof Number
				&& ((Number) rc).intValue() != RECEIVED) {
			joins.remove(sn);
			JSONObject reply;
			if (((Number) rc).intValue() == 1) {
				if (!join.group.users.contains(join.requester)) {
					join.group.users.add(join.requester);
				}
				reply = BackendServer.ok(bound(join.watch, 1));
			} else {
				reply = BackendServer.error(IGNORED);
			}
			reply.put("CID", 20172);
			reply.put("SN", join.requestSn);
			server.push(join.requester, reply);
			return BackendServer.ok(null);
		}
		return CallHandlers.relay(server, c, req);
	}

	/** A notice to the group TGID, sent on to its other members as 30032. */
	private JSONObject notice(Conn c, JSONObject req) {
		State.Group group = null;
		for (State.Group g : state.groups) {
			if (g.gid.equals(req.get("TGID"))) {
				group = g;
			}
		}
		if (group == null || !group.users.contains(c.eid())) {
			return BackendServer.error(FAILED);
		}
		JSONObject msg = message(30032, ((Number) req.get("SN")).intValue(), c.eid(), payload(req));
		msg.put("TGID", group.gid);
		for (String user : group.users) {
			if (!user.equals(c.eid())) {
				server.push(user, msg);
			}
		}
		return BackendServer.ok(null);
	}

	/** The watch whose QR text (ignoring case) or code is given, or null. */
	private String findWatch(String qr, String code) {
		for (JSONObject w : state.watches.values()) {
			String eid = (String) w.get("EID");
			if (qr != null && qr.equalsIgnoreCase((String) w.get("qrStr"))
					|| code != null && code.equalsIgnoreCase(codes.get(eid))) {
				return eid;
			}
		}
		return null;
	}

	private State.Group groupOfWatch(String watch) {
		for (State.Group g : state.groups) {
			if (g.watches.contains(watch)) {
				return g;
			}
		}
		return null;
	}

	private String newGid() {
		for (int n = 3001; ; n++) {
			boolean used = false;
			for (State.Group g : state.groups) {
				used |= g.gid.equals("G" + n);
			}
			if (!used) {
				return "G" + n;
			}
		}
	}

	/** PL of a successful bind: the watch and the set-up the app opens (0 watch, 1 relation). */
	private static JSONObject bound(String watch, int setupType) {
		JSONObject pl = new JSONObject();
		pl.put("EID", watch);
		pl.put("sdt", setupType);
		return pl;
	}

	private static JSONObject message(int cid, int sn, String sender, JSONObject pl) {
		JSONObject msg = new JSONObject();
		msg.put("CID", cid);
		msg.put("SN", sn);
		msg.put("SEID", sender);
		msg.put("PL", pl);
		return msg;
	}

	private static JSONObject payload(JSONObject req) {
		Object pl = req.get("PL");
		return pl instanceof JSONObject ? (JSONObject) pl : new JSONObject();
	}
}
