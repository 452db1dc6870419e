package com.tordetix.android.opengl;

public class GLBufferManager {
	public static GLFloatBuffer allocFloatBuffer(int len) {
		return new GLFloatBuffer();
	}

	public static GLShortBuffer allocShortBuffer(int len) {
		return new GLShortBuffer();
	}

	public static void release(GLFloatBuffer buffer) {
	}

	public static void release(GLShortBuffer buffer) {
	}
}
