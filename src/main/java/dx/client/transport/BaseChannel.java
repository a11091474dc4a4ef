/*
 * Abstract Transport that keeps a listener and a target and routes both send overloads to subclass
 * dispatch hooks, so subclasses supply only the byte and string delivery.
 */
package dx.client.transport;

import dx.client.api.ResponseListener;
import dx.client.api.Transport;

public abstract class BaseChannel implements Transport {
	protected ResponseListener	listener	= null;
	protected String			target		= null;

	@Override
	public void setListener(ResponseListener lsn) {
		this.listener = lsn;
	}

	@Override
	public void send(byte[] data) throws Exception {
		dispatchBytes(data);
	}

	@Override
	public void send(String data) throws Exception {
		dispatchString(data);
	}

	/**
	 * Exceptions from the hooks pass straight out of send.
	 */
	protected abstract void dispatchBytes(byte[] data) throws Exception;

	protected abstract void dispatchString(String data) throws Exception;
}
