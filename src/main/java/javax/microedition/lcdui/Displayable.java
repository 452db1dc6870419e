package javax.microedition.lcdui;

import java.util.Vector;

/**
 * What a Display can make current: a Canvas, a Form or an Alert, with its commands.
 */
public abstract class Displayable {
	/**
	 * Kept in addCommand order, duplicates included; Alert buttons and Form.onBack follow this
	 * order.
	 */
	protected Vector<Command> commands = new Vector<Command>();
	protected CommandListener commandListener;

	public void addCommand(Command cmd) {
		commands.addElement(cmd);
	}

	public void setCommandListener(CommandListener l) {
		commandListener = l;
	}

	/**
	 * Only a Canvas has a view of its own here, so only a Canvas can be shown.
	 */
	public boolean isShown() {
		return false;
	}
}
