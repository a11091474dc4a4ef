package standin.backend;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONObject;

/**
 * Stand-in for the app's backend server: the "me" screens. Feedback (90011) is kept per user;
 * a head image upload (40111) is kept under the key the app sends, GP/<eid>/HEAD/, for the user
 * or for a watch of one of the user's groups. The app then records the new head key in the
 * owner's Custom (10051 for the user, 10251 for a watch).
 */
final class MeHandlers {
	/** The texts each user sent as feedback, oldest first. */
	final Map<String, List<String>> feedback = new HashMap<>();
	/** Head images by their key (GP/<eid>/HEAD/): the JPEG bytes. */
	final Map<String, byte[]> headImages = new HashMap<>();

	private MeHandlers() {
	}

	static MeHandlers register(BackendServer server) {
		MeHandlers me = new MeHandlers();
		State state = server.state();
		server.register(90011, (c, req) -> {
			Object text = payload(req).get("Name");
			if (!(text instanceof String) || ((String) text).trim().isEmpty()) {
				return BackendServer.error(AccountHandlers.FAILED);
			}
			me.feedback.computeIfAbsent(c.eid(), k -> new ArrayList<>()).add((String) text);
			return BackendServer.ok(null);
		});
		server.register(40111, (c, req) -> {
			JSONObject pl = payload(req);
			if (pl.size() != 1) {
				return BackendServer.error(AccountHandlers.FAILED);
			}
			String key = pl.keySet().iterator().next();
			Object image = pl.get(key);
			if (!key.startsWith("GP/") || !key.endsWith("/HEAD/") || !(image instanceof JSONObject)) {
				return BackendServer.error(AccountHandlers.FAILED);
			}
			String owner = key.substring(3, key.length() - "/HEAD/".length());
			if (!owner.equals(c.eid()) && !isWatchOf(state, c.eid(), owner)) {
				return BackendServer.error(AccountHandlers.FAILED);
			}
			byte[] bytes;
			try {
				bytes = Base64.getDecoder().decode((String) ((JSONObject) image).get("head_image_date"));
			} catch (RuntimeException e) {
				return BackendServer.error(AccountHandlers.FAILED);
			}
			if (bytes.length == 0) {
				return BackendServer.error(AccountHandlers.FAILED);
			}
			me.headImages.put(key, bytes);
			return BackendServer.ok(null);
		});
		return me;
	}

	private static boolean isWatchOf(State state, String user, String watch) {
		for (State.Group g : state.groups) {
			if (g.users.contains(user) && g.watches.contains(watch)) {
				return true;
			}
		}
		return false;
	}

	private static JSONObject payload(JSONObject req) {
		Object pl = req.get("PL");
		return pl instanceof JSONObject ? (JSONObject) pl : new JSONObject();
	}
}
