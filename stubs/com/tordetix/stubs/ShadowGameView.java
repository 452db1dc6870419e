/*
 * Stand-in for the native game library: GameView's native methods, recorded in NativeLog.
 */
package com.tordetix.stubs;

import android.graphics.Bitmap;

import com.tordetix.mango.GameView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GameView.class)
public class ShadowGameView {
	@Implementation
	protected void gmainstart() {
		NativeLog.record("GameView.gmainstart()");
	}

	@Implementation
	protected void gmaincreate(int width, int height, Bitmap bitmap) {
		// The bitmap goes unread; only the size is recorded.
		NativeLog.record("GameView.gmaincreate(" + width + "," + height + ")");
	}

	@Implementation
	protected void gmainloop() {
		NativeLog.frames++;
	}
}
