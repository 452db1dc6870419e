/*
 * Draws animation 0 of a PipAnimateSet, centred on the display, in an OpenGL ES 1 surface that
 * renders only when asked. The constructor starts a thread that requests a render every 20 ms
 * while active is set and the view is shown. Each drawn frame advances tick and shows frame tick,
 * which holds on the last frame once the animation ends. close() blocks until tick reaches
 * minTick, stops the thread, then clears GLTextureManager on the UI thread through
 * Platform.invokeAndWait.
 */
package com.tordetix.mango.ndk;

import android.content.Context;

import com.tordetix.android.Platform;
import com.tordetix.android.opengl.GLGraphics;
import com.tordetix.android.opengl.GLSurfaceView;
import com.tordetix.android.opengl.GLTextureManager;
import com.tordetix.mango.animate.PipAnimateSet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class LogoView extends GLSurfaceView implements GLSurfaceView.Renderer, Runnable {

	/**
	 * Set to the most recently constructed view; NDKCanvas.run closes the logo through it.
	 */
	public static LogoView instance;
	protected PipAnimateSet animate;
	protected volatile boolean active;
	protected volatile int tick;
	protected int minTick;
	
	
	public LogoView(Context context, String logoAnimateName, int minTick) {
		super(context);
		// Starting at -5 leaves the first four frames blank: tick becomes -4, -3, -2 and -1, and
		// the fifth frame draws frame 0.
		tick = -5;
		this.minTick = 200;
		LogoView.instance = this;		
		this.minTick = minTick;
        this.setEGLContextClientVersion(1);
        this.setRenderer(this);
        // render only when requested
        this.setRenderMode(RENDERMODE_WHEN_DIRTY);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.requestFocus();
		active = true;
		// If loading fails, the exception is dropped and animate stays null, so each frame only
		// clears the screen.
		try {
			animate = new PipAnimateSet(logoAnimateName);
		} catch (Exception e) {
		}
		new Thread(this).start();
	}
	
	public void close() {
		// tick grows only when a frame is drawn, so this polls every 20 ms until minTick + 5
		// frames have rendered.
		while (tick < minTick) try {Thread.sleep(20L);} catch (Exception e) {}		
		active = false;
		Platform.invokeAndWait(new Runnable() {
			public void run() {
				GLTextureManager.clear();
			}
		});		
	}

	public void run() {
		while (active) {
			if (isShown()) {
				this.requestRender();
			}
			try {
				Thread.sleep(20L);
			} catch (Exception e) {}
		}
	}
	
    public void onDrawFrame(GL10 gl) {
    try {
		GLTextureManager.update(gl);
		gl.glClearColor(0f, 0f, 0f, 1f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);			

		GLGraphics g = new GLGraphics(); 
		tick++;
		if (animate != null && tick >= 0) {
			int pframe = tick;
			// Clamps to the last frame, so with a length of 30 a tick of 45 draws frame 29.
			if (pframe >= animate.getAnimateLength(0)) pframe = animate.getAnimateLength(0)-1;
			animate.drawAnimateFrame(g, 0, pframe, Platform.displayWidth/2, Platform.displayHeight/2);
		}
		
		g.apply(gl);
		g.destroy();
		
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);						
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);			
    } catch (Throwable e) {e.printStackTrace();}	
    }	
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLGraphics.screenWidth = width;
		GLGraphics.screenHeight = height;
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrthof(0f, width, -height, 0f, 1024f, -1024f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// onSurfaceChanged later repeats this projection setup with the size the surface reports.
		GLGraphics.screenWidth = this.getWidth();
		GLGraphics.screenHeight = this.getHeight();
		
		gl.glViewport(0, 0, GLGraphics.screenWidth, GLGraphics.screenHeight);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrthof(0f, GLGraphics.screenWidth, -GLGraphics.screenHeight, 0f, 1024f, -1024f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glClearColor(0f, 0f, 0f, 0.5f);
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glClearDepthf(1.0f);
		gl.glEnable(GL10.GL_DEPTH_TEST);		
		gl.glDepthFunc(GL10.GL_LEQUAL);		
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL10.GL_BLEND);
	}

}
