package javax.microedition.lcdui;

import java.util.Vector;

public abstract class Displayable {
	protected Vector<Command> commands = new Vector<Command>();
	protected CommandListener commandListener;

	public void addCommand(Command cmd) {
		commands.addElement(cmd);
	}

	public void setCommandListener(CommandListener l) {
		commandListener = l;
	}

	public boolean isShown() {
		return false;
	}
}
