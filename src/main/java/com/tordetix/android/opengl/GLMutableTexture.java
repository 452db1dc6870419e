package com.tordetix.android.opengl;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import static javax.microedition.khronos.opengles.GL10.GL_CLAMP_TO_EDGE;
import static javax.microedition.khronos.opengles.GL10.GL_LINEAR;
import static javax.microedition.khronos.opengles.GL10.GL_NEAREST;
import static javax.microedition.khronos.opengles.GL10.GL_RGBA;
import static javax.microedition.khronos.opengles.GL10.GL_TEXTURE_2D;
import static javax.microedition.khronos.opengles.GL10.GL_TEXTURE_MAG_FILTER;
import static javax.microedition.khronos.opengles.GL10.GL_TEXTURE_MIN_FILTER;
import static javax.microedition.khronos.opengles.GL10.GL_TEXTURE_WRAP_S;
import static javax.microedition.khronos.opengles.GL10.GL_TEXTURE_WRAP_T;
import static javax.microedition.khronos.opengles.GL10.GL_UNSIGNED_BYTE;

/**
 * A texture shared by several images (an atlas). addImage places a group of bitmaps in free
 * space and records where; the bitmaps are uploaded at the next bind, on the GL thread.
 */
public class GLMutableTexture extends GLTexture {

	/**
	 * One addImage call: areas[i] is {x, y, width, height} of bitmaps[i]; bitmaps is null once
	 * uploaded.
	 */
	protected static class Placement {
		public int[][] areas;
		public GLBitmap[] bitmaps;
	}

	protected List<Placement> placements = new ArrayList<Placement>();
	protected boolean smooth = true;
	protected boolean filterSet;

	public GLMutableTexture(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * false gives nearest filtering; it takes effect at the next bind.
	 */
	public synchronized void setSmoothScale(boolean smooth) {
		if (this.smooth != smooth) {
			this.smooth = smooth;
			filterSet = false;
		}
	}

	/**
	 * Places each bitmap at the free position nearest the top, then the left. areas[i] gets
	 * {x, y, width, height}. Returns false, placing nothing, when they do not all fit.
	 */
	public synchronized boolean addImage(GLBitmap[] bitmaps, int[][] areas) {
		List<int[]> used = new ArrayList<int[]>();
		for (int i = 0; i < placements.size(); i++) {
			for (int[] a : placements.get(i).areas) {
				used.add(a);
			}
		}
		for (int i = 0; i < bitmaps.length; i++) {
			int[] area = findFreeArea(used, bitmaps[i].getWidth(), bitmaps[i].getHeight());
			if (area == null) {
				return false;
			}
			used.add(area);
			areas[i] = area;
		}
		Placement p = new Placement();
		p.areas = areas;
		p.bitmaps = bitmaps;
		placements.add(p);
		return true;
	}

	/**
	 * Candidate positions are the origin and the corners to the right of and below each used
	 * area; the first one that is inside the texture and overlaps nothing wins.
	 */
	protected int[] findFreeArea(List<int[]> used, int w, int h) {
		int[] best = null;
		for (int i = -1; i < used.size(); i++) {
			int[] a = i < 0 ? new int[] {0, 0, 0, 0} : used.get(i);
			int[][] candidates = {{a[0] + a[2], a[1]}, {a[0], a[1] + a[3]}, {a[0] + a[2], 0}, {0, a[1] + a[3]}};
			for (int[] c : candidates) {
				if (c[0] + w > width || c[1] + h > height
						|| (best != null && (c[1] > best[1] || (c[1] == best[1] && c[0] >= best[0])))
						|| overlaps(used, c[0], c[1], w, h)) {
					continue;
				}
				best = new int[] {c[0], c[1], w, h};
			}
		}
		return best;
	}

	protected static boolean overlaps(List<int[]> used, int x, int y, int w, int h) {
		for (int[] a : used) {
			if (x < a[0] + a[2] && x + w > a[0] && y < a[1] + a[3] && y + h > a[1]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Frees the space of an earlier addImage, given the same areas array.
	 */
	public synchronized void releaseAreas(int[][] areas) {
		for (int i = 0; i < placements.size(); i++) {
			if (placements.get(i).areas == areas) {
				placements.remove(i);
				return;
			}
		}
	}

	public synchronized boolean isEmpty() {
		return placements.isEmpty();
	}

	/**
	 * Empties the texture for reuse; its GL texture, if any, is kept and overwritten.
	 */
	public synchronized void reinit() {
		placements.clear();
		setSmoothScale(true);
	}

	/**
	 * The GL context is lost, and with it the GL texture: the next bind creates it again.
	 */
	public synchronized void reload() {
		if (loaded) {
			loaded = false;
			GLTextureManager.textureCounter--;
		}
		filterSet = false;
	}

	/**
	 * Gives the images placed at areas their bitmaps again (after reload), to upload at the next
	 * bind.
	 */
	public synchronized void reloadImages(GLBitmap[] bitmaps, int[][] areas) {
		for (int i = 0; i < placements.size(); i++) {
			if (placements.get(i).areas == areas) {
				placements.get(i).bitmaps = bitmaps;
			}
		}
	}

	@Override
	public synchronized void bind(GL10 gl) {
		if (!loaded) {
			final int[] temp = new int[1];
			gl.glGenTextures(1, temp, 0);
			textureID = temp[0];
			gl.glBindTexture(GL_TEXTURE_2D, textureID);
			gl.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
			gl.glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, null);
			loaded = true;
			GLTextureManager.textureCounter++;
		} else {
			gl.glBindTexture(GL_TEXTURE_2D, textureID);
		}
		if (!filterSet) {
			gl.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, smooth ? GL_LINEAR : GL_NEAREST);
			gl.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, smooth ? GL_LINEAR : GL_NEAREST);
			filterSet = true;
		}
		for (int i = 0; i < placements.size(); i++) {
			Placement p = placements.get(i);
			if (p.bitmaps != null) {
				for (int j = 0; j < p.bitmaps.length; j++) {
					p.bitmaps[j].loadToHardware(gl, p.areas[j][0], p.areas[j][1]);
				}
				p.bitmaps = null;
			}
		}
	}

	@Override
	public synchronized void destroy(GL10 gl) {
		if (loaded && gl != null) {
			gl.glDeleteTextures(1, new int[] {textureID}, 0);
			loaded = false;
			GLTextureManager.textureCounter--;
		}
	}
}
