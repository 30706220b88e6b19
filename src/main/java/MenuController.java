import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class MenuController extends GameCanvas implements CommandListener
{

    public static int pendingAction;

    /**
     * Synchronized so commands are handled one at a time.
     */
    public final synchronized void commandAction(Command c, Displayable d)
    {
        try {
            if (c == GameConfig.okCommand) {
                pressSoftKey(GameConfig.okAction);
                return;
            } else if (c == GameConfig.backCommand) {
                pressSoftKey(GameConfig.backAction);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On the first call, GX25 or GX15 platforms disable the commands. Throwable is
     * caught because getProperty may throw.
     */
    private static void pressSoftKey(int action)
    {
        if (GameConfig.platformUnchecked) {
            try {
                String platform = System.getProperty("microedition.platform");
                if (platform != null && (platform.equals("GX25") || platform.equals("GX15"))) {
                    GameConfig.commandsEnabled = false;
                }
            } catch (Throwable th) {}
            GameConfig.platformUnchecked = false;
        }

        if (GameConfig.commandsEnabled) {
            pendingAction = action;
            // The key is pressed on its own thread, so this command callback returns without
            // waiting.
            DelayedKeyPress task = new DelayedKeyPress(pendingAction);
            new Thread(task).start();
        }
    }

    public final void paint(Graphics g)
    {
    }
}
