package com.tordetix.android.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;

public class AndroidURLConnection implements Connection {
	public int getResponseCode() throws IOException {
		return 0;
	}

	public InputStream openInputStream() throws IOException {
		return null;
	}

	public OutputStream openOutputStream() throws IOException {
		return null;
	}

	public void close() throws IOException {
	}
}
