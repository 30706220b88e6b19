/*
 * Runs a single on-screen message box through an inactive, opening, holding and closing cycle.
 * start records the geometry in 8.8 fixed-point, fills in the version when asked, and switches the
 * game to state 8. update, called each frame, animates the box open and shut, and while it is held
 * turns keys into paging or closing through GameEngine's wrap fields (wrapEnd, wrapDone,
 * wrapMarks, endOfText). render draws the frame, the current page of text and the paging arrows
 * from those same fields. The static fields are the only state, and all three methods share them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Dialog {
	public static byte state = 0;	// 0=inactive, 1=slide-out-left, 2=hold, 3=slide-in-left
	public static byte mode = 0;	// layout variant for text and indicators
	public static int originX = 0;	// slide-out target X in 8.8 fixed-point
	public static int startY = 0;	// target Y in 8.8 fixed-point
	public static int spanY = 0;	// dialog height in 8.8 fixed-point
	public static int currentX = 0;	// current X position in 8.8 fixed-point
	public static int currentY = 0;	// current absolute Y position in 8.8 fixed-point
	public static int offsetY = 0;	// current dialog height in 8.8 fixed-point
	public static String text;	// current message text
	
	public static final void start(String text, int originX, int startY, int spanY, int mode) {
		// A request made while a box is open or animating is dropped, not queued.
		if (state != 0) {
			return;
		}
		
		Dialog.originX = originX << 8;
		Dialog.startY = startY << 8;
		Dialog.spanY = spanY << 8;
		Dialog.mode = (byte)mode;
		state = 1;
		Dialog.text = text;
		
		// replace every '$' with the MIDlet version
		if (Menu.pendingReset) {
			// The length is re-read on each pass because every substitution changes it; scanning
			// goes on at i + 1, which is inside the inserted version text.
			for (int i = 0; i < Dialog.text.length(); ++i) {
				if (Dialog.text.charAt(i) == '$') {
					String placeholder = HappyFeet.instance.getAppProperty("MIDlet-Version");
					Dialog.text = Dialog.text.substring(0, i) + placeholder + Dialog.text.substring(i + 1);
				}
			}
			
			// Substitution happens only on the first start after pendingReset is set; later texts
			// keep any '$' as written.
			Menu.pendingReset = false;
		}
		
		// The box opens from the screen centre at zero height, with its bottom edge at startY +
		// spanY; update then grows it upward.
		currentX = MainCanvas.halfWidthFixed;
		currentY = Dialog.startY + Dialog.spanY;
		offsetY = 0;
		Menu.active = false;
		GameEngine.changeState((byte)8, false);
	}
	
	public static final void update() {
		if (state == 0) {return;}
		
		// The horizontal rate comes from twice the centre-to-originX distance against spanY, so a
		// wider slide moves X further per frame for the same height.
		int speed = GameEngine.divFixed((MainCanvas.halfWidthFixed - originX) * 2, spanY);
		
		switch (state) {
			case 1:
				// Each frame the top edge rises 24 px (6144 >> 8) and the height grows by the same
				// amount, so the bottom edge stays put; only X decides when opening ends.
				currentX -= GameEngine.scaleFixed(6144, speed >> 1);
				currentY -= 6144;
				offsetY += 6144;
				
				if (currentX <= originX) {
					// Snap to the exact targets, since the last step can pass originX.
					currentX = originX;
					currentY = startY;
					offsetY = spanY;
					state = 2;
				}
				
				return;
			case 2:
				// While a prompt is up these keys only dismiss it; keypad 8 never closes the dialog;
				// the fire key is sent in every case.
				if (MainCanvas.pendingKey == Canvas.KEY_NUM5 || MainCanvas.pendingKey == -1001 || MainCanvas.pendingKey == Canvas.KEY_NUM8) {
					if (GameEngine.wrapDone == 1) {
						GameEngine.wrapDone = 0;
					} else if (MainCanvas.pendingKey != Canvas.KEY_NUM8) {
						GameEngine.wrapEnd = 0;
						state = 3;
					}
					
					MainCanvas.sendFireKey();
				}
				
				// Key -1002 closes the dialog without looking at wrapDone.
				if ((MainCanvas.pendingKey == -1002)) {
					GameEngine.wrapEnd = 0;
					state = 3;
					MainCanvas.sendFireKey();
				}
				
				// Keypad 2 pages back: finds the last page start before wrapEnd, treating zero
				// entries past index 0 as unused slots.
				if (MainCanvas.pendingKey == Canvas.KEY_NUM2) {
					// Example: marks {0, 40, 80, 0}, wrapEnd 80, not at end of text: index 3 is an
					// unused zero, 80 is not below 80, index 1 matches, so wrapEnd becomes
					// marks[0] = 0; at end of text it would become 40.
					for (int i = GameEngine.wrapMarks.length - 1; i >= 0; --i) {
						if (GameEngine.wrapMarks[i] < GameEngine.wrapEnd && (GameEngine.wrapMarks[i] != 0 || i == 0)) {
							if (i == 0) {
								GameEngine.wrapEnd = GameEngine.wrapMarks[i];
							} else if (GameEngine.endOfText) {
								GameEngine.wrapEnd = GameEngine.wrapMarks[i];
							} else {
								GameEngine.wrapEnd = GameEngine.wrapMarks[i - 1];
							}
							
							break;
						}
					}
					if (GameEngine.wrapDone == 1) {
						GameEngine.wrapDone = 0;
					}
					
					MainCanvas.sendFireKey();
				}
				
				return;
			case 3:
				// After state 7 the box is put back at the centre, so the test below ends the
				// close on this first frame.
				if (GameEngine.prevState == 7) {
					currentX = MainCanvas.halfWidthFixed;
					ParticleEffects.clear();
				}
				
				currentX += GameEngine.scaleFixed(6144, speed >> 1);
				currentY += 6144;
				offsetY -= 6144;
				
				// Only X ends the close; Y and height stay wherever the last step left them.
				if (currentX >= MainCanvas.halfWidthFixed) {
					state = 0;
					
					if (HappyFeet.demoMode && MapScreen.currentStage > 4 && GameEngine.prevState == 5) {
						Menu.state = 2;
						GameEngine.changeState((byte)7, false);
					}
				}
				
				return;
			default:
				return;
		}
	}
	
	public static final void render(Graphics g) {
		try {
			if (state == 0) {
				return;
			}
			
			// Source offset into the images[3] sheet: each arrow is drawn by clipping a small
			// window and shifting the sheet so that only one frame shows through it.
			int arrowOffset = 103;
			
			switch (mode) {
				case 1:
					switch (state) {
						case 0:
						default:
							break;
						case 1:
						case 3:
							GameEngine.drawBorder(g, currentX >> 8, currentY >> 8, offsetY >> 8);
							break;
						case 2:
							if (GameEngine.wrapDone == 0) {
								GameEngine.drawBorder(g, currentX >> 8, currentY >> 8, offsetY >> 8);
								// Text width follows screen width (150 px at 176, 204 at 240), the
								// usable height is the box height less 16 px, and the current page
								// position wrapEnd is passed in.
								GameEngine.drawWrappedText(text, 12, 12, 0, 21, g, 0x10, 0x14, MainCanvas.screenWidth * 150 / 176, (offsetY >> 8) - 16, 9999, GameEngine.wrapEnd);
								
								boolean hasMoreOptions = false;
								
								// True when a page start other than the first lies before
								// wrapEnd, meaning earlier pages exist.
								for (int i = GameEngine.wrapMarks.length - 1; i >= 0; --i) {
									if (GameEngine.wrapMarks[i] < GameEngine.wrapEnd && (GameEngine.wrapMarks[i] != 0 || i == 0) && i != 0) {
										hasMoreOptions = true;
									}
								}
								
								if (hasMoreOptions) {
									g.setClip(MainCanvas.screenWidth - 14, 0x05, 9,8);
									ImageLoader.drawImage(g, GameAssets.images[3], (MainCanvas.screenWidth - 14) - arrowOffset, 0x05, 0);
								}
								
								// The down arrow is taken 9 px further left in the sheet than the
								// up arrow.
								if (!GameEngine.endOfText) {
									g.setClip(MainCanvas.screenWidth - 14, MainCanvas.screenHeight - 40, 9, 8);
									ImageLoader.drawImage(g, GameAssets.images[3], ((MainCanvas.screenWidth - 14) - arrowOffset - 9), MainCanvas.screenHeight - 40, 0);
								}
							} else {
								// While wrapDone is set, only a small indicator at a fixed
								// position is drawn instead of the box.
								g.setClip(155, 145, 8, 5);
								ImageLoader.drawImage(g, GameAssets.images[3], 124, 126, 0);
							}
							
							Menu.paintSoundIcon(g);
							break;
					}
					
					break;
				case 0:
				default:
					switch (state) {
						case 0:
						default:
							break;
						case 1:
						case 3:
							GameEngine.drawBorder(g, currentX >> 8, currentY >> 8, offsetY >> 8);
							break;
						case 2:
							if (GameEngine.wrapDone == 0) {
								GameEngine.drawBorder(g, currentX >> 8, currentY >> 8, offsetY >> 8);
								// Mode 0 shifts the text slightly, narrows it to 144/176 of the
								// width and draws no paging arrows.
								GameEngine.drawWrappedText(text, 10, 14, 0, 21, g, 0x10, 0x14, MainCanvas.screenWidth * 144 / 176, (offsetY >> 8) - 16, 9999, GameEngine.wrapEnd);
							} else {
								g.setClip(150, 78, 8, 5);
								ImageLoader.drawImage(g, GameAssets.images[3], 119, 59, 0);
							}
							
							Menu.paintSoundIcon(g);
							break;
					}
			}
			
			if (GameEngine.prevState == 7) {
				if (MainCanvas.screenHeight <= 208) {
					g.setColor(0x2575D0);
				} else {
					g.setColor(0x216ABF);
				}
				
				// Integer division moves y in whole 16 px units: height 208 gives 184, 320 gives
				// 296, and anything under 208 gives screenHeight - 8.
				g.setClip(MainCanvas.halfWidth - 4, MainCanvas.screenHeight - (MainCanvas.screenHeight / 208 * 16) - 8, 11, 8);
				g.fillRect(MainCanvas.halfWidth - 4, MainCanvas.screenHeight - (MainCanvas.screenHeight / 208 * 16) - 8, 11, 8);
			}
		} catch (Throwable thrown) {
			// Any error, checked or not, leaves render as it is, without wrapping.
			throw rethrow(thrown);
		}
	}
	
	// rethrows checked exceptions without declaring them
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Erasure makes the cast unchecked, so the original Throwable is thrown as it is; the
		// RuntimeException return type only lets callers write throw rethrow(...).
		throw (T) thrown;
	}
}
