package com.tordetix.android.opengl;

public class GLTextureWrapper {
	public GLTexture texture;

	public GLTextureWrapper(GLTexture texture, int capacity) {
		this.texture = texture;
	}

	public int defineArea(int x, int y, int w, int h) {
		return 0;
	}

	public void clear() {
	}

	public int getAreaWidth(int index) {
		return 0;
	}

	public int getAreaHeight(int index) {
		return 0;
	}

	public void getAreaParam(int index, int trans, int[] dst, int offset) {
	}
}
