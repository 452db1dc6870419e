/*
 * Checks that GLGraphics records drawing calls and replays them as GL calls through apply, against
 * a RecordingGL that logs each call as text. The tests cover call order, clipping through
 * glViewport, replay of a BufferGraphics onto a GLGraphics, independence of a copied batch,
 * scaling in the old clip mode, font-texture packing and the eight image transforms. In the
 * expected strings, 3553, 5126, 5122, 6408 and 5121 are the standard GL constants GL_TEXTURE_2D,
 * GL_FLOAT, GL_SHORT, GL_RGBA and GL_UNSIGNED_BYTE, and glDrawArrays mode 4 is GL_TRIANGLES.
 */
package com.tordetix.android.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;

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
import java.util.function.Consumer;

import javax.microedition.lcdui.BufferGraphics;
import javax.microedition.lcdui.Graphics;

@RunWith(MidpTestRunner.class)
public class GLGraphicsTest {
	/**
	 * Resets the shared texture manager and fixes a 320 × 480 screen, which the viewport and scale
	 * values expected below depend on.
	 */
	@Before
	public void setUp() {
		GLTextureManager.init(RuntimeEnvironment.getApplication());
		GLTextureManager.clear();
		GLGraphics.screenWidth = 320;
		GLGraphics.screenHeight = 480;
	}

	/**
	 * A 100 × 100 clip at the top left is expected as glViewport(0, 380, 100, 100), since GL
	 * counts y from the bottom: 480 − 0 − 100 = 380. Expected vertex y values are negated, so the
	 * rect at 20 with height 40 spans −20 to −60. The quad at 99, 60 crosses the clip edge and
	 * gets its pixels uploaded to texture 2 before its draw; a 2 × 2 area in the 4 × 4 texture
	 * gives it coordinates from 0 to 0.5.
	 */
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
			// Expected strings are matched as prefixes and in order, but other calls may sit
			// between them.
			while (i < calls.size() && !calls.get(i).startsWith(s)) {
				i++;
			}
			// The post-increment steps past the match, so the next prefix is searched for after
			// it.
			assertTrue(s + " in order in " + calls, i++ < calls.size());
		}
		// There are three draws: the rect, the string and the quad at x 99. The quad at x 200 lies
		// wholly outside the clip and issues none.
		assertEquals(3, calls.stream().filter(c -> c.startsWith("glDrawArrays")).count());
	}

	/**
	 * Drawing straight onto a GLGraphics translated by 3, 4 must give the same GL calls as
	 * recording into a BufferGraphics and replaying it with offset 3, 4.
	 */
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
		// The replay leaves the target's translation at 0, 0, even though draw ends with
		// translate(2, 1).
		assertEquals("0,0", target.getTranslateX() + "," + target.getTranslateY());
		RecordingGL gl = new RecordingGL();
		direct.apply(gl.gl);
		// direct's second run, calls n to m, is the reference that the target's run must equal
		// exactly.
		int n = gl.calls().size();
		direct.apply(gl.gl);
		int m = gl.calls().size();
		target.apply(gl.gl);
		List<String> calls = gl.calls();
		assertEquals(calls.subList(n, m), calls.subList(m, calls.size()));
		// Each apply of the five drawing calls in draw issues four glDrawArrays.
		assertEquals(4, calls.subList(n, m).stream().filter(c -> c.startsWith("glDrawArrays")).count());
	}

	/**
	 * With no translation, the two clipRect calls narrow the clip to 5, 5, 45, 100. The closing
	 * translate(2, 1) is left in place, and the replay check expects it not to survive on the
	 * target.
	 */
	static void draw(Graphics g) {
		g.setColor(0x00FF00);
		g.fillRect(0, 0, 10, 10);
		g.clipRect(5, 5, 100, 100);
		g.clipRect(0, 0, 50, 200);
		g.drawLine(1, 2, 30, 40);
		g.fillTriangle(1, 2, 3, 4, 5, 6);
		g.fillRoundRect(0, 0, 40, 30, 2, 2);
		g.drawString("B", 7, 8, Graphics.TOP | Graphics.LEFT);
		g.translate(2, 1);
	}

	/**
	 * With a 100 × 100 clip, a triangle reaching 200 and textures placed at 150 all lie partly or
	 * wholly outside it. Each of them must still lead to glViewport(0, 380, 100, 100).
	 */
	@Test
	public void pendingClipCoversTrianglesAndFreeAndRotatedTextures() {
		GLTextureWrapper w = new GLTextureWrapper(new GLMutableTexture(4, 4), 1);
		int idx = w.defineArea(0, 0, 2, 2);
		for (Consumer<GLGraphics> draw : List.<Consumer<GLGraphics>>of(g -> g.fillTriangle(0, 0, 200, 0, 0, 200),
				g -> g.drawTextureRotate(w, idx, 1, 1, 90, 150, 150), g -> g.drawTextureFree(w, idx, 150, 150, 152, 150, 152, 152, 150, 152, -1))) {
			GLGraphics g = new GLGraphics();
			g.setClip(0, 0, 100, 100);
			draw.accept(g);
			RecordingGL gl = new RecordingGL();
			g.apply(gl.gl);
			assertTrue(gl.calls().toString(), gl.calls().contains("glViewport(0, 380, 100, 100)"));
		}
	}

	/**
	 * drawBatch2 copies src's recorded draws into dst at 10, 10. The ten lines drawn on src
	 * afterwards must not appear, so dst issues only the one draw of the rect.
	 */
	@Test
	public void drawBatch2CopyIsIndependentOfItsSource() {
		GLGraphics src = new GLGraphics();
		src.fillRect(0, 0, 5, 5);
		GLGraphics dst = new GLGraphics();
		dst.drawBatch2(src, 10, 10);
		for (int i = 0; i < 10; i++) {
			src.drawLine(0, i, 5, i);
		}
		RecordingGL gl = new RecordingGL();
		dst.apply(gl.gl);
		assertEquals(1, gl.calls().stream().filter(c -> c.startsWith("glDrawArrays")).count());
		// paints holds dst's recorded batches; clearing the copy and adding a triangle must leave
		// src untouched.
		GLPaint copy = dst.paints.get(0);
		copy.addDraw(new GLTextureWrapper(new GLMutableTexture(4, 4), 1), 0, 0, 0, 0, 2, 2, -1);
		copy.clear();
		copy.addDraw(new short[] {0, 0, 1, 0, 0, 1}, 0, 6, -1);
		gl = new RecordingGL();
		dst.apply(gl.gl);
		src.apply(gl.gl);
		List<String> calls = gl.calls();
		// Six shorts are three x, y pairs, hence glDrawArrays(4, 0, 3) coming first, from dst.
		assertEquals("glDrawArrays(4, 0, 3)", calls.stream().filter(c -> c.startsWith("glDrawArrays")).findFirst().get());
		// 12 = 1 from dst + 11 from src (the rect and ten lines), so clearing the copy did not
		// clear src.
		assertEquals(12, calls.stream().filter(c -> c.startsWith("glDrawArrays")).count());

		// the source's open batch, behind an earlier one, is copied with its own texture and place
		src = new GLGraphics();
		src.fillRect(0, 0, 5, 5);
		src.translate(50, 50);
		src.drawTexture(new GLTextureWrapper(new GLMutableTexture(4, 4), 1), 0, 0, 10, 10);
		dst = new GLGraphics();
		dst.drawBatch2(src, 0, 0);
		gl = new RecordingGL();
		dst.apply(gl.gl);
		// Two distinct glTranslatef values show that the rect at the origin and the texture at 50,
		// 50 keep their own places; the single bind is the texture's.
		assertEquals(gl.calls().toString(), 2, gl.calls().stream().filter(c -> c.startsWith("glTranslatef")).distinct().count());
		assertEquals(1, gl.calls().stream().filter(c -> c.startsWith("glBindTexture")).count());
	}

	/**
	 * newClipMode is off, and paintScale 2 with a null paintClip matches this paint. The expected
	 * second call is glScalef(0.0125, about 0.00833); these equal 4 / 320 and 4 / 480 for the 320
	 * × 480 screen from setUp.
	 */
	@Test
	public void oldClipModeRescalesABatchMatchingTheLastScaleAndClip() {
		GLGraphics.newClipMode = false;
		GLGraphics.paintScale = 2f;
		GLGraphics.paintClip = null;
		GLPaint p = new GLPaint(0, 0, 2f, null, new GLPaintBuffer(1));
		p.addDraw(new short[] {0, 0, 1, 0, 0, 1}, 0, 6, -1);
		RecordingGL gl = new RecordingGL();
		p.draw(gl.gl);
		assertTrue(gl.calls().toString(), gl.calls().get(1).startsWith("glScalef(0.0125, 0.00833"));
	}

	/**
	 * The probe only measures glyphs: the second texture is exactly one W plus one i wide and one
	 * line tall. After W fills it, "ij" must start again at x 0 with 12 vertices, six per glyph.
	 * With scale 2, drawString and draw3DString must then share a single distinct glScalef.
	 */
	@Test
	public void fontTextureRestartsAStringWhenFullAndScalesOutlinedText() {
		GLFontTexture probe = new GLFontTexture(Typeface.DEFAULT, 16, 1, 1, 1f);
		int wide = (int) probe.fontPaint.measureText("W"), i = (int) probe.fontPaint.measureText("i");
		GLFontTexture f = new GLFontTexture(Typeface.DEFAULT, 16, wide + i, probe.lineHeight, 1f);
		f.getBufferedStringPaint("W", 0, 0, false);
		GLPaint.AtomicPaint ij = f.getBufferedStringPaint("ij", 0, 0, false).paint;
		assertEquals(12, ij.vertexCount);
		assertEquals(0, ij.vertexPointer.getBuffer().get(0));
		f = new GLFontTexture(Typeface.DEFAULT, 16, 256, 256, 2f);
		GLGraphics g = new GLGraphics();
		f.drawString(g, "A", 0, 0, -1, 16);
		f.draw3DString(g, "A", 0, 0, -1, -1, 16);
		RecordingGL gl = new RecordingGL();
		g.apply(gl.gl);
		assertEquals(1, gl.calls().stream().filter(c -> c.startsWith("glScalef")).distinct().count());
	}

	/**
	 * For each transform, a 2 × 1 area of a 4 × 4 texture is drawn at 10, 20, so its texture
	 * coordinates span 0 to 0.5 across and 0 to 0.25 down. Transforms 4 to 7 swap the quad to 1 ×
	 * 2.
	 */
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
			// endDraw is called before atomics is read.
			p.endDraw();
			FloatBuffer tc = p.atomics.get(0).texturePointer.getBuffer();
			ShortBuffer v = p.atomics.get(0).vertexPointer.getBuffer();
			Map<String, String> corners = new HashMap<String, String>();
			int right = 0, bottom = 0;
			for (int i = 0; i < 6; i++) {
				// Vertex y is stored negated, so it is flipped back and made relative to the
				// quad's place.
				int x = v.get(2 * i) - 10, y = -v.get(2 * i + 1) - 20;
				right = Math.max(right, x);
				bottom = Math.max(bottom, y);
				String at = (y == 0 ? "T" : "B") + (x == 0 ? "L" : "R");
				String from = (tc.get(2 * i + 1) == 0f ? "T" : tc.get(2 * i + 1) == 0.25f ? "B" : "?") + (tc.get(2 * i) == 0f ? "L" : tc.get(2 * i) == 0.5f ? "R" : "?");
				// Six vertices over two triangles cover four corners, so two corners are met
				// twice, and each must map to the same texture corner both times.
				assertEquals(from, corners.getOrDefault(at, from));
				corners.put(at, from);
			}
			assertEquals(trans >= 4 ? "1x2" : "2x1", right + "x" + bottom);
			assertEquals("transform " + trans, expected[trans], corners.get("TL") + " " + corners.get("TR") + " " + corners.get("BL") + " " + corners.get("BR"));
		}
	}
}
