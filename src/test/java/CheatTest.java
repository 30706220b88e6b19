import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatTest {

	@Test
	public void key9EndsTheLevelInCheatMode() throws Exception {
		Game.startToTitle("Capy-Cheat: 1");
		Game.toStage(3);
		assertEquals(1, MathUtil.state);
		Game.press(57);
		assertTrue(Game.waitFor(() -> MathUtil.state == 10, 5000));
		assertEquals(3, GameState.currentLevel);
	}
}
