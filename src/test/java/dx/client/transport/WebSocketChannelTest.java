/*
 * Tests the WebSocket transport made by EndpointFactory against a local echo server. Every
 * listener callback adds one string or byte array to a shared queue, and each test reads those
 * events back in order, so each assertion checks the next event. The listener is set before open
 * so that no callback is missed. The three cases are an echo over TLS, a server with an untrusted
 * self-signed certificate, and a port where nothing listens.
 */
package dx.client.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dx.client.api.EndpointFactory;
import dx.client.api.Transport;
import dx.client.api.TransportListener;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;

import standin.StandInTls;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebSocketChannelTest {
	/**
	 * All callbacks write here and the tests take events in arrival order, so a missing or extra
	 * event shifts every later check.
	 */
	private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

	private final TransportListener listener = new TransportListener() {
		@Override
		public void onConnected(int code, String message, int port) {
			// Only whether the port is positive is recorded, so the expected string does not
			// depend on which local port was used.
			events.add("connected " + code + " " + (port > 0));
		}

		@Override
		public void onBinaryMessage(byte[] data) {
			// Stored as the raw array so the test can cast it and compare the bytes, unlike the
			// string events.
			events.add(data);
		}

		@Override
		public void onTextMessage(String data, int port) {
			events.add("text " + data);
		}

		@Override
		public void onDisconnected(int code, String message, int port) {
			events.add("disconnected " + code + " " + message);
		}

		@Override
		public void onFailure(int code, String error, int port) {
			events.add("failure " + code);
		}
	};

	/** Echoes every frame back as it came, over TLS. */
	static class EchoServer extends WebSocketServer {
		EchoServer(int port) {
			super(new InetSocketAddress("127.0.0.1", port));
		}

		@Override
		public void onOpen(WebSocket conn, ClientHandshake handshake) {
		}

		@Override
		public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		}

		@Override
		public void onMessage(WebSocket conn, String message) {
			conn.send(message);
		}

		@Override
		public void onMessage(WebSocket conn, ByteBuffer message) {
			conn.send(message);
		}

		@Override
		public void onError(WebSocket conn, Exception ex) {
		}

		@Override
		public void onStart() {
		}
	}

	private static int freePort() throws Exception {
		// Port 0 lets the OS pick a free port; the socket is closed on return so EchoServer can
		// bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private Object next() throws InterruptedException {
		// Gives null after ten seconds with no event, which fails the next assertion.
		return events.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void sendsAndReceivesTextAndBinaryFrames() throws Exception {
		int port = freePort();
		EchoServer server = new EchoServer(port);
		server.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(StandInTls.serverContext()));
		server.start();
		// server.start runs the server on its own thread, and the pause gives it time to bind
		// before the client connects.
		Thread.sleep(300);
		Transport transport = EndpointFactory.INSTANCE.createTransport(EndpointFactory.WEBSOCKET);
		transport.setListener(listener);
		transport.open("wss://127.0.0.1:" + port + "/svc/pipe");
		// 101 is the HTTP status for a completed WebSocket upgrade.
		assertEquals("connected 101 true", next());
		transport.send("hello");
		assertEquals("text hello", next());
		transport.send(new byte[] { 1, 2, 3 });
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) next());
		transport.disconnect();
		// 1000 is the WebSocket close code for a normal closure.
		assertTrue(((String) next()).startsWith("disconnected 1000"));
		server.stop();
	}

	/** A server whose certificate the platform does not trust (a man in the middle) gets no connection. */
	@Test
	public void refusesAServerThePlatformDoesNotTrust() throws Exception {
		File p12 = new File(System.getProperty("java.io.tmpdir"), "untrusted-" + System.nanoTime() + ".p12");
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "x",
				"-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storepass", "untrusted", "-keystore", p12.getPath())
				.start().waitFor();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(p12)) {
			ks.load(in, "untrusted".toCharArray());
		}
		p12.delete();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "untrusted".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		// The server presents only its own self-signed key, which the client's platform trust
		// store does not hold, so the handshake must fail.
		ctx.init(kmf.getKeyManagers(), null, null);
		int port = freePort();
		EchoServer server = new EchoServer(port);
		server.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ctx));
		server.start();
		Thread.sleep(300);
		Transport transport = EndpointFactory.INSTANCE.createTransport(EndpointFactory.WEBSOCKET);
		transport.setListener(listener);
		transport.open("wss://127.0.0.1:" + port + "/svc/pipe");
		String first = (String) next();
		// The test accepts either callback with code -1, because a rejected handshake may reach
		// the listener as either.
		assertTrue(first, first.startsWith("failure -1") || first.startsWith("disconnected -1"));
		server.stop();
	}

	@Test
	public void reportsNeverConnectedWhenNothingListens() throws Exception {
		Transport transport = EndpointFactory.INSTANCE.createTransport(EndpointFactory.WEBSOCKET);
		transport.setListener(listener);
		transport.open("ws://127.0.0.1:" + freePort() + "/svc/pipe");
		// A refused connection reports a failure first and then a disconnect, both with -1 and in
		// that order.
		assertEquals("failure -1", next());
		String closed = (String) next();
		assertTrue(closed, closed.startsWith("disconnected -1 ") && closed.contains("Connection refused"));
	}
}
