package com.tordetix.mango;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class GameGLSurfaceView extends GLSurfaceView {
	public static int mScreenWidth;
	public static int mScreenHeight;

	public GameGLSurfaceView(Context context, int width, int height) {
		super(context);
		mScreenWidth = width;
		mScreenHeight = height;
	}
}
