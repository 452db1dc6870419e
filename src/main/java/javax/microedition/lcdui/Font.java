package javax.microedition.lcdui;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * A typeface and a pixel size, kept in a Paint that the drawing code reads.
 */
public class Font {
	/**
	 * The pixel size given to the default font.
	 */
	public static final int SIZE_LARGE = 16;

	private static Font defaultFont;

	private final Paint paint;

	private Font(Typeface typeface, int pixelSize) {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(typeface);
		paint.setTextSize(pixelSize);
	}

	/**
	 * Made once, on first use; synchronized, so every thread gets the same instance.
	 */
	public static synchronized Font getDefaultFont() {
		if (defaultFont == null) {
			defaultFont = new Font(Typeface.DEFAULT, SIZE_LARGE);
		}
		return defaultFont;
	}

	public Paint getTypefacePaint() {
		return paint;
	}
}
