/*
 * Carries a Transport over the Java-WebSocket client: open builds a client for the URL, gives wss
 * URLs a TLS socket factory chosen by CliCfg.skipHostNameCheck, and starts connecting. The inner
 * Client then turns the library's callbacks into listener calls on its threads. The local port,
 * recorded once the handshake completes, goes with every text reply and event.
 */
package dx.client.transport;

import dx.client.api.TransportListener;
import dx.client.tool.CliCfg;
import dx.client.transport.crypto.AlternateSslContextHolder;
import dx.client.transport.crypto.SslContextHolder;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLParameters;

/**
 * The websocket transport (type 6): text and binary frames over ws:// or wss://.
 * Events are reported on the library's threads; a failed connect closes with code -1.
 */
public class WebSocketChannel extends BaseChannel {
	private WebSocketClient	client;
	/**
	 * Stays -1 until onOpen records the socket's local port, so events before that carry -1.
	 */
	private int				port	= -1;

	@Override
	public void setUrl(String url) {
		this.target = url;
	}

	@Override
	public void open(String url) throws Exception {
		setUrl(url);
		client = new Client(new URI(url));
		if (url.startsWith("wss")) {
			client.setSocketFactory(CliCfg.skipHostNameCheck
					? SslContextHolder.getInstance().getSslContext().getSocketFactory()
					: AlternateSslContextHolder.getInstance().getSslContext().getSocketFactory());
		}
		// A timeout of 0 turns off the library's lost-connection check, so an idle link is not
		// pinged or dropped by it.
		client.setConnectionLostTimeout(0);
		// Returns before the handshake: success arrives later as onOpen, and failure as onError
		// and onClose.
		client.connect();
	}

	/** Probes an open connection with a ping; the pong is reported as onOpen. */
	@Override
	public void connect() throws Exception {
		// Only probes: it never opens a link itself, so open must have completed its handshake
		// first.
		if (client == null || !client.isOpen()) {
			throw new Exception("Not connected");
		}
		client.sendPing();
	}

	@Override
	public void close() {
		if (client != null) {
			client.close();
		}
	}

	@Override
	protected void dispatchBytes(byte[] data) throws Exception {
		// The array goes out as one binary frame; a call before open fails on the null client.
		client.send(data);
	}

	@Override
	protected void dispatchString(String data) throws Exception {
		client.send(data);
	}

	private TransportListener events() {
		// Connection events reach only a TransportListener; a plain ResponseListener gets messages
		// alone.
		return listener instanceof TransportListener ? (TransportListener) listener : null;
	}

	private class Client extends WebSocketClient {
		Client(URI uri) {
			super(uri);
		}

		@Override
		protected void onSetSSLParameters(SSLParameters sslParameters) {
			if (!CliCfg.skipHostNameCheck) {
				super.onSetSSLParameters(sslParameters);
			}
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
			// Read here because the socket's local port is known only once the connection is up.
			port = getSocket().getLocalPort();
			try {
				TransportListener l = events();
				if (l != null) {
					l.onOpen();
					l.onConnected(handshake.getHttpStatus(), handshake.getHttpStatusMessage(), port);
				}
			} catch (RuntimeException e) {
				// Listener exceptions are caught so they do not escape into the library's thread.
				e.printStackTrace();
			}
		}

		@Override
		public void onMessage(String message) {
			try {
				if (listener != null) {
					listener.onResponse(message, port);
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onMessage(ByteBuffer bytes) {
			// Copies only the remaining bytes, so the listener gets an array of its own.
			byte[] data = new byte[bytes.remaining()];
			bytes.get(data);
			try {
				if (listener != null) {
					listener.onResponse(data);
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onWebsocketPong(org.java_websocket.WebSocket conn, org.java_websocket.framing.Framedata f) {
			// Keeps the library's own pong handling before reporting.
			super.onWebsocketPong(conn, f);
			TransportListener l = events();
			if (l != null) {
				l.onOpen();
			}
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
			try {
				TransportListener l = events();
				if (l != null) {
					// A null reason becomes an empty string for the listener.
					l.onDisconnected(code, reason == null ? "" : reason, port);
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onError(Exception ex) {
			try {
				TransportListener l = events();
				if (l != null) {
					// Code 0 means the link is still open; -1 means it never opened or is already
					// closed. A null message becomes the text "null".
					l.onFailure(isOpen() ? 0 : -1, String.valueOf(ex.getMessage()), port);
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}
}
