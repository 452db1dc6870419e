/*
 * Checks how GLTextureManager packs dynamic images into shared pooled textures and uploads them on
 * update against a RecordingGL. It also checks that freed textures are reused across pools and
 * that images come back after the GL context changes. 3553, 6408 and 5121 are GL_TEXTURE_2D,
 * GL_RGBA and GL_UNSIGNED_BYTE.
 */
package com.tordetix.android.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tordetix.stubs.MidpTestRunner;
import com.tordetix.stubs.RecordingGL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import javax.microedition.lcdui.Canvas;

@RunWith(MidpTestRunner.class)
public class GLTextureManagerTest {
	@Before
	public void setUp() {
		GLTextureManager.init(RuntimeEnvironment.getApplication());
		GLTextureManager.clear();
	}

	/**
	 * Undoes the flag the cache test sets, since Canvas statics outlive a single test.
	 */
	@After
	public void tearDown() {
		Canvas.useSystemGLSurfaceView = false;
	}

	/**
	 * A single zero-filled w × h bitmap, so every upload logs as an all-zero array.
	 */
	static GLBitmap[] image(int w, int h) {
		return new GLBitmap[] {new GLBitmap(new int[w * h], w, h)};
	}

	static long count(List<String> calls, String prefix) {
		return calls.stream().filter(c -> c.startsWith(prefix)).count();
	}

	/**
	 * A 64 × 64 pool holds four 32 × 32 images, so the fifth opens a second texture and update
	 * generates two. Once the first texture is emptied, a full 64 × 64 image in another pool
	 * reuses that texture object at 0, 0 without a new glGenTextures. The test expects min filter
	 * GL_NEAREST (10241, 9728) on it.
	 */
	@Test
	public void poolFillsOpensASecondTextureAndRecyclesOnUnregister() {
		GLTextureManager.setTextureSize("p", 64, 64);
		int[][][] pos = new int[5][1][];
		GLTexture[] t = new GLTexture[5];
		for (int i = 0; i < 5; i++) {
			t[i] = GLTextureManager.registerDynamicImage("p", "img" + i, image(32, 32), pos[i]);
		}
		assertSame(t[0], t[3]);
		assertNotSame(t[0], t[4]);
		RecordingGL gl = new RecordingGL();
		GLTextureManager.update(gl.gl);
		List<String> calls = gl.calls();
		assertEquals(2, count(calls, "glGenTextures"));
		for (int i = 0; i < 5; i++) {
			assertTrue(calls.contains("glTexSubImage2D(3553, 0, " + pos[i][0][0] + ", " + pos[i][0][1] + ", 32, 32, 6408, 5121, "
					+ java.util.Arrays.toString(new int[32 * 32]) + ")"));
		}
		// The four images sharing the first texture sit at four distinct places.
		assertEquals(4, java.util.stream.IntStream.range(0, 4).mapToObj(i -> pos[i][0][0] + "," + pos[i][0][1]).distinct().count());
		for (int i = 0; i < 4; i++) {
			GLTextureManager.unregisterDynamicImage("p", "img" + i);
		}
		GLTextureManager.setTextureSize("q", 64, 64);
		GLTextureManager.setNonSmoothPool("q", false);
		int[][] q = new int[1][];
		assertSame(t[0], GLTextureManager.registerDynamicImage("q", "big", image(64, 64), q));
		assertEquals(0, q[0][0] + q[0][1]);
		GLTextureManager.update(gl.gl);
		// Only the calls made by the second update are checked.
		calls = gl.calls().subList(calls.size(), gl.calls().size());
		assertEquals(0, count(calls, "glGenTextures"));
		assertTrue(calls.contains("glTexParameterf(3553, 10241, 9728.0)"));
		assertEquals(1, count(calls, "glTexSubImage2D(3553, 0, 0, 0, 64, 64,"));
	}

	/**
	 * With useSystemGLSurfaceView on, a context change must regenerate the texture and upload both
	 * pixels again. Pixel 0x44332211 logs as bytes 17, 34, 51, 68, low byte first, and 0x88 shows
	 * as the signed byte −120. The r.cache file in the app's files directory exists until
	 * unregisterDynamicImage deletes it.
	 */
	@Test
	public void restoresFromCacheAfterContextChange() {
		Canvas.useSystemGLSurfaceView = true;
		int[][] pos = new int[2][];
		GLBitmap[] bmps = {new GLBitmap(new int[] {0x44332211}, 1, 1), new GLBitmap(new int[] {0x88776655}, 1, 1)};
		GLTextureManager.registerDynamicImage("p", "r", bmps, pos);
		GLTextureManager.update(new RecordingGL().gl);
		RecordingGL gl = new RecordingGL();
		GLTextureManager.onContextChanged(gl.gl);
		List<String> calls = gl.calls();
		assertEquals("glGenTextures(1, [1], 0)", calls.get(0));
		assertTrue(calls.contains("glTexSubImage2D(3553, 0, " + pos[0][0] + ", " + pos[0][1] + ", 1, 1, 6408, 5121, [17, 34, 51, 68])"));
		assertTrue(calls.contains("glTexSubImage2D(3553, 0, " + pos[1][0] + ", " + pos[1][1] + ", 1, 1, 6408, 5121, [85, 102, 119, -120])"));
		File cache = new File(RuntimeEnvironment.getApplication().getFilesDir(), "r.cache");
		assertTrue(cache.exists());
		GLTextureManager.unregisterDynamicImage("p", "r");
		assertFalse(cache.exists());
	}
}
