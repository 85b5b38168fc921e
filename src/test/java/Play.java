import javax.microedition.lcdui.Image;

/**
 * Drives the game as the MIDlet does: key events go to the canvas, and each tick is the canvas's
 * own tick. Test classes that use it run under EmulatorRunner.
 */
public final class Play {
    public static GameCanvas canvas;

    public static Player start() {
        canvas = new GameCanvas(null);
        return GameEngine.player;
    }

    public static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            canvas.tick();
        }
    }

    public static void press(int keyCode) {
        canvas.keyPressed(keyCode);
    }

    public static void release(int keyCode) {
        canvas.keyReleased(keyCode);
    }

    // A key pressed and let go between two ticks: the first sees it pressed, the second let go.
    public static void tap(int keyCode) {
        press(keyCode);
        release(keyCode);
        ticks(2);
    }

    // Puts the player on the ground at x and the camera on it, as after a walk there.
    public static void placePlayer(int x) {
        GameEngine.player.posX = x << 8;
        GameEngine.player.posY = 160 << 8;
        GameEngine.setCameraTarget(x, 150);
        GameEngine.updateCamera(false);
        ticks(1);
    }

    // The bound shell of record idx, or null.
    public static Sprite actor(int idx) {
        return GameEngine.actorSlots[idx] < 0 ? null : GameEngine.actors[GameEngine.actorSlots[idx]];
    }

    public static int countShots(int kind) {
        int n = 0;
        for (int i = 0; i < Assets.count; i++) {
            n += Assets.kinds[i] == kind ? 1 : 0;
        }
        return n;
    }

    // Shots and effects in flight made from the given AnimTable row.
    public static int shotsOf(short[][] row) {
        int n = 0;
        for (int i = 0; i < Assets.count; i++) {
            n += Assets.rows[i] == row[0] ? 1 : 0;
        }
        return n;
    }

    // The 128 x 160 view as the canvas paints it, one RGB value a pixel.
    public static int[] screen() {
        Image image = Image.createImage(128, 160);
        canvas.paint(image.getGraphics());
        int[] rgb = new int[128 * 160];
        image.getRGB(rgb, 0, 128, 0, 0, 128, 160);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xffffff;
        }
        return rgb;
    }
}
