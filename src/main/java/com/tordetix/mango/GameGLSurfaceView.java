package com.tordetix.mango;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * MainActivity's GL view: GameGLRender draws it, and reads the screen size kept here.
 */
public class GameGLSurfaceView extends GLSurfaceView {
	public static int mScreenWidth;
	public static int mScreenHeight;

	public GameGLSurfaceView(Context context, int width, int height) {
		super(context);
		mScreenWidth = width;
		mScreenHeight = height;
		setRenderer(new GameGLRender());
		// GameEditText hands the focus back to this view.
		setFocusable(true);
		setFocusableInTouchMode(true);
	}
}
