import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

	private static void pause() throws Exception {
		Game.press(-7);
		assertTrue(Game.waitFor(() -> GameScreen2.showIntro && GameScreen2.state == 5, 2000));
		assertTrue(MathUtil.transitioning);
	}

	@Test
	public void pauseMenuResumesSwitchesSoundGoesToTheMapAndQuitsToTheTitle() throws Exception {
		Game.startToTitle("Capy-Cheat: 1");
		Game.toStage(3);
		assertEquals(1, MathUtil.state);
		// the right soft key pauses, 5 on "resume" plays on
		pause();
		Game.press(53);
		assertFalse(GameScreen2.showIntro);
		assertFalse(MathUtil.transitioning);
		// hidden and shown again, the game stays paused
		GameCanvas2.instance.hideNotify();
		GameCanvas2.instance.showNotify();
		Game.frames(3);
		assertTrue(GameScreen2.showIntro && GameScreen2.state == 5 && MathUtil.transitioning);
		Game.press(53);
		assertFalse(MathUtil.transitioning);
		// sound row: 6 switches it on, 4 off again
		pause();
		Game.press(56);
		Game.press(56);
		Game.press(54);
		assertEquals(1, MathUtil.volume);
		Game.press(52);
		assertEquals(0, MathUtil.volume);
		// quit asks first: "no" comes back to the pause menu
		Game.press(56);
		Game.press(53);
		assertEquals(6, GameScreen2.state);
		Game.press(53);
		assertEquals(5, GameScreen2.state);
		// back to the map
		Game.press(56);
		Game.press(53);
		assertTrue(Game.waitFor(() -> MathUtil.state == 5 && Transition.phase == 0, 5000));
		// on the map: pause, quit, "yes" goes to the title
		pause();
		Game.press(56);
		Game.press(56);
		Game.press(53);
		assertEquals(6, GameScreen2.state);
		Game.press(56);
		Game.press(53);
		assertTrue(Game.waitFor(() -> MathUtil.state == 7, 5000));
		assertEquals(2, GameScreen2.state);
	}
}
