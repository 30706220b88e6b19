import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SceneTest {

	@Test
	public void sceneScriptShowsItsDialogPagedWith5ThenEndsInTheWorldMap() throws Exception {
		Game.startToTitle();
		Game.toMainMenu();
		Game.press(53);
		assertTrue(Game.waitFor(() -> GameEngine.state == 4 && GameScript.activeIndex == 0 && Transition.phase == 0, 10000));
		assertTrue(Game.waitFor(() -> GameEngine.wrapDone == 1, 2000));
		// the long line does not fit: 5 turns the page, the dialog stays open
		Game.press(53);
		assertTrue(GameScript.resultCode > 0);
		assertEquals(0, GameScript.activeIndex);
		// 5 on the last page closes it; the hero walks and the scene changes to the world map
		Game.press(53);
		assertEquals(-1, GameScript.activeIndex);
		assertTrue(Game.waitFor(() -> GameEngine.state == 5, 10000));
	}
}
