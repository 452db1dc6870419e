package com.tordetix.mango.ndk;

/**
 * The Java side of the native game core.
 */
public class NDKMain {
	public static boolean ready = false;

	static {
		System.loadLibrary("mango");
	}

	public static native void gmaininitialization(int width, int height, String localDataPath, String imei,
			String uiModel, String clientVersion, String apkPath, String macAddr, String serial);

	public static native void gmaincreate(int width, int height);

	public static native void gmaininitgl();

	public static native void gmainloop();

	public static native void gmaindestroy();

	public static native void WndTouchEventProc(int x, int y, int action);

	public static native void MultiWndTouchEventProc(int[] ids, float[] xs, float[] ys, int action);

	public static native void WndKeyEventProc(int keyCode, int state);
}
