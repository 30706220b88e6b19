/*
 * Runs the world map. Stage nodes are sprites of types 27 and 28, with the stage number in
 * params[0], and type 29, a side stage whose params[1] names the stage it hangs off. setup picks
 * the starting node, spawns a type 122 marker there and places the camera. updateMap, called each
 * frame, steers the camera, takes input once Transition.counters[0] passes 15, and slides the
 * marker between nodes. phase tracks that slide: values below 10 mean moving and 11 means resting,
 * and only at 11 are keys read and the info panel drawn. paintMap draws the level, the dashed
 * links between nodes, the sprites and the panel.
 */
import javax.microedition.lcdui.Graphics;

public final class MapScreen {
	public static int currentStage;
	public static boolean skipFirst = false;
	public static boolean pendingExit = false;
	public static int targetIndex, goalIndex;
	public static int prevX, prevY, currX, currY, deltaX, deltaY;
	public static int phase;
	public static int lastStage = 0;
	
	public static void paintMap(Graphics g) {
		try {
			TileMap.drawLevel(g);
			g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			g.setColor(0x808080);
			
			for (int i = 0; i < Sprite.count; i++) {
				Sprite s = Sprite.pool[i];
				
				// Links start only from stages below the unlocked count, and run to the next
				// stage's node and to any type 29 node attached to this stage.
				if (s.type == 27 || s.type == 28) {
					if (s.params[0] < GameState.getUnlockedLevels()) {
						for (int j = 0; j < Sprite.count; j++) {
							Sprite t = Sprite.pool[j];
							
							if (((t.type == 27 || t.type == 28) && t.params[0] == s.params[0] + 1) || (t.type == 29 && t.params[1] == s.params[0])) {
								// Both ends get the same 2048 offset on each axis, so the line
								// joins matching points of the two sprites.
								int x1 = s.posX + 2048;//x of first sprite
								int y1 = s.posY + 2048;//y of first sprite
								int x2 = t.posX + 2048;//x of second sprite
								int y2 = t.posY + 2048;//y of second sprite
								
								int sx1, sy1, sx2, sy2;
								sx1 = Camera.toScreenX(x1);
								sy1 = Camera.toScreenY(y1);
								sx2 = Camera.toScreenX(x2);
								sy2 = Camera.toScreenY(y2);
								
								// A link is drawn only when at least one of its ends is on screen.
								if (Camera.overlapsArea(sx1, sy1, 1, 1) || Camera.overlapsArea(sx2, sy2, 1, 1)) {
									int dashCount = 0;
									int d;
									
									// dashed zigzag path between the two nodes
									do {
										
										dashCount++;
										// Each pass measures again from the moving start point to
										// the fixed end; dx, dy is that direction divided by the
										// distance and scaled to 768, which is one step along the
										// path.
										int w = x2 - x1;
										int h = y2 - y1;
										d = GameEngine.approxDistance(w, h);
										int dx = GameEngine.scaleFixed(GameEngine.divFixed(w, d), 768);
										int dy = GameEngine.scaleFixed(GameEngine.divFixed(h, d), 768);
										// The offset is the step turned 90 degrees and cut to a
										// third, with its sign flipping on each dash, so dashes
										// alternate sides in a zigzag; each dash is a third of a
										// step long.
										int offsetX = -dy / 3 * (dashCount % 2 == 0 ? -1 : 1);
										int offsetY = dx / 3 * (dashCount % 2 == 0 ? -1 : 1);
										g.drawLine(Camera.toScreenX(x1 + offsetX), Camera.toScreenY(y1 + offsetY), Camera.toScreenX(x1 + offsetX + dx / 3), Camera.toScreenY(y1 + offsetY + dy / 3));
										// The loop ends after the dash drawn when less than one
										// 768 step remained.
										x1 += dx;
										y1 += dy;
										
									} while (d >= 768);
								}
								
							}
						}
					}
				}
				
			}
			Sprite.render(g);
			
			int num = 0;
			
			if (phase == 11) {
				if (!pendingExit) {
					// The border moves 4 px left once the screen is 177 or more wide: x is 17 at
					// width 176 and 13 at width 240.
					GameEngine.drawBorder(g, 17 - 4 * (MainCanvas.screenWidth / 177), 13, 0x3b);
					
					for (int i = -40; i < 40; i += 12) {
						g.setClip(MainCanvas.halfWidth + i, 46, 12, 4);
						ImageLoader.drawImage(g, GameAssets.images[3], (MainCanvas.halfWidth + i) - 39, 33, 0);
					}
					
					GameEngine.drawText(GameAssets.localeStrings[17 + currentStage], 11, 7, 0, 21, g);
					
					// bonus stage without a best time: show its unlock requirement
					if (currentStage > 20 && (currentStage <= 20 || GameState.bestTimes[currentStage - 1] <= 0)) {
						// Stages 21, 23 and 25 need totalCount of 10, 40 and 60; stages 22 and 24
						// need totalScore of 30 and 50, the same thresholds that handleKey and
						// setup test.
						if (currentStage == 21 || currentStage == 23 || currentStage == 25) {
							String d = currentStage == 21 ? "10" : currentStage == 23 ? "40" : "60";
							g.setClip(MainCanvas.screenWidth - 121, 0x15, 26, 0x12);
							ImageLoader.drawImage(g, GameAssets.images[23], (MainCanvas.screenWidth - 121) - 0, 0x15, 0);
							GameEngine.drawText(d, (MainCanvas.screenWidth - 121 + 26) + 3, 0x16, 1, 22, g);
						}
						
						if (currentStage == 22 || currentStage == 24) {
							String d = currentStage == 22 ? "030%" : "050%";
							g.setClip(MainCanvas.screenWidth - 121, 0x13, 15, 0x15);
							ImageLoader.drawImage(g, GameAssets.images[23], (MainCanvas.screenWidth - 121) - 121, 0x13, 0);
							GameEngine.drawText(d, (MainCanvas.screenWidth - 121 + 15) + 3, 0x16, 1, 22, g);
						}
						
						// The first image region is used when the requirement is met and bestTimes
						// is exactly 0; the other region is used otherwise.
						if (((currentStage == 21 && GameState.totalCount >= 10) || (currentStage == 22 && GameState.totalScore >= 30) || (currentStage == 23 && GameState.totalCount >= 40) || (currentStage == 24 && GameState.totalScore >= 50) || (currentStage == 25 && GameState.totalCount >= 60)) && GameState.bestTimes[currentStage - 1] == 0) {
							g.setClip(((MainCanvas.halfWidth / 2) * 3 + 6) - 100, 0x19, 0x0f,0x0e);
							ImageLoader.drawImage(g, GameAssets.images[29], (((MainCanvas.halfWidth / 2) * 3 + 6) - 100 - 107), 0x19, 20);
						} else {
							g.setClip(((MainCanvas.halfWidth / 2) * 3 + 6) - 100, 0x16, 0x10, 0x12);
							ImageLoader.drawImage(g, GameAssets.images[29], (((MainCanvas.halfWidth / 2) * 3 + 6) - 100 - 122), 0x16, 20);
						}
					} else if (!GameState.isBonusLevel(currentStage)) {
						// Regular stages show the best count, percentage and time from slot
						// currentStage - 1.
						g.setClip(11, 0x15, 0x1a, 0x12);
						ImageLoader.drawImage(g, GameAssets.images[23], 11, 0x15, 20);
						GameEngine.drawText(String.valueOf(GameState.bestCounts[currentStage - 1]), 40, 0x18, 1, 22, g);
						// The percentage block moves left on wider screens: x is 55 at width 176
						// and 94 at width 240.
						num = MainCanvas.screenWidth - 121 - 25 * (MainCanvas.screenWidth / 177);
						g.setClip(num, 0x13, 15, 0x15);
						ImageLoader.drawImage(g, GameAssets.images[23], num - 121, 0x13, 20);
						GameEngine.drawText(GameState.bestScores[currentStage - 1] + "%", num + 16, 0x16, 1, 22, g);
						num = MainCanvas.screenWidth - 58;
						
						if (MainCanvas.screenWidth >= 176) {
							g.setClip(num, 0x13, 0x13, 0x13);
							ImageLoader.drawImage(g, GameAssets.images[23], num - 102, 0x13, 20);
						}
						
						if (GameState.timeLeft == 0) {
							long l = GameState.bestTimes[currentStage - 1];
							GameState.formatTime(l, true);
						}
						
						if (MainCanvas.screenWidth >= 176) {
							GameEngine.drawText(GameState.timeText, num + 0x13 + 3, 0x19, 0, 21, g);
						}
					}
				}
				
				// The totals are drawn in phase 11 even when pendingExit hides the stage panel.
				g.setClip(0x1e, 0x38, 0x1a, 0x12);
				ImageLoader.drawImage(g, GameAssets.images[23], 0x1e, 0x38, 20);
				GameEngine.drawText(String.valueOf(GameState.totalCount), 0x39, 0x3a, 1, 22, g);
				g.setClip(MainCanvas.screenWidth - 87, 0x36, 15, 0x15);
				ImageLoader.drawImage(g, GameAssets.images[23], (MainCanvas.screenWidth - 87) - 121, 0x36, 20);
				GameEngine.drawText(GameState.totalScore + "%", (MainCanvas.screenWidth - 87 + 16), 0x39, 1, 22, g);
				Menu.paintSoundIcon(g);
			} else {
				GameState.timeLeft = 0;
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}
	
	public static void setup() {
		int lvl;
		
		// skipFirst starts the map one stage back, and a result of 0 becomes stage 1.
		if (skipFirst) {
			lvl = GameState.currentLevel - 1;
		} else {
			lvl = GameState.currentLevel;
		}
		
		currentStage = lvl != 0 ? lvl : 1;
		
		for (int i = 0; i < Sprite.count; ++i) {
			// Each node matching currentStage gets a marker and sets the resting position, phase
			// 11 and lastStage from its params[1].
			if (Sprite.pool[i].type == 27 || Sprite.pool[i].type == 28 || Sprite.pool[i].type == 29) {
				if (currentStage == Sprite.pool[i].params[0]) {
					Sprite.spawn((byte)122, Sprite.pool[i].posX, Sprite.pool[i].posY, 0, 0, 0, 0);
					prevX = Sprite.pool[i].posX;
					prevY = Sprite.pool[i].posY;
					currX = Sprite.pool[i].posX;
					currY = Sprite.pool[i].posY;
					phase = 11;
					lastStage = Sprite.pool[i].params[1];
				}
				
				// The stage 14 node supplies the camera's fixed Y, 8704 above it; camera X follows
				// the marker.
				if (14 == Sprite.pool[i].params[0]) {
					goalIndex = i;
				}
			}
		}
		
		for (int i = 0; i < Sprite.count; ++i) {
			// targetIndex ends at the last type 122 sprite in the pool.
			if (Sprite.pool[i].type == 122) {
				targetIndex = i;
			}
			
			if (Sprite.pool[i].type == 29) {
				boolean lockIcon = false;
				
				if (Sprite.pool[i].params[0] == 21 && GameState.totalCount < 10) {
					lockIcon = true;
				}
				
				if (Sprite.pool[i].params[0] == 22 && GameState.totalScore < 30) {
					lockIcon = true;
				}
				
				if (Sprite.pool[i].params[0] == 23 && GameState.totalCount < 40) {
					lockIcon = true;
				}
				
				if (Sprite.pool[i].params[0] == 24 && GameState.totalScore < 50) {
					lockIcon = true;
				}
				
				if (Sprite.pool[i].params[0] == 25 && GameState.totalCount < 60) {
					lockIcon = true;
				}
				
				// Side stages whose requirement is not met get direction -1 and frame 0.
				if (lockIcon) {
					Sprite.pool[i].direction = -1;
					Sprite.setAnimFrame(Sprite.pool[i], 0);
				}
			}
		}
		
		Camera.snapDistance = 3072;
		Camera.snapTo(Sprite.pool[targetIndex].posX, Sprite.pool[goalIndex].posY - 8704);
	}
	
	public static void updateMap() {
		// The target is read before updateCamera moves the marker, so the camera aims at the
		// marker's position from the previous frame.
		Camera.setTarget(Sprite.pool[targetIndex].posX, Sprite.pool[goalIndex].posY - 8704);		// move camera to the specified stage
		TileMap.updateParallax();		// update parallax scrolling layers
		Camera.moveTowardTarget();		// perform sliding
		Sprite.updateAll();		// update all sprites

		// Change world & level
		if (Transition.counters[0] > 15) {
			handleKey();
		}

		updateCamera();
	}
	
	private static void handleKey() {
		int k = MainCanvas.pendingKey;
		
		// Keys count only while the marker rests and no menu is open; codes 53, 50, 52, 54 and 56
		// are keypad 5, 2, 4, 6 and 8, and the move directions reuse those digits.
		if (phase == 11 && !Menu.active) {
			if (k == 53 || k == -1001) {//Start play
				// The fire key is sent before any check, so it goes out even when the start is
				// refused below.
				MainCanvas.sendFireKey();
				
				if (HappyFeet.demoMode && currentStage > 4) {
					GameEngine.wrapEnd = 0;
					Dialog.start(GameAssets.localeStrings[265], 12, 12, MainCanvas.screenHeight - 72, 1);
					return;
				}
				
				if (HappyFeet.demoMode && currentStage > 4) {
					pendingExit = true;
					return;
				}
				
				// Locked side stages are refused: stage 23 with totalCount 35 passes every clause
				// and returns, while with 40 its clause fails and play starts.
				if (currentStage > 20 && (currentStage != 21 || GameState.totalCount < 10) && (currentStage != 22 || GameState.totalScore < 30) && (currentStage != 23 || GameState.totalCount < 40) && (currentStage != 24 || GameState.totalScore < 50) && (currentStage != 25 || GameState.totalCount < 60)) {
					return;
				}
				
				GameState.currentLevel = currentStage;
				
				GameEngine.changeState((byte)1, true);
				GameState.timeLeft = 0;
			} else if (k == 50) {//Up
				moveToNode(2);
			} else if (k == 52) {//Left
				moveToNode(4);
			} else if (k == 54) {//Right
				moveToNode(6);
			} else if (k == 56) {//Down
				moveToNode(8);
			}
		}
	}
	
	private static void moveToNode(int direction) {
		// Any move attempt clears pendingExit, even one that finds no node.
		pendingExit = false;
		for (int i = 0; i < Sprite.count; i++) {
			boolean act = false;
			
			if (direction == 6) {
				// Right goes to the next stage only among stages up to 20, and only if that stage
				// is unlocked.
				if ((Sprite.pool[i].type == 27 || Sprite.pool[i].type == 28) && Sprite.pool[i].params[0] == currentStage + 1) {
					if (currentStage <= 20 && Sprite.pool[i].params[0] <= 20 && Sprite.pool[i].params[0] <= GameState.getUnlockedLevels()) {
						act = true;
					}
				}
			} else if (direction == 4) {
				if ((Sprite.pool[i].type == 27 || Sprite.pool[i].type == 28) && Sprite.pool[i].params[0] == currentStage - 1) {
					if (currentStage <= 20 && Sprite.pool[i].params[0] <= GameState.getUnlockedLevels()) {
						act = true;
					}
				}
			} else if (direction == 2 || direction == 8) {
				// Up or down leads from a stage into a side stage attached to it, or from a side
				// stage (above 20) back to lastStage; the Y test below then requires the target to
				// lie above for up and below for down.
				if (Sprite.pool[i].type == 29 && Sprite.pool[i].params[1] == currentStage && Sprite.pool[i].params[0] != currentStage) {
					act = true;
				} else if ((Sprite.pool[i].type == 27 || Sprite.pool[i].type == 28) && Sprite.pool[i].params[0] == lastStage && currentStage > 20) {
					act = true;
				}
			}
			
			if (act && (direction == 6 || direction == 4 || (direction == 2 && Sprite.pool[i].posY < currY) || (direction == 8 && Sprite.pool[i].posY > currY))) {
				// Entering a side stage records the stage it was entered from, so moving back
				// returns there.
				if (Sprite.pool[i].params[0] > 20) {
					lastStage = currentStage;
				}
				
				prevX = currX;
				prevY = currY;
				currX = Sprite.pool[i].posX;
				currY = Sprite.pool[i].posY;
				currentStage = Sprite.pool[i].params[0];
				
				// Ends the loop on the first match; phase 0 starts the slide.
				i = Sprite.count;
				phase = 0;
			}
			
		}
		
		// With no match, the deltas come out unchanged and phase stays 11, so nothing moves.
		deltaX = currX - prevX;
		deltaY = currY - prevY;
	}
	
	private static void updateCamera() {
		if (phase < 10) {
			int inc = 1;
			
			// Shorter moves advance phase by 2 per frame instead of 1, the shortest by 3.
			if (GameEngine.absValue(deltaX) + GameEngine.absValue(deltaY) < 8000) {
				inc = 3;
			} else if (GameEngine.absValue(deltaX) + GameEngine.absValue(deltaY) < 12000) {
				inc = 2;
			}
			
			// Frames per slide: 10 with step 1, 5 with step 2, and 4 with step 3 (3, 6, 9, then
			// clamped to 11).
			phase += inc;
			
			if (phase > 11) {
				phase = 11;
			}
			
			// The factor 2550 * phase / 100 is 25 at phase 1, 127 at 5, 255 at 10 and 280 at the
			// clamped 11, and it scales the stored delta from prevX, prevY.
			Sprite.pool[targetIndex].posX = prevX + GameEngine.scaleFixed(deltaX, 2550 * phase / 100);
			Sprite.pool[targetIndex].posY = prevY + GameEngine.scaleFixed(deltaY, 2550 * phase / 100);
		} else {
			// Any phase of 10 or more settles to 11, ending the slide; the marker keeps its last
			// interpolated position.
			phase = 11;
		}
	}
	
	// rethrows checked exceptions without declaring them
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Erasure makes the cast unchecked, so the caught Throwable leaves paintMap as it is.
		throw (T) thrown;
	}
}
