/*
 * The app's start under Robolectric, in place of a device (README: "Start"). Not a test: its name
 * does not end in Test, so `mvn test` skips it. It starts the launcher activity (MainActivity with
 * -Dapp.start=main) with the stand-ins of this folder, keeps the main looper running as Android
 * would, lets the app run by itself, then plays the steps of -Dapp.args (separated by ';'):
 *   touch X,Y | down X,Y | move X,Y | up X,Y | multitouch X1,Y1 X2,Y2 | key NAME (back, menu, 5, ...)
 *   | button N (the Nth button of the dialog shown) | wait MS
 * After the start and after each step it prints what a user would see and what the native
 * stand-in received (NativeLog).
 */
package com.tordetix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.tordetix.android.Platform;
import com.tordetix.mango.LauncherActivity;
import com.tordetix.mango.MainActivity;
import com.tordetix.mango.ndk.NDKMIDlet;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

@RunWith(MidpTestRunner.class)
public class AppRun {
	/** How long the start may take: the logo plays for its minimum frames first. */
	public static final long START_MS = 60000;
	private static ReportServer server;

	@Test
	public void run() throws Exception {
		boolean main = "main".equals(System.getProperty("app.start"));
		Activity activity = main ? startMain() : launch();
		int mark = report("start", activity, 0);
		if (!main) {
			waitForCanvas();
			mark = report("the logo has closed, the game runs", activity, mark);
		}
		for (String step : System.getProperty("app.args", "").split(";")) {
			if (step.trim().length() > 0) {
				play(activity, step.trim());
				mark = report(step.trim(), activity, mark);
			}
		}
		stop();
	}

	/** Starts the launcher activity and runs it until the logo has closed and the game canvas shows. */
	public static Activity startLauncher() throws IOException {
		Activity activity = launch();
		waitForCanvas();
		return activity;
	}

	/** Starts the report server's stand-in and the launcher activity, which shows the logo. */
	public static Activity launch() throws IOException {
		NativeLog.clear();
		server = ReportServer.start();
		Activity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		runFor(100);
		return activity;
	}

	public static void waitForCanvas() {
		runUntil(() -> NDKMIDlet.canvas != null && NDKMIDlet.canvas.isShown() && NativeLog.frames > 0, START_MS);
	}

	public static Activity startMain() {
		NativeLog.clear();
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		runFor(300);
		return activity;
	}

	/** Ends the game loop and the report server so that nothing of the run outlives it. */
	public static void stop() {
		NDKMIDlet.running = false;
		runFor(200);
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** Runs the main looper, its clock keeping pace with the time, until done or timeout. */
	public static boolean runUntil(BooleanSupplier done, long timeoutMs) {
		long start = System.currentTimeMillis(), last = start;
		while (!done.getAsBoolean()) {
			long now = System.currentTimeMillis();
			if (now - start > timeoutMs) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - last)));
			last = now;
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return true;
	}

	public static void runFor(long ms) {
		long end = System.currentTimeMillis() + ms;
		runUntil(() -> System.currentTimeMillis() >= end, ms + 1000);
	}

	/** Plays one step, then lets the app draw a few frames. */
	public static void play(Activity activity, String step) {
		String[] w = step.split("\\s+");
		switch (w[0]) {
		case "touch":
			touch(activity, MotionEvent.ACTION_DOWN, w[1]);
			touch(activity, MotionEvent.ACTION_UP, w[1]);
			break;
		case "down":
			touch(activity, MotionEvent.ACTION_DOWN, w[1]);
			break;
		case "move":
			touch(activity, MotionEvent.ACTION_MOVE, w[1]);
			break;
		case "up":
			touch(activity, MotionEvent.ACTION_UP, w[1]);
			break;
		case "multitouch":
			touch(activity, MotionEvent.ACTION_DOWN, w[1]);
			touch(activity, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), w[1], w[2]);
			touch(activity, MotionEvent.ACTION_MOVE, w[1], w[2]);
			touch(activity, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), w[1], w[2]);
			touch(activity, MotionEvent.ACTION_UP, w[1]);
			break;
		case "key":
			int code = KeyEvent.keyCodeFromString("KEYCODE_" + w[1].toUpperCase());
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
			break;
		case "button":
			buttons().get(Integer.parseInt(w[1])).performClick();
			break;
		case "wait":
			runFor(Long.parseLong(w[1]));
			return;
		default:
			throw new IllegalArgumentException("unknown step: " + step);
		}
		int frames = NativeLog.frames;
		runUntil(() -> NativeLog.frames >= frames + 2, 300);
	}

	/** A touch of one pointer per "x,y" given, the pointer ids 0, 1, ... */
	public static void touch(Activity activity, int action, String... points) {
		int n = points.length;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			String[] xy = points[i].split(",");
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = Float.parseFloat(xy[0]);
			coords[i].y = Float.parseFloat(xy[1]);
		}
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		activity.dispatchTouchEvent(e);
		e.recycle();
	}

	/** The dialog shown, if any. */
	public static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** The buttons of the dialog shown, left to right. */
	public static List<Button> buttons() {
		List<View> views = new ArrayList<View>();
		leaves(dialog().getWindow().getDecorView(), views);
		List<Button> buttons = new ArrayList<Button>();
		for (View v : views) {
			if (v instanceof Button) {
				buttons.add((Button) v);
			}
		}
		return buttons;
	}

	/** What the user sees: the shown views of the activity, and the dialog over them. */
	public static String screen(Activity activity) {
		StringBuilder sb = new StringBuilder("screen:");
		if (Platform.curDisplay != null) {
			sb.append(" (current ").append(Platform.curDisplay.getClass().getSimpleName()).append(')');
		}
		List<View> views = new ArrayList<View>();
		leaves(activity.getWindow().getDecorView().findViewById(android.R.id.content), views);
		for (View v : views) {
			sb.append(' ').append(name(v)).append(' ').append(v.getWidth()).append('x').append(v.getHeight());
			if (v instanceof TextView) {
				sb.append(" \"").append(((TextView) v).getText()).append('"');
			}
		}
		if (activity.isFinishing()) {
			sb.append("\nactivity finishing");
		}
		Dialog d = dialog();
		if (d != null) {
			sb.append("\ndialog:");
			views.clear();
			leaves(d.getWindow().getDecorView(), views);
			int b = 0;
			for (View v : views) {
				if (v instanceof Button) {
					sb.append(" [").append(b++).append(' ').append(((Button) v).getText()).append(']');
				} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
					sb.append(" \"").append(((TextView) v).getText()).append('"');
				}
			}
		}
		return sb.toString();
	}

	private static String name(View v) {
		Class<?> c = v.getClass();
		while (c.getSimpleName().length() == 0) {
			c = c.getSuperclass();
		}
		return c.getSimpleName();
	}

	/** The shown views without children under v, in drawing order. */
	private static void leaves(View v, List<View> out) {
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				leaves(((ViewGroup) v).getChildAt(i), out);
			}
		} else {
			out.add(v);
		}
	}

	/** Prints the step, the screen and the native calls since mark; returns the new mark. */
	private static int report(String step, Activity activity, int mark) {
		List<String> calls = NativeLog.since(mark);
		System.out.println("> " + step);
		System.out.println(screen(activity));
		for (String call : calls) {
			System.out.println("native: " + call);
		}
		System.out.println("native frames: " + NativeLog.frames);
		return mark + calls.size();
	}
}
