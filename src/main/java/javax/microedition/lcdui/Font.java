package javax.microedition.lcdui;

import android.graphics.Paint;

public class Font {
	public static final int SIZE_LARGE = 16;

	public static Font getDefaultFont() {
		return null;
	}

	public Paint getTypefacePaint() {
		return null;
	}
}
