/*
 * Creates one NDKCanvas and starts its run() thread on the first startApp, and passes pause and
 * resume on to the canvas. Static fields share the canvas, the display and the running flag;
 * destroyApp clears running, which ends the loop in NDKCanvas.run.
 */
package com.tordetix.mango.ndk;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class NDKMIDlet extends MIDlet {

	public static Thread mainThread;
	public static NDKCanvas canvas;
	public static Display display;
	public static NDKMIDlet inst;
	public static boolean running = false;	

	public NDKMIDlet() {
		inst = this;
	} // constructor NDKMIDlet

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		running = false;
	}

	protected void pauseApp() {
		if (canvas != null) canvas.onPause();	
	}

	protected void startApp() throws MIDletStateChangeException {
	    // On the first start the canvas is still null, so only later starts resume it.
	    if (canvas != null) canvas.onResume();		
		if (!running) {			
			running = true;
			canvas = new NDKCanvas();
			display = Display.getDisplay(this);
			display.setCurrent(canvas);
			mainThread = new Thread(canvas);
			mainThread.start();
		} // if (!running)
	} // startApp

} // class NDKMIDlet
