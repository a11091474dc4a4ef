package standin.backend;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import standin.StandInTls;

/**
 * Stand-in for the app's backend server: the websocket at wss://127.0.0.1:8455/svc/pipe.
 * A connection's first text frame is the handshake {PT1: hex(RSA(aes key)), PT2: hex(AES(request))};
 * later requests, and every reply and push, are binary frames of AES/CBC (key = iv = the aes key).
 * Requests go to the handler registered for their CID; the reply gets CID + 1 and the request's SN.
 */
public class BackendServer extends WebSocketServer {
	public static final String PATH = "/svc/pipe";
	/** The only requests served without a live session. */
	private static final Set<Integer> OPEN = Set.of(10011, 70011);

	/** Answers one request: returns the reply (RC, PL, ...) or null for none. */
	public interface Handler {
		JSONObject handle(Conn c, JSONObject request) throws Exception;
	}

	/** One client connection: its AES key and the session it logged in or resumed with. */
	public final class Conn {
		final WebSocket ws;
		String aesKey;
		public String token;

		Conn(WebSocket ws) {
			this.ws = ws;
		}

		/** The user of this connection's live session, or null. */
		public String eid() {
			return state.sessionEid(token);
		}

		public void send(JSONObject msg) {
			ws.send(aes(Cipher.ENCRYPT_MODE, aesKey, msg.toJSONString().getBytes(StandardCharsets.UTF_8)));
		}
	}

	private final State state;
	private final KeyPair rsa;
	private final Map<Integer, Handler> handlers = new HashMap<>();
	private final CountDownLatch started = new CountDownLatch(1);
	private volatile Exception startError;

	public BackendServer(int port) throws Exception {
		super(new InetSocketAddress("127.0.0.1", port));
		setReuseAddr(true);
		setWebSocketFactory(new DefaultSSLWebSocketServerFactory(StandInTls.serverContext()));
		state = State.load("/standin/backend/accounts.json");
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		rsa = gen.generateKeyPair();
		AccountHandlers.register(this);
		DeviceHandlers.register(this);
		MeHandlers.register(this);
		NoticeHandlers.register(this);
		HomeHandlers.register(this);
		CallHandlers.register(this);
		BindHandlers.register(this);
	}

	public void register(int cid, Handler handler) {
		handlers.put(cid, handler);
	}

	public State state() {
		return state;
	}

	/** Base64 X.509 public key, for NetService's field publicKey. */
	public String publicKeyBase64() {
		return Base64.getEncoder().encodeToString(rsa.getPublic().getEncoded());
	}

	/** Starts and returns once the server listens. */
	@Override
	public void start() {
		super.start();
		try {
			if (!started.await(10, TimeUnit.SECONDS) || startError != null) {
				throw new IllegalStateException("backend stand-in did not start", startError);
			}
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Sends the message to every connection with a live session of the user; returns how many. */
	public int push(String eid, JSONObject msg) {
		List<Conn> to = connectionsOf(eid);
		for (Conn c : to) {
			c.send(msg);
		}
		return to.size();
	}

	/** The AES key of the connection that holds the live session token, or null (the file stand-in reads bodies with it). */
	public String aesKeyOf(String token) {
		synchronized (state) {
			if (state.sessionEid(token) == null) {
				return null;
			}
			for (WebSocket ws : getConnections()) {
				Conn c = ws.getAttachment();
				if (c != null && token.equals(c.token)) {
					return c.aesKey;
				}
			}
		}
		return null;
	}

	public void expireSessions(String eid) {
		synchronized (state) {
			state.expireSessions(eid);
		}
	}

	List<Conn> connectionsOf(String eid) {
		List<Conn> list = new ArrayList<>();
		synchronized (state) {
			for (WebSocket ws : getConnections()) {
				Conn c = ws.getAttachment();
				if (c != null && eid.equals(c.eid())) {
					list.add(c);
				}
			}
		}
		return list;
	}

	public static JSONObject ok(Object payload) {
		JSONObject reply = new JSONObject();
		reply.put("RC", 1);
		if (payload != null) {
			reply.put("PL", payload);
		}
		return reply;
	}

	public static JSONObject error(int rc) {
		JSONObject reply = new JSONObject();
		reply.put("RC", rc);
		return reply;
	}

	@Override
	public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket ws, Draft draft, ClientHandshake request)
			throws InvalidDataException {
		String path = request.getResourceDescriptor().split("\\?")[0];
		if (!PATH.equals(path)) {
			throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "no such path: " + path);
		}
		return super.onWebsocketHandshakeReceivedAsServer(ws, draft, request);
	}

	@Override
	public void onOpen(WebSocket ws, ClientHandshake handshake) {
		ws.setAttachment(new Conn(ws));
	}

	/** A text frame is a handshake: it sets the connection's AES key and carries a request. */
	@Override
	public void onMessage(WebSocket ws, String text) {
		Conn c = ws.getAttachment();
		try {
			JSONObject hs = (JSONObject) JSONValue.parseWithException(text);
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
			c.aesKey = new String(cipher.doFinal(HexFormat.of().parseHex((String) hs.get("PT1"))), StandardCharsets.US_ASCII);
			byte[] request = aes(Cipher.DECRYPT_MODE, c.aesKey, HexFormat.of().parseHex((String) hs.get("PT2")));
			serve(c, new String(request, StandardCharsets.UTF_8));
		} catch (Exception e) {
			log("bad handshake: " + e);
		}
	}

	@Override
	public void onMessage(WebSocket ws, ByteBuffer frame) {
		Conn c = ws.getAttachment();
		try {
			byte[] data = new byte[frame.remaining()];
			frame.get(data);
			serve(c, new String(aes(Cipher.DECRYPT_MODE, c.aesKey, data), StandardCharsets.UTF_8));
		} catch (Exception e) {
			log("bad frame: " + e);
		}
	}

	private void serve(Conn c, String json) throws Exception {
		JSONObject request = (JSONObject) JSONValue.parseWithException(json);
		int cid = ((Number) request.get("CID")).intValue();
		JSONObject reply;
		synchronized (state) {
			Handler h = handlers.get(cid);
			if (h == null) {
				log("unknown CID " + cid + ": " + json);
				reply = error(-12);
			} else if (!OPEN.contains(cid) && c.eid() == null) {
				reply = error(-14);
			} else {
				reply = h.handle(c, request);
			}
		}
		if (reply != null) {
			reply.put("CID", cid + 1);
			Object sn = request.get("SN");
			if (sn != null) {
				reply.put("SN", ((Number) sn).intValue());
			}
			c.send(reply);
		}
	}

	static byte[] aes(int mode, String key, byte[] data) {
		try {
			byte[] k = key.getBytes(StandardCharsets.US_ASCII);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(k));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static void log(String msg) {
		System.out.println("[backend stand-in] " + msg);
	}

	@Override
	public void onClose(WebSocket ws, int code, String reason, boolean remote) {
	}

	@Override
	public void onError(WebSocket ws, Exception ex) {
		if (ws == null) {
			startError = ex;
			started.countDown();
		}
		log("error: " + ex);
	}

	@Override
	public void onStart() {
		started.countDown();
	}
}
