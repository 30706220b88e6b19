import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

	private static void pause() throws Exception {
		Game.press(-7);
		assertTrue(Game.waitFor(() -> Menu.active && Menu.state == 5, 2000));
		assertTrue(GameEngine.transitioning);
	}

	@Test
	public void pauseMenuResumesSwitchesSoundGoesToTheMapAndQuitsToTheTitle() throws Exception {
		Game.startToTitle("Capy-Cheat: 1");
		Game.toStage(3);
		assertEquals(1, GameEngine.state);
		// the right soft key pauses, 5 on "resume" plays on
		pause();
		Game.press(53);
		assertFalse(Menu.active);
		assertFalse(GameEngine.transitioning);
		// hidden and shown again, the game stays paused
		MainCanvas.instance.hideNotify();
		MainCanvas.instance.showNotify();
		Game.frames(3);
		assertTrue(Menu.active && Menu.state == 5 && GameEngine.transitioning);
		Game.press(53);
		assertFalse(GameEngine.transitioning);
		// sound row: 6 switches it on, 4 off again
		pause();
		Game.press(56);
		Game.press(56);
		Game.press(54);
		assertEquals(1, GameEngine.volume);
		Game.press(52);
		assertEquals(0, GameEngine.volume);
		// quit asks first: "no" comes back to the pause menu
		Game.press(56);
		Game.press(53);
		assertEquals(6, Menu.state);
		Game.press(53);
		assertEquals(5, Menu.state);
		// back to the map
		Game.press(56);
		Game.press(53);
		assertTrue(Game.waitFor(() -> GameEngine.state == 5 && Transition.phase == 0, 5000));
		// on the map: pause, quit, "yes" goes to the title
		pause();
		Game.press(56);
		Game.press(56);
		Game.press(53);
		assertEquals(6, Menu.state);
		Game.press(56);
		Game.press(53);
		assertTrue(Game.waitFor(() -> GameEngine.state == 7, 5000));
		assertEquals(2, Menu.state);
	}
}
