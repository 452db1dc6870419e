/*
 * Batches 2D drawing into OpenGL ES 1.x draw calls. The addDraw methods write triangles into the
 * paint buffer for as long as the texture and color stay the same. endDraw then turns those
 * pending triangles into an AtomicPaint that holds GL buffers, and stores its color at the same
 * index in atomicColors. Line strips, atoms from other paints and single atoms are appended
 * directly after a flush. draw flushes, sets the viewport and matrix from the translation, scale
 * and clip, then issues one glDrawArrays per atom, skipping texture, color and matrix calls that
 * match the values cached in static GLGraphics fields.
 */
package com.tordetix.android.opengl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class GLPaint {

	/**
	 * One draw call. owner is the paint whose destroy releases the buffers, and vertexCount counts
	 * vertices, not shorts. The atoms built in this class set texturePointer only when texture is
	 * non-null.
	 */
	protected static class AtomicPaint {
		public GLPaint owner;
		public GLTexture texture;
		public int vertexCount;
		public GLShortBuffer vertexPointer;
		public GLFloatBuffer texturePointer;
		public boolean isLines;
	}
	
	protected float transX;
	protected float transY;
	protected float scale;
	protected GLRectangle clip;
	protected GLGraphics owner;
	protected GLPaintBuffer paintBuffer;
	protected GLTexture currentTexture;
	/**
	 * Color of the pending batch, as ARGB. -1 is also the reset value, and setColorTrans would
	 * draw it as opaque white.
	 */
	protected int colorTrans;
	protected List<AtomicPaint> atomics;
	/**
	 * atomicColors[i] holds the color of atomics.get(i). The array can be longer than the atom
	 * count, and entries past that count are unused.
	 */
	protected int[] atomicColors;
	
	/**
	 * Second offset, added to transX and transY in draw. clone does not copy it.
	 */
	protected float transX2;
	protected float transY2;

	/**
	 * The buffer passed in is reset, which drops anything left in it, and becomes this paint's
	 * staging area.
	 */
	public GLPaint (float tx, float ty, float scale, GLRectangle clip, GLPaintBuffer pbuffer) {
		atomics = new ArrayList<AtomicPaint> ();
		atomicColors = new int [10];
		colorTrans = -1;
		paintBuffer = pbuffer;
		paintBuffer.reset ();
		transX = tx;
		transY = ty;
		this.scale = scale;
		this.clip = clip;
	}
	
	protected GLPaint () {}
	
	/**
	 * Flushes pending parts first so nothing is lost, then copies the atom list and color array,
	 * so later adds, clears and destroys of either paint do not reach the other. The clone has
	 * its own paint buffer and owns none of the copied atoms, so its destroy releases only atoms
	 * added to it later.
	 */
	@Override
	public GLPaint clone() {
		endDraw();
		
		GLPaint ret = new GLPaint();
		ret.atomics = new ArrayList<AtomicPaint> (this.atomics);
		ret.atomicColors = this.atomicColors.clone ();
		ret.paintBuffer = new GLPaintBuffer (2);
		ret.transX = this.transX;
		ret.transY = this.transY;
		ret.scale = this.scale;
		ret.clip = this.clip;
		return ret;
	}
	
	public void setTranslateX (float value) {
		transX = value;
	}
	
	public void setTranslateY (float value) {
		transY = value;
	}
	
	public void setScale (float scale) {
		this.scale = scale;
	}
	
	public void setClip (GLRectangle clip) {
		this.clip =clip;
	}
	
	public void setTranslateX2 (float value) {
		transX2 = value;
	}
	
	public void setTranslateY2 (float value) {
		transY2 = value;
	}
	
	public float getTranslateX () {
		return transX;
	}
	
	public float getTranslateY () {
		return transY;
	}
	
	public float getScale () {
		return scale;
	}
	
	public GLRectangle getClip () {
		return clip;
	}
	
	public GLGraphics getOwner () {
		return owner;
	}
	
	public void setOwner (GLGraphics owner) {
		this.owner = owner;
	}
	
	/**
	 * Releases owned buffers, drops pending parts and resets the batch key so the next addDraw
	 * opens a new atom.
	 */
	public void clear () {
		destroy ();
		paintBuffer.reset ();
		currentTexture = null;
		colorTrans = -1;
	}
	
	public boolean isEmpty () {
		return atomics.size () == 0 && paintBuffer.partCount == 0;
	}
	
	public void addDraw (GLTextureWrapper texture, int index, int trans, int destx, int desty, int colorTrans) {
		addDraw (texture, index, trans, destx, desty, -1, -1, colorTrans);
	}

	public void addDraw (GLTextureWrapper texture, int index, int trans, int destx, int desty, int destw, int desth, int colorTrans) {
		// Texture and color form the batch key. A change to either flushes the pending triangles,
		// so each atom has a single texture and color.
		if (texture.texture != currentTexture || colorTrans != this.colorTrans) {
			endDraw ();
			currentTexture = texture.texture;
			this.colorTrans = colorTrans;
		}
		
		int base = paintBuffer.getPosition ();
		// Two parts are the quad's two triangles. base is the index of the first of its twelve
		// values in both arrays; after 3 parts, base is 18.
		paintBuffer.slice (2);
		
		texture.getAreaParam (index, trans, paintBuffer.textureCoords, base);
		
		// A value of -1 for destw or desth means the texture area's own size is used.
		int srcw = destw == -1 ? texture.getAreaWidth (index) : destw;
		int srch = desth == -1 ? texture.getAreaHeight (index) : desth;
		
		// trans values of 4 and up swap the drawn width and height (see addRectVertex).
		addRectVertex (srcw, srch, destx, desty, trans >= 4, base);
	}
	
	public void addDraw (GLTextureWrapper texture, int index, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int colorTrans) {
		if (texture.texture != currentTexture || colorTrans != this.colorTrans) {
			endDraw ();
			currentTexture = texture.texture;
			this.colorTrans = colorTrans;
		}

		int base = paintBuffer.getPosition ();
		
		paintBuffer.slice (2);
		
		texture.getAreaParam (index, 0, paintBuffer.textureCoords, base);
		// Corners 1-2-3 and 2-3-4 form the two triangles, so corners 1 and 4 are diagonal. They
		// are stored as given, without the y negation that the other methods apply.
		int i = base;
		paintBuffer.vertex [i++] = (short) x1;
		paintBuffer.vertex [i++] = (short) (y1);
		paintBuffer.vertex [i++] = (short) x2;
		paintBuffer.vertex [i++] = (short) (y2);
		paintBuffer.vertex [i++] = (short) x3;
		paintBuffer.vertex [i++] = (short) (y3);
		paintBuffer.vertex [i++] = (short) x2;
		paintBuffer.vertex [i++] = (short) (y2);
		paintBuffer.vertex [i++] = (short) x3;
		paintBuffer.vertex [i++] = (short) (y3);
		paintBuffer.vertex [i++] = (short) x4;
		paintBuffer.vertex [i++] = (short) (y4);
	}
	
	public void addDrawRotate (GLTextureWrapper texture, int index, int anchorx, int anchory, int angle, int destx, int desty, int colorTrans) {
		if (texture.texture != currentTexture || colorTrans != this.colorTrans) {
			endDraw ();
			currentTexture = texture.texture;
			this.colorTrans = colorTrans;
		}

		int base = paintBuffer.getPosition ();
		
		paintBuffer.slice (2);

		texture.getAreaParam (index, 0, paintBuffer.textureCoords, base);
		
		int frameWidth = texture.getAreaWidth(index);
		int frameHeight = texture.getAreaHeight(index);
		// Each corner is taken as an offset (ox, oy) from the anchor point (destx+anchorx,
		// desty+anchory). It is rotated by angle degrees with x' = ox*cos - oy*sin and y' = oy*cos
		// + ox*sin, then moved back. At angle 0 the corners are (destx, desty+h), (destx+w,
		// desty+h), (destx, desty) and (destx+w, desty).
		double radians = angle / 180.0 * Math.PI;
		double cosAngle = Math.cos(radians);
		double sinAngle = Math.sin(radians);
		double x1r = destx + anchorx + -anchorx * cosAngle - (frameHeight-anchory) 	  * sinAngle;
		double y1r = desty + anchory +  (frameHeight-anchory) * cosAngle + -anchorx   * sinAngle;
		double x2r = destx + anchorx +  (frameWidth-anchorx)  * cosAngle - (frameHeight-anchory) 	  * sinAngle;
		double y2r = desty + anchory +  (frameHeight-anchory) * cosAngle +  (frameWidth-anchorx)  * sinAngle;
		double x3r = destx + anchorx + -anchorx * cosAngle - -anchory				  * sinAngle;
		double y3r = desty + anchory +  -anchory * cosAngle + -anchorx  * sinAngle;
		double x4r = destx + anchorx +  (frameWidth-anchorx)  * cosAngle - -anchory				  * sinAngle;
		double y4r = desty + anchory + -anchory * cosAngle +  (frameWidth-anchorx)  * sinAngle;

		int i = base;
		short[] vertex = paintBuffer.vertex;
		// y is negated for the upward GL axis. The short cast truncates toward zero, so 12.9
		// becomes 12 and -12.9 becomes -12.
		vertex [i++] = (short) x1r;
		vertex [i++] = (short) (-y1r);
		vertex [i++] = (short) x2r;
		vertex [i++] = (short) (-y2r);
		vertex [i++] = (short) x3r;
		vertex [i++] = (short) (-y3r);
		vertex [i++] = (short) x2r;
		vertex [i++] = (short) (-y2r);
		vertex [i++] = (short) x3r;
		vertex [i++] = (short) (-y3r);
		vertex [i++] = (short) x4r;
		vertex [i++] = (short) (-y4r);
	}
	
	public void addDraw (short[] vert, int off, int len, int colorTrans) {
		// Untextured triangles batch separately, so a pending textured batch is flushed even when
		// the color matches.
		if (currentTexture != null || colorTrans != this.colorTrans) {
			endDraw ();
			currentTexture = null;
			this.colorTrans = colorTrans;
		}
		
		int base = paintBuffer.getPosition ();
		
		// each part is one triangle: three vertices of two coordinates
		paintBuffer.slice (len / 2 / 3);
		
		System.arraycopy (vert, off, paintBuffer.vertex, base, len);
	}
	
	public void drawLines (short[] vert, int off, int len, int colorTrans) {
		// Flushing first keeps the pending triangles ahead of the lines in draw order.
		endDraw ();
		
		AtomicPaint newAtom = new AtomicPaint ();
		newAtom.owner = this;
		newAtom.texture = null;
		// Two shorts make one vertex. The lines get their own atom and buffer, owned by this
		// paint, and draw as one strip through consecutive points.
		newAtom.vertexCount = len / 2;
		newAtom.vertexPointer = wrap (vert, off, len);
		newAtom.isLines = true;
		
		addAtom (newAtom, colorTrans);
	}
	
	protected void addAtom (AtomicPaint newAtom, int color) {
		atomics.add (newAtom);
		// One add can overflow the array by at most one slot, so a single doubling is enough; the
		// 11th atom grows it from 10 to 20.
		if (atomics.size () > atomicColors.length) {
			int[] newarr = new int [atomicColors.length * 2];
			System.arraycopy (atomicColors, 0, newarr, 0, atomicColors.length);
			atomicColors = newarr;
		}
		atomicColors [atomics.size () - 1] = color;
	}
	
	protected void endDraw () {
		// paintBuffer is null on an instance made with the no-argument constructor until it is
		// set, so this check avoids dereferencing it.
		if (paintBuffer != null && paintBuffer.partCount > 0) {
			AtomicPaint newAtom = new AtomicPaint ();
			newAtom.owner = this;
			newAtom.texture = currentTexture;
			// Each part is a triangle, so 4 parts (two quads) give 12 vertices.
			newAtom.vertexCount = paintBuffer.partCount * 3;
			if (currentTexture != null) {
				newAtom.texturePointer = paintBuffer.getTexCoordBuffer ();
			}
			newAtom.vertexPointer = paintBuffer.getVertexBuffer ();
			newAtom.isLines = false;
			
			addAtom (newAtom, colorTrans);
			
			// Clearing the batch key makes the next addDraw start a fresh batch, whatever its
			// texture and color.
			currentTexture = null;
			colorTrans = -1;
			paintBuffer.reset ();
		}
	}
	
	public void addDraw (GLPaint paint) {
		endDraw ();
		// The other paint is flushed too, so its pending triangles are included. The appended
		// atoms keep that paint as owner, so this paint's destroy does not release their buffers.
		paint.endDraw ();
		
		if (atomics.size () + paint.atomics.size () > atomicColors.length) {
			// Doubling may not be enough when many atoms arrive at once: a length of 10 with 8
			// held and 25 added gives max(20, 33) = 33.
			int[] newarr = new int [Math.max (atomicColors.length * 2, atomics.size () + paint.atomics.size ())];
			System.arraycopy (atomicColors, 0, newarr, 0, atomicColors.length);
			atomicColors = newarr;
		}
		System.arraycopy (paint.atomicColors, 0, atomicColors, atomics.size (), paint.atomics.size ());
		atomics.addAll (paint.atomics);
	}
	
	public void addDraw (GLPaint paint, int color) {
		endDraw ();
		paint.endDraw ();
		
		if (atomics.size () + paint.atomics.size () > atomicColors.length) {
			int[] newarr = new int [Math.max (atomicColors.length * 2, atomics.size () + paint.atomics.size ())];
			System.arraycopy (atomicColors, 0, newarr, 0, atomicColors.length);
			atomicColors = newarr;
		}
		// Every appended atom gets the single given color instead of its own.
		Arrays.fill (atomicColors, atomics.size (), atomics.size () + paint.atomics.size (), color);
		atomics.addAll (paint.atomics);
	}
	
	public void addDraw (AtomicPaint paint, int color) {
		// The atom's owner is left as it is, so ownership of its buffers does not change.
		endDraw ();
		
		if (atomics.size () + 1 > atomicColors.length) {
			int[] newarr = new int [atomicColors.length * 2];
			System.arraycopy (atomicColors, 0, newarr, 0, atomicColors.length);
			atomicColors = newarr;
		}
		atomicColors [atomics.size ()] = color;
		atomics.add (paint);
	}
	
	protected void addRectVertex (int srcw, int srch, int destx, int desty, boolean rotate, int base) {
		// GL y axis points up
		desty = -desty;
		int i = base;
		short[] vertex = paintBuffer.vertex;
		// The rotated case swaps extents: x spans srch and y spans srcw.
		if (rotate) {
			vertex [i++] = (short) destx;
			vertex [i++] = (short) (desty);
			vertex [i++] = (short) destx;
			vertex [i++] = (short) (desty - srcw);
			vertex [i++] = (short) (destx + srch);
			vertex [i++] = (short) (desty);
			vertex [i++] = (short) destx;
			vertex [i++] = (short) (desty - srcw);
			vertex [i++] = (short) (destx + srch);
			vertex [i++] = (short) (desty);
			vertex [i++] = (short) (destx + srch);
			vertex [i++] = (short) (desty - srcw);
		} else {
			// The triangles are (bottom-left, bottom-right, top-left) and (bottom-right, top-left,
			// top-right). For destx 10, desty 20 and size 30x40, x runs 10..40 and y runs
			// -60..-20.
			vertex [i++] = (short) destx;
			vertex [i++] = (short) (desty - srch);
			vertex [i++] = (short) (destx + srcw);
			vertex [i++] = (short) (desty - srch);
			vertex [i++] = (short) destx;
			vertex [i++] = (short) (desty);
			vertex [i++] = (short) (destx + srcw);
			vertex [i++] = (short) (desty - srch);
			vertex [i++] = (short) destx;
			vertex [i++] = (short) (desty);
			vertex [i++] = (short) (destx + srcw);
			vertex [i++] = (short) (desty);
		}
	}
	
	/**
	 * Copies len values from start into a buffer taken from GLBufferManager and calls reset before
	 * returning it. Callers in this class hand it to an atom, whose owner later releases it
	 * through GLBufferManager in destroy.
	 */
	public static GLFloatBuffer wrap (int[] buf, int start, int len) {
		GLFloatBuffer ret = GLBufferManager.allocFloatBuffer (len);
		ret.put (buf, start, len);
		ret.reset ();
		
		return ret;
	}
	
	public static GLShortBuffer wrap (short[] buf, int start, int len) {
		GLShortBuffer ret = GLBufferManager.allocShortBuffer (len);
		ret.put (buf, start, len);
		ret.reset ();
		
		return ret;
	}
	
	public void draw (GL10 gl) {
		endDraw ();
		
		// In new clip mode the matrix is reloaded only when the scale, clip or total translation
		// differ from what the last draw left in the GLGraphics statics. The new values are then
		// recorded.
		if (GLGraphics.newClipMode) {
			float tx = transX + transX2;
			float ty = transY + transY2;
			if (scale != GLGraphics.paintScale || clip != GLGraphics.paintClip || tx != GLGraphics.paintTransX || ty != GLGraphics.paintTransY) {
				gl.glLoadIdentity();
				
				if (clip == null) {
					gl.glViewport(0, 0, GLGraphics.screenWidth, GLGraphics.screenHeight);
					gl.glScalef(scale, scale, 1f);
					gl.glTranslatef (tx, -ty, 0);
				} else {
					// GL viewport y counts from the bottom, so the clip is flipped. With
					// screenHeight 480, clip y 100, height 200 and scale 1, the viewport starts at
					// y 180.
					gl.glViewport((int) (clip.x * scale), (int) (GLGraphics.screenHeight - clip.y * scale - clip.height * scale), (int) (clip.width * scale), (int) (clip.height * scale));
					gl.glScalef ((float) GLGraphics.screenWidth / clip.width, (float) GLGraphics.screenHeight / clip.height, 1f);
					final float dx = -tx + clip.x;
					final float dy = -ty + clip.y;
					gl.glTranslatef (-dx, dy, 0);
				}
				
				GLGraphics.paintScale = scale;
				GLGraphics.paintClip = clip;
				GLGraphics.paintTransX = tx;
				GLGraphics.paintTransY = ty;
			}
		} else {
			
			gl.glLoadIdentity();
			// The viewport is assumed already set by an earlier draw with the same scale and clip,
			// so only the scale and translation are reapplied after the identity load.
			if (scale == GLGraphics.paintScale && clip == GLGraphics.paintClip) {
				if (clip == null) {
					gl.glScalef (2f * scale / GLGraphics.screenWidth, 2f * scale / GLGraphics.screenHeight, 1f);
					// Together, the scale and translate send x to (x*scale - dx)*2/screenWidth.
					// With screenWidth 480, scale 1 and no translation, x 0 maps to -1 and x 480
					// maps to 1.
					float dx = GLGraphics.screenWidth / 2f - transX - transX2;
					float dy = GLGraphics.screenHeight / 2f - transY - transY2;
					gl.glTranslatef (-dx / scale, dy / scale, 0);
				} else {
					gl.glScalef (2f * scale / clip.width, 2f * scale / clip.height, 1f);
					// Same mapping as the unclipped case, but measured against the clip's size and
					// centre instead of the screen's.
					float dx = clip.x + clip.width / 2f - transX - transX2;
					float dy = clip.y + clip.height / 2f - transY - transY2;
					gl.glTranslatef (-dx / scale, dy / scale, 0);
				}
			} else {
				if (clip == null) {
					gl.glViewport (0, 0, GLGraphics.screenWidth, GLGraphics.screenHeight);
					gl.glScalef (2f * scale / GLGraphics.screenWidth, 2f * scale / GLGraphics.screenHeight, 1f);
					float dx = GLGraphics.screenWidth / 2f - transX - transX2;
					float dy = GLGraphics.screenHeight / 2f - transY - transY2;
					gl.glTranslatef (-dx / scale, dy / scale, 0);
				} else {
					gl.glViewport (clip.x, GLGraphics.screenHeight - clip.y - clip.height, clip.width, clip.height);
					gl.glScalef (2f * scale / clip.width, 2f * scale / clip.height, 1f);
					float dx = clip.x + clip.width / 2f - transX - transX2;
					float dy = clip.y + clip.height / 2f - transY - transY2;
					gl.glTranslatef (-dx / scale, dy / scale, 0);
				}
			}
		}
		
		int count = atomics.size ();
		for (int i = 0; i < count; ++i) {
			AtomicPaint ap = atomics.get (i);
			
			// Texture enable and bind run only when the texture differs from the cached
			// GLGraphics.paintTexture, so consecutive atoms that share a texture cost one bind.
			if (ap.texture != GLGraphics.paintTexture) {
				GLGraphics.paintTexture = ap.texture;
				if (GLGraphics.paintTexture != null) {
					gl.glEnable (GL10.GL_TEXTURE_2D);
					GLGraphics.paintTexture.bind (gl);
				} else {
					gl.glDisable (GL10.GL_TEXTURE_2D);
				}
			}
			
			if (atomicColors [i] != GLGraphics.paintColor) {
				GLGraphics.paintColor = atomicColors [i];
				setColorTrans (gl, GLGraphics.paintColor);
			}
			
			// Texture coordinates are set only while a texture is bound, since untextured atoms
			// built here have no texturePointer.
			if (GLGraphics.paintTexture != null) {
				gl.glTexCoordPointer (2, GL10.GL_FLOAT, 0, ap.texturePointer.getBuffer ());
			}
			
			gl.glVertexPointer (2, GL10.GL_SHORT, 0, ap.vertexPointer.getBuffer ());
			
			if (ap.isLines) {
				// Line atoms draw as one connected strip; all other atoms draw as independent
				// triangles of three vertices each.
				gl.glDrawArrays (GL10.GL_LINE_STRIP, 0, ap.vertexCount);
			} else {
				gl.glDrawArrays (GL10.GL_TRIANGLES, 0, ap.vertexCount);
			}
		}
	}
	
	private void setColorTrans (GL10 gl, int color) {
		// Color is ARGB: 0x80FF0000 gives (1, 0, 0, about 0.5), and -1 gives opaque white.
		int a = (color >> 24) & 0xff;
		int r = (color >> 16) & 0xff;
		int g = (color >> 8) & 0xff;
		int b = (color >> 0) & 0xff;
		float fr = 1f * r / 0xff;
		float fg = 1f * g / 0xff;
		float fb = 1f * b / 0xff;
		float fa = 1f * a / 0xff;
		gl.glColor4f (fr, fg, fb, fa);
	}
	
	public void destroy () {
		int size = atomics.size ();
		for (int i = 0; i < size; ++i) {
			AtomicPaint ap = atomics.get (i);
			// Atoms taken from other paints through addDraw or clone belong to those paints and
			// are skipped. atomicColors is not cleared, since entries past the atom count are
			// unused.
			if (ap.owner == this) {
				if (ap.texturePointer != null) {
					GLBufferManager.release (ap.texturePointer);
				}
				GLBufferManager.release (ap.vertexPointer);
			}
		}
		atomics.clear ();
	}
}
