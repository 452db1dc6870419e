package com.tordetix.android.lcdui;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import javax.microedition.midlet.MIDlet;

/**
 * What the MIDP layer asks of the host: the UI thread, the screen and resources.
 */
public interface Toolkit {
	MIDlet getMIDlet();

	Handler getHandler();

	void invoke(Runnable runnable);

	void invokeAndWait(Runnable runnable);

	int getResourceId(String name);

	int getScreenWidth();

	int getScreenHeight();

	View getDefaultView();

	View inflate(int resource);

	void setDefaultTypeface(TextView textView);

	void sendBackKeyDown();
}
