/*
 * Maps a transport type code to a new Transport on each call: 1 and 2 give an HttpPoster built
 * with false or true, 6 a WebSocketChannel, and any other code throws IllegalArgumentException.
 */
package dx.client.api;

import dx.client.transport.HttpPoster;
import dx.client.transport.WebSocketChannel;

public enum EndpointFactory {
	INSTANCE;

	public static final int	HTTP		= 1;
	public static final int	HTTPS		= 2;
	public static final int	WEBSOCKET	= 6;

	public Transport createTransport(int type) {
		switch (type) {
		case HTTP:
			return new HttpPoster(false);
		case HTTPS:
			return new HttpPoster(true);
		case WEBSOCKET:
			return new WebSocketChannel();
		default:
			throw new IllegalArgumentException("Unknown transport type " + type);
		}
	}
}
