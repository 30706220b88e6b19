import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeyRoundTest {

	/** Walks right into the next carrier and its ring, until the key round waits for keys. */
	private static void toNextRound() throws Exception {
		assertTrue(Game.waitFor(() -> MathUtil.state == 1 && RhythmGame.state == 0, 10000));
		assertTrue(Game.hold(54, () -> MathUtil.state == 3, 20000));
		assertTrue(Game.waitFor(() -> RhythmGame.state == 1, 5000));
	}

	@Test
	public void rightKeysPassAWrongKeyOrTheTimeOutFails() throws Exception {
		Game.startToTitle("Capy-Cheat: 1");
		Game.toStage(7);
		// the right keys, hit while the panel still slides in, pass; a key after them is not taken
		assertTrue(Game.waitFor(() -> MathUtil.state == 1 && RhythmGame.state == 0, 10000));
		assertTrue(Game.hold(54, () -> MathUtil.state == 3, 20000));
		assertEquals(3, RhythmGame.slotCount);
		while (RhythmGame.currentSlot < RhythmGame.slotCount) {
			int slot = RhythmGame.currentSlot;
			GameCanvas2.instance.keyPressed(Game.DIRECTION_KEYS[RhythmGame.slotTypes[slot]]);
			assertTrue(Game.waitFor(() -> RhythmGame.currentSlot > slot, 1000));
			GameCanvas2.instance.keyReleased(0);
			assertEquals(1, RhythmGame.slotStates[slot]);
		}
		assertTrue(Game.waitFor(() -> RhythmGame.offsetY > -15, 2000));
		assertEquals(0, RhythmGame.state);
		Game.press(Game.DIRECTION_KEYS[0]);
		assertEquals(0, RhythmGame.slotStates[3]);
		assertTrue(Game.waitFor(() -> RhythmGame.state == 3, 3000));
		assertTrue(RhythmGame.timedOut);
		// a wrong key ends the next round
		toNextRound();
		Game.press(Game.DIRECTION_KEYS[(RhythmGame.slotTypes[0] + 1) % 4]);
		assertEquals(2, RhythmGame.slotStates[0]);
		assertTrue(Game.waitFor(() -> RhythmGame.state == 3, 3000));
		assertFalse(RhythmGame.timedOut);
		// and so does waiting past the round's time
		toNextRound();
		assertTrue(Game.waitFor(() -> RhythmGame.state == 3, 5000));
		assertFalse(RhythmGame.timedOut);
		assertEquals(0, RhythmGame.slotStates[0]);
	}
}
