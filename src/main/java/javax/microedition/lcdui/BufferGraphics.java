package javax.microedition.lcdui;

import java.util.ArrayList;

/**
 * Records drawing calls as a list of operations instead of drawing, so they can be replayed later
 * onto another Graphics with apply.
 */
public class BufferGraphics extends Graphics {
	
	protected int clipx, clipy, clipw, cliph;
	protected int transx, transy;
	protected int color;
	protected Font font;
	
	protected java.util.List<PaintOp> paints;
	
	/**
	 * Clip, translation, font and color are copied from target so that getters return matching
	 * values before any call; nothing is replayed to the target here.
	 */
	public BufferGraphics(Graphics target) {
		this.clipx = target.getClipX();
		this.clipy = target.getClipY();
		this.clipw = target.getClipWidth();
		this.cliph = target.getClipHeight();
		this.transx = target.getTranslateX();
		this.transy = target.getTranslateY();
		this.font = target.getFont();
		this.color = target.getColor();
		paints = new ArrayList<PaintOp>();
	}
	
	/**
	 * Operations replay in recording order, offset by (x, y); that offset and the recorded
	 * translations are undone afterwards so g keeps its origin. Clip and color changes that were
	 * recorded stay on g.
	 */
	public void apply(Graphics g, int x, int y) {
		int size = paints.size();
		g.translate(x, y);
		for (int i=0; i<size; i++)
		{
			PaintOp op = paints.get(i);
			op.apply(g);
			if (op.type == TRANSLATE) {
				x += op.intParam1;
				y += op.intParam2;
			}
		}
		g.translate(-x, -y);
	}
	
	public Font getFont() {
		return this.font;
	}
	
	public void setFont(Font font) {
		this.font = font;
		PaintOp op = new PaintOp();
		op.type = SET_FONT;
		op.objParam = font;
		paints.add(op);
	}
	
	public void translate(int dx, int dy) {
		this.transx += dx;
		this.transy += dy;
		// The tracked clip is relative to the origin, so it moves the other way.
		this.clipx -= dx;
		this.clipy -= dy;
		
		PaintOp op = new PaintOp();
		op.type = TRANSLATE;
		op.intParam1 = dx;
		op.intParam2 = dy;
		paints.add(op);
	}
	
	/**
	 * Returns the X offset of the translated origin 
	 * of this graphics context.
	 * 
	 * @return
	 *            the X coordinate of the translated origin
	 *            of this graphics context.
	 */
	public int getTranslateX() {
		return this.transx;
	}

	/**
	 * Returns the Y offset of the translated origin 
	 * of this graphics context.
	 * 
	 * @return
	 *            the Y coordinate of the translated origin
	 *            of this graphics context.
	 */
	public int getTranslateY() {
		return this.transy;
	}

	/**
	 * Returns the X offset of the current clipping area,
	 * relative to the coordinate system origin of this graphics
	 * context.
	 * 
	 * @return
	 *            the X offset of the current clipping area.
	 */
	public int getClipX() {
		return this.clipx;
	}

	/**
	 * Returns the Y offset of the current clipping area,
	 * relative to the coordinate system origin of this graphics
	 * context.
	 * 
	 * @return
	 *            the Y offset of the current clipping area.
	 */
	public int getClipY() {
		return this.clipy;
	}

	/**
	 * Returns the width of the current clipping area.
	 * 
	 * @return
	 *            the width of the current clipping area.
	 */
	public int getClipWidth() {
		return this.clipw;
	}

	/**
	 * Returns the height of the current clipping area.
	 * 
	 * @return
	 *            the height of the current clipping area.
	 */
	public int getClipHeight() {
		return this.cliph;
	}

	/**
	 * Gets the current color of the Graphics context.
	 * 
	 * @return
	 *            the current color.
	 */
	public int getColor() {
		return this.color;
	}

	/**
	 * Sets the current color by specifying the RGB values
	 * for the color; the alpha is set to opaque.
	 * 
	 * @param red
	 *            the red component of the color being set
	 * @param green
	 *            the green component of the color being set
	 * @param blue
	 *            the blue component of the color being set
	 */
	public void setColor(int red, int green, int blue) {
		// Components are not masked, so a value above 255 spills into the next byte. For example
		// red 0x12, green 0x34, blue 0x56 gives 0xFF123456.
		this.color = 0xFF000000|(red<<16)|(green<<8)|blue;
		PaintOp op = new PaintOp();
		op.type = SET_COLOR;
		op.intParam1 = this.color;
		paints.add(op);
	}

	/**
	 * Sets the current color by specifying the ARGB values
	 * for the color.
	 * 
	 * @param alpha
	 *            the alpha component of the color being set
	 * @param red
	 *            the red component of the color being set
	 * @param green
	 *            the green component of the color being set
	 * @param blue
	 *            the blue component of the color being set
	 */
	public void setColor(int alpha, int red, int green, int blue) {
		this.color = (alpha << 24)|(red<<16)|(green<<8)|blue;
		PaintOp op = new PaintOp();
		op.type = SET_COLOR;
		op.intParam1 = this.color;
		paints.add(op);
	}

	/**
	 * Sets the current color; a value with a zero alpha byte
	 * is treated as opaque.
	 * 
	 * @param rgb
	 *            color value in 0xAARRGGBB or 0x00RRGGBB format
	 */
	public void setColor(int rgb) {
		// An arithmetic shift of an alpha byte of 0x80 or more gives a negative value, not 0, so
		// only a zero alpha byte is forced opaque. For example 0x00112233 becomes 0xFF112233,
		// while 0x80112233 stays as it is.
		this.color = rgb>>24 == 0 ? rgb|0xFF000000 : rgb;
		PaintOp op = new PaintOp();
		op.type = SET_COLOR;
		op.intParam1 = this.color;
		paints.add(op);
	}

	/**
	 * Sets the current graphic context color according to the specified gray value.
	 * The gray value is converted into an R=G=B color.
	 * 
	 * @param gray
	 *            value to be set.
	 */
	public void setGrayScale(int gray) {
		// The gray value is not masked, so values outside 0 to 255 mix into the other channels.
		this.setColor((gray<<16)|(gray<<8)|gray);
	}

	/**
	 * Gets the red component of the current color.
	 * 
	 * @return
	 *            the red component of the current color
	 */
	public int getRedComponent() {
		// The unsigned shift keeps a set alpha bit from sign-extending into the result.
		return (color>>>16)&0xFF;
	}

	/**
	 * Gets the green component of the current color.
	 * 
	 * @return
	 *            the green component of the current color
	 */
	public int getGreenComponent() {
		return (color>>>8)&0xFF;
	}

	/**
	 * Gets the blue component of the current color.
	 * 
	 * @return
	 *            the blue component of the current color
	 */
	public int getBlueComponent() {
		return color&0xFF;
	}

	/**
	 * Gets the gray scale value of the current color.
	 * 
	 * @return
	 *            the gray scale value of the current color
	 */	
	public int getGrayScale() {
		// Integer division rounds down. For example the components 10, 20 and 31 give 61 / 3 = 20.
		return (getRedComponent()+getGreenComponent()+getBlueComponent())/3;
	}
	
	/**
	 * The recorded clip becomes the intersection with the current one. For example a clip of
	 * (0,0,100,100) and a request of (50,50,100,100) give (50,50,50,50). When the rectangles do
	 * not overlap, the size becomes 0 and the origin 0 on that axis. The raw arguments are
	 * recorded, so the target intersects them with its own clip on replay.
	 */
	public void clipRect(int x, int y, int width, int height) {
		int minx = clipx > x ? clipx : x;
    	int miny = clipy > y ? clipy : y;
		int maxx = clipx+clipw < x+width ? clipx+clipw : x+width;
		int maxy = clipy+cliph < y+height ? clipy+cliph : y+height;
		
		this.clipx = maxx < minx ? 0 : minx;
		this.clipy = maxy < miny ? 0 : miny;
		this.clipw = maxx < minx ? 0 : maxx - minx;
		this.cliph = maxy < miny ? 0 : maxy - miny;
		
		PaintOp op = new PaintOp();
		op.type = CLIP_RECT;
		op.intParam1 = x;
		op.intParam2 = y;
		op.intParam3 = width;
		op.intParam4 = height;
		paints.add(op);
	}

	/**
	 * The clip is replaced, not intersected, both in the tracked state and on replay.
	 */
	public void setClip(int x, int y, int width, int height) {
		this.clipx = x;
		this.clipy = y;
		this.clipw = width;
		this.cliph = height;
		
		PaintOp op = new PaintOp();
		op.type = SET_CLIP;
		op.intParam1 = x;
		op.intParam2 = y;
		op.intParam3 = width;
		op.intParam4 = height;
		paints.add(op);
	}

	public void fillRect(int x, int y, int width, int height) {
		PaintOp op = new PaintOp();
		op.type = FILL_RECT;
		op.intParam1 = x;
		op.intParam2 = y;
		op.intParam3 = width;
		op.intParam4 = height;
		paints.add(op);
	}
	
	public void fillRoundRect(int x, int y, int width, int height, 
			int arcWidth, int arcHeight) {
		PaintOp op = new PaintOp();
		op.type = FILL_ROUND_RECT;
		op.intParam1 = x;
		op.intParam2 = y;
		op.intParam3 = width;
		op.intParam4 = height;
		op.intParam5 = arcWidth;
		op.intParam6 = arcHeight;
		paints.add(op);
	}
	
	public void drawImage(Image img, int x, int y, int anchor) {
		PaintOp op = new PaintOp();
		op.type = DRAW_IMAGE;
		op.objParam = img;
		op.intParam1 = x;
		op.intParam2 = y;
		op.intParam3 = anchor;
		paints.add(op);
	}
	
	public void drawImage(Image img, int x, int y, int anchor, float scale) {
		PaintOp op = new PaintOp();
		op.type = DRAW_IMAGE_SCALE;
		op.objParam = img;
		op.intParam1 = x;
		op.intParam2 = y;
		op.intParam3 = anchor;
		op.floatParam = scale;
		paints.add(op);
	}
	
	public void drawLine(int x1, int y1, int x2, int y2) {
		PaintOp op = new PaintOp();
		op.type = DRAW_LINE;
		op.intParam1 = x1;
		op.intParam2 = y1;
		op.intParam3 = x2;
		op.intParam4 = y2;
		paints.add(op);
	}
	
	public void drawRect(int x, int y,	int width, int height) {
		PaintOp op = new PaintOp();
		op.type = DRAW_RECT;
		op.intParam1 = x;
		op.intParam2 = y;
		op.intParam3 = width;
		op.intParam4 = height;
		paints.add(op);
	}
	
	public void drawRoundRect(int x, int y, int width, int height, 
            int arcWidth, int arcHeight) {
		PaintOp op = new PaintOp();
		op.type = DRAW_ROUND_RECT;
		op.intParam1 = x;
		op.intParam2 = y;
		op.intParam3 = width;
		op.intParam4 = height;
		op.intParam5 = arcWidth;
		op.intParam6 = arcHeight;
		paints.add(op);
	}
	
	public void drawString(String str, int x, int y, int anchor) {
		PaintOp op = new PaintOp();
		op.type = DRAW_STRING;
		op.objParam = str;
		op.intParam1 = x;
		op.intParam2 = y;
		op.intParam3 = anchor;
		paints.add(op);
	}
	
	public void drawArc(int x, int y, int width, int height, 
            int startAngle, int arcAngle) {
		PaintOp op = new PaintOp();
		op.type = DRAW_ARC;
		op.intParam1 = x;
		op.intParam2 = y;
		op.intParam3 = width;
		op.intParam4 = height;
		op.intParam5 = startAngle;
		op.intParam6 = arcAngle;
		paints.add(op);
	}
	
	public void fillArc(int x, int y, int width, int height,
            int startAngle, int arcAngle) {
		PaintOp op = new PaintOp();
		op.type = FILL_ARC;
		op.intParam1 = x;
		op.intParam2 = y;
		op.intParam3 = width;
		op.intParam4 = height;
		op.intParam5 = startAngle;
		op.intParam6 = arcAngle;
		paints.add(op);
	}
	
	public void drawRGB(int[] rgbData, int offset, int scanlength,
			int x, int y, int width, int height,
			boolean processAlpha) {
		PaintOp op = new PaintOp();
		op.type = DRAW_RGB;
		// The pixel array is copied at record time, so later changes by the caller do not reach
		// the replay. Images, fonts and strings are kept by reference.
		op.objParam = new int[rgbData.length];
		System.arraycopy(rgbData, 0, op.objParam, 0, rgbData.length);
		op.intParam1 = offset;
		op.intParam2 = scanlength;
		op.intParam3 = x;
		op.intParam4 = y;
		op.intParam5 = width;
		op.intParam6 = height;
		op.boolParam = processAlpha;
		paints.add(op);
	}
	
	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		PaintOp op = new PaintOp();
		op.type = FILL_TRIANGLE;
		op.intParam1 = x1;
		op.intParam2 = y1;
		op.intParam3 = x2;
		op.intParam4 = y2;
		op.intParam5 = x3;
		op.intParam6 = y3;
		paints.add(op);
	}
	
	public void drawRegion(Image src, int x_src, int y_src,
			 int width, int height, int transform, int x_dest,
			 int y_dest, int anchor) {
		PaintOp op = new PaintOp();
		op.type = DRAW_REGION;
		op.objParam = src;
		op.intParam1 = x_src;
		op.intParam2 = y_src;
		op.intParam3 = width;
		op.intParam4 = height;
		op.intParam5 = transform;
		op.intParam6 = x_dest;
		op.intParam7 = y_dest;
		op.intParam8 = anchor;
		paints.add(op);
	}
	
	/**
	 * These codes select the replay branch in PaintOp.apply. Each code set by a recording method
	 * needs a matching case there, or that operation does nothing on replay.
	 */
	protected final static int SET_FONT = 1;
	protected final static int TRANSLATE = 2;
	protected final static int SET_COLOR = 3;
	protected final static int CLIP_RECT = 4;
	protected final static int SET_CLIP = 5;
	protected final static int FILL_RECT = 6;
	protected final static int FILL_ROUND_RECT = 7;
	protected final static int DRAW_IMAGE = 8;
	protected final static int DRAW_LINE = 9;
	protected final static int DRAW_RECT = 10;
	protected final static int DRAW_ROUND_RECT = 11;
	protected final static int DRAW_STRING = 12;
	protected final static int DRAW_ARC = 13;
	protected final static int FILL_ARC = 14;
	protected final static int DRAW_RGB = 15;
	protected final static int FILL_TRIANGLE = 16;
	protected final static int DRAW_REGION = 17;
	protected final static int DRAW_IMAGE_SCALE = 18;
	
	/**
	 * One recorded call. Which of the int, float, boolean and object fields carry meaning depends
	 * on type.
	 */
	protected static class PaintOp {
		public int type;
		public float floatParam;
		public int intParam1;
		public int intParam2;
		public int intParam3;
		public int intParam4;
		public int intParam5;
		public int intParam6;
		public int intParam7;
		public int intParam8;
		public Object objParam;
		public boolean boolParam;
		
		public void apply(Graphics g) {
			switch(type) {
				case SET_FONT:
					g.setFont((Font)objParam);
					return;
				case TRANSLATE:
					g.translate(intParam1, intParam2);
					return;
				case SET_COLOR:
					// The color is stored already resolved to ARGB, so the one-argument setColor
					// replays every setColor overload.
					g.setColor(intParam1);
					return;
				case CLIP_RECT:
					g.clipRect(intParam1, intParam2, intParam3, intParam4);
					return;
				case SET_CLIP:
					g.setClip(intParam1, intParam2, intParam3, intParam4);
					return;
				case FILL_RECT:
					g.fillRect(intParam1, intParam2, intParam3, intParam4);
					return;
				case FILL_ROUND_RECT:
					g.fillRoundRect(intParam1, intParam2, intParam3, intParam4, intParam5, intParam6);
					return;
				case DRAW_IMAGE:
					g.drawImage((Image)objParam, intParam1, intParam2, intParam3);
					return;
				case DRAW_LINE:
					g.drawLine(intParam1, intParam2, intParam3, intParam4);
					return;
				case DRAW_RECT:
					g.drawRect(intParam1, intParam2, intParam3, intParam4);
					return;
				case DRAW_ROUND_RECT:
					g.drawRoundRect(intParam1, intParam2, intParam3, intParam4, intParam5, intParam6);
					return;
				case DRAW_STRING:
					g.drawString((String)objParam, intParam1, intParam2, intParam3);
					return;
				case DRAW_ARC:
					g.drawArc(intParam1, intParam2, intParam3, intParam4, intParam5, intParam6);
					return;
				case FILL_ARC:
					g.fillArc(intParam1, intParam2, intParam3, intParam4, intParam5, intParam6);
					return;
				case DRAW_RGB:
					g.drawRGB((int[])objParam, intParam1, intParam2, intParam3, intParam4, intParam5, intParam6, boolParam);
					return;
				case FILL_TRIANGLE:
					g.fillTriangle(intParam1, intParam2, intParam3, intParam4, intParam5, intParam6);
					return;
				case DRAW_REGION:
					g.drawRegion((Image)objParam, intParam1, intParam2, intParam3, intParam4,
							intParam5, intParam6, intParam7, intParam8);
					return;
				case DRAW_IMAGE_SCALE:
					g.drawImage((Image)objParam, intParam1, intParam2, intParam3, floatParam);
					return;
			}
		}
	}
}
