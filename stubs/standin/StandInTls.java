package standin;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in servers' TLS: the self-signed certificate for 127.0.0.1 in stubs/server.p12.
 */
public final class StandInTls {
	private StandInTls() {
	}

	public static SSLContext serverContext() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		char[] pass = "standin".toCharArray();
		try (InputStream in = StandInTls.class.getResourceAsStream("/server.p12")) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}
}
