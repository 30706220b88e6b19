/*
 * Runs a keypad game loop: startApp loads assets behind a timed splash, then starts a thread whose
 * run method, about every 62 ms, applies any queued state change, updates the current state and
 * repaints. A single byte, state, selects the branch taken in updateTick, paint and updateMusic.
 * changeState only queues nextState, and applyNextState performs the switch once Transition.phase
 * is not 1, freeing images, resetting per-state data and arming timeoutTicks so music is chosen a
 * frame later. The same static fields are read by paint and written by the loop. Also provides 8.8
 * fixed-point helpers, a table-driven sine, bitmap-font text with word wrap and page tracking, a
 * tiled border box, music control through a media player, and keypad handling that drives
 * PlayerLogic's states.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.control.VolumeControl;

public final class GameEngine implements Runnable {
    /**
     * State active before the last switch; applyNextState records it, and states 6 and 8 return to
     * it when they finish.
     */
    public static byte prevState;
    /**
     * Queued state; Byte.MAX_VALUE, set here and after every switch, means nothing is pending.
     */
    public static byte nextState;
    /**
     * Current state; 0 is the loading splash, which startApp leaves by queueing 7.
     */
    public static byte state;
    /**
     * While true, run skips both the state switch and updateTick but still repaints; within this
     * class only the pause path in updateTick sets it.
     */
    public static boolean transitioning;
    /**
     * Music level; 0 turns playTrack into a no-op, otherwise playTrack passes volume * 50 to the
     * volume control.
     */
    public static int volume = 0;
    /**
     * Frame counter for the start-of-round prompts in states 1 and 2, advanced by paint rather
     * than by the update; applyNextState keeps its value when a switch enters or leaves state 3, 6
     * or 8.
     */
    public static int stateTicks = 0;
    /**
     * Taken at class load; the splash and the wait in startApp measure their 2.5 s and 5 s marks
     * from it.
     */
    public static long startMillis = System.currentTimeMillis();
    public static GameEngine instance = null;
    /**
     * While 0 or more, each paint call only counts it down and draws nothing.
     */
    public static int pauseTicks = -1;
    /**
     * Set to 2 on every state switch; updateTick counts it down, calls updateMusic on the tick it
     * reaches 0, then lets it drop to -1, where it stays.
     */
    public static int timeoutTicks = -1;
    public static final Random random;
    // Sine values for 0..90 degrees, scaled by 256.
    public static short[] sinTable;
    /**
     * Measures characters so state 9 can centre its strings.
     */
    public static final Font defaultFont;
    /**
     * Text position where drawWrappedText stopped because the box was full.
     */
    public static int wrapEnd;
    /**
     * Start positions of text pages reached by drawWrappedText; slot 0 is never written, so it
     * stays 0 as the start of the first page, and later starts fill free slots in order, each
     * stored once.
     */
    public static int[] wrapMarks;
    /**
     * Set to 1 when drawWrappedText runs out of room; applyNextState clears it on each switch.
     */
    public static int wrapDone;
    /**
     * Added to the first text line's baseline; a negative value scrolls earlier lines above the
     * baseline, where they are measured but not drawn.
     */
    public static int lineOffset;
    /**
     * True when drawWrappedText has just handled the last character of its text.
     */
    public static boolean endOfText;

    static {
        transitioning = false;
        prevState = Byte.MAX_VALUE;
        nextState = Byte.MAX_VALUE;
        state = 0;
        random = new Random();
        // 91 entries cover 0 to 90 degrees inclusive; sin folds every other angle into this range.
        sinTable = new short[91];
        sinTable[0] = 0;
        sinTable[1] = 4;
        sinTable[2] = 8;
        sinTable[3] = 13;
        sinTable[4] = 17;
        sinTable[5] = 22;
        sinTable[6] = 26;
        sinTable[7] = 31;
        sinTable[8] = 35;
        sinTable[9] = 40;
        sinTable[10] = 44;
        sinTable[11] = 48;
        sinTable[12] = 53;
        sinTable[13] = 57;
        sinTable[14] = 61;
        sinTable[15] = 66;
        sinTable[16] = 70;
        sinTable[17] = 74;
        sinTable[18] = 79;
        sinTable[19] = 83;
        sinTable[20] = 87;
        sinTable[21] = 91;
        sinTable[22] = 95;
        sinTable[23] = 100;
        sinTable[24] = 104;
        sinTable[25] = 108;
        sinTable[26] = 112;
        sinTable[27] = 116;
        sinTable[28] = 120;
        sinTable[29] = 124;
        sinTable[30] = 127;
        sinTable[31] = 131;
        sinTable[32] = 135;
        sinTable[33] = 139;
        sinTable[34] = 143;
        sinTable[35] = 146;
        sinTable[36] = 150;
        sinTable[37] = 154;
        sinTable[38] = 157;
        sinTable[39] = 161;
        sinTable[40] = 164;
        sinTable[41] = 167;
        sinTable[42] = 171;
        sinTable[43] = 174;
        sinTable[44] = 177;
        sinTable[45] = 181;
        sinTable[46] = 184;
        sinTable[47] = 187;
        sinTable[48] = 190;
        sinTable[49] = 193;
        sinTable[50] = 196;
        sinTable[51] = 198;
        sinTable[52] = 201;
        sinTable[53] = 204;
        sinTable[54] = 207;
        sinTable[55] = 209;
        sinTable[56] = 212;
        sinTable[57] = 214;
        sinTable[58] = 217;
        sinTable[59] = 219;
        sinTable[60] = 221;
        sinTable[61] = 223;
        sinTable[62] = 226;
        sinTable[63] = 228;
        sinTable[64] = 230;
        sinTable[65] = 232;
        sinTable[66] = 233;
        sinTable[67] = 235;
        sinTable[68] = 237;
        sinTable[69] = 238;
        sinTable[70] = 240;
        sinTable[71] = 242;
        sinTable[72] = 243;
        sinTable[73] = 244;
        sinTable[74] = 246;
        sinTable[75] = 247;
        sinTable[76] = 248;
        sinTable[77] = 249;
        sinTable[78] = 250;
        sinTable[79] = 251;
        sinTable[80] = 252;
        sinTable[81] = 252;
        sinTable[82] = 253;
        sinTable[83] = 254;
        sinTable[84] = 254;
        sinTable[85] = 255;
        sinTable[86] = 255;
        sinTable[87] = 255;
        sinTable[88] = 255;
        sinTable[89] = 255;
        sinTable[90] = 256;
        defaultFont = Font.getDefaultFont();
        // Twenty page slots; once slots 1 to 19 are full, further page starts are not recorded.
        wrapMarks = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    public static final void startApp() {
        // Each repaint between loading steps lets the splash redraw with the new loadProgress.
        MainCanvas.instance.repaint();
        HappyFeet.englishLocale = HappyFeet.instance.getAppProperty("Locale-English") != null;
        GameAssets.loadLevelScripts();
        GameAssets.loadProgress += 10;
        MainCanvas.instance.repaint();
        Menu.loadTitleScreen();
        GameAssets.loadProgress += 10;
        MainCanvas.instance.repaint();
        // Creates the player sprite as type 100 at the origin; changeState, applyNextState and
        // handleKey all dereference PlayerLogic.player, so it must exist before the engine thread
        // starts.
        PlayerLogic.player = Sprite.spawn((byte) 100, 0, 0, 0, 0, 0, 0);
        System.gc();
        MainCanvas.instance.repaint();
        GameState.loadRecords();
        // Holds the splash for at least 5 s after class load: the first pass publishes
        // loadProgress + 5, and each later pass sets 74, which paint turns into a full bar because
        // 74 * 100 / 74 = 100.
        int progress = GameAssets.loadProgress + 5;
        while (true) {
            GameAssets.loadProgress = progress;
            MainCanvas.instance.repaint();
            if (System.currentTimeMillis() - startMillis >= 5000) {
                break;
            }
            progress = 74;
        }
        // When the Locale-English property is present, locale 0 is loaded here and the menu starts
        // in state 1 with language 0.
        if (HappyFeet.englishLocale) {
            Menu.state = 1;
            Menu.language = 0;
            Menu.loadLanguage(0);
            GameAssets.loadLocale(0);
        }
        // Queued without a wipe; run applies it on its first frame because Transition.phase is not
        // 1 then.
        changeState((byte) 7, false);
        // Images 1 and 2 are only drawn by the splash before the 5 s mark, which has passed once
        // the wait loop exits.
        GameAssets.unloadImage(1);
        GameAssets.unloadImage(2);
        // The single engine thread runs run until Menu.state becomes -1.
        instance = new GameEngine();
        new Thread(instance).start();
    }

    public final void run() {
        while (Menu.state != -1) {
            // The menu updates every frame, even while transitioning blocks the rest of the
            // update.
            if (Menu.active) {
                Menu.update();
            }
            long start = System.currentTimeMillis();
            try {
                // While transitioning is set, no queued state is applied and no state logic runs,
                // but the screen keeps repainting.
                if (!transitioning) {
                    if (nextState != Byte.MAX_VALUE) {
                        applyNextState();
                    }
                    updateTick();
                }
                MainCanvas.instance.repaint();
                // serviceRepaints blocks until the requested paint has finished, so painting and
                // the next update do not overlap within a frame.
                MainCanvas.instance.serviceRepaints();
                // Counts frames; the pause check in updateTick fires only while this equals 1.
                MainCanvas.keyBusy++;
            } catch (Exception e) {
                // A failure in one frame is printed and the loop goes on to the next frame.
                e.printStackTrace();
            }
            long now = System.currentTimeMillis();
            int spin = 0;
            // Pads each frame to at least 62 ms, about 16 frames a second, yielding when spin is a
            // multiple of 16 (0, 16, 32 ...).
            while (now - start < 62) {
                if (modPow2(spin, 16) == 0) {
                    Thread.yield();
                }
                now = System.currentTimeMillis();
                spin++;
            }
        }
        // Volume 0 also stops the track through setVolume before the MIDlet ends.
        setVolume(0);
        HappyFeet.instance.notifyDestroyed();
    }

    public static final void changeState(byte newState, boolean withTransition) {
        // Entering the map screen clears the hit flag and sets the entity kind of the player's
        // type to 1, even if the request is then ignored below.
        if (newState == 5) {
            PlayerLogic.wasHit = false;
            GameAssets.entityKind[PlayerLogic.player.type] = 1;
        }
        // Asking for the current state or the one already queued does nothing.
        if (newState == nextState || newState == state) {
            return;
        }
        // A request for state 6 is dropped while state 5 is queued.
        if (newState != 6 || nextState != 5) {
            // Going from 8 straight to 5 closes the dialog and resets the player to type 100, its
            // first sprite part as frame, and that frame's tick count.
            if (state == 8 && newState == 5) {
                Dialog.state = 0;
                PlayerLogic.player.type = 100;
                PlayerLogic.player.animId = 0;
                PlayerLogic.player.frame = GameAssets.spritePartIndex[GameAssets.entityFirstSprite[PlayerLogic.player.type] + 0];
                PlayerLogic.player.frameTimer = GameAssets.frameTicks[PlayerLogic.player.frame];
            }
            if (withTransition) {
                Transition.start((byte) 1, (byte) 1, (byte) 1, (byte) 0);
            }
            // Only queued; the switch happens later in applyNextState on the engine thread.
            nextState = newState;
        }
    }

    public static final void paint(Graphics graphics) {
        // A positive pauseTicks skips painting for that many calls, counting down to -1.
        if (pauseTicks >= 0) {
            pauseTicks--;
            return;
        }
        switch (state) {
            case 0:
                // Nothing is drawn on the canvas's first run.
                if (MainCanvas.firstRun) {
                    return;
                }
                // Load progress scaled to a percentage, clamped to 0..100; loadProgress 37 gives
                // 50.
                int progress = clamp((100 * GameAssets.loadProgress) / 74, 0, 100);
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                // After 5 s a progress bar is drawn three times, offset by -1, +1 and 0 px in
                // three colours, each progress * 132 / 100 wide (66 px at 50 percent), with image
                // 34 in a 130 x 81 clip.
                if (System.currentTimeMillis() - startMillis > 5000) {
                    graphics.setColor(16752980);
                    graphics.fillRect(LayoutConstants.thirdColumnX - 1, LayoutConstants.bottomY - 1, (progress * 132) / 100, 8);
                    graphics.setColor(10428672);
                    graphics.fillRect(LayoutConstants.thirdColumnX + 1, LayoutConstants.bottomY + 1, (progress * 132) / 100, 8);
                    graphics.setColor(14639380);
                    graphics.fillRect(LayoutConstants.thirdColumnX, LayoutConstants.bottomY, (progress * 132) / 100, 8);
                    graphics.setClip(LayoutConstants.fourthColumnX, LayoutConstants.upperRowY, 130, 81);
                    ImageLoader.drawImage(graphics, GameAssets.images[34], LayoutConstants.fourthColumnX, LayoutConstants.upperRowY, 0);
                    return;
                } else {
                    graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    // Before 2.5 s image 2 is shown, after that image 1.
                    if (System.currentTimeMillis() - startMillis < 2500) {
                        ImageLoader.drawImage(graphics, GameAssets.images[2], LayoutConstants.secondColumnX, LayoutConstants.secondRowY, 0);
                        return;
                    } else if (System.currentTimeMillis() - startMillis >= 5000 && progress > 100) {
                        return;
                    } else {
                        ImageLoader.drawImage(graphics, GameAssets.images[1], LayoutConstants.leftColumnX, LayoutConstants.centerRowY, 0);
                        return;
                    }
                }
            case 1:
                if (TileMap.running) {
                    TileMap.drawLevel(graphics);
                    Sprite.render(graphics);
                }
                // The HUD is drawn only once the first transition counter has passed 16.
                if (Transition.counters[0] > 16) {
                    GameState.drawHud(graphics);
                }
                ParticleEffects.renderParticles(graphics);
                // Start-of-round prompt: ticks 0 to 29 blink button one, hidden when stateTicks is
                // a multiple of 4; ticks 30 to 53 show button two, and tick 30 restarts
                // GameState.startTime; from tick 54 nothing is drawn and stateTicks stops
                // advancing.
                if (stateTicks < 30) {
                    if (stateTicks % 4 != 0) {
                        GameState.drawButtonOne(graphics);
                    }
                    stateTicks++;
                    break;
                } else if (stateTicks < 54) {
                    if (stateTicks == 30) {
                        GameState.startTime = System.currentTimeMillis();
                    }
                    GameState.drawButtonTwo(graphics);
                    stateTicks++;
                    break;
                }
                break;
            case 2:
                DanceGame.render(graphics);
                // Same prompt sequence as state 1, drawn over the dance screen.
                if (stateTicks < 30) {
                    if (stateTicks % 4 != 0) {
                        GameState.drawButtonOne(graphics);
                    }
                    stateTicks++;
                    break;
                } else if (stateTicks < 54) {
                    if (stateTicks == 30) {
                        GameState.startTime = System.currentTimeMillis();
                    }
                    GameState.drawButtonTwo(graphics);
                    stateTicks++;
                    break;
                }
                break;
            case 3:
                KeyRound.render(graphics);
                break;
            case 4:
                GameScript.render(graphics);
                Menu.paintSoundIcon(graphics);
                break;
            case 5:
                MapScreen.paintMap(graphics);
                break;
            case 6:
                graphics.setColor(0, 0, 0);
                graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                Sprite.render(graphics);
                ParticleEffects.renderParticles(graphics);
                GameState.drawMenuLabels(graphics);
                break;
            case 7:
                // The title scene is drawn only once a level has been loaded and TileMap is
                // running.
                if (!TileMap.running) {
                    return;
                }
                TileMap.drawLevel(graphics);
                Sprite.render(graphics);
                ParticleEffects.renderParticles(graphics);
                // Image 34 is reloaded on demand, since switches can free it.
                if (GameAssets.images[34] == null) {
                    GameAssets.loadImage(34);
                }
                graphics.setClip(LayoutConstants.fourthColumnX, LayoutConstants.upperRowY, 130, 81);
                ImageLoader.drawImage(graphics, GameAssets.images[34], LayoutConstants.fourthColumnX, LayoutConstants.upperRowY, 0);
                break;
            case 8:
                // Nothing is drawn while the transition is in phase 1 or while the dialog is in
                // any state other than 0 or 3.
                if (Transition.phase == 1 || (Dialog.state != 3 && Dialog.state != 0)) {
                    break;
                } else {
                    TileMap.drawLevel(graphics);
                    GameState.drawHud(graphics);
                    Sprite.render(graphics);
                    ParticleEffects.renderParticles(graphics);
                    break;
                }
            case 9:
                graphics.setColor(0, 0, 0);
                graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                graphics.setColor(255, 255, 255);
                // Text is centred by summing charWidth over the string and subtracting half the
                // total from halfWidth.
                String message = GameAssets.localeStrings[17] + " " + GameState.currentLevel;
                int messageWidth = 0;
                int length = message.length();
                for (int i = 0; i < length; i++) {
                    messageWidth += defaultFont.charWidth(message.charAt(i));
                }
                graphics.drawString(message, MainCanvas.halfWidth - (messageWidth >> 1), 40, 0);
                String hint = "- OK/5 -";
                int hintWidth = 0;
                int length2 = "- OK/5 -".length();
                for (int i2 = 0; i2 < length2; i2++) {
                    hintWidth += defaultFont.charWidth(hint.charAt(i2));
                }
                graphics.drawString(hint, MainCanvas.halfWidth - (hintWidth >> 1), 60, 0);
                Menu.paintSoundIcon(graphics);
                break;
            case 10:
                // Results are drawn only for levels up to 25.
                if (GameState.currentLevel <= 25) {
                    GameState.drawResults(graphics);
                }
                if (!GameState.pending) {
                    Menu.paintSoundIcon(graphics);
                    break;
                } else {
                    // While a results choice is pending, a 19 x 19 cell 1 px in from the
                    // bottom-right corner shows part of image 23, shifted left by 102 within the
                    // image.
                    graphics.setClip((MainCanvas.screenWidth - 19) - 1, (MainCanvas.screenHeight - 19) - 1, 19, 19);
                    ImageLoader.drawImage(graphics, GameAssets.images[23], ((MainCanvas.screenWidth - 19) - 1) - 102, ((MainCanvas.screenHeight - 19) - 1) - 0, 0);
                    break;
                }
        }
        // On the title screen the menu is drawn beneath the transition and the dialog; in every
        // other state it is drawn above them.
        if (state == 7) {
            Menu.paint(graphics);
        }
        Transition.draw(graphics);
        Dialog.render(graphics);
        if (state != 7) {
            Menu.paint(graphics);
        }
        // While GameState.dirty is set, button three and the sound icon are drawn on top of
        // everything.
        if (GameState.dirty) {
            GameState.drawButtonThree(graphics);
            Menu.paintSoundIcon(graphics);
        }
    }

    private static void updateTick() {
        // Keypad 0 requests garbage collection on any screen.
        if (MainCanvas.pendingKey == Canvas.KEY_NUM0) {
            System.gc();
        }
        if (timeoutTicks >= 0) {
            timeoutTicks--;
        }
        // Music is picked one frame after a switch: timeoutTicks goes 2 to 1 in the switching
        // frame and 1 to 0 in the next.
        if (timeoutTicks == 0) {
            updateMusic();
        }
        // Opens the pause menu on key code -1002 only when the transition counter has passed 16,
        // keyBusy is 1, no transition or menu is active, the state is not 4, 6 or 10, lives remain
        // if in state 2, and no dialog is open unless the previous state was 7.
        if (MainCanvas.pendingKey == -1002 && Transition.counters[0] > 16 && MainCanvas.keyBusy == 1 && !transitioning
                && !Menu.active && state != 4 && state != 6 && state != 10
                && (state != 2 || state == 2 && GameState.getLives() > 0) && (Dialog.state == 0 || prevState == 7)) {
            // In state 8, pausing just moves the dialog to state 3.
            if (state == 8) {
                Dialog.state = 3;
            } else {
                // Setting transitioning freezes switching and updates in run; the timer is paused,
                // the key round saves its remaining time, the dance stops and the music stops.
                MainCanvas.sendFireKey();
                Menu.state = 5;
                Menu.active = true;
                transitioning = true;
                GameState.pauseTimer();
                if (state == 3) {
                    KeyRound.saveRemaining();
                }
                DanceGame.active = false;
                stopTrack();
            }
        }
        switch (state) {
            case 1:
                // Gameplay waits while the transition is in phase 1.
                if (Transition.phase != 1) {
                    // Player input is ignored while PlayerLogic.state is 19.
                    if (PlayerLogic.state != 19) {
                        handleKey(MainCanvas.pendingKey);
                    }
                    Sprite.updateAll();
                    GameState.tickOffset();
                    ParticleEffects.updateParticles();
                    // The camera aims ahead of the player by 4096 + 8192 * direction: +12288 when
                    // direction is 1, -4096 when it is -1.
                    Camera.setTarget(PlayerLogic.player.posX + 4096 + 8192 * PlayerLogic.player.direction, PlayerLogic.player.posY);
                    TileMap.updateParallax();
                    Camera.moveTowardTarget();
                    PlayerLogic.checkCollisions();
                    break;
                }
                break;
            case 2:
                DanceGame.update();
                GameState.tickOffset();
                break;
            case 3:
                if (Transition.phase != 1) {
                    KeyRound.update();
                    GameState.tickOffset();
                    break;
                }
                break;
            case 4:
                GameScript.update();
                GameScript.handleKeyInput();
                break;
            case 5:
                MapScreen.updateMap();
                break;
            case 6:
                Sprite.updateAll();
                GameState.tickOffset();
                ParticleEffects.updateParticles();
                // Key code -1001 or keypad 5 returns to the previous state.
                if (MainCanvas.pendingKey == -1001 || MainCanvas.pendingKey == Canvas.KEY_NUM5) {
                    changeState(prevState, true);
                }
                // Key code -1002 restarts the round from the map screen.
                if (MainCanvas.pendingKey == -1002) {
                    GameState.resetRound();
                    PlayerLogic.setState(0);
                    changeState((byte) 5, true);
                    break;
                }
                break;
            case 7:
                // nextRandom(100) < 2 holds for 0 and 1, so embers spawn on about 2% of ticks.
                if (nextRandom(100) < 2) {
                    ParticleEffects.spawnEmbers();
                }
                ParticleEffects.updateParticles();
                Camera.setTarget(Camera.posX + 512, Camera.posY);
                TileMap.updateParallax();
                Camera.snapTo(0, 0);
                break;
            case 8:
                // The dialog state returns to its previous state once the dialog is closed and no
                // transition is in phase 1.
                if (Transition.phase != 1 && Dialog.state == 0) {
                    changeState(prevState, false);
                    break;
                }
                break;
            case 9:
                if (MainCanvas.pendingKey == Canvas.KEY_NUM5 || MainCanvas.pendingKey == -1001) {
                    MainCanvas.sendFireKey();
                    changeState((byte) 1, true);
                    break;
                }
                break;
            case 10:
                // A key press only sets pending (lines below); the next tick acts on it here, and
                // paint shows the alternative icon in between.
                if (GameState.pending) {
                    MainCanvas.sendFireKey();
                    Transition.counters[0] = 0;
                    if (GameState.newRecord) {
                        GameState.updateBestRecords();
                    }
                    // The default destination is the map screen (5); bonus levels and levels 13
                    // and 16 go to state 4 instead, the last two after loading the levels named
                    // "65" and "69".
                    byte target = 5;
                    if (GameState.isBonusLevel(GameState.currentLevel)) {
                        PlayerLogic.setActionFrame(0);
                        target = 4;
                    } else if (GameState.currentLevel == 13) {
                        PlayerLogic.setActionFrame(0);
                        TileMap.loadNamedLevel("65");
                        target = 4;
                    } else if (GameState.currentLevel == 16) {
                        PlayerLogic.setActionFrame(0);
                        TileMap.loadNamedLevel("69");
                        target = 4;
                    }
                    changeState(target, false);
                    // Setting phase 3 right after queueing lets applyNextState run, since it waits
                    // only on phase 1.
                    Transition.phase = 3;
                    GameState.pending = false;
                }
                // The confirm key counts only after the transition counter, reset above, reaches
                // 16 again.
                if ((MainCanvas.pendingKey == Canvas.KEY_NUM5 || MainCanvas.pendingKey == -1001) && Transition.counters[0] >= 16) {
                    GameState.pending = true;
                    break;
                }
                break;
            case 12:
                if (MainCanvas.pendingKey == Canvas.KEY_NUM5 || MainCanvas.pendingKey == -1001) {
                    GameState.updateBestRecords();
                    // From level 9 onward the result leads to state 11; below that the next
                    // numbered level loads in place, so level 3 loads "4" and currentLevel becomes
                    // 4.
                    if (GameState.currentLevel >= 9) {
                        changeState((byte) 11, true);
                        break;
                    } else {
                        GameAssets.resetImageRefs();
                        TileMap.loadNamedLevel(String.valueOf(GameState.currentLevel + 1));
                        GameState.currentLevel++;
                        GameState.syncRecords(true);
                        GameState.newRecord = false;
                        break;
                    }
                }
                break;
        }
        // Transition and Dialog advance on every tick, whatever the state.
        Transition.update();
        Dialog.update();
    }

    private static void applyNextState() {
        // A switch waits while the transition is in phase 1; nextState stays queued and is retried
        // next frame.
        if (Transition.phase == 1) {
            return;
        }
        // stateTicks restarts only when neither side of the switch is 3, 6 or 8, so entering and
        // leaving those states keeps the round prompt where it was.
        if (nextState != 3 && state != 3 && nextState != 8 && state != 8 && nextState != 6 && state != 6) {
            stateTicks = 0;
        }
        prevState = state;
        state = nextState;
        nextState = Byte.MAX_VALUE;
        // Each switch clears wrapDone so text paging starts fresh.
        wrapDone = 0;
        // Leaving the dance (except for a dialog), state 4 or the results resets the player to
        // type 100 with animation 0.
        if ((prevState == 2 && state != 8) || prevState == 4 || prevState == 10) {
            PlayerLogic.player.type = 100;
            PlayerLogic.player.animId = 0;
            PlayerLogic.setActionFrame(0);
        }
        // Leaving the title, except for a dialog, drops images 34 and 4 and frees unreferenced
        // images.
        if (prevState == 7 && state != 8) {
            GameAssets.imageRefCounts[34] = 0;
            GameAssets.imageRefCounts[4] = 0;
            GameAssets.freeUnusedImages();
        }
        if (prevState == 4) {
            GameAssets.imageRefCounts[34] = 0;
            GameAssets.imageRefCounts[4] = 0;
            GameAssets.freeUnusedImages();
        }
        // Image 4 is released on every switch; states 3 and 7 load it again below.
        GameAssets.imageRefCounts[4] = 0;
        GameAssets.freeUnusedImages();
        // Arms the music countdown that updateTick drives.
        timeoutTicks = 2;
        switch (state) {
            case 1:
                if (prevState == 6) {
                    PlayerLogic.reset();
                }
                // From the map, level 2 loads "52", level 6 loads "57", and any other level loads
                // by its number, e.g. level 8 loads "8".
                if (prevState == 5) {
                    TileMap.loadNamedLevel(GameState.currentLevel == 2 ? "52" : GameState.currentLevel == 6 ? "57" : String.valueOf(GameState.currentLevel));
                    GameState.startTime = System.currentTimeMillis();
                }
                // Back from state 4, levels 2 and 6 reload their numbered levels "2" and "6".
                if (prevState == 4) {
                    if (GameState.currentLevel == 2) {
                        TileMap.loadNamedLevel("2");
                    } else if (GameState.currentLevel == 6) {
                        TileMap.loadNamedLevel("6");
                    }
                    break;
                }
                break;
            case 2:
                // Returning from a dialog resumes the dance instead of reloading it.
                if (prevState == 8) {
                    DanceGame.loadingFlag = false;
                    DanceGame.active = true;
                    DanceGame.resume();
                } else {
                    // Removes every sprite except the player and those of types 1, 35 and 36; the
                    // index steps back after each removal so slot i is checked again.
                    for (int i = 0; i < Sprite.count; i++) {
                        if (Sprite.pool[i] != PlayerLogic.player && Sprite.pool[i].type != 1 && Sprite.pool[i].type != 35 && Sprite.pool[i].type != 36) {
                            Sprite.remove(i);
                            i--;
                        }
                    }
                    DanceGame.loadLevel(GameState.currentLevel);
                    GameState.resumeTimer();
                }
                // The player takes type 123, animation 15 for the dance, whether resumed or newly
                // loaded.
                PlayerLogic.player.type = 123;
                PlayerLogic.player.animId = 15;
                break;
            case 3:
                GameAssets.loadImage(4);
                break;
            case 4:
                if (GameState.isBonusLevel(GameState.currentLevel)) {
                    for (int i2 = 0; i2 < Sprite.count; i2++) {
                        if (Sprite.pool[i2] != PlayerLogic.player && Sprite.pool[i2].type != 1 && Sprite.pool[i2].type != 35 && Sprite.pool[i2].type != 36) {
                            Sprite.remove(i2);
                            i2--;
                        }
                    }
                }
                break;
            case 5:
                // Entering the map resets the key round and game state, loads the level named "w"
                // and closes the menu.
                KeyRound.state = 0;
                GameState.resetState();
                TileMap.loadNamedLevel("w");
                MapScreen.setup();
                Menu.active = false;
                break;
            case 6:
                // Keeps only the player and the respawn sprite.
                for (int i3 = 0; i3 < Sprite.count; i3++) {
                    if (Sprite.pool[i3] != PlayerLogic.respawnSprite && Sprite.pool[i3] != PlayerLogic.player) {
                        Sprite.remove(i3);
                        i3--;
                    }
                }
                break;
            case 7:
                // The title loads images 3, 34 and 4 and the level named "t", with the camera at
                // the origin.
                Menu.active = true;
                GameAssets.loadImage(3);
                GameAssets.loadImage(34);
                GameAssets.loadImage(4);
                TileMap.loadNamedLevel("t");
                Camera.snapTo(0, 0);
                // Returning to the title from another state opens menu page 2; coming from the
                // splash keeps the Menu.state set in startApp.
                if (prevState != 0) {
                    Menu.state = 2;
                    Menu.active = true;
                    break;
                }
                break;
            case 12:
                GameAssets.loadImage(23);
                break;
        }
        GameState.dirty = false;
        // Leaving state 4 for anything but the map resumes the timer.
        if (prevState == 4 && state != 5) {
            GameState.resumeTimer();
        }
    }

    /**
     * Stores the level and stops the current track; a later playTrack call restarts it at the new
     * level.
     */
    public static final void setVolume(int level) {
        volume = level;
        stopTrack();
    }

    public static final void updateMusic() {
        int trackType = -1;
        // Chooses a track from state and GameState.currentLevel; states 0, 8, 9, 11 and 12, and
        // dance levels without an entry, return without touching the music.
        switch (state) {
            case 1:
            case 3:
                // In states 1 and 3, for example, level 10 uses track 1, level 21 track 8, and any
                // level not listed, such as 1, uses track 6.
                if (GameState.currentLevel == 2 || GameState.currentLevel == 5 || GameState.currentLevel == 10 || GameState.currentLevel == 13 || GameState.currentLevel == 18) {
                    trackType = 1;
                } else if (GameState.currentLevel == 3 || GameState.currentLevel == 6 || GameState.currentLevel == 11 || GameState.currentLevel == 15) {
                    trackType = 2;
                } else if (GameState.currentLevel == 7) {
                    trackType = 4;
                } else if (GameState.currentLevel == 9) {
                    trackType = 5;
                } else if (GameState.currentLevel == 16 || GameState.currentLevel == 19 || GameState.currentLevel == 22 || GameState.currentLevel == 25) {
                    trackType = 7;
                } else if (GameState.currentLevel == 21) {
                    trackType = 8;
                } else if (GameState.currentLevel == 24) {
                    trackType = 3;
                } else {
                    trackType = 6;
                }
                break;
            case 2:
                // A dance with no lives left uses track 13 whatever the level.
                if (GameState.getLives() == 0) {
                    trackType = 13;
                    break;
                } else if (GameState.currentLevel == 1) {
                    trackType = 11;
                    break;
                } else if (GameState.currentLevel == 4) {
                    trackType = 3;
                    break;
                } else if (GameState.currentLevel == 8) {
                    trackType = 4;
                    break;
                } else if (GameState.currentLevel == 12) {
                    trackType = 5;
                    break;
                } else if (GameState.currentLevel == 14) {
                    trackType = 6;
                    break;
                } else if (GameState.currentLevel == 17) {
                    trackType = 7;
                    break;
                } else if (GameState.currentLevel == 20) {
                    trackType = 8;
                    break;
                } else {
                    return;
                }
            case 4:
                trackType = 9;
                break;
            case 5:
                trackType = 10;
                break;
            case 6:
                trackType = 13;
                break;
            case 7:
                trackType = 11;
                break;
            case 10:
                trackType = 12;
                break;
            default:
                return;
        }
        playTrack(trackType);
    }

    public static final void playTrack(int musicTrack) {
        // At volume 0 nothing is loaded or started.
        if (volume == 0) {
            return;
        }
        // A new track is loaded only when it differs from the one recorded in musicPlayerState; a
        // player in state 400, which is Player.STARTED in the Mobile Media API, is stopped first.
        if (musicTrack != GameAssets.musicPlayerState) {
            if (GameAssets.musicPlayer != null && GameAssets.musicPlayer.getState() == 400) {
                stopTrack();
            }
            GameAssets.playMusic(musicTrack);
            GameAssets.musicPlayerState = musicTrack;
        }
        // A track that could not be loaded leaves no player.
        if (GameAssets.musicPlayer == null || GameAssets.musicPlayer.getState() == 400) {
            return;
        }
        // The control gets volume * 50, so 1 gives 50 and 2 gives 100; failures while setting the
        // level or starting are ignored.
        try {
            ((VolumeControl) GameAssets.musicPlayer.getControl("VolumeControl")).setLevel(volume * 50);
            GameAssets.musicPlayer.start();
        } catch (Exception e) {
        }
    }

    /**
     * Stops a started player (state 400), ignoring errors, then spins until it reports 300,
     * Player.PREFETCHED, so callers continue only once playback has halted.
     */
    public static final void stopTrack() {
        if (GameAssets.musicPlayer != null && GameAssets.musicPlayer.getState() == 400) {
            try {
                GameAssets.musicPlayer.stop();
            } catch (Exception e) {
            }
            while (GameAssets.musicPlayer.getState() != 300) {
            }
        }
    }

    /**
     * Multiplies two values with 8 fractional bits: scaleFixed(512, 128) = 65536 >> 8 = 256, that
     * is 2.0 * 0.5 = 1.0; the product must fit in an int before the shift.
     */
    public static final int scaleFixed(int value, int factor) {
        return (value * factor) >> 8;
    }

    /**
     * Divides keeping 8 fractional bits: divFixed(3, 2) = 768 / 2 = 384, which is 1.5 in that
     * format; a zero divisor throws ArithmeticException.
     */
    public static final int divFixed(int value, int divisor) {
        return (value << 8) / divisor;
    }

    /**
     * hi is tested first, so if lo exceeds hi the result is hi.
     */
    public static final int clamp(int value, int lo, int hi) {
        if (value > hi) {
            return hi;
        }
        if (value < lo) {
            return lo;
        }
        return value;
    }

    /**
     * Reduces a random int modulo bound, as in nextRandom(100) for percent rolls; bound must not
     * be 0.
     */
    public static final int nextRandom(int bound) {
        return Math.abs(random.nextInt()) % bound;
    }

    // Approximates sqrt(dx * dx + dy * dy) with shifts only.
    public static final int approxDistance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int big = dx > dy ? dx : dy;
        int small = dx > dy ? dy : dx;
        // The shifts weigh the larger side by 246 / 256 and the smaller by 102 / 256; for (3, 4):
        // 4 * 246 + 3 * 102 = 1290, and 1290 >> 8 = 5.
        return ((big << 8) + (big << 3) - (big << 4) - (big << 1) + (small << 7) - (small << 5) + (small << 3) - (small << 1)) >> 8;
    }

    /**
     * Equals value % mod only when mod is a power of two: modPow2(35, 16) = 35 & 15 = 3, and for
     * -35 the result is 13, still within 0..mod-1.
     */
    public static final int modPow2(int value, int mod) {
        return value & (mod - 1);
    }

    public static final int absValue(int value) {
        return value >= 0 ? value : -value;
    }

    /**
     * Returns (scaledA * scaledB >> 8) + (scaleA * scaleB >> 8); with scaledA 512, scaledB 128,
     * scaleA 256 and scaleB 256 that is 256 + 256 = 512.
     */
    public static final int scaledSum(int scaledA, int scaleA, int scaledB, int scaleB) {
        return scaleFixed(scaledA, scaledB) + scaleFixed(scaleA, scaleB);
    }

    /**
     * Rectangles that only share an edge count as intersecting: x1 = 0, w1 = 10, x2 = 10 passes
     * the first test because 10 < 10 is false.
     */
    public static final boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (x1 + w1 < x2) {
            return false;
        }
        if (x1 > x2 + w2) {
            return false;
        }
        if (y1 + h1 < y2) {
            return false;
        }
        return y1 <= y2 + h2;
    }

    /**
     * Returns the sine of an angle in degrees, scaled by 256, so results run from -256 to 256.
     * Angles outside 0..359, negative ones too, wrap into that range first.
     */
    public static final int sin(int i) {
        // Java's % keeps the sign of i, so adding 360 before the second % maps any int into
        // 0..359; -30 becomes 330.
        int angle = (i % 360 + 360) % 360;
        // Folds by quadrant: 91 to 180 mirror as 180 - angle, 181 to 270 negate angle - 180, 271
        // to 359 negate 360 - angle; sin(200) = -sinTable[20] = -87 and sin(330) = -sinTable[30] =
        // -127.
        return (angle <= 270 || angle > 360) ? (angle <= 180 || angle > 270) ? (angle <= 90 || angle > 180) ? sinTable[angle] : sinTable[180 - angle] : -sinTable[angle - 180] : -sinTable[360 - angle];
    }

    /**
     * A quarter-turn shift, so cos(0) = sin(90) = sinTable[90] = 256.
     */
    public static final int cos(int i) {
        return sin(i + 90);
    }

    public static void drawBorder(Graphics graphics, int left, int top, int height) {
        // On screens under 208 px high the box is forced to left 12, top 12 and height 64, unless
        // Dialog.mode is 1 with a dialog open.
        if ((Dialog.mode != 1 || Dialog.state == 0) && MainCanvas.screenHeight < 208) {
            left = 12;
            top = 12;
            height = 64;
        }
        // The box spans the screen minus a margin of left on both sides, and the 12 px edge tiles
        // sit outside it.
        int width = MainCanvas.screenWidth - (left * 2);
        int boxTop = top;
        // A top at or below the screen bottom places the box 20 px above the bottom edge instead.
        if (top >= MainCanvas.screenHeight) {
            boxTop = (MainCanvas.screenHeight - height) - 20;
        }
        graphics.setColor(2312840);
        graphics.setClip(left, boxTop, width, height);
        graphics.fillRect(left, boxTop, width, height);
        int topRow = boxTop;
        // Left and right edge tiles step down 12 px; the last one is snapped to end at the box
        // bottom, then +100 ends the loop, so with boxTop 0 and height 30 tiles go at 0, 12 and
        // 18.
        while (topRow <= boxTop + height) {
            if (topRow + 12 > boxTop + height) {
                topRow = (boxTop + height) - 12;
            }
            // Each piece is a 12 x 12 clip with image 3 shifted so that a different part of it
            // shows for each side.
            graphics.setClip(left - 12, topRow, 12, 12);
            ImageLoader.drawImage(graphics, GameAssets.images[3], (left - 12) - 39, topRow, 0);
            graphics.setClip(left + width, topRow, 12, 12);
            ImageLoader.drawImage(graphics, GameAssets.images[3], (left + width) - 51, topRow, 0);
            if (topRow == (boxTop + height) - 12) {
                topRow += 100;
            }
            topRow += 12;
        }
        int leftStep = left;
        // Top and bottom edge tiles step right 12 px up to left + width - 2, with the last one
        // snapped to end at the box's right edge, as in the vertical loop.
        while (leftStep <= width + 4 + left - 6) {
            if (leftStep + 12 > left + width) {
                leftStep = (left + width) - 12;
            }
            graphics.setClip(leftStep, boxTop - 12, 12, 12);
            ImageLoader.drawImage(graphics, GameAssets.images[3], leftStep - 39, (boxTop - 12) - 12, 0);
            graphics.setClip(leftStep, boxTop + height, 12, 12);
            ImageLoader.drawImage(graphics, GameAssets.images[3], leftStep - 51, (boxTop + height) - 12, 0);
            if (leftStep == (left + width) - 12) {
                leftStep += 100;
            }
            leftStep += 12;
        }
        // The four corner pieces are drawn last, over the ends of the edge runs.
        graphics.setClip(left - 12, boxTop - 12, 12, 12);
        ImageLoader.drawImage(graphics, GameAssets.images[3], (left - 12) - 63, boxTop - 12, 0);
        graphics.setClip(left + width, boxTop - 12, 12, 12);
        ImageLoader.drawImage(graphics, GameAssets.images[3], (left + width) - 75, boxTop - 12, 0);
        graphics.setClip(left - 12, boxTop + height, 12, 12);
        ImageLoader.drawImage(graphics, GameAssets.images[3], (left - 12) - 63, (boxTop + height) - 12, 0);
        graphics.setClip(left + width, boxTop + height, 12, 12);
        ImageLoader.drawImage(graphics, GameAssets.images[3], (left + width) - 75, (boxTop + height) - 12, 0);
    }

    public static final void drawText(String text, int x, int baseline, int fontIdx, int imageIdx, Graphics graphics) {
        // A null text draws nothing.
        if (text == null) {
            return;
        }
        int length = text.length();
        for (int i = 0; i < length; i++) {
            // Casting to byte keeps only the low 8 bits of the char; fontChar is searched in order
            // and a character not found falls back to glyph 0.
            byte ch = (byte) text.charAt(i);
            if (ch != ' ') {
                byte glyph = 0;
                byte candidate = 0;
                while (candidate < GameAssets.fontGlyphCount[fontIdx]) {
                    if (ch == GameAssets.fontChar[fontIdx][candidate]) {
                        glyph = candidate;
                        break;
                    }
                    candidate = (byte) (candidate + 1);
                }
                // Clips to the glyph's cell, then draws the whole font image shifted by glyphSrcX
                // so only that glyph shows at x.
                graphics.setClip(x, baseline - GameAssets.glyphAscent[fontIdx][glyph], GameAssets.glyphWidth[fontIdx][glyph], GameAssets.glyphHeight[fontIdx][glyph]);
                ImageLoader.drawImage(graphics, GameAssets.images[imageIdx], x - GameAssets.glyphSrcX[fontIdx][glyph], baseline - GameAssets.glyphAscent[fontIdx][glyph], 0);
                x += GameAssets.glyphWidth[fontIdx][glyph] + GameAssets.fontSpacing[fontIdx];
            } else {
                // A space advances a fixed 4 px without looking up a glyph.
                x += 4;
            }
        }
    }

    public static final void drawWrappedText(String text, int x, int baseline, int fontIdx, int imageIdx, Graphics graphics, int clipX, int clipY, int clipW, int clipH, int endPos, int startPos) {
        boolean wrap;
        if (text == null) {
            return;
        }
        int curX = x;
        // Words wrap against clipX + clipW - 10, 10 px short of the clip's right edge.
        int totalW = clipW - 10;
        int curY = baseline + lineOffset;
        int length = text.length();
        int i = startPos;
        while (true) {
            int curPos = i;
            // Drawing stops at endPos or at the end of the text, whichever comes first.
            if (curPos < length && curPos < endPos) {
                // Starting from curX makes wordW the x at which the rest of the word would end.
                int wordW = curX;
                int midMark = -1;
                // Measure the word starting here to decide whether it must wrap.
                for (int scanPos = curPos; scanPos < length; scanPos++) {
                    byte scanCh = (byte) text.charAt(scanPos);
                    if (scanCh == ' ' || scanCh == '*') {
                        break;
                    }
                    byte glyph = 0;
                    byte candidate = 0;
                    while (candidate < GameAssets.fontGlyphCount[fontIdx]) {
                        if (scanCh == GameAssets.fontChar[fontIdx][candidate]) {
                            glyph = candidate;
                            break;
                        }
                        candidate = (byte) (candidate + 1);
                    }
                    wordW += GameAssets.glyphWidth[fontIdx][glyph] + GameAssets.fontSpacing[fontIdx];
                    // The first '-' (code 45) records where the word could end after it.
                    if (scanCh == 45 && midMark < 0) {
                        midMark = wordW;
                    }
                }
                // A word that overruns the limit moves to a new line unless its first hyphen still
                // fits; measuring again from the next character then finds no hyphen, so the rest
                // wraps and the word breaks just after the hyphen.
                if (wordW > clipX + totalW) {
                    if (midMark < 0) {
                        wrap = true;
                    } else {
                        wrap = midMark > clipX + totalW;
                    }
                    if (wrap) {
                        curX = x;
                        curY += 12;
                    }
                }
                // When the next line would fall outside the clip, the stop position and this
                // page's start are recorded and wrapDone is set.
                if (curY >= clipY + clipH) {
                    wrapEnd = curPos;
                    // Slots from 1 on are searched for startPos; it goes into the first empty slot
                    // only if no earlier slot already holds it.
                    for (int slot = 1; slot < wrapMarks.length && wrapMarks[slot] != startPos; slot++) {
                        if (wrapMarks[slot] == 0) {
                            wrapMarks[slot] = startPos;
                            break;
                        }
                    }
                    wrapDone = 1;
                    return;
                }
                endOfText = i + 1 >= length;
                byte ch = (byte) text.charAt(i);
                if (ch == '*') {
                    curX = x;
                    curY += 12;
                } else if (ch == ' ') {
                    // Unlike drawText, a space here advances by glyph 0's width plus the font
                    // spacing.
                    curX += GameAssets.glyphWidth[fontIdx][0] + GameAssets.fontSpacing[fontIdx];
                } else {
                    byte glyph = 0;
                    byte candidate = 0;
                    while (candidate < GameAssets.fontGlyphCount[fontIdx]) {
                        if (ch == GameAssets.fontChar[fontIdx][candidate]) {
                            glyph = candidate;
                            break;
                        }
                        candidate = (byte) (candidate + 1);
                    }
                    // Glyphs above the baseline are advanced but not drawn, so lineOffset -24
                    // hides the first two lines and draws from the third.
                    if (curY >= baseline) {
                        graphics.setClip(curX, curY - GameAssets.glyphAscent[fontIdx][glyph], GameAssets.glyphWidth[fontIdx][glyph], GameAssets.glyphHeight[fontIdx][glyph]);
                        ImageLoader.drawImage(graphics, GameAssets.images[imageIdx], curX - GameAssets.glyphSrcX[fontIdx][glyph], curY - GameAssets.glyphAscent[fontIdx][glyph], 0);
                    }
                    curX += GameAssets.glyphWidth[fontIdx][glyph] + GameAssets.fontSpacing[fontIdx];
                }
            } else {
                return;
            }
            i++;
        }
    }

    public static final void handleKey(int key) {
        byte nextAction;
        // No input is taken while the player is frozen or a finished round is being shown.
        if (PlayerLogic.frozen || GameState.dirty) {
            return;
        }
        // In cheat mode keypad 7 resets the player and keypad 9 ends the level as if completed and
        // flags a new record.
        if (HappyFeet.cheatMode) {
            if (key == Canvas.KEY_NUM7) {
                PlayerLogic.reset();
            }
            if (MainCanvas.pendingKey == Canvas.KEY_NUM9) {
                Sprite.removeDead();
                PlayerLogic.setState(9);
                GameState.dirty = true;
                changeState((byte) 5, true);
                // With no time left, the elapsed time is formatted for the record.
                if (GameState.timeLeft == 0) {
                    GameState.formatTime(GameState.elapsed, true);
                }
                GameState.newRecord = true;
            }
        }
        // Control strength for movement in air or in motion: with speed 256 it stays 256 on the
        // ground, becomes 32 in the air, and 16 when the pressed key opposes the current
        // horizontal velocity.
        int control = PlayerLogic.player.speed;
        if (PlayerLogic.isAirborne()) {
            // The reversal test reads MainCanvas.pendingKey rather than key: keypad 4 while velX
            // is positive, or 6 while it is negative.
            if ((MainCanvas.pendingKey != Canvas.KEY_NUM4 || PlayerLogic.player.velX <= 0) && (MainCanvas.pendingKey != Canvas.KEY_NUM6 || PlayerLogic.player.velX >= 0)) {
                control /= 8;
            } else {
                control /= 16;
            }
        }
        // A hit halves control for this one call and is then cleared.
        if (PlayerLogic.wasHit) {
            control /= 2;
            PlayerLogic.wasHit = false;
        }
        // Key effects depend on PlayerLogic.state; each case either sets a state and returns, or
        // sets nextAction for the setState at the end of its branch.
        switch (PlayerLogic.state) {
            case 0:
                switch (key) {
                    // The burst spawns on the side opposite the facing direction.
                    case Canvas.KEY_NUM2:
                        if (PlayerLogic.player.direction == -1) {
                            ParticleEffects.spawnBurstRight();
                        } else {
                            ParticleEffects.spawnBurstLeft();
                        }
                        PlayerLogic.setState(3);
                        return;
                    // From state 0 the first step uses the full speed, not the reduced control.
                    case Canvas.KEY_NUM4:
                        ParticleEffects.spawnSmokeRight();
                        PlayerLogic.player.impulseX -= PlayerLogic.player.speed;
                        PlayerLogic.player.direction = -1;
                        PlayerLogic.setState(1);
                        return;
                    case Canvas.KEY_NUM5:
                        PlayerLogic.setState(9);
                        return;
                    case Canvas.KEY_NUM6:
                        ParticleEffects.spawnSmokeLeft();
                        PlayerLogic.player.impulseX += PlayerLogic.player.speed;
                        PlayerLogic.player.direction = 1;
                        PlayerLogic.setState(1);
                        return;
                    // Keypad 8 looks for a floor further down to drop through to; it is refused
                    // while a pendingSprite is set.
                    case Canvas.KEY_NUM8:
                        if (PlayerLogic.pendingSprite != null) {
                            return;
                        }
                        // scanY starts at one tile and grows before each probe, so the first probe
                        // is two tiles below the player; a probe near the bound derived from
                        // mapCols, or a tile index of 35 or 23, cancels the drop.
                        int levelEnd = (TileMap.mapCols * TileMap.tileSize) << 8;
                        int scanY = TileMap.tileSize << 8;
                        // Look down for a solid tile to drop onto, stopping at blocking tiles or the map bottom.
                        do {
                            if (scanY + PlayerLogic.player.posY >= levelEnd - (TileMap.tileSize << 8)) {
                                return;
                            }
                            scanY += TileMap.tileSize << 8;
                            if (Sprite.tileIndexAt(PlayerLogic.player, 0, scanY) == 35) {
                                return;
                            }
                            if (Sprite.tileIndexAt(PlayerLogic.player, 0, scanY) == 23) {
                                return;
                            }
                        } while (!Sprite.collides(PlayerLogic.player, 0, scanY));
                        // A floor was found, so the player is nudged down by 256 and starts
                        // falling with slipping set.
                        MainCanvas.sendFireKey();
                        PlayerLogic.player.posY += 256;
                        PlayerLogic.setState(4);
                        PlayerLogic.slipping = true;
                        return;
                    default:
                        return;
                }
            case 1:
                switch (key) {
                    case Canvas.KEY_NUM2:
                        if (PlayerLogic.player.direction == -1) {
                            ParticleEffects.spawnBurstRight();
                        } else {
                            ParticleEffects.spawnBurstLeft();
                        }
                        nextAction = 3;
                        break;
                    case Canvas.KEY_NUM4:
                        // While in state 1, movement uses the reduced control value; turning
                        // around spawns smoke and sets a turn frame.
                        PlayerLogic.player.impulseX -= control;
                        if (PlayerLogic.player.direction == 1) {
                            ParticleEffects.spawnSmokeRight();
                            PlayerLogic.setActionFrame(6);
                        }
                        PlayerLogic.player.direction = -1;
                        return;
                    case Canvas.KEY_NUM5:
                        nextAction = 9;
                        break;
                    case Canvas.KEY_NUM6:
                        PlayerLogic.player.impulseX += control;
                        if (PlayerLogic.player.direction == -1) {
                            ParticleEffects.spawnSmokeLeft();
                            PlayerLogic.setActionFrame(1);
                        }
                        PlayerLogic.player.direction = 1;
                        return;
                    default:
                        return;
                }
                PlayerLogic.setState(nextAction);
                return;
            case 2:
                switch (key) {
                    case Canvas.KEY_NUM2:
                        nextAction = 12;
                        break;
                    case Canvas.KEY_NUM5:
                        // Keypad 5 in state 2 works only when tileAt one step (256) below the
                        // player returns 0.
                        if (Sprite.tileAt(PlayerLogic.player, 0, 256) == 0) {
                            nextAction = 9;
                            break;
                        } else {
                            return;
                        }
                    default:
                        return;
                }
                PlayerLogic.setState(nextAction);
                return;
            // In states 3 and 5, any key other than keypad 2 leads to state 4 through the final
            // setState.
            case 3:
            case 5:
                if (key != Canvas.KEY_NUM2) {
                    nextAction = 4;
                    break;
                } else {
                    return;
                }
            case 4:
                switch (key) {
                    case Canvas.KEY_NUM2:
                        // Keypad 2 in state 4 moves to state 5 only while stateTimer is positive.
                        if (PlayerLogic.stateTimer > 0) {
                            PlayerLogic.setState(5);
                            return;
                        }
                        return;
                    case Canvas.KEY_NUM4:
                        // Turning in state 4 flips the facing and reverses velX, keeping its
                        // magnitude.
                        if (PlayerLogic.player.direction == 1) {
                            PlayerLogic.setActionFrame(8);
                            PlayerLogic.player.direction = -1;
                            PlayerLogic.player.velX = -PlayerLogic.player.velX;
                            return;
                        }
                        return;
                    case Canvas.KEY_NUM6:
                        if (PlayerLogic.player.direction == -1) {
                            PlayerLogic.setActionFrame(3);
                            PlayerLogic.player.direction = 1;
                            PlayerLogic.player.velX = -PlayerLogic.player.velX;
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 10:
                // Keys count in state 10 only while the player is airborne.
                if (!PlayerLogic.isAirborne()) {
                    return;
                }
                switch (key) {
                    case Canvas.KEY_NUM2:
                        nextAction = 3;
                        break;
                    case Canvas.KEY_NUM4:
                    case Canvas.KEY_NUM6:
                        nextAction = 1;
                        break;
                    case Canvas.KEY_NUM5:
                        nextAction = 9;
                        break;
                    default:
                        return;
                }
                PlayerLogic.setState(nextAction);
                return;
            default:
                return;
        }
        // Reached only from states 3 and 5, with nextAction set to 4.
        PlayerLogic.setState(nextAction);
    }

    /**
     * value * 256 >> 8 gives back value unchanged while value * 256 fits in an int.
     */
    public static final int toFixedInt(int value) {
        return scaleFixed(value, 256);
    }
}
