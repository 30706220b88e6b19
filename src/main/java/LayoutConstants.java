/**
 * Values are computed once at class initialization, so screen dimensions must already be final
 * before first access; width 176 gives centerX 88 and leftColumnX 54.
 */
public final class LayoutConstants {
	public static final int leftColumnX = GameCanvas2.screenWidth / 2 - 34;
	public static final int centerRowY = GameCanvas2.screenHeight / 2 - 46;
	public static final int secondColumnX = GameCanvas2.screenWidth / 2 - 51;
	public static final int secondRowY = GameCanvas2.screenHeight / 2 - 45;
	public static final int thirdColumnX = GameCanvas2.screenWidth / 2 - 66;
	/**
	 * Three quarters of the height via integer division, e.g. 208 gives 156.
	 */
	public static final int bottomY = GameCanvas2.screenHeight - GameCanvas2.screenHeight / 4;
	public static final int fourthColumnX = GameCanvas2.screenWidth / 2 - 65 + 5;
	public static final int upperRowY = GameCanvas2.screenHeight / 4 - 40;
	public static final int bottomMarginY = GameCanvas2.screenHeight - 48;
	public static final int footerY = GameCanvas2.screenHeight - 51 - 12;
	public static final int rightEdgeX = GameCanvas2.screenWidth - 15 - 1;
	public static final int thirdRowY = GameCanvas2.screenHeight / 3;
	public static final int menuLeftX = GameCanvas2.screenWidth / 2 - 28;
	public static final int menuCenterX = GameCanvas2.screenWidth / 2 - 18;
	public static final int menuOffsetX = GameCanvas2.screenWidth / 2 - 50;
	public static final int menuSmallX = GameCanvas2.screenWidth / 2 - 25 - 10;
	public static final int centerX = GameCanvas2.screenWidth / 2;
	public static final int centerOffsetX = GameCanvas2.screenWidth / 2 - 5;
	public static final int centerLeftX = GameCanvas2.screenWidth / 2 - 22;
	public static final int shiftedCenterX = centerLeftX - 4;
	/**
	 * Offsets net to minus 12, e.g. width 176 gives 164.
	 */
	public static final int rightMarginX = GameCanvas2.screenWidth - 6 - 4 - 6 + 4;
	public static final int rightSideX = GameCanvas2.halfWidth - 25;
	public static final int rightInsetX = GameCanvas2.halfWidth - 4;
	public static final int bottomOffsetY = GameCanvas2.screenHeight - 101;
	public static final int rightInsetAltX = GameCanvas2.halfWidth - 4;
	public static final int lowerBarY = GameCanvas2.screenHeight - 24;
}
