import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

	@Test
	public void languageSoundQuestionMainMenuAndIntroToWorldMap() throws Exception {
		Game.startToTitle();
		// 8 moves down to the second language, 5 chooses it: m.txt and locale.txt are reloaded
		Game.press(56);
		assertEquals(1, Menu.cursor);
		Game.press(53);
		assertTrue(Game.waitFor(() -> Menu.state == 1, 2000));
		assertEquals("Deutsch", Menu.texts[10]);
		assertEquals("Deutsch", GameAssets.localeStrings[0]);
		// the sound question: 8 then 5 answers "on"
		Game.press(56);
		Game.press(53);
		assertEquals(2, Menu.state);
		assertEquals(1, GameEngine.volume);
		// start: the intro scene shows its line, then the world map loads its nodes
		Game.toWorldMap();
		int stages = 0, bonus = 0, marker = 0;
		for (int i = 0; i < Sprite.count; i++) {
			byte t = Sprite.pool[i].type;
			stages += (t == 27 || t == 28) ? 1 : 0;
			bonus += t == 29 ? 1 : 0;
			marker += t == 122 ? 1 : 0;
		}
		assertEquals(20, stages);
		assertEquals(5, bonus);
		assertEquals(1, marker);
		assertEquals(1, MapScreen.currentStage);
	}
}
