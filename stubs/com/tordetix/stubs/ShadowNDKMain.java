/*
 * Stand-in for the native game library: takes the place of NDKMain's native methods and keeps
 * what each was given in NativeLog.
 */
package com.tordetix.stubs;

import com.tordetix.mango.ndk.NDKMain;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NDKMain.class)
public class ShadowNDKMain {
	@Implementation
	protected static void gmaininitialization(int width, int height, String localDataPath, String imei,
			String uiModel, String clientVersion, String apkPath, String macAddr, String serial) {
		NativeLog.record("gmaininitialization(" + width + "," + height + "," + localDataPath + "," + imei + ","
				+ uiModel + "," + clientVersion + "," + apkPath + "," + macAddr + "," + serial + ")");
	}

	@Implementation
	protected static void gmaincreate(int width, int height) {
		NativeLog.record("gmaincreate(" + width + "," + height + ")");
	}

	@Implementation
	protected static void gmaininitgl() {
		NativeLog.record("gmaininitgl()");
	}

	@Implementation
	protected static void gmainloop() {
		// Only counted, not listed as a call; the touch records below carry this count to show
		// which frame they arrived in.
		NativeLog.frames++;
	}

	@Implementation
	protected static void gmaindestroy() {
		NativeLog.record("gmaindestroy()");
	}

	@Implementation
	protected static void WndTouchEventProc(int x, int y, int action) {
		NativeLog.record("WndTouchEventProc(" + x + "," + y + "," + action + ") frame " + NativeLog.frames);
	}

	@Implementation
	protected static void MultiWndTouchEventProc(int[] ids, float[] xs, float[] ys, int action) {
		NativeLog.record("MultiWndTouchEventProc(" + Arrays.toString(ids) + "," + Arrays.toString(xs) + ","
				+ Arrays.toString(ys) + "," + action + ") frame " + NativeLog.frames);
	}

	@Implementation
	protected static void WndKeyEventProc(int keyCode, int state) {
		NativeLog.record("WndKeyEventProc(" + keyCode + "," + state + ")");
	}
}
