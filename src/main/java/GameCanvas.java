import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screen and the loop. Each tick turns the queued key masks into KeyState bits, runs the world
 * unless the menu is up, and repaints. /bin/scenes.bin holds the scene count, the frame set count
 * and two bitmasks per scene (bit 63 - i of word 2n, or of word 2n + 1 for frame set 64 + i, is
 * set when scene n does not use frame set i), then for each scene the level bounds, the record
 * count, the data length, the record offsets and the record data, all as shorts. Scene n uses map
 * n of map.bin and the backdrop /bin/back<n>.png; frame set i is read from /bin/fs<i>.bin.
 */
public final class GameCanvas extends Canvas implements Runnable {
   public static int charCount;
   public static int frameSetCount;                  // Number of frame sets
   public static long[] bitmasks;
   public static int currentLevel;                   // Scene that is loaded
   public static int selectedScene;                  // Scene that loadScene loads
   public static Graphics graphics;                  // Graphics that GameEngine.paint draws on
   public static Image[] mapImages;                  // Backdrop of each scene
   public static boolean soundOn;
   public static int state;                          // 0 play, 12 game over, 13 level end
   public static int stateTicks;                     // Ticks since changeState
   private static final String[] MENU = {"CONTINUE", "RESTART", null, "EXIT"};
   private final GameMIDlet midlet;
   private final GameEngine engine = new GameEngine(this);
   private Thread thread;
   private int keysHeld;

   public GameCanvas(GameMIDlet midlet) {
      this.midlet = midlet;
      setFullScreenMode(true);
      GameEngine.initActors();
      newGame();
   }

   public static final void changeState(int newState) {
      state = newState;
      stateTicks = 0;
   }

   // A new game drops every frame set, sets the lives and the starting items and loads scene 0.
   public static final void newGame() {
      GameEngine.clearAll(true);
      GameEngine.lives = 3;
      GameEngine.itemCounts = new byte[] {99, 3, 0, 5};
      GameEngine.itemIndex = 0;
      GameEngine.specialCharge = 0;
      GameEngine.shootingEnabled = true;
      selectedScene = 0;
      loadScene();
   }

   /**
    * Loads selectedScene: its records and level bounds, its map, the frame sets it uses that are
    * not loaded yet and its backdrop, then restarts the world in it.
    */
   public static final void loadScene() {
      try {
         DataInputStream in = open("/bin/scenes.bin");
         int scenes = in.readByte();
         frameSetCount = in.readByte();
         bitmasks = new long[scenes << 1];
         int i;
         for (i = 0; i < bitmasks.length; i++) {
            bitmasks[i] = in.readLong();
         }
         // The scenes before the selected one are read and dropped.
         for (int scene = 0; scene <= selectedScene; scene++) {
            for (i = 0; i < 4; i++) {
               GameEngine.levelBounds[i] = in.readShort();
            }
            GameEngine.actorCount = in.readShort();
            GameEngine.actorOffsets = new short[GameEngine.actorCount];
            GameEngine.actorData = new short[in.readShort()];
            for (i = 0; i < GameEngine.actorCount; i++) {
               GameEngine.actorOffsets[i] = in.readShort();
            }
            for (i = 0; i < GameEngine.actorData.length; i++) {
               GameEngine.actorData[i] = in.readShort();
            }
         }
         in.close();
         GameEngine.actorSlots = new short[GameEngine.actorCount];
         GameEngine.actorMasks = new long[GameEngine.actorCount];
         currentLevel = selectedScene;
         TileMap.loadMap(currentLevel);
         if (GameEngine.animations == null) {
            GameEngine.animations = new FrameSet[frameSetCount];
            mapImages = new Image[scenes];
         }
         for (i = 0; i < frameSetCount; i++) {
            if ((bitmasks[(currentLevel << 1) + (i >> 6)] & (1L << (63 - (i & 63)))) == 0L && GameEngine.animations[i] == null) {
               GameEngine.animations[i] = new FrameSet();
               in = open("/bin/fs" + i + ".bin");
               GameEngine.animations[i].load(in);
               in.close();
            }
         }
         if (mapImages[currentLevel] == null) {
            mapImages[currentLevel] = Image.createImage(open("/bin/back" + currentLevel + ".png"));
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      Assets.count = 0;
      Player.restartRequested = false;
      GameEngine.paused = false;
      GameEngine.shootingBlocked = false;
      changeState(0);
      GameEngine.resetWorld();
   }

   private static DataInputStream open(String name) {
      return new DataInputStream("".getClass().getResourceAsStream(name));
   }

   public final void start() {
      if (thread == null) {
         thread = new Thread(this);
         thread.start();
      }
   }

   public final void stop() {
      thread = null;
   }

   public void run() {
      while (thread == Thread.currentThread()) {
         tick();
         repaint();
         serviceRepaints();
         try {
            Thread.sleep(50);
         } catch (InterruptedException e) {
            return;
         }
      }
   }

   /**
    * One tick. Game over waits for a key to start anew. A soft key opens or closes the menu, in
    * which up and down move the selection and fire picks. Otherwise the world runs; at the right
    * end of the level the player walks out and the next scene loads, after the last one scene 0.
    */
   public final synchronized void tick() {
      KeyState.update();
      stateTicks++;
      if (state == 12) {
         if (stateTicks > 10 && KeyState.keysPressed != 0) {
            newGame();
         }
      } else if (KeyState.isPressed(4096 | 8192)) {
         GameEngine.paused = !GameEngine.paused;
         GameEngine.selectedIndex = 0;
      } else if (GameEngine.paused) {
         if (KeyState.isPressed(1 | 2)) {
            GameEngine.cycleSelection(KeyState.isPressed(1));
         } else if (KeyState.isPressed(16384)) {
            choose(GameEngine.selectedIndex);
         }
      } else {
         GameEngine.updateWorld();
         GameEngine.hudValue = GameEngine.itemCounts[GameEngine.itemIndex];
         if (state == 13) {
            if (stateTicks > 20) {
               selectedScene = (currentLevel + 1) % (bitmasks.length >> 1);
               GameEngine.clearAll(false);
               loadScene();
            }
         } else if (GameEngine.player.state == 13) {
            changeState(13);
         } else if (!GameEngine.shootingBlocked && GameEngine.player.posX >= (GameEngine.levelBounds[2] - 10) << 8) {
            Player.restartRequested = true;
            GameEngine.shootingBlocked = true;
         }
      }
   }

   // Menu entries: continue, restart the level, auto fire on or off, exit.
   private void choose(int entry) {
      if (entry == 2) {
         GameEngine.shootingEnabled = !GameEngine.shootingEnabled;
         return;
      }
      GameEngine.paused = false;
      if (entry == 1) {
         selectedScene = currentLevel;
         GameEngine.clearAll(false);
         loadScene();
      } else if (entry == 3) {
         stop();
         midlet.notifyDestroyed();
      }
   }

   protected void keyPressed(int keyCode) {
      keysHeld |= KeyState.keyToMask(keyCode);
      KeyState.enqueue(keysHeld);
      KeyState.defaultKey = keysHeld;
   }

   protected void keyReleased(int keyCode) {
      keysHeld &= ~KeyState.keyToMask(keyCode);
      KeyState.enqueue(keysHeld);
      KeyState.defaultKey = keysHeld;
   }

   protected synchronized void paint(Graphics g) {
      graphics = g;
      engine.paint(g);
      GameEngine.drawHud(g, (byte) 0, (byte) 0, (byte) 0);
      if (GameEngine.paused) {
         g.setColor(0);
         g.fillRect(14, 40, 100, 66);
         for (int i = 0; i < MENU.length; i++) {
            g.setColor(i == GameEngine.selectedIndex ? 0xffff00 : 0xffffff);
            g.drawString(i != 2 ? MENU[i] : GameEngine.shootingEnabled ? "AUTO FIRE ON" : "AUTO FIRE OFF", 64, 44 + i * 15, Graphics.TOP | Graphics.HCENTER);
         }
      } else if (state == 12) {
         g.setColor(0xffffff);
         g.drawString("GAME OVER", 64, 70, Graphics.TOP | Graphics.HCENTER);
      }
   }
}
