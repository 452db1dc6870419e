package javax.microedition.lcdui;

public class Alert extends Displayable {
	public Alert(String title, String alertText, Image alertImage, AlertType alertType) {
	}
}
