/*
 * Runs the player creature, with positions and velocities in 8-bit fixed point (value >> 8 gives
 * pixels). init sets it up once. Each update ticks invulnerability, takes global requests, runs
 * the state handler picked by dispatchState, then calls moveAndCollide, updateAnimation,
 * moveCamera and shoot in that order. Static flags carry requests between ticks and other code:
 * pendingKill, restartRequested, invulnerableTicks and onFoothold. Dying ends in respawn, which
 * either restarts a fall onto a found foothold or changes the canvas state once lives run out.
 */
import javax.microedition.lcdui.Graphics;

// Player-controlled entity.
public final class Player extends Creature {

    // Projectile animation fired for each animation; -1 means that animation cannot shoot.
    public byte[] shotRows = {-1, 3, 0, 0, 0, 1, 2, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    /**
     * Set to null at the end of every update, so a value set here only lasts until the end of the
     * current tick.
     */
    public Sprite hitEntityA;
    /**
     * Set by moveAndCollide when the player falls below the map, and used up at the next update,
     * which starts state 8 unless the player is already in state 8 or 11.
     */
    public static boolean pendingKill;
    public Sprite hitEntityB;
    /**
     * Counted down once per update. takeDamage ignores other sources while it is positive, and
     * render hides the sprite on odd values, which makes the player blink.
     */
    public static int invulnerableTicks;
    /**
     * Only acted on in state 0 or 2, so a request made while airborne or dying waits until the
     * player is back in one of those states.
     */
    public static boolean restartRequested;
    /**
     * Set true by respawn and false by landOn. While it is false and animation 7 plays, moveCamera
     * keeps the camera at its current height.
     */
    public static boolean onFoothold;
    /**
     * Holds System.currentTimeMillis values, so the 140 ms shot cooldown is measured in real time,
     * not in ticks.
     */
    public long lastShotTime;
    /**
     * Camera request for the current tick. moveCamera reads it and then resets it to 0.
     */
    public int moveFlags;
    /**
     * Reset to 1545 (0x609) by every enterState. moveCamera uses its low byte 9 and second byte 6
     * for any part of moveFlags that is zero.
     */
    public int defaultFlags;

    /**
     * Reads the spawn setup. Parameter 16400 equal to 1 puts the player on the ground in state 0;
     * any other value drops the player in from animation 7 with zero speed and downward
     * acceleration of 512, the same start respawn uses.
     */
    public final void init() {
        super.init();
        invulnerableTicks = 0;
        kind = readParam(2);
        // Parameters hold whole pixels, so they are shifted into fixed point.
        posX = readParam(8) << 8;
        posY = readParam(9) << 8;
        frameSetIndex = GameEngine.frameSetIds[mode];
        animation = readParam(7);
        tickLimit = 30;
        if (readParam(16400) == 1) {
            snapToGround();
            enterState(0);
        } else {
            enterState(4);
            changeState(7);
            velY = 0;
            accelY = 512;
        }
        hp = readParam(16398);
        KeyState.reset();
    }

    public final void changeState(int newState) {
        super.changeState(newState);
    }

    /**
     * Each state entry clears two event masks and resets defaultFlags before the base class runs,
     * then picks the starting animation for that state.
     */
    public final void enterState(int newState) {
        defaultFlags = 1545;
        clearEvent(-2147483584);
        clearEvent(1140850688);
        super.enterState(newState);
        switch (newState) {
            case 0:
                nextAnimation = 2;
                changeState(nextAnimation);
                return;
            case 2:
                // Animation 4, 5 or 6 is chosen from whichever forward key is held. If none is
                // held, nextAnimation keeps its current value.
                if (KeyState.isDown(getMoveKey(true))) {
                    nextAnimation = 4;
                } else if (KeyState.isDown(getUpperKey(true))) {
                    nextAnimation = 5;
                } else if (KeyState.isDown(getLowerKey(true))) {
                    nextAnimation = 6;
                }
                changeState(nextAnimation);
                return;
            case 4:
                nextAnimation = 8;
                changeState(nextAnimation);
                return;
            case 6:
                changeState(9);
                return;
            case 8:
                changeState(12);
                return;
            case 11:
                changeState(14);
                return;
            case 13:
                changeState(4);
                // State 13 always starts facing the side that facing() reports as not -1.
                if (facing() == -1) {
                    turnAround();
                }
                return;
            default:
                return;
        }
    }

    /**
     * The order matters: moveAndCollide can set pendingKill or land the player, and the camera
     * follows the position that results. Shooting comes last, so it uses this tick's animation.
     */
    public final void update() {
        if (invulnerableTicks > 0) {
            invulnerableTicks--;
        }

        // A restart request switches to state 13, where input is skipped and only movement,
        // animation and camera run.
        if (restartRequested && (state == 0 || state == 2)) {
            enterState(13);
            restartRequested = false;
        }

        if (state == 13) {
            moveAndCollide();
            updateAnimation();
            moveCamera();
            return;
        }

        if (KeyState.isPressed(1024)) {
            GameEngine.switchItem(true);
        }

        // A debug mode used only in state 10: the direction keys move the player 16 px (4096 in
        // fixed point) per tick, and physics does not run.
        if (Debug.traceEnabled && state == 10) {
            if (KeyState.isDown(8)) {
                posX += 4096;
            } else if (KeyState.isDown(4)) {
                posX -= 4096;
            } else if (KeyState.isDown(1)) {
                posY -= 4096;
            } else if (KeyState.isDown(2)) {
                posY += 4096;
            }
            moveCamera();
            return;
        }

        if (pendingKill) {
            if (state != 8 && state != 11) {
                enterState(8);
                setEvent(1140850688);
            }
            pendingKill = false;
        }

        // The special move needs key 2048, a charge of at least 4 and state 0 or 2. Starting it
        // uses up the whole charge.
        if (KeyState.isPressed(2048) && GameEngine.specialCharge >= 4 && (state == 0 || state == 2)) {
            enterState(12);
            GameEngine.specialCharge = 0;
        }

        // Handlers write only nextAnimation, and the animation is changed once afterwards if they
        // picked a different one.
        nextAnimation = animation;
        dispatchState();
        if (nextAnimation != animation) {
            changeState(nextAnimation);
        }

        moveAndCollide();
        updateAnimation();
        moveCamera();
        // Both are cleared after movement, so they only keep values set earlier in this tick.
        hitEntityA = null;
        hitEntityB = null;
        if (GameEngine.shootingEnabled && !GameEngine.shootingBlocked) {
            shoot();
        }
    }

    /**
     * Fires at most once every 140 ms, and only in animations whose shotRows entry is not -1.
     * Animation must be below 24, the length of shotRows.
     */
    public final void shoot() {
        byte attackAnim = shotRows[animation];
        if (attackAnim == -1) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastShotTime < 140L) {
            return;
        }
        // In animation 7, holding key 1 fires shotRows[1] (3 in the initial table) from 30 px
        // above posY. Key 2 fires spriteTable entry 4 from 10 px above. With neither key, the shot
        // starts from bounds box 2 like the other animations.
        if (animation == 7) {
            if (KeyState.isDown(1)) {
                attackAnim = shotRows[1];
                Session.spawnProjectile(AnimTable.spriteTable[attackAnim], (posX >> 8), (posY >> 8) - 30, hasEvent(-2147483647), true);
            } else if (KeyState.isDown(2)) {
                Session.spawnProjectile(AnimTable.spriteTable[4], (posX >> 8), (posY >> 8) - 10, hasEvent(-2147483647), true);
            } else {
                computeBounds(2, Sprite.tmpRect);
                Session.spawnProjectile(AnimTable.spriteTable[attackAnim], Sprite.tmpRect[0], Sprite.tmpRect[1], hasEvent(-2147483647), true);
            }
        } else {
            computeBounds(2, Sprite.tmpRect);
            Session.spawnProjectile(AnimTable.spriteTable[attackAnim], Sprite.tmpRect[0], Sprite.tmpRect[1], hasEvent(-2147483647), true);
        }
        lastShotTime = System.currentTimeMillis();
    }

    /**
     * timer and animTicks go up once per tick before the state handler runs, so a handler that
     * checks timer == 1 sees its first tick in the state.
     */
    public final void dispatchState() {
        timer++;
        animTicks++;
        switch (state) {
            case 0:
                updateIdle();
                return;
            case 2:
                updateWalk();
                return;
            case 4:
                updateAir();
                return;
            case 8:
            case 11:
                updateDying();
                return;
            case 12:
                // The special strikes every creature in view on its first tick and hands control
                // back after tickLimit ticks.
                if (timer == 1) {
                    // Walks the actor list from headIndex through nextLinks until a negative index
                    // is reached.
                    for (int i = GameEngine.headIndex; i >= 0; i = GameEngine.nextLinks[i]) {
                        Sprite s = GameEngine.actors[i];
                        if (s != this && s.hp > 0 && GameEngine.rectsOverlap(GameEngine.viewRect, s.computeBounds(1, Sprite.tmpRect))) {
                            s.hp = 0;
                            s.setEvent(0x40100000);
                        }
                    }
                } else if (timer >= tickLimit) {
                    enterState(0);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Keys for the side behind the player turn the player around. Key 2 holds animation 3, and if
     * key 16384 is also held the player drops through the tile below. A press of key 16 drops
     * through without key 2. Forward keys or a press of 16384 then move to state 2 or state 4.
     */
    public final void updateIdle() {
        if (KeyState.isDown(getMoveKey(false)) || KeyState.isDown(getUpperKey(false)) || KeyState.isDown(getLowerKey(false))) {
            turnAround();
        } else if (KeyState.isDown(2)) {
            nextAnimation = 3;
            // Because the key-2 branch returns early, holding key 2 makes key 16384 a drop-through
            // instead of a jump. If the tile below cannot be dropped through, the player only
            // crouches.
            if (KeyState.isDown(16384)) {
                computeBounds(1, Sprite.tmpRect);
                // The column is taken from the middle of box 1. For example, left 10 and right 30
                // with tileWidth 16 give 40 / 32 = column 1.
                int footRow = Sprite.tmpRect[3] / TileMap.tileWidth;
                int col = (Sprite.tmpRect[0] + Sprite.tmpRect[2]) / (TileMap.tileWidth << 1);
                int tile = TileMap.getTile(col, footRow);
                if (tile == 2 || tile == 0) {
                    enterState(6);
                    changeState(9);
                    velX = 0;
                    velY = 512;
                    accelY = 768;
                    // Pushing the player down one tile puts the feet below the floor tile, so
                    // moveAndCollide does not land them on it straight away.
                    posY += TileMap.tileHeight << 8;
                }
            }
            return;
        } else if (KeyState.isPressed(16)) {
            computeBounds(1, Sprite.tmpRect);
            int footRow = Sprite.tmpRect[3] / TileMap.tileWidth;
            int col = (Sprite.tmpRect[0] + Sprite.tmpRect[2]) / (TileMap.tileWidth << 1);
            int tile = TileMap.getTile(col, footRow);
            if (tile == 2 || tile == 0) {
                enterState(6);
                changeState(9);
                velX = 0;
                velY = 512;
                accelY = 768;
                posY += TileMap.tileHeight << 8;
            }
        } else if (KeyState.isDown(1)) {
            nextAnimation = 1;
        } else {
            nextAnimation = 2;
        }

        if (KeyState.isDown(getMoveKey(true)) || KeyState.isDown(getUpperKey(true)) || KeyState.isDown(getLowerKey(true))) {
            enterState(2);
        } else if (KeyState.isPressed(16384)) {
            enterState(4);
        }
    }

    /**
     * Key priority is upper, then lower, then move. With none held the player goes back to state
     * 0. A jump press in the same tick replaces that with state 4.
     */
    public final void updateWalk() {
        if (KeyState.isDown(getUpperKey(true))) {
            nextAnimation = 5;
        } else if (KeyState.isDown(getLowerKey(true))) {
            nextAnimation = 6;
        } else if (KeyState.isDown(getMoveKey(true))) {
            nextAnimation = 4;
        } else {
            enterState(0);
        }

        if (KeyState.isPressed(16384)) {
            enterState(4);
        }
    }

    /**
     * Animation 8 is the start of a jump set by enterState(4). It switches to animation 7 once
     * event 0x48000000 is set, and only animation 7 takes air control.
     */
    public final void updateAir() {
        switch (animation) {
            case 7:
                if (KeyState.isPressed(getMoveKey(false))) {
                    turnAround();
                }
                // Left and right set a fixed air speed of 7 px per tick (1792 / 256). With neither
                // key held, horizontal speed is zero.
                if (KeyState.isPressed(4) || KeyState.isDown(4)) {
                    velX = -1792;
                } else if (KeyState.isPressed(8) || KeyState.isDown(8)) {
                    velX = 1792;
                } else {
                    velX = 0;
                }
                return;
            case 8:
                if (hasEvent(1207959552)) {
                    nextAnimation = 7;
                    changeState(nextAnimation);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Event 0x44000000 is set again on every tick of dying.
     */
    public final void updateDying() {
        setEvent(1140850688);
        // The post-increment adds to the one in dispatchState, so timer advances two per tick
        // while animation 14 plays.
        if (animation == 14 && timer++ >= 10) {
            respawn(false);
            return;
        }
        // The death animation ends in a respawn, or in game over when no lives remain.
        if (!advanceFrame(0)) {
            respawn(false);
        }
    }

    /**
     * The same fall-in start as init, placed at findFoothold's spot. It restores hp, uses up a
     * life and gives 40 ticks of blinking invulnerability.
     */
    public final void respawn(boolean srcFlags) {
        if (GameEngine.lives > 0) {
            enterState(4);
            changeState(7);
            velY = 0;
            accelY = 512;
            hp = readParam(16398);
            // findFoothold returns pixel coordinates, or null when it finds no spot or throws.
            int[] foothold = findFoothold();
            posX = foothold[0] << 8;
            posY = foothold[1] << 8;
            Debug.assertCondition(posX >= 0 && posY >= 0, "--------------------find foothold error!-----------");
            GameEngine.lives--;
            onFoothold = true;
            invulnerableTicks = 40;
            setEffect(1);
            // If an item other than index 0 is selected, its count is set to zero and the
            // selection moves back one.
            if (GameEngine.itemIndex > 0) {
                GameEngine.itemCounts[GameEngine.itemIndex] = 0;
                GameEngine.switchItem(false);
            }
        } else {
            GameCanvas.changeState(12);
        }
    }

    /**
     * Scans columns from 20 px inside the left bound, moving right one tile at a time. Each column
     * is scanned from the bottom bound upward, looking for a tile of type 1 or 2 with type 0, 8 or
     * 13 directly above. Indices 0 and 2 of levelBounds bound x, and indices 1 and 3 bound y.
     */
    public final int[] findFoothold() {
        int startX;
        int startY;
        int currentX;
        int currentY;
        int steppedDown;
        try {
            startX = GameEngine.levelBounds[0];
            startY = GameEngine.levelBounds[3];
            for (currentX = startX + 20; currentX < GameEngine.levelBounds[2]; currentX += TileMap.tileWidth) {
                for (currentY = startY; currentY > GameEngine.levelBounds[1]; currentY -= TileMap.tileHeight) {
                    if ((TileMap.getTile(currentX / TileMap.tileHeight, currentY / TileMap.tileWidth) == 1
                            || TileMap.getTile(currentX / TileMap.tileHeight, currentY / TileMap.tileWidth) == 2)
                            && (TileMap.getTile(currentX / TileMap.tileHeight, currentY / TileMap.tileWidth - 1) == 0
                            || TileMap.getTile(currentX / TileMap.tileHeight, currentY / TileMap.tileWidth - 1) == 8
                            || TileMap.getTile(currentX / TileMap.tileHeight, currentY / TileMap.tileWidth - 1) == 13)) {
                        // From the spot it found, the point moves up one tile at a time, at most
                        // six times, and stops early once the tile above it is type 1.
                        steppedDown = 0;
                        while (steppedDown < 6 && TileMap.getTile(currentX / TileMap.tileHeight, currentY / TileMap.tileWidth - 1) != 1) {
                            currentY -= TileMap.tileHeight;
                            steppedDown++;
                        }
                        return new int[]{currentX, currentY};
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns true when the hit is applied. A hit from this sprite itself ignores both
     * invulnerability and the hp check. hp is clamped at 0, so hp 3 and damage 5 give 0 and start
     * state 8.
     */
    public final boolean takeDamage(Sprite srcEntity, int damage) {
        if ((invulnerableTicks <= 0 && hp > 0) || srcEntity == this) {
            if (damage > 0) {
                hp -= damage;
                if (hp < 0) {
                    hp = 0;
                }
            }
            if (hp <= 0) {
                enterState(8);
                setEvent(1140850688);
            } else {
                // A hit that does not kill gives 18 ticks of invulnerability, which is shorter
                // than the 40 after a respawn.
                invulnerableTicks = 18;
            }
            return true;
        }
        return false;
    }

    // Key bit for the side the player faces when forward is true, else for the opposite side.
    public final int getMoveKey(boolean forward) {
        return forward ^ hasEvent(-2147483647) ? 8 : 4;
    }

    /**
     * Same rule as getMoveKey: 64 for the facing side and 32 for the other. getLowerKey uses 512
     * and 256.
     */
    public final int getUpperKey(boolean forward) {
        return forward != hasEvent(-2147483647) ? 64 : 32;
    }

    public final int getLowerKey(boolean forward) {
        return forward != hasEvent(-2147483647) ? 512 : 256;
    }

    // Moves the camera: low byte gives the vertical offset, second byte the horizontal offset,
    // top byte holds options; unset parts fall back to defaultFlags.
    public final void moveCamera() {
        int dx;
        int dy;
        int moveFlags = this.moveFlags;
        int base = moveFlags & 0xff000000;
        // A nonzero request with an empty top byte is used exactly as given. Otherwise the top
        // byte is kept, and each zero low byte is taken from defaultFlags.
        if (this.moveFlags != 0 && base == 0) {
            moveFlags = this.moveFlags;
        } else {
            moveFlags = (base | ((this.moveFlags & 255) != 0 ? this.moveFlags : defaultFlags) & 255)
                    | ((65280 & this.moveFlags) != 0 ? this.moveFlags : defaultFlags) & 65280;
        }
        // Bit 0x02000000 keeps the camera at its current height, and so does animation 7 while
        // onFoothold is false.
        if ((moveFlags & 0xff000000 & 33554432) != 0 || (animation == 7 && !onFoothold)) {
            dy = GameEngine.cameraY;
        } else {
            // A low byte of 8 keeps the target at posY. Each step above 8 raises it 10 px; for
            // example, the default 9 gives posY - 10.
            dy = (posY >> 8) - ((moveFlags & 255) - 8) * 10;
            // Bit 0x80000000 stops the target from moving below the current cameraY.
            if ((moveFlags & -2147483648) != 0 && GameEngine.cameraY < dy) {
                dy = GameEngine.cameraY;
            }
        }
        // Bit 0x01000000 makes the x target equal cameraX. Otherwise the second byte sets an 8 px
        // step per unit from 8. The default 6 gives dx = ((0x600 - 0x800) >> 8) * 8 = -16, so the
        // target is posX + 16.
        dx = (moveFlags & 16777216) != 0 ? (posX >> 8) - GameEngine.cameraX
                : ((moveFlags & 65280) - 2048 >> 8) * 8;

        base = (posX >> 8) - dx;
        // Bit 0x04000000 stops the camera from moving right. Unless bit 0x08000000 is set, the
        // camera never moves left either. Bit 0x10000000 stops it from moving down.
        if ((moveFlags & 67108864) != 0) {
            base = Math.min(base, GameEngine.cameraX);
        }
        if ((moveFlags & 134217728) == 0) {
            base = Math.max(base, GameEngine.cameraX);
        }
        if ((moveFlags & 268435456) != 0) {
            dy = Math.min(dy, GameEngine.cameraY);
        }
        GameEngine.setCameraTarget(base, dy);
        clampToBounds(true);
        // Clearing the field means a request lasts only one tick. moveAndCollide runs earlier in
        // update, so it still reads this tick's bit 0x10000000.
        this.moveFlags = 0;
    }

    /**
     * Keeps posX at least 10 px inside both horizontal level bounds, and stops horizontal movement
     * when the player is pushed back.
     */
    public final void clampToBounds(boolean arg) {
        if (posX <= (GameEngine.levelBounds[0] + 10) << 8) {
            posX = (GameEngine.levelBounds[0] + 10) << 8;
            accelX = 0;
            velX = 0;
        } else if (posX >= (GameEngine.levelBounds[2] - 10) << 8) {
            posX = (GameEngine.levelBounds[2] - 10) << 8;
            accelX = 0;
            velX = 0;
        }
    }

    public final void render(Graphics g) {
        if (frameSetIndex < 0) {
            return;
        }
        FrameSet animSet = GameEngine.animations[frameSetIndex];
        if (invulnerableTicks % 2 != 0) {
            return; // blink while invulnerable
        }
        // Draws at screen coordinates, world pixels minus the camera, with event 0x80000001 as the
        // last argument.
        animSet.drawFrame(g, animation, frame, (posX >> 8) - GameEngine.cameraX,
                (posY >> 8) - GameEngine.cameraY, hasEvent(-2147483647));
    }

    /**
     * Horizontal and vertical moves are handled separately against the tile map. The horizontal
     * check uses the leading edge of box 1 after velX is added. Vertical handling depends on the
     * state: states 0, 2 and 13 follow the ground, and other states scan the path up or down.
     */
    public final void moveAndCollide() {
        byte[] column;
        int probeX;
        int footY;
        int nextY;
        int probeY;
        int scanY;

        if (state != 9) {
            alignToTile(false, true);
        }
        computeBoundsAt(1, Sprite.tmpRect);

        // The probe is on the edge in the direction of motion. When the player is standing still,
        // the side comes from event 0x80000001.
        if (velX != 0) {
            probeX = posX + (((velX < 0) ? Sprite.tmpRect[0] : Sprite.tmpRect[2]) << 8);
        } else {
            probeX = posX + ((hasEvent(-2147483647) ? Sprite.tmpRect[0] : Sprite.tmpRect[2]) << 8);
        }
        // The foot probe is 2 px (512) below the bottom of box 1.
        footY = (posY + (Sprite.tmpRect[3] << 8)) + 512;
        probeX += velX;

        // When the player moves more than one tile per tick, the probe is limited to half a tile
        // below the feet or one tile above. For example, with tileHeight 16 and a fall of 20 px
        // per tick, the probe lands 8 px below.
        boolean largeStep = Math.abs(velY >> 8) > TileMap.tileHeight;
        if (!largeStep) {
            nextY = footY + velY;
        } else {
            nextY = footY + ((velY > 0) ? TileMap.tileHeight << 7 : -(TileMap.tileHeight << 8));
        }

        // Falling to the last pixel row of the map kills the player through pendingKill on the
        // next update.
        if (nextY >= TileMap.mapPixelHeight - 1 << 8
                && hp > 0) {
            hp = 0;
            pendingKill = true;
        }

        // span + 1 entries are checked, from the top of box 1 down to 2 px below its bottom.
        int span = ((Sprite.tmpRect[3] + 2) - Sprite.tmpRect[1]) / TileMap.tileHeight;
        column = TileMap.getColumnTiles(probeX, nextY, span);

        for (int k = 0; k <= span; k++) {
            byte type = column[k];
            // Types 1 and 14 block. The first entry is ignored when the tile at (posX, nextY) is
            // floor or the state is 9. Only the first blocking entry is handled.
            if (type != 1 && type != 14
                    || k == 0 && (Sprite.isFloor(TileMap.getTileAt(posX, nextY)) || state == 9)) {
                continue;
            }
            // A negative probeX snaps to grid column index -1.
            int tileAtLast = probeX < 0 ? -1 : (probeX >> 8) / TileMap.tileWidth;
            if (velX < 0) {
                // Puts the left edge 1 px right of the blocking column. For example, tileWidth 16,
                // column 2 and tmpRect[0] = -8 give posX 57, which puts the edge at 49.
                posX = ((1 + tileAtLast) * TileMap.tileWidth) - Sprite.tmpRect[0] + 1;
                posX <<= 8;
                probeX = posX + (Sprite.tmpRect[0] << 8);
            } else if (velX > 0) {
                posX = (tileAtLast * TileMap.tileWidth) - Sprite.tmpRect[2] - 1;
                posX <<= 8;
                probeX = posX + (Sprite.tmpRect[2] << 8);
            }
            // Horizontal speed is kept only while the player's own tile has a nonzero tileSpan.
            if (tileSpan(TileMap.getTileAt(posX, posY)) == 0) {
                velX = 0;
            }
            break;
        }

        if (state != 0 && state != 2 && state != 13) {
            // Going up, the scan covers at most |velY| pixels in half-tile steps. With 20 px and
            // tileHeight 16, two rows are checked: after the second, 3 * 8 >= 20 ends the scan.
            if (velY < 0) {
                computeBoundsAt(1, Sprite.tmpRect);
                probeY = posY + (Sprite.tmpRect[1] << 8);
                int passes = 1;
                scanY = probeY + velY;
                int column_i = (probeX >> 8) / TileMap.tileWidth;
                while (true) {
                    int row = ((scanY >> 8) + 1) / TileMap.tileHeight;
                    if (TileMap.getCollision(column_i, row) == 1) {
                        velY = 0;
                        // After hitting a solid row, posY is set so the top of box 1 sits on that
                        // row's lower edge, (row + 1) * tileHeight. This only happens if the row
                        // above it, or the next column on the facing side, is also solid.
                        if (TileMap.getCollision(column_i, row - 1) == 1) {
                            posY = (((row - -1) * TileMap.tileHeight) - Sprite.tmpRect[1]) << 8;
                            return;
                        }
                        if (TileMap.getCollision(column_i + facing(), row) == 1) {
                            posY = (((row - -1) * TileMap.tileHeight) - Sprite.tmpRect[1]) << 8;
                            return;
                        }
                        return;
                    }
                    passes++;
                    scanY -= TileMap.tileHeight << 7;
                    if (passes * TileMap.tileHeight / 2 >= Math.abs(velY >> 8)) {
                        return;
                    }
                }
            } else {
                if (velY <= 0) {
                    return;
                }
                int tile;
                computeBoundsAt(1, Sprite.tmpRect);
                // A fall with no horizontal speed is checked at posX, not at an edge.
                if (velX == 0) {
                    probeX = posX;
                }
                scanY = posY;
                do {
                    scanY += TileMap.tileHeight << 7;
                    tile = TileMap.getTileAt(probeX, scanY);
                    // With the field's bit 0x10000000 set, a fall that reaches the bottom bound
                    // kills the player.
                    if ((moveFlags & 268435456) != 0
                            && scanY >= GameEngine.levelBounds[3] << 8) {
                        invulnerableTicks = 0;
                        takeDamage(null, hp);
                        return;
                    }
                    if (!Sprite.isFloor(tile) && tile != 2) {
                        // Type 4 kills the player, but the scan goes on, so a floor further down
                        // still runs landOn.
                        if (tile == 4) {
                            invulnerableTicks = 0;
                            takeDamage(null, hp);
                        }
                    } else {
                        landOn(scanY, tile);
                        return;
                    }
                } while (scanY < posY + velY);
                return;
            }
        } else {
            // In the ground-following states, two tiles are read starting 6 px below the feet, at
            // the next x position.
            computeBoundsAt(1, Sprite.tmpRect);
            column = TileMap.getColumnTiles(posX + velX, footY + 1536, 1);
            // On types 8 and 13, velY follows velX with opposite signs, so the player walks along
            // the slope. On other solid tiles, posY is rounded to the nearest row: with tileHeight
            // 16, 37 px becomes (37 + 8) / 16 * 16 = 32.
            if (column[0] == 1) {
                if (column[1] == 8) {
                    velY = -velX;
                    return;
                } else if (column[1] == 13) {
                    velY = velX;
                    return;
                } else {
                    posY = ((((posY >> 8) + (TileMap.tileHeight / 2)) / TileMap.tileHeight) * TileMap.tileHeight) << 8;
                    if (state == 13 && velY > 0) {
                        changeState(4);
                    }
                    velY = 0;
                }
            } else if (column[0] == 0 || column[0] == 4) {
                if (state != 8) {
                    // A fall starts only if the tile under the edge chosen by facing() is also
                    // empty or type 4. That edge is bounds[2] when facing() is -1, and bounds[0]
                    // otherwise.
                    int sideOffset = facing() == -1 ? bounds[2] : bounds[0];
                    int tile = TileMap.getTileAt(posX + (sideOffset << 8), velY > 0 ? nextY : footY);
                    if (tile == 0 || tile == 4) {
                        if (state == 13) {
                            changeState(9);
                        } else {
                            enterState(6);
                        }
                    }
                } else {
                    enterState(8);
                }
            } else if (column[0] == 8) {
                velY = -velX;
            } else if (column[0] == 13) {
                velY = velX;
            }
        }
    }

    /**
     * probeY is in fixed point. Any remaining velX is added once, then both speeds and the
     * vertical acceleration are set to zero.
     */
    public final void landOn(int probeY, int tile) {
        accelY = 0;
        velY = 0;
        posX += velX;
        velX = 0;
        // Rounds down to the top of the row that holds probeY. For example, 45 px with tileHeight
        // 16 becomes 32.
        posY = ((probeY >> 8) / TileMap.tileHeight * TileMap.tileHeight) << 8;
        // On tiles with a nonzero tileSpan, the player drops to the surface at that x. With
        // tileHeight 16 and slopeHeight 5, the drop is 11 px.
        if (tileSpan(tile) != 0) {
            posY += TileMap.tileHeight - Creature.slopeHeight(
                    (posX >> 8) % TileMap.tileWidth, tile) << 8;
        }
        // A landing with no hp left starts state 11, whose animation 14 ends in respawn through
        // updateDying.
        if (hp <= 0) {
            enterState(11);
            return;
        }
        if (state == 13) {
            clearEvent(1140850688);
            changeState(4);
        } else {
            enterState(0);
        }
        onFoothold = false;
    }
}
