import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Reports a fixed width of 240 and, in full screen, a fixed height of 300, whatever the device
 * size.
 */
public class GameCanvas extends Canvas {

  public boolean fullScreen = false;

  public GameCanvas() {
    // Hands this canvas to KeyReleaseTask; releaseKey is public so a release can be delivered
    // through keyReleased.
    new KeyReleaseTask(this);
    fullScreen = false;
  }

  /**Called when key is pressed.
   * @param code - Numeric value of key pressed
   */
  public void keyPressed(int code) {
    super.keyPressed(code);
  }

  /**Called when key is released.
   * @param code - Numeric value of key released
   */
  public void keyReleased(int code) {
    super.keyReleased(code);
  }

  public void releaseKey(int code) {
    this.keyReleased(code);
  }

  /**Called when key is repeated.
   * @param code - Numeric value of key pressed
   */
  public void keyRepeated(int code) {
    super.keyRepeated(code);
  }

  /** Called when the system has determined that the Canvas is being
   * displayed.
   */
  public void showNotify() {
    super.showNotify();
  }

  /** Called when the system has determined that the Canvas is no longer
   * being displayed.
   */
  public void hideNotify() {
    super.hideNotify();
  }

  /**
   * Fixed width, independent of the device display.
   */
  public int getWidth() {
    return 240;
  }

  /**
   *  Causes the application to enter (if <code>true</code>)
   *  or leave (if <code>false</code>)
   *  full-screen mode.
   */
  public void setFullScreenMode(boolean mode) {
    // The flag is set before the platform call, so getHeight already matches the new mode if it is
    // queried during the switch.
    fullScreen = mode;
    super.setFullScreenMode(mode);
  }

  /**
   * Returns the height of the <code>Canvas</code>, in pixels: 300 in full
   * screen mode, otherwise the height reported by <code>Canvas</code>.
   * @return The height, in pixels, of the <code>Canvas</code>.
   */
  public int getHeight() {
    if (fullScreen) {
      return 300;
    } else {
      return super.getHeight();
    }
  }

  /** Draws nothing.
   * @param g - Graphics object
   */
  public void paint(Graphics g) {}
}
