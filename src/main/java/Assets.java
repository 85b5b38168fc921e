import javax.microedition.lcdui.Graphics;

/**
 * The pool of shots and effects, filled by Session. Each tick a shot moves by its speed and
 * gravity and is dropped once it leaves the view or hits: a player's shot hits a creature's body
 * box, an enemy shot the player. An effect plays its animation once. paintBack draws the shots
 * behind the actors and paintFront the effects over them.
 */
public final class Assets {
   public static final int EFFECT = 0, PLAYER_SHOT = 1, ENEMY_SHOT = 2;
   public static int count;                            // Slots in use, from 0
   public static short[][] rows = new short[32][];     // Row of each slot, see Session
   public static int[] kinds = new int[32];
   public static int[] posX = new int[32];             // Pixels shifted left 8
   public static int[] posY = new int[32];
   public static int[] velX = new int[32];
   public static int[] velY = new int[32];
   public static int[] frames = new int[32];
   public static int[] ticks = new int[32];
   public static boolean[] mirrors = new boolean[32];
   private static short[] hitRect = new short[4];

   // Returns the slot taken, or -1 when the pool is full.
   public static final int add(short[] row, int x, int y, boolean mirror, int kind) {
      if (count == rows.length) {
         return -1;
      }
      int i = count++;
      rows[i] = row;
      kinds[i] = kind;
      posX[i] = x << 8;
      posY[i] = y << 8;
      velX[i] = 0;
      velY[i] = 0;
      frames[i] = 0;
      ticks[i] = 0;
      mirrors[i] = mirror;
      return i;
   }

   public static final void update() {
      // Walking down lets a slot be freed by moving the last one into it.
      for (int i = count - 1; i >= 0; i--) {
         boolean done;
         if (kinds[i] == EFFECT) {
            done = !age(i);
         } else {
            posX[i] += velX[i];
            posY[i] += velY[i];
            velY[i] += rows[i][8] << 8;
            int x = posX[i] >> 8;
            int y = posY[i] >> 8;
            int half = rows[i][6];
            hitRect[0] = (short) (x - half);
            hitRect[1] = (short) (y - half);
            hitRect[2] = (short) (x + half);
            hitRect[3] = (short) (y + half);
            done = !GameEngine.rectsOverlap(GameEngine.viewRect, hitRect) || hit(i);
         }
         if (done) {
            int last = --count;
            rows[i] = rows[last];
            kinds[i] = kinds[last];
            posX[i] = posX[last];
            posY[i] = posY[last];
            velX[i] = velX[last];
            velY[i] = velY[last];
            frames[i] = frames[last];
            ticks[i] = ticks[last];
            mirrors[i] = mirrors[last];
            rows[last] = null;
         }
      }
   }

   // An effect shows each frame for its ticks; false after the last one.
   private static boolean age(int i) {
      FrameSet set = GameEngine.animations[rows[i][0]];
      int anim = rows[i][1];
      int entry = set.rowOffsets[anim] + (frames[i] << 1);
      if (++ticks[i] < set.mapOffsets[entry + 1]) {
         return true;
      }
      ticks[i] = 0;
      frames[i]++;
      return entry + 2 < set.rowOffsets[anim + 1];
   }

   /**
    * A player's shot lowers the hit points of the first living creature it meets and raises the
    * hit event; the hit that kills adds one special charge. An enemy shot hurts the player.
    */
   private static boolean hit(int i) {
      int damage = rows[i][3];
      if (kinds[i] == ENEMY_SHOT) {
         return GameEngine.rectsOverlap(GameEngine.playerBounds, hitRect) && GameEngine.player.takeDamage(null, damage);
      }
      for (int a = GameEngine.headIndex; a >= 0; a = GameEngine.nextLinks[a]) {
         Sprite s = GameEngine.actors[a];
         if (s != GameEngine.player && s.hp > 0 && GameEngine.rectsOverlap(s.computeBounds(1, Sprite.tmpRect), hitRect)) {
            s.hp -= damage;
            s.setEvent(0x40100000);
            if (s.hp <= 0) {
               GameEngine.specialCharge++;
            }
            return true;
         }
      }
      return false;
   }

   public static final void paintBack(Graphics g) {
      paint(g, true);
   }

   public static final void paintFront(Graphics g) {
      paint(g, false);
   }

   private static void paint(Graphics g, boolean shots) {
      for (int i = 0; i < count; i++) {
         if ((kinds[i] != EFFECT) == shots) {
            short[] row = rows[i];
            GameEngine.animations[row[0]].drawFrame(g, shots ? row[2] : row[1], frames[i],
                  (posX[i] >> 8) - GameEngine.cameraX, (posY[i] >> 8) - GameEngine.cameraY, mirrors[i]);
         }
      }
   }
}
