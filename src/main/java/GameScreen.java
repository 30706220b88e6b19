/*
 * Canvas that always reports a width of 240 and, while full-screen mode is on, a height of 300.
 * pressKey and releaseKey let other code feed key events into the canvas key handlers.
 */
import javax.microedition.lcdui.Graphics;

public class GameScreen extends GameCanvas {

	private boolean fullScreenEnabled = false;

	public static boolean fullScreen = true;

	public GameScreen() {

		this.setFullScreenMode(fullScreen);
	}

	public void paint(final Graphics g) {
	}

	public final void pressKey(final int keyCode) {

		this.keyPressed(keyCode);
	}

	public final void releaseKey(final int keyCode) {

		this.keyReleased(keyCode);
	}

	/**
	 * Records the mode so that getHeight knows whether to return 300 or the superclass height.
	 */
	public final void setFullScreenMode(final boolean value) {
		this.fullScreenEnabled = value;
		super.setFullScreenMode(value);
	}

	public final int getHeight() {
		if (fullScreenEnabled)
			return 300;
		else
			return super.getHeight();
	}

	public final int getWidth() {
		return 240;
	}

	public void hideNotify() {
		super.hideNotify();
	}

	public void showNotify() {
		super.showNotify();
	}

}
