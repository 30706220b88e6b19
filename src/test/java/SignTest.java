import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SignTest {

	@Test
	public void longSignTextPagesForwardWith5AndBackWith2() throws Exception {
		Game.startToTitle("Capy-Cheat: 1");
		Game.toStage(5);
		assertTrue(Game.hold(54, () -> GameEngine.state == 8, 20000));
		assertEquals(GameAssets.localeStrings[2], Dialog.text);
		assertTrue(Game.waitFor(() -> Dialog.state == 2 && GameEngine.wrapDone == 1, 3000));
		int second = GameEngine.wrapEnd;
		assertTrue(second > 0);
		// 5: the second and last page is drawn from where the first stopped
		Game.press(53);
		Game.frames(2);
		assertEquals(second, GameEngine.wrapEnd);
		assertEquals(0, GameEngine.wrapDone);
		assertTrue(GameEngine.endOfText);
		// 2: back to the first page, which again stops at the second
		Game.press(50);
		Game.frames(2);
		assertEquals(1, GameEngine.wrapDone);
		assertEquals(second, GameEngine.wrapEnd);
		// 5 through the pages closes the sign and play goes on
		while (Dialog.state == 2) {
			Game.press(53);
			Game.frames(1);
		}
		assertTrue(Game.waitFor(() -> GameEngine.state == 1, 3000));
	}
}
