/**
 * Starts shots and effects in the Assets pool. A shot row is an AnimTable.spriteTable entry: [0]
 * frame set, [2] animation, [3] damage, [4] angle in degrees with up positive, [5] speed in pixels
 * per tick, [6] hit half-size, [8] gravity in pixels per tick per tick. An effect row is an
 * AnimTable.altSpriteTable entry: [0] frame set, [1] animation. Positions are world pixels.
 */
public final class Session {

   // A mirrored shot flies to the left. Shots past the pool's size are dropped.
   public static final void spawnProjectile(short[][] row, int x, int y, boolean mirror, boolean byPlayer) {
      int i = Assets.add(row[0], x, y, mirror, byPlayer ? Assets.PLAYER_SHOT : Assets.ENEMY_SHOT);
      if (i >= 0) {
         double angle = Math.toRadians(row[0][4]);
         Assets.velX[i] = (int) (Math.cos(angle) * row[0][5] * 256) * (mirror ? -1 : 1);
         Assets.velY[i] = -(int) (Math.sin(angle) * row[0][5] * 256);
      }
   }

   public static final void spawnEffect(short[][] row, int x, int y, boolean mirror) {
      Assets.add(row[0], x, y, mirror, Assets.EFFECT);
   }
}
