/*
 * Starts the real MIDlet, whose loop runs on its own thread, and drives it with bit masks queued
 * to KeyState. The test waits between keys, then checks the shared static state: the pause menu
 * opens, up wraps the selection to entry 3, and choosing that entry stops the loop, so stateTicks
 * no longer advances.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

// The start class: GameMIDlet runs the canvas's loop until the menu's exit entry ends it.
@RunWith(EmulatorRunner.class)
public class MidletTest {
    /**
     * Queuing the mask and then 0 gives a press and release; the sleep gives the loop time to take
     * both.
     */
    static void key(int mask) throws InterruptedException {
        KeyState.enqueue(mask);
        KeyState.enqueue(0);
        Thread.sleep(250);
    }

    @Test
    public void startAppRunsTheLoopAndExitEndsIt() throws Exception {
        GameMIDlet midlet = new GameMIDlet();
        midlet.startApp();
        Thread.sleep(250);
        assertTrue(GameCanvas.stateTicks > 0);
        assertEquals(0, GameCanvas.currentLevel);
        key(4096);
        assertTrue(GameEngine.paused);
        key(1);
        assertEquals(3, GameEngine.selectedIndex);
        key(16384);
        // stateTicks stays the same through a 250 ms wait only if the loop has ended.
        int ticks = GameCanvas.stateTicks;
        Thread.sleep(250);
        assertEquals(ticks, GameCanvas.stateTicks);
    }
}
