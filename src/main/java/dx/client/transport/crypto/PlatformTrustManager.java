/*
 * Wraps the platform's default X509 trust manager: the default-algorithm factory, initialised with
 * a null KeyStore, uses the system's trust store, and server chain checks and the accepted issuers
 * are delegated to it.
 */
package dx.client.transport.crypto;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

// Checks server certificates with the platform's trust.
class PlatformTrustManager implements TrustManager, X509TrustManager {
	private final X509TrustManager platform;

	PlatformTrustManager() throws Exception {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init((KeyStore) null);
		// The cast takes the factory's first manager; if it were not an X509TrustManager, the
		// constructor would throw ClassCastException.
		platform = (X509TrustManager) factory.getTrustManagers()[0];
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// A chain the platform rejects throws CertificateException, which fails the TLS handshake.
		platform.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return platform.getAcceptedIssuers();
	}

}
