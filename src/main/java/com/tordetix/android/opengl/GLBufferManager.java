package com.tordetix.android.opengl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pools of direct buffers, kept by capacity (powers of two, at least 16), shared by all threads.
 * A buffer handed out holds len values: its limit is len and its position 0.
 */
public class GLBufferManager {
	protected static Map<Integer, List<GLFloatBuffer>> floatPool = new HashMap<Integer, List<GLFloatBuffer>>();
	protected static Map<Integer, List<GLShortBuffer>> shortPool = new HashMap<Integer, List<GLShortBuffer>>();

	protected static int capacityFor(int len) {
		int cap = 16;
		while (cap < len) {
			cap <<= 1;
		}
		return cap;
	}

	public static synchronized GLFloatBuffer allocFloatBuffer(int len) {
		List<GLFloatBuffer> free = floatPool.get(capacityFor(len));
		GLFloatBuffer ret = free == null || free.isEmpty() ? new GLFloatBuffer(capacityFor(len)) : free.remove(free.size() - 1);
		ret.buffer.clear();
		ret.buffer.limit(len);
		return ret;
	}

	public static synchronized GLShortBuffer allocShortBuffer(int len) {
		List<GLShortBuffer> free = shortPool.get(capacityFor(len));
		GLShortBuffer ret = free == null || free.isEmpty() ? new GLShortBuffer(capacityFor(len)) : free.remove(free.size() - 1);
		ret.buffer.clear();
		ret.buffer.limit(len);
		return ret;
	}

	public static synchronized void release(GLFloatBuffer buffer) {
		if (buffer.recyclable) {
			int cap = buffer.buffer.capacity();
			if (!floatPool.containsKey(cap)) {
				floatPool.put(cap, new ArrayList<GLFloatBuffer>());
			}
			floatPool.get(cap).add(buffer);
		}
	}

	public static synchronized void release(GLShortBuffer buffer) {
		if (buffer.recyclable) {
			int cap = buffer.buffer.capacity();
			if (!shortPool.containsKey(cap)) {
				shortPool.put(cap, new ArrayList<GLShortBuffer>());
			}
			shortPool.get(cap).add(buffer);
		}
	}
}
