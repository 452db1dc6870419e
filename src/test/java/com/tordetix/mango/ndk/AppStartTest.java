package com.tordetix.mango.ndk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;

import com.tordetix.mango.GlobalVar;
import com.tordetix.mango.MainActivity;
import com.tordetix.mango.mzcityex.MZCityConst;
import com.tordetix.stubs.AppRun;
import com.tordetix.stubs.MidpTestRunner;
import com.tordetix.stubs.NativeLog;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The app's start through its launcher activity and MainActivity, with the native stand-in. */
@RunWith(MidpTestRunner.class)
public class AppStartTest {
	@After
	public void stop() {
		AppRun.stop();
	}

	@Test
	public void mainActivityCopiesItsFilesAndShowsItsGLView() {
		Activity a = AppRun.startMain();
		assertTrue(new File(a.getFilesDir(), GlobalVar.ESSENTIAL_FILE_LIST).exists());
		ViewGroup content = a.findViewById(android.R.id.content);
		assertSame(MainActivity.mGameGLSurfaceView, content.getChildAt(0));
		assertTrue(MainActivity.mGameGLSurfaceView.isShown());
		assertEquals("GameGLRender.gmaincreate(320,470)", NativeLog.calls().get(0));
		assertTrue("frames reach gmainloop", NativeLog.frames > 0);
	}
}
