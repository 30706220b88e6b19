import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OutOfLivesTest {

	/** Walks right, closing the sign with 5, until the game shows state 6. */
	private static boolean walkIntoTheHazards() throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (GameEngine.state != 6 && System.currentTimeMillis() < end) {
			if (GameEngine.state == 8) {
				Game.press(53);
			} else {
				Game.hold(54, () -> GameEngine.state != 1, 300);
			}
		}
		return GameEngine.state == 6;
	}

	@Test
	public void outOfLivesRetriesTheLevelOrGoesBackToTheMap() throws Exception {
		Game.startToTitle("Capy-Cheat: 1");
		Game.toStage(3);
		// walking into the hazard again and again costs all three lives
		assertTrue(walkIntoTheHazards());
		assertEquals(0, GameState.getLives());
		// 5 retries the level with full lives
		Game.waitFor(() -> Transition.phase == 0, 3000);
		Game.press(53);
		assertTrue(Game.waitFor(() -> GameEngine.state == 1 && GameState.getLives() == 3, 3000));
		assertTrue(walkIntoTheHazards());
		// the right soft key goes back to the map
		Game.waitFor(() -> Transition.phase == 0, 3000);
		Game.press(-7);
		assertTrue(Game.waitFor(() -> GameEngine.state == 5, 5000));
	}
}
