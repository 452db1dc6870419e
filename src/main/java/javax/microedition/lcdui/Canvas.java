package javax.microedition.lcdui;

import android.view.MotionEvent;
import android.view.View;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class Canvas extends Displayable {
	public static boolean openglMode;
	public static boolean forceOpenGL;
	public static boolean useSystemGLSurfaceView;
	public static int GL_VERSION = 1;

	protected boolean glPaintBegin;
	protected boolean glPaintOver;

	protected abstract void paint(Graphics g);

	public void setFullScreenMode(boolean mode) {
	}

	public void repaint() {
	}

	public void serviceRepaints() {
	}

	public void onPause() {
	}

	public void onResume() {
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

	public boolean onTouch(View view, MotionEvent event) {
		return false;
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	public void onDrawFrame(GL10 gl) {
	}
}
