import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

// TileMap's render paths on the shipped map.bin, and Sprite2's transforms.
@RunWith(EmulatorRunner.class)
public class RenderTest {
    @Before
    public void standUnderThePlatform() {
        Play.start();
        GameEngine.shootingEnabled = false;
        Play.placePlayer(232);
    }

    // The pixel at world position x, y on the screen.
    static int at(int[] screen, int x, int y) {
        return screen[(y - GameEngine.cameraY) * 128 + x - GameEngine.cameraX];
    }

    @Test
    public void directAndBufferedPathsDrawTheSameTilesWhileScrolling() {
        TileMap.cacheEnabled = true;
        TileMap.updateView(GameEngine.cameraX, GameEngine.cameraY, true);
        assertEquals(0x3c5ac8, at(Play.screen(), 232, 132));
        Play.press(-4);
        for (int step = 0; step < 4; step++) {
            Play.ticks(9);
            int[] buffered = Play.screen();
            TileMap.cacheEnabled = false;
            int[] direct = Play.screen();
            TileMap.cacheEnabled = true;
            // the buffer holds the tiles; cells without a tile show the backdrop only when direct
            for (int x = GameEngine.cameraX; x < GameEngine.cameraX + 128; x++) {
                int expected = TileMap.getTile(x / 16, 10) == 1 ? GameTest.GROUND : GameTest.SKY;
                assertEquals(expected, at(direct, x, 168));
                if (expected == GameTest.GROUND) {
                    assertEquals(GameTest.GROUND, at(buffered, x, 168));
                }
            }
            assertEquals(GameTest.SKY, at(direct, GameEngine.cameraX + 2, GameEngine.cameraY + 2));
        }
    }

    @Test
    public void slopeTilesAreDrawnMirroredByTheirTransform() {
        Play.placePlayer(140);
        int[] screen = Play.screen();
        // "/" at column 10 fills its lower right, its mirror "\" at column 12 its lower left
        assertEquals(GameTest.GROUND, at(screen, 160 + 14, 144 + 2));
        assertEquals(GameTest.SKY, at(screen, 160 + 1, 144 + 2));
        assertEquals(GameTest.GROUND, at(screen, 192 + 1, 144 + 2));
        assertEquals(GameTest.SKY, at(screen, 192 + 14, 144 + 2));
    }

    @Test
    public void cheatOverlayShowsTileTypes() {
        Debug.cheatsEnabled = true;
        int[] screen = Play.screen();
        Debug.cheatsEnabled = false;
        assertEquals(0xaa0000, at(screen, 232, 168));
        assertEquals(0x0000ff, at(screen, 232, 132));
        assertEquals(0x9f9f9f, at(screen, 232, 100));
    }
}
