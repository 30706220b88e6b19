/**
 * Runs the player sprite as a state machine whose current state is the static state field.
 * setState applies one-time entry effects for a state: velocities, speed limits, gravity, drag,
 * animation frame and camera snap distance. update runs each state's per-tick exit tests and keeps
 * the player inside the level. checkCollisions tests the player's box against the sprite pool and
 * passes each overlap to handleCollision, which mostly reacts by calling setState. moveSprite
 * pushes the player out of solid tiles and applyDrag adds drag and slope impulses; they share
 * static flags, timers and checkpoint coordinates.
 */
public final class PlayerLogic {
    /**
     * Every method dereferences this sprite, so it must be assigned before any of them is called.
     */
    public static Sprite player;
    /**
     * Ground friction used by applyDrag. Each state entry sets its own value, and applyDrag
     * divides it by 16 when isAirborne holds.
     */
    public static int groundDrag = 0;
    /**
     * Set by a type 2 collision. While true, moveSprite does nothing, and checkCollisions only
     * tests types 7, 8 and 9, with their boxes doubled.
     */
    public static boolean frozen = false;
    /**
     * Set in moveSprite when a state 3 player is on tile 0 with tile -1 one tile below. It is
     * cleared in update once the player no longer collides at its own position.
     */
    public static boolean slipping = false;
    /**
     * Read once by the next update, which shifts the player by this sprite's speed and then clears
     * the reference.
     */
    public static Sprite pendingSprite = null;
    /**
     * Assigned the player sprite wherever a collision sends the player to state 7.
     */
    public static Sprite respawnSprite = null;
    /**
     * Set by type 24 checkpoints from the touched sprite's mode. Loaded when state 19 finishes its
     * transition.
     */
    public static int checkpointStage = 0;
    /**
     * Checkpoint position in sprite position units. Type 24 builds it from tile coordinates
     * shifted left by 8; type 3 copies the touched sprite's position directly.
     */
    public static int checkpointX = 0;
    public static int checkpointY = 0;
    /**
     * Glide destination set by a type 2 collision. Entering state 8 aims the player's velocity at
     * this point.
     */
    public static int targetX = 0;
    public static int targetY = 0;
    /**
     * Copied from a type 13 sprite's params[0]. Values 0 to 3 pick a slope table entry in state 6;
     * larger values are used directly as an angle for cos and sin.
     */
    public static int jumpKind = 0;
    /**
     * The last tile other than -1 or 0 found just under the player in state 2. State 6 uses it as
     * the slope index when jumpKind is 0.
     */
    public static int lastTileBelow = 0;
    /**
     * Set to 15 on entry to states 0 and 1. It only counts down in state 5, whose entry does not
     * reset it, so state 5 starts from whatever value is left.
     */
    public static int stateTimer;
    /**
     * Set to 30 when a hit is taken and decremented on every update without a floor. Entering
     * state 7 is refused while it is above zero, so a second hit within 30 updates is ignored.
     */
    public static int cooldown;
    /**
     * Number of updates in state 7 during which the player is pushed back, starting at 8.
     */
    public static int knockbackTimer;
    /**
     * Remaining updates of a state 8 glide, computed as distance divided by glide speed.
     */
    public static int glideTimer;
    /**
     * Updates left in state 18, set to 16 on entry. When it runs out, the player's entityKind
     * entry is restored.
     */
    public static int hitTimer;

    /**
     * Initial vertical velocity of a state 3 jump. It is negative, and state 3 waits until velY
     * returns to zero or above.
     */
    private static final int jumpVelocity = GameEngine.toFixedInt(-4608);
    private static final int walkSpeed = GameEngine.toFixedInt(1024);
    /**
     * Vertical velocity given on entry to state 12.
     */
    private static final int knockbackVelocity = GameEngine.toFixedInt(-2048);

    /**
     * Always switches the player to sheet 123 with animId 15, whatever the engine state. It then
     * takes the anim-th part of that sheet as the frame and restarts the frame timer from that
     * frame's tick count.
     */
    public static final void setAnimation(int anim) {
        player.type = 123;
        player.animId = 15;
        player.frame = GameAssets.spritePartIndex[GameAssets.entityFirstSprite[player.type] + anim];
        player.frameTimer = GameAssets.frameTicks[player.frame];
    }

    public static final void setActionFrame(int anim) {
        // In state 2, only anims 30, 31, 33 and 35 use sheet 100, with 30 and 31 remapped to
        // frames 1 and 6. State 4 always uses sheet 100. Otherwise the current type is kept.
        if (GameEngine.state == 2) {
            if (anim != 33 && anim != 35 && anim != 30 && anim != 30 && anim != 31) {
                player.type = 123;
                player.animId = 15;
            } else {
                player.type = 100;
                player.animId = 0;
                if (anim == 30) {
                    anim = 1;
                }
                if (anim == 31) {
                    anim = 6;
                }
            }
        }
        // Engine state 4 forces sheet 100 for every anim, with no remapping.
        if (GameEngine.state == 4) {
            player.type = 100;
            player.animId = 0;
        }
        // The frame is the anim offset from the first sprite of the current type, so anim must
        // fall inside that type's range. Example: in engine state 2, anim 31 becomes 6 on type
        // 100, giving spritePartIndex[entityFirstSprite[100] + 6].
        player.frame = GameAssets.spritePartIndex[GameAssets.entityFirstSprite[player.type] + anim];
        player.frameTimer = GameAssets.frameTicks[player.frame];
    }

    /**
     * Restores the counters saved at the last checkpoint, adds 3 lives and puts the player back at
     * the checkpoint coordinates in state 0.
     */
    public static final void reset() {
        GameState.items = GameState.checkpointItems;
        GameState.hits = GameState.checkpointHits;
        GameState.distance = GameState.checkpointDistance;
        GameState.addLife(3);

        // Runs before the position change. Because setState returns early when the state is
        // already 0, velocity is only cleared when the player was in some other state.
        setState(0);
        player.posX = checkpointX;
        player.posY = checkpointY;
        // The stage is reloaded by the current index, unlike the checkpoint path in update, which
        // loads checkpointStage.
        TileMap.loadStage(TileMap.stageIndex);
        // Centres the camera after the stage is loaded, so the view starts at the restored
        // position with no scrolling.
        Camera.snapTo(player.posX, player.posY);
    }

    /**
     * Applies a state's entry effects once. The state field is only assigned at the end, so any
     * code in a case that reads state still sees the previous state. Cases 7 and 12 can return
     * early, which leaves the state unchanged.
     */
    public static final void setState(int newState) {
        // Re-entering the current state is ignored, so entry values such as timers and velocities
        // are not reapplied.
        if (newState == state) {
            return;
        }

        // Measured before any case alters velocity. States 6 and 18 use this pre-entry speed.
        int speed = GameEngine.approxDistance(player.velX, player.velY);
        switch (newState) {
            case 0:
                Camera.snapDistance = 3072;
                stateTimer = 15;
                // A direction of -1 selects the left-facing variant of each animation pair. Here
                // that is 5 instead of 0.
                setActionFrame(player.direction == -1 ? 5 : 0);
                player.velX = 0;
                player.velY = 0;
                player.limitX = GameEngine.toFixedInt(4096);
                player.limitY = GameEngine.toFixedInt(4096);
                player.gravity = GameEngine.toFixedInt(512);
                groundDrag = GameEngine.toFixedInt(128);
                break;

            case 1:
                Camera.snapDistance = 3072;
                stateTimer = 15;
                setActionFrame(player.direction == -1 ? 6 : 1);
                player.limitX = GameEngine.toFixedInt(1536);
                player.limitY = GameEngine.toFixedInt(4096);
                player.gravity = GameEngine.toFixedInt(512);
                groundDrag = GameEngine.toFixedInt(192);
                break;

            case 2:
                Camera.snapDistance = 5888;
                // Picks the slope-dependent frame from the tile under the player. This state uses
                // raw drag, limit and gravity values rather than toFixedInt ones.
                chooseAction();
                MainCanvas.sendFireKey();
                groundDrag = 5;
                player.limitX = 32768;
                player.limitY = 32768;
                player.gravity = 512;
                break;

            case 3:
                Camera.snapDistance = 3072;
                setActionFrame(player.direction == -1 ? 7 : 2);
                // The jump keeps the previous state's limits and moves forward at walkSpeed in the
                // facing direction.
                player.velY = jumpVelocity;
                player.velX = walkSpeed * player.direction;
                player.gravity = GameEngine.toFixedInt(1024);
                break;

            case 4:
                Camera.snapDistance = 3072;
                // A pending key '2' is passed on through sendFireKey before the fall begins.
                if (MainCanvas.pendingKey == '2') {
                    MainCanvas.sendFireKey();
                }
                setActionFrame(player.direction == -1 ? 8 : 3);
                player.limitX = GameEngine.toFixedInt(4096);
                player.limitY = GameEngine.toFixedInt(4096);
                player.gravity = GameEngine.toFixedInt(1024);
                // Vertical velocity is cleared so the fall starts from rest.
                player.velY = 0;
                break;

            case 5:
                Camera.snapDistance = 3072;
                setActionFrame(player.direction == -1 ? 9 : 4);
                // Caps vertical speed at a small limit while the forward velocity is held at a
                // fixed value.
                player.limitY = GameEngine.toFixedInt(256);
                player.velX = GameEngine.toFixedInt(1024) * player.direction;
                break;

            case 6: {
                // Clamps the pre-entry speed. Above 4096 becomes 4096, and below 3000 also becomes
                // 4096. For example, 5000 and 2000 both give 4096, while 3500 stays 3500.
                if (speed > 4096) {
                    speed = 4096;
                }
                if (speed < 3000) {
                    speed = 4096;
                }
                Camera.snapDistance = 5888;
                // A velX of exactly 0 counts as facing left.
                player.direction = player.velX > 0 ? (byte) 1 : (byte) -1;
                int slope = lastTileBelow;
                switch (jumpKind) {
                    case 0:
                        break;
                    case 1:
                        slope = player.direction == 1 ? 7 : 6;
                        setActionFrame(player.direction == -1 ? 15 : 24);
                        break;
                    case 2:
                        slope = player.direction == 1 ? 9 : 4;
                        setActionFrame(player.direction == -1 ? 12 : 25);
                        break;
                    case 3:
                        slope = player.direction == 1 ? 10 : 3;
                        setActionFrame(player.direction == -1 ? 17 : 26);
                        break;
                    default:
                        setActionFrame(player.direction == -1 ? 36 : 37);
                        break;
                }
                // Kinds 0-3 launch along the slope table, higher kinds along their own angle
                int launchY;
                if (jumpKind < 4) {
                    player.velX = GameEngine.scaleFixed(-TileMap.sinTable[slope], speed) * player.direction;
                    launchY = TileMap.cosTable[slope];
                } else {
                    player.velX = GameEngine.scaleFixed(GameEngine.cos(jumpKind), speed) * player.direction;
                    launchY = -GameEngine.sin(jumpKind);
                }
                // Both launch components are multiplied by the facing direction before conversion
                // by toFixedInt below.
                player.velY = GameEngine.scaleFixed(launchY, speed) * player.direction;
                player.limitX = GameEngine.toFixedInt(32768);
                player.limitY = GameEngine.toFixedInt(32768);
                player.velX = GameEngine.toFixedInt(player.velX);
                player.velY = GameEngine.toFixedInt(player.velY);
                player.gravity = GameEngine.toFixedInt(512);
                break;
            }

            case 7:
                // While cooldown is above zero, the hit is ignored and the state stays as it was.
                if (cooldown > 0) {
                    return;
                }
                Camera.snapDistance = 3072;
                // Takes a life first, so the animation choice below sees the new count. Reaching
                // zero selects frames 40 and 41.
                GameState.addLife(-1);
                if (GameState.lives == 0) {
                    setActionFrame(player.direction == -1 ? 41 : 40);
                } else {
                    setActionFrame(player.direction == -1 ? 28 : 29);
                }
                player.velX = 0;
                player.velY = 0;
                player.limitX = GameEngine.toFixedInt(4096);
                player.limitY = GameEngine.toFixedInt(4096);
                player.gravity = GameEngine.toFixedInt(256) + GameEngine.toFixedInt(128);
                groundDrag = GameEngine.toFixedInt(128);
                player.gravity = GameEngine.toFixedInt(512);
                // Eight updates of knockback, and 30 updates before another hit can register.
                knockbackTimer = 8;
                cooldown = 30;
                break;

            case 8: {
                int glideSpeed = GameEngine.toFixedInt(6144);
                Camera.snapDistance = 5888;
                // Velocity is the vector to the target divided by its approximate length and
                // scaled to glideSpeed. The glide therefore runs in a straight line at a fixed
                // speed.
                int dx = targetX - player.posX;
                int dy = targetY - player.posY;
                int dist = GameEngine.approxDistance(dx, dy);
                player.velX = GameEngine.scaleFixed(GameEngine.divFixed(dx, dist), glideSpeed);
                player.velY = GameEngine.scaleFixed(GameEngine.divFixed(dy, dist), glideSpeed);
                player.limitX = glideSpeed;
                player.limitY = glideSpeed;
                player.gravity = 0;
                setActionFrame(player.direction == -1 ? 31 : 30);
                // Example: a target three glideSpeed units away gives 3, and state 17 follows
                // after three updates. A distance shorter than glideSpeed gives 0, which ends the
                // glide on the next update.
                glideTimer = dist / glideSpeed;
                break;
            }

            case 9:
                // The bounce depends on the engine state. States 1 and 3 bounce forward and up.
                // State 2 lifts the player and moves it right only when it is not within 16384 of
                // DanceGame.cameraLimitX. Other engine states only get the gravity and limits
                // below.
                if (GameEngine.state == 1 || GameEngine.state == 3) {
                    Camera.snapDistance = 3072;
                    setActionFrame(player.direction == -1 ? 32 : 33);
                    player.velX = GameEngine.toFixedInt(2048) * player.direction;
                    player.velY = GameEngine.toFixedInt(-3072);
                } else if (GameEngine.state == 2) {
                    player.velX = GameEngine.toFixedInt(player.posX > DanceGame.cameraLimitX - 16384 ? 0 : 1024);
                    player.velY = GameEngine.toFixedInt(-4096);
                    player.posY -= 1024;
                    setActionFrame(33);
                }
                player.gravity = GameEngine.toFixedInt(1024);
                player.limitX = GameEngine.toFixedInt(4096);
                player.limitY = GameEngine.toFixedInt(4096);
                break;

            case 10:
                Camera.snapDistance = 3072;
                // Locks the camera to the bottom of the player's box: the box height in pixels
                // shifted into position units and added to posY.
                Camera.lockY = player.posY + (GameAssets.entityBoxH[player.type] << 8);
                setActionFrame(player.direction == -1 ? 34 : 35);
                groundDrag = GameEngine.toFixedInt(96);
                if (player.direction == -1) {
                    // The shockwave is spawned on the side the player faces.
                    ParticleEffects.spawnShockwaveLeft();
                } else {
                    ParticleEffects.spawnShockwaveRight();
                }
                break;

            case 11:
            case 17:
                setActionFrame(player.direction == -1 ? 36 : 37);
                player.gravity = GameEngine.toFixedInt(1024);
                break;

            case 12:
                // Only entered when the tile just under the player is 0. Otherwise the call
                // changes nothing.
                if (Sprite.tileAt(player, 0, 256) != 0) {
                    return;
                }
                Camera.snapDistance = 5888;
                setActionFrame(player.direction == -1 ? 36 : 37);
                player.gravity = GameEngine.toFixedInt(512);
                player.velY = knockbackVelocity;
                break;

            case 13:
                setActionFrame(player.direction == -1 ? 36 : 37);
                Camera.snapDistance = 5888;
                player.limitX = GameEngine.toFixedInt(32768);
                player.limitY = GameEngine.toFixedInt(32768);
                // No gravity and no drag, so the player keeps its velocity until another state
                // takes over.
                player.gravity = 0;
                groundDrag = 0;
                break;

            case 15:
                Camera.snapDistance = 3072;
                setActionFrame(player.direction == -1 ? 36 : 37);
                player.velX = GameEngine.scaleFixed(player.velX, 512);
                // A raw upward velocity, unlike most states, which go through toFixedInt.
                player.velY = -512;
                break;

            case 16:
                Camera.snapDistance = 16384;
                setActionFrame(player.direction == -1 ? 36 : 37);
                // Zero limits and gravity hold the player still. A type 2 collision enters this
                // state together with frozen.
                player.limitX = GameEngine.toFixedInt(0);
                player.limitY = GameEngine.toFixedInt(0);
                player.gravity = GameEngine.toFixedInt(0);
                player.velY = 0;
                break;

            case 18:
                // Debris is sent opposite to the player's motion, with velocity divided by the
                // pre-entry speed.
                ParticleEffects.spawnDebris(GameEngine.divFixed(player.velX, speed) * -1,
                        GameEngine.divFixed(player.velY, speed) * -1);
                // The player's entityKind entry is cleared for the 16 updates of this state;
                // update sets it back to 1 when hitTimer runs out. The table is indexed by type,
                // so the change applies to the type as a whole.
                GameAssets.entityKind[player.type] = 0;
                hitTimer = 16;
                break;

            case 19:
                // Starts the screen transition. Update waits for phase 3 before moving the player
                // to the checkpoint.
                Transition.start((byte) 2, (byte) 2, (byte) 1, (byte) 0);
                player.gravity = 0;
                break;

            default:
                break;
        }

        // Assigned last so that setActionFrame, chooseAction and the early returns above all see
        // the old state.
        state = newState;
    }

    /**
     * Runs once per tick. It applies any pending shift, counts down cooldown, clears slipping,
     * enforces level bounds, and then runs the current state's transition tests. Several tests can
     * fire in one tick, and the last setState wins.
     */
    public static final void update() {
        if (pendingSprite != null) {
            // Direction codes 7, 4 and 1 shift the player left, and 9, 6 and 3 shift it right.
            // Codes 1, 2 and 3 also shift it down. No code shifts it up.
            if (pendingSprite.direction == 7 || pendingSprite.direction == 4 || pendingSprite.direction == 1) {
                player.posX -= pendingSprite.speed;
            }
            if (pendingSprite.direction == 9 || pendingSprite.direction == 6 || pendingSprite.direction == 3) {
                player.posX += pendingSprite.speed;
            }
            if (pendingSprite.direction == 1 || pendingSprite.direction == 2 || pendingSprite.direction == 3) {
                player.posY += pendingSprite.speed;
            }
            pendingSprite = null;
        }

        // No floor, so after 30 updates it goes negative. Only the test for a value above zero
        // matters.
        cooldown--;

        if (slipping && !Sprite.collides(player, 0, 0)) {
            slipping = false;
        }

        // Keep the player inside the level bounds
        if (state != 19 && GameEngine.state == 1) {
            int minX = 0;
            // Position of the last column, in position units. Multiplication binds before the
            // shift. Example: mapRows 10 and tileSize 16 give 9*16 = 144, shifted to 36864.
            int maxX = (TileMap.mapRows - 1) * TileMap.tileSize << 8;
            // Camera modes 4 and 6 move the left bound to the camera position plus or minus half
            // the screen width.
            switch (Camera.mode) {
                case 4:
                    minX = Camera.posX + MainCanvas.halfWidthFixed;
                    break;
                case 6:
                    minX = Camera.posX - MainCanvas.halfWidthFixed;
                    break;
                default:
                    break;
            }
            if (player.posX < minX) {
                player.posX = minX;
            }
            if (player.posX > maxX) {
                player.posX = maxX;
            }

            // State 16 skips the falling-out checks. Otherwise, leaving the area the camera mode
            // allows sends the engine to state 6.
            if (state != 16) {
                switch (Camera.mode) {
                    case 2:
                        if (player.posY < Camera.posY - MainCanvas.halfHeightFixed - 16384) {
                            GameEngine.changeState((byte) 6, false);
                        }
                        if (player.posY > Camera.posY + MainCanvas.halfHeightFixed) {
                            GameEngine.changeState((byte) 6, false);
                        }
                        break;
                    case 6:
                        // In mode 6, a player less than one tile from the left screen edge and
                        // standing in tile 12 takes a hit before the engine changes state.
                        if (Camera.toScreenX(player.posX) < TileMap.tileSize && Sprite.tileAt(player, 0, 0) == 12) {
                            setState(7);
                            GameEngine.changeState((byte) 6, false);
                        }
                        // The bottom of the map is mapCols * tileSize tiles deep, in position
                        // units.
                        if (player.posY > TileMap.mapCols * TileMap.tileSize << 8) {
                            GameEngine.changeState((byte) 6, false);
                        }
                        break;
                    case 8:
                        if (player.posY > Camera.posY + MainCanvas.halfHeightFixed) {
                            GameEngine.changeState((byte) 6, false);
                        }
                        break;
                    default:
                        if (player.posY > TileMap.mapCols * TileMap.tileSize << 8) {
                            GameEngine.changeState((byte) 6, false);
                        }
                        break;
                }
            }
        }

        Sprite.tileAt(player, 0, 0);

        switch (state) {
            case 0:
                Camera.lockY = player.posY;
                // No ground within toFixedInt(1024) below starts a fall. The standing test after
                // it can still override this in the same tick.
                if (!Sprite.collides(player, 0, GameEngine.toFixedInt(1024))) {
                    setState(4);
                }
                if (isStanding()) {
                    setState(2);
                }
                break;

            case 1:
                Camera.lockY = player.posY;
                if (!Sprite.collides(player, 0, GameEngine.toFixedInt(1024))) {
                    setState(4);
                }
                // Stopping is detected at speed 128 on isAirborne tiles and 64 elsewhere. In both
                // cases a pending '4' or '6' key keeps the player moving.
                if (isAirborne()) {
                    if (player.velX > -128 && player.velX < 128
                            && MainCanvas.pendingKey != '4' && MainCanvas.pendingKey != '6') {
                        setState(0);
                    }
                } else if (player.velX > -64 && player.velX < 64
                        && MainCanvas.pendingKey != '4' && MainCanvas.pendingKey != '6') {
                    setState(0);
                }
                if (isStanding()) {
                    setState(2);
                }
                break;

            case 2:
                Camera.lockY = player.posY;
                // Facing follows the sign of velX, and zero counts as left.
                player.direction = player.velX > 0 ? (byte) 1 : (byte) -1;
                chooseAction();

                // Holds the player to the ground. If it is not standing but ground lies within
                // toFixedInt(9096) below, it moves down in steps until isAtEdge holds.
                if (!isStanding() && Sprite.collides(player, 0, GameEngine.toFixedInt(9096))) {
                    while (!Sprite.isAtEdge(player)) {
                        player.posY += GameEngine.toFixedInt(256);
                    }
                }

                // Falling (velY at zero or above) uses six times the base gravity; rising uses
                // twice.
                player.gravity = GameEngine.toFixedInt(player.velY >= 0 ? 256 * 6 : 256 << 1);

                int runPower = GameEngine.toFixedInt(TileMap.tileSize << 8);
                // Only a positive velX beyond the threshold sprays particles, so this applies when
                // moving right.
                if (player.velX > runPower) {
                    ParticleEffects.spawnSpray(4,
                            player.posX + GameEngine.toFixedInt(256 << 3),
                            player.posY + GameEngine.toFixedInt(256 << 5),
                            15, 0xFFFFFF);
                }
                // Slower than toFixedInt(1024) and not standing on a tile from 2 to 11 drops back
                // to state 0.
                if (Math.abs(player.velX) < GameEngine.toFixedInt(256 << 2) && !isStanding()) {
                    setState(0);
                }

                int nearTile = Sprite.tileAt(player, 0, GameEngine.toFixedInt(256));
                // Tiles -1 and 0 are not recorded, so lastTileBelow keeps the last slope the
                // player actually stood on.
                if (nearTile != -1 && nearTile != 0) {
                    lastTileBelow = nearTile;
                }
                break;

            case 3:
                // The rise is over when velY is no longer negative, and the player switches to
                // state 5.
                if (player.velY >= 0) {
                    setState(5);
                }
                break;

            case 4:
                // On landing, bursts spawn on both sides. The player goes to state 2 on tiles 2 to
                // 11 and to state 1 otherwise.
                if (Sprite.isAtEdge(player)) {
                    ParticleEffects.spawnBurstRight();
                    ParticleEffects.spawnBurstLeft();
                    if (isStanding()) {
                        setState(2);
                    } else {
                        setState(1);
                    }
                }
                break;

            case 5:
                // Once the timer carried over from state 0 or 1 reaches zero, the player falls as
                // in state 4. A landing in the same tick overrides this.
                if (stateTimer == 0) {
                    setState(4);
                }
                if (Sprite.isAtEdge(player)) {
                    if (isStanding()) {
                        setState(2);
                    } else {
                        if (MainCanvas.pendingKey == '2') {
                            MainCanvas.sendFireKey();
                        }
                        setState(1);
                    }
                }
                if (stateTimer > 0) {
                    stateTimer--;
                }
                break;

            case 6:
                Camera.lockY = player.posY;
                chooseAction();
                // The launch ends when vertical velocity turns downward.
                if (player.velY > 0) {
                    setState(11);
                }
                break;

            case 7:
                // With no lives left the player stays in state 7 with no push. Otherwise it is
                // pushed back against its facing until knockbackTimer runs out.
                if (GameState.lives > 0) {
                    if (player.direction == 1) {
                        player.posX -= GameEngine.toFixedInt(512);
                    } else {
                        player.posX += GameEngine.toFixedInt(512);
                    }
                    knockbackTimer--;
                    if (knockbackTimer <= 0) {
                        setState(0);
                    }
                }
                return;

            case 8:
                Camera.lockY = player.posY;
                ParticleEffects.spawnSmokePair();
                // Counts down the updates computed on entry, then hands over to state 17.
                glideTimer--;
                if (glideTimer <= 0) {
                    setState(17);
                }
                break;

            case 17:
                // Falls through into the landing logic of states 9 and 11 after spawning smoke.
                ParticleEffects.spawnSmokePair();
            case 9:
            case 11:
                // Landing on tiles 2 to 11 returns to state 2. Landing anywhere else goes to state
                // 10, which in engine state 2 also starts a sprint.
                if (!isStanding()) {
                    if (Sprite.isAtEdge(player)) {
                        setState(10);
                        if (GameEngine.state == 2) {
                            ParticleEffects.spawnSparks(player);
                            DanceGame.startSprint();
                        }
                    }
                } else {
                    setState(2);
                }
                break;

            case 10:
                // In engine state 2, slowing below the threshold also tells DanceGame to go idle
                // and sprays particles before returning to state 0.
                if (GameEngine.state == 1) {
                    Camera.lockY = player.posY;
                    if (GameEngine.absValue(player.velX) < GameEngine.toFixedInt(64)) {
                        setState(0);
                    }
                    if (isStanding()) {
                        setState(2);
                    }
                } else if (GameEngine.state == 2) {
                    if (GameEngine.absValue(player.velX) < GameEngine.toFixedInt(64)) {
                        DanceGame.enterIdle();
                        setState(0);
                        ParticleEffects.spawnSpray(6,
                                player.posX + GameEngine.toFixedInt(256 << 3),
                                player.posY + GameEngine.toFixedInt(256 << 5),
                                8, 0xFFFFFF);
                    }
                    if (isStanding()) {
                        setState(2);
                    }
                }
                break;

            case 12:
                if (Sprite.isAtEdge(player)) {
                    setState(2);
                }
                break;

            case 15:
                if (Sprite.isAtEdge(player)) {
                    if (isStanding()) {
                        setState(2);
                    } else {
                        setState(1);
                    }
                }
                break;

            case 18:
                // Halves horizontal speed each update. Example: 4096 becomes 2048, then 1024.
                player.velX /= 2;
                hitTimer--;
                if (hitTimer <= 0) {
                    // Restored before setState(0), which may switch the player's sheet.
                    GameAssets.entityKind[player.type] = 1;
                    setState(0);
                }
                break;

            case 19:
                // Checkpoint stats are saved here so that reset can restore them later.
                if (Transition.phase == 3) {
                    player.posX = checkpointX;
                    player.posY = checkpointY;
                    GameState.checkpointItems = GameState.items;
                    GameState.checkpointHits = GameState.hits;
                    GameState.checkpointDistance = GameState.distance;
                    TileMap.loadStage(checkpointStage);
                    setState(0);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Reacts to one overlapping sprite according to its type. The first switch spawns a type 103
     * effect for types 7, 8, 9 and 121. The second applies the type's effect, usually a pickup, a
     * bounce through setState(9) or a hit through setState(7). Several enemy types use isTouching
     * to decide between a bounce and a hit.
     */
    private static void handleCollision(Sprite other) {

        switch (other.type) {
            case 7:
            case 8:
            case 9:
            case 121:
                Sprite.spawn((byte) 103,
                        other.posX + 1664,
                        other.posY + 1664,
                        0, 0, 0, 0);
                break;
            default:
                break;
        }

        switch (other.type) {
            case 4:
                GameState.addScore(1000);
                // The sprite is removed only when its params[3] is 0. Then the player bounces and
                // the engine moves to state 5.
                if (other.params[3] == 0) {
                    Sprite.removeDead();
                }
                setState(9);
                GameState.dirty = true;
                GameEngine.changeState((byte) 5, true);
                // When no time is left, the elapsed time is formatted before the record flag is
                // set.
                if (GameState.timeLeft == 0) {
                    GameState.formatTime(GameState.elapsed, true);
                }
                GameState.newRecord = true;
                return;

            case 7: // Hit pickup
                GameState.addHit();
                other.alive = false;
                return;

            case 9: // Life pickup
                GameState.addLife(3);
                other.alive = false;
                return;

            case 8: // Item pickup
                GameState.addItem();
                other.alive = false;
                return;

            case 10:
                // Mode 5 marks a sprite that has already been hit, so further contact does
                // nothing.
                if (other.mode == 5) {
                    return;
                }
                if (isTouching(other)) {
                    ParticleEffects.spawnSparks(other);
                    // A 121 sprite is spawned one tile above, moving opposite to this sprite, only
                    // when nextRandom(10) returns 0.
                    if (GameEngine.nextRandom(10) == 0) {
                        Sprite.spawn((byte) 121,
                                other.posX + 768,
                                other.posY - (TileMap.tileSize << 8),
                                -other.direction, 0, 0, 0);
                    }
                    // Only players outside the states listed in isInAirState get the bounce. velX
                    // is halved in that case.
                    if (!isInAirState()) {
                        setState(9);
                        player.velY = GameEngine.toFixedInt(-(256 << 3));
                        player.velX = player.velX >> 1;
                    }
                    Sprite.setAnimFrame(other, 10);
                    other.mode = 5;
                    other.timer = 16;
                } else {
                    setState(7);
                    respawnSprite = player;
                }
                return;

            case 11:
                if (other.mode == 4) {
                    return;
                }
                if (isTouching(other)) {
                    ParticleEffects.spawnSparks(other);
                    setState(9);
                    player.velY = GameEngine.toFixedInt(-(256 << 3));
                    // Bounces the player backward, against its facing, unlike types 12, 14 and 18,
                    // which push it forward.
                    player.velX = GameEngine.toFixedInt(256 << 2) * -player.direction;
                    other.mode = 4;
                    Sprite.setAnimFrame(other, 6);
                } else {
                    setState(7);
                    respawnSprite = player;
                }
                return;

            case 12:
                // Modes 1 and 4 make this sprite ignore contact.
                if (other.mode == 1) {
                    return;
                }
                if (other.mode == 4) {
                    return;
                }
                if (isTouching(other)) {
                    ParticleEffects.spawnSparks(other);
                    setState(9);
                    player.velY = GameEngine.toFixedInt(-(256 << 3));
                    player.velX = GameEngine.toFixedInt(256 << 2) * player.direction;
                    Sprite.setAnimFrame(other, 2);
                    other.mode = 4;
                    other.flags = 16 | 4;
                    other.gravity = GameEngine.toFixedInt(256 << 1);
                    other.limitY = GameEngine.toFixedInt(256 << 4);
                } else {
                    setState(7);
                    respawnSprite = player;
                }
                return;

            case 13:
                // Launches only happen from state 2 and at a speed above toFixedInt(768). jumpKind
                // is set before setState(6) reads it.
                if (state != 2) {
                    return;
                }
                if (GameEngine.absValue(player.velX) > GameEngine.toFixedInt(768)) {
                    jumpKind = other.params[0];
                    setState(6);
                }
                return;

            case 14:
                if (isTouching(other)) {
                    ParticleEffects.spawnSparks(other);
                    setState(9);
                    player.velY = GameEngine.toFixedInt(-(256 << 3));
                    player.velX = GameEngine.toFixedInt(256 << 2) * player.direction;
                    // Only a sprite in mode 1 releases a type 104 sprite one tile below itself.
                    if (other.mode == 1) {
                        Sprite.spawn((byte) 104,
                                other.posX + 768,
                                other.posY + (TileMap.tileSize << 8),
                                other.direction, 0, 0, 0);
                    }
                    Sprite.setAnimFrame(other, 4);
                    other.mode = 4;
                    other.timer = 8;
                } else {
                    setState(7);
                    respawnSprite = player;
                }
                return;

            case 17:
                if (other.mode == 8) {
                    return;
                }
                // A touch that isIsTouching accepts sets the sprite to mode 8 with a 64-update
                // timer, except in mode 12. Any other contact lifts the player half a tile and
                // flings it in the sprite's own direction.
                if (isTouching(other) && other.mode != 12) {
                    ParticleEffects.spawnSparks(other);
                    other.velY = 0;
                    other.timer = 64;
                    other.mode = 8;
                    Sprite.setAnimFrame(other, 4);
                    player.velY = GameEngine.toFixedInt(256 << 3) * -1;
                } else {
                    // Moves up by half a tile in position units and clears pending impulses so the
                    // fling velocity is not offset.
                    player.posY -= TileMap.tileSize / 2 << 8;
                    player.impulseX = 0;
                    player.impulseY = 0;
                    player.velX = GameEngine.toFixedInt(256 << 3) * other.direction;
                    player.velY = GameEngine.toFixedInt(256 << 3) * -1;
                }
                return;

            case 18:
                if (other.mode == 2) {
                    return;
                }
                if (isTouching(other)) {
                    ParticleEffects.spawnSparks(other);
                    other.velY = GameEngine.toFixedInt(256 << 3);
                    other.timer = 64;
                    other.mode = 2;
                    Sprite.setAnimFrame(other, 10);
                    setState(9);
                    player.velY = GameEngine.toFixedInt(-(256 << 3));
                    player.velX = GameEngine.toFixedInt(256 << 2) * player.direction;
                } else {
                    player.posY -= TileMap.tileSize / 2 << 8;
                    player.impulseX = 0;
                    player.impulseY = 0;
                    // The fling goes against the player's facing, whereas type 17 uses the
                    // sprite's direction.
                    player.velX = GameEngine.toFixedInt(256 << 3) * -player.direction;
                    player.velY = GameEngine.toFixedInt(256 << 3) * -1;
                }
                return;

            case 2: {
                // Offset of one screen width. It points right when the target column lies left of
                // the player, and left otherwise.
                int direction = MainCanvas.widthFixed * -1;
                if (other.params[0] * TileMap.tileSize << 8 < player.posX) {
                    direction *= -1;
                }
                Sprite.spawn((byte) 117,
                        Camera.posX + direction,
                        other.posY, direction < 0 ? 6 : 4, 0, 0, 0);
                targetX = other.params[0] * TileMap.tileSize << 8;
                // The shift applies after the subtraction, so the target is 32 pixels above the
                // tile row. Example: params[1] 5 and tileSize 16 give (80 - 32) << 8 = 12288.
                targetY = other.params[1] * TileMap.tileSize - 32 << 8;
                frozen = true;
                // When the target is to the left, the player turns to face it.
                if (direction >= 0) {
                    player.direction = -1;
                }
                setState(16);
                return;
            }

            case 104:
            case 101:
                ParticleEffects.spawnSparks(other);
                setState(7);
                if (other.type == 101) {
                    ParticleEffects.spawnSpray(4, other.posX, other.posY, 15, 0xFFFFFF);
                }
                other.alive = false;
                respawnSprite = player;
                return;

            case 121:
                // Collectible only once timer is at least 8 below params[3]. Example: params[3] 40
                // allows pickup when timer is 32 or lower.
                if (other.timer <= other.params[3] - 8) {
                    GameState.addLife(1);
                    other.alive = false;
                }
                return;

            case 24: // Checkpoint
                // Only records the checkpoint; state 19 later applies it and saves the counters.
                checkpointStage = other.mode;
                checkpointX = other.params[0] * TileMap.tileSize << 8;
                checkpointY = other.params[1] * TileMap.tileSize << 8;
                setState(19);
                return;

            case 26:
                if (other.timer > 0 || Menu.active) {
                    return;
                }
                // timer 32 blocks a second trigger until it counts back down. The text position is reset so
                // the sign text starts from its beginning.
                other.timer = 32;
                GameEngine.wrapEnd = 0;
                // The text comes from localeStrings at index 2 + params[0], so params[0] selects
                // the sign.
                Dialog.start(GameAssets.localeStrings[2 + other.params[0]], 0x10, 0x14, 0x20 << 1, 0x00);
                Sprite.setAnimFrame(other, 2);
                return;

            case 3: {
                // The box is computed in screen coordinates, and each bolt position is converted
                // back to world units by shifting left 8, adding the camera position and
                // subtracting half the screen size.
                int baseX = GameAssets.entityBoxX[other.type] + Camera.toScreenX(other.posX);
                int baseY = GameAssets.entityBoxY[other.type] + Camera.toScreenY(other.posY);
                byte width = GameAssets.entityBoxW[other.type];
                byte height = GameAssets.entityBoxH[other.type];

                // Spawn bolts around an ellipse centred on the sprite
                for (int i = 0; i < Sprite.segments; i++) {
                    // Segments are spaced evenly around 360 degrees and offset by Sprite.angle,
                    // wrapping with the modulo.
                    int angle = (i * 360 / Sprite.segments + Sprite.angle) % 360;
                    // Horizontal and vertical radii get different scale factors, which makes the
                    // ring an ellipse.
                    int rx = GameEngine.scaleFixed(Sprite.radius << 8, 128);
                    int ry = GameEngine.scaleFixed(Sprite.radius << 8, 512);
                    int px = GameEngine.scaleFixed(GameEngine.cos(angle), rx);
                    int py = GameEngine.scaleFixed(GameEngine.sin(angle), ry);
                    int rotX = GameEngine.scaleFixed(px, GameEngine.cos(0)) - GameEngine.scaleFixed(py, GameEngine.sin(0));
                    int rotY = GameEngine.scaleFixed(px, GameEngine.sin(0)) + GameEngine.scaleFixed(py, GameEngine.cos(0));
                    ParticleEffects.spawnBolt(
                            (baseX + (width >> 1) - (rotX >> 8) << 8) + Camera.posX - MainCanvas.halfWidthFixed,
                            (baseY + (height >> 1) + (rotY >> 8) << 8) + Camera.posY - MainCanvas.halfHeightFixed - 4096);
                }
                // The touched sprite's own position becomes the checkpoint, without changing
                // checkpointStage. The sprite is then removed.
                checkpointX = other.posX;
                checkpointY = other.posY;
                other.alive = false;
                return;
            }

            case 5:
                if (KeyRound.state != 0) {
                    return;
                }
                // Only entered while moving through the air in states 6, 8 or 11, and only when
                // KeyRound is idle.
                if (state != 6 && state != 8 && state != 11) {
                    return;
                }
                KeyRound.anchor = other;
                player.flags = 2;
                setActionFrame(player.direction == -1 ? 31 : 30);
                // Fixes the player at an offset from the anchor sprite before the engine switches
                // to state 3.
                player.posX = other.posX + 3072;
                player.posY = other.posY + 1024;
                GameEngine.changeState((byte) 3, false);
                KeyRound.initSlots(other.params[2]);
                return;

            case 19:
                setState(7);
                ParticleEffects.spawnSparks(other);
                respawnSprite = player;
                return;

            case 20:
                if (isTouching(other)) {
                    ParticleEffects.spawnSparks(other);
                    setState(9);
                    player.velY = GameEngine.toFixedInt(-2048);
                    player.velX = GameEngine.toFixedInt(1024) * player.direction;
                    Sprite.setAnimFrame(other, 8);
                    other.timer = 35;
                } else {
                    setState(7);
                    respawnSprite = player;
                }
                return;

            case 22:
                // Set on any contact with a type 22 sprite. States 2, 6, 8, 11 and 17 become state
                // 18, state 4 only shows sparkles, and other states spray particles while moving.
                wasHit = true;
                switch (state) {
                    case 2:
                    case 6:
                    case 8:
                    case 11:
                    case 17:
                        setState(18);
                        return;
                    case 4:
                        ParticleEffects.spawnSparkles();
                        return;
                    default:
                        if (GameEngine.absValue(player.velX) > 0) {
                            ParticleEffects.spawnSpray(2,
                                    player.posX + 2048,
                                    player.posY + 4096,
                                    8, 0xFFFFFF);
                        }
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Skipped entirely while frozen. While slipping, it slides the player along tiles 1 and 12 and
     * returns. Otherwise, after special cases for states 13, 3 and 2, it pushes the player out of
     * any solid tile.
     */
    public static final void moveSprite() {
        if (frozen) {
            return;
        }

        if (slipping) {
            int tile;
            if (Sprite.tileAt(player, 0, 0) == 1 || Sprite.tileAt(player, 0, 0) == 12) {
                tile = Sprite.tileAt(player, 0, 0);
                // Steps by the tile's entries in cosTable and sinTable until the tile under the
                // player changes.
                while (Sprite.tileAt(player, 0, 0) == tile) {
                    int newTile = Sprite.tileAt(player, 0, 0);
                    player.posX += TileMap.cosTable[newTile];
                    player.posY += TileMap.sinTable[newTile];
                }
            }
        }

        if (slipping) {
            return;
        }

        if (Sprite.collides(player, 0, 0)) {
            // A state 13 player moving upward passes through solid tiles.
            if (state == 13 && player.velY < 0) {
                return;
            }
            // In state 3 on tile 0, the player is not pushed out. It starts slipping instead when
            // the tile one tile below is -1.
            if (state == 3 && Sprite.tileAt(player, 0, 0) == 0) {
                if (Sprite.tileAt(player, 0, TileMap.tileSize << 8) == -1) {
                    slipping = true;
                }
                return;
            }
            // Hitting tile 12 or 1 while in state 2 halves horizontal speed.
            if (state == 2 && (Sprite.tileAt(player, 0, 0) == 12 || Sprite.tileAt(player, 0, 0) == 1)) {
                player.velX /= 2;
            }
        }

        // Push the player out of solid tiles
        while (Sprite.collides(player, 0, 0)) {
            int curTile = Sprite.tileAt(player, 0, 0);
            player.posX += TileMap.cosTable[curTile];
            player.posY += TileMap.sinTable[curTile];
        }
    }

    /**
     * Adds two impulses: drag opposite to velocity when isAtEdge holds, and a correction against
     * the slope direction. States 6, 12 and 19 get neither.
     */
    public static final void applyDrag() {
        if (state == 6 || state == 12 || state == 19) {
            return;
        }

        if (Sprite.isAtEdge(player)) {
            // Airborne drag is one sixteenth of ground drag. For example, groundDrag 128 gives 8.
            int drag = groundDrag / (isAirborne() ? 16 : 1);
            // Drag is velocity negated and scaled by the drag factor, so faster motion loses more.
            int dx = GameEngine.scaleFixed(-player.velX, drag);
            int dy = GameEngine.scaleFixed(-player.velY, drag);
            player.impulseX += dx;
            player.impulseY += dy;
        }

        // Slipping, free flight (13) and gliding (8) skip the slope correction.
        if (slipping || state == 13 || state == 8) {
            return;
        }

        int slopeAngle = Sprite.tileAt(player, 0, 0);
        if (Sprite.isAtEdge(player)) {
            if (slopeAngle == -1) {
                // When the player's own tile is -1, the tile one unit lower is used as the slope.
                slopeAngle = Sprite.tileAt(player, 0, 0x100);
            }
            // Remove the velocity component along the slope normal
            int dot = GameEngine.scaledSum(player.velX, player.velY, TileMap.cosTable[slopeAngle], TileMap.sinTable[slopeAngle])
                    + GameEngine.scaledSum(player.impulseX, player.impulseY, TileMap.cosTable[slopeAngle], TileMap.sinTable[slopeAngle]);
            // Negates the combined projection of velocity and impulse, so adding it back along the
            // slope vector cancels that component.
            dot = GameEngine.scaleFixed(dot, -256);
            player.impulseX += GameEngine.scaleFixed(TileMap.cosTable[slopeAngle], dot);
            player.impulseY += GameEngine.scaleFixed(TileMap.sinTable[slopeAngle], dot);
        }
    }

    public static final boolean isAirborne() {
        // Checks the tile index one tile below the player. Only indices 20 to 22 count.
        int tile = Sprite.tileIndexAt(player, 0, TileMap.tileSize << 8);
        return tile >= 20 && tile <= 22;
    }

    /**
     * Lists the states in which enemy contact counts as a bounce and no extra velocity is applied.
     */
    private static boolean isInAirState() {
        switch (state) {
            case 2:
            case 6:
            case 8:
            case 9:
            case 10:
            case 11:
                return true;
            default:
                return false;
        }
    }

    /**
     * Decides whether contact is a hit from above. Every contact counts in states 2, 6, 8, 9, 10
     * and 11. In state 4, only the bottom 8-pixel strip of the player's box is compared with the
     * top 8-pixel strip of the other's box. Any other state returns false, so the caller treats
     * the contact as a hit.
     */
    private static boolean isTouching(Sprite other) {
        switch (state) {
            case 2:
            case 6:
            case 8:
            case 9:
            case 10:
            case 11:
                return true;
            case 4:
                return GameEngine.rectsIntersect(
                        GameAssets.entityBoxX[player.type] + (player.posX >> 8),
                        GameAssets.entityBoxY[player.type] + (player.posY >> 8) + GameAssets.entityBoxH[player.type] - 8,
                        GameAssets.entityBoxW[player.type], 8,
                        GameAssets.entityBoxX[other.type] + (other.posX >> 8),
                        GameAssets.entityBoxY[other.type] + (other.posY >> 8),
                        GameAssets.entityBoxW[other.type], 8);
            default:
                break;
        }
        return false;
    }

    private static boolean isStanding() {
        if (!Sprite.isAtEdge(player)) {
            return false;
        }
        // Standing means isAtEdge holds and the tile just below is from 2 to 11.
        int tile = Sprite.tileAt(player, 0, 256);
        return tile >= 2 && tile <= 11;
    }

    /**
     * Chooses a slope frame from the tile just below the player. It returns without change on tile
     * -1, or on tile 0 while moving vertically.
     */
    private static void chooseAction() {
        int groundTile = Sprite.tileAt(player, 0, 256);
        if (groundTile == -1) {
            return;
        }
        if (groundTile == 0 && player.velY != 0) {
            return;
        }

        int anim;
        switch (groundTile) {
            case 9:
                anim = 12;
                break;
            case 5:
            case 6:
                anim = 15;
                break;
            case 2:
            case 3:
                anim = 17;
                break;
            case 4:
                anim = 16;
                break;
            case 7:
            case 8:
                anim = 13;
                break;
            case 10:
            case 11:
                anim = 11;
                break;
            default:
                anim = 14;
                break;
        }
        // Mirror the slope frame when facing right
        if (player.direction == 1) {
            // Equals 37 - anim, mapping the left-facing frames to their right-facing ones.
            // Example: 12 becomes 25 and 14 becomes 23.
            anim = 18 - anim + 18 + 1;
        }
        setActionFrame(anim);
    }

    public static final void checkCollisions() {
        // Boxes are in pixels: position shifted right by 8 plus the type's box offset.
        int pLeft = GameAssets.entityBoxX[player.type] + (player.posX >> 8);
        int pTop = GameAssets.entityBoxY[player.type] + (player.posY >> 8);
        int pW = GameAssets.entityBoxW[player.type];
        int pH = GameAssets.entityBoxH[player.type];
        if (state == 9) {
            // A bouncing player's box is 4 pixels taller, which makes landing on enemies easier.
            pH += 4;
        }

        // Starts at pool index 1 and leaves index 0 out. Every overlapping sprite is handled in
        // turn in the same tick, so a later one can replace the state set by an earlier one.
        for (int i = 1; i < Sprite.count; i++) {
            Sprite other = Sprite.pool[i];
            if (frozen && other.type != 7 && other.type != 8 && other.type != 9) {
                continue;
            }

            int oLeft = GameAssets.entityBoxX[other.type] + (other.posX >> 8);
            int oTop = GameAssets.entityBoxY[other.type] + (other.posY >> 8);
            int oW = GameAssets.entityBoxW[other.type];
            int oH = GameAssets.entityBoxH[other.type];

            if (frozen) {
                // While frozen, pickups are found with boxes twice their normal width and height.
                oW *= 2;
                oH *= 2;
            }

            if (GameEngine.rectsIntersect(pLeft, pTop, pW, pH, oLeft, oTop, oW, oH)) {
                handleCollision(other);
            }
        }
    }

    // Current movement state, changed through setState
    public static int state = 0;
    /**
     * Set by type 22 contact in handleCollision.
     */
    public static boolean wasHit = false;
}
