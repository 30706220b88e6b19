/**
 * Tracks a view in fixed point with 8 fractional bits. setTarget picks and clamps a goal,
 * moveTowardTarget steps posX and posY toward it on each call, and toScreenX and toScreenY turn
 * world positions into pixels centred on the view. snapTo resets lockY and jumps straight to the
 * goal.
 */
public final class Camera
{
	public static byte mode;
	public static int offset;
	public static int posX;
	public static int posY;
	public static int targetX;
	public static int targetY;
	public static int minX;
	public static int minY;
	public static int maxX;
	public static int maxY;
	public static int lockY;
	public static int snapDistance;

	public static void moveTowardTarget()
	{
		if ((posX == targetX) &&
				(posY == targetY))
		{
			return;
		}

		int dx = targetX - posX;
		int dy = targetY - posY;
		int dist;
		// Closer than snapDistance (3072, which is 12 pixels) the view lands on the goal;
		// otherwise it steps by dx and dy divided by the distance and scaled by snapDistance.
		if ((dist = GameEngine.approxDistance(dx, dy)) < snapDistance)
		{
			posX = targetX;
			posY = targetY;
			return;
		}

		int stepX = GameEngine.scaleFixed(GameEngine.divFixed(dx, dist), snapDistance);
		int stepY = GameEngine.scaleFixed(GameEngine.divFixed(dy, dist), snapDistance);

		posX += stepX;
		posY += stepY;
	}

	public static void snapTo(int x, int y)
	{
		// Lowering lockY lets any goal Y of -10000 or more pass the Y check in setTarget.
		lockY = -10000;
		setTarget(x, y);
		posX = targetX;
		posY = targetY;
	}

	public static void setTarget(int x, int y)
	{
		// ------------------ MODE LOGIC ------------------
		if ((PlayerLogic.state != 2) &&
				(PlayerLogic.state != 6) &&
				(PlayerLogic.state != 8) &&
				(PlayerLogic.state != 17) &&
				(PlayerLogic.state != 16))
		{
			switch (mode)
			{
			case 6:
				x = posX + offset;
				break;

			case 8:
				lockY = posY - offset;
				y = lockY;
				break;

			case 4:
				x = posX - offset;
				break;

			case 2:
				lockY = posY + offset;
				y = lockY;
				break;
			}
		}

		if ((x == targetX) &&
				(y == targetY))
		{
			return;
		}

		// ------------------ X CLAMP ------------------
		targetX = x;

		if (targetX < minX)
			targetX = minX;

		if (targetX > maxX)
			targetX = maxX;

		// ------------------ Y CLAMP ------------------
		if (y < lockY)
		{
			// A Y below lockY keeps the old targetY, even though targetX has already been updated.
			return;
		}

		targetY = y;

		if (targetY < minY)
			targetY = minY;

		if (targetY > maxY)
			targetY = maxY;
	}

	public static int toScreenX(int worldX)
	{
		// The shift applies after the sum: world 5120 with posX 2560 and halfWidthFixed 30720
		// gives 33280 >> 8 = 130.
		return worldX - posX + MainCanvas.halfWidthFixed >> 8;
	}

	public static int toScreenY(int worldY)
	{
		return worldY - posY + MainCanvas.halfHeightFixed >> 8;
	}

	public static boolean overlapsArea(int x, int y, int w, int h)
	{
		return GameEngine.rectsIntersect(x, y, w, h, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
	}

	static
	{
		mode = 0;
		offset = 0;
		snapDistance = 3072;
		posX = posY = targetX = targetY = minX = minY = maxX = maxY = lockY = 0;
	}
}
