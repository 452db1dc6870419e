package javax.microedition.lcdui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.tordetix.android.Platform;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.midlet.MIDlet;

/**
 * A screen drawn by the program. In openglMode its view is a GL surface that renders when dirty
 * and hands its renderer callbacks to this canvas; touches go to onTouch and keys to keyPressed
 * and keyReleased. Display.show puts the view on the activity.
 */
public abstract class Canvas extends Displayable implements android.opengl.GLSurfaceView.Renderer,
		View.OnTouchListener {
	/**
	 * Read once per canvas, in the constructor; changing it later leaves existing views as they
	 * are.
	 */
	public static boolean openglMode;
	public static boolean forceOpenGL;
	public static boolean useSystemGLSurfaceView;
	public static int GL_VERSION = 1;

	protected boolean glPaintBegin;
	protected boolean glPaintOver;

	protected View view;
	protected boolean fullScreenMode;

	protected Canvas() {
		Context context = MIDlet.DEFAULT_ACTIVITY;
		if (openglMode) {
			// The choice between the system GLSurfaceView and the port's own is also made only at
			// construction.
			android.opengl.GLSurfaceView glView = useSystemGLSurfaceView
					? new android.opengl.GLSurfaceView(context)
					: new com.tordetix.android.opengl.GLSurfaceView(context);
			// GLSurfaceView needs the client version before setRenderer, so this call must stay
			// first.
			glView.setEGLContextClientVersion(GL_VERSION);
			glView.setRenderer(this);
			// Frames are drawn only on requestRender, which repaint calls.
			glView.setRenderMode(android.opengl.GLSurfaceView.RENDERMODE_WHEN_DIRTY);
			view = glView;
		} else {
			// Only GL drawing exists in this port, so without openglMode the view draws nothing.
			view = new View(context);
		}
		// Without focus the key listener gets no keys; Display.show calls requestFocus on this
		// view.
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.setOnTouchListener(this);
		view.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					keyPressed(keyCode);
				} else if (event.getAction() == KeyEvent.ACTION_UP) {
					keyReleased(keyCode);
				}
				// The activity still gets the key (Back, Menu, volume).
				return false;
			}
		});
	}

	protected abstract void paint(Graphics g);

	/**
	 * Applied to the activity's window when Display.show shows this canvas.
	 */
	public void setFullScreenMode(boolean mode) {
		fullScreenMode = mode;
	}

	/**
	 * Asks the GL view for a frame; serviceRepaints waits for it.
	 */
	public void repaint() {
		// Cleared under the lock, so serviceRepaints waits for a frame that finishes after this
		// call.
		synchronized (this) {
			glPaintOver = false;
		}
		if (view instanceof android.opengl.GLSurfaceView) {
			((android.opengl.GLSurfaceView) view).requestRender();
		}
	}

	/**
	 * Waits until onDrawFrame has finished a frame since the last repaint (it sets glPaintOver
	 * and notifies this canvas), or until this canvas is no longer shown.
	 */
	public void serviceRepaints() {
		if (!(view instanceof android.opengl.GLSurfaceView)) {
			return;
		}
		synchronized (this) {
			// The wait is timed: if the canvas is hidden without a notify, isShown is checked
			// again within 100 ms and the loop ends.
			while (!glPaintOver && isShown()) {
				try {
					wait(100L);
				} catch (InterruptedException e) {
					// An interrupt ends the wait before a frame has finished.
					return;
				}
			}
		}
	}

	/**
	 * True while this canvas is the current displayable and its view is on screen.
	 */
	public boolean isShown() {
		// Both must hold: a canvas that setCurrent has replaced but whose view is still attached
		// counts as not shown.
		return Platform.curDisplay == this && view.isShown();
	}

	public void onPause() {
		if (view instanceof android.opengl.GLSurfaceView) {
			((android.opengl.GLSurfaceView) view).onPause();
		}
	}

	public void onResume() {
		if (view instanceof android.opengl.GLSurfaceView) {
			((android.opengl.GLSurfaceView) view).onResume();
		}
	}

	protected void keyPressed(int keyCode) {
	}

	protected void keyReleased(int keyCode) {
	}

	protected void pointerPressed(int x, int y) {
	}

	protected void pointerReleased(int x, int y) {
	}

	protected void pointerDragged(int x, int y) {
	}

	protected void pointerPressed1(int x, int y) {
	}

	protected void pointerReleased1(int x, int y) {
	}

	protected void pointerDragged1(int x, int y) {
	}

	protected void pointerPressed(int[] id, float[] x, float[] y) {
	}

	protected void pointerReleased(int[] id, float[] x, float[] y) {
	}

	protected void pointerDragged(int[] id, float[] x, float[] y) {
	}

	protected void handleActionCancel(int[] id, float[] x, float[] y) {
	}

	/**
	 * The first pointer goes to pointerPressed, pointerReleased and pointerDragged, a second one
	 * to pointerPressed1, pointerReleased1 and pointerDragged1.
	 */
	public boolean onTouch(View view, MotionEvent event) {
		// This is the pointer that changed. For MOVE it is 0, so pointerDragged gets the first
		// pointer.
		int index = event.getActionIndex();
		int x = (int) event.getX(index);
		int y = (int) event.getY(index);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				pointerPressed(x, y);
				break;
			case MotionEvent.ACTION_UP:
				pointerReleased(x, y);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				pointerPressed1(x, y);
				break;
			case MotionEvent.ACTION_POINTER_UP:
				pointerReleased1(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				pointerDragged(x, y);
				// A move event carries every pointer, so the second pointer's position is also
				// sent, from index 1.
				if (event.getPointerCount() > 1) {
					pointerDragged1((int) event.getX(1), (int) event.getY(1));
				}
				break;
		}
		// Every touch is consumed, so the view does no touch handling of its own.
		return true;
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	public void onDrawFrame(GL10 gl) {
	}
}
