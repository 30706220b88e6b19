/*
 * Static settings shared across screens: the game canvas, its soft-key commands and action codes,
 * and the key-remapping bypass flag.
 */
import javax.microedition.lcdui.Command;

public final class GameConfig 
{
	public static GameScreen mainScreen;		// the game canvas
	public static boolean commandsEnabled=true;
	public static Command okCommand;
	public static Command backCommand;

	public static int okAction=2;
	public static int backAction=1;

	public static boolean platformUnchecked=true;

	public static boolean keyMapBypass=false;
}
