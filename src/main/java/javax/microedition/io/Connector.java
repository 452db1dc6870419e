package javax.microedition.io;

import com.tordetix.android.io.AndroidURLConnection;

import java.io.IOException;

/**
 * Opens connections by URL. Only HTTP is supported here: the connection is an AndroidURLConnection
 * over java.net.HttpURLConnection.
 */
public class Connector {
	/**
	 * Opens with a timeout of 0, so neither the connect nor any read is bounded.
	 */
	public static Connection open(String url) throws IOException {
		return new AndroidURLConnection(url, 0);
	}

	/**
	 * The mode is not used: the connection reads the response, and writes a body once
	 * openOutputStream is called. timeoutMs bounds the connect and each read (0: no limit).
	 */
	public static Connection open(String url, int mode, int timeoutMs) throws IOException {
		return new AndroidURLConnection(url, timeoutMs);
	}
}
