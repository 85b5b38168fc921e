/*
 * Runs the scene: actor records live in shared short arrays, and a fixed pool of Sprite shells is
 * bound to them on demand. The shells sit on two doubly linked lists that share the prevLinks and
 * nextLinks arrays: the active list starts at headIndex and the free list at freeIndex. Each
 * updateWorld pass activates records whose rectangle meets the camera view, frees shells whose
 * records left it, and updates every active shell. It then eases the camera and refreshes the tile
 * map, and paint draws the map, the assets and the actors in layer order. initActors must run
 * before resetWorld, which rebuilds the lists and snaps the camera to the player.
 */
import javax.microedition.lcdui.Graphics;

public final class GameEngine {

        /////////////////////////
        // player properties  ///
        /////////////////////////
        public static Player player;


        ///////////////////////////////////////////////////////////
        // flags for redrawing the view and for a game reset     ///
        ///////////////////////////////////////////////////////////
        public static boolean needsRedraw = true, needsReset = true;


        ////////////////////////////
        // the tile-map object   ///
        ////////////////////////////
        static {TileMap.initBuffer();}
        /**
         * Record index that resetWorld activates first; because the free list has just been
         * rebuilt, that record always gets shell 0, the Player.
         */
        public static int          spawnIndex = 0 ;


        /////////////////////////////////////////////////
        // actor shells and global-related profiles   ///
        /////////////////////////////////////////////////
        public static byte[] scratch;


        /////////////////////////////////////////////////
        // actor lists                                ///
        /////////////////////////////////////////////////
            public static FrameSet[] animations;
            public static SpriteSheet[] sheets = new SpriteSheet[50];
            /**
             * Flat storage for all actor records; actorOffsets[i] is where record i starts, field
             * 2 holds the flag word and fields 10 to 13 hold its rectangle.
             */
            public static short[] actorData;
            public static short[] actorOffsets;
            public static byte[] tileData;
            /**
             * prevLinks and nextLinks link the 32 shell slots, with -1 as the end marker; each
             * slot is on exactly one of the active or free lists.
             */
            public static int[] prevLinks = new int[32];
            public static int headIndex;
            public static int freeIndex;
            /**
             * Per-frame paint order built by paintActors, separate from nextLinks so sorting
             * leaves the active list intact.
             */
            public static int[] drawLinks = new int[32];
            /**
             * Iteration cursor shared by the update loop and the paint loop; both overwrite it.
             */
            public static int drawCursor;


        /////////////////////////////////////////////////
        // actor-slice flags and actor contents       ///
        /////////////////////////////////////////////////
            public static byte[] tileFlags;
            /**
             * For each record, the index of the shell bound to it, or -1 while it is inactive.
             */
            public static short[] actorSlots;
            /**
             * For each record, the computeTileMask bits of its rectangle, cached by resetWorld so
             * updateWorld can reject records far from the view without a rectangle test.
             */
            public static long[] actorMasks;
            public static int[] nextLinks = new int[32];
            public static int actorCount;
            public static int actorCapacity = 36;
            public static Sprite[] actors;


        // camera control
        public static int cameraTargetX = 64, cameraTargetY = 80;
        public static int cameraX, cameraY;
        public static int activeCount;
        /**
         * Camera view as left, top, right, bottom, always 128 by 160 pixels after updateCamera.
         */
        public static short[] viewRect = new short[4];
        public static int frameIndex;

        public static short[] collisionGrid = new short[4000];


        public GameEngine(GameCanvas canvas) {}

        /*+------------------------------------------------------------------+
          |  initActors()                                                    |
          |        alloc actor instances, all sub-class of Sprite            |
          |----------------------------------------------------------------- */
        public static final void initActors() {
            // Slot 0 is the Player and the rest are Creature shells, so player and actors[0] refer
            // to the same object.
            actors = new Sprite[actorCapacity];
            for (int i = 1;  i < actors.length;  i++)
                actors[i] = new Creature();
            actors[0] = player = new Player();
        }

        /*+------------------------------------------------------------------+
          |  resetWorld()                                                    |
          |        considered as "RESTART THE SCENE"                         |
          |----------------------------------------------------------------- */
        public static final void resetWorld() {
            needsReset = true;
            GameCanvas.charCount = 0;
            frameIndex = 0;
            // The lists must be rebuilt before anything is activated, so that the spawn record
            // below takes shell 0.
            initActorList();
            for (int i = 0;  i < actorCount;  i++) {
                // Every record starts unbound; otherwise activateActor's check would see stale
                // shell indexes from the previous scene.
                actorSlots[i] = -1;
                readActorRect(i, Sprite.tempRect);
                actorMasks[i] = computeTileMask(Sprite.tempRect);
            }
            activateActor(spawnIndex, true);
            player.init();
            // The player position is shifted right by 8 before it becomes the camera target;
            // updateCamera(false) then jumps straight there instead of easing.
            setCameraTarget(player.posX>>8,player.posY>>8);
            updateCamera(false);
            if (TileMap.cacheEnabled)
                TileMap.updateView(cameraX, cameraY, true);
            // One world pass here binds the records already in view before the first paint.
            updateWorld();
            System.gc();
        }


        /*+------------------------------------------------------------------+
          |  clearAll(boolean)                                               |
          |        drops the actor data; with enforce every animation is    |
          |        unloaded, otherwise only those the scene masks select     |
          |----------------------------------------------------------------- */
        public static final void clearAll(final boolean enforce ) {

            // updateWorld and resetWorld index these arrays, so new data must be in place before
            // either runs again.
            actorData = null;
            actorOffsets = null;
            actorSlots = null;
            actorMasks = null;

            TileMap.unload();

            if (enforce) {
                for (int i = 0; i < GameCanvas.frameSetCount; i++) {
                    if (animations[i] != null) {
                        animations[i].unload();
                        animations[i] = null;
                        System.out.println("DEBUG >>　clear animation[" + i +"].");
                    }
                }
            } else if (GameCanvas.bitmasks != null) {
                releaseMaskedAnimations(GameCanvas.currentLevel, GameCanvas.selectedScene);
            }

            GameCanvas.charCount = 0;
            // Resetting this alongside charCount means the next FrameSet use cannot rely on a
            // previous index.
            FrameSet.lastIndex = -1;

            System.gc();
        }

        // unloads the animations whose bit is set in the masks of "to" but not in those of "from"
        public static final void releaseMaskedAnimations(int from, int to) {
            long a, b;
            // Scene n owns two longs, bitmasks[2n] for animations 0 to 63 and bitmasks[2n+1] for
            // 64 to 127; a target of -1 counts as all-zero masks, so nothing is released.
            final long maskFrom = GameCanvas.bitmasks[(from << 1)];
            final long maskTo = (to == -1) ? 0 : GameCanvas.bitmasks[(to << 1)];
            a = maskFrom ^ maskTo;
            final long maskFromH = GameCanvas.bitmasks[(from << 1) + 1];
            final long maskToH = (to == -1) ? 0 : GameCanvas.bitmasks[(to << 1) + 1];
            b = maskFromH ^ maskToH;
            a &= (maskTo);
            b &= (maskToH);
            for (int i = 0;  i < GameCanvas.frameSetCount;  i++) {
                // Bits run from the high end: animation 0 tests bit 63 of the low word, and
                // animation 70 tests bit 57 of the high word.
                if ((((i < 64) ? a : b) & (1L << (63 - ((i < 64)?i:i-64)))) != 0L)
                {
                    animations[i].unload();
                    animations[i] = null;
                    System.out.println("DEBUG >>　realse animation[" + i +"].");
                }
            }
        }

        /*+------------------------------------------------------------------+
          |  paint()        (drawing tile-map, assets and actors)            |
          |----------------------------------------------------------------- */
        public final void paint(final Graphics g) {
            // The map is drawn first and the front assets last, so actors appear between the back
            // and front asset layers.
            TileMap.render(GameCanvas.graphics, cameraX, cameraY);
            Assets.paintBack(g);
            paintActors(g);
            Assets.paintFront(g);
        }


        /*+------------------------------------------------------------------+
          |  updateWorld()                                                   |
          |----------------------------------------------------------------- */
        public static final void updateWorld() {
            // The coarse cell mask of the view lets most off-screen records skip the exact
            // rectangleOverlap test below.
            final long tileMask = computeTileMask(viewRect);
            player.computeBounds(1, playerBounds);
            for (int i = actorCount - 1;  i >= 0;  i--) {
                final short flags = actorData[actorOffsets[i] + 2];
                final boolean viewable;
                // A record whose flag word has bit 0x0004 set counts as viewable wherever it is;
                // any other record must share a cell with the view and overlap it exactly.
                viewable = (flags
                	 & 0x0004) == 0x0004 || ((actorMasks[i] & tileMask) != 0L && 
    						GameEngine.rectsOverlap(GameEngine.viewRect, GameEngine.readActorRect(i, Sprite.tempRect)));
                
                final int ai = actorSlots[i];
                if (viewable) {
                    if (ai < 0) {
                        final Sprite ac;
                        if ((ac = activateActor(i, false)) != null) {
                            try {
                                // A failing init is printed and the loop goes on, so one bad
                                // record does not stop the rest of the pass.
                                ac.init();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    Sprite d;
                    // The shell is unbound first and onDeactivated runs only when deactivate
                    // agreed to release it.
                    if (ai >= 0  &&  (d = deactivateActor(ai)) != null)
                        d.onDeactivated();
                    if ((flags & 0x0012) == 0x0012) {
                    	setActorShort(i,(short) 0x4002, (flags & ~ 0x0002));
                    }
                }
            }
            
            for (int this_actor = headIndex;  this_actor >= 0;  this_actor = drawCursor) {
                // The next link is saved before update runs; if an actor deactivates itself, its
                // nextLinks entry is overwritten with the free list head, and reading it
                // afterwards would walk the free list.
                drawCursor = nextLinks[this_actor];
                final Sprite a = actors[this_actor];
                a.preUpdate();
                a.update();
            }
			
		Assets.update();
		
            updateCamera(true);
            // needsRedraw is passed and then cleared, so a full redraw happens for one pass only.
            TileMap.updateView(cameraX, cameraY, needsRedraw);

            needsRedraw = false;
        }

        // paints the visible actors sorted by ascending layer
        public final void paintActors(final Graphics g) {
            // Each eligible actor is inserted into the list starting at ds before the first entry
            // whose layer is at least its own. Example: actors met with layers 2, 1 and 2 (A, B,
            // C) give the order B, C, A, so among equal layers the actor met later is painted
            // first.
            int ds = -1;
            for (int i = headIndex;  i >= 0;  i = nextLinks[i]) {
                int k;
                // A negative layer keeps an actor off the paint list entirely; so does
                // hasEvent(0x80000008) returning false.
                if ((k = actors[i].layer) >= 0) {
                    if (actors[i].hasEvent(0x80000008)) {
                        int l = ds, l_preL = -1;
                        for (; l >= 0;  l = drawLinks[l]) {
                            if (actors[l].layer >= k)
                                break;
                            l_preL = l;
                        }
                        if (l_preL < 0)
                            ds = i;
                        else
                            drawLinks[l_preL] = i;
                        drawLinks[i] = l;
                    }
                }
            }
            for (drawCursor = ds;  drawCursor >= 0;  drawCursor = drawLinks[drawCursor])
                actors[drawCursor].render(g);
        }


        /*+==================================================================+
          |   Camera Ctrl.                                                   |
          |----------------------------------------------------------------- */

        /*+------------------------------------------------------------------+
          |  updateCamera(boolean)                                           |
          |         moves the camera toward its target inside the map and    |
          |     refreshes (viewRect); with checkBoundary set the move is     |
          |     limited to 20 px per axis and halved                         |
          |----------------------------------------------------------------- */
        public static final void updateCamera(boolean checkBoundary) {
            int x, y;
            // The target is the view centre, so half the 128 by 160 view is subtracted; the clamps
            // keep the right and bottom edges at most one pixel inside the map.
            if ((x = (cameraTargetX - (128 >> 1))) < 0)                   x = 0;
            if (x >= TileMap.mapPixelWidth - 128)      x = TileMap.mapPixelWidth  - 128 - 1;
            if ((y = (cameraTargetY - (160 >> 1))) < 0)                 y = 0;
            if (y >= TileMap.mapPixelHeight - 160)     y = TileMap.mapPixelHeight - 160 - 1;
            if (checkBoundary) {
                int dx = (x - cameraX), dy = (y - cameraY);
                {
                    int absX = (dx>=0)?dx:-dx;
                    int absY = (dy>=0)?dy:-dy;
                    // The larger axis step is limited to 20 and the other is scaled by the same
                    // ratio in 8.8 fixed point. Example: dx 36 and dy 220 give k = 9216 / 220 =
                    // 41, so dy becomes 20 and dx becomes 820 >> 8 = 3; the camera then moves by 1
                    // and 10.
                    if (absX > absY) {
                        if (absX > 20) {
                            int k = (dy << 8) / dx;
                            dx = (dx > 0) ? 20 : -20;
                            dy = (k * dx) >> 8;
                        }
                    } else if (absX < absY) {
                        if (absY > 20) {
                            int k = (dx << 8) / dy;
                            dy = (dy > 0) ? 20 : -20;
                            dx = (k * dy) >> 8;
                        }
                    }
                }
                // Halving the limited step eases the camera in over several frames instead of
                // letting it jump.
                cameraX += dx / 2;
                cameraY += dy / 2;
            } else
            {
                cameraX = x;
                cameraY = y;
                // In snap mode the target is rewritten to the clamped centre, so the next eased
                // pass starts without leftover movement.
                cameraTargetX = cameraX + (128 >> 1);
                cameraTargetY = cameraY + (160 >> 1);
            }
            GameEngine.viewRect[0] = (short) GameEngine.cameraX;
            GameEngine.viewRect[1] = (short) GameEngine.cameraY;
            GameEngine.viewRect[2] = (short) (GameEngine.cameraX + 128);
            GameEngine.viewRect[3] = (short) (GameEngine.cameraY + 160);
        }//end updateCamera(boolean)


        /*+------------------------------------------------------------------+
          |  setCameraTarget(int, int)                                       |
          |----------------------------------------------------------------- */
        public static final void setCameraTarget(int x, int y) {
            cameraTargetX = x;
            cameraTargetY = y;
        }

        // writes one field of an actor's data when the offset carries the 0x4000 flag
        public static final void setActorShort(final int idx, final short offset,
                                        final int data) {
            // The low 8 bits of offset select the field in the record; without bit 0x4000 the call
            // writes nothing.
            if ((offset & 0x4000) == 0x4000)
                actorData[(offset & 255) + actorOffsets[idx]] = (short) data;
        }


        private static void initActorList() {
            activeCount = 0;
            for (int i = 0; i < 32; i++) {
                // All 32 slots are chained into the free list 0, 1, ... 31, and the active list
                // starts out empty.
                nextLinks[i] = i + 1;
                prevLinks[i] = i - 1;
            }
            prevLinks[0] = -1;
            nextLinks[31] = -1;
            headIndex = -1;
            freeIndex = 0;
        }


        // takes a free shell for actor idx and moves it to the active list
        public static final Sprite activateActor(final int idx,
                                                 final boolean terminable) {
            Debug.assertCondition(freeIndex >= 0, "actor shells 不够用了!");
            Debug.assertCondition
                    (idx < 0  ||  actorSlots[idx] < 0,
                     "actor #" + idx + " has been already activated.");
            short aidx;
            // An empty free list yields null, so callers have to handle a missing shell.
            if ((aidx = (short) freeIndex) < 0)
                return null;

            // If the shell refuses activation it stays at the head of the free list and null is
            // returned; a negative idx binds a shell to no record.
            if (actors[aidx].activate(aidx, idx, terminable)) {
                if (idx >= 0)
                    actorSlots[idx] = aidx;
                freeIndex = nextLinks[aidx];
                if (freeIndex >= 0)
                    prevLinks[freeIndex] = -1;
                // The shell is pushed on the front of the active list, so the newest actor is
                // updated and met first.
                nextLinks[aidx] = headIndex;
                if (headIndex >= 0)
                    prevLinks[headIndex] = aidx;
                headIndex = aidx;
                activeCount++;
                return actors[aidx];
            }
            return null;
        }


        // returns the shell to the free list
        public static final Sprite deactivateActor(final int i) {
            final Sprite this_actor;
            // The argument is a shell index, not a record index; the record comes from the shell's
            // dataIndex.
            final int index = (this_actor = actors[i]).dataIndex;
            if (this_actor.deactivate()) {
                if (index >= 0)
                    actorSlots[index] = -1;
                if (prevLinks[i] >= 0)
                    nextLinks[prevLinks[i]] = nextLinks[i];
                else
                    headIndex = nextLinks[i];
                if (nextLinks[i] >= 0)
                    prevLinks[nextLinks[i]] = prevLinks[i];
                prevLinks[i] = -1;
                // The freed shell goes on the front of the free list, so it is the next one
                // activateActor hands out.
                nextLinks[i] = freeIndex;
                if (freeIndex >= 0)
                    prevLinks[freeIndex] = i;
                freeIndex = i;
                activeCount--;
                if (Debug.traceEnabled)
                    Debug.trace(" -- _active_actors_count "
                                + activeCount);
                return actors[i];
            }
            return null;
        }


        // returns the shell of actor i, activating it first if needed
        public static final Sprite getActor(final int i, final boolean terminable) {
            // Binds a shell to the record on demand and runs init only when that activation
            // happens; null means no shell could be bound.
            if (actorSlots[i] < 0) {
                final Sprite ac;
                if ((ac = activateActor(i, terminable)) != null)
                    ac.init();
                else
                    return null;
            }
            return actors[actorSlots[i]];
        }


        /**
         * Copies the record's four rectangle shorts into out and returns out, so the result can be
         * passed straight to rectsOverlap.
         */
        public static final short[] readActorRect(final int idx, final short[] out) {
            System.arraycopy(
                    actorData, (actorOffsets[idx] + 10), out, 0, 4);
            return out;
        }


        // one bit per 256-pixel map cell covered by the rectangle
        public static final long computeTileMask(final short[] rect) {
            long mask = 0;
            int firstCol, row;
            // The map is cut into 256-pixel cells, lastMapCol + 1 per row and lastMapRow + 1 rows,
            // and bit row * (lastMapCol + 1) + column marks each covered cell.
            int lastMapCol = (TileMap.mapPixelWidth - 1) >> 8;
            int lastMapRow = (TileMap.mapPixelHeight - 1) >> 8;
            int lastCol = rect[2] >> 8;
            int lastRow = rect[3] >> 8;
            if (lastCol > lastMapCol)
                lastCol = lastMapCol;
            if (lastRow > lastMapRow)
                lastRow = lastMapRow;
            if ((row = rect[1] >> 8) < 0)
                row = 0;
            if ((firstCol = rect[0] >> 8) < 0)
                firstCol = 0;
            int stride = lastMapCol + 1;
            // Example: with a 512-pixel map width, stride is 2; rectangle 100, 300, 400, 350
            // covers row 1, columns 0 and 1, giving bits 2 and 3, so the mask is 12.
            long rowBit = 1L << row * stride;
            for (;  row <= lastRow;  row++) {
                for (int col = firstCol;  col <= lastCol;  col++)
                    mask |= rowBit << col;
                rowBit <<= stride;
            }
            return mask;
        }


      // approximate length of the vector (dx, dy)
      public static final int approxDistance(int dx, int dy) {
        dx = (dx >= 0) ? dx : -dx;  dy = ((dy>=0)?dy:-dy);
        int min = ((dx > dy) ? dy : dx);
        // The result is the sum minus five eighths of the smaller component; for (30, 40) that is
        // 70 - 15 - 7 + 3 = 51, against an exact length of 50.
        return (dx + dy) - (min >> 1) - (min >> 2) + (min >> 3);
      }

     public final static boolean rectsOverlap(final short[] a, final short[] b) {
        // Rectangles are left, top, right, bottom with exclusive right and bottom edges, so
        // rectangles that only touch do not overlap, and a rectangle whose left equals its right
        // overlaps nothing.
        return a[0] != a[2] && b[0] !=
                b[2] && a[0] < b[2] &&
                a[2] > b[0] && a[1] < b[3] &&
                a[3] > b[1];
      }
        public static final void offsetRect(final short[] r, final int dx, final int dy) {
            r[0] = (short) (r[0] + dx);
            r[2] = (short) (r[2] + dx);
            r[1] = (short) (r[1] + dy);
            r[3] = (short) (r[3] + dy);
        }


        public static final void drawHud(final Graphics g, final byte i, final byte j,
                                           final byte k) {
            // Clips to the whole 128 by 160 view, then draws a red bar 7 pixels high whose width
            // in pixels is the player's health, followed by the hudValue text with anchor 0, which
            // MIDP treats as top-left.
            g.setClip(0, 0, 128, 160);
            
            g.setColor(0xff0000);
		    g.fillRect(6, 6, player.hp, 7);
		    g.drawString("X " + hudValue, 60, 0, 0);
        }


        public static byte hudValue = 99;


        /////////////////////////////////////////////////
        // frame set of each actor type, level state  ///
        /////////////////////////////////////////////////
        public static byte[] frameSetIds = {0, 3, 4, 5, 0, 6, 7, 0, 8, 9, 10};
        /**
         * levelBounds is left, top, right, bottom of the scene in pixels; playerBounds is the
         * player's body box in world pixels, refreshed at the start of each updateWorld pass.
         */
        public static short[] levelBounds = new short[4], playerBounds = new short[4];
        public static int lives, specialCharge, itemIndex;
        public static boolean shootingEnabled, shootingBlocked;
        public static byte[] itemCounts;


        // moves itemIndex to the next slot that holds items; slot 0 always counts
        public static final void switchItem(final boolean forward) {
            final int l = itemCounts.length;
            do
                itemIndex = (itemIndex + (forward ? 1 : l - 1)) % l;
            while (itemIndex != 0 && itemCounts[itemIndex] == 0);
        }


        public static final void unionRect(final short[] a, final short[] b) {
            // Grows a in place to the smallest rectangle that holds both; b is left as it is.
            a[0] = (a[0] < b[0])
                    ? a[0] : b[0];
            a[1] = (a[1] < b[1])
                    ? a[1] : b[1];
            a[2] = (a[2] > b[2])
                    ? a[2] : b[2];
            a[3] = (a[3] > b[3])
                    ? a[3] : b[3];
        }


        public static boolean paused;


        public static byte selectedIndex, phase = 0;


        public static byte[] selectable = {1, 1, 1, 1};


        // moves the selection to the next selectable entry, wrapping around
        public static final void cycleSelection(final boolean up) {
            // The search steps from the current entry in the chosen direction with wraparound and
            // stops at the first entry marked 1. Example: with selectable {1, 0, 1, 1} and entry 0
            // selected, down picks 2 and up picks 3.
            final byte l = (byte) selectable.length;
            byte entry = selectedIndex;
            if (up)
                entry = (byte) (entry == 0 ? (l - 1) : (--entry));
            else
                entry = (byte) (entry == (l - 1) ? 0 : (++entry));
            // If the search comes back to the start without a match, selectedIndex stays as it
            // was.
            while (entry != selectedIndex) {
                if (selectable[entry] == 1) {
                    selectedIndex = entry;
                    break;
                }
                if (up)
                    entry = (byte) (entry == 0 ? (l - 1) : (--entry));
                else
                    entry = (byte) (entry == (l - 1) ? 0 : (++entry));
            }
        }
    }
