/*
 * Stand-in for the native game library (not available here): the record that the shadows of the
 * native methods write, so that a run or a test can show what the Java side handed to the core.
 * It plays no game.
 */
package com.tordetix.stubs;

import java.util.ArrayList;
import java.util.List;

public class NativeLog {
	private static final List<String> calls = new ArrayList<String>();
	/** Frames that reached a native game loop (gmainloop), kept as a count. */
	public static volatile int frames;

	public static synchronized void record(String call) {
		calls.add(call);
	}

	public static synchronized List<String> calls() {
		return new ArrayList<String>(calls);
	}

	/** The calls recorded since index from, for printing what a step brought. */
	public static synchronized List<String> since(int from) {
		return new ArrayList<String>(calls.subList(Math.min(from, calls.size()), calls.size()));
	}

	public static synchronized void clear() {
		calls.clear();
		frames = 0;
	}
}
