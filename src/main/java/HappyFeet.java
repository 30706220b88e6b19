/*
 * MIDlet entry point whose first startApp call reads application properties into static flags. It
 * can then run a license check that stops startup with an alert, and otherwise starts the main
 * canvas and then the game engine. Later startApp calls return at once, so this setup runs a
 * single time.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class HappyFeet extends MIDlet {

	public static HappyFeet instance = null;

	// Set from the "Jump-MRC" application property
	public static boolean jumpMRC = false;

	public static boolean running = true;

	public LicenseAlert licenseAlert;

	// Set when the "Capy-Demo" application property is present
	public static boolean demoMode = false;

	// Set when the "Capy-Cheat" application property is present
	public static boolean cheatMode = false;

    public static boolean englishLocale = false;

	public HappyFeet() {
		ImageLoader.init();
		licenseAlert = null;
	}

	public final void startApp() throws MIDletStateChangeException {

		// MIDP calls startApp again when a paused MIDlet resumes, and this instance check keeps
		// the startup from repeating.
		if (HappyFeet.instance == null) {
			HappyFeet.instance = this;
		} else {
			return;
		}

		demoMode = HappyFeet.instance.getAppProperty("Capy-Demo") != null;
		cheatMode = HappyFeet.instance.getAppProperty("Capy-Cheat") != null;
        englishLocale = (HappyFeet.instance.getAppProperty("Locale-English") != null);

        String jumpMRCValue = this.getAppProperty("Jump-MRC");
        // The match ignores case, so "on" or "On" enables the check, while a missing property
        // leaves it off.
        HappyFeet.jumpMRC = (jumpMRCValue != null) && (jumpMRCValue.toUpperCase().equals("ON"));
		if (HappyFeet.jumpMRC) {
			byte validationResult = -1;
			try {
				final LicenseManager licenseManager = new LicenseManager(this, true);
				licenseManager.verify(true);
				validationResult = licenseManager.status;
				if (validationResult != 0 && validationResult != -1) {
					// neither valid (0) nor unvalidated (-1)
					final String s = describeLicenseState(validationResult);
					showLicenseError(s);
				}
			} catch (Exception e) {
				showLicenseError("Validation Exception:\\n" + e.getMessage());
			}

			// showLicenseError cleared running, so the game is not started and the alert stays on
			// screen.
			if (!HappyFeet.running) {
				// Error dialogue has been launched
				return;
			}

			// Prevent from running again
			HappyFeet.jumpMRC = false;

		}

		MainCanvas.start(Display.getDisplay(this));
		GameEngine.startApp();
		System.gc();
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
	}

	/**
	 * Maps a license status byte to alert text, and any value outside -1 to 3 gives "Unknown
	 * License State".
	 */
	private static String describeLicenseState(final byte licenseState) {
		String s = null;
		switch (licenseState) {
			case 0:
				s = "License Valid";
				break;
			case 1:
				s = "License Cancelled";
				break;
			case 3:
				s = "License Expired";
				break;
			case 2:
				s = "License Revoked";
				break;
			case -1:
				s = "License Unvalidated";
				break;
			default:
				s = "Unknown License State";
				break;
		}

		return s;
	}

	/**
	 * Clearing running here is what makes startApp return before it starts the game.
	 */
	private void showLicenseError(final String s) {
		HappyFeet.running = false;
		licenseAlert = new LicenseAlert(this, "License Validation ", s);
		Display.getDisplay(this).setCurrent(licenseAlert);
	}

}
