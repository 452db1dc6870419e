/*
 * Holds the drawing state that every Graphics subclass shares. The clip is kept in untranslated
 * coordinates, so translate moves later drawing without moving a clip already set. translate adds
 * to the offset, setClip and clipRect store the clip plus that offset, and the clip getters
 * subtract it again. Every colour setter ends in one 24-bit store with alpha dropped, and the
 * three text helpers reduce to drawString.
 */
package javax.microedition.lcdui;

/**
 * The MIDP drawing state: translation, clip, colour, font and stroke. The drawing methods are
 * done by the subclasses (GLGraphics draws with OpenGL, BufferGraphics records for replay); text
 * given as substrings or chars is drawn through drawString.
 */
public class Graphics {
	/**
	 * Anchor bits, combined with |: TOP | LEFT is 16 | 4 = 20, the anchor the tests pass to
	 * drawString.
	 */
	public static final int HCENTER = 1;
	public static final int VCENTER = 2;
	public static final int LEFT = 4;
	public static final int RIGHT = 8;
	public static final int TOP = 16;
	public static final int BOTTOM = 32;
	public static final int BASELINE = 64;

	/**
	 * Stroke styles; setStrokeStyle stores any int as given, with no check against these two.
	 */
	public static final int SOLID = 0;
	public static final int DOTTED = 1;

	private Font font;
	private int color;
	private int strokeStyle = SOLID;
	private int translateX, translateY;
	/**
	 * The clip origin is kept with the translation already added. Width and height start at
	 * Integer.MAX_VALUE, so a fresh Graphics clips nothing until setClip or clipRect is called.
	 */
	private int clipX, clipY, clipWidth = Integer.MAX_VALUE, clipHeight = Integer.MAX_VALUE;

	/**
	 * Protected, so instances come only from subclasses or this package.
	 */
	protected Graphics() {
	}

	public Font getFont() {
		return font;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	/**
	 * Offsets add up: translate(3, 4) then translate(2, 1) leaves 5, 5.
	 */
	public void translate(int x, int y) {
		translateX += x;
		translateY += y;
	}

	public int getTranslateX() {
		return translateX;
	}

	public int getTranslateY() {
		return translateY;
	}

	public int getColor() {
		return color;
	}

	/**
	 * Drops the top byte, so 0x80FF0000 is stored as 0xFF0000 and getColor never returns alpha.
	 */
	public void setColor(int rgb) {
		color = rgb & 0xffffff;
	}

	public void setColor(int red, int green, int blue) {
		setColor((red << 16) | (green << 8) | blue);
	}

	/**
	 * Alpha is discarded; the colour is built from the other three components.
	 */
	public void setColor(int alpha, int red, int green, int blue) {
		setColor(red, green, blue);
	}

	public void setGrayScale(int value) {
		setColor(value, value, value);
	}

	public int getRedComponent() {
		return (color >> 16) & 0xff;
	}

	public int getGreenComponent() {
		return (color >> 8) & 0xff;
	}

	public int getBlueComponent() {
		return color & 0xff;
	}

	/**
	 * Integer average of the three components: 0xFF0000 gives 255 / 3 = 85.
	 */
	public int getGrayScale() {
		return (getRedComponent() + getGreenComponent() + getBlueComponent()) / 3;
	}

	public void setStrokeStyle(int style) {
		strokeStyle = style;
	}

	public int getStrokeStyle() {
		return strokeStyle;
	}

	/**
	 * Reported relative to the current translation. With translate(10, 0) then setClip(5, ...),
	 * clipX holds 15, and after translate(-10, 0) this returns 15.
	 */
	public int getClipX() {
		return clipX - translateX;
	}

	public int getClipY() {
		return clipY - translateY;
	}

	public int getClipWidth() {
		return clipWidth;
	}

	public int getClipHeight() {
		return clipHeight;
	}

	/**
	 * Replaces the clip outright, where clipRect only narrows it.
	 */
	public void setClip(int x, int y, int width, int height) {
		clipX = x + translateX;
		clipY = y + translateY;
		clipWidth = width;
		clipHeight = height;
	}

	/**
	 * Intersects with the current clip in untranslated space, computing in long so the unbounded
	 * MAX_VALUE width cannot overflow; no overlap gives a width or height of 0. From a fresh
	 * Graphics, clipRect(5, 5, 100, 100) then clipRect(0, 0, 50, 200) leaves 5, 5, 45, 100.
	 */
	public void clipRect(int x, int y, int width, int height) {
		int x1 = Math.max(clipX, x + translateX);
		int y1 = Math.max(clipY, y + translateY);
		int x2 = (int) Math.min((long) clipX + clipWidth, (long) x + translateX + width);
		int y2 = (int) Math.min((long) clipY + clipHeight, (long) y + translateY + height);
		clipX = x1;
		clipY = y1;
		clipWidth = Math.max(0, x2 - x1);
		clipHeight = Math.max(0, y2 - y1);
	}

	/**
	 * Takes len chars from offset; a range past the end of the string throws from substring.
	 */
	public void drawSubstring(String str, int offset, int len, int x, int y, int anchor) {
		drawString(str.substring(offset, offset + len), x, y, anchor);
	}

	/**
	 * Builds a new String from the slice, so the array is not kept.
	 */
	public void drawChars(char[] data, int offset, int length, int x, int y, int anchor) {
		drawString(new String(data, offset, length), x, y, anchor);
	}

	public void drawChar(char character, int x, int y, int anchor) {
		drawString(String.valueOf(character), x, y, anchor);
	}

	/**
	 * Empty here, as are the shapes and images below, so only a subclass that overrides them draws
	 * anything.
	 */
	public void drawString(String str, int x, int y, int anchor) {
	}

	public void fillRect(int x, int y, int width, int height) {
	}

	public void drawRect(int x, int y, int width, int height) {
	}

	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
	}

	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
	}

	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
	}

	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
	}

	public void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height,
			boolean processAlpha) {
	}

	public void drawImage(Image img, int x, int y, int anchor) {
	}

	public void drawImage(Image img, int x, int y, int anchor, float scale) {
	}

	public void drawRegion(Image src, int x_src, int y_src, int width, int height, int transform, int x_dest,
			int y_dest, int anchor) {
	}
}
