package javax.microedition.lcdui;

import java.util.Vector;

public class Form extends Displayable {
	public Vector<Command> getCommands() {
		return commands;
	}

	public CommandListener getCommandListener() {
		return commandListener;
	}

	/**
	 * The Back key: fires the first command whose label starts or ends with 返回, as
	 * GameActivity.onKeyDown does; without one, nothing happens.
	 */
	public void onBack() {
		// Looks only at labels, in addCommand order; the command type plays no part.
		for (int i = 0; i < commands.size(); i++) {
			Command cmd = commands.elementAt(i);
			String label = cmd.getLabel();
			// The marker may sit at either end of the label; only the first matching command
			// fires.
			if (label.startsWith("返回") || label.endsWith("返回")) {
				if (commandListener != null) {
					commandListener.commandAction(cmd, this);
				}
				return;
			}
		}
	}
}
