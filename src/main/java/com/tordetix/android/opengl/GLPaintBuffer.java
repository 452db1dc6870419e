/*
 * Growable staging arrays for triangles. Each part is one triangle of three vertices with two
 * values each, so part n occupies indexes 6n to 6n+5 in both arrays. GLPaint calls slice to
 * reserve parts and writes at getPosition. It then wraps the filled prefix into GL buffers and
 * calls reset.
 */
package com.tordetix.android.opengl;

public class GLPaintBuffer {
	public int[] textureCoords;
	public short[] vertex;
	public int partCount;
	
	public GLPaintBuffer (int capacity) {
		textureCoords = new int [capacity * 2 * 3];
		vertex = new short [capacity * 2 * 3];
		
		partCount = 0;
	}
	
	public final void slice (int count) {
		if ((partCount + count) * 2 * 3 > textureCoords.length) {
			int newlen = textureCoords.length * 2;
			
			int[] newarr = new int [newlen];
			System.arraycopy (textureCoords, 0, newarr, 0, textureCoords.length);
			textureCoords = newarr;
			
			short[] newarr2 = new short [newlen];
			System.arraycopy (vertex, 0, newarr2, 0, vertex.length);
			vertex = newarr2;
		}
		partCount += count;
	}
	
	public int getPosition () {
		return partCount * 2 * 3;
	}
	
	public GLFloatBuffer getTexCoordBuffer () {
		return GLPaint.wrap (textureCoords, 0, partCount * 2 * 3);
	}
	
	public GLShortBuffer getVertexBuffer () {
		return GLPaint.wrap (vertex, 0, partCount * 2 * 3);
	}
	
	public void reset () {
		partCount = 0;
	}
}
