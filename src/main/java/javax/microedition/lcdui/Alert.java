package javax.microedition.lcdui;

/**
 * A message with commands. Display.setCurrent shows it as an Android dialog over the current
 * screen, with one button per command; the screen under it stays current.
 */
public class Alert extends Displayable {
	protected String title;
	protected String text;

	/**
	 * The image and the type are not kept; only the title and the text reach the dialog.
	 */
	public Alert(String title, String alertText, Image alertImage, AlertType alertType) {
		this.title = title;
		this.text = alertText;
	}
}
