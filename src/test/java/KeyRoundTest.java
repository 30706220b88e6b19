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
		toNextRound();
		assertEquals(3, RhythmGame.slotCount);
		for (int i = 0; i < RhythmGame.slotCount; i++) {
			Game.press(Game.DIRECTION_KEYS[RhythmGame.slotTypes[i]]);
			assertEquals(1, RhythmGame.slotStates[i]);
		}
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
