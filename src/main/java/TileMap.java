/*
 * Loads one level from /bin/map.bin: grid size, three byte layers (two tile layers and a flag
 * layer), and the sprite sheets and lookup tables for each tile layer. When cacheEnabled is set,
 * visible tiles are drawn into an off-screen buffer a little larger than the 128x160 screen,
 * addressed modulo its size. Scrolling then redraws only the newly exposed columns and rows, and
 * render copies the buffer to the screen in up to four pieces. Otherwise render draws a
 * whole-level image and paints layer 0 straight onto the screen. loadMap must run before
 * initBuffer, since the buffer size depends on the tile size read from the file, and updateView
 * with redrawAll must fill the buffer before render uses it. The flag layer also answers tile-type
 * and collision queries, some of them in fixed-point coordinates.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
   public static int imageWidth;
   public static int imageHeight;
   public static Image buffer;
   public static Graphics bufferGraphics;
   public static int mapPixelWidth;
   public static int mapPixelHeight;
   public static int mapCols;
   public static int mapRows;
   public static int layerCount;
   public static byte[] tileLayer0;
   public static byte[] tileLayer1;
   public static byte[] tileFlags;
   public static int viewCol;
   public static int viewColEnd;
   public static int viewRow;
   public static int viewRowEnd;
   private static byte spriteCount;
   private static SpriteSheet[] sprites;
   private static byte[] spriteIndexTable;
   private static byte[] spriteParamTable;
   private static byte objectSpriteCount;
   private static SpriteSheet[] objectSprites;
   private static byte[] objectSpriteTable;
   private static byte[] objectParamTable;
   public static int tileWidth;
   public static int tileHeight;
   public static Font font;
   public static boolean cacheEnabled;
   public static byte[] scratchBuffer;

   static {
      layerCount = 3;
      tileWidth = 16;
      tileHeight = 16;
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      cacheEnabled = false;
   }

   public static final void loadMap(int mapIndex) {
      try {
         // The empty string only supplies a Class object for getResourceAsStream; the leading
         // slash makes the path absolute within the application's resources.
         InputStream resource = "".getClass().getResourceAsStream("/bin/map.bin");
         DataInputStream in = new DataInputStream(resource);
         // The header offset table has count + 1 ints and is read only to move past it.
         int[] headerOffsets = new int[in.readByte() + 1];

         int idx;
         for(idx = 0; idx < headerOffsets.length; ++idx) {
            headerOffsets[idx] = in.readInt();
         }

         byte mapCount;
         // Map offsets are measured from the end of this table. Example: offsets {0, 500, 900} and
         // mapIndex 0 skip 0 bytes, read the map, then skip 900 - 500 = 400 bytes, landing just
         // after the last map.
         int[] mapOffsets = new int[(mapCount = in.readByte()) + 1];

         for(idx = 0; idx < mapOffsets.length; ++idx) {
            mapOffsets[idx] = in.readInt();
         }

         in.skip(mapOffsets[mapIndex]);
         // Masking with 255 reads the grid size unsigned (0 to 255), while the tile size bytes
         // below are read signed.
         mapCols = in.readByte() & 255;
         mapRows = in.readByte() & 255;
         tileWidth = in.readByte();
         tileHeight = in.readByte();
         mapPixelWidth = (short)(mapCols * tileWidth);
         mapPixelHeight = (short)(mapRows * tileHeight);
         byte spriteSetIndex = in.readByte();
         byte objectSetIndex = in.readByte();
         // Each layer holds mapCols * mapRows bytes in row-major order, matching the row * mapCols
         // + col index used everywhere below.
         tileLayer0 = new byte[mapCols * mapRows];
         in.readFully(tileLayer0);
         tileLayer1 = new byte[mapCols * mapRows];
         in.readFully(tileLayer1);
         tileFlags = new byte[mapCols * mapRows];
         in.readFully(tileFlags);

         // remap stored flag codes to the tile type values used at runtime
         for(idx = 0; idx < tileFlags.length; ++idx) {
            // Codes 0 and 1 and any code above 7 keep their stored value. For example, a stored 5
            // becomes 13 and a stored 7 becomes 6.
            if(tileFlags[idx] == 0) {
               tileFlags[idx] = 0;
            } else if(tileFlags[idx] == 2) {
               tileFlags[idx] = 1;
            } else if(tileFlags[idx] == 3) {
               tileFlags[idx] = 2;
            } else if(tileFlags[idx] == 4) {
               tileFlags[idx] = 8;
            } else if(tileFlags[idx] == 5) {
               tileFlags[idx] = 13;
            } else if(tileFlags[idx] == 6) {
               tileFlags[idx] = 4;
            } else if(tileFlags[idx] == 7) {
               tileFlags[idx] = 6;
            }
         }

         // This skip is correct only if the reads above consumed exactly this map's bytes.
         in.skip(mapOffsets[mapCount] - mapOffsets[mapIndex + 1]);
         byte spriteSetCount;
         int[] spriteSetOffsets = new int[(spriteSetCount = in.readByte()) + 1];

         for(idx = 0; idx < spriteSetOffsets.length; ++idx) {
            spriteSetOffsets[idx] = in.readInt();
         }

         in.skip(spriteSetOffsets[spriteSetIndex]);
         spriteCount = in.readByte();
         sprites = new SpriteSheet[spriteCount];

         for(idx = 0; idx < spriteCount; ++idx) {
            sprites[idx] = SpriteSheet.read(in);
            if(GameCanvas.soundOn) {
               sprites[idx].setMode(true);
            }
         }

         // Each lookup table is an unsigned count byte followed by count pairs of bytes.
         spriteIndexTable = new byte[(in.readByte() & 255) << 1];
         in.readFully(spriteIndexTable);
         spriteParamTable = new byte[(in.readByte() & 255) << 1];
         in.readFully(spriteParamTable);
         in.skip(spriteSetOffsets[spriteSetCount] - spriteSetOffsets[spriteSetIndex + 1]);
         byte objectSetCount;
         int[] objectSetOffsets = new int[(objectSetCount = in.readByte()) + 1];

         for(idx = 0; idx < objectSetOffsets.length; ++idx) {
            objectSetOffsets[idx] = in.readInt();
         }

         in.skip(objectSetOffsets[objectSetIndex]);
         objectSpriteCount = in.readByte();
         objectSprites = new SpriteSheet[objectSpriteCount];

         for(idx = 0; idx < objectSpriteCount; ++idx) {
            objectSprites[idx] = SpriteSheet.read(in);
            if(GameCanvas.soundOn) {
               objectSprites[idx].setMode(true);
            }
         }

         objectSpriteTable = new byte[(in.readByte() & 255) << 1];
         in.readFully(objectSpriteTable);
         objectParamTable = new byte[(in.readByte() & 255) << 1];
         in.readFully(objectParamTable);
         in.skip(objectSetOffsets[objectSetCount] - objectSetOffsets[objectSetIndex + 1]);
         in.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public static final void unload() {
      mapCols = 0;
      mapRows = 0;
      tileLayer0 = null;
      tileLayer1 = null;
      tileFlags = null;

      // The loop expects sprites to be non-null whenever spriteCount > 0, which holds after a
      // successful loadMap.
      for(int idx = 0; idx < spriteCount; ++idx) {
         sprites[idx] = null;
      }

      sprites = null;
      spriteIndexTable = null;
      spriteParamTable = null;
      spriteCount = 0;

      for(int idx = 0; idx < objectSpriteCount; ++idx) {
         objectSprites[idx] = null;
      }

      objectSprites = null;
      objectSpriteTable = null;
      objectParamTable = null;
      objectSpriteCount = 0;
      System.gc();
   }

   public static final void initBuffer() {
      // With 16-pixel tiles the buffer is 128 + 16 = 144 wide. For a width such as 12, it is (10 +
      // 2) * 12 = 144, which still leaves room for a partial tile at each edge.
      if(128 % tileWidth == 0) {
         imageWidth = 128 + tileWidth;
      } else {
         imageWidth = (128 / tileWidth + 2) * tileWidth;
      }

      if(160 % tileHeight == 0) {
         // The height gets two extra tiles when 160 divides evenly: 160 + 32 = 192 for 16-pixel
         // tiles.
         imageHeight = 160 + 2 * tileHeight;
      } else {
         imageHeight = (160 / tileHeight + 2) * tileHeight;
      }

      buffer = Image.createImage(imageWidth, imageHeight);
      bufferGraphics = buffer.getGraphics();
   }

   public static final void updateView(int camX, int camY, boolean redrawAll) {
      if(!Debug.cheatsEnabled) {
         int firstCol;
         // With 16-pixel tiles, lastCol = firstCol + 8 (9 columns) and lastRow = firstRow + 11 (12
         // rows), so partly visible edge tiles are covered.
         int lastCol = (firstCol = camX / tileWidth) + (128 + tileWidth - 1) / tileWidth;
         int from;
         int firstRow;
         int lastRow = (firstRow = camY / tileHeight) + 160 / tileHeight + 1;
         // Recording the full range here makes the incremental checks below find nothing to
         // redraw.
         if(redrawAll) {
            drawTiles(firstCol, firstRow, lastCol, lastRow);
            viewCol = firstCol;
            viewRow = firstRow;
            viewColEnd = lastCol;
            viewRowEnd = lastRow;
         }

         // only the columns/rows that scrolled into view are redrawn into the buffer
         int to;
         // Example: view columns 3..11 with the camera moved to 4..12, so only column 12
         // (viewColEnd + 1 up to lastCol) is drawn. Moving to 2..10 instead draws column 2 only.
         if(viewCol != firstCol || viewColEnd != lastCol) {
            if(viewCol < firstCol) {
               from = viewColEnd + 1;
               to = lastCol;
            } else {
               from = firstCol;
               to = viewCol - 1;
            }

            drawTiles(from, firstRow, to, lastRow);
            viewCol = firstCol;
            viewColEnd = lastCol;
         }

         // Rows are handled after columns and span the new column range, so on a diagonal scroll
         // the corner cells are drawn by the column pass.
         if(viewRow != firstRow || viewRowEnd != lastRow) {
            if(viewRow < firstRow) {
               from = viewRowEnd + 1;
               to = lastRow;
            } else {
               from = firstRow;
               to = viewRow - 1;
            }

            drawTiles(firstCol, from, lastCol, to);
            viewRow = firstRow;
            viewRowEnd = lastRow;
         }

      }
   }

   /**
    * Clamps the range to the map and draws layers 0, 1 and 2 in that order into bufferGraphics at
    * wrapped positions. A negative or inverted range draws nothing.
    */
   public static final void drawTiles(int startCol, int startRow, int endCol, int endRow) {
      int tile = 0;
      if(startCol < 0) {
         startCol = 0;
      }

      if(startRow < 0) {
         startRow = 0;
      }

      if(endCol >= mapCols) {
         endCol = mapCols - 1;
      }

      if(endRow >= mapRows) {
         endRow = mapRows - 1;
      }

      // the buffer wraps around, so pixel positions are taken modulo its size
      int y = startRow * tileHeight % imageHeight;

      for(int row = startRow; row <= endRow; ++row) {
         int x = startCol * tileWidth % imageWidth;

         for(int col = startCol; col <= endCol; ++col) {
            for(int layer = 0; layer < layerCount; ++layer) {
               int cell = mapCols * row + col;
               if(layer == 0) {
                  // Tile bytes below -1 are read as unsigned (byte -56 becomes 200), while -1
                  // stays as the empty marker that the tile >= 0 test skips.
                  if((tile = tileLayer0[cell]) < -1) {
                     tile &= 255;
                  }
               } else if(layer == 1) {
                  if((tile = tileLayer1[cell]) < -1) {
                     tile &= 255;
                  }
               } else if(layer == 2) {
                  // Layer 2 reads the flag layer and is only drawn as coloured debug cells when
                  // Debug.loggingEnabled is set.
                  tile = getTile(col, row);
               }

               if(tile >= 0) {
                  if(layer == 0) {
                     try {
                        // The tile's pair in spriteParamTable gives an entry number and a
                        // transform. That entry's pair in spriteIndexTable gives the sheet and frame.
                        int param = spriteParamTable[tile << 1] & 255;
                        byte transform = spriteParamTable[(tile << 1) + 1];
                        tile = param << 1;
                        byte spriteIndex = spriteIndexTable[tile++];
                        int frame = spriteIndexTable[tile] & 255;
                        sprites[spriteIndex].drawFrame(bufferGraphics, frame, x, y, Graphics.TOP | Graphics.LEFT, transform);
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                  } else {
                     byte objectIndex;
                     if(layer == 1) {
                        int frame;
                        int param = objectParamTable[tile << 1] & 255;
                        byte transform;
                        transform = objectParamTable[(tile << 1) + 1];
                        tile = param << 1;
                        objectIndex = objectSpriteTable[tile++];
                        frame = objectSpriteTable[tile] & 255;
                        objectSprites[objectIndex].drawFrame(bufferGraphics, frame, x, y, Graphics.TOP | Graphics.LEFT, transform);
                     } else if(layer == 2 && Debug.loggingEnabled) {
                        // The clip is reset because the debug fill and text must cover the whole
                        // buffer.
                        bufferGraphics.setClip(0, 0, imageWidth, imageHeight);
                        bufferGraphics.setFont(font);
                        switch(tile) {
                        case 1:
                        case 14:
                           bufferGraphics.setColor(0xff00);
                           bufferGraphics.fillRect(x, y, tileWidth - 1, tileHeight - 1);
                           bufferGraphics.setColor(0);
                           bufferGraphics.drawString(String.valueOf(row), x, y, Graphics.TOP | Graphics.LEFT);
                           break;
                        case 4:
                           bufferGraphics.setColor(16711680);
                           bufferGraphics.fillRect(x, y, tileWidth - 1, tileHeight - 1);
                           break;
                        case 6:
                           bufferGraphics.setColor(1193046);
                           bufferGraphics.fillRect(x, y, tileWidth - 1, tileHeight - 1);
                           break;
                        case 8:
                        case 13:
                           bufferGraphics.setColor(16711935);
                           bufferGraphics.fillRect(x, y, tileWidth - 1, tileHeight - 1);
                           bufferGraphics.setColor(0);
                           bufferGraphics.drawString(String.valueOf(row), x, y, Graphics.TOP | Graphics.LEFT);
                        }
                     }
                  }
               }
            }

            // Stepping one tile at a time and subtracting once is enough to wrap, because the
            // buffer is a whole number of tiles wide.
            if((x += tileWidth) >= imageWidth) {
               x -= imageWidth;
            }
         }

         if((y += tileHeight) >= imageHeight) {
            y -= imageHeight;
         }
      }

   }

   // draws the background layer straight to the screen, without the buffer
   private static void drawTileSprites(Graphics g, int startCol, int startRow, int offsetX, int offsetY) {
      // Screen positions here use a fixed 16-pixel step, and the row span is derived from
      // tileWidth.
      int firstRow = startRow;
      int lastRow = startRow + 160 / tileWidth + 1;
      int firstCol = startCol;
      int lastCol = startCol + 128 / tileWidth + 1;

      for(int row = firstRow; row < lastRow; ++row) {
         if(row < 0) {
            continue;
         }

         // Rows only increase, so once the map's last row is passed no later row can be drawn, and
         // the method returns.
         if(row >= mapRows) {
            return;
         }

         for(int col = firstCol; col < lastCol; ++col) {
            if(col < 0) {
               continue;
            }

            if(col >= mapCols) {
               break;
            }

            int screenX = (col - startCol) * 16 - offsetX;
            int screenY = (row - startRow) * 16 - offsetY;
            int tile;
            // Any non-empty byte becomes 0..255 here, and only -1 is skipped.
            if((tile = tileLayer0[row * mapCols + col]) != -1) {
               tile &= 255;
            }

            if(tile > -1) {
               int param = spriteParamTable[tile << 1] & 255;
               byte transform = spriteParamTable[(tile << 1) + 1];
               int entry = param << 1;
               byte spriteIndex = spriteIndexTable[entry++];
               int frame = spriteIndexTable[entry] & 255;
               sprites[spriteIndex].drawFrame(g, frame, screenX, screenY, Graphics.TOP | Graphics.LEFT, transform);
            }
         }
      }

   }

   public static final void render(Graphics g, int camX, int camY) {
      // In cheat mode the buffer is bypassed, and a grey screen shows coloured flag cells instead.
      if(Debug.cheatsEnabled) {
         g.setClip(0, 0, 128, 160);
         g.setColor(10461087);
         g.fillRect(0, 0, 128, 160);
         drawTypeOverlay(camX, camY, g);
      } else {
         // srcX and srcY are where the screen's top-left falls in the wrapped buffer, and wrapX
         // and wrapY are where its far edges fall.
         int srcX = camX % imageWidth;
         int srcY = camY % imageHeight;
         int wrapX = (camX + 128) % imageWidth;
         int wrapY = (camY + 160) % imageHeight;
         short startRow = (short)(camY / tileHeight);
         short startCol = (short)(camX / tileWidth);
         byte offsetY = (byte)(camY % tileHeight);
         byte offsetX = (byte)(camX % tileWidth);
         // cacheEnabled is false by default, so this path draws GameCanvas.mapImages for the
         // current level with layer 0 painted over it. The row, column and offset values above are
         // used only here.
         if(!cacheEnabled) {
            g.setClip(0, 0, 128, 160);
            g.drawImage(GameCanvas.mapImages[GameCanvas.currentLevel], 0 , 0, 0);
            drawTileSprites(g, startCol, startRow, offsetX, offsetY);
         } else {
            // copy the wrapped buffer to the screen in up to four pieces
            if(wrapX > srcX) {
               if(wrapY > srcY) {
                  drawBuffer(g, srcX, srcY, 128, 160, 0, 0);
               } else {
                  drawBuffer(g, srcX, srcY, 128, 160 - wrapY, 0, 0);
                  drawBuffer(g, srcX, 0, 128, wrapY, 0, 160 - wrapY);
               }
            } else if(wrapY > srcY) {
               drawBuffer(g, srcX, srcY, 128 - wrapX, 160, 0, 0);
               drawBuffer(g, 0, srcY, wrapX, 160, 128 - wrapX, 0);
            } else {
               drawBuffer(g, srcX, srcY, 128 - wrapX, 160 - wrapY, 0, 0);
               drawBuffer(g, srcX, 0, 128 - wrapX, wrapY, 0, 160 - wrapY);
               drawBuffer(g, 0, srcY, wrapX, 160 - wrapY, 128 - wrapX, 0);
               drawBuffer(g, 0, 0, wrapX, wrapY, 128 - wrapX, 160 - wrapY);
            }

         }
      }
   }

   /**
    * Cell positions are world pixels minus the camera, and only flags 1, 2, 8 and 13 are painted.
    */
   public static final void drawTypeOverlay(int camX, int camY, Graphics g) {
      int firstCol = camX / tileWidth;
      int lastCol = (camX + 128) / tileWidth;
      int firstRow = camY / tileHeight;
      int lastRow = (camY + 160) / tileHeight;
      int row = firstRow;

      while(row <= lastRow) {
         for(int col = firstCol; col <= lastCol; ++col) {
            int x = col * tileWidth;
            int y = row * tileHeight;
            g.setClip(0, 0, 128, 160);
            switch(getTile(col, row)) {
            case 1:
               if((getTile(col, row) & 64) == 64) {
                  g.setColor(11141290);
                  g.fillRect(x - camX, y - camY, tileWidth - 1, tileHeight - 1);
                  break;
               }

               g.setColor(11141120);
               g.fillRect(x - camX, y - camY, tileWidth - 1, tileHeight - 1);
               break;
            case 2:
               g.setColor(0xff);
               g.fillRect(x - camX, y - camY, tileWidth - 1, tileHeight - 1);
               break;
            case 8:
            case 13:
               g.setColor(16777184);
               g.fillRect(x - camX, y - camY, tileWidth - 1, tileHeight - 1);
            }
         }

         ++row;
      }

   }

   /**
    * The clip limits drawing to the destination rectangle, and the offset puts buffer pixel (srcX,
    * srcY) at (destX, destY).
    */
   public static final void drawBuffer(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY) {
      g.setClip(destX, destY, width, height);
      g.drawImage(buffer, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
   }

   public static final int getTile(int col, int row) {
      // Cells left, right or below the map read as 1, while cells above the top inside the column
      // range read as 0.
      return col >= 0 && col < mapCols && row < mapRows?(row < 0?0:tileFlags[mapCols * row + col]):1;
   }

   public static final byte[] getColumnTiles(int fixedX, int fixedY, int count) {
      // A new 10-byte array is made on each call, so count may be at most 9. Entry 0 is the given
      // cell and each next entry is one row higher.
      scratchBuffer = new byte[10];
      // Negative coordinates are forced to -1 because shifting and dividing would round a small
      // negative such as -100 to column 0.
      int col = fixedX < 0?-1:(fixedX >> 8) / tileWidth;
      int row = fixedY < 0?-1:(fixedY >> 8) / tileHeight;

      for(int idx = 0; idx <= count; ++idx) {
         scratchBuffer[idx] = (byte)getTile(col, row - idx);
      }

      return scratchBuffer;
   }

   // coordinates are fixed point with 8 fractional bits
   public static final int getTileAt(int fixedX, int fixedY) {
      // Example: fixedX 10240 is 40 pixels, which is column 2 with 16-pixel tiles.
      return getTile((fixedX >> 8) / tileWidth, (fixedY >> 8) / tileHeight);
   }

   public static final int getCollision(int col, int row) {
      int index;
      // Unlike getTile, an out-of-map cell gives 0 here, and a flag of -1 also reads as 0.
      if((index = getTileIndex(col, row, 2)) < 0) {
         return 0;
      } else {
         byte flag;
         if((flag = tileFlags[index]) == -1) {
            return 0;
         } else {
            return flag;
         }
      }
   }

   public static final int getTileIndex(int col, int row, int layer) {
      // The index is row-major into any layer array, or -1 when the cell lies outside the map.
      return col >= 0 && col < mapCols && row >= 0 && row < mapRows ? row * mapCols + col : -1;
   }
}
