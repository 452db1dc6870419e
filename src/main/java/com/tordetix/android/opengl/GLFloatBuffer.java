package com.tordetix.android.opengl;

import java.nio.FloatBuffer;

public class GLFloatBuffer {
	public void put(int[] src, int off, int len) {
	}

	public void reset() {
	}

	public FloatBuffer getBuffer() {
		return null;
	}

	public void setRecyclable(boolean recyclable) {
	}
}
