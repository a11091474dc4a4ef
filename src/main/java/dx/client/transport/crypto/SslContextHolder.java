/*
 * Lazily builds one SSLContext backed by a PlatformTrustManager and shares it through getInstance.
 * The nested holder delays creation until the first call, and class initialization makes that
 * creation happen once across threads.
 */
package dx.client.transport.crypto;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Singleton holder for an SSLContext that checks server certificates with the platform's trust.
 */
public final class SslContextHolder {
	private final SSLContext sslContext;

	private SslContextHolder() {
		try {
			TrustManager[] trustManagers = new TrustManager[] {
					new PlatformTrustManager() };
			sslContext = SSLContext.getInstance("SSL");
			sslContext.init(null, trustManagers, null);
		} catch (Exception e) {
			// An Error is rethrown unwrapped by class initialization, so the first getInstance
			// call fails with it.
			throw new Error("Failed to initialize the SSLContext", e);
		}
	}

	private interface InstanceHolder {
		SslContextHolder INSTANCE = new SslContextHolder();
	}

	public static SslContextHolder getInstance() {
		return InstanceHolder.INSTANCE;
	}

	public SSLContext getSslContext() {
		return sslContext;
	}
}
