import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void startRunsThroughSplashToTitle() throws Exception {
		Game.start();
		assertTrue(GameCanvas2.instance != null && MathUtil.instance != null);
		assertTrue(Game.waitFor(() -> MathUtil.state == 7, 10000));
	}
}
