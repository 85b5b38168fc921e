import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image sheet of equal-size frames, numbered row by row. The stream holds the frame width and
 * height as shorts, then the length of the PNG data as an int and the PNG data itself.
 */
public final class SpriteSheet {
   // Graphics.drawRegion transform for each of the game's transforms: 0 none, 1 rot90, 2 rot180,
   // 3 rot270, 4 mirror, 5 mirror+rot180, 6 mirror+rot90, 7 mirror+rot270.
   private static final int[] TRANSFORMS = {0, 5, 3, 6, 2, 1, 7, 4};
   private Image image;
   private int frameWidth;
   private int frameHeight;
   private boolean clipped;                          // Draw by clipping instead of drawRegion

   public static final SpriteSheet read(DataInputStream in) throws Exception {
      SpriteSheet sheet = new SpriteSheet();
      sheet.frameWidth = in.readShort();
      sheet.frameHeight = in.readShort();
      byte[] png = new byte[in.readInt()];
      in.readFully(png);
      sheet.image = Image.createImage(png, 0, png.length);
      return sheet;
   }

   public final void drawFrame(Graphics g, int frame, int x, int y, int anchor, int transform) {
      int columns = image.getWidth() / frameWidth;
      int srcX = frame % columns * frameWidth;
      int srcY = frame / columns * frameHeight;
      // The clipped path draws untransformed frames at the top-left anchor and keeps the caller's
      // clip around them.
      if (clipped && transform == 0) {
         int cx = g.getClipX();
         int cy = g.getClipY();
         int cw = g.getClipWidth();
         int ch = g.getClipHeight();
         g.clipRect(x, y, frameWidth, frameHeight);
         g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
         g.setClip(cx, cy, cw, ch);
      } else {
         g.drawRegion(image, srcX, srcY, frameWidth, frameHeight, TRANSFORMS[transform & 7], x, y, anchor);
      }
   }

   public final int getFrameWidth(int frame) {
      return frameWidth;
   }

   public final int getFrameHeight(int frame) {
      return frameHeight;
   }

   public final void setMode(boolean clipped) {
      this.clipped = clipped;
   }

   public final void release() {
      image = null;
   }
}
