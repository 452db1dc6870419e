package com.tordetix.android.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.microedition.io.Connection;

/**
 * An HTTP connection: a GET unless a body is written through openOutputStream, which makes it a
 * POST. The body goes out when the response code or the response is first asked for.
 */
public class AndroidURLConnection implements Connection {
	private final HttpURLConnection conn;

	public AndroidURLConnection(String url, int timeoutMs) throws IOException {
		conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(timeoutMs);
		conn.setReadTimeout(timeoutMs);
	}

	public int getResponseCode() throws IOException {
		return conn.getResponseCode();
	}

	public InputStream openInputStream() throws IOException {
		return conn.getInputStream();
	}

	public OutputStream openOutputStream() throws IOException {
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		return conn.getOutputStream();
	}

	public void close() throws IOException {
		conn.disconnect();
	}
}
