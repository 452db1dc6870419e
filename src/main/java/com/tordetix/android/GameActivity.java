/*
 * Hosts a MIDlet game inside an Android activity and bridges the two: it implements the toolkit,
 * resource-lookup and role-position hooks and publishes itself, its handler, main thread, lock,
 * audio and screen data through static fields mirrored into Platform. onCreate captures the main
 * thread and handler that invoke and invokeAndWait use to run work on that thread. The first
 * onResume builds the MIDlet from jad.properties on a background thread and starts it, and later
 * lifecycle calls pause, restart or destroy it. Screen, call, focus and lifecycle events write the
 * shared isActive and isVisible flags and pause or resume SoundPlayer. Subclasses supply the key,
 * sound, push, service and resource hooks.
 */
package com.tordetix.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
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

import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The constructor overwrites DEFAULT_ACTIVITY and the Platform references, so the most recently
 * constructed instance is the one every static helper and Platform user reaches.
 */
public abstract class GameActivity extends Activity implements Toolkit, ResourceResolver, RolePositionProvider {

	/**
	 * Classpath resource read from the root by createMIDlet; its entries become system properties
	 * and the MIDlet's application properties.
	 */
	private static final String JAD_PROPERTIES = "jad.properties";
	
	/**
	 * Key naming the MIDlet class to load; if it is absent the class name is null, Class.forName
	 * throws, and the wrapped RuntimeException reports it.
	 */
	private static final String MIDLET_PROPERTY = "MIDlet-Class";
	
	private static final String SYSTEM_OUT = "System.out";
	private static final String SYSTEM_ERR = "System.err";
	
	private static final String TAG = "GameActivity";
	
	/**
	 * Set by the constructor; the static getPhoneNumber and getAPN reach system services through
	 * it.
	 */
	public static GameActivity DEFAULT_ACTIVITY;
	
	/**
	 * Written by the MIDlet thread started in onResume and read on the main thread, hence
	 * volatile; it is null until that thread has built the MIDlet, and again after onDestroy.
	 */
	protected volatile MIDlet midlet;
	
	/**
	 * Options menu created before the MIDlet existed; createMIDlet hands it over and clears it.
	 */
	protected Menu menu;
	
	/**
	 * True from resume until pause or stop, and cleared by screen-off and ringing calls; every
	 * write here is copied to Platform.isActive.
	 */
	public static boolean isActive = false;
	
	/**
	 * Mirrors window focus; screen-on and call-end resume sounds only while this is true.
	 */
	public static boolean isVisible = false;
	
	private Handler handler;
	
	public static int maxVolume;
	
	/**
	 * Main thread captured in onCreate; invoke and invokeAndWait run work inline when they are
	 * already on it.
	 */
	private Thread eventThread;
	
	/**
	 * Non-null after the first onResume, which is how later resumes know to restart the existing
	 * MIDlet instead of building another.
	 */
	private Thread midletThread;
	
	private BroadcastReceiver screenReceiver;
	  
	/**
	 * Monitor shared by invokeAndWait and its posted wrapper, also published as
	 * Platform.invokeLock.
	 */
	private Object lock = new Object();
	
	public static File baseDir;
	
	private PowerManager.WakeLock wakeLock = null;
	
	public static AudioManager audioMgr;
	
	/**
	 * 手机是否处在横屏状态下
	 */
	public static int orientation;
	
	protected View defaultView;
	
	/**
	 * Set through setCurrentDisplay; onKeyDown checks it to route the back key into a Form's
	 * commands.
	 */
	public Displayable curDisplay;
	
	private static Font DEFAULT_FONT;
	
	public static int displayWidth;
	
	public static int displayHeight;
	
	private boolean pausedByCall;
	
	/**
	 * onKeyDown only ever sets this to true, when the back key fired a Form's back command.
	 */
	public boolean formBackAction = false;
	
	public boolean pauseUIEvent = false;
	
	/**
	 * Used only as a label in the lifecycle log lines.
	 */
	private static final String SCREEN_CHANGED = "screenChanged";
	
	public GameActivity() {
		DEFAULT_ACTIVITY = this;
		Platform.mainActivity = this;
		Platform.resResolver = this;
		Platform.rolePosProvider = this;
	}

	public MIDlet getMIDlet() {
		return midlet;
	}
	
	public android.os.Handler getHandler() {
		return handler;
	}
	
	
	/**
	 * @see Toolkit#invoke(Runnable)
	 */
	public void invoke(Runnable runnable) {
		// On the main thread the work runs at once; from any other thread it is queued there and
		// this returns without waiting.
		if (Thread.currentThread() == eventThread) {
			runnable.run();
		} else {
			handler.post(runnable);
		}
	}
	
	/**
	 * @see Toolkit#invokeAndWait(Runnable)
	 */
	public void invokeAndWait(final Runnable runnable) {
		if (Thread.currentThread() == eventThread) {
			runnable.run();
		} else {
			// Runs the work under the lock and then wakes the one caller waiting on it.
			Runnable r = new Runnable() {
				public void run() {
					synchronized (lock) {
						runnable.run();
						lock.notify();
					}
				}
			};
			
			// Posting while holding the lock keeps the wrapper out of its synchronized block until
			// lock.wait releases the monitor, so its notify cannot fire before the caller waits.
			// On the main thread the work runs inline, since waiting there would block the thread
			// that must run it.
			synchronized (lock) {
				handler.post(r);
				
				try {
					lock.wait();
				} catch (InterruptedException e) {
					// ignore
				}
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle icicle) {
		sdkVersion = getAndroidSDKVersion();
		Platform.sdkVersion = sdkVersion;
		
		super.onCreate(icicle);		
		
		DEFAULT_FONT = Font.getDefaultFont();
		
		baseDir = getBaseContext().getFilesDir();
		Platform.baseDir = baseDir;
		// GL texture state is set up only in OpenGL mode; onDestroy clears it under the same
		// condition.
		if (Canvas.openglMode) {
			GLTextureManager.init(this);
		}
		
		TelephonyManager mTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
        // The call listener is never unregistered in this class; it lives until onDestroy ends the
        // process.
        mTelephonyMgr.listen(new TeleListener(),PhoneStateListener.LISTEN_CALL_STATE);
		
		// Created on the main thread, so posts go to the main looper; this is the thread invoke
		// compares against.
		handler = new Handler();
		eventThread = Thread.currentThread();
		
		Platform.handler = handler;
		Platform.eventThread = eventThread;
		Platform.invokeLock = lock;
		
		audioMgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		maxVolume = audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		
		Platform.audioMgr = audioMgr;
		Platform.maxVolume = maxVolume;
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// requestWindowFeature must come before any content is set, so subclasses may call
		// setContentView only after this super call returns.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		isActive = true;
		Platform.isActive = isActive;
		Log.d("onResume()", "onResume(), ----------------------------------------------");
		
		// The receiver is registered on the first resume only and unregistered in onDestroy, so
		// screen events reach one listener, also while the activity is paused.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		BroadcastReceiver br = new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals(Intent.ACTION_SCREEN_OFF)) {
					isActive = false;
					Platform.isActive = isActive;
					SoundPlayer.screenChangeOff = true;
					SoundPlayer.pauseAll();
					Log.d("", "action.equals(Intent.ACTION_SCREEN_OFF)");
					activeStateChanged(isActive);
				} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
					isActive = true;
					Platform.isActive = isActive;
					// Screen-on resumes sound only when the window has focus; otherwise
					// onWindowFocusChanged resumes it once focus returns.
					if (isVisible) {
						SoundPlayer.screenChangeOff = false;
						SoundPlayer.resumeAll();
					}
					Log.d("", "action.equals(Intent.ACTION_SCREEN_ON)");
					activeStateChanged(isActive);
				} else if (action.equals(Intent.ACTION_USER_PRESENT)) {
					isActive = true;
					Platform.isActive = isActive;
					Log.d("", "action.equals(Intent.ACTION_USER_PRESENT)");
					activeStateChanged(isActive);
				}
			}
			
		};
		if (screenReceiver == null) {
			screenReceiver = br;
			registerReceiver(br, filter);
		}
		
		// On the first resume the MIDlet is built on a background thread, so onResume does not
		// block on class loading and the startApp call. Until that thread assigns midlet, the null
		// checks here and in onPause, onStop and onCreateOptionsMenu treat it as absent, and that
		// thread is the one that starts it.
		if (midletThread == null) {
			midletThread = new Thread() {
				@Override
				public void run() {
					MIDlet midlet = createMIDlet();
					GameActivity.this.midlet = midlet;
					
					if (midlet != null) {
						try {
							// A start failure on this thread is only printed; the MIDlet stays
							// assigned, and later resumes call doStartApp on it again.
							midlet.doStartApp();
						} catch (Exception ex) {
							ex.printStackTrace();							
						}
					}
				}	

			};
			
			midletThread.start();			
		} else if (midlet != null) {
			try {
				midlet.doStartApp();			
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new RuntimeException("couldn't start MIDlet");
			}
		}
	}
	
	public void initScreen() {
		// Re-reads display size and rotation into the static fields and Platform; runs when the
		// MIDlet is created, on the MIDlet thread, and on configuration changes while active.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		displayWidth = display.getWidth();
		displayHeight = display.getHeight();
		orientation = display.getOrientation();
		Platform.displayWidth = display.getWidth();
		Platform.displayHeight = display.getHeight();
		Platform.orientation = orientation;
	}
	
	protected MIDlet createMIDlet() {
		initScreen();
		
		Properties properties = new Properties();
		
		// Any failure, including an absent resource whose null stream makes load throw, aborts
		// MIDlet creation with a RuntimeException on the MIDlet thread.
		try (InputStream ins = getClass().getResourceAsStream("/" + JAD_PROPERTIES)) {
			properties.load(ins);
		} catch (Exception ex) {
			throw new RuntimeException("error loading " + JAD_PROPERTIES, ex);
		}
		
		// set system properties
		Properties sysProps = System.getProperties();
		
		// Every jad entry is copied into the system properties, replacing same-named keys.
		for (Enumeration<?> emu = properties.keys(); emu.hasMoreElements(); ) {
			Object key = emu.nextElement(),
				value = properties.get(key);
			
			sysProps.put(key, value);
		}
	
		//设置平台信息
		sysProps.put("microedition.platform", "Android." + Build.MODEL + "-" + Build.VERSION.RELEASE);
	
		
		// The platform value put just above overrides any jad entry of that name because it is
		// written after the copy loop; its form is Android.<model>-<release>.
		System.out.println("microedition.platform=" + sysProps.getProperty("microedition.platform"));
		
		String midletClassName = properties.getProperty(MIDLET_PROPERTY);
		
		ClassLoader classLoader = getClassLoader();
		
		Class<?> midletClass;
		
		MIDlet midlet;
		
		// These statics are set before the MIDlet class is loaded and constructed, so its static
		// initializers and constructor can already reach the activity, toolkit and properties.
		MIDlet.DEFAULT_ACTIVITY = this;
		MIDlet.DEFAULT_TOOLKIT = this;
		MIDlet.DEFAULT_APPLICATION_PROPERTIES = properties;
		
		try {
			// The class is loaded and initialized through the activity's class loader; newInstance
			// needs an accessible no-argument constructor, and any failure is rethrown with the
			// class name.
			midletClass = Class.forName(midletClassName, true, classLoader);			
			midlet = (MIDlet)midletClass.newInstance();
		} catch (Exception ex) {
			throw new RuntimeException("unable to load class " + midletClassName, ex);
		}
		
		// A menu saved by onCreateOptionsMenu before the MIDlet existed is passed on now and
		// cleared, so it is handed over only once.
		if (menu != null) {
			midlet.setMenu(menu);
			menu = null;
		}
		
		Log.v("", "midletClassName=" + midletClassName);
		
		return midlet;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		System.out.println("-----GameActivity.onConfigurationChanged()-----------");
		Log.d("", "onConfigurationChanged");
		// 检测实际方向
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			Log.d("", "********this is a portrait");
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.d("", "this is a landscape *************");
		}
		// Screen metrics are re-read only while active; a change while inactive leaves the old
		// values in place.
		if (isActive) {
			initScreen();
		}
	}

	/**
	 * tears down MIDlet and exits the process
	 */
	@Override
	protected void onDestroy() {
		try {
			if (midlet != null) {
				// doDestroyApp(true) runs before super.onDestroy and the receiver and texture
				// cleanup below.
				midlet.doDestroyApp(true);
				midlet = null;
			}
		} catch (Exception ex) {
			throw new RuntimeException("unable to destroy", ex);
		}
		
		super.onDestroy();
		if (screenReceiver != null) {
			unregisterReceiver(screenReceiver);
		}
		if (Canvas.openglMode) {
			try {
				GLTextureManager.clear();
				GLTextureManager.update(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		Log.d("onDestroy()", "onDestroy(), " + SCREEN_CHANGED + "=");
		// Ends the process, so no static state such as DEFAULT_ACTIVITY or the flags carries into
		// a later launch.
		System.exit(0);
	}

	/**
	 * marks the activity active and resumes sounds
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d("onRestart()", "onRestart(), " + SCREEN_CHANGED + "=");
		// Sounds resume here before focus returns; onWindowFocusChanged calls resumeAll again once
		// the window regains focus.
		isActive = true;
		Platform.isActive = isActive;
		SoundPlayer.screenChangeOff = false;
		SoundPlayer.resumeAll();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "onStart(), " + SCREEN_CHANGED + "=");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop(), " + SCREEN_CHANGED + "=");
		
		// doPauseApp is called here as well as in onPause, so a normal pause followed by stop
		// reaches the MIDlet twice.
		try {
			if (midlet != null) {
				midlet.doPauseApp();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			
			throw new RuntimeException("unable to freeze app", ex);
		}
		
		// Sounds are paused on stop, not on pause; onPause only pauses the MIDlet, releases the
		// wake lock and clears isActive.
		SoundPlayer.screenChangeOff = true;
		SoundPlayer.pauseAll();
		isActive = false;
		Platform.isActive = isActive;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		Log.d(TAG, "onSaveInstanceState(), " + SCREEN_CHANGED + "=" );
	}

	/**
	 * fires pause event
	 */
	@Override
	protected void onPause() {
		Log.d(TAG, "onPause(), " + SCREEN_CHANGED);
		
		try {
			if (midlet != null) {
				midlet.doPauseApp();				
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			
			throw new RuntimeException("unable to freeze app", ex);
		}
		
		// Released only when this field holds a lock.
		if (wakeLock != null) {
			wakeLock.release();
		}
		isActive = false;
		Platform.isActive = isActive;
		super.onPause();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Before the MIDlet exists the menu is kept for createMIDlet to pass on.
		if (midlet != null) {
			midlet.setMenu(menu);	
		} else {
			this.menu = menu;
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Builds a back key press and dispatches it on the main thread, where it reaches onKeyDown; a
	 * caller on another thread blocks until dispatch is done.
	 */
	public void sendBackKeyDown() {
		invokeAndWait(new Runnable() {
			public void run() {
				dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			}
		});
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// While a Form is shown the back key is always consumed: the first command whose label
			// starts or ends with the back label text is fired through the form's listener, and if
			// none matches nothing else happens.
			if (curDisplay instanceof Form) {
				Form form = (Form)(curDisplay);
				@SuppressWarnings("unchecked")
				Vector<Command> commands = form.getCommands();
				int count = commands.size();
				for (int i = 0; i < count; i++) {
					String commandName = commands.elementAt(i).getLabel();
					if (commandName.startsWith("返回") || commandName.endsWith("返回")) {
						form.getCommandListener().commandAction(commands.elementAt(i), form);
						formBackAction = true;
						break;
					}
				}
				consumed = true; //表格显示时，屏蔽Back键
			} else {
				// For any other displayable, the subclass's onKeyBackDown result decides whether
				// the key is consumed.
				consumed = onKeyBackDown(); //系统处理Back键事件
			}
		} else {
			// Menu and volume keys notify the subclass first, but their boolean results are not
			// used; consumption comes from the default Activity handling.
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				onKeyMenuDown();
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				onKeyVolumeDown();
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				onKeyVolumeUp();
			}

			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}

	public void keyBackDown() {
		
	}
	
	/**
	 * 功能：处理音量增大键
	 */
	protected abstract boolean onKeyVolumeUp();

	/**
	 * 功能：处理音量减小键
	 */
	protected abstract boolean onKeyVolumeDown();
	
	/**
	 * 功能：处理Menu键
	 */
	protected abstract boolean onKeyMenuDown();
	
	/**
	 * 功能：处理Back键
	 */
	protected abstract boolean onKeyBackDown();
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus, not the lifecycle, drives isVisible; losing focus does not pause sounds here.
		isVisible = hasFocus;
		if (isVisible) {
			//恢复播放音乐
			SoundPlayer.screenChangeOff = false;
			SoundPlayer.resumeAll();
		}
	}

	
	/**
     * Returns the resource ID for a resource.
     * 
     * <p>This method implements {@link ResourceResolver}.
     */
    public int getResourceId(String resourceName) {
        // Splits a dotted path such as layout.login: every part but the last names a nested class,
        // found by a binary name ending in $ plus the part, starting from getLayoutClass; the last
        // part names a public static int field read with a null receiver. So layout.login walks to
        // the class ending in $layout and returns its login field.
        String[] splits = resourceName.split("\\.");
        
        Class<?> c = getLayoutClass();
        
        for (int i = 0; i < splits.length; i++) {
            String name = splits[i];
            
            if (i < splits.length - 1) {
                Class<?>[] childClasses = c.getDeclaredClasses();
                
                Class<?> found = null;
                
                for (int j = 0; j < childClasses.length; j++) {
                    Class<?> childClass = childClasses[j];
                    
                    if (childClass.getName().endsWith("$" + name)) {
                        found = childClass;
                        break;
                    }
                }
    
                // The message names both the full path and the part that had no nested class.
                if (found == null) {
                    throw new RuntimeException("no class " + resourceName + '(' + name + ')' + 
                        " in " + c.getName());
                }
            
                c = found;        
            } else {
                // Any reflection failure, a missing field or a field of the wrong type alike,
                // becomes the no-field exception below.
                try {
                    return c.getField(name).getInt(null);
                } catch (Exception ex) {
                    // ignore
                }
                
                throw new RuntimeException("no field " + name + " in " + c.getName());
            }
        }
        
        // Reached only when the split yields no parts, as for the input ".", because split drops
        // trailing empty strings; an empty input gives one empty part and ends in the no-field
        // error instead.
        throw new RuntimeException("no resource " + resourceName);
    }
    
    protected abstract Class getLayoutClass();
    
    /**
     * Returns the position of the role's feet.
     */
    public abstract int getRoleX();
    
    /**
     * Returns the position of the role's feet.
     */
    public abstract int getRoleY();
    
    
    /**
     * Returns the height of the screen.
     */
    public int getScreenHeight() {
    	// Measured from defaultView, so it is the view's laid-out size, zero before layout, and
    	// defaultView must be set first.
    	return defaultView.getHeight();
    }
    
    /**
     * Gets the width of the screen.
     */
    public int getScreenWidth() {
    	return defaultView.getWidth();
    }
    
    /**
     * Returns the current view.
     */
    public View getDefaultView() {
    	return defaultView;
    }
    
    /**
     * Returns the root view corresponding to a given resource ID (e.g.
     * <code>R.layout.login</code>).
     */
    public View inflate(int resourceId) {
    	// Inflated with no parent, so layout parameters on the XML root are not applied.
    	return getLayoutInflater().inflate(resourceId, null, false);    	   	
    }
    
    /**
     * Applies the default J2ME font to a text view.
     */
    public void setDefaultTypeface(TextView textView) {
    	// Uses the font captured in onCreate, so this must run after it; the Font.SIZE_LARGE
    	// constant's value is passed as a text size in scaled pixels.
    	textView.setTypeface(DEFAULT_FONT.getTypefacePaint().getTypeface());
    	textView.setTextSize(Font.SIZE_LARGE);
    }
    
    /**
     * Sets the currently shown displayable.
     */
    public void setCurrentDisplay(Displayable display) {
    	curDisplay = display;
    }
	
	/**
	 * 内存不足且不在前台时结束Activity
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Inactive covers pause, stop, screen-off and ringing calls, so a game in the foreground
		// is kept.
		if (!isActive) {
			finish();
		}
	}
	
	public void restart() {
		// Only finishes the activity; onDestroy then ends the process.
		finish();
	}
	
	private static String sdkVersion;
	
	private String getAndroidSDKVersion() {
		
		String version = null;
		try {
			// The string form of the device's API level.
			version = Build.VERSION.SDK;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return version;
	}
	
	public static String getSDKVersion() {
		return sdkVersion;
	}
	
	/**
	 * 根据音效Id播放声音
	 * @param resId
	 */
	public abstract int playSoundEffect(int resId);
	
	/**
	 * 播放音效
	 * @param name
	 */
	public int playSoundEffect(String name) {
		return 0;
	}

	public abstract void createSoundEffect(int resId);
	/**
	 * 创建音效
	 * @param name
	 */
	public void createSoundEffect(String name) {
		
	}
	/**
	 * 启动推送服务
	 */
	public abstract void startAPNS();  
	
	public abstract void stopAPNS();
	
	public static String getPhoneNumber() {
		// Static helpers go through DEFAULT_ACTIVITY, so an instance must have been constructed;
		// the returned number can be null when the device does not report one.
		TelephonyManager phoneMgr = (TelephonyManager)DEFAULT_ACTIVITY.getSystemService(Context.TELEPHONY_SERVICE);
		return phoneMgr.getLine1Number();
	}
	
	public static String getAPN() {
		ConnectivityManager connManager = (ConnectivityManager)DEFAULT_ACTIVITY.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Always returns a non-null string: the mobile network's extra info, or an empty string
		// when there is no mobile network info or no extra info.
		NetworkInfo info = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		String currentAPN = null;
		if (info == null) {
			currentAPN = "";
		} else {
			currentAPN = info.getExtraInfo();
			if (currentAPN == null) {
				currentAPN = "";
			}
		}
		
		return currentAPN;
	}
	
	/**
	 * Called from the screen receiver after isActive is updated, for screen-off, screen-on and
	 * user-present broadcasts.
	 */
	protected abstract void activeStateChanged(boolean state); 
	/**
	 * 根据名字查找资源
	 */
	public abstract byte[] findResource(String resourceName);
	
	public void pay(final String uid) {}
	
	/**
	 * 监听通话状态
	 */
    class TeleListener extends PhoneStateListener {
    	private static final String TAG = "Telephony";
    	
        @Override
        public void onCallStateChanged(int state,String incomingNumber)
        {
	        super.onCallStateChanged(state,incomingNumber);
	        switch(state)
	        {
	        	case TelephonyManager.CALL_STATE_RINGING:
	        	{
	        		Log.e(TAG, "CALL_STATE_RINGING");
	        		// pausedByCall marks that a ringing call paused the sounds. On idle, the activity is
	        		// marked active and sounds resume only then, and only while the game is in front;
	        		// else the return to the game resumes them. Every idle resets the flag.
	        		pausedByCall = true;
	        		SoundPlayer.phoneCalling = true;
	        		SoundPlayer.pauseAll();
	        		isActive = false;
					Platform.isActive = isActive;
	        	}
	        	break;
	        	
	        	// Off-hook only logs; a pause made while ringing stays in place until the idle
	        	// state that ends the call.
	        	case TelephonyManager.CALL_STATE_OFFHOOK:
	        		Log.e(TAG, "CALL_STATE_OFFHOOK");
	        	break;
	        	
	        	case TelephonyManager.CALL_STATE_IDLE:
	        	{
	        		Log.e(TAG, "CALL_STATE_IDLE");
	        		SoundPlayer.phoneCalling = false;
	        		
	        		if (pausedByCall && isVisible) {
	        			isActive = true;
	        			Platform.isActive = isActive;
	        			SoundPlayer.resumeAll();
	        		}
	        		pausedByCall = false;
	        	}
	        	break;
	        }
        }
    }
    
	public void setUserInfo(String uid, int type) {}
	
	/**
	 * 检查Service是否启动
	 * @param serviceName 包名.类名
	 */
	public abstract boolean isServiceRunning(String serviceName);
}
