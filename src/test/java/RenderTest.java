/*
 * Checks what TileMap and SpriteSheet paint by reading back pixels of the 128 by 160 screen.
 * Before each test the setup restarts the game under the platform at x 232 with the player's shots
 * off, so no shot covers a checked pixel. Tests compare the buffered and direct tile paths while
 * the view scrolls, redraw from a map.bin built with larger tables, and check mirrored slope tiles
 * and the cheat overlay's colours.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.app.util.MIDletResourceLoader;

// TileMap's render paths on the shipped map.bin, and SpriteSheet's transforms.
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
        // Row stride is the 128-pixel screen width; the camera offset turns world pixels into
        // screen pixels.
        return screen[(y - GameEngine.cameraY) * 128 + x - GameEngine.cameraX];
    }

    @Test
    public void directAndBufferedPathsDrawTheSameTilesWhileScrolling() {
        // Turning the cache on and forcing a full update fills the buffer before the first paint.
        TileMap.cacheEnabled = true;
        TileMap.updateView(GameEngine.cameraX, GameEngine.cameraY, true);
        assertEquals(0x3c5ac8, at(Play.screen(), 232, 132));
        Play.press(-4);
        // Four rounds of nine walking ticks each scroll the view, and each round paints the same
        // frame once buffered and once direct.
        for (int step = 0; step < 4; step++) {
            Play.ticks(9);
            int[] buffered = Play.screen();
            TileMap.cacheEnabled = false;
            int[] direct = Play.screen();
            TileMap.cacheEnabled = true;
            // the buffer holds the tiles; cells without a tile show the backdrop only when direct
            for (int x = GameEngine.cameraX; x < GameEngine.cameraX + 128; x++) {
                // Tile row 10 covers world y 160 to 175 at 16 pixels a tile, so y 168 is inside
                // it; tile type 1 is the ground.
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
    public void largeTileTablesLoadAndDrawOnTheDirectPath() throws Exception {
        int[] screen = Play.screen();
        byte[] map = Files.readAllBytes(Paths.get("src/main/resources/bin/map.bin"));
        // Everything before the last 32 bytes of the shipped file is copied as is; those bytes are
        // rebuilt with larger tables.
        int end = map.length - 32;
        ByteArrayOutputStream big = new ByteArrayOutputStream();
        big.write(map, 0, end);
        // 129 sprite entries, entry 128 drawing what entry 0 draws, and the ground tile takes it
        big.write(129);
        big.write(map, end + 1, 8);
        big.write(new byte[250]);
        big.write(new byte[] {5, (byte) 128});
        big.write(map, end + 11, 9);
        // the object set table, then an object set of 128 entries
        big.write(map, end + 20, 9);
        big.write(new byte[] {0, (byte) 128});
        big.write(new byte[257]);
        final byte[] bigMap = big.toByteArray();
        final ClassLoader real = MIDletResourceLoader.classLoader;
        // The swapped loader makes the restart read the built map, and finally puts back the real
        // one so later reads get the shipped file.
        MIDletResourceLoader.classLoader = new ClassLoader(real) {
            public InputStream getResourceAsStream(String name) {
                return name.endsWith("map.bin") ? new ByteArrayInputStream(bigMap) : real.getResourceAsStream(name);
            }
        };
        try {
            standUnderThePlatform();
        } finally {
            MIDletResourceLoader.classLoader = real;
        }
        Field objects = TileMap.class.getDeclaredField("objectSpriteTable");
        objects.setAccessible(true);
        // The object table read from the built map holds 256 bytes, and the screen must match the
        // one drawn from the shipped map.
        assertEquals(256, ((byte[]) objects.get(null)).length);
        assertArrayEquals(screen, Play.screen());
    }

    @Test
    public void slopeTilesAreDrawnMirroredByTheirTransform() {
        // From x 140 the slope tiles at columns 10 and 12 are in view.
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
        // The flag is cleared right after the paint so it stays off for other tests.
        Debug.cheatsEnabled = false;
        // The overlay paints each tile type its own colour: ground at y 168, the tile at y 132 and
        // empty space at y 100.
        assertEquals(0xaa0000, at(screen, 232, 168));
        assertEquals(0x0000ff, at(screen, 232, 132));
        assertEquals(0x9f9f9f, at(screen, 232, 100));
    }
}
