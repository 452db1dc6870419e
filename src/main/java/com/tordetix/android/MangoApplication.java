/*
 * Bridges an Android activity's lifecycle to a MIDlet: StandardActivity forwards each callback to
 * a pre or post hook here, and those hooks create, start, pause and destroy the MIDlet while
 * keeping Platform's static state current. The constructor publishes this object and the activity
 * through static fields and Platform, so a newer instance replaces an older one there. postCreate
 * must run before the other hooks: it builds Platform.handler, records the event thread and
 * registers the screen and call-state listeners that postDestroy later removes. Platform.isActive
 * and SoundPlayer's pause state are switched by lifecycle, focus, screen and telephony events
 * alike.
 */
package com.tordetix.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.tordetix.android.lcdui.Toolkit;
import com.tordetix.android.media.SoundPlayer;
import com.tordetix.android.opengl.GLTextureManager;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public abstract class MangoApplication implements Toolkit, ResourceResolver,
		RolePositionProvider {

	public static Activity context;
	public static MangoApplication instance;
	/**
	 * Set in postCreate; setDefaultTypeface dereferences it, so it must not be called before
	 * postCreate.
	 */
	private static Font DEFAULT_FONT;
	protected MIDlet midlet;
	protected BroadcastReceiver broadcastReceiver;
	protected View defaultView;
	/**
	 * Holds an options menu that arrived before the MIDlet existed; createMIDlet hands it to the
	 * new MIDlet and clears it.
	 */
	protected Menu menu;
	/**
	 * Kept so postDestroy can unregister the same listener it registered.
	 */
	private TeleListener teleListener;

	public MangoApplication(Activity main) {
		instance = this;
		context = main;
		Platform.mainActivity = main;
		Platform.resResolver = this;
		Platform.rolePosProvider = this;
	}

	public MIDlet getMIDlet() {
		return midlet;
	}

	public Handler getHandler() {
		return Platform.handler;
	}

	public void invoke(Runnable runnable) {
		Platform.invoke(runnable);
	}

	public void invokeAndWait(Runnable runnable) {
		Platform.invokeAndWait(runnable);
	}

	public void preCreate(Bundle icicle) {
		Platform.sdkVersion = Build.VERSION.SDK;
	}

	public void postCreate(Bundle icicle) {
		DEFAULT_FONT = Font.getDefaultFont();

		Platform.baseDir = context.getBaseContext().getFilesDir();

		// Texture management is initialised only in OpenGL mode, matching the clear in
		// postDestroy.
		if (Canvas.openglMode)
			GLTextureManager.init(context);

		TelephonyManager mTelephonyMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		mTelephonyMgr.listen(teleListener = new TeleListener(),
				PhoneStateListener.LISTEN_CALL_STATE);

		// The Handler binds to the calling thread's looper and eventThread records that thread;
		// Platform.invoke runs work inline on it and posts from any other thread.
		Platform.handler = new Handler();
		Platform.eventThread = Thread.currentThread();
		Platform.audioMgr = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		Platform.maxVolume = Platform.audioMgr
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		// Fullscreen and no-title are requested here because Android rejects requestWindowFeature
		// once content has been set.
		int fullScreen = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		context.getWindow().setFlags(fullScreen, fullScreen);
		context.requestWindowFeature(Window.FEATURE_NO_TITLE);

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Screen off marks the app inactive and pauses sounds; screen on and user-present
				// only mark it active, and sounds resume later through wakeup when focus returns.
				if (action.equals(Intent.ACTION_SCREEN_OFF)) {
					Platform.isActive = false;
					SoundPlayer.pauseAll();
					activeStateChanged(false);
				} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
					Platform.isActive = true;
					activeStateChanged(true);
				} else if (action.equals(Intent.ACTION_USER_PRESENT)) {
					Platform.isActive = true;
					activeStateChanged(true);
				}
			}
		};
		context.registerReceiver(broadcastReceiver, filter);
	}

	/**
	 * Runs when the window regains focus; resumeAll is called only if a pauseAll left every sound
	 * paused.
	 */
	public void wakeup() {
		Platform.isActive = true;
		SoundPlayer.canPlay = true;
		if (SoundPlayer.allPaused) {
			SoundPlayer.resumeAll();
		}
	}

	public void preResume() {

	}

	public void postResume() {
		Platform.isActive = true;
		// The first resume builds and starts the MIDlet and only logs a start failure; later
		// resumes restart the existing MIDlet and turn a failure into a RuntimeException.
		if (midlet == null) {
			midlet = createMIDlet();
			if (midlet != null) {
				try {
					midlet.doStartApp();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} else {
			try {
				midlet.doStartApp();
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new RuntimeException("couldn't start MIDlet");
			}

		}
	}

	protected void activeStateChanged(boolean active) {

	}

	public void initScreen() {
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		Platform.displayWidth = display.getWidth();
		Platform.displayHeight = display.getHeight();
		Platform.orientation = display.getOrientation();
	}

	protected MIDlet createMIDlet() {
		initScreen();

		Properties properties = new Properties();
		// Load failures, including a missing resource, are swallowed, leaving whatever was read so
		// far (possibly nothing).
		try (InputStream ins = getClass().getResourceAsStream("/jad.properties")) {
			properties.load(ins);
		} catch (Exception ex) {
		}
		Properties sysProps = System.getProperties();
		// Every JAD entry is copied into the system properties; microedition.platform is put
		// afterwards, so it overrides a JAD key of the same name. Example: model X on release 9
		// gives Android.X-9.
		for (Enumeration<Object> emu = properties.keys(); emu
				.hasMoreElements();) {
			Object key = emu.nextElement();
			Object value = properties.get(key);
			sysProps.put(key, value);
		}

		sysProps.put("microedition.platform", "Android."
				+ android.os.Build.MODEL + "-"
				+ android.os.Build.VERSION.RELEASE);

		String midletClassName = getMIDletClass();

		ClassLoader classLoader = context.getClassLoader();
		// These defaults are set before newInstance so the MIDlet's constructor can already see
		// the activity, toolkit and properties.
		MIDlet.DEFAULT_ACTIVITY = context;
		MIDlet.DEFAULT_TOOLKIT = this;
		MIDlet.DEFAULT_APPLICATION_PROPERTIES = properties;
		MIDlet midlet;
		try {
			Class<?> midletClass = Class.forName(midletClassName, true,
					classLoader);
			midlet = (MIDlet) midletClass.newInstance();
		} catch (Exception ex) {
			throw new RuntimeException("unable to load class " + midletClassName, ex);
		}

		if (menu != null) {
			midlet.setMenu(menu);
			menu = null;
		}
		return midlet;
	}

	public void postConfigurationChanged(Configuration newConfig) {
		// Screen metrics are refreshed only while active; an inactive app keeps the previous
		// values.
		if (Platform.isActive) {
			initScreen();
		}
	}

	/**
	 * Destroys unconditionally, then clears midlet so postStop, prePause and postResume treat it
	 * as gone.
	 */
	public void preDestory() {
		try {
			if (midlet != null) {
				midlet.doDestroyApp(true);

				midlet = null;
			}
		} catch (Exception ex) {
			throw new RuntimeException("unable to destroy", ex);
		}

	}

	public void postDestroy() {
		// GL cleanup failures are logged so unregistering the receiver and telephony listener
		// still happens.
		if (Canvas.openglMode) {
			try {
				GLTextureManager.clear();
				GLTextureManager.update(null);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Pairs with registerReceiver and listen in postCreate; calling this without that
		// registration throws.
		context.unregisterReceiver(broadcastReceiver);
		((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
				.listen(teleListener, PhoneStateListener.LISTEN_NONE);
	}

	public void postRestart() {
		Platform.isActive = true;
	}

	public void postStart() {

	}

	/**
	 * Pauses the MIDlet before sounds; a pause failure is rethrown, so pauseAll and the inactive
	 * flag are then skipped.
	 */
	public void postStop() {
		try {
			if (midlet != null) {
				midlet.doPauseApp();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException("unable to freeze app", ex);
		}

		SoundPlayer.pauseAll();
		Platform.isActive = false;
	}

	public void prePause() {
		try {
			if (midlet != null) {
				midlet.doPauseApp();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException("unable to freeze app", ex);
		}
		Platform.isActive = false;
		SoundPlayer.pauseAll();
	}

	public void postPause() {

	}

	/**
	 * Before the MIDlet exists the menu is parked in the field and handed over by createMIDlet.
	 */
	public void preCreateOptionsMenu(Menu menu) {
		if (midlet != null) {
			midlet.setMenu(menu);
		} else {
			this.menu = menu;
		}
	}

	protected abstract boolean onKeyMenuDown();

	protected abstract boolean onKeyBackDown();

	protected abstract boolean onKeyVolumeUp();

	protected abstract boolean onKeyVolumeDown();

	/**
	 * Back, menu and volume keys go to the subclass hooks, whose result says whether the key was
	 * consumed; any other key returns false so StandardActivity passes it to Activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return onKeyBackDown();
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			return onKeyMenuDown();
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return onKeyVolumeDown();
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return onKeyVolumeUp();
		}
		return false;
	}

	/**
	 * Losing focus only blocks new playback without pausing current sounds; regaining it runs
	 * wakeup.
	 */
	public void postWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			wakeup();
		} else {
			SoundPlayer.canPlay = false;
		}
	}

	/**
	 * Ringing pauses all sounds and marks the app inactive; idle marks it active again but leaves
	 * sounds paused until wakeup; off-hook only logs.
	 */
	class TeleListener extends PhoneStateListener {
		private static final String TAG = "Telephony";

		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				Log.e(TAG, "CALL_STATE_IDLE");
				Platform.isActive = true;
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				Log.e(TAG, "CALL_STATE_OFFHOOK");
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				Log.e(TAG, "CALL_STATE_RINGING");
				SoundPlayer.pauseAll();
				Platform.isActive = false;
				break;
			}
		}
	}

	protected abstract String getMIDletClass();

	protected abstract Class getResourceClass();

	/**
	 * Each dot-separated part but the last selects a nested class by name suffix, and the last is
	 * read as a static int field. Example: "drawable.icon" finds the nested class ending in
	 * $drawable, then returns its icon field; a single part like "icon" reads the field straight
	 * from the resource class.
	 */
	public int getResourceId(String name) {
		String[] splits = name.split("\\.");
		Class c = getResourceClass();
		for (int i = 0; i < splits.length; i++) {
			String s = splits[i];
			if (i < splits.length - 1) {
				Class[] childClasses = c.getDeclaredClasses();
				Class found = null;
				for (int j = 0; j < childClasses.length; j++) {
					Class childClass = childClasses[j];
					if (childClass.getName().endsWith("$" + s)) {
						found = childClass;
						break;
					}
				}
				if (found == null) {
					throw new RuntimeException("no class " + name + "(" + s
							+ ") in " + c.getName());
				}
				c = found;
			} else {
				try {
					return c.getField(s).getInt(null);
				} catch (Exception e) {
					throw new RuntimeException("no field " + s + " in "
							+ c.getName());
				}
			}
		}
		// Reached only when the split yields no parts, for example the name ".".
		throw new RuntimeException("no resource " + name);
	}

	/**
	 * Reports the laid-out size of defaultView, which can differ from Platform.displayWidth and
	 * displayHeight read by initScreen.
	 */
	public int getScreenHeight() {
		return defaultView.getHeight();
	}

	public int getScreenWidth() {
		return defaultView.getWidth();
	}

	public View getDefaultView() {
		return defaultView;
	}

	public View inflate(int resource) {
		return context.getLayoutInflater().inflate(resource, null, false);
	}

	public void setDefaultTypeface(TextView textView) {
		textView.setTypeface(DEFAULT_FONT.getTypefacePaint().getTypeface());
		textView.setTextSize(Font.SIZE_LARGE);
	}

	/**
	 * Blocks until the synthetic back press has been dispatched on the event thread, or runs it
	 * inline when already there.
	 */
	public void sendBackKeyDown() {
		invokeAndWait(new Runnable() {
			public void run() {
				context.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_BACK));
			}
		});
	}

	/**
	 * Finishes the activity only while it is in the background.
	 */
	public void postLowMemory() {
		if (!Platform.isActive) {
			context.finish();
		}
	}
	
	/**
	 * Default does nothing and reports 0; the int-based overloads are the abstract ones.
	 */
	public int playSoundEffect(String name) {
		return 0;
	}
	
	public void createSoundEffect(String name) {
	}

	public abstract void createSoundEffect(int resourceId);

	public abstract int playSoundEffect(int resourceId);

	public abstract void startAPNS();

	public abstract void stopAPNS();

	public abstract boolean isServiceRunning(String name);

}
