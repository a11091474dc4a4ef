package standin.backend;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONObject;

import standin.backend.BackendServer.Conn;
import standin.watch.SimulatedWatch;

/**
 * Stand-in for the app's backend server: messages to an endpoint (30011), which carry the video
 * call's signalling. Each watch of the data is a standin.watch.SimulatedWatch. A message to a
 * watch goes to it: a call request (sub_action 116) gets its answer (RC 1, PL.tutk_result) or,
 * while it rings unanswered, no reply; a hang-up (117) ends its call; a phone's answer to the
 * watch's own call (116 with tutk_result) is handed on. A watch that is offline gets nothing and
 * the sender RC -160. A message to a user is pushed to the user's live connections as 30012. The
 * watches' own calls and hang-ups are pushed to the users of their family groups. Each call that
 * ends leaves a call-log notice (avCallLog) in the watch's groups: an answered call its talk time,
 * a watch's call nobody answered the text by which the app offers to call back.
 */
final class CallHandlers {
	static final int OFFLINE = -160;
	/** What the app looks for in a call-log notice to offer a call back (its videocall_receive_req_fail). */
	static final String NOT_ANSWERED = "video call was not answered";

	private CallHandlers() {
	}

	static void register(BackendServer server) {
		State state = server.state();
		for (JSONObject w : state.watches.values()) {
			SimulatedWatch watch = SimulatedWatch.add((String) w.get("EID"), (String) w.get("tutkUid"));
			watch.setLink(new SimulatedWatch.Link() {
				public void send(SimulatedWatch from, int sn, JSONObject pl) {
					pushToFamily(server, from.eid, sn, pl);
				}

				public void ended(SimulatedWatch from, SimulatedWatch.Call call) {
					logCall(server, from.eid, call);
				}
			});
		}
	}

	static JSONObject relay(BackendServer server, Conn c, JSONObject req) {
		JSONObject pl = req.get("PL") instanceof JSONObject ? (JSONObject) req.get("PL") : new JSONObject();
		List<?> teids = (List<?>) req.get("TEID");
		if (teids == null || teids.isEmpty()) {
			return BackendServer.error(AccountHandlers.FAILED);
		}
		String to = (String) teids.get(0);
		boolean isReply = req.containsKey("RC");
		SimulatedWatch watch = SimulatedWatch.byEid(to);
		if (watch == null) {
			JSONObject push = new JSONObject();
			push.put("CID", 30012);
			push.put("SN", req.get("SN"));
			push.put("SEID", c.eid());
			push.put("PL", pl);
			if (isReply) {
				push.put("RC", req.get("RC"));
			}
			int delivered = server.push(to, push);
			return isReply ? null : delivered > 0 ? BackendServer.ok(null) : BackendServer.error(OFFLINE);
		}
		if (!watch.online) {
			return isReply ? null : BackendServer.error(OFFLINE);
		}
		int subAction = number(pl.get("sub_action"));
		if (subAction == 116 && pl.containsKey("tutk_result")) {
			watch.onCallAnswer(number(req.get("SN")), (String) pl.get("tutk_result"));
			return null;
		}
		if (subAction == 116) {
			String result = watch.onCallRequest(number(pl.get("SN")), (String) pl.get("pwd"));
			if (result == null) {
				return null;
			}
			JSONObject answer = new JSONObject();
			answer.put("sub_action", 116);
			answer.put("tutk_result", result);
			answer.put("SEID", watch.eid);
			return BackendServer.ok(answer);
		}
		if (subAction == 117) {
			watch.onHangUp(number(pl.get("SN")));
		}
		return isReply ? null : BackendServer.ok(null);
	}

	/** The call-log notice of a call that ended, in each group of the watch; none for a phone's call that never connected. */
	private static void logCall(BackendServer server, String watchEid, SimulatedWatch.Call call) {
		String text;
		if (call.answeredAt > 0) {
			long s = (call.endedAt - call.answeredAt) / 1000;
			text = String.format("Video call %02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
		} else if (call.fromWatch) {
			text = server.state().watches.get(watchEid).get("NickName") + ": " + NOT_ANSWERED;
		} else {
			return;
		}
		List<String> gids = new ArrayList<>();
		synchronized (server.state()) {
			for (State.Group g : server.state().groups) {
				if (g.watches.contains(watchEid)) {
					gids.add(g.gid);
				}
			}
		}
		for (String gid : gids) {
			NoticeHandlers.add(server, gid, watchEid, "avCallLog", text);
		}
	}

	/** Pushes a watch's message (CID 30012, no RC) to every user of its family groups. */
	private static void pushToFamily(BackendServer server, String watchEid, int sn, JSONObject pl) {
		JSONObject push = new JSONObject();
		push.put("CID", 30012);
		push.put("SN", sn);
		push.put("PL", pl);
		List<String> users = new ArrayList<>();
		synchronized (server.state()) {
			for (State.Group g : server.state().groups) {
				if (g.watches.contains(watchEid)) {
					for (String u : g.users) {
						if (!users.contains(u)) {
							users.add(u);
						}
					}
				}
			}
		}
		for (String u : users) {
			server.push(u, push);
		}
	}

	private static int number(Object value) {
		return value instanceof Number ? ((Number) value).intValue() : -1;
	}
}
