/*
 * Follows the track index and player state through the title, the intro scene and the world map
 * with sound on, then turns sound off in the pause menu and checks that the level keeps the map's
 * track index with nothing playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest {

	/**
	 * True once the given track is current and its player has reached STARTED, within 20 seconds.
	 */
	private static boolean playing(int track) throws Exception {
		return Game.waitFor(() -> GameAssets.musicPlayerState == track && GameAssets.musicPlayer != null
				&& GameAssets.musicPlayer.getState() == Player.STARTED, 20000);
	}

	@Test
	public void eachStateStartsItsTrackWithSoundOnAndNothingPlaysWithSoundOff() throws Exception {
		Game.startToTitle();
		// 5 picks English, then 8 and 5 answer the sound question with "on".
		Game.press(53);
		Game.press(56);
		Game.press(53);
		// title (t.mid), the intro scene (cs.mid), the world map (ls.mid)
		assertTrue(playing(11));
		Game.press(53);
		assertTrue(playing(9));
		Game.waitFor(() -> GameScript.activeIndex >= 0 && Transition.phase == 0, 10000);
		while (GameScript.activeIndex >= 0) {
			Game.press(53);
		}
		assertTrue(Game.waitFor(() -> GameEngine.state == 5 && Transition.phase == 0, 10000));
		assertTrue(playing(10));
		// sound off in the pause menu stops it, and the level starts no track
		Game.press(-7);
		Game.press(56);
		Game.press(54);
		assertEquals(0, GameEngine.volume);
		assertTrue(GameAssets.musicPlayer.getState() != Player.STARTED);
		// 2 moves back up to resume and 5 closes the menu; the next 5 starts stage 1.
		Game.press(50);
		Game.press(53);
		Game.waitFor(() -> !Menu.active, 2000);
		Game.press(53);
		assertTrue(Game.waitFor(() -> GameEngine.state == 4 || GameEngine.state == 2, 10000));
		Game.frames(5);
		// The level leaves the index at the map's track 10 and does not start its player.
		assertEquals(10, GameAssets.musicPlayerState);
		assertTrue(GameAssets.musicPlayer.getState() != Player.STARTED);
	}
}
