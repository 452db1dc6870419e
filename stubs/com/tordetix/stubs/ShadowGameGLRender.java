/*
 * Stand-in for the native game library: GameGLRender's native methods, recorded in NativeLog.
 */
package com.tordetix.stubs;

import com.tordetix.mango.GameGLRender;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GameGLRender.class)
public class ShadowGameGLRender {
	@Implementation
	protected void gmaincreate(int width, int height) {
		NativeLog.record("GameGLRender.gmaincreate(" + width + "," + height + ")");
	}

	@Implementation
	protected void gmainstart() {
		NativeLog.record("GameGLRender.gmainstart()");
	}

	@Implementation
	protected void gmainloop() {
		// Only counted, never listed as a call; AppRun waits on this count.
		NativeLog.frames++;
	}

	@Implementation
	protected void gmaingldraw() {
		NativeLog.record("GameGLRender.gmaingldraw()");
	}
}
