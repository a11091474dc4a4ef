/*
 * Opens a TLS websocket to the backend that trusts only the certificate in the bundled PKCS12
 * store. It then logs in with one handshake frame, which carries a fresh AES key encrypted under
 * the server's RSA public key plus the AES-encrypted login. The constructor blocks until the login
 * reply arrives and keeps its SID for all later requests. Every later frame, in either direction,
 * is AES-encrypted with that key. Incoming frames are decrypted and stored, so tests can poll for
 * replies by CID.
 */
package com.evdevan.xunsmart.activitys;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import standin.backend.BackendServer;

/**
 * The phone of another account, for the jobs that need two: a plain websocket client of the
 * backend stand-in that logs in as the app does (the first frame carries the AES key under the
 * server's RSA key and the login) and keeps every message it gets.
 */
final class OtherPhone extends WebSocketClient {
	/**
	 * Sixteen ASCII characters give a 16-byte AES-128 key, which aes() also uses as the IV.
	 */
	private final String aesKey = UUID.randomUUID().toString().substring(0, 16);
	/**
	 * Written on the client's socket thread and read from the test thread, so all access is under
	 * this object's lock.
	 */
	private final List<JSONObject> got = new ArrayList<>();
	private String sid;
	/**
	 * The pre-increment in message() makes the login request's SN 1001.
	 */
	private int sn = 1000;

	OtherPhone(BackendServer server, String name, String password) throws Exception {
		super(new URI("wss://127.0.0.1:8455" + BackendServer.PATH));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(OtherPhone.class.getResourceAsStream("/server.p12"), "standin".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, tmf.getTrustManagers(), null);
		setSocketFactory(tls.getSocketFactory());
		// Connects before sending, because send needs an open socket.
		connectBlocking();
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64.getDecoder().decode(server.publicKeyBase64()))));
		JSONObject pl = new JSONObject();
		pl.put("Name", name);
		pl.put("Password", password);
		JSONObject hs = new JSONObject();
		hs.put("PT1", HexFormat.of().formatHex(rsa.doFinal(aesKey.getBytes(StandardCharsets.US_ASCII))));
		// The login is built before any SID is known, so its SID field is null.
		hs.put("PT2", HexFormat.of().formatHex(aes(Cipher.ENCRYPT_MODE, message(10011, pl).toJSONString().getBytes(StandardCharsets.UTF_8))));
		send(hs.toJSONString());
		// Polls every 20 ms for up to 10 s; if no 10012 reply arrives, the get on the next line
		// throws a NullPointerException.
		long end = System.currentTimeMillis() + 10000;
		while (reply(10012) == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		sid = (String) reply(10012).get("SID");
	}

	/** Sends a request (its SN the next of this phone's, unless the fields give one); returns it. */
	JSONObject request(int cid, JSONObject pl, Object... fields) {
		// Extra fields come as key/value pairs and may overwrite CID, SN or SID. The SN counter is
		// still consumed, and an odd-length array throws.
		JSONObject msg = message(cid, pl);
		for (int i = 0; i < fields.length; i += 2) {
			msg.put((String) fields[i], fields[i + 1]);
		}
		// Sends the ciphertext as a binary frame, the form onMessage(ByteBuffer) decodes.
		send(aes(Cipher.ENCRYPT_MODE, msg.toJSONString().getBytes(StandardCharsets.UTF_8)));
		return msg;
	}

	/** The latest message got with this CID, or null. */
	synchronized JSONObject reply(int cid) {
		// Scans from the end, so a repeated CID returns the most recent message.
		for (int i = got.size() - 1; i >= 0; i--) {
			if (((Number) got.get(i).get("CID")).intValue() == cid) {
				return got.get(i);
			}
		}
		return null;
	}

	synchronized void forget() {
		got.clear();
	}

	private JSONObject message(int cid, JSONObject pl) {
		JSONObject msg = new JSONObject();
		msg.put("CID", cid);
		msg.put("SN", ++sn);
		msg.put("SID", sid);
		msg.put("PL", pl);
		return msg;
	}

	private byte[] aes(int mode, byte[] data) {
		try {
			byte[] k = aesKey.getBytes(StandardCharsets.US_ASCII);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(k));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void onMessage(ByteBuffer frame) {
		// Copies only the remaining bytes before decrypting them.
		byte[] data = new byte[frame.remaining()];
		frame.get(data);
		synchronized (this) {
			got.add((JSONObject) JSONValue.parse(new String(aes(Cipher.DECRYPT_MODE, data), StandardCharsets.UTF_8)));
		}
	}

	/**
	 * Text frames are ignored; this protocol carries only encrypted binary frames.
	 */
	@Override
	public void onMessage(String text) {
	}

	@Override
	public void onOpen(ServerHandshake handshake) {
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
	}

	@Override
	public void onError(Exception ex) {
	}
}
