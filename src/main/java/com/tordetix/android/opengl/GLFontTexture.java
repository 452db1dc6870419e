/*
 * Packs glyphs of one typeface and size into a single OpenGL texture as they are first needed, and
 * draws strings from that texture through cached vertex batches. addChar measures and renders a
 * glyph into a bitmap, queues it with its atlas position and registers the area with the texture
 * wrapper. bind creates the texture if needed and uploads the queued bitmaps, so new glyphs reach
 * the texture only on a bind. drawString and draw3DString look strings up in a cache ordered by
 * recent use; each batch was built at one reference point and is moved into place by translation
 * and scaling. Filling the atlas wipes the glyphs and the cached strings together, so cached
 * batches only refer to glyphs still present.
 */
package com.tordetix.android.opengl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import static javax.microedition.khronos.opengles.GL10.GL_CLAMP_TO_EDGE;
import static javax.microedition.khronos.opengles.GL10.GL_LINEAR;
import static javax.microedition.khronos.opengles.GL10.GL_NEAREST;
import static javax.microedition.khronos.opengles.GL10.GL_RGBA;
import static javax.microedition.khronos.opengles.GL10.GL_TEXTURE_2D;
import static javax.microedition.khronos.opengles.GL10.GL_TEXTURE_MAG_FILTER;
import static javax.microedition.khronos.opengles.GL10.GL_TEXTURE_MIN_FILTER;
import static javax.microedition.khronos.opengles.GL10.GL_TEXTURE_WRAP_S;
import static javax.microedition.khronos.opengles.GL10.GL_TEXTURE_WRAP_T;
import static javax.microedition.khronos.opengles.GL10.GL_UNSIGNED_BYTE;

/**
 * TrueType font support for GLGraphics; glyphs are rendered into the texture on demand.
 */
public class GLFontTexture extends GLTexture {

    /**
     * Glyph bitmaps rendered by addChar and not yet uploaded; pendingBitmapX and pendingBitmapY
     * hold their atlas positions at the same indices, and all three lists are changed only while
     * holding the lock on pendingBitmap.
     */
    protected List<Bitmap> pendingBitmap = new ArrayList<Bitmap>();
    protected List<Integer> pendingBitmapX = new ArrayList<Integer>();
    protected List<Integer> pendingBitmapY = new ArrayList<Integer>();
    /**
     * Reused for every glyph by pointing it at a fresh bitmap in addChar.
     */
    protected transient Canvas canvas = new Canvas();
    protected float scale;
    protected Typeface typeface;
    protected int fontSize;
    protected Paint fontPaint;
    protected int lineHeight;
    protected int baseline;
    /**
     * Packing cursor: the next free column in the current glyph row, and the top of that row.
     */
    protected int currentX;
    protected int currentY;
    /**
     * Maps each 16-bit char value to its area index in wrapper, or -1 when the glyph is not in the
     * atlas yet; reads mask with 0xffff so the index is treated as unsigned.
     */
    protected short[] charIndices;
    protected GLTextureWrapper wrapper;

    public GLFontTexture(Typeface typeface, int size, int width, int height, float scale) {
        this.width = width;
        this.height = height;
        this.loaded = false;
        this.typeface = typeface;
        fontSize = size;
        this.scale = scale;
        fontPaint = new Paint();
        fontPaint.setTypeface(typeface);
        fontPaint.setAntiAlias(true);
        fontPaint.setColor(0xffffffff);
        fontPaint.setTextSize(size);
        Paint.FontMetricsInt metrics = fontPaint.getFontMetricsInt();
        // top is negative (above the baseline) and bottom positive, so their difference is the
        // full row height, and -top is where the baseline sits when a glyph row starts at y = 0.
        lineHeight = metrics.bottom - metrics.top;
        baseline = -metrics.top;
        currentX = 0;
        currentY = 0;
        // One slot for every possible char value, so lookups need no hashing.
        charIndices = new short[65536];
        Arrays.fill(charIndices, (short) -1);
        wrapper = new GLTextureWrapper(this, 100);
    }

    /**
     * Typeface is compared by reference, so an equal but distinct Typeface instance does not
     * match.
     */
    public boolean isFont(Typeface typeface, int size) {
        return this.typeface == typeface && fontSize == size;
    }


    @Override
    public void destroy(GL10 gl) {
        // GL calls are skipped when the texture was never created or no context is given, but the
        // string cache is released in every case.
        if (loaded && gl != null) {
            gl.glEnable(GL_TEXTURE_2D);
            gl.glDeleteTextures(1, new int[]{textureID}, 0);
            loaded = false;
            GLTextureManager.textureCounter--;
        }
        clearBuffer();
    }

    @Override
    public void bind(GL10 gl) {
        int i;
        if (!loaded) {
            final int[] temp = new int[1];
            gl.glGenTextures(1, temp, 0);
            textureID = temp[0];
            gl.glBindTexture(GL_TEXTURE_2D, textureID);
            // Linear filtering when scale is at least 1, nearest filtering when it is below 1.
            if (scale >= 1.0f) {
                gl.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
                gl.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
            } else {
                gl.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
                gl.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
            }
            gl.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            gl.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
            // Allocates full-size storage with no pixel data; glyphs are filled in later, piece by
            // piece, with texSubImage2D.
            gl.glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, null);
            loaded = true;
            GLTextureManager.textureCounter++;
        } else {
            gl.glBindTexture(GL_TEXTURE_2D, textureID);
        }
        // Uploads every glyph queued since the last bind at its recorded position, then empties
        // the queue; until this runs, new glyphs are registered in wrapper but are not yet in the
        // texture.
        synchronized (pendingBitmap) {
            if (pendingBitmap.size() > 0) {
                Bitmap newImg;
                for (i = 0; i < pendingBitmap.size(); i++) {
                    newImg = pendingBitmap.get(i);
                    GLUtils.texSubImage2D(GL_TEXTURE_2D, 0, pendingBitmapX.get(i), pendingBitmapY.get(i), newImg);
                }
                pendingBitmap.clear();
                pendingBitmapX.clear();
                pendingBitmapY.clear();
            }
        }
    }

    /**
     * Renders a glyph into the texture. When the texture is full, all glyphs and
     * buffered strings are discarded and false is returned.
     */
    protected boolean addChar(char ch) {
        String str = "" + ch;
        // Glyph width truncated to whole pixels; it becomes both the bitmap width and the width of
        // the wrapper area.
        int width = (int) fontPaint.measureText(str);
        // Example: with a 256-pixel-wide texture, the cursor at 250 and a 10-pixel glyph, 260 >
        // 256, so the glyph moves to the start of the next row.
        if (currentX + width > this.width) {
            currentX = 0;
            currentY += lineHeight;
        }
        // No room for another row: reset the cursor, forget every glyph index, and drop queued
        // uploads and all cached strings, because their batches point at areas that will be
        // overwritten.
        if (currentY + lineHeight > height) {
            currentX = 0;
            currentY = 0;
            Arrays.fill(charIndices, (short) -1);
            synchronized (pendingBitmap) {
                pendingBitmap.clear();
                pendingBitmapX.clear();
                pendingBitmapY.clear();
            }
            wrapper.clear();
            clearBuffer();
            return false;
        } else {
            Bitmap image = Bitmap.createBitmap(width, lineHeight, Bitmap.Config.ARGB_8888);
            canvas.setBitmap(image);
            // Drawing at y = baseline puts the top of the font's extent on the bitmap's first row.
            canvas.drawText(str, 0, baseline, fontPaint);
            synchronized (pendingBitmap) {
                pendingBitmap.add(image);
                pendingBitmapX.add(currentX);
                pendingBitmapY.add(currentY);
            }
            // The area is registered before the upload, so callers can build batches with it at
            // once.
            charIndices[ch & 0xffff] = (short) wrapper.defineArea(currentX, currentY, width, lineHeight);
            currentX += width;
        }
        return true;
    }

    public int getFontHeight(int fontSize) {
        // Scales the line height to the requested size, then by scale, rounding up. Example:
        // lineHeight 19, requested 12, own size 16, scale 1.5: 19*12/16 = 14 by integer division,
        // and 14*1.5 = 21.
        int h = lineHeight * fontSize / this.fontSize;
        return (int) Math.ceil(h * this.scale);
    }

    public int stringWidth(String str, int fontSize) {
        // The cast binds to measureText alone, so the width is truncated before scaling. Example:
        // 45.7 measured, requested 12, own size 16: 45*12/16 = 33, which is then multiplied by
        // scale and rounded up.
        int w = (int) fontPaint.measureText(str) * fontSize / this.fontSize;
        return (int) Math.ceil(w * this.scale);
    }


    public void draw3DString(GLGraphics target, String str, int x, int y, int color, int bkColor, int fontSize) {
        if (str == null || str.length() == 0) {
            return;
        }
        // The text is drawn one pixel right and down, leaving room for the one-pixel outline
        // around it.
        int refX = x + 1;
        int refY = y + 1;
        DrawTextBufferNode bufferNode = getBufferedStringPaint(str, refX, refY, true);
        // The cached batch was built at (refx, refy); translating by the difference moves it to
        // the requested point, and the closing translate undoes the first one so target is left as
        // it was.
        if (fontSize == this.fontSize && this.scale == 1f) {
            target.translate(refX - bufferNode.refx, refY - bufferNode.refy);
            // The outline goes first in bkColor, then the text is drawn over it in color.
            target.drawBatch(bufferNode.backgroundPaint, bkColor);
            target.drawBatch(bufferNode.paint, color);
            target.translate(bufferNode.refx - refX, bufferNode.refy - refY);
        } else {
            float s0 = target.getScale();
            // s1 converts the native size to the requested one; the offset makes a point at refx,
            // scaled by s1, land on refX. With refx 10, refX 50 and s1 2, the shift is 30, and
            // 2*10 + 30 = 50.
            float s1 = (float) fontSize / this.fontSize * this.scale;
            target.translate(refX - s1 * bufferNode.refx, refY - s1 * bufferNode.refy);
            target.setScale(s1 * s0);
            target.drawBatch(bufferNode.backgroundPaint, bkColor);
            target.drawBatch(bufferNode.paint, color);
            target.setScale(s0);
            target.translate(-refX + s1 * bufferNode.refx, -refY + s1 * bufferNode.refy);
        }
    }

    public void drawString(GLGraphics target, String str, int x, int y, int color, int fontSize) {
        if (str == null || str.length() == 0) {
            return;
        }
        DrawTextBufferNode bufferNode = getBufferedStringPaint(str, x, y, false);
        float s1 = (float) fontSize / this.fontSize * this.scale;
        // Factors within 1% of 1 are drawn without changing the scale; draw3DString instead
        // requires the exact native size and a scale of 1.
        if (s1 >= 0.99f && s1 <= 1.01f) {
            target.translate(x - bufferNode.refx, y - bufferNode.refy);
            target.drawBatch(bufferNode.paint, color);
            target.translate(bufferNode.refx - x, bufferNode.refy - y);
        } else {
            float s0 = target.getScale();
            target.translate(x - s1 * bufferNode.refx, y - s1 * bufferNode.refy);
            target.setScale(s1 * s0);
            target.drawBatch(bufferNode.paint, color);
            target.setScale(s0);
            target.translate(-x + s1 * bufferNode.refx, -y + s1 * bufferNode.refy);
        }
    }

    /**
     * Cache entry for one string: its text batch and optional outline batch, built at (refx,
     * refy), linked into a circular list ordered by last use.
     */
    protected static class DrawTextBufferNode {
        public DrawTextBufferNode next;
        public DrawTextBufferNode prev;
        public String str;
        public int refx;
        public int refy;
        public int lastDrawTick;
        public GLPaint.AtomicPaint backgroundPaint;
        public GLPaint.AtomicPaint paint;
    }

    /**
     * Most recently used entry; bufferHead.prev is the least recently used. The table is keyed by
     * text alone, so a string drawn at different positions shares one entry.
     */
    protected DrawTextBufferNode bufferHead = null;
    protected HashMap<String, DrawTextBufferNode> bufferSearchTable = new HashMap<String, DrawTextBufferNode>();

    protected DrawTextBufferNode getBufferedStringPaint(String str, int x, int y, boolean back) {
        DrawTextBufferNode ret = bufferSearchTable.get(str);
        if (ret == null) {
            int l = str.length();
            GLPaint p = new GLPaint(0, 0, 1, null, new GLPaintBuffer(str.length() * 2));
            int index;
            int ch;
            for (int i = 0, xx = x; i < l; i++) {
                ch = str.charAt(i);
                // The glyph is missing from the atlas, so it is added; a false result means the
                // atlas was reset, which also cleared the cache, so the batch built so far refers
                // to stale areas.
                if (charIndices[ch] == -1) {
                    if (!addChar((char) ch)) {
                        // glyph cache was reset, start the string over
                        p.clear();
                        xx = x;
                        // Set to -1 so that the loop increment restarts at the first character.
                        i = -1;
                        continue;
                    }
                }
                index = charIndices[ch] & 0xffff;
                p.addDraw(wrapper, index, 0, xx, y, 0xffffffff);
                // Advances by the stored area width, which is the truncated measureText width from
                // addChar.
                xx += wrapper.getAreaWidth(index);
            }
            p.endDraw();
            ret = new DrawTextBufferNode();
            ret.str = str;
            ret.refx = x;
            ret.refy = y;
            ret.paint = p.atomics.get(0);
            ret.lastDrawTick = GLGraphics.tick;
            bufferSearchTable.put(str, ret);
            // An empty cache gets a one-entry ring that points at itself.
            if (bufferHead == null) {
                ret.next = ret;
                ret.prev = ret;
                bufferHead = ret;
            } else {
                // Splices the new entry between the tail and the old head and makes it the head.
                ret.prev = bufferHead.prev;
                ret.next = bufferHead;
                ret.prev.next = ret;
                bufferHead.prev = ret;
                bufferHead = ret;
                // drop the least recently used string if it has not been drawn lately
                if (bufferHead.prev.lastDrawTick < GLGraphics.tick - 5) {
                    // At most one entry is evicted per insertion, and only if it was last drawn
                    // more than five ticks ago; the new entry carries the current tick, so it is
                    // never the one removed. The evicted entry's buffers are released through
                    // GLBufferManager.
                    DrawTextBufferNode remove = bufferHead.prev;
                    bufferSearchTable.remove(remove.str);
                    remove.prev.next = bufferHead;
                    bufferHead.prev = remove.prev;
                    GLBufferManager.release(remove.paint.texturePointer);
                    GLBufferManager.release(remove.paint.vertexPointer);
                    if (remove.backgroundPaint != null) {
                        GLBufferManager.release(remove.backgroundPaint.texturePointer);
                        GLBufferManager.release(remove.backgroundPaint.vertexPointer);
                    }
                }
            }
            if (back) {
                createBackground(ret);
            }
        } else {
            // Cache hit: refresh the tick and move the entry to the head, unlinking it from its
            // neighbours first; the head itself needs no move.
            ret.lastDrawTick = GLGraphics.tick;
            if (ret != bufferHead) {
                ret.next.prev = ret.prev;
                ret.prev.next = ret.next;
                ret.prev = bufferHead.prev;
                ret.next = bufferHead;
                ret.prev.next = ret;
                bufferHead.prev = ret;
                bufferHead = ret;
            }
            // An entry first created by drawString gets its outline the first time draw3DString
            // uses it.
            if (back && ret.backgroundPaint == null) {
                createBackground(ret);
            }
        }
        return ret;
    }

    /**
     * Builds the outline batch by drawing each glyph at the eight one-pixel offsets around its
     * position. It reads charIndices without checking for -1 and relies on the string's glyphs
     * having been added when the entry was built; this holds because an atlas reset clears the
     * whole cache.
     */
    protected void createBackground(DrawTextBufferNode node) {
        int l = node.str.length();
        // Buffer sized eight times the one for the text batch, matching eight draws per glyph.
        GLPaint p = new GLPaint(0, 0, 1, null, new GLPaintBuffer(l * 16));
        int index;
        int ch;
        for (int i = 0, x = node.refx, y = node.refy; i < l; i++) {
            ch = node.str.charAt(i);
            index = charIndices[ch] & 0xffff;
            // draw the glyph at the eight surrounding offsets to form an outline
            p.addDraw(wrapper, index, 0, x - 1, y - 1, 0xffffffff);
            p.addDraw(wrapper, index, 0, x, y - 1, 0xffffffff);
            p.addDraw(wrapper, index, 0, x + 1, y - 1, 0xffffffff);

            p.addDraw(wrapper, index, 0, x - 1, y, 0xffffffff);
            p.addDraw(wrapper, index, 0, x + 1, y, 0xffffffff);

            p.addDraw(wrapper, index, 0, x - 1, y + 1, 0xffffffff);
            p.addDraw(wrapper, index, 0, x, y + 1, 0xffffffff);
            p.addDraw(wrapper, index, 0, x + 1, y + 1, 0xffffffff);
            // The offsets do not change the glyph advance, so x follows the unshifted position.
            x += wrapper.getAreaWidth(index);
        }
        p.endDraw();
        node.backgroundPaint = p.atomics.get(0);
    }

    /**
     * Walks the ring once from the head, releasing both batches' buffers for each entry, then
     * empties the head and the table; it does nothing on an empty cache.
     */
    protected void clearBuffer() {
        if (bufferHead != null) {
            DrawTextBufferNode ptr = bufferHead;
            do {
                GLBufferManager.release(ptr.paint.texturePointer);
                GLBufferManager.release(ptr.paint.vertexPointer);
                if (ptr.backgroundPaint != null) {
                    GLBufferManager.release(ptr.backgroundPaint.texturePointer);
                    GLBufferManager.release(ptr.backgroundPaint.vertexPointer);
                }
                ptr = ptr.next;
            } while (ptr != bufferHead);
            bufferHead = null;
            bufferSearchTable.clear();
        }
    }

}
