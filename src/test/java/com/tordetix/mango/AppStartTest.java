package com.tordetix.mango;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.tordetix.stubs.AppRun;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void mainActivityCopiesItsFilesAndShowsItsGLView() {
		Activity a = AppRun.startMain();
		assertTrue(new File(a.getFilesDir(), GlobalVar.ESSENTIAL_FILE_LIST).exists());
		ViewGroup content = a.findViewById(android.R.id.content);
		assertSame(MainActivity.mGameGLSurfaceView, content.getChildAt(0));
		assertTrue(MainActivity.mGameGLSurfaceView.isShown());
	}
}
