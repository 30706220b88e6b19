/*
 * Runs the licence check against a local server that answers code 902 to every request, then
 * checks the refusal alert, the status byte kept in record store spoon_mrc and that neither canvas
 * nor engine is created.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class LicenceTest {

	@Test
	public void refusedLicenceShowsTheAlertAndNeverStartsTheGame() throws Exception {
		// Port 0 lets the system choose a free port, which is read back to build the verify URL.
		HttpServer server = LicenceServerStandIn.start(0);
		try {
			Game.start("Jump-MRC: ON", "MRC-VerifyUrl: http://localhost:" + server.getAddress().getPort() + "/verify",
					"CarrierDeviceId: 1", "QPassId: 2");
			Game.waitFor(() -> Display.getDisplay(HappyFeet.instance).getCurrent() == HappyFeet.instance.licenseAlert, 3000);
			assertSame(HappyFeet.instance.licenseAlert, Display.getDisplay(HappyFeet.instance).getCurrent());
			assertEquals("License Cancelled", HappyFeet.instance.licenseAlert.getString());
			// the refusal (status 1) is stored in the licence record store
			RecordStore store = RecordStore.openRecordStore("spoon_mrc", false);
			assertEquals(1, store.getRecord(1)[0]);
			store.closeRecordStore();
			// Five frames (350 ms) give a late start time to show up before the nulls are checked.
			Game.frames(5);
			assertNull(MainCanvas.instance);
			assertNull(GameEngine.instance);
		} finally {
			// Stopping the server in finally keeps a failed assertion from leaving it running.
			server.stop(0);
		}
	}
}
