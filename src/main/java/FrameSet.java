import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Frame data for composed sprites. Each frame is a list of parts, and each part is a sheet image
 * placed at an offset with a transform.
 */
public final class FrameSet {
   private static short[] scratchA = new short[4];  // Four values copied from paletteA
   private static short[] scratchB = new short[4];  // Four values copied from paletteB
   private short frameCount;                        // Number of sprite sheets
   public SpriteSheet[] frames;                     // Sprite sheets
   private short shortCount;                        // Number of part references
   private short[] partRefs;                        // Part reference table
   private short indexCount;                        // Number of indices
   private byte[] indexPrimary;                     // Primary index table
   private byte[] indexSecondary;                   // Part count per frame
   public short[] offsets;                           // Frame data offsets
   private short packedCount;                       // Number of packed dword entries
   private int[] packedData;                        // Packed part data (ref, x, y, transform)
   private short edgeCount;                         // Number of row entries
   public byte[] rowPrimary;                         // Row primary indices
   public byte[] rowSecondary;                       // Row secondary indices
   public short[] rowOffsets;                        // Row offset table
   private short mapCount;                          // Number of map entries
   public short[] mapOffsets;                        // Sprite map offset table
   private short paletteCount;                      // Number of palette A entries
   private short altPaletteCount;                   // Number of palette B entries
   private short[] paletteA;                        // Primary palette data
   private short[] paletteB;                        // Alternate palette data
   private short extraCount;                        // Number of 5-byte extra entries
   public byte[] extraData;                          // Extra data table
   public static int lastIndex = -1;                 // Last filled slot in GameEngine.sheets
   public int[] frameIndices;                        // Slot of each sheet in GameEngine.sheets

   public final void drawFrame(Graphics g, int animation, int frameIndex, int x, int y, boolean mirror) {
      // Each frame entry in mapOffsets takes two shorts. The low 10 bits of the first one give the
      // frame number.
      int frame = mapOffsets[rowOffsets[animation] + (frameIndex << 1)] & 1023;

      for(int part = 0; part < indexSecondary[frame]; ++part) {
         int entry = offsets[frame] + part;
         // Packed part layout: bits 28-30 transform, 18-27 part reference, 9-17 dx, 0-8 dy.
         int partRef = (packedData[entry] >> 18) & 1023;
         int dx = (packedData[entry] >> 9) & 511;
         int dy = packedData[entry] & 511;
         int flip = (packedData[entry] >> 28) & 7;
         // sign-extend the 9-bit offsets
         if((dx & 256) != 0) {
            // For example, 510 becomes -2.
            dx |= -512;
         }

         if((dy & 256) != 0) {
            dy |= -512;
         }

         // references from 700 up point into the shared first frame set
         FrameSet owner;
         // A set therefore holds at most 700 references of its own.
         if(partRef < 700) {
            owner = this;
         } else {
            owner = GameEngine.animations[0];
            partRef -= 700;
         }

         // Bits 13-15 pick the sheet and bits 0-12 the image within it.
         int sheet = (owner.partRefs[partRef] >> 13) & 7;
         int image = owner.partRefs[partRef] & 8191;
         if(mirror) {
            // Mirroring maps transform 0 and 4 onto each other, 2 and 5 likewise, 1 to 6 and 3 to
            // 7, and leaves others unchanged. dx is flipped around x, so dx 3 on a 10-pixel part
            // becomes -13. For results 6 and 7 the height serves as the part's width.
            if((flip = flip == 0?4:(flip == 4?0:(flip == 2?5:(flip == 5?2:(flip == 1?6:(flip == 3?7:flip)))))) != 6 && flip != 7) {
               dx = -dx - owner.frames[sheet].getFrameWidth(image);
            } else {
               dx = -dx - owner.frames[sheet].getFrameHeight(image);
            }
         }

         // Skips parts lying wholly off the 128 by 160 screen, with a margin of one part size.
         if(x + dx + owner.frames[sheet].getFrameWidth(image) >= 0 && x + dx - owner.frames[sheet].getFrameWidth(image) <= 128 && y + dy + owner.frames[sheet].getFrameHeight(image) >= 0 && y + dy - owner.frames[sheet].getFrameHeight(image) <= 160) {
            owner.frames[sheet].drawFrame(g, image, x + dx, y + dy, Graphics.TOP | Graphics.LEFT, flip);
         }
      }

   }

   /**
    * Returns four shorts from palette A (type 1) or palette B (type 2), or null for any other
    * type. The array is shared and overwritten by the next call of that type, so callers must copy
    * what they keep. indexPrimary holds the two palette indices of each frame.
    */
   public final short[] getBox(int type, int animation, int frameIndex) {
      int frame = mapOffsets[rowOffsets[animation] + (frameIndex << 1)] & 1023;
      int start;
      switch(type) {
      case 1:
         start = (indexPrimary[frame << 1] & 255) << 2;
         System.arraycopy(paletteA, start, scratchA, 0, 4);
         return scratchA;
      case 2:
         start = (indexPrimary[(frame << 1) + 1] & 255) << 2;
         System.arraycopy(paletteB, start, scratchB, 0, 4);
         return scratchB;
      default:
         return null;
      }
   }

   /**
    * Fields are read in exactly this order, which must match the file layout. Each sheet is also
    * appended to GameEngine.sheets. lastIndex is shared by all sets, so load order decides the
    * slots.
    */
   public final void load(DataInputStream in) throws Exception {
      this.frameCount = in.readByte();
      this.frames = new SpriteSheet[this.frameCount];
      this.frameIndices = new int[this.frameCount];

      int idx;
      for(idx = 0; idx < this.frameCount; ++idx) {
         this.frames[idx] = SpriteSheet.read(in);
         if(GameCanvas.soundOn) {
            this.frames[idx].setMode(true);
         }

         GameEngine.sheets[++lastIndex] = this.frames[idx];
         this.frameIndices[idx] = lastIndex;
      }

      this.shortCount = in.readShort();
      this.partRefs = new short[this.shortCount];

      for(idx = 0; idx < this.shortCount; ++idx) {
         this.partRefs[idx] = in.readShort();
      }

      this.indexCount = in.readShort();
      this.indexPrimary = new byte[this.indexCount << 1];
      in.readFully(this.indexPrimary);
      this.indexSecondary = new byte[this.indexCount];
      in.readFully(this.indexSecondary);
      // offsets and rowOffsets have one extra entry that marks the end of the last frame or row.
      this.offsets = new short[this.indexCount + 1];

      for(idx = 0; idx < this.offsets.length; ++idx) {
         this.offsets[idx] = in.readShort();
      }

      this.packedCount = in.readShort();
      this.packedData = new int[this.packedCount];

      for(idx = 0; idx < this.packedCount; ++idx) {
         this.packedData[idx] = in.readInt();
      }

      this.edgeCount = in.readShort();
      this.rowPrimary = new byte[this.edgeCount];
      in.readFully(this.rowPrimary);
      this.rowSecondary = new byte[this.edgeCount];
      in.readFully(this.rowSecondary);
      this.rowOffsets = new short[this.edgeCount + 1];

      for(idx = 0; idx < this.rowOffsets.length; ++idx) {
         this.rowOffsets[idx] = in.readShort();
      }

      this.mapCount = in.readShort();
      // mapOffsets holds two shorts per entry, each palette four shorts per entry, and extraData
      // five bytes per entry.
      this.mapOffsets = new short[this.mapCount << 1];

      for(idx = 0; idx < this.mapOffsets.length; ++idx) {
         this.mapOffsets[idx] = in.readShort();
      }

      this.paletteCount = in.readShort();
      this.altPaletteCount = in.readShort();
      this.paletteA = new short[this.paletteCount << 2];
      this.paletteB = new short[this.altPaletteCount << 2];

      for(idx = 0; idx < this.paletteA.length; ++idx) {
         this.paletteA[idx] = in.readShort();
      }

      for(idx = 0; idx < this.paletteB.length; ++idx) {
         this.paletteB[idx] = in.readShort();
      }

      this.extraCount = in.readShort();
      this.extraData = new byte[this.extraCount * 5];
      in.readFully(this.extraData);
   }

   public final void unload() {
      int idx;
      // The null check lets unload run again after the sheets are gone.
      if(this.frames != null) {
         for(idx = 0; idx < this.frames.length; ++idx) {
            this.frames[idx].release();
         }

         this.frames = null;
      }

      this.partRefs = null;
      this.indexPrimary = null;
      this.indexSecondary = null;
      this.packedData = null;
      this.rowPrimary = null;
      this.rowSecondary = null;
      this.mapOffsets = null;
      this.paletteA = null;
      this.paletteB = null;
      this.extraData = null;
      System.gc();
   }
}
