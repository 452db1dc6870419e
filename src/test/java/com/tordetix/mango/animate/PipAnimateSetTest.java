package com.tordetix.mango.animate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.tordetix.android.Platform;
import com.tordetix.android.ResourceResolver;
import com.tordetix.android.opengl.GLGraphics;
import com.tordetix.android.opengl.GLTextureManager;
import com.tordetix.mango.LauncherActivity;
import com.tordetix.mango.ndk.LogoView;
import com.tordetix.stubs.RecordingGL;
import com.tordetix.stubs.ShadowGLSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import com.tordetix.stubs.MidpTestRunner;

@RunWith(MidpTestRunner.class)
public class PipAnimateSetTest {
	/** Big-endian writer of the .ctn and PipImage layouts. */
	static class Out extends DataOutputStream {
		Out() {
			super(new ByteArrayOutputStream());
		}
		/**
		 * Each value goes out as a big-endian 16-bit short.
		 */
		Out s(int... v) throws IOException {
			for (int x : v) writeShort(x);
			return this;
		}
		/**
		 * Each value goes out as a big-endian 32-bit int.
		 */
		Out i(int... v) throws IOException {
			for (int x : v) writeInt(x);
			return this;
		}
		/**
		 * Length-prefixed block: a 32-bit byte count, then the bytes.
		 */
		Out b(byte[] d) throws IOException {
			writeInt(d.length);
			write(d);
			return this;
		}
		byte[] bytes() {
			// out is the ByteArrayOutputStream given to the constructor.
			return ((ByteArrayOutputStream) out).toByteArray();
		}
	}

	/**
	 * One PipImage (an 8x4 atlas cut in two 4x4 blocks; frame 0 is block 0, frame 1 is both side by
	 * side), one animation of frames 1 then 0; frame 0 has one piece, frame 1 two (the second
	 * mirrored). AFTF turns animation frame 1 by 90 degrees at half alpha; PTFM anchors image frame
	 * 0 at 2,2 and gives piece 1 of frame 1 a double width and a red colour.
	 */
	static byte[] buildCtn() throws IOException {
		// A blank bitmap: only its 8x4 size matters to the atlas.
		Bitmap bmp = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
		byte[] pip = new Out().i(1).b(png.toByteArray()).i(2).s(0, 0, 0, 4, 4, 0, 4, 0, 4, 4)
				.i(2).s(4, 4, 1, 0, 0, 0).s(8, 4, 2, 0, 0, 0, 1, 4, 0).bytes();
		byte[] aftf = new Out().i(1, 1).bytes();
		// The single byte 1 sits between the int header and the record, so it is spliced in with
		// concat rather than Out.
		aftf = concat(aftf, new byte[] { 1 }, new Out().i(100, 2).s(90, 100, 100).i(0x80FFFFFF).bytes());
		// The packed ints hold two 16-bit halves: 0x00020002 is the anchor 2,2 and 0x00010001
		// names frame 1, piece 1.
		byte[] ptfm = new Out().i(1, 0, 0x00020002).i(1, 0x00010001).s(0, 200, 100).i(0xFFFF0000).bytes();
		Out o = new Out().i(1).b(pip).i(1, 2).s(1, 0);
		o.i(2).i(1).s(0, 0, 10, 20, 0).i(2).s(0, 1, 0, 0, 2, 0, 0, -4, -4, 0);
		// Two extension blocks follow, each a 4-byte tag and a length-prefixed body.
		o.i(2);
		o.write("AFTF".getBytes());
		o.b(aftf);
		o.write("PTFM".getBytes());
		o.b(ptfm);
		return o.bytes();
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte[] p : parts) o.write(p, 0, p.length);
		return o.toByteArray();
	}

	@Before
	public void serveCtn() throws IOException {
		final byte[] ctn = buildCtn();
		Platform.resResolver = new ResourceResolver() {
			public byte[] findResource(String name) {
				// Any other name resolves to null, which missingFileFails expects to end in
				// FileNotFoundException.
				return name.equals("test.ctn") ? ctn : null;
			}
			public int getResourceId(String name) {
				return 0;
			}
		};
	}

	@Test
	public void readsImagesAnimationsFramesAndExtensions() throws Exception {
		PipAnimateSet set = new PipAnimateSet("test.ctn");
		assertEquals(2, set.getAnimateLength(0));
		PipAnimateFramePiece piece = new PipAnimateFramePiece();
		// Pieces are numbered across all frames: index 0 is frame 0's piece, 1 and 2 are frame
		// 1's.
		set.selectPiece(2, false, piece);
		assertEquals(0, piece.imageID);
		assertEquals(0, piece.iframe);
		PipImage img = set.images[0].pipImg;
		assertEquals(2, img.getFrameCount());
		assertEquals(2, img.getBlockCount());
		assertEquals(8, img.getWidth(1));
		assertEquals(4, img.getHeight(1));
		assertNull(set.animateFrameTransform[0]);
		assertEquals(90, set.animateFrameTransform[1].rotate);
		// Alpha 0x80 is 128 / 255 = 0.5019608, the value glColor4f receives when drawn.
		assertEquals(0x80FFFFFF, set.animateFrameTransform[1].color);
		// piece 2 (frame 1, piece 1) has its own transform; piece 0 shows image frame 0, so it gets
		// the anchor with an identity transform; piece 1 (image frame 1) has none
		assertEquals(200, set.pieceTransform[2].scalex);
		assertEquals(0xFFFF0000, set.pieceTransform[2].color);
		assertEquals(2, set.pieceTransform[2].anchorx);
		assertEquals(100, set.pieceTransform[0].scalex);
		assertEquals(2, set.pieceTransform[0].anchory);
		assertNull(set.pieceTransform[1]);
	}

	@Test
	public void drawAnimateFrameDrawsThePiecesWithTheirTransforms() throws Exception {
		GLTextureManager.init(RuntimeEnvironment.getApplication());
		// Set explicitly so the vertex numbers below do not depend on the test device.
		GLGraphics.screenWidth = 320;
		GLGraphics.screenHeight = 480;
		PipAnimateSet set = new PipAnimateSet("test.ctn");
		GLGraphics g = new GLGraphics();
		set.drawAnimateFrame(g, 0, 0, 100, 100);
		set.drawAnimateFrame(g, 0, 1, 100, 100);
		RecordingGL gl = new RecordingGL();
		// The drawing is recorded in g and only replayed onto the recording GL here.
		g.apply(gl.gl);
		List<String> calls = gl.calls();
		int i = 0;
		// frame 1: its image frame 1 mirrored (its two blocks swap places), then image frame 0
		// twice as wide about its anchor, in red; frame 0: its piece turned 90 degrees about
		// 100, 100 at half alpha
		for (String s : new String[] {"glBindTexture(3553, ", "glColor4f(1.0, 1.0, 1.0, 1.0)",
				"glVertexPointer(2, 5122, 0, [104, -104, 108, -104, 104, -100, 108, -104, 104, -100, 108, -100, "
						+ "100, -104, 104, -104, 100, -100, 104, -104, 100, -100, 104, -100])",
				"glColor4f(1.0, 0.0, 0.0, 1.0)",
				"glVertexPointer(2, 5122, 0, [94, -100, 102, -100, 94, -96, 102, -100, 94, -96, 102, -96])",
				"glColor4f(1.0, 1.0, 1.0, 0.5019608)",
				"glVertexPointer(2, 5122, 0, [76, -110, 76, -114, 80, -110, 76, -114, 80, -110, 80, -114])"}) {
			// Each expected call must appear after the previous match; prefixes are used because
			// the texture name varies.
			while (i < calls.size() && !calls.get(i).startsWith(s)) {
				i++;
			}
			assertTrue(s + " in order in " + calls, i++ < calls.size());
		}
		// One draw per piece: one piece in frame 0 and two in frame 1.
		assertEquals(3, calls.stream().filter(c -> c.startsWith("glDrawArrays")).count());
	}

	@Test
	public void theAppsLogoPlaysItsFrames() throws Exception {
		Robolectric.buildActivity(LauncherActivity.class).setup();
		ShadowGLSurfaceView view = Shadow.extract(LogoView.instance);
		int cx = Platform.displayWidth / 2, cy = Platform.displayHeight / 2;
		// the disc fades in (alpha 0x20 first) and ends whole: 64 by 64 about the centre
		String first = "glColor4f(1.0, 1.0, 1.0, 0.1254902)", last = "glVertexPointer(2, 5122, 0, [" + (cx - 32) + ", "
				+ -(cy + 32) + ", " + (cx + 32) + ", " + -(cy + 32) + ", " + (cx - 32) + ", " + -(cy - 32);
		List<String> calls = null;
		// The logo renders on its own GL thread, so poll every 20 ms, up to 250 times (about 5 s).
		for (int t = 0; t < 250 && (calls == null || !calls.stream().anyMatch(c -> c.startsWith(last))); t++) {
			Thread.sleep(20);
			calls = view.getGL() == null ? null : view.getGL().calls();
		}
		assertTrue(calls.toString(), calls.stream().anyMatch(c -> c.startsWith(last)));
		assertTrue(calls.contains(first));
	}

	@Test
	public void roundRoundsHalfUp() {
		// 4 / 3 = 1.33 rounds to 1; 5 / 3 = 1.67 rounds to 2.
		assertEquals(1, MathUtil.round(4, 3));
		assertEquals(2, MathUtil.round(5, 3));
	}

	@Test(expected = java.io.FileNotFoundException.class)
	public void missingFileFails() throws Exception {
		new PipAnimateSet("none.ctn");
	}
}
