/*
 * Checks the small rules the game loop builds on, mostly by calling GameEngine, Player and
 * KeyState directly on set-up static state. Some tests start a game through Play first; the others
 * set the static fields they read, such as map size, menu flags or item counts, so they need no
 * running game.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

// The rules the game rests on: key input, the cell masks, menu and item cycling, actor shells.
@RunWith(EmulatorRunner.class)
public class RulesTest {
    @Test
    public void keyEventsReachKeyStateAsHeldAndPressedBits() {
        Play.start();
        // A press and release between two ticks still reads as pressed, bit 8 for key -4, on the
        // first tick, and as not held on the next.
        Play.press(-4);
        Play.release(-4);
        Play.ticks(1);
        assertTrue(KeyState.isPressed(8));
        Play.ticks(1);
        assertFalse(KeyState.isDown(8));
        // Key 53 maps to bit 16384 and -1 to bit 1; both stay held across ticks, but only the
        // first tick reports a press.
        Play.press(53);
        Play.press(-1);
        Play.ticks(2);
        assertTrue(KeyState.isDown(16384 | 1));
        assertFalse(KeyState.isPressed(16384));
        Play.release(53);
        Play.ticks(1);
        assertFalse(KeyState.isDown(16384));
        assertTrue(KeyState.isDown(1));
        Play.release(-1);
        // A key code with no mapping sets no bit.
        Play.press(99);
        Play.ticks(1);
        assertEquals(0, KeyState.keysDown);
    }

    @Test
    public void tileMaskCoversRowsBelowTheFirstOnATallMap() {
        // On a 256 by 1024 map, a box from y 600 to 610 gives only bit 2.
        TileMap.mapPixelWidth = 256;
        TileMap.mapPixelHeight = 1024;
        assertEquals(1L << 2, GameEngine.computeTileMask(new short[] {10, 600, 20, 610}));
    }

    @Test
    public void menuSelectionSkipsEntriesThatCannotBeChosen() {
        GameEngine.selectedIndex = 0;
        // Entries flagged 0 are skipped: down from 0 passes entry 1 to land on 2, up from 2 lands
        // on 0, and up from 0 wraps to 3.
        GameEngine.selectable = new byte[] {1, 0, 1, 1};
        GameEngine.cycleSelection(false);
        assertEquals(2, GameEngine.selectedIndex);
        GameEngine.cycleSelection(true);
        assertEquals(0, GameEngine.selectedIndex);
        GameEngine.cycleSelection(true);
        assertEquals(3, GameEngine.selectedIndex);
    }

    @Test
    public void itemSwitchSkipsEmptySlotsBothWaysAndKeepsSlotZero() {
        // Only slot 2 holds items; forward from 0 reaches 2, then wraps to 0, which is kept though
        // empty, and backward from 0 reaches 2.
        GameEngine.itemCounts = new byte[] {0, 0, 4, 0};
        GameEngine.itemIndex = 0;
        GameEngine.switchItem(true);
        assertEquals(2, GameEngine.itemIndex);
        GameEngine.switchItem(true);
        assertEquals(0, GameEngine.itemIndex);
        GameEngine.switchItem(false);
        assertEquals(2, GameEngine.itemIndex);
    }

    @Test
    public void respawnEmptiesTheItemInUse() {
        Player player = Play.start();
        // The first tap of 42 selects item 1; a respawn then empties that slot and returns the
        // selection to slot 0.
        Play.tap(42);
        assertEquals(1, GameEngine.itemIndex);
        player.takeDamage(player, 50);
        Play.ticks(40);
        assertEquals(0, GameEngine.itemCounts[1]);
        assertEquals(0, GameEngine.itemIndex);
    }

    @Test
    public void eventAndAttributeWordsAreSeparate() {
        Player player = Play.start();
        // 0x40000001 and 0x80000001 share the low bit but land in separate words, so setting one
        // leaves the other unset and facing unchanged.
        player.setEvent(0x40000001);
        assertTrue(player.hasEvent(0x40000001));
        assertFalse(player.hasEvent(0x80000001));
        assertEquals(1, player.facing());
        player.clearEvent(0x40000001);
        assertFalse(player.hasEvent(0x40000001));
        assertTrue(player.hasEvent(0x80000008));
    }

    @Test
    public void boxesAreMirroredWhenFacingLeft() {
        Player player = Play.start();
        // Facing left mirrors box 2 about the player's x: each edge keeps its distance but swaps
        // sides, and the top stays put.
        short[] right = player.computeBounds(2, new short[4]);
        player.turnAround();
        short[] left = player.computeBounds(2, new short[4]);
        int x = player.posX >> 8;
        assertEquals(right[0] - x, x - left[2]);
        assertEquals(right[2] - x, x - left[0]);
        assertEquals(right[1], left[1]);
        // computeBoundsAt gives the box relative to the origin, so the two calls differ by the
        // player's x pixel.
        assertEquals(player.posX >> 8, player.computeBounds(1, new short[4])[0] - player.computeBoundsAt(1, new short[4])[0]);
    }

    @Test
    public void shellsRefuseDeadRecordsAndThePlayerStaysBound() {
        Player player = Play.start();
        // The player refuses to unbind, while the shell in slot 1 unbinds.
        assertFalse(player.deactivate());
        assertTrue(GameEngine.actors[1].deactivate());
        // Setting flag 2 on record 1 makes activate refuse it; record 2 binds, and its parameter
        // 0x400e reads 40.
        GameEngine.actorData[GameEngine.actorOffsets[1] + 2] |= 2;
        assertFalse(GameEngine.actors[5].activate(5, 1, false));
        assertTrue(GameEngine.actors[5].activate(5, 2, false));
        assertEquals(40, GameEngine.actors[5].readParam(0x400e));
    }

    @Test
    public void animationsEndOnTheirLastFrameOrStartOver() {
        Player player = Play.start();
        // State 12's animation still advances after 11 ticks but holds its last frame after 12.
        player.changeState(12);
        for (int i = 0; i < 11; i++) {
            player.animTicks++;
            player.updateAnimation();
        }
        assertTrue(player.advanceFrame(0));
        player.animTicks++;
        player.updateAnimation();
        assertFalse(player.advanceFrame(0));
        // State 4's animation loops: after four ticks frame 1 sets velX to 2 << 8, and after eight
        // it starts over at frame 0 and raises event 0x48000000.
        player.changeState(4);
        for (int i = 0; i < 4; i++) {
            player.animTicks++;
            player.updateAnimation();
        }
        assertEquals(1, player.frame);
        assertEquals(2 << 8, player.velX);
        for (int i = 0; i < 4; i++) {
            player.animTicks++;
            player.updateAnimation();
        }
        assertTrue(player.hasEvent(0x48000000));
        assertEquals(0, player.frame);
    }
}
