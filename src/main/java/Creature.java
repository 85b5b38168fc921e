/**
 * Runs per-frame behaviour for enemy creatures on a tile map, using 8.8 fixed-point posX, posY,
 * velX and velY. update() runs the superclass update, sends control to one step routine chosen by
 * mode, then calls settle(). Each step routine advances timer, reacts to event bits through
 * hasEvent/clearEvent (reloading hp or parameters, or dying once hp is not positive), damages the
 * player on contact and drives a state machine through setState. moveAndCollide, alignToTile and
 * snapToGround probe TileMap for walls, floors, ceilings and slopes (tile codes 8 to 13, measured
 * by tileSpan and slopeHeight) and record results in flags. boxA, boxB and boxC are shared scratch
 * arrays that every computeBounds call overwrites.
 */
public class Creature extends Sprite {
    /* ---------------------------------------------------------------- */
    /* Motion — gravity, collision against tiles.                        */
    /* ---------------------------------------------------------------- */

    /** Resolve gravity + collision in one step. */
    public final void moveAndCollide(int checks) {
        
        /* Reset collision flags. */
        this.flags = 0;

        /* Nothing to resolve without a collision box. */
        computeBounds(1, boxC);
        // An empty box has coinciding opposite edges, for example left equal to right; flags then
        // stay 0 and nothing moves.
        if (boxC[0] == boxC[2] || boxC[1] == boxC[3]) {
            return;
        }

        // Snaps onto a slope or out of a wall before probing, so the probes start from an aligned
        // position.
        alignToTile(true, true);

        /* The leading edge whose collision we must resolve. */
        int frontX;
        // boxA is used below as pixel offsets from the position, shifted left by 8 before being
        // added to posX or posY.
        computeBoundsAt(1, boxA);
        
        /* ---- Vertical obstacles ---- */
        int footY = posY + (boxA[3] << 8) + 256 + 768;
        // footY lies four pixels below the box bottom (256 + 768 in 8.8 units).
        boolean exceedsTile = Math.abs(velY >> 8) > TILE_HEIGHT;
        // If the vertical speed is at most one tile in pixels, the probe row follows velY;
        // otherwise it is clamped, by TILE_HEIGHT << 7 (half a tile in 8.8) downward or a full
        // tile upward.
        int collisionY = (!exceedsTile) ? footY + velY : footY + ((velY > 0) ? (TILE_HEIGHT << 7) : (-(TILE_HEIGHT << 8)));
        if (velX != 0) {
            // The leading edge is the box side in the direction of motion: the left edge boxA[0]
            // when moving left, otherwise the right edge boxA[2].
            frontX = posX + ((velX < 0) ? boxA[0] : boxA[2]) * 256;
        } else {
            // With no horizontal motion, the facing direction picks the edge.
            frontX = posX + (((facing() == -1) ? boxA[0] : boxA[2]) << 8);
        }
        // cornerX is the leading edge's x for the next frame; it is moved back to the wall face if
        // a wall stops the motion.
        int cornerX = frontX + velX;
        // Rows covered by the box height plus 2 pixels, using integer division; with a tile height
        // of 16 and a box from -16 to 0, (0 + 2 + 16) / 16 gives 1.
        int numRows = ((boxA[3] + 2) - boxA[1]) / TILE_HEIGHT;
        // The loop reads indices 0 to numRows + 1, so the returned column must hold numRows + 2
        // entries.
        byte collision[] = TileMap.getColumnTiles(cornerX, collisionY, numRows);
        for (int i = 0; i <= numRows + 1; i++) {
            // Tile under the foot at the next x; only iterations 0 and 1 use it, to set ground and
            // slope flags.
            int tile = TileMap.getTileAt(posX + velX, footY);
            if (i == 0 && isSolid(tile)) {
                if (tile >= 8 && tile <= 13) {
                    // Codes 8 to 13 are the slope range that alignToTile and tileSpan also use;
                    // stepWandering tests 0x100 and 0x200 separately.
                    this.flags |= 0x300;
                }
                if (tile == 1 || tile == 2) {
                    // Codes 1 and 2 set 0x20, which stepWandering reads together with 0x300 to
                    // decide whether it is still supported.
                    this.flags |= 0x20;
                }
            } else if (i == 1 && isSolid(tile)) {
                if (tile >= 8 && tile <= 13) {
                    this.flags |= 0x300;
                }
            }
            
            // Row 0 only marks bit 8; a code 1 in a deeper row acts as a wall and stops horizontal
            // motion.
            if (collision[i] == 1 || collision[i] == 2) {
                if (i == 0) {
                    this.flags |= 8;
                } else if (collision[i] == 1) {
                    if (velX < 0 && facing() == -1) {
                        // Puts the box's left edge one pixel inside the left boundary of the tile
                        // holding frontX; with tile width 16, frontX at 37 px and boxA[0] = -8,
                        // posX becomes 41 px and the edge 33 px.
                        posX = ((frontX >> 8) / TILE_WIDTH * TILE_WIDTH - boxA[0]) + 1 << 8;
                        int edgeX = posX + (boxA[0] << 8);
                        // Bit 2 of flags is set only when the caller passed bit 2 in checks.
                        if ((checks & 2) != 0) {
                            // Bit 2 is what stepWandering tests to turn around.
                            this.flags |= 2;
                        }
                        // Zeroing velX and moving cornerX to the contact edge makes the vertical
                        // probes use the wall position; break stops the row scan.
                        velX = 0;
                        cornerX = edgeX;
                        break;
                    } else if (velX > 0 && facing() == 1) {
                        // Puts the right edge one pixel before the next tile boundary; with tile
                        // width 16, frontX at 37 px and boxA[2] = 8, posX becomes 48 - 8 - 1 = 39
                        // px and the edge 47 px.
                        posX = ((frontX >> 8) / TILE_WIDTH + 1) * TILE_WIDTH - boxA[2] - 1 << 8;
                        int edgeX = posX + (boxA[2] << 8);
                        if ((checks & 2) != 0) {
                            this.flags |= 2;
                        }
                        velX = 0;
                        cornerX = edgeX;
                        break;
                    }
                }
            }
        }

        /* Now attempt to resolve any collision from above/below. */
        if ((checks & 0x300) != 0 && velY >= 0) {

            /* Check near future position. */
            byte frontColumn[] = TileMap.getColumnTiles(cornerX, velY > 0 ? collisionY : footY, 1);
            // Codes 0 and 4 at the leading corner count as open, which cancels the bit 8 set for
            // row 0.
            if (frontColumn[0] == 0 || frontColumn[0] == 4) {
                this.flags &= ~8;
            }
            byte baseColumn[] = TileMap.getColumnTiles(posX + velX, (velY > 0 ? collisionY : footY), 1);

            /* check slopes */
            if (baseColumn[0] == 1) {
                // After a code 1, the next entry decides the result: 8 gives velY = -velX and 13
                // gives velY = velX, so vertical speed follows horizontal speed along the incline.
                if (baseColumn[1] == 8) {
                    velY = -velX;
                } else if (baseColumn[1] == 13) {
                    velY = velX;
                } else {
                    // Rounds posY to the nearest tile row; with tile height 16 and posY at 37 px,
                    // (37 + 8) / 16 * 16 gives 32.
                    posY = (((posY >> 8) + (TILE_HEIGHT / 2)) / TILE_HEIGHT) * TILE_HEIGHT << 8;
                    velY = 0;
                }
            } else if (baseColumn[0] == 0 || baseColumn[0] == 4) {
                // An open tile below removes the ground bit.
                this.flags &= ~0x20;
            } else if (baseColumn[0] == 8) {
                velY = -velX;
            } else if (baseColumn[0] == 13) {
                velY = velX;
            }
        } else if (velY < 0 && (checks & 0x40) != 0) {
            /* check rising upward */
            int topY = posY + (boxA[1] << 8) + velY;
            // Tile column of the leading edge, found by integer division of its pixel x.
            int colX = (cornerX >> 8) / TILE_WIDTH;
            int passes = 1;
            // Scans upward half a tile per pass; with tile height 16 and velY at -40 px, passes
            // run at 0, 8, 16 and 24 px, and the check 5 * 8 < 40 fails.
            do {
                // Adds one pixel before dividing, so a head exactly on a boundary counts as the
                // row below.
                int scanY = ((topY >> 8) + 1) / TILE_HEIGHT;
                int cell = TileMap.getCollision(colX, scanY);
                if (cell == 1) {
                    if (cell == 1) {
                        velY = 0;
                        slope = 0;
                        // A nonzero tile above the hit means a solid ceiling: the box top is
                        // pushed to the boundary under row scanY, at (scanY + 1) * TILE_HEIGHT.
                        int above = TileMap.getCollision(colX, scanY - 1);
                        if (above != 0) {
                            posY = ((scanY - (-1)) * TILE_HEIGHT - boxA[1]) << 8;
                            break;
                        }
                        // Otherwise the creature is only pushed down when the tile ahead in the
                        // facing direction is also nonzero; velY is already 0 in both cases.
                        int ahead = TileMap.getCollision(colX + facing(), scanY);
                        if (ahead != 0) {
                            posY = ((scanY - (-1)) * TILE_HEIGHT - boxA[1]) << 8;
                        }
                    }
                    break;
                }
                // Moves the probe up half a tile, since TILE_HEIGHT << 7 is TILE_HEIGHT / 2 in
                // 8.8.
                topY -= TILE_HEIGHT << 7;
            } while (++passes * TILE_HEIGHT / 2 < Math.abs(velY >> 8));
        } else if (velY > 0 && (checks & 0x38) != 0) {
            
            /* check falling downward */
            if (velX == 0) {
                // With no horizontal motion both probes use the centre x.
                cornerX = posX;
            }
            int belowY = posY + (boxA[3] << 8);
            // Steps down half a tile from the box bottom and runs at least once; landing sets velY
            // to 0 and moves posY, which ends the loop sooner.
            do {
                belowY += TILE_HEIGHT << 7;
                int frontTile = TileMap.getTileAt(cornerX, belowY);
                int baseTile = TileMap.getTileAt(posX, belowY);
                if (isSolid(baseTile)) {
                    computeBoundsAt(1, boxB);
                    // Snaps posY to the top of the tile row holding the probe.
                    posY = (belowY >> 8) / TILE_HEIGHT * TILE_HEIGHT << 8;
                    if (tileSpan(baseTile) != 0) {
                        // Slopes lower posY by (TILE_HEIGHT - height) pixels; with tile height 16
                        // and a height of 5, posY ends 11 px below the row top.
                        posY += TILE_HEIGHT - slopeHeight((posX >> 8) % TILE_WIDTH, baseTile) << 8;
                    }
                    slope = 0;
                    velY = 0;
                    // 0x20 marks landing under the centre; bit 8 below marks landing under the
                    // leading edge.
                    this.flags |= 0x20;
                }
                if (isSolid(frontTile)) {
                    computeBoundsAt(1, boxB);
                    // Aligns onto a slope or out of a wall first; boxB is then recomputed because
                    // the position may have changed.
                    alignToTile(true, true);
                    computeBoundsAt(1, boxB);
                    posY = (belowY >> 8) / TILE_HEIGHT * TILE_HEIGHT << 8;
                    if (tileSpan(frontTile) != 0) {
                        posY += TILE_HEIGHT - slopeHeight((cornerX >> 8) % TILE_WIDTH, frontTile) << 8;
                    }
                    slope = 0;
                    velY = 0;
                    this.flags |= 8;
                }
            } while (belowY < posY + velY);
        }
    }

    /**
     * Try to align the sprite to a collision tile.
     */
    public final boolean alignToTile(boolean useWalls, boolean useSlopes) {
        /* Initialize. */
        computeBoundsAt(1, boxA);

        /* Slopes first. */
        int num;
        // num keeps the tile at the position for use in the branch below.
        if (useSlopes && (num = TileMap.getTileAt(posX, posY)) >= 8 &&
            num <= 13) {

            // off is the pixel column inside the tile.
            int off = (posX >> 8) % TILE_WIDTH;
            if (num < 13) {
                // Codes 8 to 12 rise as off grows; with tile height 16, off 4 and posY at 37 px,
                // posY becomes 32 + 12 = 44, while code 13 gives 32 + 4 = 36.
                posY = ((posY >> 8) / TILE_HEIGHT * TILE_HEIGHT +
                    (TILE_HEIGHT - off)) << 8;
            } else {
                posY = ((posY >> 8) / TILE_HEIGHT * TILE_HEIGHT + off) << 8;
            }

            // Only the slope path returns true; the wall path always returns false.
            return true;
        }

        /* Now try walls. */
        else if (useWalls) {
            // dx is the leading edge for the facing direction; dy is 2 pixels (512 in 8.8) above
            // posY.
            int dx = posX + (boxA[facing() == -1 ? 0 : 2] << 8);
            int dy = posY - 512;

            /* back up one tile */
            if (1 == TileMap.getTileAt(dx, dy)) {
                if (facing() == -1) {
                    // Puts the left edge one pixel inside the tile's left boundary; if that lies
                    // left of the current posX, it uses one tile further right instead.
                    num = (dx >> 8) / TILE_WIDTH * TILE_WIDTH - boxA[0] + 1 << 8;
                    if (num < posX) {
                        posX = num + (TILE_WIDTH << 8);
                    } else {
                        posX = num;
                    }
                } else {
                    // Mirrors the left case: puts the right edge one pixel before the next
                    // boundary, or one tile further left if that lies right of the current posX.
                    num = ((dx >> 8) / TILE_WIDTH + 1) * TILE_WIDTH - boxA[2] - 1 << 8;
                    if (num > posX) {
                        posX = num - (TILE_WIDTH << 8);
                    } else {
                        posX = num;
                    }
                }
            }

            // Recomputed because posX may have just moved.
            int dx2 = posX + (boxA[facing() == 1 ? 2 : 0] << 8);

            /* back up one tile */
            if ((1 == TileMap.getTileAt(dx2, dy) || 14 == TileMap.getTileAt(dx2, dy)) &&
                0 == TileMap.getTileAt(posX, dy)) {
                // The same event value is passed as the last argument of every spawnEffect and
                // spawnProjectile call here; in this method it chooses which box edge is aligned.
                if (hasEvent(-2147483647)) {
                    posX = (dx2 >> 8) / TILE_WIDTH * TILE_WIDTH - boxA[2] - 1 << 8;
                } else {
                    posX = (dx2 >> 8) / TILE_WIDTH * TILE_WIDTH - boxA[0] + TILE_WIDTH + 1 << 8;
                }
            }
        }

        return false;
    }

    /**
     * Snap to the first floor surface below the current position.
     */
    public final void snapToGround() {
        // Probing starts at the box bottom.
        computeBoundsAt(1, boxB);
        int startY = posY + (boxB[3] << 8);
        
        int probeY = startY;
        int tile = TileMap.getTileAt(posX, startY);
        // The loop has no bound, so a solid tile must exist somewhere below; it steps down a full
        // tile per pass.
        while (!isSolid(tile)) {
            probeY += TILE_HEIGHT << 8;
            tile = TileMap.getTileAt(posX, probeY);
        }
        
        posY = ((probeY >> 8) / TILE_HEIGHT * TILE_HEIGHT) << 8;
        // Only slope tiles have a nonzero span, and only they get the height correction below.
        int span = tileSpan(tile);
        if (span != 0) {
            posY += TILE_HEIGHT - slopeHeight((posX >> 8) % TILE_WIDTH, tile) << 8;
        }
    }

    /**
     * Returns 512 for codes 8 to 10, 256 for codes 11 to 13 and 0 otherwise; callers here only
     * test it for zero.
     */
    public final int tileSpan(int attrs) {
        if (attrs >= 8 && attrs <= 13) {
            int bit = 1 << attrs;
            int hi = 0x7c0; // tiles 6 to 10
            if ((bit & hi) != 0) {
                return 512;
            }
            return 256;
        }
        return 0;
    }

    /**
     * Get the elevation within a given slope tile.
     */
    public static final int slopeHeight(int tx, int t) {
        // Bits 8 to 10 select slopes whose height grows with tx: t = 9, tx = 3 and tile width 16
        // give 19; the rest fall, so t = 12 gives (14 - 12) * 16 - 3 = 29.
        int slopeBit = 1 << t;
        int height;
        if ((slopeBit & 0x700) != 0) {
            height = (t - 8) * TILE_WIDTH + tx;
        } else {
            height = (13 - t + 1) * TILE_WIDTH - tx;
        }
        return height;
    }

    /** Update the sprite. */
    public void update() {
        // The superclass update runs first; settle() always runs last, after whichever step
        // routine ran.
        super.update();

        switch (mode) {
        case 2:
            stepWandering();
            break;
        case 3:
            stepSpawning();
            break;
        case 5:
            stepTurret();
            break;
        case 6:
            stepPatrol();
            break;
        // Modes 8 and 9 share one routine; mode 9 only changes the projectile type.
        case 8:
        case 9:
            stepWalking();
            break;
        case 10:
            stepAttacking();
            break;
        default:
            break;
        }
        
        settle();
    }

    public final void stepWalking() {
        timer++;
        
        // Reloads hp once, because clearing the event stops it from repeating on later frames.
        if (hasEvent(1074266112)) {
            hp = readParam(16398);
            clearEvent(1074266112);
        }    
        if (hasEvent(1074790400)) {
            clearEvent(1074790400);
            // Death is only checked when this event is set; the effect spawns at the pixel
            // position and the return skips the rest of the frame.
            if (hp <= 0) {
                Session.spawnEffect(AnimTable.altSpriteTable[0], posX >> 8, posY >> 8, hasEvent(-2147483647));
                deactivate(false);
                return;
            }
        }
        
        // Deals 10 damage on every frame this holds, not once per contact.
        if (canSee(GameEngine.player) && hp > 0) {
            GameEngine.player.takeDamage(this, 10);
        }
        
        // 0 chases until chase succeeds, 1 waits for the event, 2 waits 25 frames after the reset,
        // and 3 fires and returns to 2 on the event.
        switch (state) {
        case 0:
            if (chase(GameEngine.player)) {
                setState(1);
            }
            break;
        case 1:
            if (hasEvent(1207959552)) { 
                setState(2);
                timer = 0;
            }
            break;
        case 2:
            if (timer < 25) {
                return;
            }
            setState(3);
            break;
        case 3:
        	// Bounds set 2 gives the muzzle offset; an empty box means no shot this frame.
        	computeBoundsAt(2, boxA);
        	if (boxA[0] != boxA[2] && boxA[1] != boxA[3]) {
        		int type = (mode == 9) ? 8 : 7;
        		Session.spawnProjectile(AnimTable.spriteTable[type], (posX >> 8) + boxA[0], (posY >> 8) + boxA[1], hasEvent(-2147483647), false);
        	}
            if (hasEvent(1207959552)) { 
                setState(2);
                timer = 0;
            }
            break;
        default:
            break;
        }
    }
    
    public final void stepAttacking() {
        timer++;
        
        if (hasEvent(1074266112)) {
            hp = readParam(16398);
            clearEvent(1074266112);
        }    
        if (hasEvent(1074790400)) {
            clearEvent(1074790400);
            if (hp <= 0) {                    
                // On death the actor at readParam(16399) is sent post(16398, 1) if it exists,
                // before this one deactivates.
                setState(4);
                computeBounds(2, boxA);
                // computeBounds values are used directly as pixel coordinates, unlike
                // computeBoundsAt values, which are added to the pixel position.
                Session.spawnEffect(AnimTable.altSpriteTable[0], boxA[0], boxA[1], hasEvent(-2147483647));
                
                Sprite linked = GameEngine.getActor(readParam(16399), false);
	            if (linked != null) {
	                linked.post(16398, 1);
	            }
				
	            deactivate(false);
	            return;
            }
        }
        
        if (canSee(GameEngine.player) && hp > 0) {
            GameEngine.player.takeDamage(this, 10);
        }
        
        switch (state) {
        case 2: {
            if (timer < 20) {
                return;
            }
            setState(3);
            timer = 0;
            break;
        }
        case 3: {
            computeBoundsAt(2, boxA);
            if (boxA[0] != boxA[2] && boxA[1] != boxA[3]) {
                Session.spawnProjectile(AnimTable.spriteTable[9], (posX >> 8) + boxA[0], (posY >> 8) + boxA[1], hasEvent(-2147483647), false);
                // Resetting timer after each shot means a return to state 2 waits a full 20
                // frames.
                timer = 0;
            }
            if (hasEvent(1207959552)) {                        
                setState(2);
                timer = 0;
            }
            break;
        }
        default:
            break;
        }
    }
    
    public final void stepPatrol() {        
        timer++;
        
        if (hasEvent(1074266112)) {
            // A negative linkIndex fixes hp at 10 instead of reading it.
            if (linkIndex < 0) {
                hp = 10;
            } else {
                hp = readParam(16398);
            }
            // Loading restarts the state machine at state 0.
            changeState(0);
            clearEvent(1074266112);
        }
        if (hasEvent(1074790400)) {
            clearEvent(1074790400);
            if (hp <= 0) {
                setState(2);
                computeBounds(2, boxA);
                
                Session.spawnEffect(AnimTable.altSpriteTable[0], boxA[0], boxA[1], hasEvent(-2147483647));
                 
                deactivate (false);
                return;
            }
        }
        
        if (canSee(GameEngine.player) && hp > 0) {
            GameEngine.player.takeDamage(this, 10);
        }
        
        // boxA now holds the linked actor's rectangle; crossing its right edge switches to state 2
        // and launches upward at -2560, or 10 px per frame.
        GameEngine.readActorRect(linkIndex, boxA);
        if ((posX >> 8) >= boxA[2]) {
            changeState(2);
            velX = 0;
            velY = -2048 - 512;
        }
        
        switch (state) {
        
        case 0: {
        	
        	// 2048 in 8.8 is 8 pixels.
        	if (Math.abs(GameEngine.player.posX - posX) > 2048) {
        		if (velX == 0) {
        			turnAround();
        		}
        		// The XOR of the two values is negative when their signs differ, so velX flips
        		// toward the player; for an offset of +3000 and velX of -256 it becomes 256.
        		if (((GameEngine.player.posX - posX) ^ velX) < 0) {
        			velX = -velX;
        		}
        	} else {
        		velX = 0;
        		// The creature stays still within 8 px for 50 frames of timer before switching to
        		// firing.
        		if (timer < 50) {
        			return;
        		}
        		changeState(1);
        		setState(1);
        		return;
        	}
            break;
        }
        case 1: {
        	
        	if (Math.abs(GameEngine.player.posX - posX) > 2048) {
        		if (velX == 0) {
        			turnAround();
        		}
        		if (((GameEngine.player.posX - posX) ^ velX) < 0) {
        			velX = -velX;
        		}
        	} else {
        		velX = 0;
        	}
            // counters[6] counts shots; after 5 it resets and returns to state 0 with timer
            // restarted.
            if (counters[6] >= 5) {
            	changeState(0);
            	setState(0);
            	if (Math.abs(GameEngine.player.posX - posX) <= 2048) {
            		velX = 0;
            	}
                timer = 0;
                counters[6] = 0;
                return;
            }
            // Fires when timer is a multiple of 5, so 5 shots take about 25 frames.
            if ((timer % 5) == 0) {
            	Session.spawnProjectile(AnimTable.spriteTable[6], posX >> 8, posY >> 8, hasEvent(-2147483647), false);
                counters[6]++;
            }
            break;
        }
        case 2: {
            // In state 2, losing the foothold test with 20 removes the creature.
            if (!checkFoothold(20)) {
                deactivate(false);
            }
            break;
        }
        default:
            break;
        }
        
      }
    
    public final void stepWandering() {
        timer++;
        
        if (hasEvent(1074266112)) { 
            // Loading drops the creature onto the first solid tile below.
            snapToGround();
            clearEvent(1074266112);
        }
        if (hasEvent(1074790400)) {
            clearEvent(1074790400);
            if (hp <= 0) {
                setState(4);
                return;
            }
        }
        
        if (canSee(GameEngine.player) && hp > 0) {
            GameEngine.player.takeDamage(this, 10);
            knockback(this, hp, false);
        }
        
        if (!checkFoothold(20)) {
            deactivate(false);
        }
        
        // 826 sets bits 0x200, 0x100, 0x20, 0x10, 0x8 and 0x2, so the floor and slope branch
        // handles velY >= 0, walls set bit 2, and no branch runs for upward motion.
        moveAndCollide(826);
        
        switch (state) {
        case 0:
            // With no ground bit and no slope bits it starts falling (state 1); bit 2 from a wall
            // turns it around.
            if ((flags & 0x20) == 0 && (flags & 0x300) == 0) {
                setState(1);
                return;
            }
            if ((flags & 2) != 0) {
                setState(0);
                turnAround();
                return;
            }
            break;
        case 1:
            if (hasEvent(1207959552)) {
                clearEvent(1107296256);
                setState(state + 1);
                return;
            }
            break;
        case 2:
            // Falling (state 2) lasts until a ground or slope bit appears.
            if ((flags & 0x20) == 0 && (flags & 0x100) == 0 && (flags & 0x200) == 0) {
                break;
            }
            setState(0);
            break;
        case 4:
            // Death waits for the event before the effect and removal.
            if (hasEvent(1207959552)) {
                computeBounds(2, boxA);
                Session.spawnEffect(AnimTable.altSpriteTable[0], boxA[0], boxA[1], hasEvent(-2147483647));
                deactivate (false);
                return;
            }
            break;
        default:
            break;
        }
    }
    
    public final void stepSpawning() {
        timer++;

        if (hasEvent(1074266112)) {
            // Presetting timer to counters[3] - 20 makes the first spawn happen 20 frames after
            // loading rather than a full period later.
            counters[3] = readParam(16400);
            counters[5] = readParam(16398);
            counters[6] = readParam(16399);
            counters[9] = readParam(16401);
            clearEvent(1074266112);
            timer = counters[3] - 20;
        }
        
        if (timer < counters[3]) {
            return;
        }
        
        int leftEdge = 0;
        int rightEdge = 0;
        
        // Tile row of the player's bottom edge, the starting row for both searches.
        int ty = GameEngine.playerBounds[3] / TILE_HEIGHT;
        
        // counters[5] and counters[6] enable the left and right sides; a disabled side keeps edge
        // 0 and spawns nothing.
        if (counters[5] != 0) {
        	int x = GameEngine.playerBounds[0] / TILE_HEIGHT;
        	leftEdge = findSurfaceRow(x, ty);
        }

        if (counters[6] != 0) {
        	int x = GameEngine.playerBounds[2] / TILE_HEIGHT;
        	rightEdge = findSurfaceRow(x, ty);
        }
        
        timer = 0;
        
        /* Right spawn. */
        if (rightEdge >= 1) {
        	Sprite nextSprite = Sprite.spawn(2, 0, GameEngine.playerBounds[2]<<8, rightEdge*TILE_HEIGHT<<8, true, 0x3);
            // Each spawn copies counters[7], counters[8] and counters[9] into the new sprite;
            // counters[10] counts spawns.
            nextSprite.counters[1] = counters[7];
            nextSprite.counters[2] = counters[8];
            nextSprite.hp = counters[9];
            counters[10]++;
        }

        /* Left spawn. */
        if (leftEdge >= 1) {
        	Sprite nextSprite = Sprite.spawn(2, 0, GameEngine.playerBounds[0]<<8, leftEdge*TILE_HEIGHT<<8, false, 0x3);
            nextSprite.counters[1] = counters[7];
            nextSprite.counters[2] = counters[8];
            nextSprite.hp = counters[9];
            counters[10]++;
        }

        // Both sides can spawn in one pass, so the count can reach 21 before removal.
        if (counters[10] >= 20) {
            deactivate(false);
        }
    }
    
    /** Walk up the column until the first floor tile with open space above it. */
    private int findSurfaceRow(int tx, int ty) {
        // Stops when row ty is code 1 or 2 and the row above is 0, 8 or 13, or when ty reaches 0.
        while (((TileMap.getTile(tx, ty) != 1 && TileMap.getTile(tx, ty) != 2) || (TileMap.getTile(tx, ty - 1) != 0 && TileMap.getTile(tx, ty - 1) != 8 && TileMap.getTile(tx, ty - 1) != 13)) && ty > 0) {
        	ty--;
        }
        return ty;
    }
    
    public final void stepTurret() {        
        timer++;
        
        Sprite target = GameEngine.player;
 
        // Player and own positions in whole pixels.
        final int dx = target.posX >> 8;
        final int dy = target.posY >> 8;
        
        final int ux = posX >> 8;
        final int uy = posY >> 8;
        
        // nextState defaults to the current state, so setState only runs when a case changes it.
        nextState = state;
        
        if (hasEvent(1074266112)) {
            hp = readParam(16398);
            clearEvent(1074266112);
        }
        
        /* Turn toward the player. */
        if (!isFacing(target)) {
            faceTowards(target);
        }
        
        if (hasEvent(1074790400)) {
            clearEvent(1074790400);
            if (hp <= 0) {
                setState(15);
                computeBounds(2, boxA);
                Session.spawnEffect(AnimTable.altSpriteTable[0], boxA[0], boxA[1], hasEvent(-2147483647));
                deactivate (false);
                return;
            }
        }
        
        if (canSee(GameEngine.player) && hp > 0) {
            GameEngine.player.takeDamage(this, 10);
        }
        
        // Odd states 5 to 13 aim: within 15 px horizontally, 5 for a player above and 13 for
        // below; farther away, 9 within 40 px vertically, 11 below and 7 above. After 30 frames,
        // state + 1 switches to the matching firing state.
        switch (state) {
        case 5:
        case 7:
        case 9:
        case 11:
        case 13:
            if (Math.abs(dx - ux) < 15) {
                if (dy + GameEngine.player.bounds[3] < uy + bounds[1]) {
                    nextState = 5;
                } else if (dy + GameEngine.player.bounds[1] > uy) {
                    nextState = 13;
                }
            } else if (Math.abs(dy - uy) < 40) {
                nextState = 9;
            } else if (dy > uy) {
                nextState = 11;
            } else {
                nextState = 7;
            }
            if (timer >= 30) {
                nextState = state + 1;
            }
            break;
        case 6:
        case 8:
        case 10:
        case 12:
        case 14:
            // Firing fires on every frame with a nonempty box and restarts timer; the event
            // returns to the aiming state one below.
            computeBounds(2, boxA);
            if (boxA[0] != boxA[2] && boxA[1] != boxA[3]) {
                Session.spawnProjectile(AnimTable.spriteTable[5], boxA[0], boxA[1], hasEvent(-2147483647), false);
                timer = 0;
            }
            if (hasEvent(1207959552)) {
                nextState = state - 1;
            }
            break;
        default:
            break;
        }
        
        if (state != nextState) {
            setState(nextState);
        }
    }

}
