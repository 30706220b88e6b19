/*
 * Keeps a fixed pool of 127 game objects, updates them each frame and draws them. spawn takes the
 * next free slot, resets it and sets its per-type flags, physics, animation and mode. updateAll
 * then runs animation, velocity steps, tile collision, impulse and gravity summing and the
 * per-type behaviour in tick for each active sprite whose flag bits allow it, and finally compacts
 * away sprites whose alive is false. render draws the pool from last slot to first in two passes,
 * so the second pass lands some types, and the front half of type 5 rings, on top. Positions,
 * velocities and probe offsets are 8.8 fixed point (256 per pixel), and the collision helpers
 * share the static probeX and probeY.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite {

	/**
	 * Index into the GameAssets frame tables; setAnimFrame and setFrameForType set it, and
	 * updateAll steps it through frameNext.
	 */
	public int frame;
	/**
	 * Ticks left before the next frame when flag 0x2 is set; the frame changes once it drops below
	 * zero, so a frameTicks value of 2 shows the frame for three updates.
	 */
	public int frameTimer;
	/**
	 * Image slot loaded by spawn and released by remove; render draws frame parts from
	 * GameAssets.images at this index.
	 */
	public int animId;
	/**
	 * Per-type countdown; tick decrements it once per call in engine states 1 and 6, before the
	 * type's own logic reads it.
	 */
	public int timer;
	/**
	 * World position in 8.8 fixed point, so 256 is one pixel; the collision probe and the screen
	 * box are measured from it.
	 */
	public int posX;
	public int posY;
	/**
	 * Velocity added to the position on each update when flag 0x4 is set; it is then recomputed
	 * from the impulses and clamped to limitX and limitY.
	 */
	public int velX;
	public int velY;
	/**
	 * One-update accelerations summed into the velocity and then zeroed; tick runs after that
	 * step, so impulses it adds take effect on the next update.
	 */
	public int impulseX;
	public int impulseY;
	/**
	 * Added to impulseY on every physics step.
	 */
	public int gravity;
	/**
	 * Per-type rate in 8.8: distance per tick for types moved directly in tick, or the size of an
	 * impulse or jump for others.
	 */
	public int speed;
	/**
	 * Velocity is clamped to between -limit and +limit on each axis, so a limit of 0 keeps that
	 * axis still.
	 */
	public int limitX;
	public int limitY;
	/**
	 * Per-type data: spawn arguments, the detection rectangle from computeBounds (x, y, width,
	 * height), the ring tilt for type 5, phase counters and similar values.
	 */
	public int[] params = new int[4];
	/**
	 * Index into the GameAssets per-type tables for box, kind and first animation entry.
	 */
	public byte type;
	/**
	 * Either a facing sign of 1 or -1, or a keypad-style direction code (4 left, 6 right, 8 up, 2
	 * down; 1, 3, 7 and 9 for diagonals) for types 1, 19 and 101.
	 */
	public byte direction;
	/**
	 * Bit set read by updateAll: 0x1 skips the sprite, 0x2 animates, 0x4 applies velocity and
	 * impulses, 0x8 resolves tile collisions, 0x10 runs tick, and 0x20 limits updates to near the
	 * screen in engine states 1, 3 and 6.
	 */
	public byte flags;
	/**
	 * Per-type state-machine value read by tick; spawn remaps it for some types.
	 */
	public byte mode;
	/**
	 * Cleared to mark a sprite for removal at the end of updateAll.
	 */
	public boolean alive;
	/**
	 * Sprite spawned and watched by a type 15 sprite; it is set back to null when that sprite
	 * dies.
	 */
	public Sprite target;
	/**
	 * Number of active sprites; pool[0] to pool[count-1] are live and the rest are spare.
	 */
	public static int count = 0;
	/**
	 * All 127 sprite objects, created once; spawn and remove swap entries instead of allocating or
	 * freeing them.
	 */
	public static final Sprite[] pool;
	/**
	 * Collision probe point in 8.8, overwritten by every loadProbe, collides, tileAt and
	 * tileIndexAt call.
	 */
	public static int probeX = 0;
	public static int probeY = 0;
	/**
	 * Ring parameters read by render for types 3, 4 and 5: base radius in pixels, current rotation
	 * in degrees, rotation per frame, source strip shift and number of dots.
	 */
	public static int radius;
	public static int angle;
	public static int angleStep;
	public static int offset;
	public static int segments;

	/**
	 * Returns a pooled sprite to its defaults; a flags value of 1 keeps updateAll from updating it
	 * until spawn assigns per-type flags.
	 */
	private static void reset(final Sprite spr) {
		spr.type = 0;
		spr.flags = 1;
		spr.frame = 0;
		spr.frameTimer = 0;
		spr.animId = 0;
		spr.direction = 0;
		spr.mode = 0;
		spr.posX = 0;
		spr.posY = 0;
		spr.velX = 0;
		spr.velY = 0;
		spr.limitX = 0;
		spr.limitY = 0;
		spr.impulseX = 0;
		spr.impulseY = 0;
		spr.gravity = 0;
		spr.speed = 0;
		spr.timer = 0;
		spr.params[0] = 0;
		spr.params[1] = 0;
		spr.params[2] = 0;
		spr.params[3] = 0;
		spr.alive = true;
		spr.target = null;
	}

	/**
	 * Releases the image, then swaps the slot with the last active one and shrinks count, which
	 * changes the order. Example: with count 5, remove(1) swaps pool[1] with pool[4] and count
	 * becomes 4, so a caller looping over the pool must visit index 1 again.
	 */
	public static final void remove(final int sprIndex) {
		GameAssets.releaseImage(Sprite.pool[sprIndex].animId);
		--Sprite.count;
		final Sprite t = Sprite.pool[sprIndex];
		Sprite.pool[sprIndex] = Sprite.pool[Sprite.count];
		Sprite.pool[Sprite.count] = t;
	}

	/**
	 * Removes every sprite except PlayerLogic.player, stepping i back after each removal because
	 * remove moves another sprite into slot i.
	 */
	public static final void removeDead() {
		for (int i = 0; i < Sprite.count; ++i) {
			if (Sprite.pool[i] != PlayerLogic.player) {
				remove(i);
				--i;
			}
		}
	}

	/**
	 * The loop bound is read again on each pass, so sprites spawned during the loop are appended
	 * at count and still updated in this same pass.
	 */
	public static final void updateAll() {
		for (int i = 0; i < Sprite.count; ++i) {
			final Sprite spr;
			// A sprite is updated only if bit 0x1 is clear and, in states 1, 6 and 3 for sprites
			// with bit 0x20, its screen box touches the screen grown by half a screen width and
			// height on each side.
			if (((spr = Sprite.pool[i]).flags & 0x1) == 0x0
					&& (GameEngine.state != 1
							&& GameEngine.state != 6
							&& GameEngine.state != 3
							|| (spr.flags & 0x20) == 0
							|| GameEngine.rectsIntersect(
									GameAssets.entityBoxX[spr.type]
											+ Camera.toScreenX(spr.posX),
									GameAssets.entityBoxY[spr.type]
											+ Camera.toScreenY(spr.posY),
									GameAssets.entityBoxW[spr.type],
									GameAssets.entityBoxH[spr.type],
									-MainCanvas.halfWidth,
									-MainCanvas.halfHeight,
									MainCanvas.screenWidth
											+ 2 * MainCanvas.halfWidth,
									MainCanvas.screenHeight
											+ 2 * MainCanvas.halfHeight))) {
				// The counter is decremented before the test, so the next frame from frameNext
				// starts when it goes negative.
				if ((spr.flags & 0x2) != 0x0) {
					spr.frameTimer--;
					if (spr.frameTimer < 0) {
						spr.frame = GameAssets.frameNext[spr.frame];
						spr.frameTimer = GameAssets.frameTicks[spr.frame];
					}
				}
				if ((spr.flags & 0x4) != 0x0) {
					// One tile in 8.8; movement per axis in one update is capped at this. Example:
					// a 16 pixel tile gives a cap of 4096.
					final int maxSpeed = TileMap.tileSize << 8 ;
					if (spr == PlayerLogic.player) {
						// Player state 8 moves by the raw velocity without the one-tile cap.
						if (PlayerLogic.state == 8) {
							spr.posX += spr.velX;
							spr.posY += spr.velY;
						} else {
							spr.posX += GameEngine.clamp(spr.velX, -maxSpeed,
									maxSpeed);
							spr.posY += GameEngine.clamp(spr.velY, -maxSpeed,
									maxSpeed);
						}
					} else {
						spr.posX += GameEngine.clamp(spr.velX, -maxSpeed,
								maxSpeed);
						spr.posY += GameEngine.clamp(spr.velY, -maxSpeed,
								maxSpeed);
					}
				}
				if ((spr.flags & 0x8) != 0x0) {
					if (spr == PlayerLogic.player) {
						PlayerLogic.moveSprite();
					} else {
						// Non-player sprites are pushed one step at a time, along the cosTable and
						// sinTable entry chosen by probeCollision, until the probe no longer
						// collides.
						while (collides(spr, 0, 0)) {
							loadProbe(spr);
							final int probeAdjust = TileMap.probeCollision(
									Sprite.probeX, Sprite.probeY);
							spr.posX += TileMap.cosTable[probeAdjust];
							spr.posY += TileMap.sinTable[probeAdjust];
						}
					}
				}
				// This step runs after movement, so the new velocity is used on the next update;
				// impulses are cleared for the next frame.
				if ((spr.flags & 0x4) != 0x0) {
					spr.impulseY += spr.gravity;
					if (spr == PlayerLogic.player) {
						PlayerLogic.applyDrag();
					}
					spr.velX += spr.impulseX;
					spr.velY += spr.impulseY;
					spr.velX = GameEngine.clamp(spr.velX, -spr.limitX, spr.limitX);
					spr.velY = GameEngine.clamp(spr.velY, -spr.limitY, spr.limitY);
					spr.impulseX = 0;
					spr.impulseY = 0;
				}
				if ((spr.flags & 0x10) != 0x0) {
					tick(spr);
				}
				// Marks sprites whose position lies outside the map rectangle built from mapRows,
				// mapCols and tileSize; the player and type 117 are exempt, and only sprites
				// updated this pass are tested.
				if (!GameEngine.rectsIntersect(spr.posX, spr.posY, 1, 1, 0, 0,
						TileMap.mapRows * TileMap.tileSize << 8
								,TileMap.mapCols * TileMap.tileSize << 8)
						&& spr != PlayerLogic.player && spr.type != 117) {
					spr.alive = false;
				}
			}
		}
		// Dead sprites are removed only after every sprite has been updated, so none vanish
		// partway through the loop.
		for (int i = 0; i < Sprite.count; ++i) {
			if (!Sprite.pool[i].alive) {
				remove(i);
				--i;
			}
		}
	}
	

	/**
	 * Claims pool[count], resets it and sets it up by type; it returns null when all 127 slots are
	 * used, so callers must handle a missing sprite. A flip of 4 gives direction -1; any other
	 * value gives 1.
	 */
	public static Sprite spawn(final byte type, final int x, final int y,
			final int flip, final int mode, final int param0,
			final int param1) {
		if (Sprite.count == 127) {
			return null;
		}
		final Sprite spr = Sprite.pool[Sprite.count];
		reset(spr);
		spr.posX = x;
		spr.posY = y;
		spr.type = type;
		spr.mode = (byte) mode;
		spr.params[0] = param0;
		spr.params[1] = param1;
		spr.direction = (byte) ((flip != 4) ? 1 : -1);
		// Picks the first frame before any per-type change to direction; types that need another
		// frame call setAnimFrame again below.
		setAnimFrame(spr, 0);
		// Assigns the flag bits; types not listed keep 1 and updateAll skips them. Example: 62 is
		// 0x20|0x10|0x8|0x4|0x2, every behaviour with near-screen limiting, while 34 is 0x20|0x2,
		// animation only.
		switch (spr.type) {
		
		case 1: {
			spr.flags = 16;
			break;
		}
		case 2:
		case 7:
		case 8:
		case 9:
		case 109:
		case 110:
		case 111:
		case 112:
		case 113:
		case 114: {
			spr.flags = 34;
			break;
		}
		case 4:
		case 10:
		case 11:
		case 17:
		case 18:
		case 20:
		case 37:
		case 102:
		case 106:
		case 108:
		case 115:
		case 116:
		case 118:
		case 119:
		case 120: {
			spr.flags = 62;
			break;
		}
		case 12:
		case 14:
		case 26:
		case 103: {
			spr.flags = 50;
			break;
		}
		case 15: {
			spr.flags = 48;
			break;
		}
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 122:
		case 124:
		case 125: {
			spr.flags = 2;
			break;
		}
		case 121: {
			spr.flags = 22;
		}
		case 100: {
			spr.flags = 30;
			break;
		}
		case 104:
		case 101: {
			spr.flags = 52;
			break;
		}
		case 117: {
			spr.flags = 18;
			break;
		}
		default: {
			spr.flags = 1;
			break;
		}
		}
		// Per-type animation image, speed, gravity and limits, in the same 8.8 units as velocity.
		switch (spr.type) {
		case 2: {
			spr.animId = 5;
			spr.speed = GameEngine.toFixedInt(4096);
			break;
		}
		case 7: {
			spr.animId = 23;
			break;
		}
		case 8: {
			spr.animId = 23;
			break;
		}
		case 9: {
			spr.animId = 23;
			break;
		}
		case 106: {
			spr.speed = GameEngine.toFixedInt(512);
			spr.animId = 16;
			spr.gravity = GameEngine.toFixedInt(512);
			spr.limitX = spr.speed;
			spr.limitY = GameEngine.toFixedInt(3072);
			break;
		}
		case 117: {
			spr.animId = 5;
			spr.speed = GameEngine.toFixedInt(4096);
			break;
		}
		case 10: {
			spr.animId = 25;
			spr.speed = GameEngine.toFixedInt(512);
			spr.gravity = GameEngine.toFixedInt(1024);
			spr.limitY = GameEngine.toFixedInt(3072);
			// Fills params with the patrol and detection rectangle, which needs ground somewhere
			// below the spawn point.
			computeBounds(spr);
			break;
		}
		case 11: {
			spr.animId = 24;
			break;
		}
		case 17: {
			spr.animId = 24;
			spr.speed = GameEngine.toFixedInt(512);
			spr.limitX = GameEngine.toFixedInt(1536);
			spr.limitY = GameEngine.toFixedInt(4096);
			setAnimFrame(spr, 0);
			computeBounds(spr);
			break;
		}
		case 18: {
			spr.animId = 24;
			spr.gravity = GameEngine.toFixedInt(512);
			spr.speed = GameEngine.toFixedInt(-4096);
			spr.limitY = GameEngine.toFixedInt(4096);
			// A rest time of zero defaults to 32 ticks; tick reads it after each landing.
			if (spr.params[0] == 0) {
				spr.params[0] = 32;
			}
			break;
		}
		case 12: {
			spr.animId = 25;
			spr.speed = GameEngine.toFixedInt(1024);
			spr.limitX = GameEngine.toFixedInt(1024);
			spr.limitY = GameEngine.toFixedInt(0);
			// Starts facing the opposite way from flip; params[3] is the bob phase read by tick
			// mode 0.
			spr.direction *= -1;
			spr.params[3] = 1;
			break;
		}
		case 103: {
			spr.animId = 23;
			spr.timer = 5;
			break;
		}
		case 14: {
			spr.animId = 26;
			spr.speed = GameEngine.toFixedInt(1024);
			spr.limitX = GameEngine.toFixedInt(1024);
			// Modes 0 and 1 become the waiting modes 3 and 2, which tick turns back into 0 and 1
			// once the sprite is on camera.
			switch (spr.mode) {
			case 0: {
				spr.mode = 3;
				break;
			}
			case 1: {
				spr.mode = 2;
				break;
			}
			}
			break;
		}
		case 104: {
			spr.animId = 26;
			spr.gravity = GameEngine.toFixedInt(256);
			// flip acts as a sign here; the type 14 spawner passes its direction of 1 or -1.
			spr.velX = GameEngine.toFixedInt(256) * flip;
			spr.limitY = GameEngine.toFixedInt(4096);
			spr.limitX = GameEngine.toFixedInt(4096);
			break;
		}
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 36:
		case 122: {
			spr.animId = 29;
			break;
		}
		case 35: {
			spr.animId = 38;
			break;
		}
		// Type 19 is not listed in the flags switch, so it stays at 1 (skipped) unless mode is
		// 1, which makes it tick only.
		case 19: {
			spr.animId = 28;
			switch (mode) {
			case 1: {
				spr.flags = 16;
				break;
			}
			}
			switch (flip) {
			case 4: {
				setAnimFrame(spr, 0);
				break;
			}
			case 6: {
				setAnimFrame(spr, 4);
				break;
			}
			case 2: {
				setAnimFrame(spr, 6);
				break;
			}
			case 8: {
				setAnimFrame(spr, 2);
				break;
			}
			}
			spr.direction = (byte) flip;
			break;
		}
		case 1: {
			spr.animId = 28;
			// A step of zero would divide by zero in the timer, so it defaults to 1.
			if (spr.params[1] == 0) {
				spr.params[1] = 1;
			}
			spr.direction = (byte) flip;
			// Ticks needed to travel the span at params[1] pixels per tick. Example: with
			// params[0] 4, params[1] 2 and a 16 pixel tile, 64 / 2 gives 32 ticks at speed 512,
			// which covers 4 tiles.
			spr.timer = (spr.params[0] * TileMap.tileSize - spr.params[2]
					* TileMap.tileSize)
					/ spr.params[1];
			spr.speed = spr.params[1] << 8;
			spr.limitX = spr.speed;
			// Mode 2 keeps a vertical limit of one tile and uses frame 2.
			spr.limitY = ((spr.mode != 2) ? spr.speed : (TileMap.tileSize << 8));
			if (spr.mode == 2) {
				setAnimFrame(spr, 2);
				break;
			}
			final int moveDist = spr.params[2] * TileMap.tileSize << 8;
			switch (spr.direction) {
			case 1: {
				spr.posX -= moveDist;
				spr.posY += moveDist;
				break;
			}
			case 3: {
				spr.posX += moveDist;
				spr.posY += moveDist;
				break;
			}
			case 7: {
				spr.posX -= moveDist;
				spr.posY -= moveDist;
				break;
			}
			case 9: {
				spr.posX += moveDist;
				spr.posY -= moveDist;
				break;
			}
			case 4: {
				spr.posX -= moveDist;
				break;
			}
			case 6: {
				spr.posX += moveDist;
				break;
			}
			case 2: {
				spr.posY += moveDist;
				break;
			}
			case 8: {
				spr.posY -= moveDist;
				break;
			}
			}
			break;
		}
		case 16: {
			spr.animId = 28;
			switch (flip) {
			case 4: {
				setAnimFrame(spr, 0);
				break;
			}
			case 6: {
				setAnimFrame(spr, 4);
				break;
			}
			case 2: {
				setAnimFrame(spr, 6);
				break;
			}
			case 8: {
				setAnimFrame(spr, 2);
				break;
			}
			}
			break;
		}
		case 20: {
			spr.animId = 27;
			spr.gravity = GameEngine.toFixedInt(256);
			spr.speed = GameEngine.toFixedInt(-2816);
			spr.limitY = GameEngine.toFixedInt(2816);
			break;
		}
		case 22: {
			spr.animId = 28;
			break;
		}
		case 26: {
			spr.animId = 28;
			break;
		}
		case 5: {
			// Tilt of the ring drawn by render: 135 degrees when column param0 starts left of the
			// sprite, otherwise 45.
			spr.params[3] = ((param0 * TileMap.tileSize << 8 < spr.posX) ? 135
					: 45);
			spr.params[2] = flip;
			break;
		}
		case 37: {
			spr.animId = 38;
			spr.speed = GameEngine.toFixedInt(1024) + 128;
			spr.limitY = 0;
			spr.limitX = GameEngine.toFixedInt(4096);
			break;
		}
		case 100: {
			spr.animId = 0;
			spr.speed = GameEngine.toFixedInt(1024) + 128;
			break;
		}
		case 101: {
			spr.animId = 24;
			spr.limitX = GameEngine.toFixedInt(2048);
			spr.limitY = GameEngine.toFixedInt(4096);
			// Sideways shots arc, using the sign direction from flip before it is overwritten.
			// Other flips launch straight up and store the start height in params[0]; tick ends
			// the shot once it falls back below that height.
			if (flip == 4 || flip == 6) {
				spr.velX = GameEngine.toFixedInt(3840 * spr.direction);
				spr.velY = GameEngine.toFixedInt(-1792);
				spr.gravity = GameEngine.toFixedInt(512);
			} else {
				spr.params[0] = spr.posY;
				spr.velX = 0;
				spr.velY = GameEngine.toFixedInt(-3840);
				spr.gravity = GameEngine.toFixedInt(256);
			}
			// From here direction holds the keypad code, which tick reads to pick the upward case
			// 8.
			spr.direction = (byte) flip;
			break;
		}
		case 102: {
			spr.animId = 19;
			spr.gravity = GameEngine.toFixedInt(1024);
			spr.limitY = GameEngine.toFixedInt(1024);
			break;
		}
		case 109: {
			spr.animId = 17;
			break;
		}
		case 108:
		case 110:
		case 111:
		case 112:
		case 113:
		case 114:
		case 115:
		case 116:
		case 118:
		case 119:
		case 120:
			spr.animId = 35;
			// These types copy the player's physics, so PlayerLogic.player must exist before they
			// spawn.
			spr.speed = PlayerLogic.player.speed;
			spr.gravity = PlayerLogic.player.gravity;
			spr.limitX = PlayerLogic.player.limitX;
			spr.limitY = PlayerLogic.player.limitY;
			break;
		case 121: {
			spr.animId = 23;
			spr.velX = GameEngine.toFixedInt(512) * flip;
			spr.velY = GameEngine.toFixedInt(-1536);
			spr.limitX = GameEngine.toFixedInt(4096);
			spr.limitY = GameEngine.toFixedInt(4096);
			spr.gravity = GameEngine.toFixedInt(256);
			// Lifetime of 85 ticks; tick switches frames once timer drops below a third of it.
			spr.params[3] = 85;
			spr.timer = spr.params[3];
			break;
		}
		case 124: {
			spr.animId = 39;
			break;
		}
		case 125: {
			spr.animId = 7;
			break;
		}
		}
		// The image loaded here is released again in remove.
		++Sprite.count;
		GameAssets.loadImage(spr.animId);
		return spr;
	}

	static {

		// Every Sprite is allocated up front, so spawn never creates objects.
		pool = new Sprite[127];
		for (int i = 0; i < 127; ++i) {
			Sprite.pool[i] = new Sprite();
			System.gc();
		}
		Sprite.radius = 15;
		Sprite.angle = 0;
		Sprite.angleStep = 6;
		Sprite.offset = 0;
		Sprite.segments = 16;
	}

	

	/**
	 * Draws only sprites whose entityKind is 1, from the last slot to the first, in two passes;
	 * the second pass draws selected types again, plus the front of type 5 rings, over everything
	 * from the first.
	 */
	public static final void render(final Graphics g) {
		// With the default angleStep the ring turns 6 degrees per call, wrapping at 360.
		angle += angleStep;
		angle %= 360;
		// Everything is drawn 8 pixels lower, except in engine state 5.
		int yBias = ((GameEngine.state == 5) ? 0 : 8);
		for (int i = Sprite.count - 1; i >= 0; --i) {
			final Sprite spr = Sprite.pool[i];
			final int x = GameAssets.entityBoxX[spr.type]
					+ Camera.toScreenX(spr.posX);
			final int y = GameAssets.entityBoxY[spr.type]
					+ Camera.toScreenY(spr.posY) + yBias;
			final byte w = GameAssets.entityBoxW[spr.type];
			final byte h = GameAssets.entityBoxH[spr.type];
			// Skips type 1 on level 8 with no lives left, anything off camera except type 124, and
			// the player on even cooldown ticks while cooldown is positive and knockbackTimer is
			// 0, which makes the player blink.
			if ((GameState.currentLevel != 8 || spr.type != 1 || GameState.getLives() != 0)
					&& (spr.type == 124 || Camera.overlapsArea(x, y, w, h))
					&& (spr != PlayerLogic.player || PlayerLogic.cooldown % 2 != 0
							|| PlayerLogic.cooldown <= 0 || PlayerLogic.knockbackTimer != 0)) {
				if (GameAssets.entityKind[spr.type] != 1) {
					continue;
				}
				switch (spr.type) {
				// Type 3 draws segments dots on an ellipse, scaled by different factors on the two
				// axes, spaced 360/segments degrees apart and turned by angle. Example: dot 3 of
				// 16 sits at 67 degrees plus angle, because integer division drops the half
				// degree.
				case 3:
					for (int j = 0; j < Sprite.segments; ++j) {
						final int deg = (j * 360 / Sprite.segments + angle) % 360;
						final int a = GameEngine.scaleFixed(Sprite.radius << 8, 128);
						final int b = GameEngine.scaleFixed(Sprite.radius << 8, 512);
						final int sx = GameEngine.scaleFixed(GameEngine.cos(deg), a);
						final int sy = GameEngine.scaleFixed(GameEngine.sin(deg), b);
						final int px = x + (w >> 1) - (sx >> 8);
						final int py = y + (h >> 1) + (sy >> 8);
						g.setClip(px, py, 3, 3);
						ImageLoader.drawImage(g, GameAssets.images[20], px,
								py, 0);
					}
					break;
				case 4:
					// Type 4 doubles the vertical radius, turns the ring 180 degrees when facing
					// -1, and sizes each dot by lit, which comes from the cosine of its angle:
					// lit*6/256 selects one of six clip sizes from 3 to 13 pixels and the matching
					// area of images[20].
					for (int j = 0; j < Sprite.segments; ++j) {
						final int deg = (j * 360 / Sprite.segments + angle) % 360;
						final int a = GameEngine.scaleFixed(Sprite.radius << 8, 128);
						final int b = GameEngine
								.scaleFixed(Sprite.radius * 2 << 8, 512);
						final int sx = GameEngine.scaleFixed(GameEngine.cos(deg), a);
						final int sy = GameEngine.scaleFixed(GameEngine.sin(deg), b);
						final int r = ((spr.direction == -1) ? 180 : 0);
						final int rx = GameEngine.scaleFixed(sx,
								GameEngine.cos(r))
								- GameEngine.scaleFixed(sy,
										GameEngine.sin(r));
						final int ry = GameEngine.scaleFixed(sx,
								GameEngine.sin(r))
								+ GameEngine.scaleFixed(sy,
										GameEngine.cos(r));
						final int px = x + (w >> 1) - (rx >> 8);
						final int py = y + (h >> 1) + (ry >> 8);
						final int lit = (GameEngine.scaleFixed(GameEngine.cos(deg),
								32512) >> 8) + 128;
						switch (lit * 6 / 256) {
						case 0: {
							g.setClip(px, py, 3, 3);
							ImageLoader.drawImage(g, GameAssets.images[20],
									px - 159, py, 0);
							break;
						}
						case 1: {
							g.setClip(px - 1, py, 5, 5);
							ImageLoader.drawImage(g, GameAssets.images[20],
									px - 162 - 1, py, 0);
							break;
						}
						case 2: {
							g.setClip(px - 2, py, 7, 7);
							ImageLoader.drawImage(g, GameAssets.images[20],
									px - 167 - 2, py, 0);
							break;
						}
						case 3: {
							g.setClip(px - 3, py, 9, 9);
							ImageLoader.drawImage(g, GameAssets.images[20],
									px - 174 - 3, py, 0);
							break;
						}
						case 4: {
							g.setClip(px - 4, py, 11, 11);
							ImageLoader.drawImage(g, GameAssets.images[20],
									px - 183 - 4, py, 0);
							break;
						}
						case 5: {
							g.setClip(px - 5, py, 13, 13);
							ImageLoader.drawImage(g, GameAssets.images[20],
									px - 194 - 5, py, 0);
							break;
						}
						}
					}
					break;
				case 5:
					for (int j = 0; j < Sprite.segments; ++j) {
						int deg = (j * 360 / Sprite.segments + angle) % 360;
						// Only the back half, angles 46 to 224, is drawn here; the second pass
						// draws the rest after all sprites, so the ring seems to pass behind and
						// then in front.
						if (deg > 45 && deg < 225) {
							final int a = GameEngine.scaleFixed(Sprite.radius << 8,
									128);
							final int b = GameEngine.scaleFixed(Sprite.radius << 8,
									512);
							final int sx = GameEngine.scaleFixed(
									GameEngine.cos(deg), a);
							final int sy = GameEngine.scaleFixed(
									GameEngine.sin(deg), b);
							// Rotates the ellipse by the tilt chosen in spawn.
							final int r = spr.params[3];
							final int rx = GameEngine.scaleFixed(sx,
									GameEngine.cos(r))
									- GameEngine.scaleFixed(sy,
											GameEngine.sin(r));
							final int ry = GameEngine.scaleFixed(sx,
									GameEngine.sin(r))
									+ GameEngine.scaleFixed(sy,
											GameEngine.cos(r));
							final int lit = (GameEngine.scaleFixed(
									GameEngine.cos(deg), 32512) >> 8) + 128;
							// Four dot sizes; a depth of 4 or more draws nothing.
							final int depth = lit * 4 / 256;
							int s;
							final int px = x + (w >> 1) - (rx >> 8);
							final int py = y + (h >> 1) + (ry >> 8);
							// deg is reused as the source image offset
							switch (depth) {
							case 0: {
								deg = 3;
								s = 3;
								g.setClip(px, py, deg, s);
								break;
							}
							case 1: {
								s = 4;
								g.setClip(px, py, 4, s);
								deg = 6;
								break;
							}
							case 2: {
								s = 5;
								g.setClip(px, py, 5, s);
								deg = 10;
								break;
							}
							case 3: {
								s = 6;
								g.setClip(px, py, 6, s);
								deg = 15;
								break;
							}
							default: {
								continue;
							}
							}
							// The source x position also shifts by offset times 18 pixels.
							ImageLoader.drawImage(g, GameAssets.images[20],
									px - (deg + Sprite.offset * 18), py,
									0);
						}
					}
					break;
				case 7:
				case 8:
				case 9:
				case 22:
				case 106:
				case 109:
				// These types draw nothing in this pass; most of them are drawn in the second
				// pass.
				case 122: {
					break;
				}
				default: {
					// Types 27 and 28 are drawn only when params[0] is at most the unlocked level
					// count, and type 29 only when params[1] + 1 is at most that count.
					if ((spr.type != 27 && spr.type != 28)
							|| spr.params[0] <= GameState
									.getUnlockedLevels()) {
						if (spr.type == 29) {
							if (spr.params[1] + 1 > GameState
									.getUnlockedLevels()) {
								break;
							}
						}
						// Each frame is built from parts; each part is clipped to its own screen
						// rectangle, and the image is offset by the part's source position so only
						// that area shows.
						final byte f = GameAssets.frameSpriteCount[spr.frame];
						for (int j = 0; j < f; ++j) {
							final short fi = GameAssets.frameSpriteRefs[spr.frame][j];
							final int px2 = Camera
									.toScreenX(spr.posX)
									+ GameAssets.frameSpriteDX[spr.frame][j];
							final int py2 = Camera
									.toScreenY(spr.posY)
									+ GameAssets.frameSpriteDY[spr.frame][j] + yBias;
							final byte cw = GameAssets.partWidth[fi];
							final byte ch = GameAssets.partHeight[fi];
							// Parts that are off camera are skipped, except for types 109, 124 and
							// 125.
							if (spr.type != 109
									&& spr.type != 124
									&& spr.type != 125
									&& !Camera.overlapsArea(px2, py2, cw,
											ch)) {
								continue;
							}
							if (spr.type == 124) {
								// Type 124 parts are drawn 8 pixels higher.
								g.setClip(px2, py2 - 8, cw, ch);
								ImageLoader.drawImage(
										g,
										GameAssets.images[spr.animId],
										px2 - GameAssets.partSrcX[fi],
										py2 - 8 - GameAssets.partSrcY[fi],
										0);
							} else {
								g.setClip(px2, py2, cw, ch);
								ImageLoader.drawImage(
										g,
										GameAssets.images[spr.animId],
										px2 - GameAssets.partSrcX[fi], py2
												- GameAssets.partSrcY[fi],
										0);
							}
						}
						// On level 20 the tile map is drawn right after type 125, covering any
						// sprite already drawn in this pass.
						if (GameState.currentLevel == 20
								&& spr.type == 125) {
							TileMap.drawLevel(g);
						}
					}
					break;
				}
				}
			}
		}

		// Second pass: only the types listed below reach the part loop; any other type hits
		// continue.
		for (int i = Sprite.count - 1; i >= 0; --i) {
			final Sprite spr = Sprite.pool[i];
			final int x = GameAssets.entityBoxX[spr.type]
					+ Camera.toScreenX(spr.posX);
			final int y = GameAssets.entityBoxY[spr.type]
					+ Camera.toScreenY(spr.posY) + yBias;
			final byte w = GameAssets.entityBoxW[spr.type];
			final byte h = GameAssets.entityBoxH[spr.type];
			if (Camera.overlapsArea(x, y, w, h)) {
				if (GameAssets.entityKind[spr.type] != 1) {
					continue;
				}
				switch (spr.type) {
				// Front half of the type 5 ring; it uses the same maths as the back half with the
				// angle test inverted.
				case 5:
					for (int j = 0; j < Sprite.segments; ++j) {
						int deg = (j * 360 / Sprite.segments + angle) % 360;
						if (deg > 45 && deg < 225) {
							continue;
						}
						final int a = GameEngine.scaleFixed(Sprite.radius << 8, 128);
						final int b = GameEngine.scaleFixed(Sprite.radius << 8, 512);
						final int sx = GameEngine.scaleFixed(GameEngine.cos(deg), a);
						final int sy = GameEngine.scaleFixed(GameEngine.sin(deg), b);
						final int r = spr.params[3];
						final int rx = GameEngine.scaleFixed(sx,
								GameEngine.cos(r))
								- GameEngine.scaleFixed(sy,
										GameEngine.sin(r));
						final int ry = GameEngine.scaleFixed(sx,
								GameEngine.sin(r))
								+ GameEngine.scaleFixed(sy,
										GameEngine.cos(r));
						final int lit = (GameEngine.scaleFixed(GameEngine.cos(deg),
								32512) >> 8) + 128;
						final int depth = lit * 4 / 256;
						int s;
						final int px = x + (w >> 1) - (rx >> 8);
						final int py = y + (h >> 1) + (ry >> 8);
						// deg is reused as the source image offset
						switch (depth) {
						case 0: {
							deg = 3;
							s = 3;
							g.setClip(px, py, deg, s);
							break;
						}
						case 1: {
							s = 4;
							g.setClip(px, py, 4, s);
							deg = 6;
							break;
						}
						case 2: {
							s = 5;
							g.setClip(px, py, 5, s);
							deg = 10;
							break;
						}
						case 3: {
							s = 6;
							g.setClip(px, py, 6, s);
							deg = 15;
							break;
						}
						default: {
							continue;
						}
						}
						ImageLoader.drawImage(g, GameAssets.images[20],
								px - (deg + Sprite.offset * 18), py,
								0);
					}
					// continue skips the shared part loop below.
					continue;
				case 7:
				case 8:
				case 9:
				case 22:
				case 102:
				case 106:
				case 109:
				case 115:
				case 122:{
					break;
				}
				// Types 100 and 123 are drawn again on top only in engine state 2 or on level 8.
				case 100:
				case 123:{
					if (GameEngine.state != 2
							&& GameState.currentLevel != 8) {
						continue;
					}
					break;
				}
				default:{
					continue;
				}
				}
				// Draws parts the same way as the first pass, but every part that is off camera is
				// skipped.
				final byte f = GameAssets.frameSpriteCount[spr.frame];
				for (int j = 0; j < f; ++j) {
					final short fi = GameAssets.frameSpriteRefs[spr.frame][j];
					final int px2 = Camera.toScreenX(spr.posX)
							+ GameAssets.frameSpriteDX[spr.frame][j];
					final int py2 = Camera.toScreenY(spr.posY)
							+ GameAssets.frameSpriteDY[spr.frame][j] + yBias;
					final byte cw = GameAssets.partWidth[fi];
					final byte ch = GameAssets.partHeight[fi];
					if (Camera.overlapsArea(px2, py2, cw, ch)) {
						g.setClip(px2, py2, cw, ch);
						ImageLoader.drawImage(g, GameAssets.images[spr.animId],
								px2 - GameAssets.partSrcX[fi], py2
										- GameAssets.partSrcY[fi], 0);
					}
				}
			}
		}
	}

	/**
	 * Runs the per-type behaviour for sprites with flag 0x10. In states 1 and 6 it decrements
	 * timer and runs the type's state machine; in state 4 it hands the sprite to
	 * GameScript.updateMover, and in states 3 and 4 only type 100 gets the player update. x, y, w
	 * and h form the screen box used for on-camera tests.
	 */
	private static void tick(final Sprite spr) {
		final int x = Camera.toScreenX(spr.posX) + GameAssets.entityBoxX[spr.type];
		final int y = Camera.toScreenY(spr.posY) + GameAssets.entityBoxY[spr.type];
		final byte w = GameAssets.entityBoxW[spr.type];
		final byte h = GameAssets.entityBoxH[spr.type];
		switch (GameEngine.state) {
		case 1:
		case 6: {
			spr.timer--;
			switch (spr.type) {
			// Type 12 mode 0 moves sideways while bobbing through a 20-tick phase in params[3]:
			// +2, +1, 0, -1, -2, -1, 0, +1 times params[1] pixels over phases 0-1, 2-4, 5-6, 7-9,
			// 10-11, 12-14, 15-16 and 17-19. These steps sum to zero, so it is back at its start
			// height after each cycle.
			case 12: {
				switch (spr.mode) {
				case 0: {
					spr.posX += spr.speed * spr.direction;
					if (spr.params[3] < 2) {
						spr.posY += 2 * spr.params[1] << 8;
					} else if (spr.params[3] >= 5) {
						if (spr.params[3] < 7) {
							spr.posY += 0;
						} else if (spr.params[3] < 10) {
							spr.posY += -1 * spr.params[1]
									<< 8;
						} else if (spr.params[3] < 12) {
							spr.posY += -2 * spr.params[1]
									<< 8;
						} else if (spr.params[3] < 15) {
							spr.posY += -1 * spr.params[1]
									<< 8;
						} else if (spr.params[3] < 17) {
							spr.posY += 0;
						} else if (spr.params[3] < 20) {
							spr.posY += 1 * spr.params[1] << 8;
						}
					} else {
						spr.posY += 1 * spr.params[1] << 8;
					}
					++spr.params[3];
					if (spr.params[3] == 20) {
						spr.params[3] = 0;
					}
					// Turns back after params[0] tiles. Example: params[0] 4, a 16 pixel tile and
					// speed 1024 (4 pixels per tick) give 16 ticks.
					if (spr.timer <= 0) {
						spr.timer = spr.params[0] * TileMap.tileSize / (spr.speed >> 8);
						spr.direction *= -1;
						setAnimFrame(spr, 0);
						break;
					}
					break;
				}
				case 4: {
					// On landing it snaps to the tile top, bounces and drops flag 0x10, so tick,
					// and with it this off-camera check, no longer runs for it afterwards.
					if (collides(spr, 0, 256)) {
						spr.flags = 6;
						spr.posY -= (spr.posY % (TileMap.tileSize << 8));
						spr.velY *= -1;
					}
					if (!Camera.overlapsArea(x, y, w, h)) {
						spr.alive = false;
						break;
					}
					break;
				}
				}
				break;
			}
			case 10: {
				switch (spr.mode) {
				case 0: {
					spr.posX += spr.speed * spr.direction;
					break;
				}
				case 2: {
					// Mode 2 tests a 4096 square (16 pixels) at the player's position against the
					// rectangle from computeBounds; if the player is inside and ahead of the
					// facing, it winds up for 8 ticks in mode 3, but still walks on this tick.
					if (GameEngine.rectsIntersect(PlayerLogic.player.posX,
							PlayerLogic.player.posY, 4096, 4096,
							spr.params[0], spr.params[1],
							spr.params[2], spr.params[3])
							&& ((spr.direction == 1 && PlayerLogic.player.posX > spr.posX)
									|| (spr.direction == -1 && PlayerLogic.player.posX < spr.posX))) {
						setAnimFrame(spr, 6);
						spr.velY = -768;
						spr.timer = 8;
						spr.mode = 3;
					}
					// falls through: keeps walking like mode 1
				}
				// Patrol: it turns at ledges, at walls or at the tile codes tested in shouldTurn.
				case 1: {
					spr.posX += spr.speed * spr.direction;
					if (shouldTurn(spr)) {
						spr.direction *= -1;
						setAnimFrame(spr, 2);
						break;
					}
					break;
				}
				case 3: {
					// After the wind-up it charges for 16 ticks at three times its walking speed.
					if (spr.timer < 0) {
						setAnimFrame(spr, 4);
						spr.mode = 4;
						spr.timer = 16;
						break;
					}
					break;
				}
				case 4: {
					spr.posX += spr.speed * 3 * spr.direction;
					// The charge goes on while time remains and there is ground 6 pixels ahead;
					// otherwise it returns to patrol mode 2.
					if (spr.timer >= 0
							&& collides(spr, spr.direction * 1536, 256)) {
						break;
					}
					setAnimFrame(spr, 2);
					spr.mode = 2;
					break;
				}
				case 5: {
					if (spr.timer <= 0) {
						spr.alive = false;
						break;
					}
					break;
				}
				}
				break;
			}
			case 11: {
				// Gravity and the vertical limit are forced to 256 on every tick.
				spr.gravity = 256;
				spr.limitY = 256;
				switch (spr.mode) {
				case 0: {
					spr.direction = (byte) ((PlayerLogic.player.posX > spr.posX) ? 1
							: -1);
					// Each 48-tick cycle restarts the firing animation; the sideways shot leaves
					// when timer reaches 17, from the front edge and a quarter of the box height
					// down.
					if (spr.timer <= 0) {
						spr.timer = 48;
						setAnimFrame(spr, 2);
					}
					if (spr.timer == 17) {
						int fx = spr.posX;
						int fy = spr.posY;
						final int fd = (spr.direction == -1) ? 4 : 6;
						if (spr.direction != -1) {
							fx += GameAssets.entityBoxW[spr
									.type] << 8;
						}
						fy += (GameAssets.entityBoxH[spr.type]
								<< 8) / 4;
						spawn((byte) 101, fx, fy, fd, 0, 0, 0);
						break;
					}
					break;
				}
				case 1: {
					spr.direction = (byte) ((PlayerLogic.player.posX > spr.posX) ? 1
							: -1);
					if (spr.timer <= 0) {
						spr.timer = 48;
						setAnimFrame(spr, 4);
					}
					if (spr.timer == 26) {
						// The vertical variant launches a type 101 straight up (flip 8) when timer
						// reaches 26.
						spawn((byte) 101, spr.posX, spr.posY, 8, 0, 0, 0);
						break;
					}
					break;
				}
				}
				break;
			}
			case 14: {
				switch (spr.mode) {
				case 0: {
					spr.posX += spr.speed * spr.direction;
					if (!Camera.overlapsArea(x, y, w, h)) {
						spr.alive = false;
						break;
					}
					break;
				}
				case 1: {
					spr.posX += spr.speed * spr.direction;
					if (!Camera.overlapsArea(x, y, w, h)) {
						spr.alive = false;
					}
					// Within half a tile of the player horizontally it drops one type 104 a tile
					// lower, then goes on walking in mode 0, so it drops only once.
					if (GameEngine.absValue(spr.posX
							- PlayerLogic.player.posX) < (TileMap.tileSize >> 1) << 8) {
						spawn((byte) 104, spr.posX
								+ ((spr.direction == -1) ? 4096 : 1024),
								spr.posY + (TileMap.tileSize << 8),
								spr.direction, 0, 0, 0);
						setAnimFrame(spr, 0);
						spr.mode = 0;
						break;
					}
					break;
				}
				case 2: {
					// Waiting modes 2 and 3 do nothing until the sprite is on camera, then face
					// the player and start modes 1 and 0.
					if (Camera.overlapsArea(x, y, w, h)) {
						spr.direction = (byte) ((spr.posX < PlayerLogic.player.posX) ? 1
								: -1);
						spr.mode = 1;
						setAnimFrame(spr, 2);
						break;
					}
					break;
				}
				case 3: {
					if (Camera.overlapsArea(x, y, w, h)) {
						spr.direction = (byte) ((spr.posX < PlayerLogic.player.posX) ? 1
								: -1);
						spr.mode = 0;
						setAnimFrame(spr, 0);
						break;
					}
					break;
				}
				case 4: {
					if (spr.timer <= 0) {
						spr.alive = false;
						break;
					}
					break;
				}
				}
				break;
			}
			case 18: {
				switch (spr.mode) {
				case 0: {
					// Rest ends in a jump: speed is negative, so adding it to impulseY pushes
					// upward on the next physics step.
					if (spr.timer <= 0) {
						setAnimFrame(spr, 2);
						spr.mode = 1;
						spr.velY = 0;
						spr.impulseY += spr.speed;
						break;
					}
					break;
				}
				case 1: {
					// Airborne frames: frame 6 while falling, replaced by frame 4 near the top of
					// the jump while vertical speed is small; landing while falling starts a rest
					// of params[0] ticks.
					if (spr.velY > 0) {
						setAnimFrame(spr, 6);
					}
					if (GameEngine.absValue(spr.velY) < GameEngine
							.toFixedInt(512)) {
						setAnimFrame(spr, 4);
					}
					if (collides(spr, 0, 512) && spr.velY > 0) {
						setAnimFrame(spr, 8);
						spr.mode = 0;
						spr.timer = spr.params[0];
						break;
					}
					break;
				}
				case 2: {
					if (spr.timer <= 0) {
						spr.mode = 0;
						break;
					}
					break;
				}
				}
				break;
			}
			case 19: {
				switch (spr.mode) {
				case 1: {
					// Triggers when the player is within half a tile horizontally and lower down
					// by less than 39936 (156 pixels).
					if ((GameEngine.absValue(spr.posX
							- PlayerLogic.player.posX) < (TileMap.tileSize >> 1) << 8)
							&& (spr.posY < PlayerLogic.player.posY && GameEngine
									.absValue(spr.posY
											- PlayerLogic.player.posY) < 39936)) {
						spr.timer = 8;
						spr.mode = 2;
						break;
					}
					break;
				}
				case 2: {
					// Shakes 2 pixels left and right for 8 ticks, then falls with flags 20:
					// physics and tick only, with no animation or push-out.
					spr.posX += (((spr.timer & 0x1) == 0x0) ? 2
							: -2) << 8;
					if (spr.timer == 0) {
						spr.mode = 3;
						spr.flags = 20;
						spr.gravity = GameEngine.toFixedInt(256);
						spr.limitY = GameEngine.toFixedInt(4096);
						break;
					}
					break;
				}
				case 3: {
					// Breaks apart on the first tile hit.
					if (collides(spr, 0, 0)) {
						ParticleEffects.spawnSpray(4, spr.posX, spr.posY,
								20, 16777215);
						spr.alive = false;
					}
					break;
				}
				}
				break;
			}
			case 20: {
				// Always faces the player; it hops 25 ticks after each landing and shows frame 2
				// two ticks before takeoff.
				spr.direction = (byte) ((PlayerLogic.player.posX > spr.posX) ? 1
						: -1);
				switch (spr.mode) {
				case 0: {
					if (spr.timer == 2) {
						setAnimFrame(spr, 2);
					}
					if (spr.timer <= 0) {
						spr.mode = 2;
						spr.velY = 0;
						spr.impulseY += spr.speed;
						spr.timer = 25;
						break;
					}
					break;
				}
				case 2: {
					if (spr.velY > 0) {
						spr.mode = 3;
						setAnimFrame(spr, 4);
						break;
					}
					break;
				}
				case 3: {
					if (collides(spr, 0, 256)) {
						spr.mode = 0;
						setAnimFrame(spr, 6);
						spr.timer = 25;
						break;
					}
					break;
				}
				}
				break;
			}
			case 121: {
				// Each bounce snaps it to the tile top and scales both velocities by
				// GameEngine.scaleFixed with 128, reversing the vertical one.
				if (collides(spr, 0, 256)) {
					spr.posY -= spr.posY % (TileMap.tileSize << 8);
					spr.velX = GameEngine.scaleFixed(spr.velX, 128);
					spr.velY = GameEngine.scaleFixed(spr.velY, 128) * -1;
				}
				switch (spr.mode) {
				case 0: {
					// With params[3] at 85, timer first drops below 28 after 58 ticks (at 27); the
					// sprite dies 27 ticks later, 85 ticks in all.
					if (spr.timer < spr.params[3] / 3) {
						setAnimFrame(spr, 2);
						spr.mode = 1;
						break;
					}
					break;
				}
				case 1: {
					if (spr.timer <= 0) {
						spr.alive = false;
						break;
					}
					break;
				}
				}
				break;
			}
			case 15: {
				// Spawns the type in params[0], with mode params[1], when this sprite is at least
				// 20480 (80 pixels) right of Camera.posX while the player faces right, the spawned
				// sprite facing left, or in the mirror case. It keeps one child at a time and
				// waits for it to die; target stays null if the pool is full.
				if (spr.target == null) {
					final int playerDx = spr.posX - Camera.posX;
					if (playerDx >= 20480
							&& PlayerLogic.player.direction == 1) {
						spr.target = spawn((byte) spr.params[0],
								spr.posX, spr.posY, 4, spr.params[1], 0, 0);
					}
					if (playerDx <= -20480
							&& PlayerLogic.player.direction == -1) {
						spr.target = spawn((byte) spr.params[0],
								spr.posX, spr.posY, 6, spr.params[1], 0, 0);
						break;
					}
					break;
				} else {
					if (!spr.target.alive) {
						spr.target = null;
						break;
					}
					break;
				}
			}
			case 104: {
				// Bursts into sparks on the first tile hit.
				if (collides(spr, 0, 0)) {
					ParticleEffects.spawnSparks(spr);
					spr.alive = false;
					break;
				}
				break;
			}
			case 17: {
				// Type 17: modes 0 and 1 patrol, 5 and 11 pause, 2 and 6 wind up when the player
				// is seen ahead, 4 charges and then leaps in 12, 9 and 10 chase and turn, and 7, 3
				// and 8 cool down. The mode 0 branch leads on to 5, 2 and 4; the mode 1 branch
				// leads to 11, 6 and 9.
				switch (spr.mode) {
				case 7: {
					if (spr.timer < 0) {
						setAnimFrame(spr, 0);
						spr.timer = GameEngine.nextRandom(64) + 32;
						spr.mode = 1;
						spr.speed = GameEngine.toFixedInt(512);
						break;
					}
					break;
				}
				// When timer expires it pauses for 12 ticks, but spotting the player overrides
				// that with an 8-tick wind-up; it still walks on this tick.
				case 0:
				case 1: {
					if (spr.timer <= 0) {
						spr.timer = 12;
						setAnimFrame(spr, 10);
						spr.mode = ((spr.mode == 1) ? (byte) 11 : (byte) 5);
					}
					if (shouldTurn(spr)) {
						spr.direction *= -1;
						setAnimFrame(spr, 0);
					}
					if (GameEngine.rectsIntersect(PlayerLogic.player.posX,
							PlayerLogic.player.posY, 4096, 4096,
							spr.params[0], spr.params[1],
							spr.params[2], spr.params[3])) {
						if ((spr.direction == 1 && PlayerLogic.player.posX > spr.posX)
								|| (spr.direction == -1 && PlayerLogic.player.posX < spr.posX)) {
							spr.timer = 8;
							setAnimFrame(spr, 6);
							spr.mode = ((spr.mode == 1) ? (byte) 6 : (byte) 2);
						}
					}
					spr.posX += spr.speed * spr.direction;
					break;
				}
				case 2:
				case 6: {
					if (spr.timer <= 0) {
						spr.speed = GameEngine.toFixedInt(128);
						setAnimFrame(spr, 2);
						if (spr.mode == 6) {
							spr.mode = 9;
							break;
						}
						spr.mode = 4;
						break;
					}
					break;
				}
				case 4: {
					// When the ground 1 pixel down ends at the next step, or a wall appears there,
					// it leaps forward and upward in mode 12 and is removed once off camera.
					if (!collides(spr, spr.velX, 256)
							|| collides(spr, spr.velX, -256)) {
						spr.gravity = GameEngine.toFixedInt(256);
						spr.velX = GameEngine.toFixedInt(4 * spr.direction << 8);
						spr.velY = GameEngine.toFixedInt(-2048);
						spr.limitY = GameEngine.toFixedInt(4096);
						spr.limitX = GameEngine.toFixedInt(4096);
						spr.mode = 12;
					}
					// Speeds up by speed each tick through impulseX, clamped by limitX.
					spr.impulseX += spr.speed * spr.direction;
					break;
				}
				case 12: {
					if (!Camera.overlapsArea(x, y, w, h)) {
						spr.alive = false;
						break;
					}
					break;
				}
				case 5:
				case 11: {
					// After the pause it may flip direction, then patrols again for a random time.
					if (spr.timer < 0) {
						if (GameEngine.nextRandom(2) == 0) {
							spr.direction *= -1;
						}
						spr.timer = GameEngine.nextRandom(128) + 16;
						setAnimFrame(spr, 0);
						spr.mode = ((spr.mode == 11) ? (byte) 1 : (byte) 0);
					}
					if (GameEngine.rectsIntersect(PlayerLogic.player.posX,
							PlayerLogic.player.posY, 4096, 4096,
							spr.params[0], spr.params[1],
							spr.params[2], spr.params[3])
							&& ((spr.direction == 1 && PlayerLogic.player.posX > spr.posX)
									|| (spr.direction == -1 && PlayerLogic.player.posX < spr.posX))) {
						spr.timer = 8;
						setAnimFrame(spr, 6);
						spr.mode = ((spr.mode == 1) ? (byte) 6 : (byte) 2);
						break;
					}
					break;
				}
				case 3:
				case 8: {
					spr.velX = 0;
					if (spr.timer <= 0) {
						setAnimFrame(spr, 0);
						spr.timer = GameEngine.nextRandom(64) + 32;
						spr.speed = GameEngine.toFixedInt(512);
						if (spr.mode == 8) {
							spr.mode = 1;
							break;
						}
						spr.mode = 0;
						break;
					}
					break;
				}
				case 10: {
					// Mode 10 waits until its velocity matches the new facing before chasing
					// again.
					if ((spr.direction == -1 && spr.velX < 0)
							|| (spr.direction == 1 && spr.velX > 0)) {
						setAnimFrame(spr, 2);
						spr.mode = 9;
					}
					// Undoes the last step when the ground ahead ends or a wall is hit, which
					// keeps it on its platform.
					if (!collides(spr, spr.velX, 256)
							|| collides(spr, spr.velX, -256)) {
						spr.posX -= spr.velX;
					}
					spr.impulseX += spr.speed * spr.direction;
					break;
				}
				case 9: {
					// Chasing: facing follows the player, and each turn goes through mode 10.
					// While the player stays in the rectangle, timer is held at 16; once the
					// player leaves, timer runs out and the sprite cools down in mode 7.
					final int old = spr.direction;
					spr.direction = (byte) ((PlayerLogic.player.posX > spr.posX) ? 1
							: -1);
					if (old != spr.direction) {
						spr.mode = 10;
						setAnimFrame(spr, 8);
					}
					if (!collides(spr, spr.velX, 256)
							|| collides(spr, spr.velX, -256)) {
						spr.posX -= spr.velX;
					}
					if (GameEngine.rectsIntersect(PlayerLogic.player.posX,
							PlayerLogic.player.posY, 4096, 4096,
							spr.params[0], spr.params[1],
							spr.params[2], spr.params[3])) {
						spr.timer = 16;
					} else if (spr.timer < 0) {
						spr.velX = 0;
						spr.mode = 7;
						setAnimFrame(spr, 12);
						spr.timer = 16;
						break;
					}
					spr.impulseX += spr.speed * spr.direction;
					break;
				}
				}
				break;
			}
			case 1: {
				// Type 1 modes 0 and 3 move by speed on each axis along the keypad direction. When
				// timer expires, direction becomes 10 minus itself (1 and 9, 4 and 6, 2 and 8
				// swap) and timer resets to the full span; mode 3 stops after its first leg.
				switch (spr.mode) {
				case 0:
				case 3: {
					switch (spr.direction) {
					case 1:
					case 4:
					case 7: {
						spr.posX -= spr.speed;
						break;
					}
					case 3:
					case 6:
					case 9: {
						spr.posX += spr.speed;
						break;
					}
					}
					switch (spr.direction) {
					case 1:
					case 3:
					case 2: {
						spr.posY += spr.speed;
						break;
					}
					case 7:
					case 9:
					case 8: {
						spr.posY -= spr.speed;
						break;
					}
					}
					if (spr.timer <= 0) {
						spr.timer = spr.params[0] * TileMap.tileSize
								/ spr.params[1];
						spr.direction = (byte) (10 - spr.direction);
						if (spr.mode == 3) {
							spr.speed = 0;
							spr.mode = 4;
							break;
						}
						break;
					}
					break;
				}
				case 5: {
					// Mode 5 jitters by a pixel each tick, then drops physics (flags 18) and plays
					// frame 4 for 16 ticks before dying.
					spr.posX += (((spr.timer & 0x1) == 0x0) ? 1
							: -1) << 8;
					spr.posY += ((spr.timer % 4 == 0) ? -1 : 1) << 8;
					if (spr.timer <= 0) {
						spr.timer = 16;
						spr.flags = 18;
						setAnimFrame(spr, 4);
						spr.mode = 6;
						break;
					}
					break;
				}
				case 6: {
					if (spr.timer <= 0) {
						spr.alive = false;
						break;
					}
					break;
				}
				}
				break;
			}
			case 117: {
				switch (spr.mode) {
				case 0: {
					// Flies toward a point one tile above the player; a distance under speed snaps
					// it there, so while speed is positive a distance of zero never reaches
					// divFixed.
					final int dx = PlayerLogic.player.posX;
					final int dy = PlayerLogic.player.posY - (TileMap.tileSize << 8);
					final int xx = dx - spr.posX;
					final int yy = dy - spr.posY;
					final int d = GameEngine.approxDistance(xx, yy);
					if (d < spr.speed) {
						PlayerLogic.setActionFrame((PlayerLogic.player.direction == -1) ?
								9 : 4);
						spr.posX = dx;
						spr.posY = dy;
						spr.mode = 2;
						break;
					}
					spr.posX += GameEngine.scaleFixed(GameEngine.divFixed(xx, d), spr.speed);
					spr.posY += GameEngine.scaleFixed(GameEngine.divFixed(yy, d), spr.speed);
					break;
				}
				case 2: {
					// Carrying: the camera stays 128 pixels above the player and the player is
					// held 16 pixels below the sprite. On arrival at PlayerLogic.targetX and
					// targetY the player is released with velocity along the last heading and
					// state 11.
					Camera.posY = PlayerLogic.player.posY - 32768;
					final int dx2 = PlayerLogic.targetX;
					final int dy2 = PlayerLogic.targetY;
					final int xx2 = dx2 - spr.posX;
					final int yy2 = dy2 - spr.posY;
					final int d2 = GameEngine.approxDistance(xx2, yy2);
					if (d2 < spr.speed) {
						spr.posX = dx2;
						spr.posY = dy2;
						PlayerLogic.frozen = false;
						PlayerLogic.player.limitX = GameEngine.toFixedInt(4096);
						PlayerLogic.player.limitY = GameEngine.toFixedInt(4096);
						PlayerLogic.player.gravity = GameEngine.toFixedInt(1024);
						PlayerLogic.player.velX = GameEngine.scaleFixed(
								GameEngine.divFixed(xx2, d2), spr.speed);
						PlayerLogic.player.velY = GameEngine.scaleFixed(
								GameEngine.divFixed(yy2, d2), spr.speed);
						PlayerLogic.setState(11);
						spr.mode = 3;
						break;
					}
					spr.posX += GameEngine.scaleFixed(GameEngine.divFixed(xx2, d2), spr.speed);
					spr.posY += GameEngine.scaleFixed(GameEngine.divFixed(yy2, d2), spr.speed);
					PlayerLogic.player.posX = spr.posX;
					PlayerLogic.player.posY = spr.posY + 4096;
					break;
				}
				case 3: {
					// Leaves toward (-10, -10) and dies there; type 117 is exempt from the
					// out-of-map removal in updateAll.
					final int dx = -10 - spr.posX;
					final int dy = -10 - spr.posY;
					final int d = GameEngine.approxDistance(dx, dy);
					if (d < spr.speed) {
						spr.alive = false;
						break;
					}
					spr.posX += GameEngine.scaleFixed(GameEngine.divFixed(dx, d), spr.speed);
					spr.posY += GameEngine.scaleFixed(GameEngine.divFixed(dy, d), spr.speed);
					break;
				}
				}
				break;
			}
			case 101: {
				// Direction 8 is the upward shot from spawn and dies once it falls below its start
				// height in params[0]; other directions die on the first tile hit.
				ParticleEffects.spawnDust(spr);
				switch (spr.direction) {
				case 8: {
					if (spr.posY <= spr.params[0]) {
						break;
					}
					ParticleEffects.spawnSpray(4, spr.posX, spr.posY, 20,
							16777215);
					spr.alive = false;
					break;
				}
				default: {
					if (collides(spr, 0, 0)) {
						ParticleEffects.spawnSpray(4, spr.posX, spr.posY, 20,
								16777215);
						spr.alive = false;
						break;
					}
					break;
				}
				}
				break;
			}
			case 100: {
				PlayerLogic.update();
				break;
			}
			case 103: {
				// Together with the decrement at the top, timer drops by 2 per tick: starting at 5
				// it goes 3, 1, -1, so the sprite dies on its third tick.
				if (--spr.timer > 0) {
					break;
				}
				spr.alive = false;
				break;
			}
			}
			break;
		}
		case 4: {
			GameScript.updateMover(spr);
			switch (spr.type) {
			case 100: {
				PlayerLogic.update();
				break;
			}
			}
			break;
		}
		case 3: {
			switch (spr.type) {
			case 100: {
				PlayerLogic.update();
				break;
			}
			}
			break;
		}
		}
	}

	

	/**
	 * Sets every active sprite of the given type to that animation entry, without the facing
	 * offset that setAnimFrame adds, and restarts its frame timer.
	 */
	public static final void setFrameForType(final int frameIdx,
			final int type) {
		for (int i = 0; i < Sprite.count; ++i) {
			final Sprite spr = Sprite.pool[i];
			if (type == spr.type) {
				spr.frame = GameAssets.spritePartIndex[GameAssets.entityFirstSprite[type]
						+ frameIdx];
				spr.frameTimer = GameAssets.frameTicks[spr.frame];
			}
		}
	}

	/**
	 * True when there is ground one pixel below the probe but none at the probe itself.
	 */
	public static final boolean isAtEdge(final Sprite spr) {
		return collides(spr, 0, 256) && !collides(spr, 0, 0);
	}

	/**
	 * Animations come in pairs, and facing 1 uses the second entry. Example: anim 2 facing 1 reads
	 * entityFirstSprite[type] + 3, while a keypad code such as 6 uses + 2.
	 */
	public static final void setAnimFrame(final Sprite spr, final int anim) {
		spr.frame = GameAssets.spritePartIndex[GameAssets.entityFirstSprite[spr.type] + anim
				+ ((spr.direction == 1) ? 1 : 0)];
		spr.frameTimer = GameAssets.frameTicks[spr.frame];
	}

	/**
	 * Builds the detection rectangle read by types 10 and 17. It moves down a pixel at a time
	 * until there is ground one pixel below the probe, then steps left and right while there is
	 * ground half a tile down and nothing half a tile up. Example: edges at -2048 and 3072 give a
	 * width of 5120 (20 pixels); x is minX plus posX plus one tile.
	 */
	private static void computeBounds(final Sprite spr) {
		int f = 0;
		while (!collides(spr, 0, f + 256)) {
			f += 256;
		}
		int minX = 0;
		int maxX = 0;
		final int y1 = f + (TileMap.tileSize / 2 << 8);
		final int y2 = f - (TileMap.tileSize / 2 << 8);
		while (collides(spr, minX, y1) && !collides(spr, minX, y2)) {
			minX -= 256;
		}
		while (collides(spr, maxX, y1) && !collides(spr, maxX, y2)) {
			maxX += 256;
		}
		final int minX2 = minX + spr.posX + (TileMap.tileSize << 8);
		final int maxX2 = maxX + spr.posX + (TileMap.tileSize << 8);
		spr.params[0] = minX2;
		spr.params[1] = spr.posY + f;
		spr.params[2] = maxX2 - minX2;
		spr.params[3] = GameAssets.entityBoxH[spr.type] << 8;
	}

	private static boolean shouldTurn(final Sprite spr) {
		// The look-ahead is half of entityBoxX plus entityBoxW, in 8.8, on the facing side.
		// Example: a box x of -8 and width 16 give (8 << 8) / 2 = 1024, which is 4 pixels.
		final int action = (GameAssets.entityBoxX[spr.type] + GameAssets.entityBoxW[spr.type]
				<< 8) / 2 * spr.direction;
		// Turns at a ledge or wall at that point, or when the tile one step ahead and a pixel down
		// has a collision code from 2 to 11.
		if (!collides(spr, action, 256) || collides(spr, action, -256)) {
			return true;
		}
		final int tile = tileAt(spr, spr.speed * spr.direction, 256);
		return tile >= 2 && tile <= 11;
	}

	

	/**
	 * Offsets are in 8.8 from the probe; the result is TileMap.canStandAt for that point.
	 */
	public static final boolean collides(final Sprite spr, final int x,
			final int y) {
		loadProbe(spr);
		return TileMap.canStandAt(Sprite.probeX + x, Sprite.probeY + y);
	}

	public static final int tileAt(final Sprite spr, final int x, final int y) {
		loadProbe(spr);
		return TileMap.probeCollision(Sprite.probeX + x, Sprite.probeY + y);
	}

	/**
	 * Converts the probe point from 8.8 to pixels, then to a tile column and row.
	 */
	public static final int tileIndexAt(final Sprite spr, final int x,
			final int y) {
		loadProbe(spr);
		return TileMap.tileAt((Sprite.probeX + x >> 8) / TileMap.tileSize,
				(Sprite.probeY + y >> 8) / TileMap.tileSize);
	}

	/**
	 * The probe is the bottom centre of the sprite's box, in 8.8 units. entityBoxX and
	 * entityBoxY give the box offset, and entityBoxW and entityBoxH its size in pixels.
	 */
	private static void loadProbe(final Sprite spr) {
		// Example: with boxX -8, boxW 16, boxY -24 and boxH 24, a sprite at (25600, 12800) has its
		// probe at (25600, 12800).
		Sprite.probeX = spr.posX + (GameAssets.entityBoxX[spr.type] << 8)
				+ ((GameAssets.entityBoxW[spr.type] << 8 >> 1));
		Sprite.probeY = spr.posY + (GameAssets.entityBoxY[spr.type] << 8)
				+ (GameAssets.entityBoxH[spr.type] << 8);
	}
}
