package javax.microedition.lcdui;

import javax.microedition.midlet.MIDlet;

public class Display {
	public interface TextInputListener {
		void onTextInputEnd(String result);
	}

	public static Display getDisplay(MIDlet m) {
		return null;
	}

	public Displayable getCurrent() {
		return null;
	}

	public void setCurrent(Displayable d) {
	}

	public void show() {
	}

	public void getInput2(int editType, String text, TextInputListener l, int textColor, int bgColor, int textSize, int x, int y, int w, int h) {
	}

	public void setText(String text) {
	}

	public void stopInput() {
	}

	public void resetEditPosition(int x, int y, int w, int h) {
	}
}
