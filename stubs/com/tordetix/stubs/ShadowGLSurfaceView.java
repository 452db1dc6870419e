/*
 * Stand-in for the GL thread of android.opengl.GLSurfaceView and its subclasses (Robolectric has
 * no EGL, so the real thread never gets a surface). Once the view is attached to a window, shown
 * and laid out, a daemon thread calls the renderer: onSurfaceCreated, onSurfaceChanged with the view's
 * size (again when the size changes), then onDrawFrame after each requestRender, or every 16 ms in
 * RENDERMODE_CONTINUOUSLY; nothing between onPause and onResume. Pausing loses the GL context
 * (unless preserved), so onResume brings a new onSurfaceCreated. The renderer gets a RecordingGL.
 * The thread ends when the view is detached or the test is over; an exception thrown by the
 * renderer is printed and goes no further, as the app's uncaught-exception handler would exit.
 */
package com.tordetix.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.opengl.GLSurfaceView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import javax.microedition.khronos.egl.EGLConfig;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {
	@RealObject
	private GLSurfaceView view;
	private final Object lock = new Object();
	private GLSurfaceView.Renderer renderer;
	private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
	private boolean paused;
	private boolean renderRequested;
	private GLThread thread;
	private volatile RecordingGL gl;

	@ForType(GLSurfaceView.class)
	interface DirectView {
		@Direct
		void onDetachedFromWindow();
	}

	/** The GL stand-in of the current GL context, null before the first surface. */
	public RecordingGL getGL() {
		return gl;
	}

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		// A second call here swaps the renderer, where GLSurfaceView throws IllegalStateException
		// once a renderer is set.
		this.renderer = renderer;
		start();
	}

	@Implementation
	protected void setRenderMode(int renderMode) {
		synchronized (lock) {
			// Any value is taken here, where GLSurfaceView throws IllegalArgumentException for a
			// mode other than RENDERMODE_WHEN_DIRTY or RENDERMODE_CONTINUOUSLY.
			this.renderMode = renderMode;
			lock.notifyAll();
		}
	}

	@Implementation
	protected int getRenderMode() {
		synchronized (lock) {
			return renderMode;
		}
	}

	@Implementation
	protected void requestRender() {
		synchronized (lock) {
			renderRequested = true;
			lock.notifyAll();
		}
	}

	@Implementation
	protected void onPause() {
		synchronized (lock) {
			// Returns at once, where GLSurfaceView waits until its thread has paused, so a frame
			// may still be drawing.
			paused = true;
		}
	}

	@Implementation
	protected void onResume() {
		synchronized (lock) {
			paused = false;
			lock.notifyAll();
		}
	}

	/**
	 * The real method only restarts Android's GL thread after SurfaceView's part, which
	 * ShadowSurfaceView makes a no-op (calling it would come back here).
	 */
	@Implementation
	protected void onAttachedToWindow() {
		start();
	}

	@Implementation
	protected void onDetachedFromWindow() {
		GLThread t;
		synchronized (lock) {
			t = thread;
			thread = null;
			if (t != null) {
				t.exit = true;
				lock.notifyAll();
			}
		}
		if (t != null && t != Thread.currentThread()) {
			try {
				t.join(1000);
			} catch (InterruptedException e) {
			}
		}
		reflector(DirectView.class, view).onDetachedFromWindow();
	}

	private void start() {
		synchronized (lock) {
			if (thread == null && renderer != null) {
				thread = new GLThread(RuntimeEnvironment.getApplication());
				thread.start();
			}
		}
	}

	private class GLThread extends Thread {
		volatile boolean exit;
		private final Application app;

		GLThread(Application app) {
			super("GLThread (stand-in)");
			this.app = app;
			setDaemon(true);
		}

		@Override
		public void run() {
			RecordingGL context = null;
			int width = -1, height = -1;
			try {
				while (!exit && (RuntimeEnvironment.application == null || RuntimeEnvironment.application == app)) {
					boolean create = false, change = false, draw;
					synchronized (lock) {
						if (paused || !view.isAttachedToWindow() || !view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) {
							if (paused && !view.getPreserveEGLContextOnPause()) {
								context = null;
							}
							width = -1;
							waitLock(10);
							continue;
						}
						if (context == null) {
							context = new RecordingGL();
							gl = context;
							create = true;
						}
						if (width != view.getWidth() || height != view.getHeight()) {
							width = view.getWidth();
							height = view.getHeight();
							change = true;
						}
						draw = create || change || renderRequested || renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY;
						renderRequested = false;
					}
					try {
						if (create) {
							renderer.onSurfaceCreated(context.gl, new EGLConfig() {});
						}
						if (change) {
							renderer.onSurfaceChanged(context.gl, width, height);
						}
						if (draw) {
							renderer.onDrawFrame(context.gl);
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
					synchronized (lock) {
						if (!renderRequested) {
							waitLock(renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY ? 16 : 10);
						}
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		private void waitLock(long ms) {
			try {
				lock.wait(ms);
			} catch (InterruptedException e) {
				exit = true;
			}
		}
	}
}
