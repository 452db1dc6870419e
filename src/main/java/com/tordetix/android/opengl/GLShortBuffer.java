package com.tordetix.android.opengl;

import java.nio.ShortBuffer;

public class GLShortBuffer {
	public void put(short[] src, int off, int len) {
	}

	public void reset() {
	}

	public ShortBuffer getBuffer() {
		return null;
	}

	public void setRecyclable(boolean recyclable) {
	}
}
