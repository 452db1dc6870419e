package com.tordetix.android.opengl;

/**
 * A texture and a table of numbered areas (sub-rectangles in texture pixels) to draw from it.
 */
public class GLTextureWrapper {
	public GLTexture texture;
	/** x, y, width, height of area i at 4 * i. */
	protected int[] areas;
	protected int areaCount;

	public GLTextureWrapper(GLTexture texture, int capacity) {
		this.texture = texture;
		areas = new int[Math.max(1, capacity) * 4];
	}

	public int defineArea(int x, int y, int w, int h) {
		if (areaCount * 4 == areas.length) {
			int[] newarr = new int[areas.length * 2];
			System.arraycopy(areas, 0, newarr, 0, areas.length);
			areas = newarr;
		}
		int i = areaCount * 4;
		areas[i] = x;
		areas[i + 1] = y;
		areas[i + 2] = w;
		areas[i + 3] = h;
		return areaCount++;
	}

	public void clear() {
		areaCount = 0;
	}

	public int getAreaWidth(int index) {
		return areas[index * 4 + 2];
	}

	public int getAreaHeight(int index) {
		return areas[index * 4 + 3];
	}

	/**
	 * For each MIDP transform (TRANS_NONE 0, MIRROR_ROT180 1, MIRROR 2, ROT180 3, MIRROR_ROT270 4,
	 * ROT90 5, ROT270 6, MIRROR_ROT90 7): the corner of the area (0 top left, 1 top right,
	 * 2 bottom left, 3 bottom right) shown at the top left, top right, bottom left and bottom
	 * right corner of the drawn quad.
	 */
	protected static final int[][] TRANS_CORNERS = {
		{0, 1, 2, 3}, {2, 3, 0, 1}, {1, 0, 3, 2}, {3, 2, 1, 0},
		{0, 2, 1, 3}, {2, 0, 3, 1}, {1, 3, 0, 2}, {3, 1, 2, 0},
	};
	/** The quad corners of GLPaint.addRectVertex's six vertices, unrotated and rotated (trans 4 and up). */
	protected static final int[] RECT_ORDER = {2, 3, 0, 3, 0, 1};
	protected static final int[] ROTATED_RECT_ORDER = {0, 2, 1, 2, 1, 3};

	/**
	 * Writes the texture coordinates s, t of the six vertices as float bit patterns, the form
	 * GLFloatBuffer.put reads.
	 */
	public void getAreaParam(int index, int trans, int[] dst, int offset) {
		int i = index * 4;
		float s0 = (float) areas[i] / texture.getWidth();
		float t0 = (float) areas[i + 1] / texture.getHeight();
		float s1 = (float) (areas[i] + areas[i + 2]) / texture.getWidth();
		float t1 = (float) (areas[i + 1] + areas[i + 3]) / texture.getHeight();
		int[] order = trans >= 4 ? ROTATED_RECT_ORDER : RECT_ORDER;
		for (int v = 0; v < 6; v++) {
			int corner = TRANS_CORNERS[trans][order[v]];
			dst[offset++] = Float.floatToIntBits((corner & 1) == 0 ? s0 : s1);
			dst[offset++] = Float.floatToIntBits((corner & 2) == 0 ? t0 : t1);
		}
	}
}
