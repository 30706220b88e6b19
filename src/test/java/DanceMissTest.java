/*
 * Plays stage 4's dance in cheat mode, pressing the direction after the one each tile asks for,
 * until a missed obstacle takes one of the three lives.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DanceMissTest {

	@Test
	public void wrongStepsBringObstaclesAndAMissedObstacleCostsALife() throws Exception {
		Game.startToTitle("Capy-Cheat: 1");
		Game.toStage(4);
		// Pages the opening scene with 5, only when no transition runs, until no script is active
		// and the state has left 4.
		while (GameScript.activeIndex >= 0 || GameEngine.state == 4) {
			if (GameScript.activeIndex >= 0 && Transition.phase == 0) {
				Game.press(53);
			}
			Thread.sleep(20);
		}
		assertTrue(Game.waitFor(() -> GameEngine.state == 2 && DanceGame.active, 10000));
		assertEquals(3, GameState.getLives());
		// the key after the one each step asks for
		int last = -1;
		long end = System.currentTimeMillis() + 40000;
		while (GameState.getLives() == 3 && System.currentTimeMillis() < end) {
			// Skips negative types, type 4 and a tile already answered; for direction 3, (3 + 1) %
			// 4 = 0 presses key 52.
			int c = DanceGame.cursorIndex, t = DanceGame.tileTypes[c];
			if (t >= 0 && t != 4 && c != last) {
				Game.press(Game.DIRECTION_KEYS[(Game.direction(t) + 1) % 4]);
				last = c;
			}
			Thread.sleep(20);
		}
		assertEquals(2, GameState.getLives());
		assertTrue(DanceGame.hitCount >= DanceGame.levelInterval);
	}
}
