package dx.client.tool;

public class CliCfg {
	/** true: accept every server certificate (SslContextHolder); false: AlternateSslContextHolder. */
	public static boolean trustAllCerts = true;
}
