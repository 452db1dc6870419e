package com.tordetix.android.opengl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A direct float buffer in native order, handed out and taken back by GLBufferManager.
 */
public class GLFloatBuffer {
	protected final FloatBuffer buffer;
	protected boolean recyclable = true;

	protected GLFloatBuffer(int capacity) {
		buffer = ByteBuffer.allocateDirect(capacity * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	/**
	 * The ints are float bit patterns (Float.floatToIntBits), as GLTextureWrapper.getAreaParam
	 * writes them.
	 */
	public void put(int[] src, int off, int len) {
		for (int i = off; i < off + len; i++) {
			buffer.put(Float.intBitsToFloat(src[i]));
		}
	}

	public void reset() {
		buffer.position(0);
	}

	public FloatBuffer getBuffer() {
		return buffer;
	}

	/**
	 * A buffer kept by a long-lived paint is set not recyclable, so release leaves it alone.
	 */
	public void setRecyclable(boolean recyclable) {
		this.recyclable = recyclable;
	}
}
