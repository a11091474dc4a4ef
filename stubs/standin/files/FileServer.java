package standin.files;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import standin.StandInTls;
import standin.backend.BackendServer;
import standin.backend.State;

/**
 * Stand-in for the app's file server (https://files.example/{filelist,download,delsfile,share},
 * GalleryConfig). It holds each watch's album in a working copy of the class path folder
 * /standin/files/data: {@code <eid>/PREVIEW/<name>} (the small picture, also of a video) and
 * {@code <eid>/SOURCE/<name>} (the full file), a name being the reversed GMT timestamp and the
 * extension. Storage keys are {@code EP/<eid>/ALBUM/<PREVIEW|SOURCE>/<name>}.
 * <p>
 * A body is plain JSON with "sid" inside, or Base64(AES/CBC(json, key = iv = the session's AES
 * key)) followed by the session id; the reply goes back the same way. The session must be live on
 * the backend stand-in, and the watch in one of its user's groups; else the code is -1.
 * <ul>
 * <li>filelist {prefix}: the prefix's last part is where to start when it is a timestamp (or
 * empty): at most PAGE files from there, and NextKey, the timestamp to start the next page at; any
 * other last part is the start of the names to list.</li>
 * <li>download {key}: the url of the file; share {key}: playUrl, the share page of a video;
 * delsfile {key: [..]}: deletes the files.</li>
 * </ul>
 * Files are fetched at /file/{@code <eid>/<PREVIEW|SOURCE>/<name>}, share pages at /play/{@code <eid>/<name>}.
 */
public class FileServer implements HttpHandler {
	public static final int PAGE = 10;

	private final BackendServer backend;
	private final File root;
	private final String base;
	private final HttpsServer server;

	public FileServer(int port, BackendServer backend) throws Exception {
		this.backend = backend;
		root = Files.createTempDirectory("files-standin").toFile();
		Path seed = Path.of(FileServer.class.getResource("/standin/files/data").toURI());
		try (Stream<Path> paths = Files.walk(seed)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path to = root.toPath().resolve(seed.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				} else {
					Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		base = "https://files.example" + (port == 443 ? "" : ":" + port);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("files.example"), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(StandInTls.serverContext()));
		server.createContext("/", this);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The working copy of the albums: {@code <eid>/<PREVIEW|SOURCE>/<name>}. */
	public File root() {
		return root;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if ("GET".equals(ex.getRequestMethod())) {
				get(ex, path);
				return;
			}
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
			String key = null;
			String sid;
			JSONObject request;
			if (body.startsWith("{")) {
				request = (JSONObject) JSONValue.parseWithException(body);
				sid = (String) request.get("sid");
			} else {
				// Base64 comes in groups of 4: the session id is the rest after one of them.
				sid = null;
				for (int i = 4; i < body.length() && key == null; i += 4) {
					key = backend.aesKeyOf(body.substring(i));
					sid = body.substring(i);
					if (key != null) {
						body = new String(aes(Cipher.DECRYPT_MODE, key, Base64.getDecoder().decode(body.substring(0, i))), StandardCharsets.UTF_8);
					}
				}
				if (key == null) {
					send(ex, 200, "text/plain", "");
					return;
				}
				request = (JSONObject) JSONValue.parseWithException(body);
			}
			JSONObject reply = serve(path, request, sid);
			if (reply == null) {
				send(ex, 404, "text/plain", "");
				return;
			}
			String text = reply.toJSONString();
			if (key != null) {
				text = Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, key, text.getBytes(StandardCharsets.UTF_8)));
			}
			send(ex, 200, key == null ? "application/json" : "text/plain", text);
		} catch (Exception e) {
			System.out.println("[files stand-in] " + e);
			send(ex, 500, "text/plain", "");
		}
	}

	private JSONObject serve(String path, JSONObject request, String sid) {
		String user;
		State state = backend.state();
		synchronized (state) {
			user = sid == null || !sid.equals(request.get("sid")) ? null : state.sessionEid(sid);
		}
		switch (path) {
		case "/filelist":
			return list(user, (String) request.get("prefix"));
		case "/download":
			return file(user, (String) request.get("key"), "url");
		case "/share":
			return file(user, (String) request.get("key"), "playUrl");
		case "/delsfile":
			return delete(user, (JSONArray) request.get("key"));
		default:
			return null;
		}
	}

	private JSONObject list(String user, String prefix) {
		String[] k = parse(user, prefix);
		if (k == null) {
			return code(-1);
		}
		String tail = k[2];
		boolean paging = tail.matches("\\d*");
		String[] names = new File(root, k[0] + "/" + k[1]).list();
		names = names == null ? new String[0] : names;
		Arrays.sort(names);
		List<String> found = new ArrayList<>();
		for (String name : names) {
			if (paging ? tail.isEmpty() || stamp(name) >= Long.parseLong(tail) : name.startsWith(tail)) {
				found.add(name);
			}
		}
		int shown = Math.min(PAGE, found.size());
		JSONArray files = new JSONArray();
		for (String name : found.subList(0, shown)) {
			JSONObject f = new JSONObject();
			f.put("key", "EP/" + k[0] + "/ALBUM/" + k[1] + "/" + name);
			f.put("url", base + "/file/" + k[0] + "/" + k[1] + "/" + name);
			files.add(f);
		}
		JSONObject reply = code(0);
		reply.put("files", files);
		if (paging && shown > 0) {
			// The first file of the next page, or past the last one: that page is then empty.
			long next = found.size() > shown ? stamp(found.get(shown)) : stamp(found.get(shown - 1)) + 1;
			reply.put("NextKey", String.valueOf(next));
		}
		return reply;
	}

	/** The url (download) or share page (share) of an existing file. */
	private JSONObject file(String user, String key, String field) {
		String[] k = parse(user, key);
		if (k == null || !new File(root, k[0] + "/" + k[1] + "/" + k[2]).isFile()) {
			return code(-1);
		}
		JSONObject reply = code(0);
		reply.put(field, "url".equals(field) ? base + "/file/" + k[0] + "/" + k[1] + "/" + k[2] : base + "/play/" + k[0] + "/" + k[2]);
		return reply;
	}

	private JSONObject delete(String user, JSONArray keys) {
		List<File> files = new ArrayList<>();
		for (Object key : keys == null ? new JSONArray() : keys) {
			String[] k = parse(user, (String) key);
			if (k == null) {
				return code(-1);
			}
			files.add(new File(root, k[0] + "/" + k[1] + "/" + k[2]));
		}
		for (File f : files) {
			f.delete();
		}
		return code(0);
	}

	/** {eid, PREVIEW|SOURCE, rest} of a key of a watch in the user's groups, or null. */
	private String[] parse(String user, String key) {
		String[] parts = key == null ? new String[0] : key.split("/", 5);
		if (user == null || parts.length != 5 || !"EP".equals(parts[0]) || !"ALBUM".equals(parts[2])
				|| !(parts[3].equals("PREVIEW") || parts[3].equals("SOURCE")) || parts[4].contains("/")) {
			return null;
		}
		State state = backend.state();
		synchronized (state) {
			for (State.Group g : state.groups) {
				if (g.users.contains(user) && g.watches.contains(parts[1])) {
					return new String[] { parts[1], parts[3], parts[4] };
				}
			}
		}
		return null;
	}

	private void get(HttpExchange ex, String path) throws IOException {
		String[] p = path.split("/");
		if (p.length == 5 && "file".equals(p[1])) {
			File f = new File(root, p[2] + "/" + p[3] + "/" + p[4]);
			if (f.isFile() && !p[2].contains("..") && !p[4].contains("..")) {
				String type = p[4].endsWith(".mp4") ? "video/mp4" : "image/jpeg";
				send(ex, 200, p[3].equals("PREVIEW") ? "image/jpeg" : type, Files.readAllBytes(f.toPath()));
				return;
			}
		} else if (p.length == 4 && "play".equals(p[1]) && new File(root, p[2] + "/SOURCE/" + p[3]).isFile()) {
			send(ex, 200, "text/html", "<html><body><video controls src=\"/file/" + p[2] + "/SOURCE/" + p[3] + "\"></video></body></html>");
			return;
		}
		send(ex, 404, "text/plain", "");
	}

	private static long stamp(String name) {
		int dot = name.lastIndexOf('.');
		return Long.parseLong(dot < 0 ? name : name.substring(0, dot));
	}

	private static JSONObject code(int code) {
		JSONObject reply = new JSONObject();
		reply.put("code", code);
		return reply;
	}

	private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
		send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	private static byte[] aes(int mode, String key, byte[] data) throws Exception {
		byte[] k = key.getBytes(StandardCharsets.US_ASCII);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(k));
		return cipher.doFinal(data);
	}
}
