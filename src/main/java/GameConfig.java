import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class GameConfig 
{
	public static GameScreen mainScreen;		// 当前屏幕
	public static boolean enabled=true;
	public static Command okCommand;
	public static Command backCommand;

	public static int menuMode=2;
	public static int startLevel=1;

	public static boolean paused;

	/**
	 * True only while keyPressed runs mapKeyCode; remapKey and translateKey apply their tables
	 * only when it is false.
	 */
	public static boolean keyMapBypass;

	static
	{
		new MenuController();
		paused=true;
		keyMapBypass=false;
		new Hashtable();
		new Hashtable();
		new Hashtable();
		new Vector();
	}
}
