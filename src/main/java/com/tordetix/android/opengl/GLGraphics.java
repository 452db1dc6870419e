/*
 * Implements the MIDP-style Graphics drawing calls on OpenGL ES by recording them rather than
 * drawing at once: each call adds vertices, text or textures to the open GLPaint batch, which
 * snapshots a translation, scale and clip. Changing any of those starts a new batch unless the
 * open one is still empty. apply(gl) resets the shared static "previous" state, closes the open
 * batch and draws every non-empty batch in list order. Colors pass through a per-channel
 * multiplicative filter before they are recorded, and a narrowed clip is applied lazily, splitting
 * the batch only when a draw would not fit inside it.
 */
package com.tordetix.android.opengl;

import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * OpenGL ESで描画するGraphicsの実装. 
 * 描画命令はGLPaintのバッチとして蓄積され、applyでまとめて描画される. 
 */
public class GLGraphics extends Graphics {
	/**
	 * Used for the GL viewport, as the clip extent when clip is null, and in setClip to decide
	 * that a clip covers the whole screen.
	 */
	public static int screenHeight;//画面の高さ. 
	public static int screenWidth;//画面の幅. 
	/**
	 * Draw order is list order; apply never empties it, so the same batches are drawn again on
	 * every apply until destroy or clear.
	 */
	protected List<GLPaint> paints = new ArrayList<GLPaint>();//ペイント命令の集合. 
	protected int currentColor;//現在の色.
	/**
	 * Cached filterColor(currentColor, colorFilter); each setColor overload and setColorFilter
	 * recompute it, so colors already recorded keep the values they had then.
	 */
	protected int renderColor;//フィルター後の色.  
	protected Typeface fontFace;//現在のフォント. 
	protected int fontSize;//現在のフォントサイズ. 
	/**
	 * Added up by translate; checkApplyClip shifts tested rectangles by these (truncated to int),
	 * but clip coordinates themselves are stored unshifted.
	 */
	protected float tx, ty;//現在の平行移動. 
	protected float scale;//現在のスケール.
	/**
	 * Null means the whole screen; setClip stores null for any rectangle that covers the screen.
	 */
	protected GLRectangle clip;//現在のクリップ. 
	protected int colorFilter;//カラーフィルタ.  
	protected GLPaint currentPaint;//現在のバッチ. 
	/**
	 * False when clip has narrowed inside the open batch's clip without being pushed to it yet;
	 * draw calls test it and call applyClip when needed.
	 */
	protected boolean clipApplyed;//クリップを適用済みかどうか. 
	/**
	 * When true, the drawBatch overloads taking a GLGraphics throw, and the AtomicPaint overload
	 * marks the pointers it adds as not recyclable.
	 */
	public boolean permanent = false;//永続的に描画されるグラフィクスの場合、長いライフサイクルを持つ実体の複数コピーを保持しないように管理方法を変える. 
	
	/**
	 * These static "previous" values are shared by all instances; in this class only apply writes
	 * them, resetting them at the start of each pass.
	 */
	public static float paintScale = 0.0f;//直前のscaleを保持する.
	public static float paintTransX = 0.0f;//直前のtransXを保持する. 
	public static float paintTransY = 0.0f;//直前のtransYを保持する. 
	public static GLTexture paintTexture = null;//直前のテクスチャを保持する. 
	public static  int paintColor = 0;//直前の色を保持する. 
	public static GLRectangle paintClip = null;//直前のクリップを保持する.
	/**
	 * Static scratch space shared by all instances: fillRect fills 12 shorts, fillTriangle 6,
	 * drawRect 10 and drawLine 4, as x,y pairs with y negated.
	 */
	protected static short[] vertexBuffer = new short[24];//頂点を設定する一時バッファ
	/**
	 * Incremented once per apply call on any instance.
	 */
	public static int tick = 0;//描画Tick. applyのたびに加算される. 
	/**
	 * Example: fillRect(5, y, 10, h) puts the right-hand vertices at x 14 when true and at 15 when
	 * false; the height is not shrunk.
	 */
	public static boolean rectShrinkMode = true;//fillRectで右端を1ドット縮めて描画するかどうか. 
	/**
	 * Example: on a 480x800 screen at scale 2, setClip(0, 0, 240, 400) clears the clip only when
	 * this is true.
	 */
	public static boolean newClipMode = false;//setClipのクリップ解除判定で、スクリーンサイズをscaleで割った値と比較するかどうか. 
	/**
	 * デフォルト値で生成する.
	 */
	public GLGraphics() {
		// Sets the same defaults that clear restores: white color and filter, no translation,
		// scale 1 and no clip.
		super();
		//デフォルト値をセット.  
		this.setFont(Font.getDefaultFont());
		this.currentColor = 0xFFFFFFFF;
		this.renderColor = 0xFFFFFFFF;
		this.tx = 0;
		this.ty = 0;
		this.scale = 1.0f;
		this.clip = null;
		this.colorFilter = 0xFFFFFFFF;
		// Must run before newBatch, since every batch this instance creates receives this buffer.
		this.paintBuffer = new GLPaintBuffer(100);
		newBatch();
		// The new batch already holds the current clip, so nothing is pending.
		clipApplyed = true;
	}
	/**
	 * Shared by all batches this instance creates through newBatch.
	 */
	protected GLPaintBuffer paintBuffer;
	/**
	 * 別のGLGraphicsの状態をコピーして生成.  
	 */
	public GLGraphics(GLGraphics parent) {
		super();
		setFont(parent.getFont());
		this.currentColor = parent.currentColor;
		this.renderColor = parent.renderColor;
		this.tx = parent.tx;
		this.ty = parent.ty;
		this.scale = parent.scale;
		// The clip is copied so that later clip changes on either instance do not affect the
		// other.
		if(parent.clip != null)this.clip = new GLRectangle(parent.clip.x, parent.clip.y, parent.clip.width, parent.clip.height);
		this.colorFilter = parent.colorFilter;
		this.paintBuffer = new GLPaintBuffer(100);
		newBatch();
		clipApplyed = true;
	}
	/**
	 * GLPaintsの切り替え. 
	 */
	protected void newBatch() {
		// Closes the previous batch, then opens one that snapshots the current tx, ty, scale and
		// clip; the owner mark lets destroy tell its own batches from ones added elsewhere.
		if(currentPaint != null) {
			currentPaint.endDraw();
		}
		currentPaint = new GLPaint(tx, ty, scale, clip, paintBuffer);
		currentPaint.setOwner(this);
		paints.add(currentPaint);
	}
	public int getPaintCount() {
		return paints.size();
	}
	/**
	 * Sums the atomics of every batch, empty ones included.
	 */
	public int getAtomicCount() {
		int ret = 0;
		for(int i = 0; i < paints.size(); i++) {
			ret += paints.get(i).atomics.size();
		}
		return ret;
	}
	/**
	 * 蓄積した描画命令をGLに描画する. 
	 */
	public void apply(GL10 gl) {
		tick++;//描画Tickを更新する. 
		GLGraphics.paintTexture = null;
		GLGraphics.paintColor = 0;//
		GLGraphics.paintScale = 0.0f;
		GLGraphics.paintClip = null;
		GLGraphics.paintTransX = 0.0f;
		GLGraphics.paintTransY = 0.0f;
		// Texturing is switched off so batches without textures start from a known state.
		gl.glDisable(GL10.GL_TEXTURE_2D);//テクスチャーを使わない描画があるのでここで初期化をしておく。
		gl.glViewport(0, 0, screenWidth, screenHeight);
		// The open batch is closed first so its pending parts are drawn with the rest.
		if(currentPaint != null) {
			currentPaint.endDraw();
		}
		int size = paints.size();
		for(int i = 0;i < size;i++) {
			GLPaint gp = paints.get(i);
			// Empty batches are skipped, such as a fresh batch left after a state change with no
			// draws.
			if(!gp.isEmpty()) {
				gp.draw(gl);
			}
		}
	}
	public void setFont(Font font) {
	    super.setFont(font);
	    // Face and size are cached for drawString, which looks up its font texture by them; the
	    // size is truncated to an int.
	    fontFace = font.getTypefacePaint().getTypeface();
	    fontSize = (int) font.getTypefacePaint().getTextSize();
	}
	public void translate(int x, int y) {
		this.translate((float)x, (float)y);
	}
	/**
	 * The translation adds up. An empty open batch is simply retargeted; otherwise a new batch
	 * starts. Example: after drawing at tx 0, translate(10, 0) starts a batch at tx 10.
	 */
	public void translate(float x, float y) {
		tx += x;
		ty += y;
		if(currentPaint.getTranslateX() != tx || currentPaint.getTranslateY() != ty) {
			if(currentPaint.isEmpty()) {
				currentPaint.setTranslateX(tx);
				currentPaint.setTranslateY(ty);
			} else {
				newBatch();
				// newBatch has just copied the current clip into the new batch, so no clip is
				// pending.
				clipApplyed = true;
			}
		}
	}
	public int getTranslateX() {
		return (int)tx;
	}
	public int getTranslateY() {
		return (int)ty;
	}
	/**
	 * Unlike translate, this sets an absolute scale; the batch handling is the same.
	 */
	public void setScale(float scale) {
		this.scale = scale;
		if(currentPaint.getScale() != this.scale) {
			if(currentPaint.isEmpty()) {
				currentPaint.setScale(this.scale);
			} else {
				newBatch();
				clipApplyed = true;
			}
		}
	}
	public float getScale() {
		return scale;
	}
	public int getClipX() {
		return clip == null ? 0 : clip.x;
	}
	public int getClipY() {
		return clip == null ? 0 : clip.y;
	}
	public int getClipWidth() {
		return clip == null ? screenWidth : clip.width;
	}
	public int getClipHeight() {
		return clip == null ? screenHeight : clip.height;
	}
	/**
	 * Affects only later draws, because batches already hold their filtered colors.
	 */
	public void setColorFilter(int f) {
		colorFilter = f;
		renderColor = filterColor(currentColor, colorFilter);
	}
	public int getColorFilter() {
		return colorFilter;
	}
	public int getColor() {
		// Alpha is dropped, so a color set with alpha 0x80 is still returned as plain RGB.
		return currentColor&0xFFFFFF;
	}
	public void setColor(int red, int green, int blue) {
		// Components are expected in 0..255; they are shifted without masking and the result is
		// always opaque.
		currentColor = 0xFF000000 | (red<<16) | (green<<8) | blue;
		renderColor = filterColor(currentColor, colorFilter);
	}
	public void setColor(int alpha, int red, int green, int blue) {
		currentColor = (alpha<<24) | (red<<16) | (green<<8) | blue;
		renderColor = filterColor(currentColor, colorFilter);
	}
	public void setColor(int rgb) {
		// A top byte of zero means opaque: 0x00FF0000 becomes 0xFFFF0000, while 0x80FF0000 keeps
		// its alpha, so this overload cannot set full transparency.
		currentColor = (rgb>>24)==0 ? rgb|0xFF000000 : rgb;
		renderColor = filterColor(currentColor, colorFilter);
	}
	public void setGrayScale(int value) {
		// Example: value 0x40 gives 0x404040, which setColor(int) makes opaque.
		setColor(value<<16 | value<<8 | value);
	}
	public int getRedComponent() {
		return (currentColor>>>16) & 0xFF;
	}
	public int getGreenComponent() {
		return (currentColor>>>8) & 0xFF;
	}
	public int getBlueComponent() {
		return currentColor & 0xFF;
	}
	public int getGrayScale() {
		// Integer average, so 10, 10, 11 gives 10.
		return (getRedComponent() + getGreenComponent() + getBlueComponent())/3;
	}
	/**
	 * With a clip in place the new rectangle is cut to it before setClip runs; with none, the
	 * rectangle is used as given.
	 */
	public void clipRect(int x, int y, int w, int h) {
		if(clip == null) {
			this.setClip(x, y, w, h);
		} else {
			GLRectangle rect = new GLRectangle(x, y, w, h);
			rect.intersect(this.clip);
			this.setClip(rect.x, rect.y, rect.width, rect.height);
		}
	}
	public void setClip(int x, int y, int w, int h) {
		GLRectangle newClip;
		// A clip that reaches every screen edge is stored as null. Example: on 480x800,
		// setClip(-5, 0, 500, 800) clears it.
		if(!newClipMode && x <= 0 && y <= 0 && x + w >= GLGraphics.screenWidth && y + h >= GLGraphics.screenHeight) {
			newClip = null;
		} else if(newClipMode && x <= 0 && y <= 0 && x + w >= GLGraphics.screenWidth / scale && y + h >= GLGraphics.screenHeight / scale) {
			newClip = null;
		} else {
			newClip = new GLRectangle(x, y, w, h);
		}
		// Nothing happens when the clip is unchanged: both null, or equal rectangles by equals.
		if(clip != newClip && (clip == null || newClip == null || !clip.equals(newClip)))
		{
			clip = newClip;
	    	//この新しいクリップを現在の描画クリップに適用する. 
		    if(isSubset(currentPaint.getClip(), newClip)) {		
				this.clipApplyed = false;
			} else {
				this.applyClip();
    		}
    	} 
    }
    /**
     * 新クリップ(newClip)が現在のクリップ(oldClip)の部分集合かどうかを判定する. 
     * oldClipがnullなら常にtrue、newClipのみnullならfalse. 
     */
    protected boolean isSubset(GLRectangle oldClip, GLRectangle newClip) {
    	return oldClip == null? true:newClip == null? false:oldClip.contains(newClip);
    }
    /**
     * クリップ適用. 
     */
	public void applyClip() {
		// An empty batch takes the clip in place; otherwise newBatch starts a batch that snapshots
		// the current clip.
		if(currentPaint.isEmpty()) {
		    currentPaint.setClip(clip);
		} else {
			newBatch();
		}
		clipApplyed = true;
		}
    /**
     * 新しく描画命令を積む前に呼び出す. 
     * 矩形がクリップと交差しない場合はfalseを返す. 
     * クリップが未適用で、矩形がクリップに収まらない場合はクリップを適用する.
     * @param x 左上X
     * @param y 左上Y
     * @param width 幅
     * @param height 高さ
     * @return 範囲内の場合true
     */
    protected boolean checkApplyClip(int x, int y, int width, int height) {
		    // Scale is not applied to the tested rectangle. Example: batch clip (0,0,100,100) and
		    // deferred clip (10,10,50,50) at tx 0: fillRect(20,20,5,5) fits and leaves the batch
		    // alone, while fillRect(0,0,100,100) intersects but does not fit, so applyClip splits
		    // the batch first.
		    if(clip == null || clip.intersects((int)(x + tx), (int)(y + ty), width, height)) {
		    	if(!clipApplyed) {
		            if(clip != null && !clip.contains((int)(x + tx), (int)(y + ty), width, height)) {
		            	applyClip();
		            }
		    	}
		    	return true;
		    }
    	// Returned only when a clip exists and the shifted rectangle misses it; the caller then
    	// records nothing.
    	return false;
    }
	/**
	 * Records two triangles, p1-p2-p3 and p2-p3-p4, with y negated. Example in shrink mode: (5,
	 * 10, 20, 8) gives x values 5 and 24 and y values -10 and -18.
	 */
	public void fillRect(int x, int y, int width, int height) {
	    if(checkApplyClip(x, y, width, height)) {
			final int y1 = -y;
			final int h = -height;
			if(rectShrinkMode) {
				vertexBuffer[0] = (short) x;  vertexBuffer[1] = (short) (y1); //p1
				vertexBuffer[2] = (short) x;  vertexBuffer[3] = (short) (y1 + h);//p2
				vertexBuffer[4] = (short) (x + width - 1);  vertexBuffer[5] = (short) (y1); //p3
				vertexBuffer[6] = (short) x;  vertexBuffer[7] = (short) (y1 + h); //p2
				vertexBuffer[8] = (short) (x + width - 1);  vertexBuffer[9] = (short) (y1); //p3
				vertexBuffer[10] = (short) (x + width - 1);  vertexBuffer[11] = (short) (y1 + h); //p4
			} else {
				vertexBuffer[0] = (short) x;  vertexBuffer[1] = (short) (y1);
				vertexBuffer[2] = (short) x;  vertexBuffer[3] = (short) (y1 + h);
				vertexBuffer[4] = (short) (x + width);  vertexBuffer[5] = (short) (y1);
				vertexBuffer[6] = (short) x;  vertexBuffer[7] = (short) (y1 + h); //p2
				vertexBuffer[8] = (short) (x + width);  vertexBuffer[9] = (short) (y1); //p3
				vertexBuffer[10] = (short) (x + width);  vertexBuffer[11] = (short) (y1 + h); //p4
			}
			currentPaint.addDraw(vertexBuffer, 0, 12, renderColor);
	    }
	}
	/**
	 * Single-entry cache for getRoundPoints, keyed by rx and ry; a call with other radii replaces
	 * it.
	 */
	private int[] roundPointsBuffer;
	private int roundPointsRx, roundPointsRy;
	/*
	 * 半径rx, ryの楕円の四分円上の座標を取得する. 
	 * キャッシュ有効. 
	 */
	private int[] getRoundPoints(int rx, int ry) {
		int[] ret;
		if(roundPointsBuffer != null && roundPointsRx == rx && roundPointsRy == ry) {
			ret = roundPointsBuffer;
		} else {
			final float rxx = rx * rx;
			final float ryy = ry * ry;
			// Example: rx 2, ry 4 walks y from 0 to 4 and gives (2,0),(2,1),(2,2),(1,3),(0,4),
			// since x = round(sqrt(rx² - y²·rx²/ry²)). When rx equals ry the else branch runs and
			// walks x instead, from (0,ry) to (rx,0).
			if(rx < ry) {
				ret = new int[(ry+1)*2];
				ret[0] = rx;
				ret[1] = 0;
				for(int y = 1; y <= ry; y++) {
					ret[y*2+1] = y;
					ret[y*2] = (int)Math.round(Math.sqrt((rxx * ryy - y * y * rxx)/ryy));
				}
			} else {
				ret = new int[(rx+1)*2];
				ret[0] = 0;
				ret[1] = ry;
				for(int x = 1; x <= rx; x++) {
					ret[x*2] = x;
					ret[x*2+1] = (int)Math.round(Math.sqrt((rxx * ryy - x * x * ryy)/rxx));
				}
			}
			roundPointsBuffer = ret;
			roundPointsRx = rx;
			roundPointsRy = ry;
		}
		return ret;
	}
	/**
	 * Fills the top and bottom strips between the corners and the full-width middle band with
	 * fillRect, then fans triangles from each corner's center (bx, by) through consecutive quarter
	 * points, mirrored by sign per corner. With rx 2 and ry 4 there are 5 points, so 4 triangles
	 * per corner.
	 */
	public void fillRoundRect(int x, int y, int width, int height, int rx, int ry) {
		//中の矩形を3つ描画する. 
		//上. 
		this.fillRect(x + rx, y, width - rx - rx, ry);
		//下. 
		this.fillRect(x + rx, y + height - ry, width - rx - rx, ry);
		//中央.
		this.fillRect(x, y +ry, width, height - ry - ry);
		/*
		 * 四隅の角. 
		 */
		int[] points = this.getRoundPoints(rx, ry);
		int count = points.length / 2;//座標を格納する数. 
		int bx = x + rx, by = y + ry;
		int i = 0;
		//左上
		for(; i < count-1; i++) {
			int bi = i*2;
			this.fillTriangle(bx, by, bx - points[bi], by - points[bi + 1], bx - points[bi + 2], by - points[bi + 3]);
		}
		//右上
		bx = x + width - rx; by = y + ry;
		for(i = 0; i < count-1; i++) {
			int bi = i*2;
			this.fillTriangle(bx, by, bx + points[bi], by - points[bi + 1], bx + points[bi + 2], by - points[bi + 3]);
		}
		//左下
		bx = x + rx; by = y + height - ry;
		for(i = 0; i < count-1; i++) {
			int bi = i*2;
			this.fillTriangle(bx, by, bx - points[bi], by + points[bi + 1], bx - points[bi + 2], by + points[bi + 3]);
		}
		//右下
		bx = x + width - rx; by = y + height - ry;
		for(i = 0; i < count-1; i++) {
			int bi = i*2;
			this.fillTriangle(bx, by, bx + points[bi], by + points[bi + 1], bx + points[bi + 2], by + points[bi + 3]);
		}
	}
	public void drawImage(Image image, int x, int y, int anchor) {
		throw new IllegalArgumentException("this method can't be used.");
	}
	public void drawImage(Image image, int x, int y, int anchor, float scale) {
		throw new IllegalArgumentException("this method can't be used.");
	}
	public void drawLine(int x1, int y1, int x2, int y2) {
		// The result is ignored, so the line is always recorded; the call only applies a deferred
		// clip when the screen-sized rectangle, shifted by tx and ty, does not fit inside it.
		checkApplyClip(0, 0, screenWidth, screenHeight);
		vertexBuffer[0] = (short)x1;
		vertexBuffer[1] = (short)-y1;
		vertexBuffer[2] = (short)x2;
		vertexBuffer[3] = (short)-y2;
		currentPaint.drawLines(vertexBuffer, 0, 4, renderColor);
	}
	/**
	 * Records an outline of five points. Example: (0, 0, 10, 5) gives
	 * (0,0),(0,-6),(9,-6),(9,0),(-1,0), the last point closing the loop.
	 */
	public void drawRect(int x, int y, int width, int height) {
		if(checkApplyClip(x, y, width, height)) {
		final int y1 = -y;
		final int h = -height;
		vertexBuffer[0] = (short) x;  vertexBuffer[1] = (short) (y1); //p1
		vertexBuffer[2] = (short) x;  vertexBuffer[3] = (short) (y1 + h - 1);//p2
		vertexBuffer[4] = (short) (x + width - 1);  vertexBuffer[5] = (short) (y1 + h - 1);//p4
		vertexBuffer[6] = (short) (x + width - 1);  vertexBuffer[7] = (short) (y1); //p3
		vertexBuffer[8] = (short) (x - 1);  vertexBuffer[9] = (short) (y1); //p1(ループさせる)
		currentPaint.drawLines(vertexBuffer, 0, 10, renderColor);
		}
	}
	/**
	 * Draws the four straight sides with drawLine, then each corner as a polyline through the
	 * quarter points. The right and bottom corners are set back by 1 so the arcs meet sides drawn
	 * at x + width - 1 and y + height - 1.
	 */
	public void drawRoundRect(int x, int y, int width, int height, int rx, int ry) {
	if(checkApplyClip(x, y, width, height)) {
		//四辺をラインで描画する. 
		this.drawLine(x + rx, y, x + width - rx, y);//上
		this.drawLine(x + rx, y + height -1, x + width - rx, y + height -1);//下
		this.drawLine(x, y + ry , x, y + height - ry);//左
		this.drawLine(x + width -1, y + ry , x + width -1, y + height - ry);//右
		/*
		 * 四隅の角. 
		 */
		int[] points = this.getRoundPoints(rx, ry);
		int len = points.length;
		int bx = x + rx, by = y + ry;
		int i;
		// A separate array is used because the point count grows with the radii and can exceed the
		// 24 shorts of vertexBuffer; the cached points stay unchanged.
		short[] tmpArr = new short[len];
		//左上
		for(i = 0; i < len; i += 2) {
			tmpArr[i] = (short)(bx - points[i]);
			// Stored y is negated, so adding the point's y here moves the corner upward on screen.
			tmpArr[i+1] = (short)(-by + points[i+1]);
		}
		currentPaint.drawLines(tmpArr, 0, len, renderColor);

		//右上
		bx = x + width - rx -1; by = y + ry;
		for(i = 0; i < len; i += 2) {
			tmpArr[i] = (short)(points[i]+ bx);
			tmpArr[i+1] = (short)(-by + points[i+1]);
		}
		currentPaint.drawLines(tmpArr, 0, len, renderColor);		
		//左下
		bx = x + rx; by = y + height - ry -1;
		for(i = 0; i < len; i += 2) {
			tmpArr[i] = (short)(bx - points[i]);
			tmpArr[i+1] = (short)(-by - points[i+1]);
		}
		currentPaint.drawLines(tmpArr, 0, len, renderColor);
		//右下
		bx = x + width - rx -1; by = y + height - ry -1;
		for(i = 0; i < len; i += 2) {
			tmpArr[i] = (short)(points[i]+ bx);
			tmpArr[i+1] = (short)(-by - points[i+1]);
		}
		currentPaint.drawLines(tmpArr, 0, len, renderColor);
	}
	}
	public void drawString(String str, int x, int y, int anchor) {
		//フォントをキャッシュに登録する. 
		GLFontTexture fontTexture = GLTextureManager.registerFont(fontFace, fontSize);
		// An anchor of 0 is treated as TOP|LEFT; a combination such as LEFT|RIGHT matches no case
		// and is left-aligned.
		if(anchor == 0) {
			anchor = (Graphics.TOP | Graphics.LEFT);
		}
		// Translate according to anchor
		switch (anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) {
		case Graphics.RIGHT:
		    // Example: a 40-pixel-wide string anchored HCENTER at x 100 starts at 80.
		    x -= fontTexture.stringWidth(str, fontSize);
			break;
		case Graphics.HCENTER:
		    x -= (fontTexture.stringWidth(str, fontSize) / 2);
		    break;
		}
		switch (anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE | Graphics.VCENTER)) {
		case Graphics.BOTTOM:
		    y -= fontTexture.getFontHeight(fontSize);
		    break;
		case Graphics.BASELINE:
		    // BASELINE anchoring throws in both string methods.
		    throw new IllegalArgumentException("this option is not allowed.");
		case Graphics.VCENTER:
		    y -= (fontTexture.getFontHeight(fontSize) / 2);
		    break;
		case Graphics.TOP:
		    break;
		}
		// With no clip the string is always recorded without being measured; with a clip it is
		// culled or the deferred clip is applied using its measured box.
		if(clip != null) {
		    int width = fontTexture.stringWidth(str, fontSize);
		    int height = fontTexture.getFontHeight(fontSize);
		    if(!checkApplyClip(x, y, width, height)) return;
		}
		fontTexture.drawString(this, str, x, y, renderColor, fontSize);
	}
	/**
	 * 背景色付きの3D文字列を描画する. 
	 */
	public void draw3DString(String str, int x, int y, int anchor, int bkColor) {
		//フォントをキャッシュに登録する. 
		GLFontTexture fontTexture = GLTextureManager.registerFont(fontFace, fontSize);
		if(anchor == 0) {
			anchor = (Graphics.TOP | Graphics.LEFT);
		}
		// Translate according to anchor
		switch (anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) {
		case Graphics.RIGHT:
		    x -= fontTexture.stringWidth(str, fontSize) + 2;
			break;
		case Graphics.HCENTER:
		    x -= (fontTexture.stringWidth(str, fontSize) / 2) + 1;
		    break;
		}
		switch (anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE | Graphics.VCENTER)) {
		case Graphics.BOTTOM:
		    y -= fontTexture.getFontHeight(fontSize) + 2;
		    break;
		case Graphics.BASELINE:
		    throw new IllegalArgumentException("this option is not allowed.");
		case Graphics.VCENTER:
		    y -= (fontTexture.getFontHeight(fontSize) / 2) + 1;
		    break;
		case Graphics.TOP:
		    break;
		}
		if(clip != null) {
		    int width = fontTexture.stringWidth(str, fontSize) + 2;
		    int height = fontTexture.getFontHeight(fontSize) + 2;
		    if(!checkApplyClip(x, y, width, height)) return;
		}
		//背景色のアルファが0なら不透明にする。
		if((0xFF000000 & bkColor) == 0)bkColor |= 0xFF000000;
		fontTexture.draw3DString(this, str, x, y, renderColor, filterColor(bkColor, colorFilter), fontSize);
	}
	public void drawSubstring(String str, int offset, int len, int x, int y,
	int anchor) {
		// The end index is offset + len, so out-of-range values throw
		// StringIndexOutOfBoundsException from substring.
		this.drawString(str.substring(offset, offset + len), x, y, anchor);
	}
	public void drawChars(char[] data, int offset, int length, int x, int y,
            int anchor) {
		this.drawString(new String(data, offset, length), x, y, anchor);
	}
	public void drawChar(char character, int x, int y, int anchor) {
		this.drawString(new String(new char[] {character}), x, y, anchor);
	}
	/**
	 * Single-entry cache for getArcPoints, keyed by all four arguments.
	 */
	private int arcPointsArcAngle;
	private int arcPointsStartAngle;
	private int arcPointsWidth, arcPointsHeight;
	private short[] arcPointsBuffer;

	/*
	 * 弧上の点の座標(中心からの相対値)を1度ごとに算出する. キャッシュ有効.
	 */
	public short[] getArcPoints(int width, int height, int startAngle, int arcAngle) {
	    short[] ret;
		if(arcPointsBuffer == null || arcPointsWidth != width || arcPointsHeight != height || arcPointsStartAngle != startAngle || arcPointsArcAngle != arcAngle) {
			ret = new short[(arcAngle+1)*2];//座標. 
			int w2 = width/2;
			int h2 = height/2;
			for(int i = 0; i <= arcAngle; i++) {
				double radian = ((startAngle + i) % 360) * Math.PI /180;
				ret[i*2] = (short)(w2 * Math.cos(radian));
				ret[i*2+1] = (short)(h2 * Math.sin(radian));
			}
			arcPointsBuffer = ret;
			arcPointsWidth = width;
			arcPointsHeight = height;
			arcPointsStartAngle = startAngle;
			arcPointsArcAngle = arcAngle;
		} else ret = arcPointsBuffer;
		return ret;
	}
	public void drawArc(int x, int y, int width, int height,
			int startAngle, int arcAngle) {
		if(checkApplyClip(x, y, width, height)) {
			//弧上の点の座標を算出する. 一度生成されたものはキャッシュされる.
			short[] pts = this.getArcPoints(width, height, startAngle, arcAngle);
			// The points are copied before shifting because pts is the cached array; shifting it
			// in place would corrupt later calls with the same arguments.
			short[] newArr = new short[pts.length];
			for(int i = 0; i < newArr.length; i+= 2) {
				newArr[i] = (short)(pts[i] + x);
				// Adding x and -y makes (x, y) the center of the arc.
				newArr[i+1] = (short)(-y + pts[i+1]);
			}
			currentPaint.drawLines(newArr, 0, newArr.length, renderColor);
		}
	}
	/**
	 * 弧上の点と(x, y)を結ぶ三角形の集合で扇形を塗りつぶす. 
	 */
	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		// Fans triangles from (x, y) to consecutive arc points; the y offsets are subtracted
		// because fillTriangle negates y itself.
		if(checkApplyClip(x, y, width, height)) {
		short[] pts = this.getArcPoints(width, height, startAngle, arcAngle);
		int count = pts.length / 2;//座標を格納する数. 
		for(int i = 0; i < count-1; i++) {
			int bi = i*2;
			//同じ点が続く場合は三角形を描画しない.
			if(pts[bi] != pts[bi+2] || pts[bi+1] != pts[bi+3]) this.fillTriangle(x, y, x + pts[bi], y - pts[bi+1], x + pts[bi+2], y - pts[bi+3]);
		}
		}
	}
	public void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y,
            int width, int height, boolean processAlpha) {
		throw new IllegalArgumentException("this method can't be used.");
	}
	/**
	 * Nothing is culled here: only a deferred clip is applied before the triangle is recorded with
	 * y negated.
	 */
	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		if(!clipApplyed) applyClip();
		vertexBuffer[0] = (short)x1; vertexBuffer[1] = (short)-y1;
		vertexBuffer[2] = (short)x2; vertexBuffer[3] = (short)-y2;
		vertexBuffer[4] = (short)x3; vertexBuffer[5] = (short)-y3;
		currentPaint.addDraw(vertexBuffer, 0, 6, renderColor);
	}
	public void setStrokeStyle(int style) {
		throw new IllegalArgumentException("this method can't be used.");
	}
	public int getStrokeStyle() {
		throw new IllegalArgumentException("this method can't be used.");
	}
	public void drawRegion(Image src, int x_src, int y_src, int width, int height,
            int transform, int x_dst, int y_dst, int anchor) {
		throw new IllegalArgumentException("this method can't be used.");
	}
	/**
	 * GL独自メソッド.
	 * 別のGLGraphicsの空でないバッチを現在のバッチに追加する. 
	 * permanentの場合は使用できない. 
	 */
	public void drawBatch(GLGraphics source) {
		if(this.permanent) throw new IllegalArgumentException("this method can't be used in permanent context.");
		// The other graphics' batches share its paint buffer, so its open batch is closed first;
		// else an earlier batch, flushed on the way, would take the open batch's pending parts.
		source.currentPaint.endDraw();
		int size = source.paints.size();
		for(int i = 0; i < size; i++) {
			GLPaint gp = source.paints.get(i);
			if(!gp.isEmpty()) {
				currentPaint.addDraw(gp);
			}
		}
		
	}
	/**
	 * The color is passed through as given, not filtered by colorFilter here.
	 */
	public void drawBatch(GLGraphics source, int color) {
		if(this.permanent) throw new IllegalArgumentException("this method can't be used in permanent context.");
		source.currentPaint.endDraw();
		int size = source.paints.size();
		for(int i = 0; i < size; i++) {
			GLPaint gp = source.paints.get(i);
			if(!gp.isEmpty()) {
				currentPaint.addDraw(gp, color);
			}
		}
	}
	/**
	 * 単一要素の描画バッチAtomicPaint.
	 */
	public void drawBatch(GLPaint.AtomicPaint paint, int color) {
		// Only a permanent graphics marks these pointers; otherwise the paint is added as is.
		if(this.permanent) {
			paint.texturePointer.setRecyclable(false);
			paint.vertexPointer.setRecyclable(false);
		}
		currentPaint.addDraw(paint, color);
	}
	/**
	 * 他のGLGraphicsのバッチを複製し、オフセットと現在のクリップを設定して追加する. 
	 */
	public void drawBatch2(GLGraphics source, int offsetx, int offsety) {
		if(this.permanent) throw new IllegalArgumentException("this method can't be used in permanent context.");
		// An empty open batch is taken off the end so the clones follow the real content directly;
		// it is put back at the end below.
		if(currentPaint.isEmpty()) paints.remove(paints.size() - 1);
		source.currentPaint.endDraw();
		int size = source.paints.size();
		for(int i = 0; i < size; i++) {
			GLPaint gp = source.paints.get(i);
			if(!gp.isEmpty()) {
				gp = gp.clone();
				gp.setTranslateX2(offsetx);
				gp.setTranslateY2(offsety);
				gp.setClip(this.clip);
				paints.add(gp);
			}
		}
		// Otherwise the open batch now sits before the clones, so a fresh batch is opened after
		// them for later draws.
		if(currentPaint.isEmpty()) {
			paints.add(this.currentPaint);
		} else {
			newBatch();
		}
	}
	/*
	 * テクスチャにフィルタ色を適用して描画する. 
	 */
	  public void drawTexture(GLTextureWrapper texture, int index, int trans, int destx, int desty, int colorTrans) {
		if(clip != null) {
		    int width, height;
		    // Transform values of 4 and up swap the area's width and height for the clip test.
		    if(trans >= 4) {
			    width = texture.getAreaHeight(index);
			    height = texture.getAreaWidth(index);
		    } else {
			    width = texture.getAreaWidth(index);
			    height = texture.getAreaHeight(index);
		    }
		    if(!checkApplyClip(destx, desty, width, height)) return;
		}
		currentPaint.addDraw(texture, index, trans, destx, desty, colorTrans);
	    }
	/*
	 * テクスチャを追加する. 
	 */
	public void drawTexture(GLTextureWrapper texture, int index, int trans, int destx, int desty) {
		// Tints with colorFilter, not renderColor, so the current drawing color does not affect
		// textures.
		this.drawTexture(texture, index, trans, destx, desty, this.colorFilter);
	}
	public void drawTextureRotate(GLTextureWrapper texture, int index, int anchorx, int anchory, int angle, int destx, int desty) {
		// Rotated draws are not culled; only a deferred clip is applied.
		if(!clipApplyed) applyClip();
		currentPaint.addDrawRotate(texture, index, anchorx, anchory, angle, destx, desty, this.colorFilter);
	}
	/**
	 * 自由変形.
	 * 変形位置 左上( x1, y1 )、右上( x2, y2 )、右下( x3, y3 )、左下( x4, y4 )
	 * 基準点(0,0)、(width,0)、(width,height)、(0,height)
	 */
	public void drawTextureFree(GLTextureWrapper texture, int index, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4,
			  int colorTrans) {
		if(!clipApplyed) applyClip();
		currentPaint.addDraw(texture, index, x1, y1, x2, y2, x3, y3, x4, y4, colorTrans);
	}
	  public void drawTexture(GLTextureWrapper texture, int index, int trans, int destx, int desty, int destw, int desth, int colorTrans) {
			if(clip != null) {
			    int width, height;
			    if(trans >= 4) {
				    // A destw or desth of -1 means the area's own size. Example: trans 5, destw 30
				    // and desth -1 tests a box as wide as the area's height and 30 high.
				    width = desth != -1? desth: texture.getAreaHeight(index);
				    height = destw != -1? destw: texture.getAreaWidth(index);
			    } else {
					width=  destw != -1? destw: texture.getAreaWidth(index);
					height = desth != -1? desth: texture.getAreaHeight(index);
			    }
			    if(!checkApplyClip(destx, desty, width, height)) return;
			}
		currentPaint.addDraw(texture, index, trans, destx, desty, destw, desth, colorTrans);
	   }
	  public void drawTexture(GLTextureWrapper texture, int index, int trans, int destx, int desty, int destw, int desth) {
	    this.drawTexture(texture, index, trans, destx, desty, destw, desth, this.colorFilter);
	  }
	/**
	 * このGraphicsが所有するバッチを破棄し、バッチの一覧を空にする.
	 */
	public void destroy() {
		int index = 0;
		int size = paints.size();
		while(index < size) {
			GLPaint gp = paints.get(index);
			if(gp.getOwner() == this) gp.destroy();
			index++;
		}
		paints.clear();
	}
	/**
	 * 再利用可能な状態に初期化する. 
	 */
	public void clear() {
		// Restores the constructor defaults and keeps paintBuffer and the permanent flag; the
		// newBatch call leaves one empty batch ready for drawing.
		this.destroy();
		this.setFont(Font.getDefaultFont());
		this.currentColor = 0xFFFFFFFF;
		this.renderColor = 0xFFFFFFFF;
		this.tx = 0;
		this.ty = 0;
		this.scale = 1.0f;
		this.clip = null;
		this.colorFilter = 0xFFFFFFFF;
		this.newBatch();
		clipApplyed = true;
	}
	/**
	 * 色のフィルタリングを行う(ARGB成分ごとの乗算). 
	 */
	public int filterColor(int color1, int color2) {
		if(color1 != 0xFFFFFFFF) {
			if(color2 == 0xFFFFFFFF) {
				color2 = color1;
			} else {
				float a1 = ((color1>>24)&255) / 255.0f;
				float r1 = ((color1>>16)&255) / 255.0f;
				float g1 = ((color1>>8)&255) / 255.0f;
				float b1 = (color1&255) / 255.0f;
				float a2 = ((color2>>24)&255) / 255.0f;
				float r2 = ((color2>>16)&255) / 255.0f;
				float g2 = ((color2>>8)&255) / 255.0f;
				float b2 = (color2&255) / 255.0f;
				int a3 = (int)(a1*a2*255);
				int r3 = (int)(r1*r2*255);
				int g3 = (int)(g1*g2*255);
				int b3 = (int)(b1*b2*255);
				color2 = (a3<<24) | (r3<<16) | (g3<<8) | b3;
			}
		}
		return color2;
	}

}
