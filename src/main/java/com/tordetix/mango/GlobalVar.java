/*
 * Static holder for references shared across the app, setting keys, file names and a version
 * lookup. getClientVersion prefers the installed package's versionName and falls back to
 * clientVersion.
 */
package com.tordetix.mango;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.FrameLayout;

public class GlobalVar {
	public static Activity GlobalActivity;
	public static Context GlobalContext;
	public static FrameLayout GlobalLayout;
	
	/**
	 * These fields are static but not final, so any class can reassign them at run time.
	 */
	public static int TOUCH_EVENT_PRESSED = 6;
	public static int TOUCH_EVENT_RELEASED = 7;
	public static int TOUCH_EVENT_DRAGGED = 8;
	public static String SETTING_INFO = "isFirstTimeOpening";
	public static String SETTING_INFO_IS_FIRST = "isFirstTime";

	public static String POSTFIX_ETF = ".etf";

	/* etf zip 配置 */
	public static String ESSENTIAL_FILE_LIST = "client.data";
	public static String CONFIG_FILE_LIST = "config.txt";

	/**
	 * This is the fallback getClientVersion returns when the package's versionName cannot be read.
	 */
	public static String clientVersion = "1.0.0"; // 游戏客户端的版本
	public static boolean formBackAction = false;
	public static boolean pauseUIEvent = false;

	public static String uiMode = "Android";
	public static boolean hasParterLogo = false;

	public static String getUIModel() {
		return GlobalVar.uiMode;
	}

	/**
	 * It returns versionName from the package manager, or clientVersion if the lookup throws
	 * NameNotFoundException or the name is null or empty. GlobalContext must be assigned before
	 * this is called.
	 */
	public static String getClientVersion() {
		String version = null;
		try {
			PackageInfo packInfo = GlobalVar.GlobalContext.getPackageManager().getPackageInfo(GlobalContext.getPackageName(),0);
			version = packInfo.versionName;
		}catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (version == null || version.length() <= 0) {
			version = GlobalVar.clientVersion;
		}
		return version;
	}
}
