import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeyRoundTest {

	/** Walks right into the next carrier and its ring, until the key round waits for keys. */
	private static void toNextRound() throws Exception {
		assertTrue(Game.waitFor(() -> GameEngine.state == 1 && KeyRound.state == 0, 10000));
		assertTrue(Game.hold(54, () -> GameEngine.state == 3, 20000));
		assertTrue(Game.waitFor(() -> KeyRound.state == 1, 5000));
	}

	@Test
	public void rightKeysPassAWrongKeyOrTheTimeOutFails() throws Exception {
		Game.startToTitle("Capy-Cheat: 1");
		Game.toStage(7);
		// the right keys, hit while the panel still slides in, pass; a key after them is not taken
		assertTrue(Game.waitFor(() -> GameEngine.state == 1 && KeyRound.state == 0, 10000));
		assertTrue(Game.hold(54, () -> GameEngine.state == 3, 20000));
		assertEquals(3, KeyRound.slotCount);
		while (KeyRound.currentSlot < KeyRound.slotCount) {
			int slot = KeyRound.currentSlot;
			MainCanvas.instance.keyPressed(Game.DIRECTION_KEYS[KeyRound.slotTypes[slot]]);
			assertTrue(Game.waitFor(() -> KeyRound.currentSlot > slot, 1000));
			MainCanvas.instance.keyReleased(0);
			assertEquals(1, KeyRound.slotStates[slot]);
		}
		assertTrue(Game.waitFor(() -> KeyRound.offsetY > -15, 2000));
		assertEquals(0, KeyRound.state);
		Game.press(Game.DIRECTION_KEYS[0]);
		assertEquals(0, KeyRound.slotStates[3]);
		assertTrue(Game.waitFor(() -> KeyRound.state == 3, 3000));
		assertTrue(KeyRound.timedOut);
		// a wrong key ends the next round
		toNextRound();
		Game.press(Game.DIRECTION_KEYS[(KeyRound.slotTypes[0] + 1) % 4]);
		assertEquals(2, KeyRound.slotStates[0]);
		assertTrue(Game.waitFor(() -> KeyRound.state == 3, 3000));
		assertFalse(KeyRound.timedOut);
		// and so does waiting past the round's time
		toNextRound();
		assertTrue(Game.waitFor(() -> KeyRound.state == 3, 5000));
		assertFalse(KeyRound.timedOut);
		assertEquals(0, KeyRound.slotStates[0]);
	}
}
