package javax.microedition.midlet;

import android.app.Activity;
import android.view.Menu;

import com.tordetix.android.lcdui.Toolkit;

import java.util.Properties;

/**
 * The MIDP application: the host activity sets the DEFAULT_* statics before it creates the MIDlet,
 * and then drives it through doStartApp, doPauseApp and doDestroyApp.
 */
public abstract class MIDlet {
	/**
	 * Must be set before any Canvas is made or any Display shows anything; both read it.
	 */
	public static Activity DEFAULT_ACTIVITY;
	public static Toolkit DEFAULT_TOOLKIT;
	public static Properties DEFAULT_APPLICATION_PROPERTIES;
	public static MIDlet DEFAULT_MIDLET;

	protected Menu menu;

	protected MIDlet() {
		// Only the last MIDlet constructed is kept here.
		DEFAULT_MIDLET = this;
	}

	protected abstract void startApp() throws MIDletStateChangeException;

	protected abstract void pauseApp();

	protected abstract void destroyApp(boolean unconditional) throws MIDletStateChangeException;

	public void doStartApp() throws MIDletStateChangeException {
		startApp();
	}

	public void doPauseApp() {
		pauseApp();
	}

	public void doDestroyApp(boolean unconditional) throws MIDletStateChangeException {
		destroyApp(unconditional);
	}

	public void setMenu(Menu menu) {
		this.menu = menu;
	}
}
