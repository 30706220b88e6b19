import javax.microedition.lcdui.Canvas;

public final class KeyMapper {

	private KeyMapper() {
	}

	/**
	 * The canvas's game action for a key code; 0 (no action) for a code the device does not know.
	 */
	public static int mapAction(Canvas canvas, int keyCode) {
		try {
			return canvas.getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}
}
