package javax.microedition.lcdui.game;

import javax.microedition.lcdui.Canvas;

public abstract class GameCanvas extends Canvas {
	protected GameCanvas(boolean suppressKeyEvents) {
	}
}
