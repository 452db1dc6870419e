/*
 * Stand-in for the GL device's GL10 (no GL device here): it keeps every call it gets, as
 * "name(arg, arg)" with buffers and arrays written out as their contents, and gives out texture
 * ids 1, 2, 3... from glGenTextures. It draws nothing; other calls return 0, false or null.
 */
package com.tordetix.stubs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class RecordingGL implements InvocationHandler {
	public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, this);
	private final List<String> calls = new ArrayList<String>();
	private int nextTexture = 1;

	/** The stand-in behind gl. */
	public static RecordingGL of(GL10 gl) {
		return (RecordingGL) Proxy.getInvocationHandler(gl);
	}

	public synchronized List<String> calls() {
		return new ArrayList<String>(calls);
	}

	@Override
	public synchronized Object invoke(Object proxy, Method method, Object[] args) {
		if (method.getDeclaringClass() == Object.class) {
			return method.getName().equals("equals") ? proxy == args[0]
					: method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "RecordingGL";
		}
		// Names run 1, 2, 3... and glDeleteTextures frees none, whereas real GL may hand out any
		// unused names and reuse deleted ones.
		if (method.getName().equals("glGenTextures")) {
			int n = (Integer) args[0];
			for (int i = 0; i < n; i++) {
				if (args[1] instanceof int[]) {
					((int[]) args[1])[(Integer) args[2] + i] = nextTexture++;
				} else {
					((IntBuffer) args[1]).put(((IntBuffer) args[1]).position() + i, nextTexture++);
				}
			}
		}
		StringBuilder sb = new StringBuilder(method.getName()).append('(');
		for (int i = 0; args != null && i < args.length; i++) {
			sb.append(i > 0 ? ", " : "").append(text(args[i]));
		}
		calls.add(sb.append(')').toString());
		Class<?> r = method.getReturnType();
		// Every query answers 0, false or null, and output arrays such as glGetIntegerv's stay
		// untouched, whereas real GL reports its actual state and errors.
		return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == float.class ? (Object) 0f : null;
	}

	private static String text(Object o) {
		if (o instanceof Buffer) {
			Buffer b = ((Buffer) o).duplicate();
			StringBuilder sb = new StringBuilder("[");
			for (int i = b.position(); i < b.limit(); i++) {
				sb.append(i > b.position() ? ", " : "");
				sb.append(b instanceof FloatBuffer ? (Object) ((FloatBuffer) b).get(i) : b instanceof ShortBuffer ? (Object) ((ShortBuffer) b).get(i)
						: b instanceof IntBuffer ? (Object) ((IntBuffer) b).get(i) : (Object) ((ByteBuffer) b).get(i));
			}
			return sb.append(']').toString();
		}
		if (o instanceof int[]) {
			return Arrays.toString((int[]) o);
		}
		if (o instanceof float[]) {
			return Arrays.toString((float[]) o);
		}
		return String.valueOf(o);
	}
}
