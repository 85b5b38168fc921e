/*
 * Plays the game end to end under the emulator. Each test starts a fresh canvas through Play,
 * drives it with key codes and tick counts, then checks the static state that GameCanvas,
 * GameEngine, Player and Assets share, or pixels of the painted 128-pixel-wide screen. Positions
 * are fixed point with eight fraction bits, so pos >> 8 is a world pixel and n << 8 a position,
 * and a screen pixel is the world pixel minus the camera offset. The tests rest on the shipped
 * level data: ground at y 160, a platform above x 232, and creature records at set indices.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;

// One test for each thing the game does, each played from a new GameCanvas with key events and ticks.
@RunWith(EmulatorRunner.class)
public class GameTest {
    /**
     * Colours the pixel checks expect; RenderTest reuses GROUND and SKY.
     */
    static final int PLAYER_GREEN = 0x28aa28, GROUND = 0x8c5a28, SKY = 0x96c8f0, WALKER = 0xe67814;

    @Test
    public void startDrawsMapPlayerCreaturesAndHud() {
        Player player = Play.start();
        assertEquals(0, GameCanvas.currentLevel);
        assertEquals(60, TileMap.mapCols);
        assertEquals(0, GameEngine.actorSlots[0]);
        int[] screen = Play.screen();
        int x = (player.posX >> 8) - GameEngine.cameraX;
        int y = (player.posY >> 8) - GameEngine.cameraY;
        // The row index is screen y times the 128-pixel width: ten pixels above the feet point is
        // the player's body, four below it is ground, sixty above it is open sky.
        assertEquals(PLAYER_GREEN, screen[(y - 10) * 128 + x]);
        assertEquals(GROUND, screen[(y + 4) * 128 + x]);
        assertEquals(SKY, screen[(y - 60) * 128 + x]);
        // The red health run starts at column 6 on row 8, so its last lit pixel is column 6 + hp -
        // 1; with 50 hp that is column 55.
        assertEquals(0xff0000, screen[8 * 128 + 6 + player.hp - 1]);
        // Record 8 is bound at the start, and four pixels above its feet point is its body.
        Sprite walker = Play.actor(8);
        assertEquals(WALKER, screen[((walker.posY >> 8) - GameEngine.cameraY - 4) * 128 + (walker.posX >> 8) - GameEngine.cameraX]);
    }

    @Test
    public void frameSetsLoadTheSameFromStreamsThatHandOneByteARead() throws Exception {
        Play.start();
        for (int i = 0; i < GameEngine.animations.length; i++) {
            FrameSet set = new FrameSet();
            // The filter caps each read at one byte, so this set matches only if load keeps
            // reading until each array is full instead of trusting a single read call.
            set.load(new DataInputStream(new FilterInputStream(getClass().getResourceAsStream("/bin/fs" + i + ".bin")) {
                public int read(byte[] b, int off, int len) throws IOException {
                    return super.read(b, off, Math.min(len, 1));
                }
            }));
            // The reference is the set the game loaded at start from the same resource.
            FrameSet loaded = GameEngine.animations[i];
            assertArrayEquals(loaded.offsets, set.offsets);
            assertArrayEquals(loaded.rowOffsets, set.rowOffsets);
            assertArrayEquals(loaded.mapOffsets, set.mapOffsets);
            assertArrayEquals(loaded.extraData, set.extraData);
        }
    }

    @Test
    public void walkTurnAimAndCameraFollow() {
        Player player = Play.start();
        int x = player.posX;
        // Key -4 holds right; 40 ticks of walking must leave state 2 and push the camera off
        // column 0.
        Play.press(-4);
        Play.ticks(40);
        assertEquals(2, player.state);
        // 2 px a tick, from the walk animation's frames
        assertTrue(player.posX - x >= 60 << 8);
        assertTrue(GameEngine.cameraX > 0);
        Play.release(-4);
        // Key 51 switches the player to animation 5 within two ticks.
        Play.press(51);
        Play.ticks(2);
        assertEquals(5, player.animation);
        Play.release(51);
        // Key -3 turns the player to face left.
        Play.press(-3);
        Play.ticks(3);
        assertEquals(-1, player.facing());
        Play.ticks(200);
        // the wall in column 0 stops the body box one pixel short of it
        assertEquals((16 + 7 + 1) << 8, player.posX);
    }

    @Test
    public void jumpLandOnPlatformAndDropThrough() {
        Player player = Play.start();
        Play.placePlayer(232);
        // Tapping 53 starts a jump: state 4 with an upward, negative, velocity.
        Play.tap(53);
        assertEquals(4, player.state);
        assertTrue(player.velY < 0);
        Play.ticks(30);
        assertEquals(0, player.state);
        // The jump ends on the platform top at y 128, 32 pixels above the ground.
        assertEquals(128 << 8, player.posY);
        // Holding -2 while jumping drops the player through the platform back to the ground at
        // 160.
        Play.press(-2);
        Play.tap(53);
        Play.release(-2);
        Play.ticks(20);
        assertEquals(0, player.state);
        assertEquals(160 << 8, player.posY);
    }

    @Test
    public void slopeCarriesThePlayerUpAndDown() {
        Player player = Play.start();
        // Walking right from x 140 crosses a slope; smaller y is higher, so the loop keeps the
        // minimum y to catch the peak of 144, one 16-pixel tile up.
        Play.placePlayer(140);
        Play.press(-4);
        int top = 160 << 8;
        for (int i = 0; i < 40; i++) {
            Play.ticks(1);
            top = Math.min(top, player.posY);
        }
        assertEquals(144 << 8, top);
        assertEquals(160 << 8, player.posY);
        assertTrue(player.posX > 210 << 8);
    }

    @Test
    public void shotsFlyAtThePoseAngleAndKill() {
        Player player = Play.start();
        Play.placePlayer(232);
        // Zeroing lastShotTime lets the next tick fire without any key, and the newest shot is the
        // last entry in Assets.
        player.lastShotTime = 0;
        Play.ticks(1);
        int shots = Play.countShots(Assets.PLAYER_SHOT);
        assertEquals(15 << 8, Assets.velX[Assets.count - 1]);
        // A tick without the reset fires nothing, as the shot cooldown still runs.
        Play.ticks(1);
        assertEquals(shots, Play.countShots(Assets.PLAYER_SHOT));
        // Holding -1 aims up, so the shot speed of 15 pixels a tick goes to velY instead.
        Play.press(-1);
        Play.ticks(1);
        player.lastShotTime = 0;
        Play.ticks(1);
        assertEquals(0, Assets.velX[Assets.count - 1]);
        assertEquals(-15 << 8, Assets.velY[Assets.count - 1]);
        Play.release(-1);
        Play.placePlayer(470);
        Sprite walker = Play.actor(1);
        // At x 470 record 1 is bound; each round resets the cooldown and waits three ticks, for up
        // to ten rounds or until the record is unbound.
        for (int i = 0; i < 10 && Play.actor(1) != null; i++) {
            player.lastShotTime = 0;
            Play.ticks(3);
        }
        // The kill adds one special charge and leaves an effect in flight.
        assertEquals(1, GameEngine.specialCharge);
        assertTrue(walker.hp <= 0);
        assertNull(Play.actor(1));
        assertTrue(Play.countShots(Assets.EFFECT) > 0);
    }

    @Test
    public void spikesKillRespawnTakesALifeAndGameOverStartsAnew() {
        Player player = Play.start();
        Play.placePlayer(300);
        Play.press(-4);
        // The loop stops on the first tick that brings hp to 0, before any respawn.
        for (int i = 0; i < 200 && player.hp > 0; i++) {
            Play.ticks(1);
        }
        Play.release(-4);
        assertEquals(0, player.hp);
        // Forty ticks respawn the player with one life fewer, full hp and a spell of
        // invulnerability.
        Play.ticks(40);
        assertEquals(2, GameEngine.lives);
        assertEquals(50, player.hp);
        assertTrue(Player.invulnerableTicks > 0);
        // With no lives left, a fatal hit leads to game-over state 12 instead of a respawn.
        GameEngine.lives = 0;
        player.takeDamage(player, 50);
        Play.ticks(40);
        assertEquals(12, GameCanvas.state);
        // After 11 more ticks in state 12, a tap of 53 starts a new game with 3 lives.
        Play.ticks(11);
        Play.tap(53);
        assertEquals(0, GameCanvas.state);
        assertEquals(3, GameEngine.lives);
    }

    @Test
    public void enemyShotsAndContactLowerTheHealthBar() {
        Player player = Play.start();
        // With the player's own shots off, the shooter near x 640 survives to fire at the player.
        GameEngine.shootingEnabled = false;
        Play.placePlayer(640);
        Play.ticks(60);
        assertTrue(player.hp < 50);
        Play.placePlayer(100);
        // Moving record 8 onto the player and clearing invulnerability makes one tick of contact
        // cost exactly 10 hp.
        Sprite walker = Play.actor(8);
        walker.posX = player.posX;
        Player.invulnerableTicks = 0;
        int hp = player.hp;
        Play.ticks(1);
        assertEquals(hp - 10, player.hp);
    }

    @Test
    public void recordsEnterAndLeaveWithTheViewAndDeadOnesStayDeadUnlessFlagged() {
        Play.start();
        // Record 1 is bound only while the view around x 470 holds it, and is unbound again when
        // the view leaves.
        assertNull(Play.actor(1));
        Play.placePlayer(470);
        assertNotNull(Play.actor(1));
        Play.placePlayer(200);
        assertNull(Play.actor(1));
        Play.placePlayer(470);
        // deactivate(false) leaves the record dead, so coming back does not bind it.
        Play.actor(1).deactivate(false);
        Play.placePlayer(200);
        Play.placePlayer(470);
        assertNull(Play.actor(1));
        // a dead record with flag 0x0010 is bound again once it has been out of view
        GameEngine.actorData[GameEngine.actorOffsets[1] + 2] |= 0x0010;
        Play.placePlayer(200);
        Play.placePlayer(470);
        assertNotNull(Play.actor(1));
    }

    @Test
    public void specialStrikesEveryCreatureInViewThenEnds() {
        Player player = Play.start();
        GameEngine.shootingEnabled = false;
        // At x 700 records 2 and 3 are both in view when the special is triggered with key 35 on a
        // charge of 4.
        Play.placePlayer(700);
        Sprite turret = Play.actor(2);
        Sprite shooter = Play.actor(3);
        GameEngine.specialCharge = 4;
        Play.tap(35);
        assertEquals(12, player.state);
        Play.ticks(2);
        // Two ticks strike both, unbind them and spend the whole charge; 30 ticks later the player
        // is back in state 0.
        assertNull(Play.actor(2));
        assertNull(Play.actor(3));
        assertTrue(turret.hp <= 0 && shooter.hp <= 0);
        assertEquals(0, GameEngine.specialCharge);
        Play.ticks(30);
        assertEquals(0, player.state);
    }

    @Test
    public void starCyclesTheItemsHeldAndTheHudShowsTheCount() {
        Play.start();
        // Each tap of 42 moves to the next held item, skipping slot 2, and hudValue shows that
        // item's count; slot 0 shows 99.
        Play.tap(42);
        assertEquals(1, GameEngine.itemIndex);
        assertEquals(3, GameEngine.hudValue);
        Play.tap(42);
        assertEquals(3, GameEngine.itemIndex);
        assertEquals(5, GameEngine.hudValue);
        Play.tap(42);
        assertEquals(0, GameEngine.itemIndex);
        assertEquals(99, GameEngine.hudValue);
    }

    @Test
    public void pauseMenuStopsTheWorldAndEachEntryWorks() {
        Player player = Play.start();
        // Key -6 opens the pause menu; held -4 then moves nothing.
        Play.tap(-6);
        assertTrue(GameEngine.paused);
        int x = player.posX;
        Play.press(-4);
        Play.ticks(10);
        Play.release(-4);
        assertEquals(x, player.posX);
        // Two taps down go from entry 0 to 2, and -5 there turns shooting off.
        Play.tap(-2);
        Play.tap(-2);
        assertEquals(2, GameEngine.selectedIndex);
        Play.tap(-5);
        assertFalse(GameEngine.shootingEnabled);
        // Back up to entry 1, -5 closes the menu.
        Play.tap(-1);
        Play.tap(-5);
        assertFalse(GameEngine.paused);
        Play.placePlayer(300);
        // Entry 1 chosen again, now from x 300, puts the player back at x 40.
        Play.tap(-6);
        Play.tap(-2);
        Play.tap(-5);
        assertEquals(40 << 8, player.posX);
        // Up from entry 0 wraps to the last entry, 3.
        Play.tap(-6);
        Play.tap(-1);
        assertEquals(3, GameEngine.selectedIndex);
    }

    @Test
    public void levelEndWalksOutAndLoadsTheNextSceneThenSceneZero() {
        Player player = Play.start();
        // At x 950 the player reaches the level end and enters state 13 within two ticks.
        Play.placePlayer(950);
        Play.ticks(2);
        assertEquals(13, player.state);
        // Twenty-five ticks later scene 1 is loaded, with 50 columns; animation 10 is released and
        // 3 is kept.
        Play.ticks(25);
        assertEquals(1, GameCanvas.currentLevel);
        assertEquals(50, TileMap.mapCols);
        assertNull(GameEngine.animations[10]);
        assertNotNull(GameEngine.animations[3]);
        // The exit of scene 1 at x 790 leads back to scene 0, which loads animation 10 again.
        Play.placePlayer(790);
        Play.ticks(27);
        assertEquals(0, GameCanvas.currentLevel);
        assertNotNull(GameEngine.animations[10]);
    }
}
