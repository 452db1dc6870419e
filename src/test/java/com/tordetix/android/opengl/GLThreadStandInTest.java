package com.tordetix.android.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.tordetix.stubs.ShadowGLSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class GLThreadStandInTest {
	final List<String> events = new CopyOnWriteArrayList<String>();

	@Test
	public void glThreadDrivesRendererOfAttachedView() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		GLSurfaceView view = new GLSurfaceView(activity);
		view.setRenderer(new GLSurfaceView.Renderer() {
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				events.add("created");
			}
			public void onSurfaceChanged(GL10 gl, int w, int h) {
				events.add(w + "x" + h);
			}
			public void onDrawFrame(GL10 gl) {
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
				events.add("frame");
			}
		});
		view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		Thread.sleep(50);
		assertTrue(events.isEmpty());
		activity.setContentView(view);
		shadowOf(Looper.getMainLooper()).idle();
		await(3);
		assertEquals("[created, " + view.getWidth() + "x" + view.getHeight() + ", frame]", events.toString());
		view.requestRender();
		await(4);
		view.onPause();
		view.requestRender();
		Thread.sleep(100);
		assertEquals(4, events.size());
		view.onResume();
		await(7);
		assertEquals("[created, " + view.getWidth() + "x" + view.getHeight() + ", frame]", events.subList(4, 7).toString());
		assertTrue(((ShadowGLSurfaceView) Shadow.extract(view)).getGL().calls().contains("glClear(16384)"));
		activity.setContentView(new android.view.View(activity));
		shadowOf(Looper.getMainLooper()).idle();
		view.requestRender();
		Thread.sleep(100);
		assertEquals(7, events.size());
	}

	void await(int n) throws InterruptedException {
		for (int i = 0; i < 300 && events.size() < n; i++) {
			Thread.sleep(10);
		}
		assertEquals(n, events.size());
	}
}
