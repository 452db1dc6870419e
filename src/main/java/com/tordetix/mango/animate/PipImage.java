package com.tordetix.mango.animate;

import com.tordetix.android.opengl.GLBitmap;
import com.tordetix.android.opengl.GLGraphics;
import com.tordetix.android.opengl.GLTextureManager;
import com.tordetix.android.opengl.GLTextureWrapper;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A multi-frame image, read big-endian:
 * int atlasCount, then per atlas: int length, byte[length] PNG data;
 * int blockCount, then per block (a rectangle of an atlas): short atlas, short x, short y, short w, short h;
 * int frameCount, then per frame: short width, short height, short partCount, then per part:
 * short block, short dx, short dy (the block's place in the frame).
 */
public class PipImage {
	protected byte[][] atlasData;
	protected Image[] atlas;
	protected short[] blocks; // 5 shorts per block: atlas, x, y, w, h
	protected short[][] frames; // per frame: width, height, then block, dx, dy per part
	private GLTextureWrapper texture;

	public PipImage(InputStream in) throws IOException {
		DataInputStream dis = new DataInputStream(in);
		int n = dis.readInt();
		atlasData = new byte[n][];
		atlas = new Image[n];
		for (int i = 0; i < n; i++) {
			atlasData[i] = new byte[dis.readInt()];
			dis.readFully(atlasData[i]);
			atlas[i] = Image.createImage(atlasData[i], 0, atlasData[i].length);
		}
		blocks = new short[dis.readInt() * 5];
		for (int i = 0; i < blocks.length; i++) {
			blocks[i] = dis.readShort();
		}
		frames = new short[dis.readInt()][];
		for (int i = 0; i < frames.length; i++) {
			short w = dis.readShort(), h = dis.readShort();
			short[] f = frames[i] = new short[2 + dis.readShort() * 3];
			f[0] = w;
			f[1] = h;
			for (int j = 2; j < f.length; j++) {
				f[j] = dis.readShort();
			}
		}
	}

	/**
	 * Where the point (u, v) of a w by h frame lands once the frame is drawn with a MIDP transform.
	 */
	static int[] transPoint(int trans, int w, int h, int u, int v) {
		switch (trans) {
		case 1: return new int[] { u, h - v };
		case 2: return new int[] { w - u, v };
		case 3: return new int[] { w - u, h - v };
		case 4: return new int[] { v, u };
		case 5: return new int[] { h - v, u };
		case 6: return new int[] { v, w - u };
		case 7: return new int[] { h - v, w - u };
		default: return new int[] { u, v };
		}
	}

	/**
	 * Draws each block of the frame; w and h (-1: the frame's own size) stretch the frame before
	 * the transform, and the anchor applies to the transformed size, as ImageSet.drawFrame does.
	 */
	public void draw(Graphics g, int frame, int x, int y, int w, int h, int trans, int anchor) {
		short[] f = frames[frame];
		int fw = f[0], fh = f[1];
		if (w == -1) {
			w = fw;
		}
		if (h == -1) {
			h = fh;
		}
		int ow = trans < 4 ? w : h, oh = trans < 4 ? h : w;
		if ((anchor & Graphics.HCENTER) > 0) {
			x -= ow / 2;
		} else if ((anchor & Graphics.RIGHT) > 0) {
			x -= ow;
		}
		if ((anchor & Graphics.VCENTER) > 0) {
			y -= oh / 2;
		} else if ((anchor & Graphics.BOTTOM) > 0) {
			y -= oh;
		}
		GLGraphics gg = (GLGraphics) g;
		for (int p = 2; p < f.length; p += 3) {
			int b = f[p] * 5;
			int x0 = f[p + 1] * w / fw, y0 = f[p + 2] * h / fh;
			int x1 = (f[p + 1] + blocks[b + 3]) * w / fw, y1 = (f[p + 2] + blocks[b + 4]) * h / fh;
			int[] c0 = transPoint(trans, w, h, x0, y0);
			int[] c1 = transPoint(trans, w, h, x1, y1);
			gg.drawTexture(texture, f[p], trans, x + Math.min(c0[0], c1[0]), y + Math.min(c0[1], c1[1]),
					x1 - x0, y1 - y0);
		}
	}

	public int getFrameCount() {
		return frames.length;
	}

	public int getBlockCount() {
		return blocks.length / 5;
	}

	public int getWidth(int frame) {
		return frames[frame][0];
	}

	public int getHeight(int frame) {
		return frames[frame][1];
	}

	/**
	 * Places the atlases in the pool once and defines one texture area per block.
	 */
	public void bindTexture(String poolName, String fileName) {
		if (texture == null) {
			int[][] imagePos = new int[atlas.length][];
			GLBitmap[] bmps = new GLBitmap[atlas.length];
			for (int i = 0; i < atlas.length; i++) {
				bmps[i] = new GLBitmap(atlas[i].getBitmap(), atlasData[i], true);
			}
			texture = new GLTextureWrapper(GLTextureManager.registerDynamicImage(
					poolName, fileName, bmps, imagePos), getBlockCount());
			for (int b = 0; b < blocks.length; b += 5) {
				int[] pos = imagePos[blocks[b]];
				texture.defineArea(pos[0] + blocks[b + 1], pos[1] + blocks[b + 2], blocks[b + 3], blocks[b + 4]);
			}
			atlas = null;
			atlasData = null;
		}
	}

	public GLTextureWrapper getTexture() {
		return texture;
	}
}
