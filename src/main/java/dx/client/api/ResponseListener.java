/*
 * Receives a transport's replies: raw bytes, or text with a port.
 */
package dx.client.api;

public interface ResponseListener {
	void onResponse(byte[] data);

	void onResponse(String text, int port);
}
