package com.tordetix.android.opengl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * A direct short buffer in native order, handed out and taken back by GLBufferManager.
 */
public class GLShortBuffer {
	protected final ShortBuffer buffer;
	protected boolean recyclable = true;

	protected GLShortBuffer(int capacity) {
		buffer = ByteBuffer.allocateDirect(capacity * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
	}

	public void put(short[] src, int off, int len) {
		buffer.put(src, off, len);
	}

	public void reset() {
		buffer.position(0);
	}

	public ShortBuffer getBuffer() {
		return buffer;
	}

	/**
	 * A buffer kept by a long-lived paint is set not recyclable, so release leaves it alone.
	 */
	public void setRecyclable(boolean recyclable) {
		this.recyclable = recyclable;
	}
}
