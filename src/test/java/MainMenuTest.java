import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MainMenuTest {

	private static void select(int entry) throws Exception {
		while (Menu.cursor != entry) {
			Game.press(56);
		}
		Game.press(53);
	}

	/** Opens a main-menu text and pages through it with 5; returns the number of pages. */
	private static int readText(int entry) throws Exception {
		select(entry);
		assertTrue(Game.waitFor(() -> GameEngine.state == 8 && Dialog.state == 2, 3000));
		int pages = 1;
		while (Dialog.state == 2) {
			Game.frames(2);
			pages += GameEngine.wrapDone;
			Game.press(53);
		}
		assertTrue(Game.waitFor(() -> GameEngine.state == 7 && Menu.active, 3000));
		return pages;
	}

	@Test
	public void helpInfoResetAndExit() throws Exception {
		Game.startToTitle();
		Game.toMainMenu();
		assertTrue(readText(3) >= 2);
		assertEquals(GameAssets.localeStrings[44], Dialog.text);
		readText(4);
		assertEquals(GameAssets.localeStrings[259], Dialog.text);
		readText(5);
		// the about text carries the MIDlet-Version
		assertTrue(Dialog.text.indexOf("1.0.0") > 0);
		// reset progress: "no" keeps the records, "yes" wipes them from the record store
		GameState.bestTimes[0] = 4000;
		GameState.saveRecords();
		select(6);
		assertEquals(8, Menu.state);
		Game.press(53);
		assertEquals(4000, GameState.bestTimes[0]);
		select(6);
		Game.press(56);
		Game.press(53);
		assertTrue(Game.waitFor(() -> GameState.bestTimes[0] == 0, 2000));
		RecordStore store = RecordStore.openRecordStore("HF", false);
		assertEquals("0", new String(store.getRecord(5)));
		store.closeRecordStore();
		// exit: "yes" ends the game loop and the MIDlet
		select(7);
		assertEquals(4, Menu.state);
		Game.press(56);
		Game.press(53);
		assertEquals(-1, Menu.state);
		int frame = MainCanvas.keyBusy;
		Game.frames(5);
		assertEquals(frame, MainCanvas.keyBusy);
	}
}
