package standin.backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.WeakHashMap;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import standin.backend.BackendServer.Conn;

/**
 * Stand-in for the app's backend server: group notices. Each group's notices are held by key,
 * 99999999999999999 minus the GMT time yyyyMMddHHmmssSSS, so ascending keys run newest first.
 * Served: the notices tab's range (40211), the server time that seeds the app's notice marks
 * (70021), and the offline notices NetService fetches, their count (40141) and their pages
 * (40121). Other handlers make notices with add(), which also pushes them to the group's users
 * (30012, sub_action 102).
 */
public final class NoticeHandlers {
	/** The notice types by the name the range names them; the pushes and pages name them by position + 1. */
	static final List<String> TYPES = Arrays.asList("video", "photo", "sing", "deviceRemind", "groupBody",
			"avCallLog", "apktimer");
	/** A range counting more notices than this is answered with the count -1. */
	static final int MANY = 200;

	/** One notice: who made it, its type name and its content (text; JSON for groupBody and apktimer). */
	static final class Notice {
		final String eid;
		final String type;
		final Object content;

		Notice(String eid, String type, Object content) {
			this.eid = eid;
			this.type = type;
			this.content = content;
		}
	}

	private static final Map<BackendServer, NoticeHandlers> BY_SERVER = Collections.synchronizedMap(new WeakHashMap<>());

	private final BackendServer server;
	/** Each group's notices by key. */
	private final Map<String, TreeMap<String, Notice>> notices = new HashMap<>();

	private NoticeHandlers(BackendServer server) {
		this.server = server;
	}

	static void register(BackendServer server) {
		NoticeHandlers h = new NoticeHandlers(server);
		BY_SERVER.put(server, h);
		server.register(40211, h::range);
		server.register(70021, (c, req) -> {
			JSONObject pl = new JSONObject();
			pl.put("GMT", gmt(System.currentTimeMillis()));
			return BackendServer.ok(pl);
		});
		server.register(40141, h::count);
		server.register(40121, h::page);
	}

	/** Makes a notice of the group now and pushes it; returns its key (GP/gid/MSG/digits). */
	public static String add(BackendServer server, String gid, String eid, String type, Object content) {
		return add(server, gid, eid, type, content, System.currentTimeMillis());
	}

	/**
	 * Makes a notice of the group at the given time (a later millisecond when that one is taken)
	 * and pushes it to the group's connected users; returns its key (GP/gid/MSG/digits). The
	 * content is what the app reads for the type: for photo and video the file's preview key
	 * EP/eid/ALBUM/PREVIEW/name; for sing the JSON text {"PreViewUrl","ResourceUrl"}; for
	 * groupBody a JSONObject {"NickName","Type":"1|2|4"}; for apktimer a JSONArray of
	 * {"text","timestamp"}; else text.
	 */
	public static String add(BackendServer server, String gid, String eid, String type, Object content, long millis) {
		if (!TYPES.contains(type)) {
			throw new IllegalArgumentException("no notice type " + type);
		}
		NoticeHandlers h = BY_SERVER.get(server);
		State.Group group;
		String key;
		synchronized (server.state()) {
			group = h.group(gid);
			TreeMap<String, Notice> held = h.notices.computeIfAbsent(gid, g -> new TreeMap<>());
			while (held.containsKey(key = reversed(gmt(millis)))) {
				millis++;
			}
			held.put(key, new Notice(eid, type, content));
		}
		JSONObject value = new JSONObject();
		value.put("EID", eid);
		value.put("Type", TYPES.indexOf(type) + 1);
		value.put("Content", content);
		JSONObject pl = new JSONObject();
		pl.put("sub_action", 102);
		pl.put("Key", "GP/" + gid + "/MSG/" + key);
		pl.put("Value", value);
		JSONObject push = new JSONObject();
		push.put("CID", 30012);
		push.put("PL", pl);
		for (String user : group.users) {
			server.push(user, push);
		}
		return "GP/" + gid + "/MSG/" + key;
	}

	/**
	 * 40211: the group's notices from KeyBegin to KeyEnd (both in), at most Size of them, those
	 * nearest KeyBegin (the newest), listed oldest first. markKey: just past the group's newest
	 * notice.
	 */
	private JSONObject range(Conn c, JSONObject req) {
		JSONObject pl = payload(req);
		String gid = (String) pl.get("GID");
		if (!isMember(c, gid)) {
			return BackendServer.error(AccountHandlers.FAILED);
		}
		TreeMap<String, Notice> held = held(gid);
		List<JSONObject> list = new ArrayList<>();
		for (Map.Entry<String, Notice> e : inRange(held, digits(pl.get("KeyBegin")), digits(pl.get("KeyEnd"))).entrySet()) {
			if (list.size() == ((Number) pl.get("Size")).intValue()) {
				break;
			}
			Notice n = e.getValue();
			if (!"all".equals(pl.get("Type")) && !n.type.equals(pl.get("Type"))) {
				continue;
			}
			JSONObject item = new JSONObject();
			item.put("Key", "GP/" + gid + "/MSG/" + e.getKey());
			item.put("EID", n.eid);
			item.put("Type", n.type);
			item.put("Content", n.content);
			list.add(item);
		}
		Collections.reverse(list);
		JSONArray listed = new JSONArray();
		listed.addAll(list);
		JSONObject reply = new JSONObject();
		reply.put("List", listed);
		reply.put("markKey", held.isEmpty() ? "" : "GP/" + gid + "/MSG/" + reversed(nextGmt(reversed(held.firstKey()))));
		return BackendServer.ok(reply);
	}

	/** 40141: how many notices lie from KeyBegin to KeyEnd (both in); -1 for more than MANY. */
	private JSONObject count(Conn c, JSONObject req) {
		JSONObject pl = payload(req);
		String gid = groupOf((String) pl.get("KeyBegin"));
		if (!isMember(c, gid)) {
			return BackendServer.error(AccountHandlers.FAILED);
		}
		int size = inRange(held(gid), digits(pl.get("KeyBegin")), digits(pl.get("KeyEnd"))).size();
		JSONObject reply = new JSONObject();
		reply.put("Size", size > MANY ? -1 : size);
		return BackendServer.ok(reply);
	}

	/** 40121: Size notices from Key on, newest first; each Key is the bare digits, Type the type's number. */
	private JSONObject page(Conn c, JSONObject req) {
		JSONObject pl = payload(req);
		String gid = groupOf((String) pl.get("Key"));
		if (!isMember(c, gid)) {
			return BackendServer.error(AccountHandlers.FAILED);
		}
		JSONArray list = new JSONArray();
		for (Map.Entry<String, Notice> e : held(gid).tailMap(digits(pl.get("Key")), true).entrySet()) {
			if (list.size() == ((Number) pl.get("Size")).intValue()) {
				break;
			}
			JSONObject item = new JSONObject();
			item.put("Key", e.getKey());
			item.put("EID", e.getValue().eid);
			item.put("Type", TYPES.indexOf(e.getValue().type) + 1);
			item.put("Content", e.getValue().content);
			list.add(item);
		}
		JSONObject reply = new JSONObject();
		reply.put("List", list);
		return BackendServer.ok(reply);
	}

	private TreeMap<String, Notice> held(String gid) {
		TreeMap<String, Notice> held = notices.get(gid);
		return held == null ? new TreeMap<>() : held;
	}

	private static NavigableMap<String, Notice> inRange(TreeMap<String, Notice> held, String begin, String end) {
		return begin.compareTo(end) > 0 ? new TreeMap<>() : held.subMap(begin, true, end, true);
	}

	private State.Group group(String gid) {
		for (State.Group g : server.state().groups) {
			if (g.gid.equals(gid)) {
				return g;
			}
		}
		throw new IllegalArgumentException("no group " + gid);
	}

	private boolean isMember(Conn c, String gid) {
		for (State.Group g : server.state().groups) {
			if (g.gid.equals(gid) && g.users.contains(c.eid())) {
				return true;
			}
		}
		return false;
	}

	/** The GID of a key GP/gid/MSG/digits. */
	private static String groupOf(String key) {
		return key.split("/")[1];
	}

	/** The digits of a key GP/gid/MSG/digits. */
	private static String digits(Object key) {
		String k = (String) key;
		return k.substring(k.lastIndexOf('/') + 1);
	}

	static String gmt(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(millis));
	}

	/** One millisecond after the GMT time yyyyMMddHHmmssSSS. */
	private static String nextGmt(String time) {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			return gmt(f.parse(time).getTime() + 1);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** 99999999999999999 minus the 17 digits; the same both ways. */
	static String reversed(String digits) {
		return String.format("%017d", 99999999999999999L - Long.parseLong(digits));
	}

	private static JSONObject payload(JSONObject req) {
		Object pl = req.get("PL");
		return pl instanceof JSONObject ? (JSONObject) pl : new JSONObject();
	}
}
