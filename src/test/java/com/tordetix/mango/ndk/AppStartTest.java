/*
 * Starts the app through LauncherActivity and MainActivity and checks what native code is told,
 * through the calls and frame count that NativeLog records. On the launcher, the logo plays, the
 * canvas takes over, touches reach native code by the next frame, and Back opens a leave dialog.
 * MainActivity copies its files and shows its GL view, and GameSurfaceView restarts its loop when
 * its surface returns. A GameActivity subclass counts MIDlet creation, start and screen-off across
 * repeated resumes. AppRun is stopped after each test so no game thread outlives it.
 */
package com.tordetix.mango.ndk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;

import com.tordetix.android.GameActivity;
import com.tordetix.mango.GameSurfaceView;
import com.tordetix.mango.GlobalVar;
import com.tordetix.mango.MainActivity;
import com.tordetix.mango.mzcityex.MZCityConst;
import com.tordetix.stubs.AppRun;
import com.tordetix.stubs.MidpTestRunner;
import com.tordetix.stubs.NativeLog;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The app's start through its launcher activity and MainActivity, with the native stand-in. */
@RunWith(MidpTestRunner.class)
public class AppStartTest {
	@After
	public void stop() {
		// Ends whatever AppRun started, so threads do not leak into the next test.
		AppRun.stop();
	}

	@Test
	public void launcherPlaysTheLogoThenRunsTheCanvasAndTakesInput() throws Exception {
		// Returns once the logo has closed and the canvas is shown.
		Activity a = AppRun.startLauncher();
		assertTrue("the logo closes, the canvas shows", NDKMIDlet.canvas.isShown());
		// The logo ran its minimum number of ticks before closing.
		assertTrue(LogoView.instance.tick >= LogoView.instance.minTick);
		assertFalse(LogoView.instance.isShown());
		List<String> calls = NativeLog.calls();
		// Initialisation comes first, with the 320 by 470 view size.
		assertTrue(calls.get(0), calls.get(0).startsWith("gmaininitialization(320,470,"));
		assertTrue(calls.contains("gmaincreate(320,470)") && calls.contains("gmaininitgl()"));
		int frames = NativeLog.frames;
		// Waits up to 3 s for at least three more frames.
		assertTrue("frames reach gmainloop", AppRun.runUntil(() -> NativeLog.frames > frames + 2, 3000));

		// two fingers on the screen: the multi-touch codes, in the next frame
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		// Codes: 0 press, 2 move, 1 release. Pointer-down and pointer-up list only the pointer
		// that changed; a move lists all of them.
		assertTouch("MultiWndTouchEventProc([0],[100.0],[200.0],0)", () -> AppRun.touch(a, MotionEvent.ACTION_DOWN, "100,200"));
		// second is 1 << 8 = 256, which packs pointer index 1 into the action.
		assertTouch("MultiWndTouchEventProc([1],[50.0],[60.0],0)", () -> AppRun.touch(a, MotionEvent.ACTION_POINTER_DOWN | second, "100,200", "50,60"));
		assertTouch("MultiWndTouchEventProc([0, 1],[101.0, 50.0],[200.0, 61.0],2)", () -> AppRun.touch(a, MotionEvent.ACTION_MOVE, "101,200", "50,61"));
		assertTouch("MultiWndTouchEventProc([1],[50.0],[61.0],1)", () -> AppRun.touch(a, MotionEvent.ACTION_POINTER_UP | second, "101,200", "50,61"));
		assertTouch("MultiWndTouchEventProc([0],[101.0],[200.0],1)", () -> AppRun.touch(a, MotionEvent.ACTION_UP, "101,200"));
		// the MIDP pointer hooks: the single-touch codes
		NDKCanvas c = NDKMIDlet.canvas;
		// The MIDP hooks give the single-touch call with the same codes.
		assertTouch("WndTouchEventProc(10,20,0)", () -> c.pointerPressed(10, 20));
		assertTouch("WndTouchEventProc(11,21,2)", () -> c.pointerDragged(11, 21));
		assertTouch("WndTouchEventProc(12,22,1)", () -> c.pointerReleased(12, 22));

		// Back asks to leave; cancel only closes the question, confirm ends the game
		AppRun.play(a, "key back");
		String screen = AppRun.screen(a);
		for (String s : new String[] {MZCityConst.ALERT_TITLE, MZCityConst.NOTICE_CONTENT, MZCityConst.OK_BUTTON, MZCityConst.CANCEL_BUTTON}) {
			assertTrue(screen, screen.contains(s));
		}
		// Cancel closes the question; the game keeps running, as the frames counted after it show.
		button(MZCityConst.CANCEL_BUTTON).performClick();
		int more = NativeLog.frames + 2;
		AppRun.runUntil(() -> NativeLog.frames > more, 3000);
		assertNull(AppRun.dialog());
		assertTrue(NDKMIDlet.running && !a.isFinishing() && NativeLog.frames > more);
		AppRun.play(a, "key back");
		// Confirm ends the game: the MIDlet is destroyed, its thread ends and the activity
		// finishes.
		button(MZCityConst.OK_BUTTON).performClick();
		AppRun.runFor(300);
		// Waits up to 2 s for the game thread to end.
		NDKMIDlet.mainThread.join(2000);
		assertFalse("the MIDlet is destroyed, its game thread ends", NDKMIDlet.running || NDKMIDlet.mainThread.isAlive());
		assertTrue(a.isFinishing());
	}

	/** The touch reaches the native side in the frame after it is given. */
	private static void assertTouch(String call, Runnable touch) {
		// Marks the log and the frame count so only calls after this touch are checked.
		int mark = NativeLog.calls().size(), frames = NativeLog.frames;
		touch.run();
		// Two more frames ensure the frame after the touch has run.
		AppRun.runUntil(() -> NativeLog.frames > frames + 1, 2000);
		for (String c : NativeLog.since(mark)) {
			if (c.startsWith(call + " frame ")) {
				// " frame " is 7 characters and the frame number follows it; with frames at 10,
				// the call must be logged by frame 11.
				assertTrue(c + " after frame " + frames, Integer.parseInt(c.substring(call.length() + 7)) <= frames + 1);
				return;
			}
		}
		throw new AssertionError(call + " not in " + NativeLog.since(mark));
	}

	/**
	 * Finds a dialog button by its label; it fails the test when no button has that label.
	 */
	private static Button button(String label) {
		for (Button b : AppRun.buttons()) {
			if (label.equals(b.getText().toString())) {
				return b;
			}
		}
		throw new AssertionError("no button " + label);
	}

	@Test
	public void mainActivityCopiesItsFilesShowsItsGLViewAndTakesInput() {
		// NDKMain.ready is static, so it is cleared to start from a not-ready state.
		NDKMain.ready = false;
		Activity a = AppRun.startMain();
		// Start copies the essential-file list into the files directory.
		assertTrue(new File(a.getFilesDir(), GlobalVar.ESSENTIAL_FILE_LIST).exists());
		((MainActivity) a).copyPackageFileTo("none.mp3", a.getFilesDir().getPath()); // found nowhere: no copy
		assertFalse(new File(a.getFilesDir(), "none.mp3").exists());
		ViewGroup content = a.findViewById(android.R.id.content);
		// The GL view is the content's first child.
		assertSame(MainActivity.mGameGLSurfaceView, content.getChildAt(0));
		assertTrue(MainActivity.mGameGLSurfaceView.isShown());
		// The first native call is gmaincreate with the view's size.
		assertEquals("GameGLRender.gmaincreate(320,470)", NativeLog.calls().get(0));
		assertTrue("frames reach gmainloop", NativeLog.frames > 0);
		// no title bar: the view has the size the native side is told, so touches keep their place
		assertEquals(320, MainActivity.mGameGLSurfaceView.getWidth());
		assertEquals(470, MainActivity.mGameGLSurfaceView.getHeight());
		int mark = NativeLog.calls().size();
		// A touch gives press then release at 12,34.
		AppRun.play(a, "touch 12,34");
		AppRun.play(a, "key 5");
		List<String> calls = NativeLog.since(mark);
		assertTrue(calls.toString(), calls.get(0).startsWith("WndTouchEventProc(12,34,0)")
				&& calls.get(1).startsWith("WndTouchEventProc(12,34,1)"));
		// Key 5 arrives as code 12, pressed then released.
		assertEquals(List.of("WndKeyEventProc(12,0)", "WndKeyEventProc(12,1)"), calls.subList(2, 4));
	}

	/** The non-GL view of MainActivity: its loop runs again when the app returns from the background. */
	@Test
	public void surfaceViewLoopRunsAgainWhenItsSurfaceComesBack() {
		// A GameSurfaceView of 320 by 470 on a plain activity.
		GameSurfaceView v = new GameSurfaceView(Robolectric.buildActivity(Activity.class).setup().get(), 320, 470);
		v.surfaceCreated(v.getHolder());
		v.surfaceDestroyed(v.getHolder());
		// Destroying and recreating the surface is what happens when the app goes to the
		// background and comes back.
		v.surfaceCreated(v.getHolder());
		int frames = NativeLog.frames;
		assertTrue("frames reach gmainloop", AppRun.runUntil(() -> NativeLog.frames > frames + 2, 3000));
		// Destroyed at the end so its loop stops.
		v.surfaceDestroyed(v.getHolder());
	}

	/** A game on GameActivity, paused and resumed while its MIDlet is still being made. */
	@Test
	public void gameActivityResumedAgainMakesOneMidletAndHearsTheScreenOnce() {
		// Paused and resumed twice while createMIDlet is blocked on the made latch.
		Game g = Robolectric.buildActivity(Game.class).setup().pause().resume().pause().resume().get();
		// Releases createMIDlet.
		g.made.countDown();
		AppRun.runUntil(() -> g.started.get() > 0, 2000);
		// Allows 100 ms more for any second creation or start to appear.
		AppRun.runFor(100);
		assertEquals("MIDlets made", 1, g.created.get());
		assertEquals("MIDlet starts", 1, g.started.get());
		// One screen-off count shows that only one receiver is registered, despite two resumes.
		g.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("screen-off handled", 1, g.screenOff.get());
	}

	public static class Game extends GameActivity {
		/**
		 * Holds createMIDlet until the test counts it down.
		 */
		final CountDownLatch made = new CountDownLatch(1);
		final AtomicInteger created = new AtomicInteger(), started = new AtomicInteger(), screenOff = new AtomicInteger();

		@Override
		protected MIDlet createMIDlet() {
			created.incrementAndGet();
			try {
				// An interrupt is ignored and the MIDlet is made anyway.
				made.await();
			} catch (InterruptedException e) {
			}
			return new MIDlet() {
				protected void startApp() { started.incrementAndGet(); }
				protected void pauseApp() {}
				protected void destroyApp(boolean unconditional) {}
			};
		}

		/**
		 * Counts only changes to inactive.
		 */
		protected void activeStateChanged(boolean state) { if (!state) screenOff.incrementAndGet(); }
		/**
		 * The remaining hooks do nothing or return defaults.
		 */
		protected boolean onKeyVolumeUp() { return false; }
		protected boolean onKeyVolumeDown() { return false; }
		protected boolean onKeyMenuDown() { return false; }
		protected boolean onKeyBackDown() { return false; }
		protected Class getLayoutClass() { return null; }
		public int getRoleX() { return 0; }
		public int getRoleY() { return 0; }
		public int playSoundEffect(int resId) { return 0; }
		public void createSoundEffect(int resId) {}
		public void startAPNS() {}
		public void stopAPNS() {}
		public byte[] findResource(String resourceName) { return null; }
		public boolean isServiceRunning(String serviceName) { return false; }
	}
}
