package dx.client.transport.crypto;

import android.content.res.Resources;

/**
 * Keeps the app's resources, where the TLS material for {@link AlternateSslContextHolder} is read from.
 */
public final class CryptoConfig {
	private static Resources resources;

	public static void init(Resources res) {
		resources = res;
	}
}
