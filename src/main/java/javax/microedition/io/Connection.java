/*
 * Declares the one operation every connection type shares: closing it.
 */
package javax.microedition.io;

import java.io.IOException;

public interface Connection {
	void close() throws IOException;
}
