/*
 * Static state and logic for a timed key-sequence round. initSlots picks 2 to 6 random symbols and
 * starts a countdown, update advances a four-state machine each frame, and render draws the
 * sliding panel with its slots, timer bar, clock image and cursor. State 0 slides the panel in
 * while already taking input, and state 1 takes input until every slot is matched, time runs out
 * or a miss cooldown ends. State 2 slides the panel out while stepping Sprite radius and offset,
 * and state 3 runs the player action, then returns to GameEngine.prevState. All fields are shared
 * statics, so initSlots must run before state 0, and anchor must be set before state 2 finishes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class KeyRound {

    /**
     * Holds one symbol per slot, 0 to 3 for keys 4, 2, 6 and 8. A -1 marks an unused slot, which
     * render skips and update treats as the end of the sequence.
     */
    public static byte[] slotTypes = new byte[6];

    /**
     * 0 means pending, 1 matched and 2 missed; a single 2 switches every drawn button to the miss
     * cell.
     */
    public static byte[] slotStates = new byte[6];

    /**
     * Index of the next slot to match; once it reaches a -1 entry or 6, the sequence is complete.
     */
    public static int currentSlot = 0;

    /**
     * Round length in milliseconds, taken from timeTable; render divides it by 100 for the bar and
     * by 4 for the clock image.
     */
    public static int duration = 0;

    public static int slotCount = 0;

    /**
     * Frames left after a miss. Input is taken only at 0 or below, reaching 1 in state 1 ends the
     * round, and it rests at -1 when no miss is pending.
     */
    public static int cooldown = 0;

    /**
     * Frames to wait in state 1 after the last slot is matched; initSlots zeroes it, so the round
     * then ends on the next update.
     */
    public static int idleTimer = 0;

    /**
     * Absolute System.currentTimeMillis value at which the round times out.
     */
    public static long deadline;
    /**
     * Milliseconds left, captured by saveRemaining and shown by render while
     * GameEngine.transitioning is set.
     */
    public static long pausedRemaining;

    public static int offsetY; // animation offset, 0..-100

    /**
     * Its params[0] and params[1] give the tile target after a completed sequence, and its
     * position places the spray after a failed round.
     */
    public static Sprite anchor = null;

    /**
     * Indexed by slotCount - 2, so 2 slots give 1900 ms and 6 slots give 4400 ms.
     */
    public static final short[] timeTable = {1900, 2300, 2800, 3700, 4400};

    public static byte state;

    public static int stateTimer = 0;

    /**
     * True when state 1 ended because every slot was matched, and false when the deadline passed
     * or a miss cooldown ran out.
     */
    public static boolean timedOut = false;

    public static final void initSlots(final int count) {
        int i;

        currentSlot = 0;
        cooldown = 0;
        idleTimer = 0;

        slotCount = count;

        // A count of 0 falls back to 2, the smallest size that timeTable covers.
        if (slotCount == 0)
            slotCount = 2;

        offsetY = -100;

        // Clears all six entries first so that slots beyond the new count read -1.
        for (i = 0; i < slotTypes.length; i++) {
            slotTypes[i] = -1;
            slotStates[i] = 0;
        }

        for (i = 0; i < slotCount; i++)
            slotTypes[i] = (byte) GameEngine.nextRandom(4);

        // For example, count 3 reads timeTable[1], so duration is 2300 and the deadline lands 2300
        // ms from now.
        duration = timeTable[slotCount - 2];
        deadline = timeTable[slotCount - 2];

        deadline += System.currentTimeMillis();

        // The camera target leads the player by 4096 + 8192 * direction, which is 12288 when
        // facing +1 and -4096 when facing -1.
        Camera.setTarget(PlayerLogic.player.posX + 4096 + 8192 * PlayerLogic.player.direction,
                PlayerLogic.player.posY);

        Camera.moveTowardTarget();
    }

    /**
     * Draws the level, sprites, HUD and particles every frame, but the round panel only in states
     * 0 to 2, so state 3 shows the plain scene.
     */
    public static final void render(final Graphics g) {
        int i;
        int srcX;
        int srcY;

        TileMap.drawLevel(g);

        Sprite.render(g);

        GameState.drawHud(g);

        ParticleEffects.renderParticles(g);

        switch (state) {

            case 0:
            case 1:
            case 2:
                // top
                for (i = 0; i < slotTypes.length; i++) {
                    if (slotTypes[i] != -1) {
                    	// Even and odd counts use different bases so the row stays centered. With
                    	// screenWidth 240, 4 slots start at 89 and step 17 to end at 153, and 3
                    	// slots start at 97 and end at 144. Every piece is cut from
                    	// GameAssets.images[4]: the clip picks the screen rectangle, and the sheet
                    	// is drawn shifted so the wanted cell lands inside it.
                    	if (slotCount % 2 == 0) {	
	                        g.setClip(MainCanvas.screenWidth/2+2*3 - 3 - slotCount/2 * 17 + 17 * i - 4,
	                            31 + offsetY, 20, 29);
	
	                        ImageLoader.drawImage(g, GameAssets.images[4], (MainCanvas.screenWidth/2+2*3) - 3 - slotCount/2
	                            * 17 + 17 * i - 4 - 7,
	                            31 + offsetY - 1, 20);
	
	                        // The first and last slots also draw the panel's left and right end
	                        // caps.
	                        if (i == 0) {
	                            g.setClip((MainCanvas.screenWidth/2+2*3) - 3 - slotCount/2 * 17 + 17 * i - 4 - 7,
	                                31 + offsetY, 7, 29);
	
	                            ImageLoader.drawImage(g, GameAssets.images[4], (MainCanvas.screenWidth/2+2*3) - 3 - slotCount/2
	                                * 17 + 17 * i - 4 - 7,
	                                31 + offsetY - 1, 20);
	                        }
	
	                        if (i == slotCount - 1) {
	                            g.setClip((MainCanvas.screenWidth/2+2*3) - 3 - slotCount/2 * 17 + 17 * (i + 1) - 4 + 3,
	                                31 + offsetY, 8, 29);
	
	                            ImageLoader.drawImage(g, GameAssets.images[4], (MainCanvas.screenWidth/2+2*3) - 3 - slotCount/2
	                                * 17 + 17 * (i + 1) - 4 + 3 - 25 - 1,
	                                  31 + offsetY - 1, 20);
	                        }
	                    } else {
	                        // Mode 1
	                        g.setClip((MainCanvas.screenWidth/2-2*3) - slotCount/2 * 17 + 17 * i - 4,
	                            31 + offsetY, 20, 29);
	
	                        ImageLoader.drawImage(g, GameAssets.images[4],
	                        		(MainCanvas.screenWidth/2-2*3) - slotCount/2 * 17 + 17 * i - 4 - 7,
	                            31 + offsetY - 1, 20);
	
	                        // left edge of the box
	                        if (i == 0) {
	                            g.setClip(
	                            		(MainCanvas.screenWidth/2-2*3) - slotCount/2 * 17 + 17 * i - 4 - 7,
	                                31 + offsetY, 7, 29);
	
	                            ImageLoader.drawImage(g, GameAssets.images[4],
	                            		(MainCanvas.screenWidth/2-2*3) - slotCount/2 * 17 + 17 * i - 4 - 7,
	                                31 + offsetY - 1, 20);
	                        }
	
	                        // right edge of the box
	                        if (i == slotCount - 1) {
	                            g.setClip(
	                            		(MainCanvas.screenWidth/2-2*3) - slotCount/2 * 17 + 17 * (i + 1) - 4 + 3,
	                                31 + offsetY, 8, 29);
	
	                            ImageLoader.drawImage(g, GameAssets.images[4], (MainCanvas.screenWidth/2-2*3) - slotCount
	                                / 2 * 17 + 17 * (i + 1) - 4 + 3 - 25 - 1,
	                                31 + offsetY - 1, 20);
	                        }
	                    }
                    }
                }

                // top bar
                g.setClip(LayoutConstants.shiftedCenterX, 60 + offsetY, 53, 10);

                ImageLoader.drawImage(g, GameAssets.images[4], LayoutConstants.shiftedCenterX - 34,
                    60 + offsetY - 13, 20);

                {
                    // Percent of the round elapsed. With duration 2300, 1150 ms left gives 100 -
                    // 1150 / 23 = 50. While transitioning, the frozen pausedRemaining is used
                    // instead of the running clock.
                    final long progress = (!GameEngine.transitioning) ? 100 - (deadline - System.currentTimeMillis())
                        / (duration / 100) : 100 - pausedRemaining / (duration / 100);

                    // The bar loses progress / 5 pixels on each side, clamped to 0..45, so 50%
                    // elapsed gives 10 and leaves a 25-pixel bar.
                    int padding = (int) progress / 5;

                    if (padding > 45)
                        padding = 45;
                    if (padding < 0)
                        padding = 0;

                    g.setClip(LayoutConstants.centerLeftX + padding, 63 + offsetY, 45 - padding * 2, 3);

                    ImageLoader.drawImage(g, GameAssets.images[4], LayoutConstants.centerLeftX + padding - 38,
                        63 + offsetY - 23, 20);
                }

                // Clock frame is 0 while more than three quarters of the time remains, then 1, 2
                // and 3 once the remainder drops below 3/4, 1/2 and 1/4 of duration.
                int animState = 0;
                if (!GameEngine.transitioning) {
                    if (deadline - System.currentTimeMillis() < duration / 4)
                        animState = 3;
                    else
                        if (deadline - System.currentTimeMillis() < duration / 2)
                            animState = 2;
                        else
                            if (deadline - System.currentTimeMillis() < duration / 4 * 3)
                                animState = 1;
                } else {
                    if (pausedRemaining < duration / 4)
                        animState = 3;
                    else
                        if (pausedRemaining < duration / 2)
                            animState = 2;
                        else
                            if (pausedRemaining < duration / 4 * 3)
                                animState = 1;
                }

                // state image
                g.setClip(LayoutConstants.centerOffsetX, 58 + offsetY, 13, 13);
                ImageLoader.drawImage(g, GameAssets.images[4], LayoutConstants.centerOffsetX - 34 - animState
                    * 13, 58 + offsetY - 0, 0);

                // stick
                if (currentSlot < slotTypes.length && slotTypes[currentSlot] != -1 && cooldown <= 0) {

                	if (slotCount % 2 == 0) {
	                    g.setClip((MainCanvas.screenWidth/2+2*3) - 3 - slotCount/2 * 17 - 4 + currentSlot * 17, 35
	                        + offsetY, 22, 21);
	                    ImageLoader.drawImage(g, GameAssets.images[4], (MainCanvas.screenWidth/2+2*3) - 3 - slotCount/2
	                        * 17 - 4 + currentSlot * 17 - 65, 35 + offsetY - 26, 20);
                    } else {
                        // Mode 1
	                    g.setClip((MainCanvas.screenWidth/2-2*3) - slotCount/2 * 17 - 4 + currentSlot * 17, 35
	                            + offsetY, 22, 21);
	                    ImageLoader.drawImage(g, GameAssets.images[4], (MainCanvas.screenWidth/2-2*3) - slotCount/2
	                            * 17 - 4 + currentSlot * 17 - 65, 35 + offsetY - 26, 20);
                    }
                }

                // Bottom
                for (i = 0; i < slotTypes.length; i++) {
                    if (slotTypes[i] != -1) {
                        // The sheet cell has x by symbol (0, 13, 26, 39), y of 0 when pending or
                        // 13 when matched, and is then moved 30 down. Any missed slot replaces
                        // every button with the cell at 52, 30.
                        srcX = 0;
                        srcY = 0;

                        if (slotTypes[i] == 1)
                            srcX = 13;
                        if (slotTypes[i] == 2)
                            srcX = 26;
                        if (slotTypes[i] == 3)
                            srcX = 39;

                        if (slotStates[i] == 1)
                            srcY = 13;

                        if (slotStates[0] == 2 || slotStates[1] == 2 || slotStates[2] == 2
                            || slotStates[3] == 2 || slotStates[4] == 2 || slotStates[5] == 2) {
                            srcX = 52;
                            srcY = 30;

                        } else {
                            srcX += 0;
                            srcY += 30;
                        }
                        
                        if (slotCount % 2 == 0) {
	                        g.setClip((MainCanvas.screenWidth/2+2*3) - 3 - slotCount/2 * 17 + 17 * i, 39 + offsetY, 13, 13);
	
	                        // buttons
	                        ImageLoader.drawImage(g, GameAssets.images[4],
	                            (MainCanvas.screenWidth/2+2*3) - 3 - slotCount/2 * 17 + 17 * i - srcX,
	                            39 + offsetY - srcY, 20);
                        } else {
                            // Mode 1
                            g.setClip((MainCanvas.screenWidth/2-2*3) - slotCount/2 * 17 + 17 * i, 39 + offsetY, 13, 13);

                            // buttons
                            ImageLoader.drawImage(g, GameAssets.images[4],
                            		(MainCanvas.screenWidth/2-2*3) - slotCount/2 * 17 + 17 * i - srcX,
                                39 + offsetY - srcY, 20);
                        }
                    }
                }

                break;

        }

    }

    /**
     * Runs once per frame: the shared scene updates first, then the round state machine, then
     * stateTimer is decremented in every state.
     */
    public static final void update() {

        Sprite.updateAll();
        GameState.tickOffset();

        ParticleEffects.updateParticles();

        TileMap.updateParallax();

        Camera.moveTowardTarget();

        switch (state) {

            case 0:
                // As in state 1, keys after the last slot are not taken.
                if (cooldown <= 0 && currentSlot < slotTypes.length && slotTypes[currentSlot] != -1) {
                    handleTap();
                }

                // Eases the panel in by a fifth of the remaining distance plus 1, giving -100,
                // -79, -63, -50 and so on. It lands exactly on 0 because -1 steps by 0 + 1. The
                // deadline is reset every frame, so the countdown starts only once the panel is in
                // place.
                if (offsetY < 0) {
                    offsetY += -offsetY / 5 + 1;

                    duration = timeTable[slotCount - 2];
                    deadline = timeTable[slotCount - 2];

                    deadline += System.currentTimeMillis();

                } else {
                    state = 1;
                }
                break;

            case 1:
                // A -1 entry or the array end at currentSlot means every slot was matched, and the
                // round ends once idleTimer runs down.
                if (currentSlot >= slotTypes.length || slotTypes[currentSlot] == -1) {

                    if (idleTimer > 0)
                        --idleTimer;

                    if (idleTimer <= 0) {
                        timedOut = true;
                        stateTimer = 6;
                        state = 2;
                    }
                } else
                    if (deadline - System.currentTimeMillis() <= 0 || cooldown == 1) {
                        // bitti
                        timedOut = false;
                        stateTimer = 6;
                        state = 2;
                    } else if (cooldown <= 0) {
                        handleTap();
                    }

                // Counts a miss cooldown down from 10, and the round ends on the frame it reads 1.
                // With a miss in state 1, that is nine frames later.
                if (cooldown >= 0)
                    cooldown--;
                break;

            case 2:
                // The panel slides out 20 pixels per frame from 0, reaching -100 after five
                // frames.
                if (offsetY > -100) {
                    offsetY -= 20;
                }

                // stateTimer is set to 6 but decremented in that same update. Over the following
                // frames radius therefore runs 12, 10, 7, 5, 2, 0, and offset runs 1, 1, 2, 2, 3,
                // 3.
                Sprite.radius = stateTimer * 15 / 6;
                Sprite.offset = 3 - (stateTimer * 3 / 6);

                if (stateTimer <= 0) {
                    PlayerLogic.player.flags = 30;

                    state = 3;
                    stateTimer = 8;

                    // Tile coordinates from anchor.params are turned into 1/256 pixel units;
                    // anchor must be set before this state.
                    if (timedOut) {
                        // After a completed sequence the player is sent toward the anchor's tile
                        // through PlayerLogic state 8.
                        Sprite.segments = 8;
                        PlayerLogic.targetX = anchor.params[0] * TileMap.tileSize << 8;
                        PlayerLogic.targetY = anchor.params[1] * TileMap.tileSize << 8;

                        PlayerLogic.setState(8);
                    } else {
                        // After a failed round, the spray appears near the anchor, then action
                        // frame 11 or 25 is set by facing, and then states 2 and 6 are set in that
                        // order.
                        ParticleEffects.spawnSpray(6, anchor.posX
                            + GameEngine.nextRandom(4096), anchor.posY
                            + GameEngine.nextRandom(4096), 8, 0xFFFFFF);

                        Sprite.segments = 0;

                        PlayerLogic.setActionFrame((PlayerLogic.player.direction == -1) ? 11
                            : 25);

                        PlayerLogic.setState(2);
                        PlayerLogic.setState(6);
                    }

                }
                break;

            case 3:
                Camera.setTarget(PlayerLogic.player.posX + 4096 + 8192 * PlayerLogic.player.direction,
                    PlayerLogic.player.posY);

                PlayerLogic.checkCollisions();

                // Radius grows by 30 each frame, while offset stays 0 because stateTimer * 3 / 315
                // is 0 for timer values up to 8.
                Sprite.radius += 30;
                Sprite.offset = (stateTimer * 3 / (3 * 105));

                // Restores the Sprite defaults and resets offsetY and state so the next round
                // starts from a hidden panel, then hands control back.
                if (stateTimer <= 0) {
                    Sprite.segments = 16;

                    Sprite.offset = 0;
                    Sprite.radius = 15;
                    Sprite.angleStep = 6;

                    offsetY = -100;

                    state = 0;

                    GameEngine.changeState(GameEngine.prevState, false);
                }
                break;

        }

        stateTimer--;
    }

    /**
     * Call this before pausing the round, so that render and resumeTimer have the remaining time.
     */
    public static void saveRemaining() {
        pausedRemaining = deadline - System.currentTimeMillis();
    }

    /**
     * Shifts the deadline by the paused span, so 1200 ms saved gives a deadline 1200 ms after
     * resuming.
     */
    public static void resumeTimer() {
        deadline = System.currentTimeMillis() + pausedRemaining;
    }

    // Number keys 4, 2, 6 and 8 match slot types 0..3
    private static void handleTap() {

        int key;

        // A correct key marks the slot matched, advances currentSlot and raises Sprite.angleStep
        // by 2.
        if (((key = MainCanvas.pendingKey) == Canvas.KEY_NUM4 && slotTypes[currentSlot] == 0)
            || (key == Canvas.KEY_NUM2 && slotTypes[currentSlot] == 1)
            || (key == Canvas.KEY_NUM6 && slotTypes[currentSlot] == 2)
            || (key == Canvas.KEY_NUM8 && slotTypes[currentSlot] == 3)) {

            slotStates[currentSlot] = 1;
            currentSlot++;

            Sprite.angleStep += 2;

        } else
            if ((key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM6 || key == Canvas.KEY_NUM8)
                && offsetY > -15 ) {

                slotStates[currentSlot] = 2;

                cooldown = 10;

            } else
                return;

        MainCanvas.sendFireKey();
    }

}
