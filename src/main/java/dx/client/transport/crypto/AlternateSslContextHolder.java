package dx.client.transport.crypto;

import javax.net.ssl.SSLContext;

/**
 * Singleton holder for an SSLContext that verifies server certificates with the platform's trust.
 */
public final class AlternateSslContextHolder {
	private final SSLContext sslContext;

	private AlternateSslContextHolder() {
		try {
			sslContext = SSLContext.getDefault();
		} catch (Exception e) {
			throw new Error("Failed to initialize the SSLContext", e);
		}
	}

	private interface InstanceHolder {
		AlternateSslContextHolder INSTANCE = new AlternateSslContextHolder();
	}

	public static AlternateSslContextHolder getInstance() {
		return InstanceHolder.INSTANCE;
	}

	public SSLContext getSslContext() {
		return sslContext;
	}
}
