/*
 * Holds the game's progress in static fields and carries it through a round. resetState and
 * resetRound clear the counters, addHit, addItem, addScore and addLife change them during play,
 * drawHud and drawResults paint them, and tickOffset slides the HUD into place. formatTime turns
 * hits into a percentage and sets timeText. updateBestRecords then folds the round into the
 * per-level best arrays and, if any improved, recomputes the totals and rewrites the "HF" record
 * store. loadRecords reads that store back, and the record order in writeRecords must match the
 * index arithmetic in readRecords.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameState
{
    public static int totalScore = 0;
    public static int totalCount = 0;
    public static int totalRounds = 0;
    public static long totalTime;
    public static int finishTime;
    public static boolean newRecord = false;
    public static boolean pending = false;
    public static int currentLevel = 0;
    public static int totalPoints = 0;
    /**
     * Per-level bests, each indexed by level minus 1, so currentLevel must be 1 to 25 when
     * updateBestRecords or resetRound runs. A bestTimes entry of 0 means the level has no recorded
     * finish.
     */
    public static int[] bestCounts = new int[25];
    public static int[] bestScores = new int[25];
    public static int[] bestTimes = new int[25];
    public static int[] bestRounds = new int[25];
    /**
     * Read buffer for record store entries, each a decimal string; getRecord copies into it from
     * offset 0.
     */
    public static byte[] buffer = new byte[7];
    public static RecordStore recordStore = null;
    /**
     * hits counts pickups during play; formatTime later rescales it in place to a percentage of
     * TileMap.pickupTotal.
     */
    public static int hits = 0;
    public static int items = 0;
    /**
     * distance is the round's score: addHit adds 10 and addItem adds 500 through addScore.
     */
    public static int distance = 0;
    /**
     * startTime anchors the clock, elapsed being now minus startTime; pauseTimer and resumeTimer
     * shift startTime so paused time is not counted.
     */
    public static long startTime;
    public static long elapsed;
    public static long pausedRemaining;
    public static int timeLeft = 0;
    public static String timeText;
    public static int lives = 0;
    public static boolean dirty = false;
    /**
     * Vertical HUD offset: negative values push the HUD above the screen, and tickOffset eases it
     * back to 0.
     */
    public static int offsetY;
    public static int checkpointItems = 0;
    public static int checkpointHits = 0;
    public static int checkpointDistance = 0;

    /**
     * Prepares a fresh attempt with three lives and offsetY at -400, so the HUD slides in from
     * above as tickOffset runs.
     */
    public static void resetState()
    {
        hits = 0;
        items = 0;
        distance = 0;
        timeLeft = 0;
        lives = 3;
        checkpointItems = 0;
        checkpointHits = 0;
        checkpointDistance = 0;
        offsetY = -400;
    }

    public static final void drawHud(Graphics g)
    {
        int x2 = 1;
        int x1 = 16;
        // Bonus levels show no hit or item counters, so the life icons move up from y 16 to y 1.
        if (isBonusLevel(currentLevel)) {
            x1 = 1;
        }
        // Each life icon is a 15 by 13 clip into images[23]; drawing the sheet 13 px higher shows
        // its next row in the clip for a lost life. Icon n counts as lost when lives is below n,
        // so with lives 2 icons one and two are full and icon three is lost.
        g.setClip(x2, x1 + offsetY, 15, 13);
        if (lives < 1) {
            ImageLoader.drawImage(g, GameAssets.images[23], -51, x1 + offsetY - 13, 20);
        } else {
            ImageLoader.drawImage(g, GameAssets.images[23], -51, x1 + offsetY, 20);
        }

        x2 = 16;
        g.setClip(x2, x1 + offsetY, 15, 13);
        if (lives < 2) {
            ImageLoader.drawImage(g, GameAssets.images[23], -36, x1 + offsetY - 13, 20);
        } else {
            ImageLoader.drawImage(g, GameAssets.images[23], -36, x1 + offsetY, 20);
        }

        x2 = 31;
        g.setClip(x2, x1 + offsetY, 15, 13);
        if (lives < 3) {
            ImageLoader.drawImage(g, GameAssets.images[23], -21, x1 + offsetY - 13, 20);
        } else {
            ImageLoader.drawImage(g, GameAssets.images[23], -21, x1 + offsetY, 20);
        }

        // Outside bonus levels the hit percentage and the item count are drawn beside their icons,
        // and drawPercent turns hits into a share of TileMap.pickupTotal.
        if (!isBonusLevel(currentLevel)) {
            g.setClip(31, 2 + offsetY, 14, 14);
            ImageLoader.drawImage(g, GameAssets.images[23], -71, 2 + offsetY - 19, 20);
            drawPercent(g, hits, 0, true);
            g.setClip(1, 1 + offsetY, 19, 14);
            ImageLoader.drawImage(g, GameAssets.images[23], -63, 1 + offsetY - 23, 20);
            drawCount(g, items, true);
        }

        // The score is right-aligned through drawScore point 0, and updateElapsed runs on every
        // HUD paint so elapsed tracks the current frame.
        drawScore(g, distance, 0);
        updateElapsed();
    }

    /**
     * When Menu.language is 0, the label is cut from images[13]. Otherwise the localized
     * string is centred at 8 px per character: 10 or 11 characters start 40 px left of halfWidth.
     */
    public static void drawButtonOne(Graphics g)
    {
        if (Menu.language == 0) {
            g.setClip(LayoutConstants.menuLeftX, 50, 56, 23);
            ImageLoader.drawImage(g, GameAssets.images[13], LayoutConstants.menuLeftX - 0, 50, 0);
        } else {
            GameEngine.drawText(GameAssets.localeStrings[261], MainCanvas.halfWidth - (GameAssets.localeStrings[261].length() / 2) * 8, 50, 0, 21, g);
        }
    }

    /**
     * Same scheme as drawButtonOne: a 37 px wide slice starting 56 px into images[13], or
     * localized string 262 centred at 8 px per character.
     */
    public static void drawButtonTwo(Graphics g)
    {
        if (Menu.language == 0) {
            g.setClip(LayoutConstants.menuCenterX, 50, 37, 23);
            ImageLoader.drawImage(g, GameAssets.images[13], LayoutConstants.menuCenterX - 56, 50, 0);
        } else {
            GameEngine.drawText(GameAssets.localeStrings[262], MainCanvas.halfWidth - (GameAssets.localeStrings[262].length() / 2) * 8, 50, 0, 21, g);
        }
    }

    /**
     * Draws a 101 px slice starting 93 px into images[13] at y 36, or localized string 263;
     * drawResults uses the same slice at y 10.
     */
    public static void drawButtonThree(Graphics g)
    {
        if (Menu.language == 0) {
            g.setClip(LayoutConstants.menuOffsetX, 36, 101, 23);
            ImageLoader.drawImage(g, GameAssets.images[13], LayoutConstants.menuOffsetX - 93, 36, 0);
        } else {
            GameEngine.drawText(GameAssets.localeStrings[263], MainCanvas.halfWidth - (GameAssets.localeStrings[263].length() / 2) * 8, 36, 0, 21, g);
        }
    }

    /**
     * String 9 is centred at 7 px per character at y 170. For language 0 the label is two slices
     * of images[13] taken at offsets 194 and 219, otherwise string 264, and the sound and help
     * icons are painted last.
     */
    public static void drawMenuLabels(Graphics g)
    {
        GameEngine.drawText(GameAssets.localeStrings[9], (MainCanvas.screenWidth / 2) - (GameAssets.localeStrings[9].length() / 2) * 7, 170, 0, 21, g);
        if (Menu.language == 0) {
            g.setClip(LayoutConstants.menuSmallX, 51, 25, 23);
            ImageLoader.drawImage(g, GameAssets.images[13], LayoutConstants.menuSmallX - 194, 51, 0);
            g.setClip(LayoutConstants.centerX, 51, 33, 23);
            ImageLoader.drawImage(g, GameAssets.images[13], LayoutConstants.centerX - 219, 51, 0);
        } else {
            GameEngine.drawText(GameAssets.localeStrings[264], MainCanvas.halfWidth - (GameAssets.localeStrings[264].length() / 2) * 7, 51, 0, 21, g);
        }

        Menu.paintSoundIcon(g);
        Menu.paintHelpIcon(g);
    }

    /**
     * Paints the whole end-of-level screen on white, and also places the player sprite and steps
     * sprite animation, so it must run every frame while the results show.
     */
    public static final void drawResults(Graphics g)
    {
        int x1 = 0;
        int y1 = 0;
        g.setClip(x1, y1, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.setColor(16777215);
        int x2 = 0;
        int y2 = 0;
        g.fillRect(x2, y2, MainCanvas.screenWidth, MainCanvas.screenHeight);
        if (Menu.language == 0) {
            g.setClip(LayoutConstants.menuOffsetX, 10, 101, 23);
            ImageLoader.drawImage(g, GameAssets.images[13], LayoutConstants.menuOffsetX - 93, 10, 0);
        } else {
            GameEngine.drawText(GameAssets.localeStrings[263], MainCanvas.halfWidth - (GameAssets.localeStrings[263].length() / 2) * 8, 20, 0, 21, g);
        }

        // The level name comes from localeStrings[17 + currentLevel], so level 1 uses entry 18.
        GameEngine.drawText(GameAssets.localeStrings[17 + currentLevel], MainCanvas.halfWidth - (GameAssets.localeStrings[17 + currentLevel].length() / 2) * 7, 42, 0, 21, g);
        if (!isBonusLevel(currentLevel)) {
            g.setClip(MainCanvas.halfWidth - 52, 58, 26, 18);
            ImageLoader.drawImage(g, GameAssets.images[23], MainCanvas.halfWidth - 52 - 0, 58, 20);
            GameEngine.drawText(items + "", MainCanvas.halfWidth - 52 + 26 + 3, 60, 1, 22, g);
            g.setClip(MainCanvas.halfWidth, 55, 15, 21);
            ImageLoader.drawImage(g, GameAssets.images[23], MainCanvas.halfWidth - 121, 55, 20);
            GameEngine.drawText(hits + "%", MainCanvas.halfWidth + 15 + 3, 60, 1, 22, g);
        }

        // With timeLeft 0 this sets timeText to "-:--". Otherwise the last formatted text is kept.
        // The level's end has already rescaled hits through formatTime, so it is not called here.
        if (timeLeft == 0) {
            timeText = "-:--";
        }

        // The time text is centred 15 px right of halfWidth, and the clock icon sits 3 px left of
        // the text's start in a 19 px clip. For "1:05", four characters, the text starts at
        // halfWidth - 1 and the icon at halfWidth - 23.
        GameEngine.drawText(timeText, MainCanvas.halfWidth - (timeText.length() / 2) * 8 + 15, 89, 0, 21, g);
        g.setClip(MainCanvas.halfWidth - (timeText.length() / 2) * 8 + 15 - 3 - 19, 82, 19, 19);
        ImageLoader.drawImage(g, GameAssets.images[23], MainCanvas.halfWidth - (timeText.length() / 2) * 8 + 15 - 3 - 19 - 102, 82, 20);
        GameEngine.drawText(GameAssets.localeStrings[15], MainCanvas.halfWidth - (GameAssets.localeStrings[15].length() / 2) * 8, 225, 0, 21, g);
        drawScore(g, distance, 4);
        // The player's posX and posY hold a camera-relative position here. A mismatch means the camera
        // moved, so the pose and animation are reset once per move instead of every frame.
        if (PlayerLogic.player.posX != Camera.posX - 3840) {
            PlayerLogic.player.posX = Camera.posX - 3840;
            PlayerLogic.player.posY = Camera.posY + 1280;
            PlayerLogic.player.velX = 0;
            PlayerLogic.player.velY = 0;
            // Items 0 to 5 each pick a pose, larger values keep the current animation, and bonus
            // levels override the choice with animation 1.
            switch (items) {
                case 0:
                    PlayerLogic.setAnimation(5);
                    break;
                case 1:
                    PlayerLogic.setAnimation(6);
                    break;
                case 2:
                    PlayerLogic.setAnimation(0);
                    break;
                case 3:
                    PlayerLogic.setAnimation(11);
                    break;
                case 4:
                    PlayerLogic.setAnimation(10);
                    break;
                case 5:
                    PlayerLogic.setAnimation(1);
                    break;
            }

            if (isBonusLevel(currentLevel)) {
                PlayerLogic.setAnimation(1);
            }
        } else {
            PlayerLogic.player.posX = Camera.posX - 3840;
            PlayerLogic.player.posY = Camera.posY + 1280;
        }

        Sprite.render(g);
        Sprite.updateAll();
    }

    /**
     * Converts hits to a percentage of TileMap.pickupTotal: 30 of 120 gives 25. A pickupTotal of 0
     * or less leaves the raw value, which avoids division by zero.
     */
    private static final void drawPercent(Graphics g, int value, int type, boolean drawAtTop)
    {
        if (drawAtTop) {
            if (TileMap.pickupTotal > 0) {
                value = value * 100 / TileMap.pickupTotal;
            }
        }

        // When drawAtTop is set, type acts as an x offset and the text follows offsetY; otherwise
        // the fixed offsets -59 and -54 place it.
        int x1 = 0;
        int y1 = 0;
        if (drawAtTop) {
            x1 = type;
            y1 = offsetY;
        } else {
            x1 = -59;
            y1 = -54;
        }

        if (drawAtTop) {
            GameEngine.drawText(value + "%", 46 + x1, 3 + y1, 0, 21, g);
        } else {
            GameEngine.drawText(value + "%", 46 + x1, 3 + y1, 1, 22, g);
        }
    }

    private static final void drawCount(Graphics g, int value, boolean drawAtTop)
    {
        // When drawAtTop is set the text follows the sliding HUD at x 21; otherwise the fixed
        // offsets put it at x 57, y -52.
        int x1 = 0;
        int y1 = 0;
        if (drawAtTop) {
            x1 = 0;
            y1 = offsetY;
        } else {
            x1 = -36;
            y1 = -55;
        }

        if (drawAtTop) {
            GameEngine.drawText(value + "", 21 - x1, 3 + y1, 0, 21, g);
        } else {
            GameEngine.drawText(value + "", 21 - x1, 3 + y1, 1, 22, g);
        }
    }

    /**
     * Right-aligns value by shifting it left about 10 px per extra digit, so 250 with three digits
     * is drawn 21 px left of its anchor. point 0 follows offsetY, point 2 is the same spot fixed
     * at y 1, point 3 is fixed at 21, 18 without the shift, and the other values use positions
     * derived from the screen size.
     */
    private static final void drawScore(Graphics g, int value, int point)
    {
        int x1 = 0;
        int size;
        if (value >= 10000) {
            size = 40;
            x1 = size;
        } else if (value >= 1000) {
            size = 31;
            x1 = size;
        } else if (value >= 100) {
            size = 21;
            x1 = size;
        } else if (value >= 10) {
            size = 11;
            x1 = size;
        } else {
            size = 0;
            x1 = size;
        }

        if (point == 0) {
            GameEngine.drawText(value + "", LayoutConstants.rightMarginX - x1, 1 + offsetY, 1, 22, g);
        } else if (point == 1) {
            GameEngine.drawText(value + "", MainCanvas.screenWidth / 3 * 2 - 13 + 15 + 3 + 6 - x1, 46 + MainCanvas.screenHeight - 56 - 20 - 6 + 5, 1, 22, g);
        } else if (point == 2) {
            GameEngine.drawText(value + "", LayoutConstants.rightMarginX - x1, 1, 1, 22, g);
        } else if (point == 3) {
            GameEngine.drawText(value + "", 21, 18, 1, 22, g);
        } else {
            GameEngine.drawText(value + "", MainCanvas.screenWidth / 3 * 2 - 52 + 15 + 5 + 6 - x1 + 13, 240, 1, 22, g);
        }
    }

    private static void updateElapsed()
    {
        elapsed = System.currentTimeMillis() - startTime;
    }

    /**
     * Stores startTime minus now, the negative of the time elapsed so far, which resumeTimer adds
     * back. Started at 1000 and paused at 5000 gives -4000; resuming at 9000 sets startTime to
     * 5000, so elapsed reads 4000 again.
     */
    public static void pauseTimer()
    {
        pausedRemaining = startTime - System.currentTimeMillis();
    }

    public static void resumeTimer()
    {
        startTime = System.currentTimeMillis() + pausedRemaining;
    }

    /**
     * Called per frame, offsetY gains a fifth of its distance from 0 plus 1, so -400 becomes -319
     * and then -255. The +1 lets it reach 0 exactly without passing it.
     */
    public static final void tickOffset()
    {
        if (offsetY < 0) {
            offsetY += -offsetY / 5 + 1;
        }

        // In state 1, running out of lives switches to state 6 and parks the HUD 100 px above the
        // screen; a transition in phase 1 keeps it there.
        if (GameEngine.state == 1) {
            if (lives <= 0) {
                GameEngine.changeState((byte) 6, false);
                offsetY = -100;
            }
        }

        if (Transition.phase == 1) {
            offsetY = -100;
        }
    }

    public static final void addHit()
    {
        hits++;
        addScore(10);
    }

    public static final void addItem()
    {
        items++;
        addScore(500);
    }

    /**
     * distance is the round's score, and every point source goes through here.
     */
    public static final void addScore(int points)
    {
        distance += points;
    }

    /**
     * Caps lives at 3; a negative count lowers lives with no lower bound here, and tickOffset
     * reacts once lives reaches 0.
     */
    public static final void addLife(int count)
    {
        lives += count;
        if (lives > 3) {
            lives = 3;
        }
    }

    public static final int getLives()
    {
        return lives;
    }

    /**
     * Higher hits, items and distance beat the level's bests, while a time wins if it is lower or
     * none is stored; a timeLeft of 0 is never recorded. Any improvement recomputes the totals
     * over all 25 levels and saves, and newRecord is cleared either way.
     */
    public static final void updateBestRecords()
    {
        int changed = 0;
        if (hits > bestScores[currentLevel - 1]) {
            bestScores[currentLevel - 1] = (short) hits;
            changed = 1;
        }

        if (items > bestCounts[currentLevel - 1]) {
            bestCounts[currentLevel - 1] = (byte) items;
            changed = 1;
        }

        if (timeLeft < bestTimes[currentLevel - 1] || bestTimes[currentLevel - 1] == 0) {
            if (timeLeft != 0) {
                bestTimes[currentLevel - 1] = timeLeft;
                changed = 1;
            }
        }

        if (distance > bestRounds[currentLevel - 1]) {
            bestRounds[currentLevel - 1] = (short) distance;
            changed = 1;
        }

        if (changed == 1) {
            totalPoints = 0;
            totalScore = 0;
            totalCount = 0;
            totalRounds = 0;
            totalTime = 0L;

            for (int i = 0; i < 25; i++) {
                totalPoints += bestScores[i];
                totalPoints += bestCounts[i] * 10;
                totalScore += bestScores[i];
                totalCount += bestCounts[i];
                totalTime += (long)bestTimes[i];
                totalRounds += bestRounds[i];
            }

            // totalPoints is the score sum plus ten times the item counts, divided by 1800, and
            // totalScore is the score sum over 18. Scores of 900 with 90 items give totalPoints
            // (900 + 900) / 1800 = 1 and totalScore 50.
            totalPoints /= 1800;
            totalScore /= 18;
            saveRecords();
        }

        newRecord = false;
    }

    /**
     * Starts a replay of currentLevel, seeding timeLeft with that level's best time, or 0 if it
     * has none.
     */
    public static final void resetRound()
    {
        hits = 0;
        items = 0;
        timeLeft = bestTimes[currentLevel - 1];
        distance = 0;
    }

    /**
     * Unlocks the level after the highest one with a recorded time, so a time in bestTimes[4] for
     * level 5 gives 6. Only the first 20 slots are scanned, the result is capped at 20, no times
     * gives 1, and cheat mode unlocks 20.
     */
    public static final int getUnlockedLevels()
    {
        if (HappyFeet.cheatMode) {
            return 20;
        } else {
            for (int i = 19; i >= 0; i--) {
                if (bestTimes[i] != 0) {
                    int unlocked = i + 2;
                    if (unlocked > 20) {
                        unlocked = 20;
                    }

                    return unlocked;
                }
            }

            return 1;
        }
    }

    /**
     * Also rescales hits to a percentage of pickupTotal on every call. millis must fit in an int,
     * or parseInt throws.
     */
    public static final void formatTime(long millis, boolean leftover)
    {
        if (TileMap.pickupTotal > 0) {
            hits = hits * 100 / TileMap.pickupTotal;
        }

        int seconds = 0;
        int minutes = 0;
        String text = "-:--";
        // leftover stores millis in timeLeft, otherwise in finishTime, and both branches set
        // timeText. 65000 ms is 1 minute 5 seconds, shown as "1:05"; under one second shows "-:--"
        // and ten minutes or more shows "9:59".
        if (leftover) {
            timeLeft = Integer.parseInt(String.valueOf(millis));
            seconds = timeLeft / 1000 % 60;
            minutes = timeLeft / 1000 / 60;
            if (minutes == 0 && seconds == 0) {
                text = "-:--";
            } else if (minutes > 9) {
                text = "9:59";
            } else if (seconds <= 9) {
                text = minutes + ":0" + seconds;
            } else {
                text = minutes + ":" + seconds;
            }

            if (leftover) {
                timeText = text;
            }
        } else {
            finishTime = Integer.parseInt(String.valueOf(millis));
            seconds = finishTime / 1000 % 60;
            minutes = finishTime / 1000 / 60;
            if (minutes == 0 && seconds == 0) {
                text = "-:--";
                timeText = text;
            } else if (minutes > 9) {
                text = "9:59";
                timeText = text;
            } else if (seconds <= 9) {
                text = minutes + ":0" + seconds;
            } else {
                text = minutes + ":" + seconds;
            }
            timeText = text;
        }
    }

    /**
     * mode true deletes the "HF" store and rewrites it with only currentLevel, dropping the best
     * records. mode false reopens it and takes currentLevel from record 1, parsing but ignoring
     * later records, or uses 1 if the store is empty. Errors are swallowed, so a failure before
     * record 1 leaves currentLevel unchanged.
     */
    public static void syncRecords(boolean mode)
    {
        if (mode) {
            if (RecordStore.listRecordStores() != null) {
                try {
                    RecordStore.deleteRecordStore("HF");
                } catch (Exception e) {}
            }

            try {
                recordStore = RecordStore.openRecordStore("HF", true);
                byte[] data = String.valueOf(currentLevel).getBytes();
                recordStore.addRecord(data, 0, data.length);
                recordStore.closeRecordStore();
            } catch (Exception e) {}
        } else {
            try {
                recordStore = RecordStore.openRecordStore("HF", true);

                for (int i = 0; i < buffer.length; i++) {
                    buffer[i] = 0;
                }

                int bytesRead = 0;

                int value;
                for (int rec = 1; rec <= recordStore.getNumRecords(); rec++) {
                    bytesRead = recordStore.getRecord(rec, buffer, 0);
                    String dataStr = new String(buffer, 0, bytesRead);
                    value = Integer.parseInt(dataStr);
                    if (rec == 1) {
                        currentLevel = value;
                    }
                }

                if (recordStore.getNumRecords() <= 0) {
                    currentLevel = 1;
                }

                recordStore.closeRecordStore();
            } catch (Exception e) {}
        }
    }

    /**
     * readRecords relies on recordStore being open, hence the open, read and close order.
     */
    public static void loadRecords()
    {
        openStore();
        readRecords();
        closeStore();
    }

    /**
     * Saving deletes and rewrites the whole store on each call.
     */
    public static void saveRecords()
    {
        writeRecords();
    }

    /**
     * Opens "HF", creating it if it is missing; a failure is swallowed and leaves recordStore as
     * it was.
     */
    private static void openStore()
    {
        try {
            recordStore = RecordStore.openRecordStore("HF", true);
        } catch (Exception e) {}
    }

    private static void closeStore()
    {
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {}
    }

    private static void deleteStore()
    {
        if (RecordStore.listRecordStores() != null) {
            try {
                RecordStore.deleteRecordStore("HF");
            } catch (Exception e) {}
        }
    }

    /**
     * Writes 102 records in a fixed order: currentLevel, totalPoints, then for each of the 25
     * levels its count, score, time and rounds. readRecords maps records back to arrays by this
     * exact order, so both must change together. An exception stops writing at that record, and
     * the store is still closed.
     */
    private static void writeRecords()
    {
        deleteStore();
        openStore();

        try {
            byte[] data = String.valueOf(currentLevel).getBytes();
            recordStore.addRecord(data, 0, data.length);
            data = String.valueOf(totalPoints).getBytes();
            recordStore.addRecord(data, 0, data.length);

            for (int i = 0; i < bestCounts.length; i++) {
                data = String.valueOf(bestCounts[i]).getBytes();
                recordStore.addRecord(data, 0, data.length);
                data = String.valueOf(bestScores[i]).getBytes();
                recordStore.addRecord(data, 0, data.length);
                data = String.valueOf(bestTimes[i]).getBytes();
                recordStore.addRecord(data, 0, data.length);
                data = String.valueOf(bestRounds[i]).getBytes();
                recordStore.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {}

        closeStore();
    }

    /**
     * Record ids start at 1. From record 3 on, (rec + 1) % 4 selects the array and (rec + 1) / 4 -
     * 1 the level: record 3 is bestCounts[0], 4 is bestScores[0], 5 is bestTimes[0], 6 is
     * bestRounds[0], and 7 starts level 2 with bestCounts[1].
     */
    private static void readRecords()
    {
        try {
            for (int i = 0; i < buffer.length; i++) {
                buffer[i] = 0;
            }

            int bytesRead = 0;

            for (int rec = 1; rec <= recordStore.getNumRecords(); rec++) {
                bytesRead = recordStore.getRecord(rec, buffer, 0);
                String dataStr = new String(buffer, 0, bytesRead);
                int value = Integer.parseInt(dataStr);
                if (rec == 1) {
                    currentLevel = value;
                } else if (rec == 2) {
                    totalPoints = value;
                } else {
                    if ((rec + 1) % 4 == 0) {
                        bestCounts[(rec + 1) / 4 - 1] = value;
                    } else if ((rec + 1) % 4 == 1) {
                        bestScores[(rec + 1) / 4 - 1] = value;
                    } else if ((rec + 1) % 4 == 2) {
                        bestTimes[(rec + 1) / 4 - 1] = value;
                    } else if ((rec + 1) % 4 == 3) {
                        bestRounds[(rec + 1) / 4 - 1] = value;
                    }
                }
            }

            // An empty store resets progress to defaults: level 1 and zero for every best.
            if (recordStore.getNumRecords() <= 0) {
                currentLevel = 1;
                totalPoints = 0;

                for (int i = 0; i < bestCounts.length; i++) {
                    bestCounts[i] = 0;
                    bestScores[i] = 0;
                    bestTimes[i] = 0;
                    bestRounds[i] = 0;
                }
            }
        } catch (Exception e) {}

        // Runs even after an exception, so totalScore and totalCount reflect whatever the arrays
        // hold; totalPoints keeps its stored value instead of being recomputed.
        totalScore = 0;
        totalCount = 0;

        for (int i = 0; i < 25; i++) {
            totalScore += bestScores[i];
            totalCount += bestCounts[i];
        }

        totalScore /= 18;
    }

    /**
     * Levels 1, 4, 8, 12, 14, 17 and 20 are bonus levels. The HUD and the results skip hits and
     * items there, and the results pose is animation 1.
     */
    public static boolean isBonusLevel(int level)
    {
        if (level == 1 || level == 4 || level == 8 || level == 12 || level == 14 || level == 17 || level == 20) {
            return true;
        } else {
            return false;
        }
    }
}
