package com.tordetix.mango.animate;

import com.tordetix.android.Platform;
import com.tordetix.android.opengl.GLGraphics;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;

import javax.microedition.lcdui.Graphics;

/**
 * An animation set (.ctn), read big-endian:
 * int imageCount, then per image: int length, byte[length] data (PNG, JPEG or a PipImage);
 * int animateCount, then per animation: int frameCount, then per frame: short frame (an index into the frames);
 * int frameCount, then per frame: int pieceCount, then per piece: short image, short imageFrame, short x,
 * short y, short transform (a MIDP transform, 0..7);
 * int extensionCount, then per extension: 4 bytes type id ("AFTF", "PTFM"), int length, byte[length] data.
 */
public class PipAnimateSet {
	AnimateFrameTransform[] animateFrameTransform;
	short[] animateData; // one frame index per frame of every animation
	int[] animatePos; // each animation's first index into animateData, and the total at the end
	PieceTransform[] pieceTransform;
	short[][] frameData; // one {image, imageFrame, x, y, transform} per piece of every frame
	int[] framePos; // each frame's first index into frameData, and the total at the end
	protected String name;
	protected ImageSet[] images;

	public PipAnimateSet(String name) throws Exception {
		this.name = name;
		byte[] data = Platform.findResource(name);
		if (data == null) {
			throw new FileNotFoundException(name);
		}
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		images = new ImageSet[dis.readInt()];
		for (int i = 0; i < images.length; i++) {
			byte[] buf = new byte[dis.readInt()];
			dis.readFully(buf);
			images[i] = new ImageSet(buf);
		}
		animatePos = new int[dis.readInt() + 1];
		animateData = new short[0];
		for (int i = 1; i < animatePos.length; i++) {
			int n = dis.readInt();
			animatePos[i] = animatePos[i - 1] + n;
			short[] a = new short[animatePos[i]];
			System.arraycopy(animateData, 0, a, 0, animateData.length);
			for (int j = animateData.length; j < a.length; j++) {
				a[j] = dis.readShort();
			}
			animateData = a;
		}
		framePos = new int[dis.readInt() + 1];
		frameData = new short[0][];
		for (int i = 1; i < framePos.length; i++) {
			framePos[i] = framePos[i - 1] + dis.readInt();
			short[][] f = new short[framePos[i]][];
			System.arraycopy(frameData, 0, f, 0, frameData.length);
			for (int j = frameData.length; j < f.length; j++) {
				f[j] = new short[5];
				for (int k = 0; k < 5; k++) {
					f[j][k] = dis.readShort();
				}
			}
			frameData = f;
		}
		int n = dis.readInt();
		for (int i = 0; i < n; i++) {
			byte[] id = new byte[4];
			dis.readFully(id);
			byte[] buf = new byte[dis.readInt()];
			dis.readFully(buf);
			PipAnimateSetExtension ext;
			switch (new String(id, "US-ASCII")) {
			case "AFTF": ext = new AnimateFrameTransformExtension(this); break;
			case "PTFM": ext = new PieceTransformExtension(this); break;
			default: continue; // unknown chunks are skipped
			}
			ext.fromByteArray(buf);
		}
	}

	public int getAnimateLength(int anim) {
		return animatePos[anim + 1] - animatePos[anim];
	}

	/**
	 * The boolean is false at every call and its meaning is not known; it is not used.
	 */
	public void selectPiece(int pieceIndex, boolean b, PipAnimateFramePiece out) {
		out.imageID = frameData[pieceIndex][0];
		out.iframe = frameData[pieceIndex][1];
	}

	/**
	 * Draws a frame of an animation with its pieces' top-left corners at x, y plus their offsets.
	 * A frame transform (AFTF) turns and scales the whole frame about x, y and a piece transform
	 * (PTFM) turns and scales a piece about its anchor; angles are degrees, clockwise on screen,
	 * scales are percent and colours multiply the graphics' colour filter (-1 changes nothing).
	 */
	public void drawAnimateFrame(Graphics g, int anim, int frame, int x, int y) {
		GLGraphics gg = (GLGraphics) g;
		for (int i = 0; i < images.length; i++) {
			images[i].bindTexture(name, name + "#" + i);
		}
		int findex = animatePos[anim] + frame;
		AnimateFrameTransform ft = animateFrameTransform == null ? null : animateFrameTransform[findex];
		if (ft != null && !ft.transform) {
			ft = null;
		}
		int filter = gg.getColorFilter();
		int fid = animateData[findex];
		for (int p = framePos[fid]; p < framePos[fid + 1]; p++) {
			short[] piece = frameData[p];
			ImageSet img = images[piece[0]];
			PieceTransform pt = pieceTransform == null ? null : pieceTransform[p];
			int color = ft == null ? -1 : ft.color;
			if (pt != null) {
				color = gg.filterColor(color, pt.color);
			}
			gg.setColorFilter(gg.filterColor(filter, color));
			if (isIdentity(ft == null ? 0 : ft.rotate, ft == null ? 100 : ft.scalex, ft == null ? 100 : ft.scaley)
					&& (pt == null || isIdentity(pt.rotate, pt.scalex, pt.scaley))) {
				img.drawFrame(g, piece[1], x + piece[2], y + piece[3], piece[4]);
				continue;
			}
			// Piece matrix: about its anchor, then placed at its offset; then the frame's, about x, y.
			double[] m = { 1, 0, 0, 1, piece[2], piece[3] };
			if (pt != null) {
				m = mul(new double[] { 1, 0, 0, 1, piece[2] + pt.anchorx, piece[3] + pt.anchory },
						mul(rotScale(pt.rotate, pt.scalex, pt.scaley), new double[] { 1, 0, 0, 1, -pt.anchorx, -pt.anchory }));
			}
			if (ft != null) {
				m = mul(rotScale(ft.rotate, ft.scalex, ft.scaley), m);
			}
			m[4] += x;
			m[5] += y;
			drawFree(gg, img, piece[1], piece[4], m);
		}
		gg.setColorFilter(filter);
	}

	private static boolean isIdentity(int rotate, int scalex, int scaley) {
		return rotate % 360 == 0 && scalex == 100 && scaley == 100;
	}

	/**
	 * {a, b, c, d, tx, ty}: a point u, v goes to a*u + b*v + tx, c*u + d*v + ty.
	 */
	private static double[] rotScale(int rotate, int scalex, int scaley) {
		double r = rotate * Math.PI / 180, sx = scalex / 100.0, sy = scaley / 100.0;
		double cos = Math.cos(r), sin = Math.sin(r);
		return new double[] { cos * sx, -sin * sy, sin * sx, cos * sy, 0, 0 };
	}

	private static double[] mul(double[] l, double[] r) {
		return new double[] { l[0] * r[0] + l[1] * r[2], l[0] * r[1] + l[1] * r[3],
				l[2] * r[0] + l[3] * r[2], l[2] * r[1] + l[3] * r[3],
				l[0] * r[4] + l[1] * r[5] + l[4], l[2] * r[4] + l[3] * r[5] + l[5] };
	}

	/**
	 * Draws each texture area of an image frame (the frame itself, or a PipImage's blocks) as a
	 * quad whose corners go through the MIDP transform and then through m.
	 */
	private static void drawFree(GLGraphics g, ImageSet img, int iframe, int trans, double[] m) {
		int fw = img.getFrameWidth(iframe), fh = img.getFrameHeight(iframe);
		short[] parts = img.pipImg == null ? new short[] { (short) iframe, 0, 0 } : img.pipImg.frames[iframe];
		for (int p = img.pipImg == null ? 0 : 2; p < parts.length; p += 3) {
			int bw = fw, bh = fh;
			if (img.pipImg != null) {
				bw = img.pipImg.blocks[parts[p] * 5 + 3];
				bh = img.pipImg.blocks[parts[p] * 5 + 4];
			}
			// Corners in the order of the area's texture coordinates: bottom-left, bottom-right,
			// top-left, top-right; drawTextureFree takes them with y pointing up, as GL does.
			int[] v = new int[8];
			int[][] corners = { { 0, bh }, { bw, bh }, { 0, 0 }, { bw, 0 } };
			for (int k = 0; k < 4; k++) {
				int[] c = PipImage.transPoint(trans, fw, fh, parts[p + 1] + corners[k][0], parts[p + 2] + corners[k][1]);
				v[k * 2] = (int) Math.round(m[0] * c[0] + m[1] * c[1] + m[4]);
				v[k * 2 + 1] = (int) -Math.round(m[2] * c[0] + m[3] * c[1] + m[5]);
			}
			g.drawTextureFree(img.getTexture(), parts[p], v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7],
					g.getColorFilter());
		}
	}
}
