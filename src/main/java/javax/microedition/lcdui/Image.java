package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * An image decoded into an Android Bitmap.
 */
public class Image {
	private final Bitmap bitmap;

	private Image(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * Decodes PNG or JPEG data; data that cannot be decoded throws IllegalArgumentException, as
	 * in MIDP.
	 */
	public static Image createImage(byte[] data, int offset, int length) {
		// Only the bytes from offset through offset + length are decoded.
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, offset, length);
		if (bitmap == null) {
			throw new IllegalArgumentException("undecodable image data");
		}
		return new Image(bitmap);
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}

	/**
	 * Returns the bitmap itself, so changes to it also show in this image.
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}
}
