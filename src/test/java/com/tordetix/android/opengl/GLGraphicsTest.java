package com.tordetix.android.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tordetix.stubs.MidpTestRunner;
import com.tordetix.stubs.RecordingGL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.BufferGraphics;
import javax.microedition.lcdui.Graphics;

@RunWith(MidpTestRunner.class)
public class GLGraphicsTest {
	@Before
	public void setUp() {
		GLTextureManager.init(RuntimeEnvironment.getApplication());
		GLTextureManager.clear();
		GLGraphics.screenWidth = 320;
		GLGraphics.screenHeight = 480;
	}

	@Test
	public void applyIssuesTheDrawsUnderTheClip() {
		GLGraphics g = new GLGraphics();
		g.setClip(0, 0, 100, 100);
		g.setColor(0xFF0000);
		g.fillRect(10, 20, 30, 40);
		g.drawString("A", 5, 5, 0);
		int[][] pos = new int[1][];
		GLTextureManager.setTextureSize("p", 4, 4);
		GLTexture t = GLTextureManager.registerDynamicImage("p", "img", new GLBitmap[] {new GLBitmap(new int[4], 2, 2)}, pos);
		GLTextureWrapper w = new GLTextureWrapper(t, 1);
		int idx = w.defineArea(pos[0][0], pos[0][1], 2, 2);
		g.drawTexture(w, idx, 0, 99, 60);
		g.drawTexture(w, idx, 0, 200, 60);
		RecordingGL gl = new RecordingGL();
		g.apply(gl.gl);
		List<String> calls = gl.calls();
		int i = 0;
		for (String s : new String[] {"glColor4f(1.0, 0.0, 0.0, 1.0)",
				"glVertexPointer(2, 5122, 0, [10, -20, 10, -60, 39, -20, 10, -60, 39, -20, 39, -60])", "glDrawArrays(4, 0, 6)",
				"glBindTexture(3553, 1)", "glTexCoordPointer(2, 5126, 0, [0.0, ", "glVertexPointer(2, 5122, 0, [5, -", "glDrawArrays(4, 0, 6)",
				"glViewport(0, 380, 100, 100)", "glBindTexture(3553, 2)", "glTexSubImage2D(3553, 0, 0, 0, 2, 2, 6408, 5121, [0, 0, 0, 0])",
				"glTexCoordPointer(2, 5126, 0, [0.0, 0.5, 0.5, 0.5, 0.0, 0.0, 0.5, 0.5, 0.0, 0.0, 0.5, 0.0])",
				"glVertexPointer(2, 5122, 0, [99, -62, 101, -62, 99, -60, 101, -62, 99, -60, 101, -60])", "glDrawArrays(4, 0, 6)"}) {
			while (i < calls.size() && !calls.get(i).startsWith(s)) {
				i++;
			}
			assertTrue(s + " in order in " + calls, i++ < calls.size());
		}
		assertEquals(3, calls.stream().filter(c -> c.startsWith("glDrawArrays")).count());
	}

	@Test
	public void bufferGraphicsReplaysOntoGLGraphics() {
		GLGraphics direct = new GLGraphics();
		direct.translate(3, 4);
		draw(direct);
		direct.translate(-3, -4);
		GLGraphics target = new GLGraphics();
		BufferGraphics buffer = new BufferGraphics(target);
		draw(buffer);
		buffer.apply(target, 3, 4);
		RecordingGL gl = new RecordingGL();
		direct.apply(gl.gl);
		int n = gl.calls().size();
		direct.apply(gl.gl);
		int m = gl.calls().size();
		target.apply(gl.gl);
		List<String> calls = gl.calls();
		assertEquals(calls.subList(n, m), calls.subList(m, calls.size()));
		assertEquals(4, calls.subList(n, m).stream().filter(c -> c.startsWith("glDrawArrays")).count());
	}

	static void draw(Graphics g) {
		g.setColor(0x00FF00);
		g.fillRect(0, 0, 10, 10);
		g.clipRect(5, 5, 100, 100);
		g.clipRect(0, 0, 50, 200);
		g.drawLine(1, 2, 30, 40);
		g.fillTriangle(1, 2, 3, 4, 5, 6);
		g.fillRoundRect(0, 0, 40, 30, 2, 2);
		g.drawString("B", 7, 8, Graphics.TOP | Graphics.LEFT);
	}

	@Test
	public void textureWrapperMapsTheEightTransforms() {
		GLTextureWrapper w = new GLTextureWrapper(new GLMutableTexture(4, 4), 1);
		int idx = w.defineArea(0, 0, 2, 1);
		// area corners shown at the quad's top left, top right, bottom left, bottom right
		String[] expected = {"TL TR BL BR", "BL BR TL TR", "TR TL BR BL", "BR BL TR TL",
				"TL BL TR BR", "BL TL BR TR", "TR BR TL BL", "BR TR BL TL"};
		for (int trans = 0; trans < 8; trans++) {
			GLPaint p = new GLPaint(0, 0, 1, null, new GLPaintBuffer(2));
			p.addDraw(w, idx, trans, 10, 20, -1);
			p.endDraw();
			FloatBuffer tc = p.atomics.get(0).texturePointer.getBuffer();
			ShortBuffer v = p.atomics.get(0).vertexPointer.getBuffer();
			Map<String, String> corners = new HashMap<String, String>();
			int right = 0, bottom = 0;
			for (int i = 0; i < 6; i++) {
				int x = v.get(2 * i) - 10, y = -v.get(2 * i + 1) - 20;
				right = Math.max(right, x);
				bottom = Math.max(bottom, y);
				String at = (y == 0 ? "T" : "B") + (x == 0 ? "L" : "R");
				String from = (tc.get(2 * i + 1) == 0f ? "T" : tc.get(2 * i + 1) == 0.25f ? "B" : "?") + (tc.get(2 * i) == 0f ? "L" : tc.get(2 * i) == 0.5f ? "R" : "?");
				assertEquals(from, corners.getOrDefault(at, from));
				corners.put(at, from);
			}
			assertEquals(trans >= 4 ? "1x2" : "2x1", right + "x" + bottom);
			assertEquals("transform " + trans, expected[trans], corners.get("TL") + " " + corners.get("TR") + " " + corners.get("BL") + " " + corners.get("BR"));
		}
	}
}
