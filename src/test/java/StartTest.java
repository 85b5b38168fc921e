import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class StartTest {
    @Test
    public void sceneZeroLoadsAndDraws() {
        GameCanvas canvas = new GameCanvas(null);
        assertEquals(0, GameCanvas.currentLevel);
        assertEquals(60, TileMap.mapCols);
        assertSame(GameEngine.actors[0], GameEngine.player);
        assertEquals(50, GameEngine.player.hp);
    }
}
