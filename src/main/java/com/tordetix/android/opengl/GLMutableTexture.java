package com.tordetix.android.opengl;

import javax.microedition.khronos.opengles.GL10;

public class GLMutableTexture extends GLTexture {
	public GLMutableTexture(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setSmoothScale(boolean smooth) {
	}

	public boolean addImage(GLBitmap[] bitmaps, int[][] areas) {
		return false;
	}

	public void releaseAreas(int[][] areas) {
	}

	public boolean isEmpty() {
		return true;
	}

	public void reinit() {
	}

	public void reload() {
	}

	public void reloadImages(GLBitmap[] bitmaps, int[][] areas) {
	}

	public void bind(GL10 gl) {
	}

	public void destroy(GL10 gl) {
	}
}
