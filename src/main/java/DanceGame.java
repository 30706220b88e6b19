/*
 * Runs a beat-timed key-matching game in which a looping strip of direction tiles slides left one
 * 34-pixel cell per beat, and each tile must be matched with keypad 4, 2, 6 or 8 while it sits
 * under the cursor. loadLevel reads the track and its header numbers from a text resource, spawns
 * the level's partner sprites and resets the shared static state. update then judges keys, moves
 * partners and calls advanceTrack to step the beat clock, while render draws the strip and HUD
 * from the same fields and also steps several small animation counters. Hits and misses feed
 * counters that make placeObstacles and scrambleTiles write runs of obstacle and hold placeholders
 * seven or more tiles ahead of the cursor. Most methods branch on GameState.currentLevel, with
 * separate partner logic for levels 1, 4, 8, 12, 14, 17 and 20.
 */
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DanceGame
{
    /**
     * True while the beat clock runs and keys are judged. Tutorial messages and either life count
     * reaching zero clear it; loadLevel and resume set it again.
     */
    public static boolean active;
    /**
     * When set before loadLevel, the player is placed relative to the saved cameraLimitX instead
     * of new camera limits being recorded from the player; loadLevel clears it afterwards.
     */
    public static boolean restoring;
    /**
     * Tiles from trackStart up to the 'z' terminator, not counting it, so the cursor ring is
     * trackStart to trackStart + trackLength - 1 and the terminator sits at trackStart +
     * trackLength.
     */
    public static int trackLength;
    /**
     * Index of the first tile whose type is not -2, so leading 'a' tiles stay outside the cursor
     * ring and the tile scans.
     */
    public static int trackStart;
    /**
     * Tile judged at the current beat; advanceTrack moves it one step per beat and returns it to
     * trackStart when it lands on the terminator.
     */
    public static int cursorIndex;
    /**
     * Milliseconds per pixel of scroll, beatInterval / 34, which advanceTrack uses to turn the
     * time left before the next beat into a pixel offset.
     */
    public static int scrollDivisor;
    /**
     * Pixels the strip has slid since the last beat; render subtracts it from every tileX it
     * draws.
     */
    public static int scrollOffset;
    /**
     * Frames since the last beat, capped at 3; render picks one of three marker cells from it.
     */
    public static int blinkPhase;
    /**
     * Pixels the footer strip and marker are pushed down. It grows while jumping and decays back
     * to 0, and update skips key handling until it is 0 again.
     */
    public static int bounceOffset;
    /**
     * Set by a completed hold run or an obstacle miss. render raises bounceOffset while it is set
     * and clears it as soon as a tile is drawn.
     */
    public static boolean jumping;
    /**
     * Tile type per index: -2 lead-in, -1 terminator, 0 to 3 plain directions, 4 empty, 5 and 10
     * obstacle and hold placeholders, 6 to 9 obstacle, 11 to 14 hold and 15 to 18 special tiles.
     * Every directional group keeps the same direction order, so type minus the group base gives
     * the direction.
     */
    public static int[] tileTypes;
    /**
     * Per tile: 0 pending, 1 hit, 2 missed, 3 hidden. Hidden tiles are not drawn, and a correct
     * key on one counts as a miss.
     */
    public static int[] tileStates;
    /**
     * Screen x of each tile's left edge before scrollOffset. Every beat shifts all of them 34
     * pixels left, and the tile two behind the cursor is moved one ring length to the right so it
     * is reused.
     */
    public static int[] tileX;
    /**
     * Matches neither overlayStartKind nor overlayEndKind with the initial values, so assigning it
     * to overlayKind hides the floating label.
     */
    public static int spawnMode = 0;
    /**
     * overlayKind value for the rising hit label, which also shows beatsSinceHit.
     */
    public static int overlayStartKind = 1;
    /**
     * overlayKind value for the miss label, drawn at the missed tile's x.
     */
    public static int overlayEndKind = 2;

    /**
     * onHit and onMiss set the kind and start the label at footerY. render lifts it one pixel per
     * frame and parks it at -100 once it reaches eight pixels above footerY.
     */
    public static int overlayKind;
    public static int overlayX;
    public static int overlayY;
    /**
     * First header value of the track file; beatInterval is derived from it.
     */
    public static long songTime;
    /**
     * Milliseconds per beat, songTime / 60 / 4 in integer division: a header value of 120000 gives
     * 500.
     */
    public static long beatInterval;
    /**
     * Time of the last processed beat. advanceTrack moves it forward by exactly beatInterval
     * rather than to the current time, so beats stay on a fixed grid.
     */
    public static long lastBeatTime;
    /**
     * Player dance state. onHit, onMiss, advanceTrack and the per-level methods move it between
     * numbered values and pair each change with a PlayerLogic action frame; values 3, 14 and 29
     * make render blink the prompt banner.
     */
    public static int phase = 1;
    /**
     * Raised by onHit, by 1 or by 10 for a special tile, while no type-10 tile is on the track.
     * Compared with hitThreshold to decide when new runs are written; scrambleTiles resets it.
     */
    public static int missCount;
    /**
     * Raised by onMiss; with levelInterval it decides when placeObstacles runs.
     */
    public static int hitCount;
    /**
     * Header field 2; the missCount level at which onHit writes a new run.
     */
    public static int hitThreshold;
    /**
     * Header field 4; outside level 12, every levelInterval-th miss writes an obstacle run.
     */
    public static int levelInterval;
    /**
     * Combo counter: +1 per hit, +10 per special tile, 0 after any miss. It drives multiplier and
     * is printed on the hit label.
     */
    public static int beatsSinceHit;
    /**
     * Score multiplier 1 to 4. onHit raises it at combo 10, 20 and 30, and onMiss sets it back to
     * 1.
     */
    public static int multiplier = 1;
    /**
     * Header field 3: length of each hold run written by scrambleTiles, and the number of hold
     * hits in a row that completes one.
     */
    public static int noteLength;
    /**
     * Hold-tile hits in a row. Any other hit, any miss and a completed run reset it.
     */
    public static int holdTicks;
    /**
     * Update ticks left before phase 4 falls back to 1; -1 means no countdown is running.
     */
    public static int timeoutTicks;
    /**
     * Whether the previous beat's cursor tile was empty or lead-in. A second such beat in a row
     * sends the player to idle phase 20.
     */
    public static boolean wasHolding;
    /**
     * Update ticks since play stopped. The end screen accepts a key only after it passes 30, and
     * level 8 draws extra frames at 35 to 38.
     */
    public static int introTicks;
    /**
     * Hits since the last periodic hold run; onHit writes one and resets this at 40.
     */
    public static int eventCounter;
    /**
     * Marker flash started at 5 by onHit; render draws the cells for 5, 4, 3, 2, 1 and counts
     * down.
     */
    public static int flashTimer;
    /**
     * Level 12 walk flag, also set by enterSlowMode. While it is set, onHit leaves phase alone.
     */
    public static boolean fadingOut;
    /**
     * Header field 5: length of each obstacle run written by placeObstacles. On level 12, hitting
     * that many obstacle tiles triggers a hold run.
     */
    public static int bonusLength;
    /**
     * Per-level goal counter from header field 1, separate from GameState's lives. Each completed
     * hold run takes one, and reaching 0 adds 1000 points and ends the level.
     */
    public static int lives = 0;
    /**
     * Partner animation state shared by the per-level methods. Each method compares these numbers,
     * so a new value has to be handled in every branch of the current level that tests it.
     */
    public static int animState = 5;
    /**
     * Per-level partner step, set in loadLevel and shifted left by 8 when added to positions:
     * speed 4 moves 1024 per step.
     */
    public static int speed = 1;
    /**
     * Level 4: travel left in the partner's current move. updateActors lowers it each tick by the
     * step of the current pushPhase.
     */
    public static int pushPower = 0;
    /**
     * Level 4: travel done in the current move, raised by the same step that lowers pushPower, so
     * the two always sum to the starting power.
     */
    public static int pushOffset = 0;
    /**
     * Per-level countdown. Depending on the level, updateActors, updateTrack, render or update
     * lowers it, and -1 marks it as parked.
     */
    public static int cooldownTicks = 0;
    /**
     * Level 4 partner move: 0 to 3 step it left at different rates while pushPower lasts; 10 and
     * 11 move it right until it is 24576 ahead of the player.
     */
    public static int pushPhase = 0;
    /**
     * Level 8: 60-tick wait set by checkStepEnd. When it reaches 0 with animState 15, updateActors
     * restores the partner.
     */
    public static int delayTicks = 0;
    /**
     * Level 14 exchange counter. 1 starts a move, updateActors counts it up, at 19 it becomes 0,
     * and the next beat in updateTrack turns 0 into -1 and picks a new partner state.
     */
    public static int pendingSlot = -1;
    /**
     * Level 8: startSprint starts it at 8 once the goals are used up. render counts it up to 200,
     * and above 10 updateActors drops the partner.
     */
    public static int bonusTicks = 0;
    /**
     * Pool indices of the level's partner sprites, filled by assignSprite. Slot numbers are fixed
     * per level: level 12 uses 2 to 7, for example.
     */
    public static int[] spriteSlots;
    /**
     * Obstacle tiles hit since the last placeObstacles.
     */
    public static int comboCount = 0;
    /**
     * Level 17 countdown from 20; render draws the small glyph while it is between 1 and 17.
     */
    public static int flyTicks = 0;
    /**
     * Goal count read from the header; render draws this many goal icons.
     */
    public static int lifeTotal = 0;
    /**
     * Level 20 banner x. It starts 24 pixels past the right edge and, once lives is 1 or less,
     * moves one pixel left per frame until -100.
     */
    public static int bannerX = 0;
    /**
     * Camera anchor. A fresh load sets it 15104 right of the player, and several methods move the
     * player and partners relative to it.
     */
    public static int cameraLimitX = 0;
    public static int cameraLimitY = 0;
    /**
     * Runs 0 to 9 and blinks the prompt banner in render.
     */
    public static int frameCounter = 0;
    /**
     * Level 1 tutorial step: -1 before the first message, 0 to 4 for the steps, 5 after the last
     * goal.
     */
    public static int stageIndex = 0;
    /**
     * Hits counted by onHit since the current tutorial step started.
     */
    public static int stepCount = 0;
    /**
     * While true, update skips input, actors and the beat clock and waits for the confirm key that
     * closes the tutorial message.
     */
    public static boolean loadingFlag = false;
    /**
     * Set when a tutorial step opens its closing message, so the next step's intro message is
     * skipped once at cursor 6.
     */
    public static boolean stageAdvanced = false;

    static
    {
        // Tracks must fit in 128 tiles, counting lead-in tiles and the terminator.
        tileTypes = new int[128];
        tileStates = new int[128];
        tileX = new int[128];
        overlayKind = spawnMode;
        // Fourteen slots, 0 to 13; level 20 uses up to slot 13.
        spriteSlots = new int[14];
    }

    /**
     * Reads the track before anything else, because trackStart, trackLength and beatInterval come
     * from the file and the tile positions and scroll rate depend on them. It then spawns the
     * current level's partners and stores their pool indices in spriteSlots, resets the shared
     * counters, places the player and starts the beat clock. Entries past a shorter new track are
     * reset first, so leftovers from an earlier track do not survive.
     */
    public static void loadLevel(int level)
    {
        for(int k = 0; k < tileX.length; k++)
        {
            tileTypes[k] = 4;
            tileStates[k] = 0;
        }

        loadTrackFile(level);
        boolean foundStart = false;
        boolean foundEnd = false;
        // Finds the first non-lead-in tile and the terminator; setting l to the array length ends
        // the loop at the terminator. Example: types -2, -2, 0, 1, -1 give trackStart 2 and
        // trackLength 2.
        for(int l = 0; l < tileTypes.length; l++)
        {
            if(!foundStart && tileTypes[l] != -2)
            {
                trackStart = l;
                foundStart = true;
            }
            if(!foundEnd && tileTypes[l] == -1)
            {
                trackLength = l - trackStart;
                foundEnd = true;
                l = tileTypes.length;
            }
        }

        scrollDivisor = 0;
        missCount = 0;
        hitCount = 0;
        cursorIndex = 0;
        // Tile i starts at 12 + 34 * (i + 1) pixels, so tile 0 is at 46 and each later tile 34
        // further right. scrollDivisor is still 0 here.
        for(int i1 = 0; i1 < tileX.length; i1++)
        {
            tileX[i1] = 12 + 34 * (i1 + 1) + scrollDivisor;
            tileStates[i1] = 0;
        }

        scrollOffset = 0;
        overlayKind = spawnMode;
        overlayX = -100;
        overlayY = -100;
        // Set only after the file has given beatInterval: 500-ms beats give 14. advanceTrack
        // divides by it, so beatInterval has to be at least 34.
        scrollDivisor = (int)beatInterval / 34;
        // A player with no lives left gets five before the level starts.
        if(GameState.getLives() == 0)
        {
            GameState.addLife(5);
        }
        beatsSinceHit = 0;
        multiplier = 1;
        holdTicks = 0;
        bounceOffset = 0;
        jumping = false;
        timeoutTicks = -1;
        fadingOut = false;
        // The first beat falls one beatInterval after this point.
        lastBeatTime = System.currentTimeMillis();
        // Spawn offsets are in the units the class adds with << 8, so 20480 is 80 << 8. Each spawn
        // is followed by assignSprite, so later methods reach the sprite through spriteSlots.
        switch(GameState.currentLevel)
        {
        case 1:
            // The printed lines are progress traces only and change no state.
            System.out.println("create viola");
            Sprite.spawn((byte)116, PlayerLogic.player.posX + 20480, PlayerLogic.player.posY, 0, (short)0, (short)0, 0);
            animState = 6;
            System.out.println("created viola - change anim");
            Sprite.setFrameForType(0, (byte)116);
            cooldownTicks = -1;
            System.out.println("created viola - track her");
            assignSprite(116, 7);
            System.out.println("created viola - tracked at: 7");
            System.out.println("create baby1");
            Sprite.spawn((byte)17, PlayerLogic.player.posX + 16384, PlayerLogic.player.posY + 2816, 4, (short)0, (short)0, 0);
            assignSprite(17, 8);
            // Mode is set through the slot just assigned, so each of the three sprites is
            // addressed on its own.
            Sprite.pool[spriteSlots[8]].mode = 4;
            System.out.println("created baby1 - set anim");
            System.out.println("create baby2");
            Sprite.spawn((byte)17, PlayerLogic.player.posX + 24576, PlayerLogic.player.posY + 2816, 4, (short)0, (short)0, 0);
            assignSprite(17, 9);
            Sprite.pool[spriteSlots[9]].mode = 4;
            System.out.println("created baby2 - set anim");
            System.out.println("create baby3");
            Sprite.spawn((byte)17, PlayerLogic.player.posX + 28672, PlayerLogic.player.posY + 2816, 4, (short)0, (short)0, 0);
            assignSprite(17, 10);
            Sprite.pool[spriteSlots[10]].mode = 4;
            System.out.println("created baby3 - set anim");
            System.out.println("track them");
            System.out.println("created baby1 - tracked at: 8");
            System.out.println("created baby2 - tracked at: 9");
            System.out.println("created baby3 - tracked at: 10");
            System.out.println("set anim baby1");
            System.out.println("set anim baby2");
            System.out.println("set anim baby3");
            // Afterwards every type-17 sprite in the pool gets mode 4 and frame 16, not only the
            // three spawned here.
            for(int i2 = 0; i2 < Sprite.count; i2++)
                if(Sprite.pool[i2].type == 17)
                {
                    Sprite.pool[i2].mode = 4;
                    Sprite.setAnimFrame(Sprite.pool[i2], 16);
                }

            loadingFlag = false;
            break;

        case 4:
            Sprite.spawn((byte)10, PlayerLogic.player.posX + 32768, PlayerLogic.player.posY - 1536, 0, (short)0, (short)0, 0);
            Sprite.setFrameForType(0, (byte)10);
            Sprite.spawn((byte)10, PlayerLogic.player.posX + 28672, PlayerLogic.player.posY - 1536, 0, (short)0, (short)0, 0);
            Sprite.setFrameForType(0, (byte)10);
            Sprite.spawn((byte)106, PlayerLogic.player.posX + 24576, PlayerLogic.player.posY + 1280, 0, (short)0, (short)0, 0);
            Sprite.setFrameForType(0, (byte)106);
            animState = 5;
            cooldownTicks = 5;
            speed = 1;
            assignSprite(106, 1);
            assignSprite(10, 2);
            assignSprite(10, 3);
            Sprite.setAnimFrame(Sprite.pool[spriteSlots[2]], 0);
            Sprite.setAnimFrame(Sprite.pool[spriteSlots[3]], 0);
            for(int j2 = 0; j2 < Sprite.pool.length; j2++)
                if(Sprite.pool[j2].type == 10)
                {
                    Sprite.pool[j2].direction = -1;
                    Sprite.setFrameForType(0, (byte)10);
                }

            break;

        case 8:
            for(int k2 = 0; k2 < Sprite.pool.length; k2++)
                if(Sprite.pool[k2].type == 1)
                    Sprite.setAnimFrame(Sprite.pool[k2], 2);

            Sprite.spawn((byte)102, PlayerLogic.player.posX + 12288 + 4096, PlayerLogic.player.posY, 0, (short)0, (short)0, 0);
            animState = 5;
            Sprite.setFrameForType(0, (byte)102);
            cooldownTicks = 3;
            speed = 1;
            assignSprite(102, 2);
            break;

        case 12:
            // The five sprites are spaced 3328 apart (6400 to 19712). In level 12, updateActors
            // pulls each one back to exactly these offsets.
            Sprite.spawn((byte)110, PlayerLogic.player.posX + 6400, PlayerLogic.player.posY + 2304, 0, (short)0, (short)0, 0);
            Sprite.setFrameForType(3, (byte)110);
            Sprite.spawn((byte)111, PlayerLogic.player.posX + 9728, PlayerLogic.player.posY + 2304, 0, (short)0, (short)0, 0);
            Sprite.setFrameForType(3, (byte)111);
            Sprite.spawn((byte)112, PlayerLogic.player.posX + 13056, PlayerLogic.player.posY + 2304, 0, (short)0, (short)0, 0);
            Sprite.setFrameForType(3, (byte)112);
            Sprite.spawn((byte)113, PlayerLogic.player.posX + 16384, PlayerLogic.player.posY + 2304, 0, (short)0, (short)0, 0);
            Sprite.setFrameForType(3, (byte)113);
            Sprite.spawn((byte)114, PlayerLogic.player.posX + 19712, PlayerLogic.player.posY + 2304, 0, (short)0, (short)0, 0);
            Sprite.setFrameForType(3, (byte)114);
            Sprite.spawn((byte)115, PlayerLogic.player.posX + 32768, PlayerLogic.player.posY, 0, (short)0, (short)0, 0);
            Sprite.setFrameForType(0, (byte)115);
            animState = 6;
            cooldownTicks = -1;
            speed = 2;
            assignSprite(110, 2);
            assignSprite(111, 3);
            assignSprite(112, 4);
            assignSprite(113, 5);
            assignSprite(114, 6);
            assignSprite(115, 7);
            break;

        case 14:
            Sprite.spawn((byte)108, PlayerLogic.player.posX + 24576, PlayerLogic.player.posY, 0, (short)0, (short)0, 0);
            animState = 6;
            Sprite.setFrameForType(0, (byte)108);
            cooldownTicks = -1;
            speed = 4;
            assignSprite(108, 1);
            break;

        case 17:
            Sprite.spawn((byte)109, PlayerLogic.player.posX + 20480, PlayerLogic.player.posY + 5888, 0, (short)0, (short)0, 0);
            animState = 6;
            Sprite.setFrameForType(1, (byte)109);
            cooldownTicks = 0;
            assignSprite(109, 1);
            break;

        case 20:
            // The five sprites here are spaced 2816 apart, from 13568 to 24832 right of the
            // player.
            Sprite.spawn((byte)110, PlayerLogic.player.posX + 12288 + 1280, PlayerLogic.player.posY + 2304, 0, (short)0, (short)0, 0);
            Sprite.setFrameForType(0, (byte)110);
            Sprite.spawn((byte)111, PlayerLogic.player.posX + 16384 - 0, PlayerLogic.player.posY + 2304, 0, (short)0, (short)0, 0);
            Sprite.setFrameForType(0, (byte)111);
            Sprite.spawn((byte)112, PlayerLogic.player.posX + 20480 - 1280, PlayerLogic.player.posY + 2304, 0, (short)0, (short)0, 0);
            Sprite.setFrameForType(0, (byte)112);
            Sprite.spawn((byte)113, PlayerLogic.player.posX + 24576 - 2560, PlayerLogic.player.posY + 2304, 0, (short)0, (short)0, 0);
            Sprite.setFrameForType(0, (byte)113);
            Sprite.spawn((byte)114, PlayerLogic.player.posX + 28672 - 3840, PlayerLogic.player.posY + 2304, 0, (short)0, (short)0, 0);
            Sprite.setFrameForType(0, (byte)114);
            Sprite.spawn((byte)108, PlayerLogic.player.posX + 4096 + 1024, PlayerLogic.player.posY, 0, (short)0, (short)0, 0);
            Sprite.setFrameForType(0, (byte)108);
            Sprite.spawn((byte)118, PlayerLogic.player.posX + 28672 - 1280, PlayerLogic.player.posY, 0, (short)0, (short)0, 0);
            Sprite.setFrameForType(0, (byte)118);
            Sprite.spawn((byte)119, PlayerLogic.player.posX + 8192 + 512, PlayerLogic.player.posY, 0, (short)0, (short)0, 0);
            Sprite.setFrameForType(0, (byte)119);
            Sprite.spawn((byte)120, PlayerLogic.player.posX + 32768, PlayerLogic.player.posY, 0, (short)0, (short)0, 0);
            Sprite.setFrameForType(4, (byte)120);
            bannerX = MainCanvas.screenWidth + 24;
            animState = 6;
            cooldownTicks = -1;
            speed = 4;
            assignSprite(110, 2);
            assignSprite(111, 3);
            assignSprite(112, 4);
            assignSprite(113, 5);
            assignSprite(114, 6);
            assignSprite(108, 1);
            assignSprite(118, 11);
            assignSprite(119, 12);
            assignSprite(120, 13);
            break;
        }
        // Shared reset after the level setup; the player ends in idle phase 20 with action frame
        // 6.
        delayTicks = 0;
        phase = 20;
        PlayerLogic.player.direction = 1;
        PlayerLogic.setState(0);
        PlayerLogic.setActionFrame(6);
        PlayerLogic.setActionFrame(0);
        PlayerLogic.setActionFrame(6);
        bonusTicks = 0;
        pushPower = 0;
        pushOffset = 0;
        pendingSlot = -1;
        comboCount = 0;
        flyTicks = 0;
        stageIndex = -1;
        stepCount = 0;
        PlayerLogic.player.velX = 0;
        PlayerLogic.player.velY = 0;
        flashTimer = 0;
        // A fresh load records the camera anchor 15104 right of the player. A restore instead puts
        // the player 16384 left of the saved anchor, which is 1280 further left than a fresh load
        // leaves it.
        if(!restoring)
        {
            cameraLimitX = PlayerLogic.player.posX + 16384 - 1280;
            cameraLimitY = Camera.posY;
        } else
        {
            PlayerLogic.player.posX = cameraLimitX - 16384;
        }
        restoring = false;
        active = true;
        introTicks = 0;
        // formatTime reads this start time when the last goal is reached.
        GameState.startTime = System.currentTimeMillis();
    }

    /**
     * Stores in spriteSlots[slot] the index of the last sprite of the given type among the first
     * Sprite.count pool entries; with no match the slot keeps its old value. On level 1, slots 9
     * and 10 skip the indices held by the two slots below them, so three sprites of one type land
     * in slots 8, 9 and 10 with different indices. render calls this again each frame on levels 8
     * and 17 to refresh a slot.
     */
    private static void assignSprite(int type, int slot)
    {
        for(int poolIndex = 0; poolIndex < Sprite.count; poolIndex++)
            if(Sprite.pool[poolIndex].type == type && (GameState.currentLevel != 1 || GameState.currentLevel == 1 && slot != 9 && slot != 10 || GameState.currentLevel == 1 && (slot == 9 || slot == 10) && poolIndex != spriteSlots[slot - 1] && poolIndex != spriteSlots[slot - 2]))
                spriteSlots[slot] = poolIndex;

    }

    /**
     * Runs first in every scrambleTiles call, before the hold run is written. Level 4 starts the
     * slow approach: pushPhase 2 with a fresh pushPower. Level 12 switches to phase 28, in which
     * updateActors walks the player right to the last dancer.
     */
    private static void enterSlowMode()
    {
        switch(GameState.currentLevel)
        {
        case 4:
            pushPower = 0x7d000;
            pushPhase = 2;
            pushOffset = 0;
            break;

        case 12:
            phase = 28;
            PlayerLogic.setActionFrame(30);
            fadingOut = true;
            Sprite.setFrameForType(7, (byte)110);
            Sprite.setFrameForType(7, (byte)111);
            Sprite.setFrameForType(7, (byte)112);
            Sprite.setFrameForType(7, (byte)113);
            Sprite.setFrameForType(7, (byte)114);
            Sprite.setFrameForType(4, (byte)115);
            animState = 28;
            break;
        }
    }

    /**
     * Runs from onHit right after lives was lowered for a completed hold run, so lives here is the
     * count left. It picks the player's reaction and the partner frames per level; on level 20 the
     * message and the sprite that changes follow the remaining count. The trailing switch sets
     * animState 7 for levels 4, 8, 14, 17 and 20, and for every level once lives is 0.
     */
    private static void updateStage()
    {
        switch(GameState.currentLevel)
        {
        case 1:
            phase = 3;
            PlayerLogic.setActionFrame(1);
            animState = 7;
            Sprite.setFrameForType(5, (byte)116);
            cooldownTicks = 0;
            for(int i = 0; i < Sprite.count; i++)
                if(Sprite.pool[i].type == 17)
                {
                    Sprite.pool[i].mode = 4;
                    Sprite.setAnimFrame(Sprite.pool[i], 4);
                }

            break;

        case 4:
            phase = 14;
            PlayerLogic.setState(9);
            break;

        case 8:
            phase = 14;
            PlayerLogic.setState(9);
            break;

        case 12:
            phase = 29;
            PlayerLogic.setActionFrame(8);
            Sprite.setFrameForType(8, (byte)110);
            Sprite.setFrameForType(8, (byte)111);
            Sprite.setFrameForType(8, (byte)112);
            Sprite.setFrameForType(8, (byte)113);
            Sprite.setFrameForType(8, (byte)114);
            Sprite.setFrameForType(6, (byte)115);
            animState = 29;
            break;

        case 14:
            phase = 3;
            PlayerLogic.setActionFrame(1);
            animState = 23;
            Sprite.setFrameForType(4, (byte)108);
            cooldownTicks = 20;
            break;

        case 17:
            phase = 3;
            PlayerLogic.setActionFrame(12);
            GameEngine.wrapEnd = 0;
            Dialog.start(GameAssets.localeStrings[247], 16, 20, 64, 0);
            break;

        case 20:
            phase = 3;
            PlayerLogic.setActionFrame(1);
            GameEngine.wrapEnd = 0;
            if(lives == 4)
                Dialog.start(GameAssets.localeStrings[250], 16, 20, 64, 0);
            if(lives == 3)
                Dialog.start(GameAssets.localeStrings[251], 16, 20, 64, 0);
            if(lives == 2)
                Dialog.start(GameAssets.localeStrings[255], 16, 20, 64, 0);
            if(lives == 1)
                Dialog.start(GameAssets.localeStrings[256], 16, 20, 64, 0);
            if(lives == 4)
                Sprite.setFrameForType(5, (byte)108);
            if(lives == 3)
            {
                Sprite.setFrameForType(6, (byte)110);
                Sprite.setFrameForType(6, (byte)111);
                Sprite.setFrameForType(6, (byte)112);
                Sprite.setFrameForType(6, (byte)113);
                Sprite.setFrameForType(6, (byte)114);
            }
            if(lives == 2)
            {
                Sprite.setFrameForType(4, (byte)119);
                Sprite.setFrameForType(6, (byte)108);
            }
            if(lives == 1)
                Sprite.setFrameForType(4, (byte)118);
            if(lives == 0)
                Sprite.setFrameForType(2, (byte)120);
            break;
        }
        if(lives != 0)
            switch(GameState.currentLevel)
            {
            case 1:
            case 12:
            default:
                break;

            case 4:
                animState = 7;
                break;

            case 8:
                animState = 7;
                break;

            case 14:
                animState = 7;
                break;

            case 17:
                animState = 7;
                break;

            case 20:
                animState = 7;
                break;
            }
        else
            animState = 7;
    }

    /**
     * Runs from onHit after comboCount was raised for an obstacle tile. On level 12, hitting a
     * whole obstacle run (comboCount equal to bonusLength) is followed by a hold run. On level 8,
     * every obstacle hit starts a 60-tick partner sequence that updateActors ends.
     */
    private static void checkStepEnd()
    {
        switch(GameState.currentLevel)
        {
        case 1:
            break;

        case 12:
            if(comboCount == bonusLength)
            {
                comboCount = 0;
                scrambleTiles();
            }
            break;

        case 8:
            delayTicks = 60;
            animState = 15;
            Sprite.setFrameForType(7, (byte)102);
            phase = 18;
            PlayerLogic.setActionFrame(11);
            break;

        case 4:
            break;
        }
    }

    /**
     * Runs first in every placeObstacles call. Level 12 clears hitCount and missCount and starts
     * phase 27, in which updateActors moves the dancers right; level 4 starts the same slow
     * approach as enterSlowMode.
     */
    private static void startHoldSequence()
    {
        switch(GameState.currentLevel)
        {
        case 1:
            break;

        case 12:
            phase = 27;
            PlayerLogic.setActionFrame(7);
            hitCount = 0;
            missCount = 0;
            Sprite.setFrameForType(7, (byte)110);
            Sprite.setFrameForType(7, (byte)111);
            Sprite.setFrameForType(7, (byte)112);
            Sprite.setFrameForType(7, (byte)113);
            Sprite.setFrameForType(7, (byte)114);
            Sprite.setFrameForType(4, (byte)115);
            animState = 27;
            break;

        case 8:
            break;

        case 4:
            pushPower = 0x7d000;
            pushPhase = 2;
            pushOffset = 0;
            break;
        }
    }

    /**
     * Runs from onMiss right after a player life is lost on an obstacle tile, and sets the partner
     * reaction per level. On levels 17 and 20 the message opens only while GameState still reports
     * lives left. Level 4 sends the partner into pushPhase 11, the rightward move handled in
     * updateActors.
     */
    private static void playStageSound()
    {
        switch(GameState.currentLevel)
        {
        case 12:
            Sprite.setFrameForType(5, (byte)110);
            Sprite.setFrameForType(5, (byte)111);
            Sprite.setFrameForType(5, (byte)112);
            Sprite.setFrameForType(5, (byte)113);
            Sprite.setFrameForType(5, (byte)114);
            Sprite.setFrameForType(5, (byte)115);
            animState = 24;
            break;

        case 14:
            animState = 24;
            Sprite.setFrameForType(0, (byte)108);
            cooldownTicks = 20;
            break;

        case 1:
            animState = 24;
            Sprite.setFrameForType(4, (byte)116);
            for(int i = 0; i < Sprite.count; i++)
                if(Sprite.pool[i].type == 17)
                {
                    Sprite.pool[i].mode = 4;
                    Sprite.setAnimFrame(Sprite.pool[i], 14);
                }

            break;

        case 8:
            animState = 5;
            Sprite.setFrameForType(6, (byte)102);
            break;

        case 17:
            GameEngine.wrapEnd = 0;
            if(GameState.getLives() > 0)
                Dialog.start(GameAssets.localeStrings[248], 16, 20, 64, 0);
            break;

        case 20:
            GameEngine.wrapEnd = 0;
            if(GameState.getLives() > 0)
                Dialog.start(GameAssets.localeStrings[254], 16, 20, 64, 0);
            break;

        case 4:
            pushOffset = 0;
            pushPower = 0x600000;
            pushPhase = 11;
            break;
        }
    }

    /**
     * Runs at the end of onMiss for misses on non-obstacle tiles. On level 4, a miss during a
     * leftward move (pushPhase 0 to 2) restarts it as a short move: 2 becomes 3, and 0 or 1 become
     * 1. With pushPower 6144 and a step of 512 at speed 1, the move lasts 12 ticks; after it,
     * pushPhase 3 resumes the slow approach.
     */
    private static void checkAdvance()
    {
        switch(GameState.currentLevel)
        {
        case 1:
            if(animState == 7 || animState == 24)
            {
                animState = 6;
                Sprite.setFrameForType(6, (byte)116);
            }
            break;

        case 12:
            if(animState != 24 && animState != 27 && animState != 28)
            {
                Sprite.setFrameForType(4, (byte)110);
                Sprite.setFrameForType(4, (byte)111);
                Sprite.setFrameForType(4, (byte)112);
                Sprite.setFrameForType(4, (byte)113);
                Sprite.setFrameForType(4, (byte)114);
                Sprite.setFrameForType(5, (byte)115);
                animState = 5;
                cooldownTicks = 14;
            }
            break;

        case 4:
            if(pushPhase <= 2)
            {
                pushPhase = pushPhase != 2 ? 1 : 3;
                pushPower = 0x1800;
                pushOffset = 0;
                animState = 17;
                Sprite.setFrameForType(4, (byte)106);
                for(int j = 0; j < Sprite.pool.length; j++)
                    if(Sprite.pool[j].type == 10)
                        Sprite.setAnimFrame(Sprite.pool[j], 0);

                // The partner also gets an upward velocity of -1536 with the restarted move.
                Sprite.pool[spriteSlots[1]].velY = -1536;
            }
            break;

        case 8:
            if(animState == 5)
            {
                animState = 6;
                Sprite.setFrameForType(4, (byte)102);
            } else
            if(animState == 6)
            {
                animState = 5;
                Sprite.setFrameForType(0, (byte)102);
            }
            break;
        }
    }

    /**
     * Runs from onHit for hits on plain and special tiles. Level 1 puts the partners back on
     * frames 6 and 16, level 4 resets the type-10 sprites to frame 0, and level 12 resets the
     * dancers only from animState 29 or 6 while goals remain.
     */
    private static void checkCooldown()
    {
        switch(GameState.currentLevel)
        {
        case 12:
            if((animState == 29 || animState == 6) && lives > 0)
            {
                Sprite.setFrameForType(6, (byte)110);
                Sprite.setFrameForType(6, (byte)111);
                Sprite.setFrameForType(6, (byte)112);
                Sprite.setFrameForType(6, (byte)113);
                Sprite.setFrameForType(6, (byte)114);
                Sprite.setFrameForType(4, (byte)115);
                animState = 6;
            }
            break;

        case 4:
            for(int i = 0; i < Sprite.pool.length; i++)
                if(Sprite.pool[i].type == 10)
                    Sprite.setAnimFrame(Sprite.pool[i], 0);

            break;

        case 1:
            if(animState == 7 || animState == 24)
            {
                animState = 6;
                Sprite.setFrameForType(6, (byte)116);
            }
            for(int j = 0; j < Sprite.count; j++)
                if(Sprite.pool[j].type == 17)
                {
                    Sprite.pool[j].mode = 4;
                    Sprite.setAnimFrame(Sprite.pool[j], 16);
                }

            break;
        }
    }

    /**
     * Runs once per beat from advanceTrack, before the cursor moves, so cursorIndex + 1 is the
     * tile judged at the next beat. Level 4 counts its cooldown in beats here, level 14 steps its
     * partner exchange cycle, and level 1 runs the tutorial script.
     */
    private static void updateTrack()
    {
        switch(GameState.currentLevel)
        {
        case 8:
            break;

        case 4:
            if(cooldownTicks > 0)
                cooldownTicks--;
            // When the cooldown is over and the partner rests, a short pushPhase 0 move starts:
            // 1280 at 1024 per tick at speed 1 runs out after two ticks.
            if(cooldownTicks == 0 && animState == 5 && pushPhase <= 1)
            {
                animState = 16;
                Sprite.setFrameForType(2, (byte)106);
                pushPhase = 0;
                pushPower = 1280;
                pushOffset = 0;
            }
            break;

        case 12:
            // Level 12 dancers return to frame 1 only from animState 5, once the cooldown is over
            // and goals remain.
            if(animState != 5 || animState == 27 || animState == 28 || cooldownTicks > 0 || lives <= 0)
                break;
            Sprite.setFrameForType(1, (byte)110);
            Sprite.setFrameForType(1, (byte)111);
            Sprite.setFrameForType(1, (byte)112);
            Sprite.setFrameForType(1, (byte)113);
            Sprite.setFrameForType(1, (byte)114);
            Sprite.setFrameForType(0, (byte)115);
            animState = 6;
            break;

        // Level 14 cycles the partner through states 21 to 26. The first branch handles the states
        // during and after a move. The else branch starts state 25 when a special tile comes next
        // and the partner is at least 24576 ahead of the player. pendingSlot 1 hands the move to
        // updateActors, which sets it to 0 when done; the next beat turns 0 into -1 and picks the
        // next state.
        case 14:
            if(animState == 23 || animState == 24 || animState == 25 || animState == 22 || animState == 26)
            {
                if(animState == 23 || animState == 24)
                {
                    if(cooldownTicks <= 0 && bounceOffset == 0)
                        if(Sprite.pool[spriteSlots[1]].posX >= PlayerLogic.player.posX + 24576)
                        {
                            if(tileTypes[cursorIndex + 1] == 4)
                            {
                                animState = 21;
                                Sprite.setFrameForType(5, (byte)108);
                            } else
                            {
                                animState = 6;
                                Sprite.setFrameForType(0, (byte)108);
                            }
                        } else
                        if(animState != 22)
                        {
                            animState = 22;
                            Sprite.setFrameForType(6, (byte)108);
                        }
                } else
                if(animState == 25)
                {
                    // The move in state 25 is done; the partner goes to state 22.
                    if(pendingSlot == 0)
                    {
                        pendingSlot = -1;
                        if(animState != 22)
                        {
                            animState = 22;
                            Sprite.setFrameForType(6, (byte)108);
                        }
                    }
                } else
                if(animState == 22)
                {
                    // From state 22, while the cursor is below index 20, the reverse move in state
                    // 26 starts.
                    if(cursorIndex < 20)
                    {
                        pendingSlot = 1;
                        PlayerLogic.setActionFrame(31);
                        animState = 26;
                        Sprite.setFrameForType(3, (byte)108);
                        if(phase == 2)
                        {
                            phase = 1;
                            PlayerLogic.setActionFrame(3);
                        }
                    }
                } else
                if(pendingSlot == 0)
                {
                    pendingSlot = -1;
                    if(tileTypes[cursorIndex + 1] == 4)
                    {
                        animState = 21;
                        Sprite.setFrameForType(5, (byte)108);
                    } else
                    {
                        animState = 6;
                        Sprite.setFrameForType(0, (byte)108);
                    }
                }
            } else
            {
                if((tileTypes[cursorIndex + 1] == 15 || tileTypes[cursorIndex + 1] == 16 || tileTypes[cursorIndex + 1] == 17 || tileTypes[cursorIndex + 1] == 18) && tileStates[cursorIndex + 1] != 3 && Sprite.pool[spriteSlots[1]].posX >= PlayerLogic.player.posX + 24576)
                {
                    pendingSlot = 1;
                    PlayerLogic.setActionFrame(30);
                    animState = 25;
                    Sprite.setFrameForType(2, (byte)108);
                    if(phase == 2)
                    {
                        phase = 1;
                        PlayerLogic.setActionFrame(3);
                    }
                }
                // With no move starting, the partner rests (21) when the cursor tile is empty or
                // lead-in. It dances (6) when it is far enough ahead or the next tile is lead-in,
                // and otherwise closes in (22).
                if(animState != 25 && cooldownTicks <= 0 && bounceOffset == 0)
                    if(tileTypes[cursorIndex] == 4 || tileTypes[cursorIndex] == -2)
                    {
                        if(animState != 21)
                        {
                            animState = 21;
                            Sprite.setFrameForType(5, (byte)108);
                        }
                    } else
                    if(Sprite.pool[spriteSlots[1]].posX >= PlayerLogic.player.posX + 24576 || tileTypes[cursorIndex + 1] == -2)
                    {
                        animState = 6;
                        Sprite.setFrameForType(0, (byte)108);
                    } else
                    if(animState != 22)
                    {
                        animState = 22;
                        Sprite.setFrameForType(6, (byte)108);
                    }
            }
            break;

        // Each beat, the partner shows frame 4 and restarts the 20-tick fly countdown when the
        // next tile is empty and the strip is not bouncing; otherwise it shows frame 1.
        case 17:
            if(tileTypes[cursorIndex + 1] == 4 && bounceOffset == 0)
            {
                animState = 5;
                Sprite.setFrameForType(4, (byte)109);
                flyTicks = 20;
            } else
            {
                animState = 6;
                Sprite.setFrameForType(1, (byte)109);
            }
            break;

        case 1:
            // Tiles past the left edge (tileX below 0) are emptied, so the tutorial tiles come
            // back empty when they are recycled.
            for(int i = 0; i < tileTypes.length; i++)
                if(tileX[i] < 0 && tileTypes[i] != 4 && tileTypes[i] != -2)
                    tileTypes[i] = 4;

            // tutorial steps
            switch(stageIndex)
            {
            // Before the first step, play continues until the cursor is past index 4 and the tile
            // four behind it is no longer lead-in; then the first message pauses play.
            case -1:
                if(cursorIndex > 4 && tileTypes[cursorIndex - 4] != -2)
                {
                    GameEngine.wrapEnd = 0;
                    stageIndex = 0;
                    loadingFlag = true;
                    active = false;
                    cooldownTicks = 0;
                    Dialog.start(GameAssets.localeStrings[229], 16, 20, 64, 0);
                    stageAdvanced = true;
                }
                break;

            // Every step writes its tiles and opens its intro message each time the cursor reaches
            // index 6, and restarts stepCount. The step ends, pausing play for the next message,
            // when stepCount reaches its target. Step 0 puts plain tiles 0, 1 and 2 at indices 11,
            // 13 and 15 and needs three hits.
            case 0:
                if(stepCount == 3)
                {
                    stageIndex++;
                    stepCount = 0;
                    loadingFlag = true;
                    active = false;
                    cooldownTicks = 0;
                    Dialog.start(GameAssets.localeStrings[232], 16, 20, 64, 0);
                    stageAdvanced = true;
                    Sprite.setFrameForType(4, (byte)116);
                    for(int j = 0; j < Sprite.count; j++)
                        if(Sprite.pool[j].type == 17)
                        {
                            Sprite.pool[j].mode = 4;
                            Sprite.setAnimFrame(Sprite.pool[j], 14);
                        }

                } else
                if(cursorIndex == 6)
                {
                    if(!stageAdvanced)
                        Dialog.start(GameAssets.localeStrings[231], 16, 20, 64, 0);
                    else
                        stageAdvanced = false;
                    tileTypes[11] = 0;
                    tileTypes[13] = 1;
                    tileTypes[15] = 2;
                    tileStates[11] = 0;
                    tileStates[13] = 0;
                    tileStates[15] = 0;
                    stepCount = 0;
                }
                break;

            // Step 1 writes an obstacle run and hides every remaining plain tile, so a single hit
            // ends it.
            case 1:
                if(stepCount == 1)
                {
                    stageIndex++;
                    stepCount = 0;
                    loadingFlag = true;
                    active = false;
                    cooldownTicks = 0;
                    Dialog.start(GameAssets.localeStrings[235], 16, 20, 64, 0);
                    stageAdvanced = true;
                } else
                if(cursorIndex == 6)
                {
                    if(!stageAdvanced)
                        Dialog.start(GameAssets.localeStrings[234], 16, 20, 64, 0);
                    else
                        stageAdvanced = false;
                    placeObstacles();
                    for(int k = 0; k < tileTypes.length; k++)
                        if(tileTypes[k] == 1 || tileTypes[k] == 0 || tileTypes[k] == 3 || tileTypes[k] == 2)
                            tileStates[k] = 3;

                    stepCount = 0;
                }
                break;

            // Step 2 empties the plain tiles and writes a hold run; it ends when lives has dropped
            // to 1.
            case 2:
                if(lives == 1)
                {
                    stageIndex++;
                    stepCount = 0;
                    loadingFlag = true;
                    active = false;
                    Dialog.start(GameAssets.localeStrings[238], 16, 20, 64, 0);
                    stageAdvanced = true;
                } else
                if(cursorIndex == 6)
                {
                    if(!stageAdvanced)
                        Dialog.start(GameAssets.localeStrings[237], 16, 20, 64, 0);
                    else
                        stageAdvanced = false;
                    for(int l = 0; l < tileTypes.length; l++)
                        if(tileTypes[l] == 1 || tileTypes[l] == 0 || tileTypes[l] == 3 || tileTypes[l] == 2)
                        {
                            tileStates[l] = 0;
                            tileTypes[l] = 4;
                        }

                    scrambleTiles();
                    stepCount = 0;
                }
                break;

            // Step 3 hides and empties every directional tile and writes special tiles 15, 16 and
            // 17 at indices 11, 13 and 15; three hits end it.
            case 3:
                if(stepCount == 3)
                {
                    stageIndex++;
                    stepCount = 0;
                    loadingFlag = true;
                    active = false;
                    cooldownTicks = 0;
                    Dialog.start(GameAssets.localeStrings[236], 16, 20, 64, 0);
                    stageAdvanced = true;
                } else
                if(cursorIndex == 6)
                {
                    if(!stageAdvanced)
                        Dialog.start(GameAssets.localeStrings[239], 16, 20, 64, 0);
                    else
                        stageAdvanced = false;
                    for(int i1 = 0; i1 < tileTypes.length; i1++)
                        if(tileTypes[i1] == 16 || tileTypes[i1] == 15 || tileTypes[i1] == 18 || tileTypes[i1] == 17 || tileTypes[i1] == 11 || tileTypes[i1] == 12 || tileTypes[i1] == 13 || tileTypes[i1] == 14 || tileTypes[i1] == 10 || tileTypes[i1] == 1 || tileTypes[i1] == 0 || tileTypes[i1] == 3 || tileTypes[i1] == 2)
                        {
                            tileStates[i1] = 3;
                            tileTypes[i1] = 4;
                        }

                    tileTypes[11] = 15;
                    tileTypes[13] = 16;
                    tileTypes[15] = 17;
                    tileStates[11] = 0;
                    tileStates[13] = 0;
                    tileStates[15] = 0;
                    stepCount = 0;
                }
                break;

            // Step 4 writes a mixed row with a hold placeholder at index 15 and has no exit test
            // here. It repeats until the last goal, when onHit sets stageIndex to 5.
            case 4:
                if(cursorIndex == 6)
                {
                    if(!stageAdvanced)
                        Dialog.start(GameAssets.localeStrings[237], 16, 20, 64, 0);
                    else
                        stageAdvanced = false;
                    for(int j1 = 0; j1 < tileTypes.length; j1++)
                        if(tileTypes[j1] == 1 || tileTypes[j1] == 0 || tileTypes[j1] == 3 || tileTypes[j1] == 2 || tileTypes[j1] == 16 || tileTypes[j1] == 15 || tileTypes[j1] == 18 || tileTypes[j1] == 17 || tileTypes[j1] == 11 || tileTypes[j1] == 12 || tileTypes[j1] == 13 || tileTypes[j1] == 14 || tileTypes[j1] == 10)
                        {
                            tileStates[j1] = 3;
                            tileTypes[j1] = 4;
                        }

                    tileTypes[11] = 3;
                    tileTypes[12] = 1;
                    tileTypes[13] = 2;
                    tileTypes[14] = 0;
                    tileTypes[15] = 10;
                    tileStates[11] = 0;
                    tileStates[12] = 0;
                    tileStates[13] = 0;
                    tileStates[14] = 0;
                    tileStates[15] = 0;
                    stepCount = 0;
                }
                break;
            }
            break;
        }
    }

    /**
     * Runs from advanceTrack when the cursor moves onto an obstacle tile and the player is not in
     * phase 2. Phase 4 lasts five update ticks through timeoutTicks, then update returns it to
     * phase 1. Level 12 leaves the phase unchanged.
     */
    private static void setNextState()
    {
        switch(GameState.currentLevel)
        {
        case 1:
            phase = 4;
            timeoutTicks = 5;
            PlayerLogic.setActionFrame(4);
            break;

        case 12:
            break;

        case 8:
            phase = 4;
            timeoutTicks = 5;
            PlayerLogic.setActionFrame(4);
            break;

        case 4:
            phase = 4;
            timeoutTicks = 5;
            PlayerLogic.setActionFrame(30);
            break;

        case 14:
            phase = 4;
            timeoutTicks = 5;
            break;

        case 17:
            phase = 4;
            timeoutTicks = 5;
            break;

        case 20:
            phase = 4;
            timeoutTicks = 5;
            PlayerLogic.setActionFrame(4);
            break;
        }
    }

    /**
     * Runs from advanceTrack for every obstacle tile reaching the cursor, also during phase 2. It
     * sets partner frames per level, and on level 17 restarts the 20-tick fly countdown.
     */
    private static void setWalkAnim()
    {
        switch(GameState.currentLevel)
        {
        case 1:
            break;

        case 12:
            break;

        case 8:
            animState = 3;
            Sprite.setFrameForType(5, (byte)102);
            break;

        case 4:
            animState = 3;
            Sprite.setFrameForType(8, (byte)106);
            for(int i = 0; i < Sprite.pool.length; i++)
                if(Sprite.pool[i].type == 10)
                    Sprite.setAnimFrame(Sprite.pool[i], 8);

            break;

        case 14:
        case 20:
            animState = 3;
            break;

        case 17:
            animState = 3;
            Sprite.setFrameForType(4, (byte)109);
            flyTicks = 20;
            break;
        }
    }

    /**
     * Level 8: with goals left the partner shows frame 4 for a 30-tick cooldown. At zero it shows
     * frame 7 and bonusTicks starts at 8, from which render counts up and updateActors drops the
     * partner. Type-1 sprites get a frame for 2 or 1 goals left, and at zero their timer is
     * cleared, which update reads on level 8. Level 4 sends the partner right in pushPhase 10 with
     * an upward kick of -4096.
     */
    public static void startSprint()
    {
        switch(GameState.currentLevel)
        {
        case 1:
            break;

        case 12:
            break;

        case 8:
            if(lives > 0)
            {
                animState = 6;
                cooldownTicks = 30;
                Sprite.setFrameForType(4, (byte)102);
            } else
            {
                Sprite.setFrameForType(7, (byte)102);
                bonusTicks = 8;
            }
            for(int i = 0; i < Sprite.pool.length; i++)
                if(Sprite.pool[i].type == 1)
                {
                    if(lives == 2)
                        Sprite.setAnimFrame(Sprite.pool[i], 6);
                    if(lives == 1)
                        Sprite.setAnimFrame(Sprite.pool[i], 8);
                    if(lives == 0)
                        Sprite.pool[i].timer = 0;
                }

            break;

        case 14:
            break;

        case 17:
            break;

        case 20:
            break;

        case 4:
            animState = 15;
            Sprite.setFrameForType(7, (byte)106);
            for(int j = 0; j < Sprite.pool.length; j++)
                if(Sprite.pool[j].type == 10)
                    Sprite.setAnimFrame(Sprite.pool[j], 10);

            pushOffset = 0;
            // Subtraction binds tighter than the shift, so a 176-pixel-wide screen gives 76 << 8 =
            // 19456.
            pushPower = MainCanvas.screenWidth - 100 << 8;
            pushPhase = 10;
            Sprite.pool[spriteSlots[1]].velY = -4096;
            break;
        }
    }

    /**
     * Runs from updateActors each tick. On levels 4 and 8 the player eases by 1280 per tick toward
     * spots tied to cameraLimitX and cameraLimitY: back to cameraLimitX - 16384 in phase 3, and
     * also down to cameraLimitY + 4096 outside phases 3 and 14. In phase 14, PlayerLogic.update
     * moves the player instead. Level 8 phase 18 pulls the player toward 9472 left of cameraLimitX
     * and up to cameraLimitY - 5632.
     */
    private static void moveCamera()
    {
        switch(GameState.currentLevel)
        {
        case 1:
            break;

        case 12:
            break;

        case 8:
            if(phase == 14)
                PlayerLogic.update();
            if(phase == 3 && PlayerLogic.player.posX > cameraLimitX - 16384)
                PlayerLogic.player.posX -= 1280;
            if(phase == 18)
            {
                if(PlayerLogic.player.posX < cameraLimitX - 8192 - 1280)
                    PlayerLogic.player.posX += 1280;
                if(PlayerLogic.player.posY > cameraLimitY - 8192 + 2560)
                    PlayerLogic.player.posY -= 1280;
            } else
            if(phase != 14 && phase != 3)
            {
                if(PlayerLogic.player.posX > cameraLimitX - 16384)
                    PlayerLogic.player.posX -= 1280;
                if(PlayerLogic.player.posY < cameraLimitY + 4096)
                    PlayerLogic.player.posY += 1280;
            }
            break;

        case 4:
            if(phase == 14)
                PlayerLogic.update();
            if(phase == 3 && PlayerLogic.player.posX > cameraLimitX - 16384)
                PlayerLogic.player.posX -= 1280;
            if(phase != 14 && phase != 3)
            {
                if(PlayerLogic.player.posX > cameraLimitX - 16384)
                    PlayerLogic.player.posX -= 1280;
                if(PlayerLogic.player.posY < cameraLimitY + 4096)
                    PlayerLogic.player.posY += 1280;
            }
            break;
        }
    }

    /**
     * Runs every update tick unless a tutorial message is waiting, so partners keep moving after
     * play stops. It moves the player and partners per level and counts down the per-level timers.
     */
    private static void updateActors()
    {
        // Either life count reaching zero stops play; only a GameState game over also removes
        // every sprite except the player.
        if(GameState.getLives() == 0 || lives == 0)
        {
            active = false;
            if(GameState.getLives() == 0)
                removeNonHeroes();
        }
        moveCamera();
        switch(GameState.currentLevel)
        {
        case 1:
            break;

        case 12:
            // State 27: the five dancers step right by speed << 8 per tick until the first is 6400
            // past the player.
            if(animState == 27)
            {
                if(Sprite.pool[spriteSlots[2]].posX < PlayerLogic.player.posX + 6400)
                {
                    Sprite.pool[spriteSlots[2]].posX += speed << 8;
                    Sprite.pool[spriteSlots[3]].posX += speed << 8;
                    Sprite.pool[spriteSlots[4]].posX += speed << 8;
                    Sprite.pool[spriteSlots[5]].posX += speed << 8;
                    Sprite.pool[spriteSlots[6]].posX += speed << 8;
                }
            } else
            if(animState == 28)
            {
                // State 28: the player walks right at twice the dancer speed until 512 past the
                // last dancer, then plays action 7 once; fadingOut marks the walk as unfinished.
                if(PlayerLogic.player.posX < Sprite.pool[spriteSlots[6]].posX + 512)
                    PlayerLogic.player.posX += speed * 2 << 8;
                else
                if(fadingOut)
                {
                    PlayerLogic.setActionFrame(7);
                    fadingOut = false;
                }
            } else
            if(animState != 24 && animState != 29 && lives > 0)
            {
                // Otherwise the player walks back left to cameraLimitX - 15104, the spawn spot,
                // playing action 31 once per walk and returning to phase 1 on arrival. Each dancer
                // then steps left until it is back at its spawn offset.
                if(PlayerLogic.player.posX + 16384 - 1280 > cameraLimitX)
                {
                    PlayerLogic.player.posX -= speed * 2 << 8;
                    if(!fadingOut)
                    {
                        PlayerLogic.setActionFrame(31);
                        fadingOut = true;
                    }
                } else
                if(fadingOut)
                {
                    fadingOut = false;
                    phase = 1;
                    PlayerLogic.setActionFrame(0);
                }
                if(Sprite.pool[spriteSlots[2]].posX > PlayerLogic.player.posX + 6400)
                    Sprite.pool[spriteSlots[2]].posX -= speed << 8;
                if(Sprite.pool[spriteSlots[3]].posX > PlayerLogic.player.posX + 9728)
                    Sprite.pool[spriteSlots[3]].posX -= speed << 8;
                if(Sprite.pool[spriteSlots[4]].posX > PlayerLogic.player.posX + 13056)
                    Sprite.pool[spriteSlots[4]].posX -= speed << 8;
                if(Sprite.pool[spriteSlots[5]].posX > PlayerLogic.player.posX + 16384)
                    Sprite.pool[spriteSlots[5]].posX -= speed << 8;
                if(Sprite.pool[spriteSlots[6]].posX > PlayerLogic.player.posX + 19712)
                    Sprite.pool[spriteSlots[6]].posX -= speed << 8;
            }
            if(cooldownTicks > 0)
                cooldownTicks--;
            break;

        case 8:
        {
            // freeze the partner sprite without touching the player's motion
            int savedGravity = PlayerLogic.player.gravity;
            int savedVelY = PlayerLogic.player.velY;
            Sprite.pool[spriteSlots[2]].gravity = 0;
            Sprite.pool[spriteSlots[2]].velY = 0;
            PlayerLogic.player.gravity = savedGravity;
            PlayerLogic.player.velY = savedVelY;
            // Once the goals are used up and bonusTicks is past 10, the partner falls faster each
            // tick: at bonusTicks 14 it drops (1 + 14 - 10) << 8 = 1280.
            if(lives == 0 && bonusTicks > 10)
                Sprite.pool[spriteSlots[2]].posY += 1 + bonusTicks - 10 << 8;
            if(delayTicks > 0)
                delayTicks--;
            // Phase 19 cancels the wait at once.
            if(phase == 19)
                delayTicks = 0;
            if(delayTicks == 0 && animState == 15)
            {
                if(phase == 18)
                {
                    phase = 1;
                    PlayerLogic.setActionFrame(0);
                }
                delayTicks = -1;
                animState = 6;
                Sprite.setFrameForType(9, (byte)102);
            }
            if(cooldownTicks > 0)
                cooldownTicks--;
            // State 6 lasts the cooldown set by startSprint; the partner then returns to state 5,
            // and the cooldown is parked at -1.
            if(cooldownTicks == 0 && animState == 6)
            {
                cooldownTicks = -1;
                animState = 5;
                Sprite.setFrameForType(0, (byte)102);
            }
            break;
        }

        case 14:
            // One tick of a level 14 exchange: partner and player move (speed / 2) << 8 in
            // opposite directions. At level 14's speed 4 that is 512 per tick for 18 ticks, 9216
            // in all; integer division drops the half for an odd speed.
            if((animState == 25 || animState == 26) && pendingSlot > 0)
            {
                if(animState == 25)
                {
                    Sprite.pool[spriteSlots[1]].posX -= speed / 2 << 8;
                    PlayerLogic.player.posX += speed / 2 << 8;
                } else
                {
                    Sprite.pool[spriteSlots[1]].posX += speed / 2 << 8;
                    PlayerLogic.player.posX -= speed / 2 << 8;
                }
                pendingSlot++;
                if(pendingSlot > 18)
                {
                    pendingSlot = 0;
                    phase = 1;
                    PlayerLogic.setActionFrame(0);
                }
            }
            if(cooldownTicks > 0)
                cooldownTicks--;
            break;

        case 4:
            // The partner's y is kept no greater than the player's y + 1280.
            if(Sprite.pool[spriteSlots[1]].posY >= PlayerLogic.player.posY + 1280)
                Sprite.pool[spriteSlots[1]].posY = PlayerLogic.player.posY + 1280;
            if(pushPhase == 10 || pushPhase == 11)
            {
                if(pushPhase == 10 || pushPhase == 11)
                {
                    // In pushPhase 10 the partner moves right (5 * speed) << 8 per tick, and any
                    // rightward player velocity is reversed with an upward push; in 11 it moves (3
                    // * speed) << 8. Once 24576 ahead, the move ends with a five-tick cooldown.
                    if(Sprite.pool[spriteSlots[1]].posX < PlayerLogic.player.posX + 24576)
                    {
                        if(pushPhase == 10)
                        {
                            Sprite.pool[spriteSlots[1]].posX += speed * 5 << 8;
                            if(PlayerLogic.player.velX > 0)
                            {
                                PlayerLogic.player.velX *= -1;
                                PlayerLogic.player.velY -= 1024;
                            }
                        } else
                        if(pushPhase == 11)
                            Sprite.pool[spriteSlots[1]].posX += speed * 3 << 8;
                    } else
                    if(GameState.getLives() != 0 && lives != 0)
                    {
                        pushPhase = 0;
                        pushOffset = 0;
                        pushPower = 0;
                        cooldownTicks = 5;
                    }
                    if(pushPhase == 10 || pushPhase == 11)
                        if(Sprite.pool[spriteSlots[1]].posX > PlayerLogic.player.posX + 24576)
                        {
                            pushPower = 0;
                            pushOffset = 0;
                            cooldownTicks = 5;
                            animState = 5;
                            if(pushPhase == 10)
                                Sprite.setFrameForType(0, (byte)106);
                            if(pushPhase == 11)
                                Sprite.setFrameForType(0, (byte)106);
                            pushPhase = 0;
                        }
                }
            } else
            {
                // Leftward moves run while pushPower is positive and the partner is more than 9472
                // ahead of the player. In pushPhase 2 the partner steps (speed + 2) << 8 for each
                // pending obstacle or hold tile, placeholders included, drawn left of its screen
                // x. Its posY is then kept at least player.posY - 6144.
                if(pushPower > 0)
                {
                    if(Sprite.pool[spriteSlots[1]].posX > PlayerLogic.player.posX + 8192 + 1280)
                        if(pushPhase == 0)
                            Sprite.pool[spriteSlots[1]].posX -= speed << 8;
                        else
                        if(pushPhase == 1 || pushPhase == 3)
                            Sprite.pool[spriteSlots[1]].posX -= speed * 2 << 8;
                        else
                        if(pushPhase == 2 || pushPhase == 3)
                        {
                            int l = 0;
                            for(int j1 = 0; j1 <= trackLength + trackStart; j1++)
                            {
                                if(tileStates[j1] == 0 && (tileTypes[j1] == 6 || tileTypes[j1] == 7 || tileTypes[j1] == 8 || tileTypes[j1] == 9 || tileTypes[j1] == 5 || tileTypes[j1] == 11 || tileTypes[j1] == 12 || tileTypes[j1] == 13 || tileTypes[j1] == 14 || tileTypes[j1] == 10) && tileX[j1] < Camera.toScreenX(Sprite.pool[spriteSlots[1]].posX))
                                {
                                    l = 1;
                                    Sprite.pool[spriteSlots[1]].posX -= speed + 2 << 8;
                                }
                            }

                            if(l == 1)
                            {
                                if(animState != 17)
                                {
                                    animState = 17;
                                    Sprite.setFrameForType(4, (byte)106);
                                }
                                if(Sprite.pool[spriteSlots[1]].velY >= 0)
                                    Sprite.pool[spriteSlots[1]].velY = 0;
                                if(Sprite.pool[spriteSlots[1]].posY < PlayerLogic.player.posY - 6144)
                                    Sprite.pool[spriteSlots[1]].posY = PlayerLogic.player.posY - 6144;
                            }
                        }
                    // Steps per tick: (speed * 4) << 8 in pushPhase 0, (speed * 2) << 8 in 1 and
                    // 3, and (speed + 2) << 8 in 2, since the shift binds last. At speed 1,
                    // pushPhase 2 uses 768, so 0x7d000 (512000) lasts 667 ticks.
                    if(pushPhase == 0)
                    {
                        pushPower -= speed * 4 << 8;
                        pushOffset += speed * 4 << 8;
                    } else
                    if(pushPhase == 1 || pushPhase == 3)
                    {
                        pushPower -= speed * 2 << 8;
                        pushOffset += speed * 2 << 8;
                    } else
                    if(pushPhase == 2)
                    {
                        pushPower -= speed + 2 << 8;
                        pushOffset += speed + 2 << 8;
                    }
                }
                // A spent pushPhase 2 is left as it is until checkAdvance turns it into 3. A spent
                // pushPhase 3 chains into a fresh slow approach, and any other spent move returns
                // the partner to state 5 with a cooldown of at least 5.
                if(pushPower <= 0 && pushPhase != 2)
                    if(pushPhase == 3)
                    {
                        pushPhase = 2;
                        pushPower = 0x7d000;
                        pushOffset = 0;
                    } else
                    {
                        pushOffset = 0;
                        if(animState == 16)
                        {
                            animState = 5;
                            Sprite.setFrameForType(0, (byte)106);
                        } else
                        if(animState == 17)
                        {
                            animState = 5;
                            Sprite.setFrameForType(5, (byte)106);
                        }
                        animState = 5;
                        pushPhase = 0;
                        if(cooldownTicks <= 0)
                            cooldownTicks = 5;
                    }
            }
            // Whatever the phase, the partner is kept at least 11264 ahead of the player while the
            // strip is not bouncing.
            if(Sprite.pool[spriteSlots[1]].posX < PlayerLogic.player.posX + 8192 + 3072 && bounceOffset == 0)
            {
                Sprite.pool[spriteSlots[1]].posX = PlayerLogic.player.posX + 8192 + 3072;
                return;
            }
            break;
        }
    }

    /**
     * Runs from onHit when a hit ends phase 2; only level 12 resets its dancers.
     */
    private static void resetCharacters()
    {
        switch(GameState.currentLevel)
        {
        case 1:
        case 4:
        case 8:
        default:
            break;

        case 12:
            Sprite.setFrameForType(1, (byte)110);
            Sprite.setFrameForType(1, (byte)111);
            Sprite.setFrameForType(1, (byte)112);
            Sprite.setFrameForType(1, (byte)113);
            Sprite.setFrameForType(1, (byte)114);
            Sprite.setFrameForType(0, (byte)115);
            animState = 6;
            break;
        }
    }

    /**
     * Removes every pooled sprite except the player. The index steps back after each removal, so
     * the entry now at that index is checked too.
     */
    private static void removeNonHeroes()
    {
        for(int i = 0; i < Sprite.count; i++)
            if(Sprite.pool[i] != PlayerLogic.player)
            {
                Sprite.remove(i);
                i--;
            }

    }

    /**
     * Draws one frame and also advances several per-frame counters: the bounce, the level 17 and
     * 20 cooldowns, level 8's bonusTicks, flyTicks, blinkPhase, flashTimer, the floating label and
     * frameCounter, so their speed follows the render rate. Drawing order runs from level map,
     * level 17 backdrop and sprites to per-level extras, HUD, footer, goal icons, tiles, marker,
     * flash, label, prompt, end screen and particles.
     */
    public static void render(Graphics g)
    {
        TileMap.drawLevel(g);
        // While jumping, the offset rises 11 per frame up to 95 or more; afterwards it falls by
        // about 20 per frame above 20, and by smaller steps near 0. Example from 11: 11 - 9 = 2,
        // then 2 - 7 is clamped to 0.
        if(jumping)
        {
            if(bounceOffset < 95)
                bounceOffset += 11;
        } else
        if(bounceOffset > 0)
        {
            if(bounceOffset > 20)
                bounceOffset -= 11;
            if(bounceOffset > 15)
                bounceOffset -= 10;
            else
            if(bounceOffset > 10)
                bounceOffset -= 9;
            else
            if(bounceOffset > 5)
                bounceOffset -= 8;
            else
                bounceOffset -= 7;
            if(bounceOffset < 0)
                bounceOffset = 0;
        }
        if(GameState.currentLevel == 17)
        {
            // The level 17 partner follows the bounce; bounceOffset is in pixels, so it is shifted
            // by 8 to match sprite positions.
            for(int i = 0; i < Sprite.count; i++)
                if(Sprite.pool[i].type == 109)
                    Sprite.pool[i].posY = PlayerLogic.player.posY + 5888 + (bounceOffset << 8);

            // The clip starts at the width of the left backdrop image, so the second image fills
            // only the area right of it.
            g.setClip(ImageLoader.getImageWidth(GameAssets.images[18]), 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            ImageLoader.drawImage(g, GameAssets.images[37], ImageLoader.getImageWidth(GameAssets.images[18]), 0, 20);
            if(flyTicks > 0)
            {
                if(flyTicks < 18)
                {
                    for(int j = 0; j < Sprite.count; j++)
                        if(Sprite.pool[j].type == 109)
                        {
                            g.setClip(Camera.toScreenX(Sprite.pool[j].posX + 256), Camera.toScreenY(Sprite.pool[j].posY - 4352) - bounceOffset, 8, 11);
                            ImageLoader.drawImage(g, GameAssets.images[20], Camera.toScreenX(Sprite.pool[j].posX + 256) - 94, Camera.toScreenY(Sprite.pool[j].posY - 4352) - bounceOffset, 20);
                        }

                }
                flyTicks--;
            }
        }
        Sprite.render(g);
        switch(GameState.currentLevel)
        {
        case 12:
        case 14:
        case 4:
        default:
            break;

        case 20:
            // The level 20 cooldown is counted down here, once per rendered frame.
            if(cooldownTicks > 0)
                cooldownTicks--;
            if(lives <= 1 && bannerX > -100)
            {
                bannerX--;
                g.setClip(bannerX, 32, 25, 16);
                // The banner alternates between two 25-pixel cells on even and odd x, giving a
                // two-frame animation as it moves.
                if(bannerX % 2 == 0)
                    ImageLoader.drawImage(g, GameAssets.images[38], bannerX - 41, 32, 20);
                else
                    ImageLoader.drawImage(g, GameAssets.images[38], bannerX - 25 - 41, 32, 20);
            }
            break;

        case 8:
            // After startSprint, bonusTicks climbs to 200, and slot 2 is looked up again every
            // frame.
            if(bonusTicks >= 1)
            {
                if(bonusTicks < 200)
                    bonusTicks++;
                assignSprite(102, 2);
            }
            // Draws the same sheet at x offsets 0, 30 and 60; introTicks 35 to 38 pick four clip
            // sizes, and any other value draws nothing.
            for(int k = 0; k < 70; k += 30)
            {
                if(introTicks == 35)
                {
                    g.setClip(LayoutConstants.rightSideX + 18 + k, MainCanvas.screenHeight - 15, 23, 15);
                    ImageLoader.drawImage(g, GameAssets.images[36], LayoutConstants.rightSideX + 18 + k - 90, MainCanvas.screenHeight - 15 - 34, 0);
                } else
                if(introTicks == 36)
                {
                    g.setClip(LayoutConstants.rightSideX + 11 + k, MainCanvas.screenHeight - 36, 38, 36);
                    ImageLoader.drawImage(g, GameAssets.images[36], LayoutConstants.rightSideX + 11 + k - 0, MainCanvas.screenHeight - 36, 0);
                } else
                if(introTicks == 37)
                {
                    g.setClip(LayoutConstants.rightSideX + k, MainCanvas.screenHeight - 49, 52, 49);
                    ImageLoader.drawImage(g, GameAssets.images[36], LayoutConstants.rightSideX + k - 38, MainCanvas.screenHeight - 49, 0);
                } else
                if(introTicks == 38)
                {
                    g.setClip(LayoutConstants.rightSideX + k, MainCanvas.screenHeight - 34, 60, 34);
                    ImageLoader.drawImage(g, GameAssets.images[36], LayoutConstants.rightSideX + k - 90, MainCanvas.screenHeight - 34, 0);
                }
            }

            break;

        case 17:
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            ImageLoader.drawImage(g, GameAssets.images[18], 0, 0, 20);
            if(cooldownTicks > 0)
                cooldownTicks--;
            assignSprite(109, 1);
            break;
        }
        GameState.drawHud(g);
        // The footer is drawn as a 90-pixel piece followed by 33-pixel pieces across the width,
        // all pushed down by bounceOffset.
        g.setClip(0, MainCanvas.screenHeight - 55 + bounceOffset, 90, 55);
        ImageLoader.drawImage(g, GameAssets.images[14], 0, (MainCanvas.screenHeight - 55 + bounceOffset) - 51, 20);
        for(int l = 90; l < MainCanvas.screenWidth; l += 33)
        {
            g.setClip(l, MainCanvas.screenHeight - 55 + bounceOffset, 33, 55);
            ImageLoader.drawImage(g, GameAssets.images[14], l - 57, (MainCanvas.screenHeight - 55 + bounceOffset) - 51, 20);
        }

        // One icon per goal, 16 pixels apart leftward from rightEdgeX: filled for goals still
        // left, empty for the rest.
        for(int i1 = 0; i1 < lifeTotal; i1++)
        {
            g.setClip(LayoutConstants.rightEdgeX - i1 * 16, LayoutConstants.thirdRowY, 15, 13);
            if(i1 < lives)
                ImageLoader.drawImage(g, GameAssets.images[14], LayoutConstants.rightEdgeX - i1 * 16 - 140, LayoutConstants.thirdRowY - 51, 20);
            else
                ImageLoader.drawImage(g, GameAssets.images[23], LayoutConstants.rightEdgeX - i1 * 16 - 52, LayoutConstants.thirdRowY - 13, 20);
        }

        // Walks the ring including the terminator index, and draws only tiles that are not hidden
        // and start within one cell past the right edge.
        for(int j1 = trackStart; j1 <= trackLength + trackStart; j1++)
        {
            if(tileX[j1] <= MainCanvas.screenWidth + 34 && tileStates[j1] != 3)
            {
                // Any drawn tile ends the jump, so with tiles on screen a jump usually adds only
                // 11 before decaying.
                jumping = false;
                int cellX = 0;
                int cellHeight = 51;
                int glyphWidth = 0;
                int glyphHeight = 0;
                int glyphX = -100;
                // Each tile type picks a sheet cell. The clip is the cell on screen, and the sheet
                // is drawn shifted left by the cell's x. Example: a hold tile uses cellX = 34,
                // drawn at tileX - 34.
                if(tileTypes[j1] == 3 || tileTypes[j1] == 14 || tileTypes[j1] == 9 || tileTypes[j1] == 18)
                {
                    glyphWidth = 12;
                    glyphHeight = 13;
                    glyphX = 90;
                }
                if(tileTypes[j1] == 0 || tileTypes[j1] == 11 || tileTypes[j1] == 6 || tileTypes[j1] == 15)
                {
                    glyphWidth = 13;
                    glyphHeight = 12;
                    glyphX = 102;
                }
                if(tileTypes[j1] == 1 || tileTypes[j1] == 12 || tileTypes[j1] == 7 || tileTypes[j1] == 16)
                {
                    glyphWidth = 12;
                    glyphHeight = 13;
                    glyphX = 115;
                }
                if(tileTypes[j1] == 2 || tileTypes[j1] == 13 || tileTypes[j1] == 8 || tileTypes[j1] == 17)
                {
                    glyphWidth = 13;
                    glyphHeight = 12;
                    glyphX = 127;
                }
                // These tests run in order, so a later match wins; hit and missed states then
                // replace the cell choice entirely.
                if(tileTypes[j1] == 0 || tileTypes[j1] == 1 || tileTypes[j1] == 2 || tileTypes[j1] == 3)
                    cellX = 0;
                if(tileTypes[j1] == 11 || tileTypes[j1] == 12 || tileTypes[j1] == 13 || tileTypes[j1] == 14)
                    cellX = 34;
                if(tileTypes[j1] == 6 || tileTypes[j1] == 7 || tileTypes[j1] == 8 || tileTypes[j1] == 9)
                    cellX = 68;
                if(tileTypes[j1] == 10)
                    cellX = 136;
                if(tileTypes[j1] == 5)
                    cellX = 170;
                // Special tiles use a cell three pixels taller.
                if(tileTypes[j1] == 15 || tileTypes[j1] == 16 || tileTypes[j1] == 17 || tileTypes[j1] == 18)
                {
                    cellX = 238;
                    cellHeight += 3;
                }
                // Empty and lead-in tiles draw nothing.
                if(tileTypes[j1] != -2 && tileTypes[j1] != 4)
                {
                    if(tileStates[j1] == 1 || tileStates[j1] == 2)
                    {
                        if(tileStates[j1] == 1)
                        {
                            cellX = 102;
                            cellHeight = 51;
                        } else
                        if(tileStates[j1] == 2)
                        {
                            cellX = 204;
                            cellHeight = 51;
                        }
                        if(tileStates[j1] == 2)
                        {
                            g.setClip(tileX[j1] - scrollOffset + 1, LayoutConstants.footerY + 1, 34, cellHeight);
                            ImageLoader.drawImage(g, GameAssets.images[14], (tileX[j1] - scrollOffset + 1) - cellX, LayoutConstants.footerY + 1, 20);
                        }
                        // A hit cell shows only while the floating label is within 13 pixels above
                        // footerY and the tile is at x 30 or more, so it appears for a few frames
                        // after the latest hit or miss.
                        if(tileStates[j1] == 1 && tileX[j1] >= 30 && overlayY >= (LayoutConstants.footerY - 12) - 1 && overlayY >= (LayoutConstants.footerY - 12) - 1 - 8)
                        {
                            g.setClip(tileX[j1] - scrollOffset + 1, LayoutConstants.footerY + 1, 34, cellHeight);
                            ImageLoader.drawImage(g, GameAssets.images[14], tileX[j1] - scrollOffset + 1 - cellX, LayoutConstants.footerY + 1, 20);
                        }
                    } else
                    {
                        // Pending tiles also draw the small direction glyph below the tile, from
                        // the cell chosen by glyphWidth, glyphHeight and glyphX.
                        g.setClip(tileX[j1] - scrollOffset + 1, LayoutConstants.footerY + 1, 34, cellHeight);
                        ImageLoader.drawImage(g, GameAssets.images[14], (tileX[j1] - scrollOffset + 1) - cellX, LayoutConstants.footerY + 1, 20);
                        g.setClip(tileX[j1] - scrollOffset + 1 + 6, LayoutConstants.footerY + 1 + 34, glyphWidth, glyphHeight);
                        ImageLoader.drawImage(g, GameAssets.images[14], (tileX[j1] - scrollOffset + 1 + 6) - glyphX, (LayoutConstants.footerY + 1 + 34) - 51, 20);
                    }
                }
            }
        }

        // advanceTrack resets blinkPhase to 0 each beat, and this increments it before use. So the
        // first frame after a beat shows cell 1, the next cell 2, and cell 3 stays until the next
        // beat.
        g.setClip(30, LayoutConstants.bottomMarginY + bounceOffset, 25, 40);
        if(++blinkPhase > 3)
            blinkPhase = 3;
        if(blinkPhase == 1)
            ImageLoader.drawImage(g, GameAssets.images[14], -110, (LayoutConstants.bottomMarginY + bounceOffset) - 64, 20);
        if(blinkPhase == 2)
            ImageLoader.drawImage(g, GameAssets.images[14], -85, (LayoutConstants.bottomMarginY + bounceOffset) - 64, 20);
        if(blinkPhase == 3)
            ImageLoader.drawImage(g, GameAssets.images[14], -60, (LayoutConstants.bottomMarginY + bounceOffset) - 64, 20);
        // flashTimer runs 5 down to 1 after a hit, so the flash widths go 8, 16, 21, 16, 8 on each
        // side of the marker.
        switch(flashTimer)
        {
        case 1:
        case 5:
            g.setClip(25, LayoutConstants.bottomMarginY + bounceOffset, 8, 40);
            ImageLoader.drawImage(g, GameAssets.images[14], -248, (LayoutConstants.bottomMarginY + bounceOffset) - 0, 0);
            g.setClip(52, LayoutConstants.bottomMarginY + bounceOffset, 8, 40);
            ImageLoader.drawImage(g, GameAssets.images[14], -229, (LayoutConstants.bottomMarginY + bounceOffset) - 0, 0);
            break;

        case 2:
        case 4:
            g.setClip(17, LayoutConstants.bottomMarginY + bounceOffset, 16, 40);
            ImageLoader.drawImage(g, GameAssets.images[14], -260, (LayoutConstants.bottomMarginY + bounceOffset) - 54, 0);
            g.setClip(52, LayoutConstants.bottomMarginY + bounceOffset, 16, 40);
            ImageLoader.drawImage(g, GameAssets.images[14], -241, (LayoutConstants.bottomMarginY + bounceOffset) - 54, 0);
            break;

        case 3:
            g.setClip(12, LayoutConstants.bottomMarginY + bounceOffset, 21, 40);
            ImageLoader.drawImage(g, GameAssets.images[14], -223, (LayoutConstants.bottomMarginY + bounceOffset) - 54, 0);
            g.setClip(52, LayoutConstants.bottomMarginY + bounceOffset, 21, 40);
            ImageLoader.drawImage(g, GameAssets.images[14], -204, (LayoutConstants.bottomMarginY + bounceOffset) - 54, 0);
            break;
        }
        if(flashTimer > 0)
            flashTimer--;
        // The label rises one pixel per frame and is parked off screen at -100 once it is eight
        // pixels up.
        overlayY--;
        if(overlayY <= LayoutConstants.footerY - 8)
            overlayY = -100;
        // The hit label carries the combo number. Language 0 uses one sheet cell, and other
        // languages use another.
        if(overlayKind == overlayStartKind)
        {
            if(Menu.language == 0)
            {
                g.setClip(overlayX, overlayY, 27, 16);
                ImageLoader.drawImage(g, GameAssets.images[14], overlayX - 165, overlayY - 74, 20);
                g.setClip(overlayX + 27, overlayY + 3, 9, 10);
                ImageLoader.drawImage(g, GameAssets.images[14], overlayX + 27 - 224, (overlayY + 3) - 74, 20);
                GameEngine.drawText(String.valueOf(beatsSinceHit), 9 + (overlayX + 27), overlayY, 1, 22, g);
            } else
            {
                g.setClip(overlayX, overlayY, 19, 17);
                ImageLoader.drawImage(g, GameAssets.images[14], overlayX - 215, overlayY - 89, 20);
                g.setClip(overlayX + 19, overlayY + 3, 9, 10);
                ImageLoader.drawImage(g, GameAssets.images[14], overlayX + 19 - 224, (overlayY + 3) - 74, 20);
                GameEngine.drawText(String.valueOf(beatsSinceHit), 9 + (overlayX + 19), overlayY, 1, 22, g);
            }
        }
        if(overlayKind == overlayEndKind)
            if(Menu.language == 0)
            {
                g.setClip(overlayX - 5, overlayY, 32, 14);
                ImageLoader.drawImage(g, GameAssets.images[14], (overlayX - 5) - 192, overlayY - 74, 20);
            } else
            {
                g.setClip(overlayX - 5, overlayY, 14, 15);
                ImageLoader.drawImage(g, GameAssets.images[14], (overlayX - 5) - 200, overlayY - 90, 20);
            }
        frameCounter++;
        // frameCounter cycles 0 to 9.
        if(frameCounter == 10)
            frameCounter = 0;
        // The prompt blinks: frames with frameCounter 2, 5 and 8 give remainder 2 and are skipped.
        // On level 1 it shows only during a cooldown or after the last goal.
        if((GameState.currentLevel != 1 || GameState.currentLevel == 1 && (cooldownTicks > 0 || lives == 0)) && (phase == 3 || phase == 14 || phase == 29) && frameCounter % 3 <= 1)
            if(Menu.language == 0)
            {
                g.setClip(MainCanvas.screenWidth / 2 - 35, 60, 70, 23);
                ImageLoader.drawImage(g, GameAssets.images[14], (MainCanvas.screenWidth / 2 - 35) - 165, 9, 20);
            } else
            {
                // Centres the text assuming eight pixels per character: a 10-character string
                // starts 40 pixels left of halfWidth.
                GameEngine.drawText(GameAssets.localeStrings[260], MainCanvas.halfWidth - (GameAssets.localeStrings[260].length() / 2) * 8, 60, 0, 21, g);
            }
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        // The end screen appears once play has stopped, either on game over or after the last goal
        // once 30 update ticks have passed.
        if(!active && (GameState.getLives() == 0 || lives == 0 && introTicks >= 30))
        {
            if(GameState.getLives() == 0)
            {
                g.setColor(0, 0, 0);
                g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                GameState.drawMenuLabels(g);
                Sprite.render(g);
            }
            if(lives == 0)
            {
                GameState.drawButtonThree(g);
                Menu.paintSoundIcon(g);
            }
        }
        ParticleEffects.renderParticles(g);
    }

    /**
     * Handles a correct key on a non-hidden cursor tile. It marks the tile hit, starts the flash
     * and hit label, steps the dance phase, and updates combo and score. It may also write new
     * obstacle or hold runs. Finally it either counts a hold hit toward a completed run or runs
     * the partner reaction for other tiles.
     */
    private static void onHit()
    {
        stepCount++;
        flashTimer = 5;
        tileStates[cursorIndex] = 1;
        overlayKind = overlayStartKind;
        overlayX = 30;
        overlayY = LayoutConstants.footerY;
        eventCounter++;
        // Each hit steps the dance phase round 1, 8, 9, 10, 11, 12, 13 and back to 1. No step is
        // taken while the level 14 exchange (animState 25 or 26) or a level 12 walk (fadingOut) is
        // in progress, and phases 18, 27 and 28 are left alone.
        if(phase != 18 && phase != 27 && phase != 28)
            switch(phase)
            {
            case 18:
            case 27:
            case 28:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            default:
                break;

            case 1:
                if(animState != 25 && animState != 26 && !fadingOut)
                {
                    phase = 8;
                    PlayerLogic.setActionFrame(0);
                }
                break;

            case 8:
                if(animState != 25 && animState != 26 && !fadingOut)
                    phase = 9;
                break;

            case 9:
                if(animState != 25 && animState != 26 && !fadingOut)
                {
                    phase = 10;
                    PlayerLogic.setActionFrame(10);
                }
                break;

            case 10:
                if(animState != 25 && animState != 26 && !fadingOut)
                {
                    phase = 11;
                    break;
                }
                break;

            case 11:
                if(animState != 25 && animState != 26 && !fadingOut)
                {
                    phase = 12;
                    PlayerLogic.setActionFrame(0);
                }
                break;

            case 12:
                if(animState != 25 && animState != 26 && !fadingOut)
                {
                    phase = 13;
                    PlayerLogic.setActionFrame(10);
                }
                break;

            case 13:
                if(animState != 25 && animState != 26 && !fadingOut)
                {
                    phase = 1;
                    PlayerLogic.setActionFrame(0);
                }
                break;

            case 14:
                break;

            case 19:
                phase = 1;
                PlayerLogic.setActionFrame(0);
                break;

            case 3:
            case 20:
            case 29:
                if(animState != 25 && animState != 26 && !fadingOut)
                {
                    phase = 1;
                    PlayerLogic.setActionFrame(0);
                }
                break;

            case 2:
                phase = 1;
                PlayerLogic.setActionFrame(3);
                resetCharacters();
                break;
            }
        // A special tile adds 10 to the combo and to missCount. missCount grows only while no
        // type-10 tile is left on the track, so counting pauses while a hold run is waiting.
        if(tileTypes[cursorIndex] == 15 || tileTypes[cursorIndex] == 16 || tileTypes[cursorIndex] == 17 || tileTypes[cursorIndex] == 18)
        {
            beatsSinceHit += 10;
            boolean noHoldPlaceholder = true;
            for(int i = trackStart; i <= trackLength + trackStart; i++)
                if(tileTypes[i] == 10)
                {
                    noHoldPlaceholder = false;
                    i = trackLength + trackStart;
                }

            if(noHoldPlaceholder)
                missCount += 10;
        } else
        {
            beatsSinceHit++;
            boolean noHoldPlaceholder = true;
            for(int j = trackStart; j <= trackLength + trackStart; j++)
                if(tileTypes[j] == 10)
                {
                    noHoldPlaceholder = false;
                    j = trackLength + trackStart;
                }

            if(noHoldPlaceholder)
                missCount++;
        }
        // Example: combo 23 gives multiplier 3, so a plain tile scores 30 and a hold tile 300.
        // Below 10 the multiplier keeps its value, which onMiss resets to 1.
        if(beatsSinceHit >= 30)
            multiplier = 4;
        else
        if(beatsSinceHit >= 20)
            multiplier = 3;
        else
        if(beatsSinceHit >= 10)
            multiplier = 2;
        if(tileTypes[cursorIndex] == 0 || tileTypes[cursorIndex] == 1 || tileTypes[cursorIndex] == 2 || tileTypes[cursorIndex] == 3)
            GameState.addScore(10 * multiplier);
        if(tileTypes[cursorIndex] == 15 || tileTypes[cursorIndex] == 16 || tileTypes[cursorIndex] == 17 || tileTypes[cursorIndex] == 18)
            GameState.addScore(50 * multiplier);
        if(tileTypes[cursorIndex] == 11 || tileTypes[cursorIndex] == 12 || tileTypes[cursorIndex] == 13 || tileTypes[cursorIndex] == 14)
            GameState.addScore(100 * multiplier);
        if(tileTypes[cursorIndex] == 6 || tileTypes[cursorIndex] == 7 || tileTypes[cursorIndex] == 8 || tileTypes[cursorIndex] == 9)
            GameState.addScore(1 * multiplier);
        // Levels 12 and 17 write a new run once hits and misses together reach levelInterval +
        // hitThreshold. Level 12 gets an obstacle run, level 17 a hold run.
        if(hitCount + missCount >= levelInterval + hitThreshold && (GameState.currentLevel == 12 || GameState.currentLevel == 17))
        {
            if(GameState.currentLevel == 12)
            {
                hitCount = 0;
                missCount = 0;
                placeObstacles();
            }
            if(GameState.currentLevel == 17)
            {
                missCount = 0;
                hitCount = 0;
                scrambleTiles();
            }
        }
        // eventCounter first passes both tests at 40, since 10, 20 and 30 are not above 35, and is
        // then reset. So a hold run is written every 40 hits.
        if(eventCounter % 10 == 0 && eventCounter > 35)
        {
            eventCounter = 0;
            scrambleTiles();
        }
        // Level 8 also writes an obstacle run when missCount equals half of hitThreshold, rounded
        // down: hitThreshold 9 gives 4.
        if(GameState.currentLevel == 8 && missCount == hitThreshold / 2)
            placeObstacles();
        // Outside level 12, reaching hitThreshold writes a hold or an obstacle run, chosen by the
        // player's x against halfWidth.
        if(missCount >= hitThreshold && GameState.currentLevel != 12)
        {
            missCount = 0;
            if(PlayerLogic.player.posX > MainCanvas.halfWidth)
                scrambleTiles();
            else
                placeObstacles();
        }
        // Hold hits in a row count up to noteLength, the length scrambleTiles gives each hold run;
        // the hit that completes one uses up a goal.
        if(tileTypes[cursorIndex] == 11 || tileTypes[cursorIndex] == 12 || tileTypes[cursorIndex] == 13 || tileTypes[cursorIndex] == 14)
        {
            holdTicks++;
            if(holdTicks == noteLength)
            {
                lives--;
                jumping = true;
                if(lives == 0)
                {
                    GameState.addScore(1000);
                    if(GameState.timeLeft == 0)
                        GameState.formatTime(System.currentTimeMillis() - GameState.startTime, true);
                }
                updateStage();
                // On level 1 the 50-tick cooldown runs down once per update tick, and the last
                // goal moves the tutorial to step 5, which lets update show the end screen.
                if(GameState.currentLevel == 1)
                {
                    cooldownTicks = 50;
                    if(lives == 0)
                        stageIndex = 5;
                }
                boolean hidObstacle = false;
                boolean hidHold = false;
                // Clears the board ahead. Tiles within three screen widths are hidden. Between
                // three and six widths, obstacle or hold tiles are hidden only after one of their
                // kind was hidden, so a run that starts inside the first range is hidden to its
                // end. Across the whole track, obstacle and hold tiles become plain tiles of the
                // same direction. Example with a 176-pixel screen: the ranges end at 528 and 1056.
                for(int i2 = trackStart; i2 <= trackLength + trackStart; i2++)
                {
                    if(tileX[i2] <= MainCanvas.screenWidth * 3 || tileX[i2] <= MainCanvas.screenWidth * 6 && (hidObstacle && (tileTypes[i2] == 6 || tileTypes[i2] == 7 || tileTypes[i2] == 8 || tileTypes[i2] == 9 || tileTypes[i2] == 5) || hidHold && (tileTypes[i2] == 11 || tileTypes[i2] == 12 || tileTypes[i2] == 13 || tileTypes[i2] == 14 || tileTypes[i2] == 10)))
                    {
                        if(tileTypes[i2] == 6 || tileTypes[i2] == 7 || tileTypes[i2] == 8 || tileTypes[i2] == 9 || tileTypes[i2] == 5)
                            hidObstacle = true;
                        if(tileTypes[i2] == 11 || tileTypes[i2] == 12 || tileTypes[i2] == 13 || tileTypes[i2] == 14 || tileTypes[i2] == 10)
                            hidHold = true;
                        tileStates[i2] = 3;
                    }
                    if(tileTypes[i2] == 6 || tileTypes[i2] == 7 || tileTypes[i2] == 8 || tileTypes[i2] == 9)
                        tileTypes[i2] -= 6;
                    if(tileTypes[i2] == 11 || tileTypes[i2] == 12 || tileTypes[i2] == 13 || tileTypes[i2] == 14)
                        tileTypes[i2] -= 11;
                }

                // Placeholders within half a screen are resolved at once by adding 1 to 4, so 5
                // becomes an obstacle tile 6 to 9 and 10 a hold tile 11 to 14. advanceTrack does
                // the same later for those within three quarters of the width.
                for(int j2 = 0; j2 <= trackLength + trackStart; j2++)
                    if(tileX[j2] <= MainCanvas.screenWidth / 2 && tileStates[j2] == 0 && (tileTypes[j2] == 5 || tileTypes[j2] == 10))
                        tileTypes[j2] += 1 + Math.abs(GameEngine.random.nextInt() % 4);

                holdTicks = 0;
            }
        } else
        {
            // Any non-hold hit breaks a hold sequence.
            holdTicks = 0;
            if(tileTypes[cursorIndex] == 6 || tileTypes[cursorIndex] == 7 || tileTypes[cursorIndex] == 8 || tileTypes[cursorIndex] == 9)
            {
                comboCount++;
                checkStepEnd();
            } else
            {
                checkCooldown();
            }
        }
    }

    /**
     * Writes a run of noteLength hold placeholders (type 10) at the first free stretch found from
     * seven tiles ahead of the cursor, wrapping round the ring. The search ends only once such a
     * stretch is found.
     */
    private static void scrambleTiles()
    {
        enterSlowMode();
        missCount = 0;
        // Indices past the terminator wrap to trackStart plus the overflow. With trackStart 2 and
        // trackLength 40 the terminator is at 42, so 45 becomes 5 and 43 becomes 3.
        int scan = cursorIndex + 7;
        if(scan > trackLength + trackStart)
            scan = trackStart + (scan - (trackLength + trackStart));
        int runPos = 0;
        boolean found = false;
        // runLength counts consecutive usable tiles, and runPos holds the start of the current run,
        // with 0 meaning no run yet. The terminator, special tiles and existing placeholders break
        // a run.
        int runLength = 0;
        // look for a free run of noteLength tiles ahead of the cursor
        while(!found) 
            if(tileTypes[scan] == -1 || tileTypes[scan] == 15 || tileTypes[scan] == 16 || tileTypes[scan] == 17 || tileTypes[scan] == 18 || tileTypes[scan] == 10 || tileTypes[scan] == 5)
            {
                // A blocking tile throws away the partial run, and the search restarts after it.
                runPos = 0;
                runLength = 0;
                scan++;
                if(scan > trackLength + trackStart)
                    scan = trackStart + (scan - (trackLength + trackStart));
            } else
            {
                if(runPos == 0)
                    runPos = scan;
                runLength++;
                scan++;
                if(scan > trackLength + trackStart)
                    scan = trackStart + (scan - (trackLength + trackStart));
                // When the run is long enough, the search stops; runPos still holds its first
                // index.
                if(runLength == noteLength)
                {
                    found = true;
                    scan -= noteLength;
                }
            }
        // The write wraps the same way as the search, so a run can continue from the ring's end
        // back to its start.
        for(int l = 0; l < noteLength; l++)
        {
            tileTypes[runPos] = 10;
            runPos++;
            if(runPos > trackLength + trackStart)
                runPos = trackStart + (runPos - (trackLength + trackStart));
        }

    }

    /**
     * Handles a wrong key, a correct key on a hidden tile, or a beat that passed without a key,
     * the last reported by advanceTrack. It marks the tile, shows the miss label and resets the
     * combo and multiplier. Obstacle misses cost a GameState life and return early; other misses
     * set the reaction phase and run checkAdvance.
     */
    private static void onMiss()
    {
        // A hidden tile stays hidden rather than showing as missed.
        if(tileStates[cursorIndex] != 3)
            tileStates[cursorIndex] = 2;
        hitCount++;
        overlayKind = overlayEndKind;
        overlayX = tileX[cursorIndex] - scrollOffset;
        overlayY = LayoutConstants.footerY;
        beatsSinceHit = 0;
        multiplier = 1;
        holdTicks = 0;
        // Outside level 12, every levelInterval-th miss writes an obstacle run: with levelInterval
        // 4, misses 4, 8 and 12 do. Level 12 instead waits for hitCount + missCount to reach
        // levelInterval + hitThreshold, the same test onHit uses.
        if(hitCount % levelInterval == 0 && GameState.currentLevel != 12 || hitCount + missCount >= levelInterval + hitThreshold && GameState.currentLevel == 12)
            placeObstacles();
        // An obstacle miss costs a GameState life, starts the bounce and clears the board ahead
        // the same way a completed hold run does in onHit.
        if(tileTypes[cursorIndex] == 6 || tileTypes[cursorIndex] == 7 || tileTypes[cursorIndex] == 8 || tileTypes[cursorIndex] == 9)
        {
            GameState.addLife(-1);
            playStageSound();
            GameEngine.updateMusic();
            jumping = true;
            phase = 2;
            PlayerLogic.setActionFrame(2);
            boolean hidObstacle = false;
            boolean hidHold = false;
            for(int k = trackStart; k <= trackLength + trackStart; k++)
            {
                if(tileX[k] <= MainCanvas.screenWidth * 3 || tileX[k] <= MainCanvas.screenWidth * 6 && (hidObstacle && (tileTypes[k] == 6 || tileTypes[k] == 7 || tileTypes[k] == 8 || tileTypes[k] == 9 || tileTypes[k] == 5) || hidHold && (tileTypes[k] == 11 || tileTypes[k] == 12 || tileTypes[k] == 13 || tileTypes[k] == 14 || tileTypes[k] == 10)))
                {
                    if(tileTypes[k] == 6 || tileTypes[k] == 7 || tileTypes[k] == 8 || tileTypes[k] == 9 || tileTypes[k] == 5)
                        hidObstacle = true;
                    if(tileTypes[k] == 11 || tileTypes[k] == 12 || tileTypes[k] == 13 || tileTypes[k] == 14 || tileTypes[k] == 10)
                        hidHold = true;
                    tileStates[k] = 3;
                }
                if(tileTypes[k] == 6 || tileTypes[k] == 7 || tileTypes[k] == 8 || tileTypes[k] == 9)
                    tileTypes[k] -= 6;
                if(tileTypes[k] == 11 || tileTypes[k] == 12 || tileTypes[k] == 13 || tileTypes[k] == 14)
                    tileTypes[k] -= 11;
            }

            return;
        } else
        if(GameState.currentLevel == 12 && (tileTypes[cursorIndex] == 11 || tileTypes[cursorIndex] == 12 || tileTypes[cursorIndex] == 13 || tileTypes[cursorIndex] == 14))
        {
            // On level 12 a missed hold tile also drops the player into phase 2 and changes every
            // dancer's frame.
            phase = 2;
            PlayerLogic.setActionFrame(2);
            Sprite.setFrameForType(5, (byte)110);
            Sprite.setFrameForType(5, (byte)111);
            Sprite.setFrameForType(5, (byte)112);
            Sprite.setFrameForType(5, (byte)113);
            Sprite.setFrameForType(5, (byte)114);
            Sprite.setFrameForType(5, (byte)115);
            animState = 6;
        }
        // The default reaction is phase 19, which the next hit ends.
        if(phase != 2 && phase != 27 && phase != 28 && animState != 25 && animState != 26)
        {
            phase = 19;
            PlayerLogic.setActionFrame(5);
        }
        checkAdvance();
    }

    /**
     * Uses the same wrapping search as scrambleTiles, but for bonusLength tiles, and writes
     * obstacle placeholders (type 5) that advanceTrack later resolves into obstacle tiles 6 to 9.
     * comboCount restarts so level 12 can count hits on this run.
     */
    private static void placeObstacles()
    {
        comboCount = 0;
        startHoldSequence();
        int scan = cursorIndex + 7;
        if(scan > trackLength + trackStart)
            scan = trackStart + (scan - (trackLength + trackStart));
        int runPos = 0;
        boolean found = false;
        int runLength = 0;
        // look for a free run of bonusLength tiles ahead of the cursor
        while(!found) 
            if(tileTypes[scan] == -1 || tileTypes[scan] == 15 || tileTypes[scan] == 16 || tileTypes[scan] == 17 || tileTypes[scan] == 18 || tileTypes[scan] == 10 || tileTypes[scan] == 5)
            {
                runPos = 0;
                scan++;
                runLength = 0;
                if(scan > trackLength + trackStart)
                    scan = trackStart + (scan - (trackLength + trackStart));
            } else
            {
                if(runPos == 0)
                    runPos = scan;
                runLength++;
                scan++;
                if(scan > trackLength + trackStart)
                    scan = trackStart + (scan - (trackLength + trackStart));
                if(runLength == bonusLength)
                {
                    found = true;
                    scan -= bonusLength;
                }
            }
        for(int l = 0; l < bonusLength; l++)
        {
            tileTypes[runPos] = 5;
            runPos++;
            if(runPos > trackLength + trackStart)
                runPos = trackStart + (runPos - (trackLength + trackStart));
            if(l == bonusLength - 1)
            {
                // runPos is already one past the run here. The tile right after the run stays, and
                // the three after that are hidden. These three indices are not wrapped.
                tileStates[runPos + 1] = 3;
                tileStates[runPos + 2] = 3;
                tileStates[runPos + 3] = 3;
            }
        }

    }

    public static void update()
    {
        ParticleEffects.updateParticles();
        // While goals remain, the camera follows the anchor: screens under 208 pixels high snap
        // 6400 below it, and taller screens ease toward it.
        if(lives > 0)
            if(MainCanvas.screenHeight < 208)
                Camera.snapTo(cameraLimitX, cameraLimitY + 6400);
            else
                Camera.setTarget(cameraLimitX, cameraLimitY);
        TileMap.updateParallax();
        if(lives > 0)
            Camera.moveTowardTarget();
        Sprite.updateAll();
        // On the single tick where introTicks is 20, each type-1 sprite shakes by one step based
        // on its timer; those whose timer is at or below 0 switch to mode 6 with frame 4.
        if(GameState.currentLevel == 8 && introTicks == 20)
        {
            for(int i = 0; i < Sprite.pool.length; i++)
                if(Sprite.pool[i].type == 1)
                {
                    Sprite.pool[i].posX += ((Sprite.pool[i].timer & 1) != 0 ? -1 : 1) << 8;
                    Sprite.pool[i].posY += (Sprite.pool[i].timer % 4 != 0 ? 1 : -1) << 8;
                    if(Sprite.pool[i].timer <= 0)
                    {
                        Sprite.pool[i].flags = 18;
                        Sprite.pool[i].mode = 6;
                        Sprite.setAnimFrame(Sprite.pool[i], 4);
                    }
                }

        }
        // Level 1 counts its cooldown here once per tick, with no floor, so it goes negative.
        if(GameState.currentLevel == 1)
            cooldownTicks--;
        int key = MainCanvas.pendingKey;
        if(!loadingFlag)
        {
            // Keys are judged before actors move and before advanceTrack, so a key pressed on a
            // beat tick still counts for the old tile. Once the cursor tile is marked missed,
            // further keys on that beat are skipped.
            if(active && (tileStates[cursorIndex] == 0 || tileStates[cursorIndex] != 2))
            {
                if(timeoutTicks > 0)
                    timeoutTicks--;
                if(timeoutTicks == 0)
                {
                    timeoutTicks = -1;
                    if(phase == 4)
                        phase = 1;
                }
                if(bounceOffset == 0)
                    handleKeyInput();
            }
            updateActors();
            // Keeps missCount from staying negative.
            if(missCount < 0)
                missCount = 1;
            if(active)
                advanceTrack();
        } else
        if(key == Canvas.KEY_NUM5 || key == -1001)
        {
            // Keypad 5 or soft key -1001 closes the tutorial message and resumes the beat clock
            // without catch-up beats.
            loadingFlag = false;
            resume();
        }
        // On level 1 the end screen waits for the last tutorial step or a game over; other levels
        // show it whenever play stops.
        if(!active && (GameState.currentLevel == 1 && (stageIndex >= 5 || GameState.getLives() == 0) || GameState.currentLevel != 1))
        {
            introTicks++;
            // After 30 ticks, keypad 5 or soft keys -1001 and -1002 continue. On game over, -1002
            // returns to menu state 5, and any other confirm reloads the level map and shifts
            // every sprite left by a per-level amount.
            if(introTicks > 30 && (key == Canvas.KEY_NUM5 || key == -1001 || key == -1002))
            {
                if(GameState.getLives() == 0)
                    if(MainCanvas.pendingKey == -1002)
                    {
                        Menu.cursor = 0;
                        GameState.resetRound();
                        GameEngine.changeState((byte)5, true);
                        Menu.active = false;
                        GameEngine.transitioning = false;
                    } else
                    {
                        GameEngine.pauseTicks = 3;
                        PlayerLogic.setActionFrame(0);
                        TileMap.loadNamedLevel(String.valueOf(GameState.currentLevel));
                        for(int k = 0; k < Sprite.count; k++)
                        {
                            if(GameState.currentLevel == 1)
                                Sprite.pool[k].posX -= 15104;
                            if(GameState.currentLevel == 12)
                                Sprite.pool[k].posX -= 32768;
                        }

                        if(GameState.currentLevel == 12)
                        {
                            Camera.posX -= 2560;
                            Camera.moveTowardTarget();
                        }
                    }
                // After the last goal, a confirm other than -1002 moves to state 4 with the record
                // flag set.
                if(lives == 0 && MainCanvas.pendingKey != -1002)
                {
                    GameEngine.changeState((byte)4, true);
                    GameState.newRecord = true;
                    if(MainCanvas.screenHeight < 208)
                        Camera.snapTo(cameraLimitX, cameraLimitY);
                }
                MainCanvas.sendFireKey();
            }
        }
    }

    /**
     * Processes at most one beat per call. Because lastBeatTime moves by exactly beatInterval, a
     * delay longer than one beat is caught up over several calls.
     */
    private static void advanceTrack()
    {
        long deadline = lastBeatTime + beatInterval;
        long now = System.currentTimeMillis();
        if(deadline <= now)
        {
            updateTrack();
            lastBeatTime = deadline;
            // The tile two behind the cursor moves to the far end of the ring; for the first two
            // cursor positions this index falls back to the terminator. With trackLength 40 it
            // moves 1360 pixels, exactly the 40 cells of the ring.
            int recycled = cursorIndex - 2;
            if(recycled < trackStart)
                recycled = trackLength + trackStart;
            if(recycled >= trackStart)
                tileX[recycled] += 34 * trackLength;
            // A reused tile starts its next pass pending, and obstacle and hold tiles turn back
            // into plain tiles of the same direction.
            tileStates[recycled] = 0;
            if(tileTypes[recycled] == 6 || tileTypes[recycled] == 7 || tileTypes[recycled] == 8 || tileTypes[recycled] == 9)
                tileTypes[recycled] -= 6;
            if(tileTypes[recycled] == 11 || tileTypes[recycled] == 12 || tileTypes[recycled] == 13 || tileTypes[recycled] == 14)
                tileTypes[recycled] -= 11;
            // The cursor tile is judged before the cursor moves: a tile still pending that is
            // neither empty nor lead-in counts as missed.
            if(tileStates[cursorIndex] == 0 && tileTypes[cursorIndex] != -2 && tileTypes[cursorIndex] != 4)
                onMiss();
            // Two empty or lead-in beats in a row put the player into idle phase 20, unless a
            // reaction or walk phase is running.
            if((tileTypes[cursorIndex] == 4 || tileTypes[cursorIndex] == -2) && phase != 20 && phase != 2 && phase != 3 && phase != 14 && phase != 18 && wasHolding && phase != 27 && phase != 28 && phase != 29)
            {
                phase = 20;
                PlayerLogic.setActionFrame(6);
            }
            wasHolding = tileTypes[cursorIndex] == 4 || tileTypes[cursorIndex] == -2;
            for(int k = 0; k <= trackLength + trackStart; k++)
                tileX[k] -= 34;

            // Landing on the terminator sends the cursor back to trackStart.
            cursorIndex++;
            if(tileTypes[cursorIndex] == -1)
                cursorIndex = trackStart;
            // An obstacle tile reaching the cursor starts the player's and partner's preparation.
            if(tileTypes[cursorIndex] == 6 || tileTypes[cursorIndex] == 7 || tileTypes[cursorIndex] == 8 || tileTypes[cursorIndex] == 9)
            {
                if(phase != 2)
                    setNextState();
                setWalkAnim();
            }
            blinkPhase = 0;
        }
        // Sub-beat scroll in pixels, 0 to 34, which the next beat's 34-pixel shift absorbs. With
        // beatInterval 500, scrollDivisor is 14, so 250 ms before the deadline gives 34 - 250/14 =
        // 17. On a beat frame the deadline is the old one, so the value is the lateness in pixels.
        scrollOffset = (int)((deadline <= now ? 0L : 34L) - (deadline - now) / scrollDivisor);
        // Placeholders within three quarters of the screen are resolved by adding 1 to 4. On a
        // 176-pixel screen the limit is 176 / 4 * 3 = 132, with the division first.
        for(int j = 0; j <= trackLength + trackStart; j++)
            if(tileX[j] <= MainCanvas.screenWidth / 4 * 3 && tileStates[j] == 0 && (tileTypes[j] == 5 || tileTypes[j] == 10))
                tileTypes[j] += 1 + Math.abs(GameEngine.random.nextInt() % 4);

    }

    private static void handleKeyInput()
    {
        // Each direction key gives exactly one onHit or onMiss for the cursor tile; other keys are
        // not judged here.
        int key = MainCanvas.pendingKey;
        // Keypad 4, 2, 6 and 8 match tiles 0, 1, 2 and 3 in every variant: plain, obstacle, hold
        // and special.
        if(key == Canvas.KEY_NUM4)
            if(tileTypes[cursorIndex] == 0 || tileTypes[cursorIndex] == 6 || tileTypes[cursorIndex] == 11 || tileTypes[cursorIndex] == 15)
            {
                // A correct key on a hidden tile still counts as a miss.
                if(tileStates[cursorIndex] == 3)
                    onMiss();
                else
                    onHit();
            } else
            {
                onMiss();
            }
        if(key == Canvas.KEY_NUM2)
            if(tileTypes[cursorIndex] == 1 || tileTypes[cursorIndex] == 7 || tileTypes[cursorIndex] == 12 || tileTypes[cursorIndex] == 16)
            {
                if(tileStates[cursorIndex] == 3)
                    onMiss();
                else
                    onHit();
            } else
            {
                onMiss();
            }
        if(key == Canvas.KEY_NUM6)
            if(tileTypes[cursorIndex] == 2 || tileTypes[cursorIndex] == 8 || tileTypes[cursorIndex] == 13 || tileTypes[cursorIndex] == 17)
            {
                if(tileStates[cursorIndex] == 3)
                    onMiss();
                else
                    onHit();
            } else
            {
                onMiss();
            }
        if(key == Canvas.KEY_NUM8)
            if(tileTypes[cursorIndex] == 3 || tileTypes[cursorIndex] == 9 || tileTypes[cursorIndex] == 14 || tileTypes[cursorIndex] == 18)
            {
                if(tileStates[cursorIndex] == 3)
                    onMiss();
                else
                    onHit();
            } else
            {
                onMiss();
            }
        if(key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6 || key == Canvas.KEY_NUM8)
            MainCanvas.sendFireKey();
    }

    /**
     * Reads /danceba<level>.txt: a header of seven numbers separated by spaces or line breaks, six
     * of which are used, followed by one letter per tile. Any read or parse error ends loading
     * quietly and keeps the tiles read so far.
     */
    private static void loadTrackFile(int level)
    {
        InputStreamReader reader = null;
        InputStream stream = null;
        try
        {
            stream = HappyFeet.instance.getClass().getResourceAsStream("/danceba" + level + ".txt");
            reader = new InputStreamReader(stream);
            // tile starts at -1 so that the character the loop test consumed before the header is
            // read but never stored.
            int tile = -1;
            boolean headerRead = false;
            boolean ended = false;
            int ch;
            while((ch = reader.read()) != -1 && !ended) 
            {
                // header: tempo, lives, thresholds and run lengths
                if(!headerRead)
                {
                    // Each token ends at a space, CR or LF, which is consumed. Fields 0 to 5 set
                    // songTime with beatInterval, lives with lifeTotal, hitThreshold, noteLength,
                    // levelInterval and bonusLength; field 6 is read and dropped.
                    for(int field = 0; field < 7; field++)
                    {
                        StringBuffer token = new StringBuffer();
                        for(; (ch = reader.read()) != -1 && (char)ch != '\n' && (char)ch != '\r' && (char)ch != ' '; token.append((char)ch));
                        if(field == 0)
                        {
                            songTime = Long.parseLong(token.toString());
                            beatInterval = songTime / 60L / 4L;
                        }
                        if(field == 1)
                        {
                            lives = (int)Long.parseLong(token.toString());
                            lifeTotal = lives;
                        }
                        if(field == 2)
                            hitThreshold = (int)Long.parseLong(token.toString());
                        if(field == 3)
                            noteLength = (int)Long.parseLong(token.toString());
                        if(field == 4)
                            levelInterval = (int)Long.parseLong(token.toString());
                        if(field == 5)
                            bonusLength = (int)Long.parseLong(token.toString());
                    }

                    headerRead = true;
                }
                // Each pass keeps the character the loop test read and discards the next one, so
                // tile letters sit at every second position. If the file ends right after a
                // letter, letter stays empty and charAt throws.
                StringBuffer letter = new StringBuffer();
                if(reader.read() != -1 && !ended)
                    letter.append((char)ch);
                // one letter per tile; 'z' ends the track
                if(tile >= 0)
                    switch(letter.charAt(0))
                    {
                    // l, u, r and d give 0 to 3, the order keypad 4, 2, 6 and 8 match in
                    // handleKeyInput; f to i give special tiles 15 to 18 in the same order, and
                    // unknown letters become empty tiles.
                    case 'a':
                        tileTypes[tile] = -2;
                        break;

                    case 'd':
                        tileTypes[tile] = 3;
                        break;

                    case 'f':
                        tileTypes[tile] = 15;
                        break;

                    case 'g':
                        tileTypes[tile] = 16;
                        break;

                    case 'h':
                        tileTypes[tile] = 17;
                        break;

                    case 'i':
                        tileTypes[tile] = 18;
                        break;

                    case 'l':
                        tileTypes[tile] = 0;
                        break;

                    case 'r':
                        tileTypes[tile] = 2;
                        break;

                    case 'u':
                        tileTypes[tile] = 1;
                        break;

                    case 'w':
                        tileTypes[tile] = 4;
                        break;

                    case 'z':
                        tileTypes[tile] = -1;
                        ended = true;
                        break;

                    default:
                        tileTypes[tile] = 4;
                        break;
                    }
                tile++;
            }
        }
        catch(Exception e) { }
        // The end of the track ends in the catch above, so the reader is closed after it.
        try { reader.close(); } catch(Exception e) { }
    }

    /**
     * Restarts the beat clock after a pause. If the next beat is already overdue, lastBeatTime is
     * set so that exactly one beat is due now. Example: after a 3-second pause with 500-ms beats,
     * advanceTrack would otherwise fire six beats on six consecutive calls.
     */
    public static void resume()
    {
        long deadline = lastBeatTime + beatInterval;
        long now = System.currentTimeMillis();
        if(deadline <= now)
            lastBeatTime = now - beatInterval;
        active = true;
    }

    /**
     * Puts the player into idle phase 20 with action frame 6, the same pair loadLevel ends with
     * and advanceTrack uses after two empty beats.
     */
    public static void enterIdle()
    {
        phase = 20;
        PlayerLogic.setActionFrame(6);
    }
}
