/*
 * Runs a pool of at most MAX particles kept in parallel arrays, where slots 0 to count-1 are live
 * and positions use 8 fractional bits. Each spawn method fills slot count and increments count,
 * and returns early when too few slots are free; spawnDebris instead empties the pool first.
 * updateParticles applies acceleration, then velocity, counts life down and drops expired slots by
 * moving the last one in. renderParticles converts positions through Camera and draws a clipped
 * frame chosen by kind, and often by life; for some kinds it also changes kind or life.
 */
import javax.microedition.lcdui.Graphics;

public final class ParticleEffects
{
	/**
	 * Ticks left; updateParticles removes a slot when this reaches 0, and several kinds pick their
	 * frame from it.
	 */
	private static int[] life;
	private static int[] posX;
	private static int[] posY;
	private static int[] velX;
	private static int[] velY;
	private static int[] accelX;
	private static int[] accelY;
	/**
	 * Picks the drawing branch: 0 to 14 are frames cut from image 20, and any other value is used
	 * as an index into GameAssets.images.
	 */
	private static int[] kind;
	/**
	 * Slots at or above count are ignored, so resetting count discards particles without touching
	 * the arrays.
	 */
	public static int count;
	public static final int MAX = 32;

	public static final void updateParticles()
	{
		for (int i = 0; i < count; i++)
		{
			if (life[i] == 0)
			{
				ParticleEffects.removeParticle(i);
				// removeParticle moved the last particle into slot i, so i steps back to handle
				// that particle in this same pass.
				i--;
			} else
			{
				// Velocity changes before position, so velY -3072 with accelY 512 moves the
				// particle by -2560, 10 pixels, on its first tick.
				velX[i] += accelX[i];
				velY[i] += accelY[i];

				posX[i] += velX[i];
				posY[i] += velY[i];

				life[i]--;
			}
		}
	}

	public static final void renderParticles(Graphics g)
	{
		for (int i = 0; i < count; i++)
		{
			int sx = Camera.toScreenX(posX[i]);
			int sy = Camera.toScreenY(posY[i]);

			switch (kind[i])
			{
			case 0:
				// Each frame sets a clip at the screen spot and draws the sheet shifted left by
				// the frame's column, so only that frame shows inside the clip; here it is columns
				// 0 to 2.
				g.setClip(sx, sy, 3, 3);
				ImageLoader.drawImage(
						g,
						GameAssets.images[20],
						sx, sy,
						0);
				break;

			case 1:
			{
				// The frame shrinks as life runs out: lives 0 to 3 pick case 0, 4 to 7 case 1 and
				// 8 to 11 case 2, while 12 or more match no case and draw nothing.
				switch (life[i] * 3 / 12)
				{
				case 0:
					g.setClip(sx, sy, 3, 3);
					ImageLoader.drawImage(
							g,
							GameAssets.images[20],
							sx - 75, sy,
							0);
					break;

				case 1:
					g.setClip(sx, sy, 7, 7);
					ImageLoader.drawImage(
							g,
							GameAssets.images[20],
							sx - 78, sy,
							0);
					break;

				case 2:
					g.setClip(sx, sy, 9, 9);
					ImageLoader.drawImage(
							g,
							GameAssets.images[20],
							sx - 85, sy,
							0);
					break;
				}
				break;
			}

			case 2:
			case 3:
			case 4:
			case 5:
			{
				// Kinds 2 to 5 loop while being drawn: on each even life the kind moves on by one
				// and 5 returns to 2, and kind 5 reuses the frame of kind 3.
				if (kind[i] == 2)
				{
					g.setClip(sx, sy + 4, 19, 11);
					ImageLoader.drawImage(
							g,
							GameAssets.images[20],
							sx - 102, sy + 4,
							0);

					if (life[i] % 2 == 0)
					{
						kind[i] = 3;
					}
				} else if (kind[i] == 3)
				{
					g.setClip(sx, sy, 19, 10);
					ImageLoader.drawImage(
							g,
							GameAssets.images[20],
							sx - 121, sy,
							0);

					if (life[i] % 2 == 0)
					{
						kind[i] = 4;
					}
				} else if (kind[i] == 4)
				{
					g.setClip(sx, sy - 4, 19, 14);
					ImageLoader.drawImage(
							g,
							GameAssets.images[20],
							sx - 140, sy - 4,
							0);

					if (life[i] % 2 == 0)
					{
						kind[i] = 5;
					}
				} else if (kind[i] == 5)
				{
					g.setClip(sx, sy, 19, 10);
					ImageLoader.drawImage(
							g,
							GameAssets.images[20],
							sx - 121, sy,
							0);

					if (life[i] % 2 == 0)
					{
						kind[i] = 2;
					}
				}

				// Once the 19-pixel frame lies fully left of the screen, life is zeroed so that
				// the next update removes the particle.
				if (sx < -19)
				{
					life[i] = 0;
				}
				break;
			}

			// Lives 7, 5, 3 and 1 are drawn and lives 6, 4, 2 and 0 are not.
			case 6:
			{
				// blinks during the last frames of its life
				if (life[i] >= 8 || life[i] % 2 != 0)
				{
					g.setClip(sx, sy, 3, 3);
					ImageLoader.drawImage(
							g,
							GameAssets.images[20],
							sx, sy,
							0);
				}
				break;
			}

			case 7:
			{
				// 16777215 is 0xFFFFFF, so the particle is one white pixel.
				g.setColor(16777215);
				g.setClip(sx, sy, 1, 1);
				g.fillRect(sx, sy, 1, 1);
				break;
			}

			case 8:
			{
				// Kinds 8 to 13 choose a frame by exact life and use a default frame for other
				// lives, so after spawning with life 4 or 5 they show the default frame first.
				switch (life[i])
				{
				case 2:
					g.setClip(sx, sy, 8, 5);
					ImageLoader.drawImage(
							g,
							GameAssets.images[20],
							sx - 253, sy - 9,
							0);
					break;

				case 3:
					g.setClip(sx, sy, 9, 5);
					ImageLoader.drawImage(
							g,
							GameAssets.images[20],
							sx - 261, sy - 9,
							0);
					break;

				default:
					g.setClip(sx, sy, 7, 3);
					ImageLoader.drawImage(
							g,
							GameAssets.images[20],
							sx - 246, sy - 9,
							0);
					break;
				}
				break;
			}

			case 9:
			{
				switch (life[i])
				{
				case 2:
					g.setClip(sx, sy, 8, 5);
					ImageLoader.drawImage(
							g,
							GameAssets.images[20],
							sx - 231, sy - 9,
							0);
					break;

				case 3:
					g.setClip(sx, sy, 9, 5);
					ImageLoader.drawImage(
							g,
							GameAssets.images[20],
							sx - 222, sy - 9,
							0);
					break;

				default:
					g.setClip(sx, sy, 7, 3);
					ImageLoader.drawImage(
							g,
							GameAssets.images[20],
							sx - 239, sy - 9,
							0);
					break;
				}
				break;
			}

			case 10:
			{
				switch (life[i])
				{
				case 2:
					g.setClip(sx, sy, 11, 8);
					ImageLoader.drawImage(
							g,
							GameAssets.images[20],
							sx - 456, sy,
							0);
					break;

				case 3:
					g.setClip(sx, sy, 15, 8);
					ImageLoader.drawImage(
							g,
							GameAssets.images[20],
							sx - 467, sy,
							0);
					break;

				case 4:
					g.setClip(sx, sy, 15, 8);
					ImageLoader.drawImage(
							g,
							GameAssets.images[20],
							sx - 395, sy,
							0);
					break;

				default:
					g.setClip(sx, sy, 10, 5);
					ImageLoader.drawImage(
							g,
							GameAssets.images[20],
							sx - 446, sy,
							0);
					break;
				}
				break;
			}

			case 11:
			{
				switch (life[i])
				{
				case 2:
					g.setClip(sx, sy, 11, 8);
					ImageLoader.drawImage(
							g,
							GameAssets.images[20],
							sx - 425, sy,
							0);
					break;

				case 3:
					g.setClip(sx, sy, 15, 8);
					ImageLoader.drawImage(
							g,
							GameAssets.images[20],
							sx - 410, sy,
							0);
					break;

				case 4:
					g.setClip(sx, sy, 16, 8);
					ImageLoader.drawImage(
							g,
							GameAssets.images[20],
							sx - 221, sy,
							0);
					break;

				default:
					g.setClip(sx, sy, 11, 7);
					ImageLoader.drawImage(
							g,
							GameAssets.images[20],
							sx - 436, sy,
							0);
					break;
				}
				break;
			}

			case 12:
			{
				switch (life[i])
				{
				case 2:
					g.setClip(sx, sy, 17, 10);
					ImageLoader.drawImage(
							g,
							GameAssets.images[20],
							sx - 336, sy,
							0);
					break;

				case 3:
					g.setClip(sx, sy, 23, 8);
					ImageLoader.drawImage(
							g,
							GameAssets.images[20],
							sx - 353, sy,
							0);
					break;

				case 4:
					g.setClip(sx, sy, 31, 8);
					ImageLoader.drawImage(
							g,
							GameAssets.images[20],
							sx - 379, sy,
							0);
					break;

				default:
					g.setClip(sx, sy, 19, 7);
					ImageLoader.drawImage(
							g,
							GameAssets.images[20],
							sx - 316, sy,
							0);
					break;
				}
				break;
			}

			case 13:
			{
				switch (life[i])
				{
				case 2:
					g.setClip(sx, sy, 17, 10);
					ImageLoader.drawImage(
							g,
							GameAssets.images[20],
							sx - 279, sy,
							0);
					break;

				case 3:
					g.setClip(sx, sy, 23, 8);
					ImageLoader.drawImage(
							g,
							GameAssets.images[20],
							sx - 256, sy,
							0);
					break;

				case 4:
					g.setClip(sx, sy, 31, 8);
					ImageLoader.drawImage(
							g,
							GameAssets.images[20],
							sx - 222, sy,
							0);
					break;

				default:
					g.setClip(sx, sy, 19, 7);
					ImageLoader.drawImage(
							g,
							GameAssets.images[20],
							sx - 297, sy,
							0);
					break;
				}
				break;
			}

			case 14:
			{
				// Sparks start at life 6 with the 13 by 13 frame and shrink by 2 pixels per tick;
				// each step also moves the top down 1 pixel, which keeps the centre fixed.
				switch (life[i])
				{
				case 2:
					g.setClip(sx, sy + 4, 5, 5);
					ImageLoader.drawImage(
							g,
							GameAssets.images[20],
							sx - 162, sy + 4,
							0);
					break;

				case 3:
					g.setClip(sx, sy + 3, 7, 7);
					ImageLoader.drawImage(
							g,
							GameAssets.images[20],
							sx - 166, sy + 3,
							0);
					break;

				case 4:
					g.setClip(sx, sy + 2, 9, 9);
					ImageLoader.drawImage(
							g,
							GameAssets.images[20],
							sx - 173, sy + 2,
							0);
					break;

				case 5:
					g.setClip(sx, sy + 1, 11, 11);
					ImageLoader.drawImage(
							g,
							GameAssets.images[20],
							sx - 183, sy + 1,
							0);
					break;

				case 6:
					g.setClip(sx, sy + 0, 13, 13);
					ImageLoader.drawImage(
							g,
							GameAssets.images[20],
							sx - 194, sy + 0,
							0);
					break;

				default:
					g.setClip(sx, sy + 5, 3, 3);
					ImageLoader.drawImage(
							g,
							GameAssets.images[20],
							sx - 159, sy + 5,
							0);
					break;
				}
				break;
			}

			// Any other kind is itself an index into GameAssets.images and is drawn whole, clipped
			// to that image's size.
			default:
			{
				g.setClip(
						sx, sy,
						ImageLoader.getImageWidth(GameAssets.images[kind[i]]),
						ImageLoader.getImageHeight(GameAssets.images[kind[i]]));

				ImageLoader.drawImage(
						g,
						GameAssets.images[kind[i]],
						sx, sy,
						0);
				break;
			}
			}
		}
	}

	public static final void spawnSparks(Sprite sp)
	{
		// Returns unless at least seven slots are free: count 26 gives 32 >= MAX, so nothing
		// spawns.
		if (count + 6 >= MAX)
		{
			return;
		}

		// The centre is half of box offset plus box size, moved to 8 fractional bits: offset 2 and
		// width 12 give 14 << 8 >> 1 = 1792, 7 pixels.
		int cx = sp.posX + ((GameAssets.entityBoxX[sp.type] + GameAssets.entityBoxW[sp.type]) << 8 >> 1);
		int cy = sp.posY + ((GameAssets.entityBoxY[sp.type] + GameAssets.entityBoxH[sp.type]) << 8 >> 1);

		// State 2 moves the centre by 4096, which is 16 pixels.
		if (GameEngine.state == 2)
		{
			cx += 4096;

			if (GameState.currentLevel == 8)
			{
				cy += 4096;
			}
		}

		// The six sparks leave at 60-degree spacing, since 884/1024 is close to sin 60 degrees,
		// each at about 4 pixels per tick.
		int i = count;

		life[i] = 6;
		posX[i] = cx;
		posY[i] = cy;
		velX[i] = 1024;
		velY[i] = 0;
		accelX[i] = 0;
		accelY[i] = 0;
		kind[i] = 14;
		count++;

		i = count;
		life[i] = 6;
		posX[i] = cx;
		posY[i] = cy;
		velX[i] = 512;
		velY[i] = -884;
		accelX[i] = 0;
		accelY[i] = 0;
		kind[i] = 14;
		count++;

		i = count;
		life[i] = 6;
		posX[i] = cx;
		posY[i] = cy;
		velX[i] = -512;
		velY[i] = -884;
		accelX[i] = 0;
		accelY[i] = 0;
		kind[i] = 14;
		count++;

		i = count;
		life[i] = 6;
		posX[i] = cx;
		posY[i] = cy;
		velX[i] = -1024;
		velY[i] = 0;
		accelX[i] = 0;
		accelY[i] = 0;
		kind[i] = 14;
		count++;

		i = count;
		life[i] = 6;
		posX[i] = cx;
		posY[i] = cy;
		velX[i] = -512;
		velY[i] = 884;
		accelX[i] = 0;
		accelY[i] = 0;
		kind[i] = 14;
		count++;

		i = count;
		life[i] = 6;
		posX[i] = cx;
		posY[i] = cy;
		velX[i] = 512;
		velY[i] = 884;
		accelX[i] = 0;
		accelY[i] = 0;
		kind[i] = 14;
		count++;
	}

	public static final void spawnShockwaveLeft()
	{
		if (count == MAX)
		{
			return;
		}

		int i = count;
		life[i] = 5;

		posX[i] = PlayerLogic.player.posX;
		// 8192 places the effect 32 pixels below the player; it moves 4 pixels per tick during its
		// 5 ticks.
		posY[i] = PlayerLogic.player.posY + 8192;
		velX[i] = -1024;
		velY[i] = 0;
		accelX[i] = 0;
		accelY[i] = 0;
		kind[i] = 12;
		count++;
	}

	public static final void spawnShockwaveRight()
	{
		if (count == MAX)
		{
			return;
		}

		int i = count;
		life[i] = 5;

		posX[i] = PlayerLogic.player.posX;
		posY[i] = PlayerLogic.player.posY + 8192;
		velX[i] = 1024;
		velY[i] = 0;
		accelX[i] = 0;
		accelY[i] = 0;
		kind[i] = 13;
		count++;
	}

	public static final void spawnBurstRight()
	{
		if (count == MAX)
		{
			return;
		}

		int i = count;
		life[i] = 5;

		posX[i] = PlayerLogic.player.posX;

		posY[i] = PlayerLogic.player.posY + 8192;
		velX[i] = 1024;
		velY[i] = 0;
		accelX[i] = 0;
		accelY[i] = 0;
		kind[i] = 10;
		count++;
	}

	public static final void spawnBurstLeft()
	{
		if (count == MAX)
		{
			return;
		}

		int i = count;
		life[i] = 5;

		posX[i] = PlayerLogic.player.posX;
		posY[i] = PlayerLogic.player.posY + 8192;
		velX[i] = -1024;
		velY[i] = 0;
		accelX[i] = 0;
		accelY[i] = 0;
		kind[i] = 11;
		count++;
	}

	public static final void spawnSmokeRight()
	{
		if (count == MAX)
		{
			return;
		}

		int i = count;
		life[i] = 4;

		// The right-hand smoke starts 4096 units, 16 pixels, further right than the left-hand one.
		posX[i] = PlayerLogic.player.posX + 4096;
		posY[i] = PlayerLogic.player.posY + 8192;
		velX[i] = 512;
		velY[i] = 0;
		accelX[i] = 0;
		accelY[i] = 0;
		kind[i] = 8;
		count++;
	}

	public static final void spawnSmokeLeft()
	{
		if (count == MAX)
		{
			return;
		}

		int i = count;
		life[i] = 4;

		posX[i] = PlayerLogic.player.posX;
		posY[i] = PlayerLogic.player.posY + 8192;
		velX[i] = -512;
		velY[i] = 0;
		accelX[i] = 0;
		accelY[i] = 0;
		kind[i] = 9;
		count++;
	}

	public static final void spawnSparkles()
	{
		// velY * 16 / 4096 equals velY / 256, so velY 2048 gives 8 sparkles and any velY below 256
		// gives none.
		int target = PlayerLogic.player.velY * 16 / 4096;

		for (int n = 0; n < target; n++)
		{
			if (count == MAX)
			{
				return;
			}

			posX[count] = PlayerLogic.player.posX + 2048;
			posY[count] = PlayerLogic.player.posY + 10240;
			velX[count] = GameEngine.nextRandom(2048) - 1024;
			velY[count] = (3072 + GameEngine.nextRandom(1024)) * -1;
			life[count] = GameEngine.nextRandom(16);
			accelY[count] = 512;
			kind[count] = 7;
			count++;
		}
	}

	public static final void spawnDebris(int facingDir, int wetFlag)
	{
		// Zeroing count discards every existing particle before the loop refills the pool.
		count = 0;

		for (int i = 0; i < 32; i++)
		{
			if (count == MAX)
			{
				return;
			}

			int state = PlayerLogic.state;

			switch (state)
			{
			// In player state 2, debris starts 24 pixels right of and 20 pixels below the player
			// and moves right and upward, with gravity 128.
			case 2:
				accelY[count] = 128;
				posX[count] = PlayerLogic.player.posX + 6144;
				posY[count] = PlayerLogic.player.posY + 5120;
				velX[count] = GameEngine.nextRandom(3072) + 1536;
				velY[count] = GameEngine.nextRandom(12600) * -1;
				life[count] = GameEngine.nextRandom(12);
				break;

			// facingDir and wetFlag scale the velocities, so a wetFlag of 0 gives no starting
			// vertical speed.
			default:
				posX[count] = PlayerLogic.player.posX + 3072 + GameEngine.nextRandom(2048) + GameEngine.nextRandom(2048);
				posY[count] = PlayerLogic.player.posY + 6144 + GameEngine.nextRandom(2048) + GameEngine.nextRandom(2048);
				life[count] = GameEngine.nextRandom(8) + 8;
				accelY[count] = 256;

				// When nextRandom(8) returns 0 the particle moves along facingDir; otherwise it
				// moves against it, with a wider random speed.
				if (GameEngine.nextRandom(8) == 0)
				{
					velX[count] = facingDir * (12 + GameEngine.nextRandom(2));
					velY[count] = wetFlag * (10 + GameEngine.nextRandom(2));
				} else
				{
					velX[count] = facingDir * -(8 + GameEngine.nextRandom(12));
					velY[count] = wetFlag * (8 + GameEngine.nextRandom(8));
				}
				break;
			}

			kind[count] = 0;
			count++;
		}
	}

	public static final void spawnDust(Sprite sp)
	{
		if (count == MAX)
		{
			return;
		}

		// If vertical speed is at least horizontal speed, dust spreads randomly along X; otherwise
		// it sits 8 pixels behind the horizontal motion, so velX -300 puts it at posX + 2048.
		if (GameEngine.absValue(sp.velX) <= GameEngine.absValue(sp.velY))
		{
			posX[count] = sp.posX + GameEngine.nextRandom(1536);
		} else
		{
			int ox = sp.velX < 0 ? 2048 : -2048;
			posX[count] = sp.posX + ox;
		}

		posY[count] = sp.posY + GameEngine.nextRandom(1536);
		velX[count] = 0;
		velY[count] = 0;
		accelX[count] = 0;
		accelY[count] = 0;
		life[count] = GameEngine.nextRandom(8) + 4;
		kind[count] = 1;
		count++;
	}

	public static final void spawnBolt(int px, int py)
	{
		if (count == MAX)
		{
			return;
		}

		// The random sign sends bolts either way; with life 16, kind 6 shows steadily until life
		// falls below 8.
		int speed = GameEngine.nextRandom(2048) * (GameEngine.nextRandom(2) == 0 ? -1 : 1);
		velX[count] = speed;
		velY[count] = -(1024 + GameEngine.nextRandom(1024));
		posX[count] = px;
		posY[count] = py;
		accelY[count] = 256;
		kind[count] = 6;
		life[count] = 16;
		count++;
	}

	/**
	 * Delegates with useCamera false, so px and py are taken as world coordinates.
	 */
	public static final void spawnSpray(int qty, int px, int py, int kindId, int angle)
	{
		spawnSprayCore(qty, px, py, kindId, false);
	}

	private static void spawnSprayCore(int qty, int px, int py, int kindId, boolean useCamera)
	{
		for (int i = 0; i < qty; i++)
		{
			if (count == MAX)
			{
				return;
			}

			velX[count] = GameEngine.nextRandom(1024) - 512;
			velY[count] = -(1024 + GameEngine.nextRandom(1024));

			posX[count] = px;
			posY[count] = py;
			kind[count] = 7;
			accelY[count] = 256;

			// With useCamera set, px and py are relative to the camera and become world
			// coordinates by adding its position.
			if (useCamera)
			{
				posX[count] += Camera.posX;
				posY[count] += Camera.posY;
			}

			// The value passed as kindId becomes the lifetime, and the kind is always 7.
			life[count] = kindId;
			count++;
		}
	}

	public static final void removeParticle(int i)
	{
		// Overwrites slot i with the last live slot, so removal costs the same at any index but
		// changes particle order; i must be below count.
		count--;

		kind[i] = kind[count];
		life[i] = life[count];
		posX[i] = posX[count];
		posY[i] = posY[count];
		velX[i] = velX[count];
		velY[i] = velY[count];
		accelX[i] = accelX[count];
		accelY[i] = accelY[count];
	}

	static
	{
		life = new int[MAX];
		posX = new int[MAX];
		posY = new int[MAX];
		velX = new int[MAX];
		velY = new int[MAX];
		accelX = new int[MAX];
		accelY = new int[MAX];
		kind = new int[MAX];
		count = 0;
	}

	public static final void spawnEmbers()
	{
		int total = 4 + GameEngine.nextRandom(6);

		for (int n = 0; n < total; n++)
		{
			if (count == MAX)
			{
				return;
			}

			// toScreenX maps Camera.posX + halfWidthFixed to 2 * halfWidthFixed >> 8, so embers
			// start at that screen X or further right.
			int baseX = Camera.posX + MainCanvas.halfWidthFixed;

			posX[count] = baseX + GameEngine.nextRandom(MainCanvas.widthFixed);
			// Y ignores the camera, so embers occupy a band from halfHeightFixed downward in world
			// units.
			posY[count] = MainCanvas.halfHeightFixed + GameEngine.nextRandom(MainCanvas.halfHeightFixed);
			// Leftward speed is at least 6 * 256 = 1536, 6 pixels per tick; the long life of 176
			// normally ends when renderParticles sees the ember pass the left edge.
			velX[count] = (6 + GameEngine.nextRandom(6)) * 256 * -1;
			velY[count] = GameEngine.nextRandom(768) * -1;
			accelX[count] = 0;
			accelY[count] = 0;
			life[count] = 176;
			// Each ember starts at a random point in the 2 to 5 cycle, so embers do not animate in
			// step.
			kind[count] = 2 + GameEngine.nextRandom(4);
			count++;
		}
	}

	public static final void spawnSmokePair()
	{
		// two particles are added, so both slots must be free
		if (count + 2 > MAX)
		{
			return;
		}

		// -------- Smoke #1 --------
		int i = count;

		// Both puffs use kind 1, so their life of 4 or more picks a shrinking frame.
		posX[i] = PlayerLogic.player.posX + 3072 + GameEngine.nextRandom(2048);
		posY[i] = PlayerLogic.player.posY + 2048 + GameEngine.nextRandom(2048);
		velX[i] = 0;
		velY[i] = 0;
		accelX[i] = 0;
		accelY[i] = 0;
		life[i] = GameEngine.nextRandom(8) + 4;
		kind[i] = 1;
		count++;

		// -------- Smoke #2 --------
		i = count;

		posX[i] = PlayerLogic.player.posX + 2048 + GameEngine.nextRandom(2048);
		posY[i] = PlayerLogic.player.posY + 4096 + GameEngine.nextRandom(2048);
		velX[i] = 0;
		velY[i] = 0;
		accelX[i] = 0;
		accelY[i] = 0;
		life[i] = GameEngine.nextRandom(8) + 4;
		kind[i] = 1;
		count++;
	}

	/**
	 * Only count is reset; later spawns overwrite the old array values.
	 */
	public static final void clear()
	{
		count = 0;
	}
}
