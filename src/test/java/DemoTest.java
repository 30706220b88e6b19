/*
 * With demo and cheat properties, choosing stage 5 shows locale string 265 instead of starting the
 * level, and 5 on that message returns to the title (state 7).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DemoTest {

	@Test
	public void demoStopsPastStage4WithItsMessage() throws Exception {
		Game.startToTitle("Capy-Demo: 1", "Capy-Cheat: 1");
		Game.toStage(5);
		assertTrue(Game.waitFor(() -> GameEngine.state == 8, 3000));
		assertEquals(GameAssets.localeStrings[265], Dialog.text);
		assertTrue(GameState.currentLevel != 5);
		Game.waitFor(() -> Dialog.state == 2, 3000);
		Game.press(53);
		assertTrue(Game.waitFor(() -> GameEngine.state == 7, 5000));
	}
}
