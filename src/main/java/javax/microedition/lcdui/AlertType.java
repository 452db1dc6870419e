/*
 * A single shared INFO alert type; only subclasses or this package can make more.
 */
package javax.microedition.lcdui;

public class AlertType {
	public static final AlertType INFO = new AlertType();

	protected AlertType() {
	}
}
