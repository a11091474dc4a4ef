package standin.karaoke;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import standin.StandInTls;

/**
 * Stand-in for the singing album's server, https://karaoke.example/karaoke/...: a watch's songs
 * (userOpusList, a page of `count` songs, `offset` counting pages from 1), deleting them
 * (batchDeleteOpus), their covers and their share pages. The songs come from
 * /standin/karaoke/songs.json (every field a string, as the app reads them); deletes last as long
 * as the server runs.
 */
public class KaraokeServer {
	private final HttpsServer server;
	/** Each watch's songs, by watch EID, in the order the album lists them. */
	private final Map<String, List<JSONObject>> songs = new LinkedHashMap<>();

	public KaraokeServer(int port) throws Exception {
		try (InputStream in = KaraokeServer.class.getResourceAsStream("/standin/karaoke/songs.json")) {
			JSONObject all = (JSONObject) JSONValue.parseWithException(new InputStreamReader(in, StandardCharsets.UTF_8));
			for (Map.Entry<String, Object> e : all.entrySet()) {
				List<JSONObject> list = new ArrayList<>();
				for (Object o : (JSONArray) e.getValue()) {
					list.add((JSONObject) o);
				}
				songs.put(e.getKey(), list);
			}
		}
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("karaoke.example"), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(StandInTls.serverContext()));
		server.createContext("/karaoke/userOpusList", ex -> reply(ex, userOpusList(ex, body(ex))));
		server.createContext("/karaoke/batchDeleteOpus", ex -> reply(ex, batchDeleteOpus(body(ex))));
		server.createContext("/karaoke/cover/", this::cover);
		server.createContext("/karaoke/share", this::share);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The songs a watch still has (a copy). */
	public synchronized List<JSONObject> songsOf(String eid) {
		List<JSONObject> list = songs.get(eid);
		return list == null ? new ArrayList<>() : new ArrayList<>(list);
	}

	private synchronized JSONObject userOpusList(HttpExchange ex, JSONObject req) {
		List<JSONObject> list = songsOf((String) req.get("EID"));
		int count = ((Number) req.get("count")).intValue();
		int from = Math.max(0, (((Number) req.get("offset")).intValue() - 1) * count);
		String base = "https://" + ex.getRequestHeaders().getFirst("Host") + "/karaoke/";
		JSONArray data = new JSONArray();
		for (int i = from; i < Math.min(list.size(), from + count); i++) {
			JSONObject song = new JSONObject(list.get(i));
			song.put("coverPath", base + "cover/" + song.remove("cover"));
			song.put("H5Share", base + "share?opusId=" + song.get("opusId"));
			song.put("musicUrl", "");
			data.add(song);
		}
		JSONObject reply = new JSONObject();
		reply.put("code", 1);
		reply.put("data", data);
		return reply;
	}

	/** Deletes every song named, or none when one of them is not the watch's. */
	private synchronized JSONObject batchDeleteOpus(JSONObject req) {
		List<JSONObject> list = songs.get((String) req.get("eId"));
		List<String> ids = Arrays.asList(((String) req.get("opusIds")).split(","));
		List<JSONObject> gone = new ArrayList<>();
		if (list != null) {
			for (JSONObject song : list) {
				if (ids.contains(song.get("opusId"))) {
					gone.add(song);
				}
			}
		}
		JSONObject reply = new JSONObject();
		if (gone.isEmpty() || gone.size() != ids.size()) {
			reply.put("code", 0);
		} else {
			list.removeAll(gone);
			reply.put("code", 1);
		}
		return reply;
	}

	private void cover(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/karaoke/cover/".length());
		try (InputStream in = name.contains("/") ? null
				: KaraokeServer.class.getResourceAsStream("/standin/karaoke/covers/" + name)) {
			if (in == null) {
				send(ex, 404, "text/plain", new byte[0]);
			} else {
				send(ex, 200, "image/png", in.readAllBytes());
			}
		}
	}

	private synchronized void share(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getQuery();
		String id = null;
		for (String part : (query == null ? "" : query).split("&")) {
			if (part.startsWith("opusId=")) {
				id = part.substring("opusId=".length());
			}
		}
		String name = null;
		for (List<JSONObject> list : songs.values()) {
			for (JSONObject song : list) {
				if (song.get("opusId").equals(id)) {
					name = (String) song.get("name");
				}
			}
		}
		if (name == null) {
			send(ex, 404, "text/plain", new byte[0]);
		} else {
			send(ex, 200, "text/html; charset=utf-8",
					("<html><body><h1>" + name + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
		}
	}

	private static JSONObject body(HttpExchange ex) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ex.getRequestBody().transferTo(out);
		try {
			return (JSONObject) JSONValue.parseWithException(out.toString("UTF-8"));
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static void reply(HttpExchange ex, JSONObject reply) throws IOException {
		send(ex, 200, "application/json; charset=utf-8", reply.toJSONString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}
}
