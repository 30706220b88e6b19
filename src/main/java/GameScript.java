/*
 * Runs a scripted cutscene stored as parallel tables: scriptTypeA picks a command group,
 * scriptTypeB the command, and scriptArgs its arguments. startScript sets the start index, and
 * each update call executes commands in order until a wait, driving the hero, the camera and the
 * sprites spawned by the script. Hero and sprite moves and dialogs raise pendingActions.
 * updateMover and handleKeyInput lower it again when a move passes its target or a dialog is
 * dismissed, and the wait countdown stays frozen until it is back to zero. render draws the level,
 * the sprites, the intro and final-dance effects, and the open dialog text.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScript
{

	/**
	 * Subtracted from the x of the 3×3 grid cells, indexed by nextRandom(7), so the clip window
	 * shows a different patch of image 20 each frame.
	 */
	public static final int[] pageXOffsets =
	{
		57, 39, 75, 0, 0, 75, -10
	};
	/**
	 * Subtracted from the x (not y) of the 1×1 grid cells, indexed by nextRandom(5).
	 */
	public static final int[] pageYOffsets =
	{
		69, 51, 33, 1, -10
	};
	/**
	 * Base x in pixels of the ten grid columns drawn around markerY.
	 */
	public static final int[] gridColumns =
	{
		10, 30, 57, 70, 104, 101, 126, 144, 155, 171
	};
	/**
	 * Base y offsets in pixels, relative to markerY, of the five grid rows.
	 */
	public static final int[] gridRows =
	{
		10, 14, 26, 34, 41
	};
	/**
	 * Number of sprites spawned by the script; it is also the slot the next spawn command writes
	 * to.
	 */
	public static int spriteCount = 0x0;
	/**
	 * Slots filled by spawn commands in order; the sprite commands address them by their first
	 * argument.
	 */
	public static final Sprite[] sprites = new Sprite[22];
	/**
	 * Text id of the open dialog, or -1 when none is shown; render and handleKeyInput act only
	 * while it is set.
	 */
	public static int activeIndex = -1;
	/**
	 * Camera follow mode: 1 leads the player, 2 centres on it, and any other value leaves the
	 * target alone; startScript does not reset it.
	 */
	public static int stage;
	/**
	 * Count of moves and dialogs still running; the wait countdown and the command loop stay
	 * frozen while it is non-zero.
	 */
	public static int pendingActions = 0;
	/**
	 * Current index into the three parallel script tables.
	 */
	public static int scriptPos = 0;
	/**
	 * Frames left before the command loop runs again; the loop runs only once this drops below 0.
	 */
	public static int waitTicks = -1;
	/**
	 * Anchor id set by the camera anchor command; values 1 and 2 turn on the grid effect in
	 * render.
	 */
	public static short markerType = -1;
	/**
	 * Fixed-point y of the 0x7C sprite found by the anchor command; the grid is drawn relative to
	 * it.
	 */
	public static int markerY = -1;
	/**
	 * Passed as the last argument of drawWrappedText while a dialog is open.
	 */
	public static int resultCode = 0;
	
	
	/**
	 * Resets all script state so the script runs from startIndex on the next update. currentScript
	 * holds the start index, and the intro and final-dance checks compare against it.
	 */
	public static final void startScript(int startIndex)
	{
		scriptPos = startIndex;
		// With 0 here, the first update decrements to -1 and runs commands at once, as long as
		// nothing is pending.
		waitTicks = 0;
		pendingActions = 0;
		activeIndex = -1;
		spriteCount = 0;
		GameAssets.currentScript = startIndex;
	}

	/**
	 * Positions use 8 fractional bits, so x << 8 turns pixels into world units (8192 is 32 px).
	 */
	public static final void update()
	{
		if (Transition.phase == 1)
			return;
		
		Sprite.updateAll();
		ParticleEffects.updateParticles();
		
		// skip forward to the next dialog command
		if (MainCanvas.pendingKey == -1002)
		{
			boolean parsed = false;
			
			while (!parsed)
			{
				// On levels 2 and 6, each skipped step also calls changeState(1).
				if (GameState.currentLevel == 0x2 || GameState.currentLevel == 0x6)
					GameEngine.changeState((byte)1, true);
				
				if (GameAssets.scriptTypeA[scriptPos] != 0)
				{
					scriptPos++;
					continue;
				}
				
				if (GameAssets.scriptTypeB[scriptPos] != 2)    // dialog
				{
					scriptPos++;
					continue;
				}
				else
				{
					// scriptPos is left on the dialog command itself, so the normal loop runs it
					// once the countdown allows.
					parsed = true;
					
					MainCanvas.sendFireKey();
					
					if (GameEngine.wrapDone == 1) 
					{
						GameEngine.wrapDone = 0;
						resultCode = GameEngine.wrapEnd;
					}
					
					GameEngine.wrapEnd = 0;
					activeIndex = -1;
					resultCode = 0;
					// Counts as dismissing the current dialog, which releases a frozen countdown.
					pendingActions--;
					return;
				}
			}
		}
			
		if (GameAssets.currentScript == GameAssets.introScript || GameAssets.currentScript == GameAssets.finalDanceScript)
		{
			// Only on screens wider than 176 px do the extra copies get made.
			if (MainCanvas.screenWidth > 0xB0)
			{
				int type125Count = 0;
				
				for (int i = 0; i < Sprite.count; i++)
				{
					if (Sprite.pool[i].type == 0x7D)
						type125Count++;
				}
				
				// Exactly one 0x7D sprite means the copies have not been made yet; the next frame
				// counts two, so this block runs once.
				if (type125Count == 1)
				{
					int spawned125 = 0;
					int leftSpawned = 0;
					int rightSpawned = 0;
					
					for (int j = 0; j < Sprite.count; j++)
					{
						if (Sprite.pool[j].type == 0x7C)
						{
							if (leftSpawned == 0)
							{
								// Places the copy at the left screen edge, half a screen width
								// left of the camera.
								Sprite.spawn((byte)0x7C, Camera.posX - (MainCanvas.halfWidth << 8), Sprite.pool[j].posY, 0, 0, 0, 0);
								leftSpawned = 1;
							}
							else if (rightSpawned == 0)
							{
								// Addition binds before the shift, so this is (screenWidth -
								// halfWidth) pixels right of the camera, minus 32 px.
								Sprite.spawn((byte)0x7C, Camera.posX + (-MainCanvas.halfWidth + MainCanvas.screenWidth << 8) - 8192, Sprite.pool[j].posY, 0, 0, 0, 0);
								rightSpawned = 1;
							}
						}
						
						if (Sprite.pool[j].type == 0x7D && spawned125 == 0)
						{
							Sprite.pool[j].posX = 0;
							// 45056 is 176 << 8, so the copy sits 176 px right of the original,
							// which is moved to x 0.
							Sprite.spawn((byte)0x7D, Sprite.pool[j].posX + 45056, Sprite.pool[j].posY, 0, 0, 0, 0);
							spawned125 = 1;
						}
					}
				}
				
				// Each source copies its y to all others, so after the loops every 0x7D sprite has
				// the y of the first one in the pool; with a, b, c all take a's y.
				if (type125Count > 1)
				{
					for (int src = 0; src < Sprite.count; src++)
					{
						if (Sprite.pool[src].type == 0x7D)
						{
							for (int dst = 0; dst < Sprite.count; dst++)
							{
								if (Sprite.pool[dst].type == 0x7D && dst != src)
									Sprite.pool[dst].posY = Sprite.pool[src].posY;
								
							}
						}
					}
				}
			}
		}
		
		if (stage == 1)
		{
			// Leads by 16 px plus 32 px in the facing direction: direction 1 gives +48 px, and -1
			// gives -16 px.
			Camera.setTarget(PlayerLogic.player.posX + 4096 + 8192 * PlayerLogic.player.direction, PlayerLogic.player.posY);
		}
		
		if (stage == 2)
		{
			Camera.setTarget(PlayerLogic.player.posX, PlayerLogic.player.posY);
		}
		
		Camera.moveTowardTarget();
		
		// Levels 2 and 7 force pendingActions to 0, so their wait countdown keeps running.
		if ((GameState.currentLevel == 0x2 || GameState.currentLevel == 0x7) 
		&& (pendingActions == -1 || pendingActions == 0x3 || pendingActions < -1))
		{
			pendingActions = 0x0;
		}
		
		// The wait countdown only moves while no hero move or dialog is pending. The command loop
		// runs only once it drops below 0.
		if (pendingActions == 0x0 && waitTicks >= 0)
			waitTicks--;
		
		if (waitTicks >= 0)
			return;
		
		// Commands run back to back in one frame until a wait command ends the loop.
		boolean done = false;
		
		while (!done)
		{
			switch (GameAssets.scriptTypeA[scriptPos])
			{
				case 0x0:    // flow control
				{
					switch (GameAssets.scriptTypeB[scriptPos])
					{
						case 0x0:    // wait frames
						{
							// Example: an argument of 3 sets 3, and the countdown goes 2, 1, 0, -1
							// over the next four free frames before commands resume. scriptPos++
							// below consumes this command.
							waitTicks = GameAssets.scriptArgs[scriptPos][0];
							done = true;
							break;
						}
						case 0x1:    // wait forever
						{
							// Returns before scriptPos++, so the script stays on this command and
							// only the skip key moves past it.
							waitTicks = 32000;
							return;
						}
						case 0x2:    // dialog
						{
							byte dialogId;
							
							switch (dialogId = (byte)GameAssets.scriptArgs[scriptPos][0])
							{
								case 0x2:
								{
									GameEngine.changeState((byte)2, true);
									break;
								}
								default:
								{
									if (GameState.distance == 0 
										&& (GameState.currentLevel == 0x2 || GameState.currentLevel == 0x7))
									{
										GameEngine.changeState(dialogId, true);
										break;
									}
									
									GameEngine.changeState(dialogId, true);
									break;
								}
							}
							break;
						}
						case 0x3:    // sprite spawn
						{
							// Slot index follows spawn order since startScript; 22 slots exist.
							sprites[spriteCount] = Sprite.spawn((byte)GameAssets.scriptArgs[scriptPos][0], 0, 0, 0, 0, 0, 0);
							spriteCount++;
							break;
						}
						
					}
					break;
				}
				case 0x2:    // hero
				{
					switch (GameAssets.scriptTypeB[scriptPos])
					{
						case 0x0:   // move (direction, step, speed)
						{
							PlayerLogic.player.params[0] = 1;
							PlayerLogic.player.direction = (byte)GameAssets.scriptArgs[scriptPos][0];
							// Step is counted in 8-pixel units, so step 4 with direction -1 sets
							// the target 32 px left (posX - 8192).
							PlayerLogic.player.params[1] = PlayerLogic.player.posX 
								+ (GameAssets.scriptArgs[scriptPos][1] * 8 * PlayerLogic.player.direction << 8);
								
							PlayerLogic.player.params[2] = GameAssets.scriptArgs[scriptPos][2];
							// Offset 6 picks the left-facing frame and offset 1 the right-facing
							// one.
							PlayerLogic.player.frame = GameAssets.spritePartIndex[GameAssets.entityFirstSprite[PlayerLogic.player.type] 
								+ (PlayerLogic.player.direction == -1 ? 0x6 : 0x1)];
							
							PlayerLogic.player.frameTimer = GameAssets.frameTicks[PlayerLogic.player.frame];
							// Released by updateMover once the hero passes the target; a later
							// wait waits for it.
							pendingActions++;
							break;
						}
						case 0x1:   // dialog (id)
						{
							// Released by handleKeyInput when the player dismisses the text.
							activeIndex = GameAssets.scriptArgs[scriptPos][0];
							pendingActions++;
							break;
						}
						case 0x2:   // action (id)
						{
							PlayerLogic.setActionFrame(GameAssets.scriptArgs[scriptPos][0]);
							break;
						}
						case 0x3:   // place (x, y)
						{
							// Arguments count half tiles from the camera; with a tile size of 16,
							// an argument of 3 gives 24 px, or 6144 units.
							PlayerLogic.player.posX = Camera.posX + (GameAssets.scriptArgs[scriptPos][0] 
								* (TileMap.tileSize / 2) << 8);
							
							PlayerLogic.player.posY = Camera.posY + (GameAssets.scriptArgs[scriptPos][1] 
								* (TileMap.tileSize / 2) << 8);
							break;
						}
						case 0x4:   // flip (side)
						{
							PlayerLogic.player.direction = (byte)GameAssets.scriptArgs[scriptPos][0];
							PlayerLogic.setActionFrame(0x0);
							break;
						}
						case 0x5:   // transform
						{
							PlayerLogic.setAnimation(GameAssets.scriptArgs[scriptPos][0]);
							break;
						}
					}
					break;
				}
				case 0x4:    // camera
				{
					switch (GameAssets.scriptTypeB[scriptPos])
					{
						case 0x0:    // pan (cells)
						{
							// Sets only the target; moveTowardTarget then eases the camera there
							// over the following frames.
							Camera.targetX = Camera.posX + (GameAssets.scriptArgs[scriptPos][0] * (TileMap.tileSize / 2) << 8);
							break;
						}
						case 0x1:    // set phase (phase)
						{
							stage = GameAssets.scriptArgs[scriptPos][0];
							break;
						}
						case 0x2:    // offset X (px)
						{
							// Sets the target to the same point, so the camera jumps there instead
							// of easing.
							Camera.posX = PlayerLogic.player.posX + (GameAssets.scriptArgs[scriptPos][0] << 8);
							Camera.targetX = Camera.posX;
							break;
						}
						case 0x3:   // offset Y (px)
						{
							Camera.posY = PlayerLogic.player.posY + (GameAssets.scriptArgs[scriptPos][0] << 8);
							Camera.targetY = Camera.posY;
							break;
						}
						case 0x4:   // lookahead (px)
						{
							Camera.snapDistance = GameAssets.scriptArgs[scriptPos][0] << 8;
							break;
						}
						case 0x5:   // pan Y (cells)
						{
							Camera.targetY = Camera.posY + (GameAssets.scriptArgs[scriptPos][0] * (TileMap.tileSize / 2) << 8);
							break;
						}
						case 0x6:   // target anchor (anchorId)
						{
							markerType = GameAssets.scriptArgs[scriptPos][0];
							
							for (int l = 0; l < Sprite.count; l++)
							{
								// No break, so the last 0x7C sprite in the pool sets markerY; with
								// none, markerY keeps its old value.
								if (Sprite.pool[l].type == 0x7C)
									markerY = Sprite.pool[l].posY;
							}
							break;
						}
					}
					break;
				}
				case 0x6:   // sprites
				{
					// For these commands the first argument is a slot in sprites, except in the
					// dialog command, where the text id is the second argument.
					short spriteIndex = GameAssets.scriptArgs[scriptPos][0];
					
					switch (GameAssets.scriptTypeB[scriptPos])
					{
						case 0x0:   // move (id, direction, step, speed)
						{
							sprites[spriteIndex].params[0] = 1;
							sprites[spriteIndex].direction = (byte)GameAssets.scriptArgs[scriptPos][1];
							sprites[spriteIndex].params[1] = sprites[spriteIndex].posX 
								+ (GameAssets.scriptArgs[scriptPos][2] * 8 * sprites[spriteIndex].direction << 8);
								
							sprites[spriteIndex].params[2] = GameAssets.scriptArgs[scriptPos][3];
							// Released by updateMover when this sprite passes its target.
							pendingActions++;
							break;
						}
						case 0x1:   // dialog (id, textId)
						{
							activeIndex = GameAssets.scriptArgs[scriptPos][1];
							pendingActions++;
							break;
						}
						case 0x2:   // animate (id, frame)
						{
							Sprite.setAnimFrame(sprites[spriteIndex], GameAssets.scriptArgs[scriptPos][1]);
							Sprite.setFrameForType(GameAssets.scriptArgs[scriptPos][1], sprites[spriteIndex].type);
							break;
						}
						case 0x3:   // teleport (id, cellX, cellY)
						{
							// Unlike the hero place command, this offset is measured from the
							// player, not the camera.
							sprites[spriteIndex].posX = PlayerLogic.player.posX + (GameAssets.scriptArgs[scriptPos][1] * (TileMap.tileSize >> 1) << 8);
							sprites[spriteIndex].posY = PlayerLogic.player.posY + (GameAssets.scriptArgs[scriptPos][2] * (TileMap.tileSize >> 1) << 8);
							break;
						}
						case 0x4:   // face (id, dir)
						{
							sprites[spriteIndex].direction = (byte)GameAssets.scriptArgs[scriptPos][1];
							Sprite.setAnimFrame(sprites[spriteIndex], 0x0);
							break;
						}
					}
					break;
				}
			}
			
			scriptPos++;
		}
	}

	/**
	 * Closes or pages the open dialog on key 5 or key code -1001; the skip in update handles
	 * -1002.
	 */
	public static final void handleKeyInput()
	{
		if (activeIndex == -1)
			return;
		
		if (Transition.phase == 1 || Transition.phase == 3)
			return;
		
		// 0x35 is the key code of the 5 key. While wrapDone is set, the text stays open and
		// resultCode takes wrapEnd.
		if (MainCanvas.pendingKey == 0x35 || MainCanvas.pendingKey == -1001)
		{
			MainCanvas.sendFireKey();
			
			if (GameEngine.wrapDone == 1)
			{
				GameEngine.wrapDone = 0;
				resultCode = GameEngine.wrapEnd;
				return;
			}
			
			// Closing the dialog lowers pendingActions, so the wait countdown and command loop can
			// resume.
			activeIndex = -1;
			resultCode = 0;
			pendingActions--;
		}
		
	}

	/**
	 * Draws back to front: black band, level, sprites, particles, the cutscene effects, dialog,
	 * then the corner image.
	 */
	public static final void render(Graphics g)
	{
		if (Transition.phase == 1)
			return;
		
		// Blacks out the top 176 rows during the intro, and during the final dance only when
		// distance is non-zero.
		if (GameAssets.currentScript == GameAssets.introScript 
			|| (GameAssets.currentScript == GameAssets.finalDanceScript && GameState.distance != 0))
		{
			g.setColor(0x0);
			g.setClip(0x0, 0x0, MainCanvas.screenWidth, 0xB0);
			g.fillRect(0x0, 0x0, MainCanvas.screenWidth, 0xB0);
		}
		
		if (TileMap.running && GameAssets.currentScript != GameAssets.introScript)
			TileMap.drawLevel(g);
		
		Sprite.render(g);
		ParticleEffects.renderParticles(g);
	
		if (GameAssets.currentScript == GameAssets.introScript 
			|| GameAssets.currentScript == GameAssets.finalDanceScript)
		{
			// Walks 10 columns × 3 bands × 5 rows; cells with (i + k) % 3 == 0 get a 3×3 patch,
			// those with 1 a 1×1 patch, and those with 2 stay empty.
			if (markerType == 0x2 || markerType == 0x1)
			{
				for (int i = 0x0; i < gridColumns.length; i++)
				{
					for (int j = 0x0; j < 0x3; j++)
					{
						for (int k = 0x0; k < gridRows.length; k++)
						{
							// Screens up to 176 px wide use the plain layout; wider ones spread
							// the cells by k·18 or k·20 and lift them by 25 px.
							if (MainCanvas.screenWidth <= 0xB0)
							{
								if ((i + k) % 0x3 == 0x0)
								{
									// The shift applies to the whole bracket; for i = j = k = 0
									// the cell is at x 10, 15 px below markerY.
									g.setClip(gridColumns[i] + i + k + j * 0x3, Camera.toScreenY(markerY 
										+ (-j * 33 + gridRows[k] + 0x5 + k + j << 0x8)), 0x3, 0x3);
									
									ImageLoader.drawImage(g, GameAssets.images[20], gridColumns[i] + i + k + j * 0x3 
										- pageXOffsets[GameEngine.nextRandom(0x7)], Camera.toScreenY(markerY 
										+ (-j * 33 + gridRows[k] + 0x5 + k + j << 0x8)), 0x0);
								}
								else if ((i + k) % 0x3 == 0x1)
								{
									g.setClip(gridColumns[i] - i - k - j * 0x4, Camera.toScreenY(markerY 
										+ (-j * 44 + gridRows[k] + 0x5 - k + j << 0x8)), 0x1, 0x1);
									
									ImageLoader.drawImage(g, GameAssets.images[20], gridColumns[i] - i - k - j * 0x4 
										- pageYOffsets[GameEngine.nextRandom(0x5)], Camera.toScreenY(markerY 
										+ (-j * 44 + gridRows[k] + 0x5 - k + j << 0x8)), 0x0);
								}
							}
							else
							{
								if ((i + k) % 0x3 == 0x0)
								{
									g.setClip(gridColumns[i] - 0xA + i + k * 18 + j * 0x3, Camera.toScreenY(markerY 
										- 85 
										+ (-j * 33 + gridRows[k] + 0x5 + k + j << 0x8)) - 25, 0x3, 0x3);
									
									ImageLoader.drawImage(g, GameAssets.images[20], gridColumns[i] - 0xA + i + k * 18 
										+ j * 0x3 - pageXOffsets[GameEngine.nextRandom(0x7)], 
										Camera.toScreenY(markerY - 85 
										+ (-j * 33 + gridRows[k] + 0x5 + k + j << 0x8)) - 25, 0x0);
								}
								else if ((i + k) % 0x3 == 0x1)
								{
									g.setClip(gridColumns[i] - 0xA - i + k * 20 - j * 0x4, Camera.toScreenY(markerY 
										+ (-j * 44 + gridRows[k] + 0x5 - k + j << 0x8)) - 25, 0x1, 0x1);
									
									ImageLoader.drawImage(g, GameAssets.images[20], gridColumns[i] - 0xA - i + k * 20 
										- j * 0x4 - pageYOffsets[GameEngine.nextRandom(0x5)], 
										Camera.toScreenY(markerY 
										+ (-j * 44 + gridRows[k] + 0x5 - k + j << 0x8)) - 25, 0x0);
								}
							}
						}
					}
				}
			}
			
			if (markerType == 0x1 && GameAssets.currentScript == GameAssets.introScript)
			{
				// Image 0x22 is loaded the first time it is needed.
				if (GameAssets.images[0x22] == null)
					GameAssets.loadImage(0x22);
				
				g.setClip(LayoutConstants.fourthColumnX, LayoutConstants.upperRowY, 0x82, 0x51);
				ImageLoader.drawImage(g, GameAssets.images[0x22], LayoutConstants.fourthColumnX, LayoutConstants.upperRowY, 0x0);
			}
		}
		
		if (GameState.currentLevel == 0x11)
		{
			g.setClip(0x53, 0x0, 0x5D, 0xAB);
			ImageLoader.drawImage(g, GameAssets.images[37], 0x53, 0x0, 0x14);
			g.setClip(0x0, 0x0, 0x53, 0xD0);
			ImageLoader.drawImage(g, GameAssets.images[18], 0x0, 0x0, 0x14);
		}
		
		// The text is wrapped to screenWidth·164/176 px: 164 on a 176-wide screen, 223 on a
		// 240-wide one.
		if (activeIndex >= 0)
		{
			if (GameAssets.currentScript != GameAssets.introScript)
				GameEngine.drawBorder(g, 12, 12, 64);
			
			GameEngine.drawWrappedText
			(
				GameAssets.localeStrings[activeIndex + GameAssets.mapRowOffset], 6 
			,   6 ,  0, 21 
			,   g, 12, 12, MainCanvas.screenWidth * 164 / 0xB0 
			,   48, 9999, resultCode
			);
		}
		
		// Only a 23×10 window one pixel in from the bottom-right corner shows; on 176×208 the clip
		// starts at (152, 197) and image 3 is drawn at (65, 184).
		g.setClip(-1 + MainCanvas.screenWidth - 0x17, -1 + MainCanvas.screenHeight - 0xA, 0x17, 0xA);
		ImageLoader.drawImage(g, GameAssets.images[0x3], -111 + MainCanvas.screenWidth, -24 + MainCanvas.screenHeight, 0x0);
	}

	/**
	 * The hero is walked by its key (handleKey 0x36 right, 0x34 left); other sprites move by their
	 * speed. The completion checks apply to both.
	 * The target must be passed strictly. A direction other than 1 or -1 never completes.
	 */
	public static final void updateMover(Sprite sprite)
	{
		// params[0] is the move state: 0 idle, 1 moving toward the x in params[1] at the speed in
		// params[2].
		switch (sprite.params[0])
		{
			case 0:
			{
				break;
			}
			case 1:
			{
				if (sprite == PlayerLogic.player)
				{
					if (sprite.direction == 1)
						GameEngine.handleKey(0x36);
					
					if (sprite.direction == -1)
						GameEngine.handleKey(0x34);
				}
				else
				{
					if (sprite.direction == 1)
						sprite.posX += GameEngine.scaleFixed(sprite.speed, sprite.params[2]);
					
					if (sprite.direction == -1)
						sprite.posX -= GameEngine.scaleFixed(sprite.speed, sprite.params[2]);
				}
				
				// Setting params[0] to 0 ensures pendingActions drops only once per move.
				if (sprite.direction == 1 && sprite.posX > sprite.params[1])
				{
					sprite.params[0] = 0;
					pendingActions--;
				}
				
				if (sprite.direction == -1 && sprite.posX < sprite.params[1])
				{
					sprite.params[0] = 0;
					pendingActions--;
				}
				
				break;
			}
		}
	}
}
