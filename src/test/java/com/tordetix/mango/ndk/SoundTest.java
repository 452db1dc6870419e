/*
 * Calls SoundPlayerCallBack and SoundPoolCallBack as the native core would, after a real launcher
 * start, and checks the results on Robolectric's MediaPlayer and SoundPool shadows. Preparing and
 * playing are finished by idling the main looper, so the tests call idle before they look. Stops
 * and closes run on threads of their own, so those checks poll or sleep. The lifecycle test
 * follows activity, screen and call events into player states and the GL view's paused flag, and
 * it ends the process through ExitTrap.
 */
package com.tordetix.mango.ndk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.tordetix.android.media.SoundPlayer;
import com.tordetix.mango.LauncherActivity;
import com.tordetix.mango.SoundPlayerCallBack;
import com.tordetix.mango.SoundPoolCallBack;
import com.tordetix.stubs.MidpTestRunner;
import com.tordetix.stubs.NativeLog;
import com.tordetix.testing.ExitTrap;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/** The native core's sound calls, made once the launcher activity has started the app. */
@RunWith(MidpTestRunner.class)
public class SoundTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private ActivityController<LauncherActivity> launcher;

	@Before
	public void start() {
		ExitTrap.install(); // the app exits on a background fault and on destroy
		// Every source reports a 600000 ms duration and no preparation delay, so SoundGetDuration
		// can be checked exactly and preparing completes on the next idle.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(600000, 0));
		// The controller is kept so that the lifecycle test can pause, resume and destroy this
		// same launcher.
		launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
	}

	@After
	public void stop() {
		ExitTrap.remove();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads the state of the player's current MediaPlayer. A stop replaces that object, so a
	 * caller that needs the old player's state keeps its own reference.
	 */
	private static State state(SoundPlayer p) {
		return shadowOf(p.mediaPlayer).getState();
	}

	/** Whether the MIDlet's canvas has its GL view paused (the GL stand-in's flag). */
	private static boolean glPaused() throws Exception {
		// Reaches Canvas's private view field, and its shadow's private paused flag, by
		// reflection. Renaming either one breaks this helper.
		Field view = javax.microedition.lcdui.Canvas.class.getDeclaredField("view");
		view.setAccessible(true);
		Object shadow = org.robolectric.shadow.api.Shadow.extract(view.get(NDKMIDlet.canvas));
		Field paused = shadow.getClass().getDeclaredField("paused");
		paused.setAccessible(true);
		return (Boolean) paused.get(shadow);
	}

	private static byte[] packaged(String name) throws Exception {
		return SoundTest.class.getResourceAsStream("/" + name).readAllBytes();
	}

	@Test
	public void musicPlaysFromThePackagedCopy() throws Exception {
		// createSoundPlayer copies the packaged file into the files folder before it returns.
		SoundPlayer p = SoundPlayerCallBack.createSoundPlayer("beep.mp3");
		File copy = new File(app.getFilesDir(), "beep.mp3");
		assertArrayEquals(packaged("beep.mp3"), Files.readAllBytes(copy.toPath()));

		assertTrue(SoundPlayerCallBack.SoundPlay(p, 100, true, 0, 0));
		idle(); // the player is prepared on the main looper
		assertTrue(SoundPlayerCallBack.SoundIsPlaying(p));
		assertTrue(SoundPlayerCallBack.SoundIsLooping(p));
		assertEquals(600000, SoundPlayerCallBack.SoundGetDuration(p));
		assertEquals(1f, shadowOf(p.mediaPlayer).getLeftVolume(), 0f);
		SoundPlayerCallBack.SoundSetVolume(p, 50, 0, 0, 0);
		// Volume 50 is checked against a range from 0.45 to 0.6, not against exactly 0.5.
		float half = shadowOf(p.mediaPlayer).getLeftVolume();
		assertTrue(half > 0.45f && half < 0.6f);
		p.setVolume(100, 1000, 0); // far from the role: silent
		assertEquals(0f, shadowOf(p.mediaPlayer).getLeftVolume(), 0f);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// With the music stream at its maximum, SoundGetVolume reports 100.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		assertEquals(100, SoundPlayerCallBack.SoundGetVolume(p));

		SoundPlayerCallBack.SoundSeekTo(p, 1234);
		idle();
		assertEquals(1234, SoundPlayerCallBack.SoundGetCurrentPosition(p));
		assertTrue(SoundPlayerCallBack.SoundPause(p));
		assertEquals(State.PAUSED, state(p));
		assertFalse(SoundPlayerCallBack.SoundIsPlaying(p));
		assertTrue(SoundPlayerCallBack.SoundResume(p)); // a looping sound goes on where it was
		assertEquals(State.STARTED, state(p));
		assertEquals(1234, SoundPlayerCallBack.SoundGetCurrentPosition(p));

		Object playing = p.mediaPlayer;
		assertTrue(SoundPlayerCallBack.SoundStop(p)); // stops on a thread of its own
		// Waits up to 100 × 20 ms, or 2 s, for the stop's thread to swap in a new MediaPlayer. The
		// old one must end in END.
		for (int i = 0; i < 100 && p.mediaPlayer == playing; i++) Thread.sleep(20);
		assertEquals(State.END, shadowOf((android.media.MediaPlayer) playing).getState());
		assertFalse(SoundPlayerCallBack.SoundIsPlaying(p));

		assertTrue(SoundPlayerCallBack.SoundPlaySync(p, 100, false, 0, 0));
		idle();
		assertTrue(SoundPlayerCallBack.SoundIsPlaying(p));
		assertFalse(SoundPlayerCallBack.SoundIsLooping(p));
		SoundPlayerCallBack.SoundStopAll();
		assertFalse(SoundPlayerCallBack.SoundIsPlaying(p));
		SoundPlayerCallBack.SoundClose(p);
		// Closing puts the player in END and drops it from playerMrg.
		assertEquals(State.END, state(p));
		assertFalse(SoundPlayer.playerMrg.contains(p));

		// createSoundPlayer2 plays a file that is already in the files folder
		SoundPlayer q = SoundPlayerCallBack.createSoundPlayer2("beep.mp3");
		assertTrue(SoundPlayerCallBack.SoundPlay(q, 100, false, 0, 0));
		idle();
		assertTrue(SoundPlayerCallBack.SoundIsPlaying(q));
		SoundPlayerCallBack.SoundClose(q);

		// a sound found nowhere gives no player and leaves no empty copy behind
		assertNull(SoundPlayerCallBack.createSoundPlayer("none.mp3"));
		assertNull(SoundPlayerCallBack.createSoundPlayer2("none.mp3"));
		assertFalse(new File(app.getFilesDir(), "none.mp3").exists());
	}

	@Test
	public void playOrCloseRightAfterAStopIsNotUndoneByIt() throws Exception {
		SoundPlayer p = SoundPlayerCallBack.createSoundPlayer("beep.mp3");
		SoundPlayerCallBack.SoundPlay(p, 100, false, 0, 0);
		idle();
		assertTrue(SoundPlayerCallBack.SoundStop(p));
		// This play is issued while the stop's thread may still be pending. After 200 ms the
		// player must still be STARTED, and a close issued after a stop must still reach END.
		assertTrue(SoundPlayerCallBack.SoundPlay(p, 100, false, 0, 0));
		idle();
		Thread.sleep(200); // time for the stop's own thread
		assertEquals(State.STARTED, state(p));
		assertTrue(SoundPlayerCallBack.SoundStop(p));
		SoundPlayerCallBack.SoundClose(p);
		Thread.sleep(200);
		assertEquals(State.END, state(p));
	}

	@Test
	public void soundEffectsPlayUntilUnloaded() throws Exception {
		// The pool is a private static, read by reflection so that its shadow can report which
		// paths were played.
		Field f = SoundPoolCallBack.class.getDeclaredField("soundPool");
		f.setAccessible(true);
		SoundPool pool = (SoundPool) f.get(null);
		String path = new File(app.getFilesDir(), "beep.mp3").getPath();

		SoundPoolCallBack.createSoundEffect("beep.mp3");
		idle();
		assertArrayEquals(packaged("beep.mp3"), Files.readAllBytes(new File(path).toPath()));
		// playSoundEffect returns 1 for a loaded effect, and the play itself lands on the next
		// idle.
		assertEquals(1, SoundPoolCallBack.playSoundEffect("beep.mp3"));
		idle();
		assertTrue(shadowOf(pool).wasPathPlayed(path));

		shadowOf(pool).clearPlayed();
		// After the unload, a play records nothing until createSoundEffect loads the sound again.
		assertTrue(SoundPoolCallBack.unLoadSoundEffect("beep.mp3"));
		SoundPoolCallBack.playSoundEffect("beep.mp3");
		idle();
		assertFalse(shadowOf(pool).wasPathPlayed(path));
		SoundPoolCallBack.createSoundEffect("beep.mp3"); // loads it again
		SoundPoolCallBack.playSoundEffect("beep.mp3");
		idle();
		assertTrue(shadowOf(pool).wasPathPlayed(path));

		// an unload and a load queued together, as from the game's thread, load it again
		Thread game = new Thread(() -> {
			SoundPoolCallBack.unLoadSoundEffect("beep.mp3");
			SoundPoolCallBack.createSoundEffect("beep.mp3");
		});
		game.start();
		game.join();
		idle();
		shadowOf(pool).clearPlayed();
		SoundPoolCallBack.playSoundEffect("beep.mp3");
		idle();
		assertTrue(shadowOf(pool).wasPathPlayed(path));
	}

	@Test
	public void lifecyclePausesAndResumesAndDestroyTearsDown() throws Exception {
		SoundPlayer p = SoundPlayerCallBack.createSoundPlayer("beep.mp3");
		SoundPlayerCallBack.SoundPlay(p, 100, true, 0, 0);
		idle();
		assertEquals(State.STARTED, state(p));

		assertFalse(glPaused());
		launcher.pause(); // pauses the MIDlet, whose canvas pauses its GL view
		assertEquals(State.PAUSED, state(p));
		assertTrue(glPaused());
		launcher.resume().windowFocusChanged(true); // sounds come back with the window's focus
		assertEquals(State.STARTED, state(p));
		assertFalse(glPaused());

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		// Screen-off pauses the player once the main looper runs the broadcast. The restart is
		// checked only after a focus change.
		assertEquals(State.PAUSED, state(p));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		launcher.windowFocusChanged(false).windowFocusChanged(true);
		assertEquals(State.STARTED, state(p));

		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing call pauses the player. Going idle, plus a focus change, starts it again.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		idle();
		assertEquals(State.PAUSED, state(p));
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		idle();
		launcher.windowFocusChanged(false).windowFocusChanged(true);
		assertEquals(State.STARTED, state(p));

		// Marks the log size so that only calls made during the teardown are searched.
		int from = NativeLog.calls().size();
		try {
			launcher.pause().stop().destroy();
			fail("postDestroy ends the process");
		} catch (RuntimeException e) {
			Throwable t = e;
			while (!(t instanceof SecurityException) && t.getCause() != null) t = t.getCause();
			assertEquals("System.exit(0)", t.getMessage());
		}
		assertTrue(NativeLog.since(from).contains("gmaindestroy()"));
		assertFalse(NDKMIDlet.running);
	}
}
