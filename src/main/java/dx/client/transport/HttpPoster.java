/*
 * Sends each message as one JSON HTTP POST and hands the whole reply body to the registered
 * listener. setUrl must be called before send, and so must setListener, since send calls the
 * listener directly. With SSL enabled, setUrl also installs a process-wide default socket factory
 * taken from one of two context holders. connect is unsupported, and close has nothing to release
 * because every post opens its own connection.
 */
package dx.client.transport;

import dx.client.api.ResponseListener;
import dx.client.api.Transport;
import dx.client.tool.CliCfg;
import dx.client.transport.crypto.AlternateSslContextHolder;
import dx.client.transport.crypto.SslContextHolder;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HttpPoster implements Transport {
	private String				url				= null;
	private int					connTimeout		= 5000;
	private boolean				sslEnabled		= false;
	private ResponseListener	responseLsn		= null;

	public HttpPoster(boolean sslEnabled) {
		this.sslEnabled = sslEnabled;
	}

	@Override
	public void setListener(ResponseListener lsn) {
		this.responseLsn = lsn;
	}

	@Override
	public void setUrl(String url) {
		this.url = url;
		if (sslEnabled) {
			// This sets the default for every HttpsURLConnection in the JVM, not only this poster,
			// and the CliCfg.skipHostNameCheck flag picks the holder.
			HttpsURLConnection.setDefaultSSLSocketFactory(CliCfg.skipHostNameCheck
					? SslContextHolder.getInstance().getSslContext().getSocketFactory()
					: AlternateSslContextHolder.getInstance().getSslContext().getSocketFactory());
		}
	}

	@Override
	public void send(byte[] data) throws IOException {
		// The bytes are decoded with the platform default charset, then re-encoded as UTF-8 in
		// sendAndRead.
		String responseText = post(url, new String(data));
		responseLsn.onResponse(responseText.getBytes());
	}

	@Override
	public void send(String text) throws IOException {
		String responseText = post(url, text);
		// The string reply goes to a different listener overload, with a fixed int argument.
		responseLsn.onResponse(responseText, 8080);
	}

	@Override
	public void close() {
		// Nothing to release.
	}

	@Override
	public void connect() throws Exception {
		throw new Exception("Not available!");
	}

	public String post(String urlString, String message) throws IOException {
		URL url = new URL(urlString);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		return sendAndRead(message, con);
	}

	private String sendAndRead(String message, HttpURLConnection con) throws IOException {
		con.setUseCaches(false);
		con.setDoOutput(true);
		con.setDoInput(true);
		con.setRequestMethod("POST");
		con.setInstanceFollowRedirects(true);
		con.setRequestProperty("Content-Type", "application/json");
		con.setRequestProperty("Content-Encoding", "utf-8");
		// The same limit in milliseconds applies to connecting and to each read, so a stalled
		// server makes the call throw after about five seconds.
		con.setConnectTimeout(connTimeout);
		con.setReadTimeout(connTimeout);
		con.connect();
		DataOutputStream wr = new DataOutputStream(con.getOutputStream());
		wr.write(message.getBytes("utf-8"));
		wr.flush();
		wr.close();
		// An error status makes getInputStream throw IOException, so the listener is not called.
		// readLine drops line terminators, so a reply with several lines arrives joined without
		// newlines.
		BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
		String line = null;
		StringBuffer response = new StringBuffer();
		while ((line = in.readLine()) != null) {
			response.append(line);
		}
		return response.toString();
	}
}
