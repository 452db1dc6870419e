package com.tordetix.mango.animate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.tordetix.android.Platform;
import com.tordetix.android.ResourceResolver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.tordetix.stubs.MidpTestRunner;

@RunWith(MidpTestRunner.class)
public class PipAnimateSetTest {
	/** Big-endian writer of the .ctn and PipImage layouts. */
	static class Out extends DataOutputStream {
		Out() {
			super(new ByteArrayOutputStream());
		}
		Out s(int... v) throws IOException {
			for (int x : v) writeShort(x);
			return this;
		}
		Out i(int... v) throws IOException {
			for (int x : v) writeInt(x);
			return this;
		}
		Out b(byte[] d) throws IOException {
			writeInt(d.length);
			write(d);
			return this;
		}
		byte[] bytes() {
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
		Bitmap bmp = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
		byte[] pip = new Out().i(1).b(png.toByteArray()).i(2).s(0, 0, 0, 4, 4, 0, 4, 0, 4, 4)
				.i(2).s(4, 4, 1, 0, 0, 0).s(8, 4, 2, 0, 0, 0, 1, 4, 0).bytes();
		byte[] aftf = new Out().i(1, 1).bytes();
		aftf = concat(aftf, new byte[] { 1 }, new Out().i(100, 2).s(90, 100, 100).i(0x80FFFFFF).bytes());
		byte[] ptfm = new Out().i(1, 0, 0x00020002).i(1, 0x00010001).s(0, 200, 100).i(0xFFFF0000).bytes();
		Out o = new Out().i(1).b(pip).i(1, 2).s(1, 0);
		o.i(2).i(1).s(0, 0, 10, 20, 0).i(2).s(0, 1, 0, 0, 2, 0, 0, -4, -4, 0);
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

	@Test(expected = java.io.FileNotFoundException.class)
	public void missingFileFails() throws Exception {
		new PipAnimateSet("none.ctn");
	}
}
