/**
 * Presses a soft key on its own thread, for a command that stands in for it.
 */
public final class DelayedKeyPress implements Runnable {

    /**
     * 1 presses key code -6 and 2 presses -7; run returns at once for any other value.
     */
    private int action;

    public DelayedKeyPress(int action) {
        this.action = action;
    }

    /**
     * Blocks the running thread for 200 ms between the press and the release of the chosen key.
     */
    public final void run() {
        GameScreen screen = GameConfig.mainScreen;
        if (this.action == 1) {
            screen.pressKey(-6);
            try {
                // An interrupt cuts the wait short and only prints the trace, so the release below
                // still runs.
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            screen.releaseKey(-6);
        } else {
            if (this.action != 2) {
                return;
            }

            screen.pressKey(-7);
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            screen.releaseKey(-7);
        }
    }
}
