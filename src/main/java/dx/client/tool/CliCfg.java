package dx.client.tool;

public class CliCfg {
	/** true: SslContextHolder, with no host name check on websockets; false: AlternateSslContextHolder. */
	public static boolean skipHostNameCheck = true;
}
