import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts HappyFeet in MicroEmulator's headless host, as a user starts it from a .jad, and drives
 * it with the keys a player presses.
 */
final class Game {

	/** Keypad 4, 2, 6 and 8: the keys of direction 0..3 in the dance and the key-sequence rounds. */
	static final int[] DIRECTION_KEYS = {52, 50, 54, 56};

	/** The direction 0..3 of a dance tile, plain (0..3), obstacle (6..9), hold (11..14) or special. */
	static int direction(int tileType) {
		return tileType <= 3 ? tileType : tileType <= 9 ? tileType - 6 : tileType <= 14 ? tileType - 11 : tileType - 15;
	}

	interface Condition {
		boolean holds();
	}

	private Game() {
	}

	/** Starts the MIDlet with HappyFeet.jad plus the given extra "Name: value" lines. */
	static void start(String... extraProperties) throws Exception {
		File jad = File.createTempFile("HappyFeet", ".jad");
		jad.deleteOnExit();
		try (FileWriter w = new FileWriter(jad)) {
			w.write(new String(Files.readAllBytes(Paths.get("HappyFeet.jad")), "UTF-8"));
			for (String p : extraProperties) {
				w.write(p + "\n");
			}
		}
		Thread guard = new Thread(Game::holdPaintsDuringStartApp);
		guard.start();
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
				"--propertiesjad", jad.getPath(), "HappyFeet"});
		guard.join();
	}

	/**
	 * MicroEmulator 2.0.4's EventDispatcher clears its scheduled paint under serviceRepaintsLock
	 * while Canvas.repaint reads it under another lock; the splash's repaint loop in
	 * GameEngine.startApp now and then hits that race and the start fails with a
	 * NullPointerException. Holding the lock until startApp has returned keeps tests off it.
	 */
	private static void holdPaintsDuringStartApp() {
		try {
			waitFor(() -> MainCanvas.instance != null || HappyFeet.instance != null && !HappyFeet.running, 10000);
			if (MainCanvas.instance == null) {
				return;
			}
			Field dispatcher = Display.class.getDeclaredField("eventDispatcher");
			dispatcher.setAccessible(true);
			Object events = dispatcher.get(Display.getDisplay(HappyFeet.instance));
			Field lock = events.getClass().getDeclaredField("serviceRepaintsLock");
			lock.setAccessible(true);
			synchronized (lock.get(events)) {
				waitFor(() -> GameEngine.instance != null, 20000);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the game and waits for the title state (7) with its menu up. */
	static void startToTitle(String... extraProperties) throws Exception {
		start(extraProperties);
		waitFor(() -> GameEngine.state == 7 && Transition.phase == 0, 20000);
	}

	/** From the title: English, sound off, and the main menu (menu state 2) is up. */
	static void toMainMenu() throws Exception {
		press(53);
		press(53);
		waitFor(() -> Menu.state == 2, 3000);
	}

	/** From the main menu: start, play through the intro scene and wait for the world map. */
	static void toWorldMap() throws Exception {
		press(53);
		waitFor(() -> GameEngine.state == 4 && GameScript.activeIndex >= 0 && Transition.phase == 0, 10000);
		while (GameScript.activeIndex >= 0) {
			press(53);
		}
		waitFor(() -> GameEngine.state == 5 && Transition.phase == 0, 15000);
	}

	/** On the results (state 10): 5, once it is taken, leads on to the next state. */
	static void confirmResults() throws Exception {
		waitFor(() -> GameEngine.state == 10 && Transition.phase == 0 && Transition.counters[0] >= 16, 5000);
		press(53);
	}

	/** From the title with cheat mode: the world map, then stage n started (state 1 or 4). */
	static void toStage(int n) throws Exception {
		toMainMenu();
		toWorldMap();
		for (int s = 1; s < n; s++) {
			press(54);
			waitFor(() -> MapScreen.phase == 11, 3000);
		}
		press(53);
		waitFor(() -> (GameEngine.state == 1 || GameEngine.state == 4) && Transition.phase == 0, 10000);
	}

	static boolean waitFor(Condition c, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(10);
		}
		return true;
	}

	/** Presses a key, holds it for one game-loop frame, and releases it. */
	static void press(int keyCode) throws InterruptedException {
		MainCanvas.instance.keyPressed(keyCode);
		waitFor(() -> MainCanvas.keyBusy >= 2, 10000);
		MainCanvas.instance.keyReleased(keyCode);
		frames(2);
	}

	/** Holds a key down until the condition holds or the time runs out, then releases it. */
	static boolean hold(int keyCode, Condition until, long millis) throws InterruptedException {
		MainCanvas.instance.keyPressed(keyCode);
		boolean held = waitFor(until, millis);
		MainCanvas.instance.keyReleased(keyCode);
		frames(2);
		return held;
	}

	static void frames(int n) throws InterruptedException {
		Thread.sleep(n * 70L);
	}

	/** Runs right, jumping now and then, closing signs with 5; true at the results. */
	static boolean runToResults() throws Exception {
		long end = System.currentTimeMillis() + 60000;
		for (int i = 0; GameEngine.state != 10 && System.currentTimeMillis() < end; i++) {
			if (GameEngine.state == 8 && Transition.phase == 0) {
				press(53);
			} else if (GameEngine.state == 1 && Transition.phase == 0) {
				hold(54, () -> GameEngine.state != 1, 200);
				if (i % 2 == 0) {
					press(50);
				}
			}
			Thread.sleep(20);
		}
		return GameEngine.state == 10;
	}
}
