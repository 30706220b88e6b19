/*
 * Boots the game with a cheat string, enters stage 3, checks that a pickup past the screen edge
 * still updates, then presses key 57 and waits for state 10.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatTest {

	@Test
	public void key9EndsTheLevelInCheatMode() throws Exception {
		Game.startToTitle("Capy-Cheat: 1");
		Game.toStage(3);
		assertEquals(1, GameEngine.state);
		// a pickup just past the right edge, within half a screen, still updates
		Sprite pickup = null;
		// Keeps the last sprite of type 7 in the pool.
		for (int i = 0; i < Sprite.count; i++) {
			if (Sprite.pool[i].type == 7) {
				pickup = Sprite.pool[i];
			}
		}
		assertNotNull(pickup);
		pickup.posY = Camera.posY;
		// The shift binds after the sums, so the whole offset becomes fixed-point with 8
		// fractional bits.
		pickup.posX = Camera.posX + (MainCanvas.halfWidth + 8 - GameAssets.entityBoxX[7] << 8);
		pickup.frameTimer = 100;
		Sprite watched = pickup;
		// A falling timer shows the pickup was updated.
		assertTrue(Game.waitFor(() -> watched.frameTimer < 100, 2000));
		Game.press(57);
		assertTrue(Game.waitFor(() -> GameEngine.state == 10, 5000));
		assertEquals(3, GameState.currentLevel);
	}
}
