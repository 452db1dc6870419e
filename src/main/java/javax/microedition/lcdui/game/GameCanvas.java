package javax.microedition.lcdui.game;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas for games; key events reach keyPressed and keyReleased either way.
 */
public abstract class GameCanvas extends Canvas {
	/**
	 * Canvas() builds the view, so openglMode must be set before a GameCanvas is made.
	 */
	protected GameCanvas(boolean suppressKeyEvents) {
		super();
	}
}
