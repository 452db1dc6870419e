/*
 * Holds a set of drawable frames from either a single PNG/JPEG image or, for any other data, a
 * PipImage. When pipImg is set, drawing, sizes and texture calls all go to it. Otherwise the
 * frames are tiles of one image, each packed into a long. drawFrame draws these through the GL
 * texture that bindTexture builds, so bindTexture must run before the first draw. bindTexture then
 * drops the Image.
 */
package com.tordetix.mango.animate;

import com.tordetix.android.opengl.GLBitmap;
import com.tordetix.android.opengl.GLGraphics;
import com.tordetix.android.opengl.GLTextureManager;
import com.tordetix.android.opengl.GLTextureWrapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageSet {
	public Image[] img; // 只有单图集时才需要
	protected int tileNum;
	protected long[] tileRects; // 每项按16位依次存 x y w h，x 的高2位为图集id
	public PipImage pipImg;

	private GLTextureWrapper texture;

	public ImageSet(byte[] imgBuf) throws IOException {
		// Checks the PNG signature's first four bytes and the JPEG start marker; the buffer needs
		// at least four bytes for this test.
		boolean isPng = imgBuf[0] == (byte) 0x89 && imgBuf[1] == 0x50
				&& imgBuf[2] == 0x4E && imgBuf[3] == 0x47;
		boolean isJpeg = imgBuf[0] == (byte) 0xFF && imgBuf[1] == (byte) 0xD8
				&& imgBuf[2] == (byte) 0xFF;
		if (isPng || isJpeg) {
			Image img = Image.createImage(imgBuf, 0, imgBuf.length);
			initSimpleFrameSet(img, img.getWidth(), img.getHeight(), 1, 1);
		} else {
			pipImg = new PipImage(new ByteArrayInputStream(imgBuf));
		}
	}

	public void initSimpleFrameSet(Image image, int width, int height, int rowNum,
			int colNum) {
		this.img = new Image[] { image };
		// Tiles are numbered row by row. Example: with colNum 3, tile 4 sits at x = 1*w, y = 1*h.
		this.tileNum = colNum * rowNum;
		this.tileRects = new long[this.tileNum];
		long w = width;
		long h = height;
		for (int i = 0; i < this.tileNum; i++) {
			long x = i % colNum * w;
			long y = i / colNum * h;

			// x is packed in bits 48-63, y in 32-47, w in 16-31 and h in 0-15. The top two bits of
			// x carry the image index, which is 0 here, so x must stay below 16384 and each field
			// must fit in 16 bits.
			this.tileRects[i] = (x << 48) | (y << 32) | (w << 16) | (h << 0);
		}
	}

	public void drawFrame(Graphics g, int fid, int x, int y) {
		drawFrame(g, fid, x, y, 0,
				Graphics.TOP | Graphics.LEFT);
	}

	public void drawFrame(Graphics g, int fid, int x, int y, int trans) {
		drawFrame(g, fid, x, y, trans, Graphics.TOP | Graphics.LEFT);
	}

	public void drawFrame(Graphics g, int fid, int x, int y, int trans,
			boolean mirror) {
		if (mirror) {
			// Mirroring here only anchors at the right edge, so x is read as the frame's right
			// side; the image itself is not flipped.
			drawFrame(g, fid, x, y, trans, Graphics.TOP | Graphics.RIGHT);
		} else {
			drawFrame(g, fid, x, y, trans, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void drawFrame(Graphics g, int fid, int x, int y, int trans,
			int anchor) {
		// -1 for w and h means the frame's own stored size is used.
		drawFrame(g, fid, x, y, -1, -1, trans, anchor);
	}

	public void drawFrame(Graphics g, int fid, int x, int y, int w, int h,
			int trans, int anchor) {
		int mx = x;
		int my = y;
		if (pipImg != null) {
			try {
				pipImg.draw(g, fid, x, y, w, h, trans, anchor);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			long rct = tileRects[fid];
			// The cast to short sign-extends the field, and the next two lines split off the two
			// image-index bits and keep the low 14 bits as x.
			int fx = (short) (rct >> 48);
			int imgIndex = (fx >> 14) & 3;
			fx &= 0x3fff;
			int fy = (short) (rct >> 32);
			int fw = (short) (rct >> 16);
			if (w == -1) {
				w = fw;
			}
			int fh = (short) (rct);
			if (h == -1) {
				h = fh;
			}
			// Transforms 4 and above are the 90/270-degree rotations of the MIDP Sprite constants,
			// so the drawn width and height swap for anchoring. Example: w=40, h=20, trans 5 with
			// HCENTER moves mx left by 10, not 20.
			if (trans < 4) {
				if ((anchor & Graphics.HCENTER) > 0) {
					mx -= w / 2;
				} else if ((anchor & Graphics.RIGHT) > 0) {
					mx -= w;
				}
				if ((anchor & Graphics.VCENTER) > 0) {
					my -= h / 2;
				} else if ((anchor & Graphics.BOTTOM) > 0) {
					my -= h;
				}
			} else {
				if ((anchor & Graphics.HCENTER) > 0) {
					mx -= h / 2;
				} else if ((anchor & Graphics.RIGHT) > 0) {
					mx -= h;
				}
				if ((anchor & Graphics.VCENTER) > 0) {
					my -= w / 2;
				} else if ((anchor & Graphics.BOTTOM) > 0) {
					my -= w;
				}
			}

			// Requires a GLGraphics and a texture already made by bindTexture.
			GLGraphics gg = (GLGraphics) g;
			gg.drawTexture(texture, fid, trans, mx, my, w, h);
		}
	}

	public int getFrameCount() {
		return pipImg != null ? pipImg.getFrameCount() : tileNum;
	}

	public int getBlockCount() {
		return pipImg != null ? pipImg.getBlockCount() : 0;
	}

	public int getFrameWidth(int frame) {
		// Negative frame indices return 0 instead of indexing the arrays.
		if (frame < 0) {
			return 0;
		}
		// In tile mode the width is read from bits 16-31 of the packed rect.
		return pipImg != null ? pipImg.getWidth(frame)
				: (int) ((tileRects[frame] >> 16) & 65535);
	}

	public int getFrameHeight(int frame) {
		return frame < 0 ? 0 : pipImg != null ? pipImg.getHeight(frame)
				: (int) (tileRects[frame] & 65535);
	}

	public void bindTexture(String poolName, String fileName) {
		if (pipImg != null) {
			pipImg.bindTexture(poolName, fileName);
		} else{
			if (texture == null) {
				// registerDynamicImage fills one entry per image, and the loop below reads each
				// entry's first two values as that image's origin in the pooled texture.
				int[][] imagePos = new int[img.length][];
				GLBitmap[] bmps = new GLBitmap[img.length];
				for (int i = 0; i < img.length; i++) {
					bmps[i] = new GLBitmap(img[i].getBitmap(), new byte[0], true);
				}
				
				texture = new GLTextureWrapper(GLTextureManager.registerDynamicImage(
						 poolName,  fileName, bmps, imagePos), tileRects.length);
				// Areas are defined in tile order, so a tile index passed to drawTexture as fid
				// matches its area.
				for (int i = 0; i < tileRects.length; i++) {
					long rct = tileRects[i];
					int fx = (short) (rct >> 48);
					int iid = (fx >> 14) & 3;
					fx &= 0x3fff;
					int fy = (short) (rct >> 32);
					int fw = (short) (rct >> 16);
					int fh = (short) (rct);
					
					texture.defineArea(imagePos[iid][0] + fx, imagePos[iid][1]
							+ fy, fw, fh);
				}

				// The Image is released once uploaded; afterwards only the texture holds the
				// pixels, and later calls skip this branch.
				img = null;
			}
		}
	}

	public GLTextureWrapper getTexture() {
		// Returns null in tile mode until bindTexture has run.
		return pipImg != null ? pipImg.getTexture() : texture;
	}
}
