package com.tordetix.mango.animate;

import com.tordetix.android.opengl.GLTextureWrapper;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class PipImage {
	public PipImage(InputStream in) throws IOException {
	}

	public void draw(Graphics g, int frame, int x, int y, int w, int h, int trans, int anchor) {
	}

	public int getFrameCount() {
		return 0;
	}

	public int getBlockCount() {
		return 0;
	}

	public int getWidth(int frame) {
		return 0;
	}

	public int getHeight(int frame) {
		return 0;
	}

	public void bindTexture(String poolName, String fileName) {
	}

	public GLTextureWrapper getTexture() {
		return null;
	}
}
