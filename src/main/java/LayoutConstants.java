/**
 * Screen positions for menus and panels, each computed once when the class is initialized from
 * MainCanvas's screen size, so they do not follow later changes to it; most are offsets from the
 * screen centre or from an edge.
 */
public final class LayoutConstants {
	public static final int leftColumnX = MainCanvas.screenWidth / 2 - 34;
	public static final int centerRowY = MainCanvas.screenHeight / 2 - 46;
	public static final int secondColumnX = MainCanvas.screenWidth / 2 - 51;
	public static final int secondRowY = MainCanvas.screenHeight / 2 - 45;
	public static final int thirdColumnX = MainCanvas.screenWidth / 2 - 66;
	/**
	 * Three quarters of the way down the screen: 156 on a screen 208 px tall.
	 */
	public static final int bottomY = MainCanvas.screenHeight - MainCanvas.screenHeight / 4;
	/**
	 * Works out to screenWidth / 2 - 60.
	 */
	public static final int fourthColumnX = MainCanvas.screenWidth / 2 - 65 + 5;
	public static final int upperRowY = MainCanvas.screenHeight / 4 - 40;
	public static final int bottomMarginY = MainCanvas.screenHeight - 48;
	public static final int footerY = MainCanvas.screenHeight - 51 - 12;
	public static final int rightEdgeX = MainCanvas.screenWidth - 15 - 1;
	public static final int thirdRowY = MainCanvas.screenHeight / 3;
	public static final int menuLeftX = MainCanvas.screenWidth / 2 - 28;
	public static final int menuCenterX = MainCanvas.screenWidth / 2 - 18;
	public static final int menuOffsetX = MainCanvas.screenWidth / 2 - 50;
	public static final int menuSmallX = MainCanvas.screenWidth / 2 - 25 - 10;
	public static final int centerX = MainCanvas.screenWidth / 2;
	public static final int centerOffsetX = MainCanvas.screenWidth / 2 - 5;
	public static final int centerLeftX = MainCanvas.screenWidth / 2 - 22;
	/**
	 * Reads centerLeftX, which is initialized on the line above, giving screenWidth / 2 - 26 (62
	 * at width 176).
	 */
	public static final int shiftedCenterX = centerLeftX - 4;
	/**
	 * Works out to screenWidth - 12, e.g. 164 at width 176.
	 */
	public static final int rightMarginX = MainCanvas.screenWidth - 6 - 4 - 6 + 4;
	public static final int rightSideX = MainCanvas.halfWidth - 25;
	public static final int menuArrowUpX = MainCanvas.halfWidth - 4;
	public static final int menuArrowUpY = MainCanvas.screenHeight - 101;
	public static final int menuArrowDownX = MainCanvas.halfWidth - 4;
	public static final int menuArrowDownY = MainCanvas.screenHeight - 24;
}
