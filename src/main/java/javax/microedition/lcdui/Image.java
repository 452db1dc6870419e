package javax.microedition.lcdui;

import android.graphics.Bitmap;

public class Image {
	public static Image createImage(byte[] data, int offset, int length) {
		return null;
	}

	public int getWidth() {
		return 0;
	}

	public int getHeight() {
		return 0;
	}

	public Bitmap getBitmap() {
		return null;
	}
}
