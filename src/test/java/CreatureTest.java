/*
 * Tests Creature behaviour by driving scene 0 through the Play helpers. Before each test,
 * Play.start returns the player and player shooting is switched off. Each test then places the
 * player near one record's actor, runs ticks and checks that actor's facing, state, position,
 * counters, shots in the Assets pool, or the dead mark in its record. Tests that let enemies fire
 * first raise Player.invulnerableTicks.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

// Each mode of Creature.update, met in scene 0 with auto fire off.
@RunWith(EmulatorRunner.class)
public class CreatureTest {
    Player player;

    @Before
    public void startWithoutShooting() {
        player = Play.start();
        GameEngine.shootingEnabled = false;
    }

    @Test
    public void walkerTurnsAtWallsAndIsReleasedWhenItFallsOut() {
        Play.placePlayer(470);
        Sprite walker = Play.actor(1);
        int turnedAt = -1;
        for (int i = 0; i < 150 && turnedAt < 0; i++) {
            Play.ticks(1);
            // Records the position only on the first tick the speed turns negative, which also
            // ends the loop.
            turnedAt = walker.velX < 0 ? walker.posX >> 8 : -1;
        }
        // wall column 40 starts at 640; the body box is 7 px to the right of the position
        assertEquals(640 - 7 - 1, turnedAt);
        assertEquals(-1, walker.facing());
        Play.placePlayer(300);
        Sprite faller = Sprite.spawn(2, 0, 316 << 8, 160 << 8, false, 1);
        // spawn has just bound the faller's shell, so the head of the active list is taken as that
        // shell.
        int shell = GameEngine.headIndex;
        Play.ticks(60);
        assertTrue(faller.posY > (GameEngine.viewRect[3] + 20) << 8);
        // Sprite.settle releases a record-less actor once it leaves the view, so its shell must be
        // gone from the list.
        for (int i = GameEngine.headIndex; i >= 0; i = GameEngine.nextLinks[i]) {
            assertTrue(i != shell);
        }
    }

    @Test
    public void spawnerPutsWalkersBesideThePlayerAndStopsAfterTwenty() {
        Player.invulnerableTicks = 100000;
        Play.placePlayer(900);
        Sprite spawner = Play.actor(7);
        Play.ticks(21);
        int spawned = 0;
        for (int i = GameEngine.headIndex; i >= 0; i = GameEngine.nextLinks[i]) {
            Sprite s = GameEngine.actors[i];
            // Spawned walkers are the record-less actors of type 2 with 10 hit points.
            spawned += s.dataIndex < 0 && s.mode == 2 && s.hp == 10 ? 1 : 0;
        }
        assertEquals(2, spawned);
        assertEquals(2, spawner.counters[10]);
        // counters[10] counts spawns; starting at 18, two more reach twenty, after which the
        // spawner is released and its record marked dead.
        spawner.counters[10] = 18;
        Play.ticks(60);
        assertNull(Play.actor(7));
        // Bit 0x0002 of flag word field 2 is the dead mark set by deactivate(false), so the masked
        // value is 2.
        assertEquals(2, GameEngine.actorData[GameEngine.actorOffsets[7] + 2] & 2);
    }

    @Test
    public void turretFacesThePlayerAndFiresAimedByPosition() {
        Player.invulnerableTicks = 100000;
        Play.placePlayer(660);
        Sprite turret = Play.actor(2);
        assertEquals(-1, turret.facing());
        assertEquals(9, turret.state);
        while (turret.state == 9) {
            Play.ticks(1);
        }
        assertEquals(10, turret.state);
        Play.ticks(5);
        assertEquals(1, Play.shotsOf(AnimTable.spriteTable[5]));
        Play.ticks(10);
        assertEquals(9, turret.state);
        player.posY = 100 << 8;
        // Moving the player 30 pixels behind the turret and to height 100 changes its state from
        // waiting (9) to 7.
        player.posX = turret.posX - (30 << 8);
        Play.ticks(1);
        assertEquals(7, turret.state);
    }

    @Test
    public void patrollerFollowsDropsFiveBombsAndJumpsAtItsBound() {
        Player.invulnerableTicks = 100000;
        Play.placePlayer(380);
        Sprite patroller = Play.actor(5);
        while (patroller.state == 0) {
            Play.ticks(1);
        }
        assertTrue(Math.abs(patroller.posX - player.posX) <= 8 << 8);
        int bombs = 0;
        while (patroller.state == 1) {
            bombs = Math.max(bombs, patroller.counters[6]);
            Play.ticks(1);
        }
        assertEquals(5, bombs);
        assertTrue(Play.shotsOf(AnimTable.spriteTable[6]) > 0);
        Play.placePlayer(505);
        Play.ticks(160);
        assertTrue(patroller.posX >> 8 >= 480);
        assertTrue(patroller.posY < 80 << 8);
    }

    @Test
    public void gunnersApproachWaitAndFire() {
        Player.invulnerableTicks = 100000;
        Play.placePlayer(370);
        Sprite gunner = Play.actor(4);
        assertEquals(-1, gunner.facing());
        int x = gunner.posX;
        while (gunner.state == 0) {
            Play.ticks(1);
        }
        assertTrue(gunner.posX < x);
        // Sprite.chase reports arrival under 64 pixels, so the gunner stops 63 pixels away.
        assertEquals(63, (gunner.posX - player.posX) >> 8);
        Play.ticks(30);
        assertEquals(3, gunner.state);
        Play.ticks(5);
        assertEquals(1, Play.shotsOf(AnimTable.spriteTable[7]));
    }

    @Test
    public void shooterFiresAndWhenKilledWeakensItsLinkedActor() {
        Player.invulnerableTicks = 100000;
        Play.placePlayer(740);
        Sprite shooter = Play.actor(3);
        Play.ticks(25);
        assertTrue(Play.countShots(Assets.ENEMY_SHOT) > 0);
        // Zero hit points plus the hit event is what Assets.hit leaves after a killing shot.
        shooter.hp = 0;
        shooter.setEvent(0x40100000);
        Play.ticks(2);
        assertNull(Play.actor(3));
        // Field 14 of record 2 holds its hit points, and the live actor's hp matches it.
        assertEquals(1, GameEngine.actorData[GameEngine.actorOffsets[2] + 14]);
        assertEquals(1, Play.actor(2).hp);
    }
}
