import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.midlet.MIDlet;

/**
 * Shown instead of the game when the licence check refuses; it stays up until the user leaves.
 */
public final class LicenseAlert extends Alert {

	public LicenseAlert(MIDlet midlet, String title, String text) {
		super(title, text, null, AlertType.ERROR);
		setTimeout(Alert.FOREVER);
	}
}
