/*
 * Plays stage 1 from a fresh start, from the intro scene through the dance, played with the right
 * direction keys, to its results and the return to the world map with stage 2 unlocked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DanceTest {

	@Test
	public void danceLevelPlayedWithTheDirectionKeysToItsResults() throws Exception {
		Game.startToTitle();
		Game.toMainMenu();
		Game.toWorldMap();
		Game.press(53);
		// 5 on the map starts stage 1; the wait accepts the dance state or the stage's opening
		// scene, whose line the second 5 closes.
		assertTrue(Game.waitFor(() -> GameEngine.state == 2 || GameScript.activeIndex >= 0 && Transition.phase == 0, 15000));
		Game.press(53);
		assertTrue(Game.waitFor(() -> GameEngine.state == 2, 10000));
		assertTrue(dance());
		assertTrue(DanceGame.missCount + DanceGame.hitCount > 0);
		// results, then 5 returns to the world map with stage 2 open
		Game.confirmResults();
		assertTrue(Game.waitFor(() -> GameEngine.state == 5, 5000));
		assertEquals(2, GameState.getUnlockedLevels());
	}

	/** Plays the dance: the key of each pending direction tile, 5 on messages; true at the results. */
	static boolean dance() throws Exception {
		int last = -1;
		long end = System.currentTimeMillis() + 60000;
		while (GameEngine.state != 10 && System.currentTimeMillis() < end) {
			int c = DanceGame.cursorIndex, t = DanceGame.tileTypes[c];
			// 5 is pressed only with no transition running, to close a message (state 8), the
			// loading screen, or the intro once it has run past 30 ticks.
			if ((GameEngine.state == 8 || DanceGame.loadingFlag || !DanceGame.active && DanceGame.introTicks > 30)
					&& Transition.phase == 0) {
				Game.press(53);
			} else if (DanceGame.active && DanceGame.tileStates[c] == 0 && t >= 0 && t != 4 && t != 5 && t != 10
					&& c != last) {
				Game.press(Game.DIRECTION_KEYS[Game.direction(t)]);
				last = c;
			}
			Thread.sleep(20);
		}
		return GameEngine.state == 10;
	}
}
