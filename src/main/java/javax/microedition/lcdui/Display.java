package javax.microedition.lcdui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordetix.android.Platform;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.midlet.MIDlet;

/**
 * The screen of one MIDlet, on its activity (MIDlet.DEFAULT_ACTIVITY). Every change to the views
 * runs on the UI thread through Platform.invoke, so any thread may call these methods.
 */
public class Display {
	public interface TextInputListener {
		void onTextInputEnd(String result);
	}

	/**
	 * One Display per MIDlet, made on the first request; entries are never removed.
	 */
	private static final Map<MIDlet, Display> displays = new HashMap<MIDlet, Display>();

	/**
	 * Written on the caller's thread and read in show's runnable on the UI thread.
	 */
	private Displayable current;

	/** The open text editor and its listener; touched on the UI thread only. */
	private EditText editor;
	private TextInputListener inputListener;

	public static Display getDisplay(MIDlet m) {
		synchronized (displays) {
			Display display = displays.get(m);
			if (display == null) {
				display = new Display();
				displays.put(m, display);
			}
			return display;
		}
	}

	public Displayable getCurrent() {
		return current;
	}

	/**
	 * An Alert opens as a dialog over the current screen, which stays current. Anything else
	 * becomes current, and is shown at once unless Platform.autoShowDisplay is false; then show()
	 * shows it.
	 */
	public void setCurrent(Displayable d) {
		if (d instanceof Alert) {
			showAlert((Alert) d);
			return;
		}
		// Set before show, so the runnable posted there sees this displayable.
		current = d;
		Platform.setCurrentDisplay(d);
		if (Platform.autoShowDisplay) {
			show();
		}
	}

	/**
	 * Puts the current canvas's view on the activity.
	 */
	public void show() {
		Platform.invoke(new Runnable() {
			public void run() {
				// Only a Canvas has a view, so a Form made current leaves the previous view on
				// screen.
				if (!(current instanceof Canvas)) {
					return;
				}
				Canvas canvas = (Canvas) current;
				Activity activity = MIDlet.DEFAULT_ACTIVITY;
				int fullScreen = WindowManager.LayoutParams.FLAG_FULLSCREEN;
				// The mask limits setFlags to FLAG_FULLSCREEN, so the window's other flags stay as
				// they are.
				activity.getWindow().setFlags(canvas.fullScreenMode ? fullScreen : 0, fullScreen);
				View view = canvas.view;
				// A view that already has a parent cannot be added again, so a canvas shown again
				// keeps its place.
				if (view.getParent() == null) {
					activity.setContentView(view);
				}
				view.requestFocus();
			}
		});
	}

	/**
	 * A dialog with the alert's title and text and one button per command. A button closes the
	 * dialog and then calls the alert's listener with its command.
	 */
	private void showAlert(final Alert alert) {
		Platform.invoke(new Runnable() {
			public void run() {
				Activity activity = MIDlet.DEFAULT_ACTIVITY;
				LinearLayout buttons = new LinearLayout(activity);
				// Not cancelable, so Back does not close it; an alert without commands gets no
				// buttons.
				final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(alert.title)
						.setMessage(alert.text).setView(buttons).setCancelable(false).create();
				for (int i = 0; i < alert.commands.size(); i++) {
					final Command cmd = alert.commands.elementAt(i);
					Button button = new Button(activity);
					button.setText(cmd.getLabel());
					button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Dismissed first, so the listener may show another alert without this
							// one still under it.
							dialog.dismiss();
							if (alert.commandListener != null) {
								alert.commandListener.commandAction(cmd, alert);
							}
						}
					});
					// Width 0 with weight 1 splits the row equally among the buttons.
					buttons.addView(button, new LinearLayout.LayoutParams(0,
							ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
				}
				dialog.show();
			}
		});
	}

	/**
	 * Opens a text editor over the screen at x, y, w, h. editType bit 2 makes it multi-line; a
	 * textSize of 0 keeps the default size. The input ends with l.onTextInputEnd(text) when the
	 * user presses the IME's Done, when the editor loses focus or on stopInput.
	 */
	public void getInput2(final int editType, final String text, final TextInputListener l,
			final int textColor, final int bgColor, final int textSize, final int x, final int y,
			final int w, final int h) {
		Platform.invoke(new Runnable() {
			public void run() {
				// An editor that is still open is ended first, and its listener gets its text
				// before the new editor opens.
				endInput();
				Activity activity = MIDlet.DEFAULT_ACTIVITY;
				EditText edit = new EditText(activity);
				// Bit value 2 set means multi-line: editType 3 gives a multi-line editor, 1 a
				// single-line one.
				edit.setSingleLine((editType & 2) == 0);
				// NO_EXTRACT_UI keeps the editor in place instead of the IME's full-screen editor.
				edit.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
				edit.setText(text);
				edit.setTextColor(textColor);
				edit.setBackgroundColor(bgColor);
				if (textSize > 0) {
					// The size is in pixels, so the user's font scale does not change it.
					edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				}
				edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							endInput();
							return true;
						}
						return false;
					}
				});
				edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						if (!hasFocus) {
							endInput();
						}
					}
				});
				// Set before addContentView and requestFocus, so any focus loss from here on ends
				// this editor.
				editor = edit;
				inputListener = l;
				activity.addContentView(edit, editorParams(x, y, w, h));
				edit.requestFocus();
				// The cursor starts at the end of the given text.
				edit.setSelection(edit.length());
				InputMethodManager imm = (InputMethodManager) activity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(edit, 0);
			}
		});
	}

	private static FrameLayout.LayoutParams editorParams(int x, int y, int w, int h) {
		// Top-left gravity with margins places the editor at x, y in the activity's content frame.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h, Gravity.LEFT | Gravity.TOP);
		params.leftMargin = x;
		params.topMargin = y;
		return params;
	}

	/**
	 * On the UI thread: closes the open editor, if any, and reports its text.
	 */
	private void endInput() {
		EditText edit = editor;
		TextInputListener l = inputListener;
		// With nothing open, a second Done or a later focus loss does nothing.
		if (edit == null) {
			return;
		}
		// Cleared first: removing the focused editor below calls its focus listener again.
		editor = null;
		inputListener = null;
		InputMethodManager imm = (InputMethodManager) edit.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
		((ViewGroup) edit.getParent()).removeView(edit);
		// Reported last, once the editor is gone, so the listener may start a new input.
		l.onTextInputEnd(edit.getText().toString());
	}

	/**
	 * Replaces the open editor's text.
	 */
	public void setText(final String text) {
		Platform.invoke(new Runnable() {
			public void run() {
				if (editor != null) {
					editor.setText(text);
					// Keeps the cursor at the end of the new text.
					editor.setSelection(editor.length());
				}
			}
		});
	}

	/**
	 * Ends the input as if the user had finished it.
	 */
	public void stopInput() {
		Platform.invoke(new Runnable() {
			public void run() {
				endInput();
			}
		});
	}

	/**
	 * Moves the open editor.
	 */
	public void resetEditPosition(final int x, final int y, final int w, final int h) {
		Platform.invoke(new Runnable() {
			public void run() {
				if (editor != null) {
					editor.setLayoutParams(editorParams(x, y, w, h));
				}
			}
		});
	}
}
