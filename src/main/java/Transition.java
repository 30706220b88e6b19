/*
 * Runs a screen wipe as a small state machine. start sets kind and phase, update advances
 * counters[0] each frame and moves the phase from 1 (cover) to 3 (reveal) to 0 (idle), and draw
 * paints the matching white bands. As phase 1 completes, the game may be sent to state 7 or 10,
 * and GameState.tickOffset watches phase 1 to keep the HUD hidden.
 */
import javax.microedition.lcdui.Graphics;

public final class Transition
{

    /**
     * Number of 40 px bands needed to cover the screen, plus one for the remainder: a 320 px high
     * screen gives 9.
     */
    public static final int rowCount = MainCanvas.screenHeight / 40 + 1;

    /**
     * Frames per half of a kind 1 wipe: a 240 px wide screen gives 24.
     */
    public static final int stepDelay = MainCanvas.screenWidth / 10;

    public static byte phase = 0;

    public static byte kind = 0;

    public static int[] counters = new int[1];

    /**
     * counters[0] starts at -5, so the edge waits a few frames before it moves on screen; option
     * and reserved are not used.
     */
    public static final void start(byte newKind, byte option, byte newPhase, byte reserved)
    {
        counters[0] = -5;
        phase = newPhase;
        kind = newKind;
    }

    public static final void update()
    {
        if (phase == 0) {
            return;
        }

        switch (kind) {
            default:
                break;
            // Kind 1 counts up by one per frame, so with stepDelay 24 the cover phase ends after
            // 30 frames from -5.
            case 1:
                switch (phase) {
                    default:
                        return;
                    case 1:
                        int i = 0;
                        counters[i] = counters[i] + 1;
                        if (counters[i] > stepDelay) {
                            // Removes the particle at index 0 while ParticleEffects.count is above
                            // 0.
                            while (i < ParticleEffects.count) {
                                ParticleEffects.removeParticle(i);
                            }

                            if (GameState.currentLevel == 20 && GameState.distance > 0 && GameEngine.state == 4) {
                                counters[i] = 0;
                                phase = 3;
                                GameEngine.changeState((byte) 7, true);
                            }

                            // With newRecord set, the first frame past the delay requests state 10
                            // and returns with phase still 1. On later frames state or nextState
                            // is 10, so control falls through to phase 3.
                            if (GameState.newRecord) {
                                if (GameEngine.state != 10 && GameEngine.nextState != 10) {
                                    GameEngine.changeState((byte) 10, false);
                                    return;
                                }
                            }

                            counters[i] = 0;
                            phase = 3;
                            return;
                        }
                        return;
                    case 3:
                        counters[0]++;
                        if (counters[0] > stepDelay) {
                            phase = 0;
                            return;
                        }
                        return;
                }
            // Kind 2 steps by 2 and switches once past 16, so from -5 each half takes 11 frames.
            case 2:
                switch (phase) {
                    default:
                        return;
                    case 1:
                        counters[0] = counters[0] + 2;
                        if (counters[0] > 16) {
                            if (GameState.newRecord) {
                                if (GameEngine.state != 10 && GameEngine.nextState != 10) {
                                    GameEngine.changeState((byte) 10, false);
                                    return;
                                }
                            }

                            counters[0] = 0;
                            phase = 3;
                            return;
                        }
                        return;
                    case 3:
                        counters[0] = counters[0] + 2;
                        if (counters[0] > 16) {
                            phase = 0;
                            return;
                        }
                        return;
                }
        }
    }

    /**
     * Band i is shifted 10 px left per row, giving a diagonal edge at counters[0] * 16 - i * 10
     * with images[6] drawn along it. Phase 1 fills white left of the edge and phase 3 fills right
     * of it as the edge moves on. Phase 2 is solid white and is only reached through start, since
     * update never enters or leaves it.
     */
    public static final void draw(Graphics g)
    {
        if (phase == 0) {
            return;
        }

        switch (kind) {
            default:
                return;
            case 1:
            case 2:
                switch (phase) {
                    default:
                        return;
                    case 1:
                        g.setColor(16777215);
                        for (int i = 0; i < rowCount; i++) {
                            g.setClip(0, i * 40, counters[0] * 32 / 2 - i * 10 + 32, 40);
                            g.fillRect(0, i * 40, counters[0] * 32 / 2 - i * 10, 40);
                            ImageLoader.drawImage(g, GameAssets.images[6], counters[0] * 32 / 2 - i * 10, i * 40, 0);
                        }
                        return;
                    case 2:
                        g.setColor(16777215);
                        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                        return;
                    case 3:
                        g.setColor(16777215);
                        for (int i = 0; i < rowCount; i++) {
                            g.setClip(counters[0] * 32 / 2 - i * 10 - 32, i * 40, MainCanvas.screenWidth * 2, 40);
                            g.fillRect(counters[0] * 32 / 2 - i * 10, i * 40, MainCanvas.screenWidth * 2, 40);
                            ImageLoader.drawImage(g, GameAssets.images[6], counters[0] * 32 / 2 - i * 10 - 64, i * 40, 0);
                        }
                        return;
                }
        }
    }
}
