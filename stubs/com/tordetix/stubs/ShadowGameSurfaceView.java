/*
 * Stand-in for the native game library: GameSurfaceView's native methods, recorded in NativeLog.
 */
package com.tordetix.stubs;

import android.graphics.Bitmap;

import com.tordetix.mango.GameSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(GameSurfaceView.class)
public class ShadowGameSurfaceView extends ShadowSurfaceView {
	@Implementation
	protected void gmainstart() {
		NativeLog.record("GameSurfaceView.gmainstart()");
	}

	@Implementation
	protected void gmaincreate(int width, int height, Bitmap bitmap) {
		// The bitmap is neither read nor recorded; only the size reaches NativeLog.
		NativeLog.record("GameSurfaceView.gmaincreate(" + width + "," + height + ")");
	}

	@Implementation
	protected void gmainloop() {
		NativeLog.frames++;
	}
}
