/*
 * Adapts ResponseListener to connection events: subclasses must handle connect, text, disconnect
 * and failure, while onOpen and binary replies are optional and default to doing nothing.
 */
package dx.client.api;

/**
 * Connection events of a {@link Transport}; replies reach onBinaryMessage / onTextMessage.
 */
public abstract class TransportListener implements ResponseListener {
	public void onOpen() {
	}

	public abstract void onConnected(int code, String message, int port);

	public void onBinaryMessage(byte[] data) {
	}

	public abstract void onTextMessage(String data, int port);

	public abstract void onDisconnected(int code, String message, int port);

	public abstract void onFailure(int code, String error, int port);

	/**
	 * Bridges the plain listener contract, so a transport that only knows ResponseListener still
	 * reaches the subclass's handlers.
	 */
	@Override
	public void onResponse(byte[] data) {
		onBinaryMessage(data);
	}

	@Override
	public void onResponse(String text, int port) {
		onTextMessage(text, port);
	}
}
