package javax.microedition.lcdui;

import java.util.Vector;

public class Form extends Displayable {
	public Vector<Command> getCommands() {
		return commands;
	}

	public CommandListener getCommandListener() {
		return commandListener;
	}

	public void onBack() {
	}
}
