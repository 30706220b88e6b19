import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void startRunsThroughSplashToTitleWithTextsLoaded() throws Exception {
		Game.start();
		assertTrue(GameCanvas2.instance != null && MathUtil.instance != null);
		assertTrue(Game.waitFor(() -> MathUtil.state == 7, 10000));
		// the title shows the language menu from m.txt
		assertEquals(0, GameScreen2.state);
		assertEquals("English", GameScreen2.texts[0]);
		assertEquals("Sound on", GameScreen2.texts[12]);
	}
}
