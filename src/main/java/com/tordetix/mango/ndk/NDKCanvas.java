/*
 * Collects touch input and replays it into the native NDKMain code on the GL thread. The touch
 * methods append entries to pendingEvents. onTouch splits a MotionEvent into id and coordinate
 * arrays, then queues the acting pointer for a press, release or cancel, or every pointer for a
 * move. run() creates the native side, marks it ready, closes LogoView and then drives repaints
 * while NDKMIDlet.running holds. Each onDrawFrame drains the queue, forwards the events and one
 * gmainloop step once the native side is ready, pads the frame to MILLIS_PRE_UPDATE ms and
 * notifies a waiting thread.
 */
package com.tordetix.mango.ndk;

import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.tordetix.android.MangoApplication;
import com.tordetix.android.Platform;
import com.tordetix.mango.GlobalVar;

import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class NDKCanvas extends GameCanvas implements Runnable {
	
	/**
	 * Minimum length of one onDrawFrame in milliseconds; 40 caps rendering at 25 frames per
	 * second. It is not final, so it can be changed at runtime.
	 */
	public static long MILLIS_PRE_UPDATE = 40L;

	// each entry: {touch type (0 single, 1 multi), action, x or ids, y or xs[, ys]}
	protected Vector<Object[]> pendingEvents = new Vector<Object[]>();
	
	private boolean mousePressed = false;

	public NDKCanvas() {
		super(false);
		this.setFullScreenMode(true);
	}
	
	public void paint(Graphics g) {

	}

	protected void keyPressed(int keyCode) {

	}

	protected void keyReleased(int keyCode) {

	}

	protected void pointerPressed(int x, int y) {
		// Only the primary press wakes the application; secondary presses and other events do not.
		MangoApplication.instance.wakeup();		
		pendingEvents.add(new Object[]{0, MotionEvent.ACTION_DOWN, x, y});
	}
	
	protected void pointerPressed1(int x, int y) {
		pendingEvents.add(new Object[]{0, MotionEvent.ACTION_POINTER_DOWN, x, y});
	}

	protected void pointerReleased(int x, int y) {
		pendingEvents.add(new Object[]{0, MotionEvent.ACTION_UP, x, y});
	}
	
	protected void pointerReleased1(int x, int y) {
		pendingEvents.add(new Object[]{0, MotionEvent.ACTION_POINTER_UP, x, y});
	}

	protected void pointerDragged(int x, int y) {
		pendingEvents.add(new Object[]{0, MotionEvent.ACTION_MOVE, x, y});
	}
	
	/**
	 * Secondary drags are dropped, not queued.
	 */
	protected void pointerDragged1(int x, int y) {}	
	
	protected void pointerPressed(int[] id, float[] x, float[] y) {
		pendingEvents.add(new Object[]{1, MotionEvent.ACTION_DOWN, id, x, y});	
	}
	
	protected void pointerReleased(int[] id, float[] x, float[] y) {
		pendingEvents.add(new Object[]{1, MotionEvent.ACTION_UP, id, x, y});	
	}
	protected void pointerDragged(int[] id, float[] x, float[] y) {
		pendingEvents.add(new Object[]{1, MotionEvent.ACTION_MOVE, id, x, y});	
	}
	protected void handleActionCancel(int[] id, float[] x, float[] y) {
		pendingEvents.add(new Object[]{1, MotionEvent.ACTION_CANCEL, id, x, y});	
	}	

	public boolean onTouch(View view, MotionEvent event) {
		// While UI events are paused, the event is consumed and dropped; it is never queued later.
		if (GlobalVar.pauseUIEvent) {
			return true;
		}			
		int pointerNumber = event.getPointerCount();
		int[] ids = new int[pointerNumber];
		float[] xs = new float[pointerNumber];
		float[] ys = new float[pointerNumber];
		
		// Masking with ACTION_POINTER_ID_MASK (0xff00) and shifting by 8 gives the acting
		// pointer's index. For example, action 0x0105 (pointer down, index 1) masks to 0x0100 and
		// shifts to 1.
		int pointerIndex = event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK;
		pointerIndex = (pointerIndex > 0) ? pointerIndex >> MotionEvent.ACTION_POINTER_ID_SHIFT : pointerIndex;		
		
		for (int i = 0;i<pointerNumber;i++) {
			ids[i] = event.getPointerId(i);
			xs[i] = event.getX(i);
			ys[i] = event.getY(i);
		}

		// Primary and secondary presses both queue as ACTION_DOWN, and releases as ACTION_UP, each
		// carrying only the acting pointer, so the native side tells pointers apart by id. Actions
		// not listed here are ignored.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_CANCEL:
				handleActionCancel(new int[]{ids[pointerIndex]}, new float[]{xs[pointerIndex]}, new float[]{ys[pointerIndex]});
				break;
			case MotionEvent.ACTION_DOWN:
				pointerPressed(new int[]{ids[pointerIndex]}, new float[]{xs[pointerIndex]}, new float[]{ys[pointerIndex]});
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				pointerPressed(new int[]{ids[pointerIndex]}, new float[]{xs[pointerIndex]}, new float[]{ys[pointerIndex]});
				break;
			case MotionEvent.ACTION_UP:
				pointerReleased(new int[]{ids[pointerIndex]}, new float[]{xs[pointerIndex]}, new float[]{ys[pointerIndex]});
				break;
			case MotionEvent.ACTION_POINTER_UP:
				pointerReleased(new int[]{ids[pointerIndex]}, new float[]{xs[pointerIndex]}, new float[]{ys[pointerIndex]});
				break;
			case MotionEvent.ACTION_MOVE:
				pointerDragged(ids, xs, ys);
				break;
		} // switch
		return true;
	}
	
	public void run() {
		// gmaincreate runs before ready is set, so onDrawFrame forwards no events and calls no
		// gmainloop until the native side exists.
		NDKMain.gmaincreate(Platform.displayWidth, Platform.displayHeight);
		NDKMain.ready = true;
		// Blocks until the logo has drawn its minimum frames; only then is the display shown.
		LogoView.instance.close();
		NDKMIDlet.display.show();
		while (NDKMIDlet.running) {
			// While the canvas is shown, repaints are issued back to back; while it is hidden, the
			// loop sleeps 40 ms between checks.
			if (this.isShown()) {
				repaint();
				serviceRepaints();
			} else {
				try {
					Thread.sleep(40L);
				} catch (Exception e) {}
			}
		}
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		NDKMain.gmaininitgl();
	}	

	public void onDrawFrame(GL10 gl) {
		long next = 0;
		long time = System.currentTimeMillis();
		this.glPaintBegin = true;		

		Object[][] events;
		// Vector methods lock the Vector itself, so holding its lock makes the copy and the clear
		// atomic against adds from other threads.
		synchronized (pendingEvents) {
			events = new Object[pendingEvents.size()][];
			pendingEvents.toArray(events);
			pendingEvents.clear();
		}
		for (Object[] e:events) {
			final int Touch = (Integer)e[0];
			final int Action = (Integer)e[1];
			// Events drained before ready are discarded, because the queue has already been
			// cleared.
			if (NDKMain.ready) {
				switch (Action) {
				case MotionEvent.ACTION_DOWN:
					if (Touch == 0) NDKMain.WndTouchEventProc((Integer)e[2], (Integer)e[3], Action);
					else if (Touch == 1) NDKMain.MultiWndTouchEventProc((int[])e[2], (float[])e[3], (float[])e[4], Action);
					break;
				case MotionEvent.ACTION_UP:
					if (Touch == 0) NDKMain.WndTouchEventProc((Integer)e[2], (Integer)e[3], Action);
					else if (Touch == 1) NDKMain.MultiWndTouchEventProc((int[])e[2], (float[])e[3], (float[])e[4], Action);
					break;
				case MotionEvent.ACTION_MOVE:
					if (Touch == 0) NDKMain.WndTouchEventProc((Integer)e[2], (Integer)e[3], Action);
					else if (Touch == 1) NDKMain.MultiWndTouchEventProc((int[])e[2], (float[])e[3], (float[])e[4], Action);
					break;
				// Only onTouch queues cancels, and always as multi-touch, so a single-touch cancel
				// entry is ignored.
				case MotionEvent.ACTION_CANCEL:		
					if (Touch == 1)	NDKMain.MultiWndTouchEventProc((int[])e[2], (float[])e[3], (float[])e[4], Action);
					break;
				// Secondary press and release are sent to the single-touch handler with x and y as
				// Integers, so only pointerPressed1 and pointerReleased1 may queue them.
				case MotionEvent.ACTION_POINTER_DOWN:
					NDKMain.WndTouchEventProc((Integer)e[2], (Integer)e[3], Action);
					break;
				case MotionEvent.ACTION_POINTER_UP:
					NDKMain.WndTouchEventProc((Integer)e[2], (Integer)e[3], Action);
					break;
				}
			}
		}
		if (NDKMain.ready) NDKMain.gmainloop();
		long elapsed = System.currentTimeMillis() - time;
		// A negative elapsed time, as when the clock steps back, restarts timing, so the frame
		// waits a full MILLIS_PRE_UPDATE.
		if (elapsed < 0) {
			time = System.currentTimeMillis();
			elapsed = 0;
		}
		// keep each frame at least MILLIS_PRE_UPDATE long
		if (elapsed < MILLIS_PRE_UPDATE) next = MILLIS_PRE_UPDATE - elapsed; else next = 0;
		// Each pass recomputes the wait from the frame start, so an early wake sleeps again. For
		// example, a 15 ms gmainloop leaves 25 ms to sleep.
		while (next > 0) {
			try {Thread.sleep(next);} catch (Exception e) {}
			elapsed = System.currentTimeMillis() - time;
			next = MILLIS_PRE_UPDATE - elapsed;
		}
		// glPaintBegin and glPaintOver are inherited flags set around the frame; notify wakes one
		// thread waiting on this canvas.
		this.glPaintOver = true;
		try {
			synchronized (this) {
				this.notify();		
			}
		} catch (Exception e) {}
	} 
	public static int getSystemDPI() {
		DisplayMetrics metrics = new DisplayMetrics();
	    Platform.mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);	
	    return metrics.densityDpi;
	}
	
	public static float getScaledDensity() {
		DisplayMetrics metrics = new DisplayMetrics();
	    Platform.mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);	
	    return metrics.scaledDensity;
	}
} // NDKCanvas
