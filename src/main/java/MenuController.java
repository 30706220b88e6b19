import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class MenuController extends GameCanvas implements CommandListener
{

    public static int pendingLevel;

    /**
     * Synchronized so commands are handled one at a time.
     */
    public final synchronized void commandAction(Command c, Displayable d)
    {
        try {
            if (c == GameConfig.okCommand) {
                launchLevel(GameConfig.menuMode);
                return;
            } else if (c == GameConfig.backCommand) {
                launchLevel(GameConfig.startLevel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On the first call after a pause, GX25 or GX15 platforms disable launching. Throwable is
     * caught because getProperty may throw.
     */
    private static void launchLevel(int level)
    {
        if (GameConfig.paused) {
            try {
                String platform = System.getProperty("microedition.platform");
                if (platform != null && (platform.equals("GX25") || platform.equals("GX15"))) {
                    GameConfig.enabled = false;
                }
            } catch (Throwable th) {}
            GameConfig.paused = false;
        }

        if (GameConfig.enabled) {
            pendingLevel = level;
            // The level starts on its own thread, so this command callback returns without
            // waiting.
            DelayedKeyPress task = new DelayedKeyPress(pendingLevel);
            new Thread(task).start();
        }
    }

    public final void paint(Graphics g)
    {
    }
}
