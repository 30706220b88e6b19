/*
 * In cheat mode, plays stage 2, a platform level on map "2", to its results by running right and
 * jumping, then moves the map cursor to bonus stage 21, which that finish opened, and plays it
 * too.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlatformTest {

	@Test
	public void platformLevelPlayedToItsResultsThenTheBonusLevelItOpens() throws Exception {
		Game.startToTitle("Capy-Cheat: 1");
		Game.toMainMenu();
		Game.toWorldMap();
		// 6 moves the map cursor one stage on; the test waits for map phase 11 before the next
		// key.
		Game.press(54);
		Game.waitFor(() -> MapScreen.phase == 11, 3000);
		Game.press(53);
		// level 2 opens with its scene on map 52, then the platform level on map 2
		assertTrue(Game.waitFor(() -> GameScript.activeIndex >= 0 && Transition.phase == 0, 15000));
		Game.press(53);
		assertTrue(Game.waitFor(() -> GameEngine.state == 1 && GameAssets.currentMapName.equals("2") && Transition.phase == 0, 10000));
		assertTrue(Game.runToResults());
		// The run must collect 10 items.
		assertEquals(10, GameState.items);
		assertEquals(1, TileMap.stageIndex);
		Game.confirmResults();
		assertTrue(Game.waitFor(() -> GameEngine.state == 5 && Transition.phase == 0, 5000));
		// The world map's total takes the 10 items from the finished stage.
		assertEquals(10, GameState.totalCount);
		// stage 5, then up to bonus 21, now open
		for (int s = 2; s < 5; s++) {
			Game.press(54);
			Game.waitFor(() -> MapScreen.phase == 11, 3000);
		}
		Game.press(50);
		assertTrue(Game.waitFor(() -> MapScreen.phase == 11 && MapScreen.currentStage == 21, 3000));
		Game.press(53);
		assertTrue(Game.waitFor(() -> GameEngine.state == 1 && Transition.phase == 0, 10000));
		assertEquals(21, GameState.currentLevel);
		assertTrue(Game.runToResults());
		Game.confirmResults();
		assertTrue(Game.waitFor(() -> GameEngine.state == 5, 10000));
	}

}
