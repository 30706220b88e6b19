/*
 * Checks that the engine's sine is odd and that cos(-180) is -256, that is, -1 in units of 256.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MathRulesTest {

	@Test
	public void sineAndCosineOfNegativeAngles() throws Exception {
		Game.startToTitle();
		assertEquals(-GameEngine.sin(30), GameEngine.sin(-30));
		assertEquals(-256, GameEngine.cos(-180));
	}
}
