package com.tordetix.android.opengl;

public class GLRectangle {
	public int x, y, width, height;

	public GLRectangle(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public void intersect(GLRectangle r) {
	}

	public boolean contains(GLRectangle r) {
		return false;
	}

	public boolean contains(int x, int y, int w, int h) {
		return false;
	}

	public boolean intersects(int x, int y, int w, int h) {
		return false;
	}
}
