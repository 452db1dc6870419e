package javax.microedition.io;

import java.io.IOException;

public class Connector {
	public static Connection open(String url) throws IOException {
		return null;
	}

	public static Connection open(String url, int mode, int timeoutMs) throws IOException {
		return null;
	}
}
