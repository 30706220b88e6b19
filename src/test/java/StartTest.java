/*
 * Starts the MIDlet with no extra properties and checks that it reaches the title (state 7) with
 * the language menu's texts from m.txt loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void startRunsThroughSplashToTitleWithTextsLoaded() throws Exception {
		Game.start();
		assertTrue(MainCanvas.instance != null && GameEngine.instance != null);
		assertTrue(Game.waitFor(() -> GameEngine.state == 7, 10000));
		// the title shows the language menu from m.txt
		assertEquals(0, Menu.state);
		assertEquals("English", Menu.texts[0]);
		assertEquals("Sound on", Menu.texts[12]);
	}
}
