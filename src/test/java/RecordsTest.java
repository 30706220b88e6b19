/*
 * Finishes stage 5 in cheat mode, then checks the best time and count kept in record store HF, and
 * that loadRecords restores them after the fields are cleared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RecordsTest {

	@Test
	public void finishedLevelIsStoredAndLoadedOnTheNextStart() throws Exception {
		Game.startToTitle("Capy-Cheat: 1");
		Game.toStage(5);
		assertTrue(Game.runToResults());
		Game.confirmResults();
		assertTrue(Game.waitFor(() -> GameEngine.state == 5, 5000));
		int time = GameState.bestTimes[4];
		assertTrue(time > 0);
		assertEquals(10, GameState.bestCounts[4]);
		RecordStore store = RecordStore.openRecordStore("HF", false);
		assertEquals(102, store.getNumRecords());
		// Stage 5 has index 4, so its time sits in record 3 + 4 * 4 + 2 = 21, as decimal text.
		assertEquals(Integer.toString(time), new String(store.getRecord(3 + 4 * 4 + 2)));
		store.closeRecordStore();
		// a new start reads them back through loadRecords
		GameState.bestTimes[4] = 0;
		GameState.bestCounts[4] = 0;
		// totalCount is cleared too, and loadRecords must bring it back to 10.
		GameState.totalCount = 0;
		GameState.loadRecords();
		assertEquals(time, GameState.bestTimes[4]);
		assertEquals(10, GameState.bestCounts[4]);
		assertEquals(10, GameState.totalCount);
	}
}
