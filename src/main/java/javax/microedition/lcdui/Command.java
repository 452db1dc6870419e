package javax.microedition.lcdui;

/**
 * Any int is taken as the command type: callers use 0 and button indexes too.
 */
public class Command {
	public static final int STOP = 6;

	private final String label;
	private final int commandType;

	/**
	 * priority is not kept; only the label and the type are.
	 */
	public Command(String label, int commandType, int priority) {
		this.label = label;
		this.commandType = commandType;
	}

	public String getLabel() {
		return label;
	}

	public int getCommandType() {
		return commandType;
	}
}
