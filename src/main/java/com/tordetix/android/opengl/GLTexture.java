package com.tordetix.android.opengl;

import javax.microedition.khronos.opengles.GL10;

public abstract class GLTexture {
	protected int width;
	protected int height;
	protected int textureID;
	protected boolean loaded;

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public abstract void bind(GL10 gl);

	public abstract void destroy(GL10 gl);
}
