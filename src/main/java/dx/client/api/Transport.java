/*
 * Connection contract for the transports; the default open sets the URL and then connects, and
 * disconnect just closes, unless an implementation overrides them.
 */
package dx.client.api;

public interface Transport {
	void setListener(ResponseListener lsn);

	void setUrl(String url);

	void send(byte[] data) throws Exception;

	void send(String data) throws Exception;

	void close();

	void connect() throws Exception;

	default void open(String url) throws Exception {
		setUrl(url);
		connect();
	}

	default void sendHandshake(String text) throws Exception {
		send(text);
	}

	default void disconnect() throws Exception {
		close();
	}
}
