/*
 * Holds process-wide static state shared by the Android glue and the MIDlet runtime: the main
 * activity, the event thread and its Handler, screen metrics, audio settings and the active flag.
 * MangoApplication fills most fields in its constructor and postCreate, so invoke, invokeAndWait
 * and the device queries need those to have run first. Resource lookup and role position go
 * through pluggable providers and fall back to null or 0 when none is set.
 */
package com.tordetix.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.telephony.TelephonyManager;

import java.io.File;

import javax.microedition.lcdui.Displayable;

public class Platform {
	public static Activity mainActivity;
	/**
	 * Monitor used only by invokeAndWait to hand completion back to the waiting thread.
	 */
	public static Object invokeLock = new Object();
	public static Handler handler;
	public static Thread eventThread;
	public static File baseDir;
	public static String sdkVersion;
	public static boolean isActive;
	public static Displayable curDisplay;
	public static boolean autoShowDisplay = true;

	public static AudioManager audioMgr;
	public static int maxVolume;

	public static int displayWidth;
	public static int displayHeight;
	public static int orientation;

	public static ResourceResolver resResolver;
	public static RolePositionProvider rolePosProvider;

	public static byte[] findResource(String resName) {
		if (resResolver != null) {
			return resResolver.findResource(resName);
		}
		return null;
	}

	public static int getRoleX() {
		if (rolePosProvider != null) {
			return rolePosProvider.getRoleX();
		}
		return 0;
	}

	public static int getRoleY() {
		if (rolePosProvider != null) {
			return rolePosProvider.getRoleY();
		}
		return 0;
	}

	/**
	 * A GameActivity restarts itself; any other main activity is simply finished.
	 */
	public static void restart() {
		if (mainActivity instanceof GameActivity) {
			((GameActivity) mainActivity).restart();
		} else {
			mainActivity.finish();
		}
	}

	/**
	 * Runs inline on the event thread; elsewhere it queues the work and returns without waiting.
	 */
	public static void invoke(final Runnable runnable) {
		if (Thread.currentThread() == eventThread) {
			runnable.run();
		} else {
			handler.post(runnable);
		}
	}

	public static void invokeAndWait(final Runnable runnable) {
		if (Thread.currentThread() == eventThread) {
			runnable.run();
		} else {
			Runnable r = new Runnable() {
				public void run() {
					synchronized (invokeLock) {
						runnable.run();
						invokeLock.notify();
					}
				}
			};
			// The lock is held across post and wait, so the posted runnable cannot notify before
			// this thread is waiting; wait releases the lock to let it run.
			synchronized (invokeLock) {
				handler.post(r);
				try {
					// An interrupt ends the wait early, and the posted runnable may still run
					// afterwards.
					invokeLock.wait();
				} catch (InterruptedException e) {
				}
			}
		}
	}

	public static void setCurrentDisplay(Displayable disp) {
		curDisplay = disp;
		if (mainActivity instanceof GameActivity) {
			((GameActivity) mainActivity).setCurrentDisplay(disp);
		}
	}

	/**
	 * Keeps Platform's and GameActivity's copies of the screen size in step.
	 */
	public static void setScreenSize(int w, int h) {
		displayWidth = w;
		displayHeight = h;

		GameActivity.displayWidth = w;
		GameActivity.displayHeight = h;
	}

	public static String getPhoneNumber() {
		TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager) mainActivity
				.getSystemService(Context.TELEPHONY_SERVICE);
		return mTelephonyMgr.getLine1Number();
	}

	/**
	 * Returns an empty string when there is no mobile network info or it carries no extra info.
	 */
	public static String getAPN() {
		ConnectivityManager cm = (ConnectivityManager) mainActivity
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		String currentAPN;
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

	public static String getGLVersion() {
		PackageManager packageManager = mainActivity.getPackageManager();
		FeatureInfo[] featureInfos = packageManager
				.getSystemAvailableFeatures();
		String ret = "1.0";
		if (featureInfos != null && featureInfos.length > 0) {
			for (FeatureInfo featureInfo : featureInfos) {
				// Versions are compared as strings, so the lexicographically largest wins.
				// Example: "1.0" against "3.0" picks "3.0", giving "OpenGL3.0".
				if (ret.compareTo(featureInfo.getGlEsVersion()) < 0) {
					ret = featureInfo.getGlEsVersion();
				}
			}
		}
		return "OpenGL" + ret;
	}
}
