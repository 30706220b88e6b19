/*
 * With the licence check on but no MRC-VerifyUrl line, the MIDlet shows its licence alert naming
 * the missing property and never creates the game engine.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class LicencePropertyTest {

	@Test
	public void missingVerifyUrlEndsInTheValidationExceptionAlertNamingIt() throws Exception {
		// The value here is lower-case; the test expects it to turn the check on all the same.
		Game.start("Jump-MRC: on", "CarrierDeviceId: 1", "QPassId: 2");
		Game.waitFor(() -> Display.getDisplay(HappyFeet.instance).getCurrent() == HappyFeet.instance.licenseAlert, 3000);
		assertSame(HappyFeet.instance.licenseAlert, Display.getDisplay(HappyFeet.instance).getCurrent());
		assertEquals("Validation Exception:\\nMRC-VerifyUrl", HappyFeet.instance.licenseAlert.getString());
		assertNull(GameEngine.instance);
	}
}
