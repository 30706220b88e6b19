/**
 * Releases held keys automatically: each pollInterval milliseconds it checks the three held flags,
 * and for each one held longer than holdTimeout since its press time it calls canvas.releaseKey
 * with that key's code and clears the flag and time. Callers set the flags and times, and end the
 * loop through stopped.
 */
public final class KeyReleaseTask extends Thread
{

    public GameCanvas canvas;
    public boolean leftHeld;
    public boolean rightHeld;
    public boolean fireHeld;
    public long leftPressedAt;
    public long rightPressedAt;
    public long firePressedAt;
    public boolean stopped;
    public static long pollInterval = 300L;
    public static long holdTimeout = 500L;

    public KeyReleaseTask(GameCanvas canvas)
    {
        this.canvas = canvas;
    }

    public final void run()
    {
        // As a do-while, one sleep-and-check pass always runs even if stopped is already true. An
        // interrupt only prints a message and the checks still run. With 300 and 500, a key
        // pressed at time t is released between t+500 and t+800.
        do
        {
            try
            {
                Thread.sleep(pollInterval);
            }
            catch(InterruptedException e)
            {
                System.out.println("FireKeyReleaseTask interrupted.");
            }
            if(leftHeld && System.currentTimeMillis() - leftPressedAt > holdTimeout)
            {
                canvas.releaseKey(-6);
                leftHeld = false;
                leftPressedAt = 0L;
            }
            if(rightHeld && System.currentTimeMillis() - rightPressedAt > holdTimeout)
            {
                canvas.releaseKey(-7);
                rightHeld = false;
                rightPressedAt = 0L;
            }
            if(fireHeld && System.currentTimeMillis() - firePressedAt > holdTimeout)
            {
                canvas.releaseKey(-10);
                fireHeld = false;
                firePressedAt = 0L;
            }
        } while(!stopped);
    }
}
