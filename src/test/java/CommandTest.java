/*
 * Checks that on the world map the OK command set on the canvas opens the same pause menu (menu
 * state 5, engine paused) as the right soft key, by handing the command to the canvas's listener
 * as the phone would.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class CommandTest {

	@Test
	public void okCommandOpensThePauseMenuLikeTheRightSoftKey() throws Exception {
		Game.startToTitle();
		Game.toMainMenu();
		Game.toWorldMap();
		assertSame(MainCanvas.instance, GameConfig.mainScreen);
		// The command list and the listener are not public on Displayable, so both are read by
		// reflection through call.
		Vector<?> commands = (Vector<?>) call("getCommands");
		assertTrue(commands.contains(GameConfig.okCommand) && commands.contains(GameConfig.backCommand));
		assertFalse(Menu.active);
		// the phone hands the chosen command to the canvas's listener
		((CommandListener) call("getCommandListener")).commandAction(GameConfig.okCommand, MainCanvas.instance);
		assertTrue(Game.waitFor(() -> Menu.active, 3000));
		assertEquals(5, Menu.state);
		assertTrue(GameEngine.transitioning);
	}

	/**
	 * Looks up a declared no-argument method of Displayable by name and invokes it on the one
	 * shared canvas.
	 */
	private static Object call(String name) throws Exception {
		Method m = Displayable.class.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(MainCanvas.instance);
	}
}
