package com.tordetix.android.lcdui;

/**
 * What the MIDP layer asks of the host: running code on the UI thread.
 */
public interface Toolkit {
	void invoke(Runnable runnable);

	void invokeAndWait(Runnable runnable);
}
