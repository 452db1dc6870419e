package com.tordetix.android.opengl;

import android.content.Context;

/**
 * The project's GL view: Android's GLSurfaceView, with the Renderer type that the project's views
 * implement.
 */
public class GLSurfaceView extends android.opengl.GLSurfaceView {
	public interface Renderer extends android.opengl.GLSurfaceView.Renderer {
	}

	public GLSurfaceView(Context context) {
		super(context);
	}
}
