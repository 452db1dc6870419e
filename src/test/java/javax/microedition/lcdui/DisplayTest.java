/*
 * Builds the game's screen by hand on a plain Robolectric activity: Platform statics, an NDKMIDlet
 * display and an NDKCanvas. The tests then check a system dialog, the text editor, repaint
 * servicing and a form's back command against the calls the native log records. setUp assigns
 * these statics before any display call.
 */
package javax.microedition.lcdui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.tordetix.android.Platform;
import com.tordetix.mango.EditTextAttr;
import com.tordetix.mango.EditTextProcess;
import com.tordetix.mango.MessageBoxProcess;
import com.tordetix.mango.ndk.NDKCanvas;
import com.tordetix.mango.ndk.NDKMIDlet;
import com.tordetix.stubs.MidpTestRunner;
import com.tordetix.stubs.NativeLog;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(MidpTestRunner.class)
public class DisplayTest {
	private Activity activity;
	private Display display;
	private NDKCanvas canvas;

	/** The game's screen as NDKApplication and NDKMIDlet set it up: the canvas shown after the logo. */
	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Platform.mainActivity = activity;
		Platform.handler = new Handler(Looper.getMainLooper());
		Platform.eventThread = Thread.currentThread();
		// With autoShowDisplay off, setCurrent leaves the canvas unshown. The canvas is shown
		// after display.show once the main looper is idled.
		Platform.autoShowDisplay = false;
		MIDlet.DEFAULT_ACTIVITY = activity;
		Canvas.openglMode = true;
		display = Display.getDisplay(new NDKMIDlet());
		NDKMIDlet.display = display;
		canvas = new NDKCanvas();
		display.setCurrent(canvas);
		assertFalse(canvas.isShown());
		display.show();
		// Drops the calls logged during setup, so each test's log checks see only its own.
		NativeLog.clear();
		// Robolectric's clock stands still, so NDKCanvas's pacing sleep would never end.
		NDKCanvas.MILLIS_PRE_UPDATE = 0L;
	}

	@After
	public void tearDown() {
		// Puts back the 40 ms pacing, since MILLIS_PRE_UPDATE is static and shared with other
		// tests.
		NDKCanvas.MILLIS_PRE_UPDATE = 40L;
	}

	/**
	 * Depth-first search for the first view of the given type. A non-null text is compared through
	 * a Button cast, so callers pass null for other types.
	 */
	private static <T extends View> T find(View v, Class<T> type, String text) {
		if (type.isInstance(v) && (text == null || text.equals(((Button) v).getText().toString()))) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void alertButtonClosesDialogThenReachesListener() {
		MessageBoxProcess.showSystemConfirm("标题", "内容", new String[] {"是", "否"});
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("标题", shadowOf(dialog).getTitle().toString());
		assertEquals("内容", shadowOf(dialog).getMessage().toString());
		// Clicking the second label closes the dialog first, then reports index 1 to the native
		// side, and the canvas stays current.
		find(dialog.getWindow().getDecorView(), Button.class, "否").performClick();
		assertFalse(dialog.isShowing());
		assertTrue(NativeLog.calls().contains("showSystemConfirmNotify(1)"));
		assertFalse(NativeLog.calls().contains("showSystemConfirmNotify(0)"));
		assertSame(canvas, display.getCurrent());
	}

	@Test
	public void editorTextComesBackThroughEditTextProcessCutToMaxLength() {
		EditTextAttr attr = EditTextProcess.createOneEditText(false);
		EditTextProcess.setText(attr, "ab");
		// Max length 5 cuts the later input abcdefgh to abcde. The bound's x and y become the
		// field's left and top margins.
		EditTextProcess.setMaxLength(attr, 5);
		EditTextProcess.setBound(attr, 10, 20, 200, 40);
		EditTextProcess.requestFocus(attr);
		EditText edit = find(activity.getWindow().getDecorView(), EditText.class, null);
		assertEquals("ab", edit.getText().toString());
		assertEquals(10, ((FrameLayout.LayoutParams) edit.getLayoutParams()).leftMargin);
		assertEquals(20, ((FrameLayout.LayoutParams) edit.getLayoutParams()).topMargin);
		edit.setText("abcdefgh");
		// The done action hands the text back to attr, hides the input method, detaches the field
		// and logs txtfieldFinishInput.
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("abcde", attr.text);
		assertFalse(attr.imeShow);
		assertNull(edit.getParent());
		assertTrue(NativeLog.calls().contains("txtfieldFinishInput()"));
	}

	/** The GL thread is the stand-in of stubs/; NDKMIDlet.pauseApp and startApp pause and resume it. */
	@Test
	public void serviceRepaintsReturnsOnceAFrameIsDrawn() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(canvas.isShown());
		// Waits up to 200 × 10 ms, or 2 s, for the GL thread to finish a first frame.
		for (int i = 0; i < 200 && !canvas.glPaintOver; i++) {
			Thread.sleep(10);
		}
		assertTrue(canvas.glPaintOver);
		canvas.onPause();
		Thread loop = new Thread(new Runnable() {
			public void run() {
				canvas.repaint();
				canvas.serviceRepaints();
			}
		});
		loop.start();
		// While the canvas is paused, serviceRepaints must still be blocked after 300 ms. Resuming
		// lets a frame be drawn, and the call returns within 2 s.
		loop.join(300);
		assertTrue(loop.isAlive());
		canvas.onResume();
		loop.join(2000);
		assertFalse(loop.isAlive());
		assertTrue(NativeLog.calls().contains("gmaininitgl()"));
	}

	@Test
	public void formBackCommandFiresOnBack() {
		Form form = new Form();
		// In MIDP, type 4 is OK and type 2 is BACK, so onBack must pick the BACK command.
		Command ok = new Command("确定", 4, 0);
		Command back = new Command("返回游戏", 2, 0);
		form.addCommand(ok);
		form.addCommand(back);
		final Command[] fired = new Command[1];
		form.setCommandListener(new CommandListener() {
			public void commandAction(Command c, Displayable d) {
				fired[0] = c;
			}
		});
		display.setCurrent(form);
		((Form) display.getCurrent()).onBack(); // as NDKApplication.onKeyBackDown does
		assertSame(back, fired[0]);
	}
}
