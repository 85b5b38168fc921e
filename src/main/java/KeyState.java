/**
 * Turns the key mask queued per input into per-tick state: each update() call takes one mask from
 * a six-slot ring queue, works out which bits are newly pressed since the last tick, and flags a
 * repeat when the same mask is pressed again within a few ticks. The queue keeps one slot empty so
 * that head == tail means empty, so it holds at most five masks, and enqueue returns false once it
 * is full. When the queue is empty, update() uses defaultKey in place of a queued mask. isDown and
 * isPressed test bits of the state left by the latest update().
 */
public final class KeyState {
   public static int keysDown;      // Bit flags for keys currently held
   public static int keysPressed;   // Bit flags for keys newly pressed
   public static int keysRepeat;    // Bit flags for keys tapped twice in quick succession
   public static int lastKey;       // Last key input (for double-tap)
   public static int holdCount;     // Frames since the last new press
   public static int defaultKey;    // Default key if queue empty

   private static int[] keyQueue = new int[6];
   private static int queueTail;     // Write index
   private static int queueHead;     // Read index

   public static final void reset() {
      keysDown = 0;
      keysPressed = 0;
      keysRepeat = 0;
      lastKey = 0;
      holdCount = 0;
      defaultKey = 0;

      for (int i = 0; i < 6; i++) {
         keyQueue[i] = 0;
      }

      queueHead = 0;
      queueTail = 0;
   }

   public static final boolean enqueue(int key) {
      if ((queueTail + 1) % 6 == queueHead) {
         return false;
      }
      keyQueue[queueTail] = key;
      queueTail = (queueTail + 1) % 6;
      return true;
   }

   public static final int dequeue() {
      if (queueTail == queueHead) {
         return defaultKey;
      }
      int key = keyQueue[queueHead];
      queueHead = (queueHead + 1) % 6;
      return key;
   }

   public static final void update() {
      int keys = dequeue();
      // A bit counts as pressed only if it is set now and was clear on the previous tick.
      keysPressed = ~keysDown & keys;
      keysDown = keys;
      ++holdCount;

      if (keysPressed != 0) {
         // holdCount has already been bumped, so a second press counts only 1 to 3 updates after
         // the first and must be exactly the same mask. Example: mask 4 pressed (holdCount reset
         // to 0), released (1), pressed again (2 < 4), so keysRepeat becomes 4 and lastKey clears,
         // and a third press starts a new pair.
         if (lastKey != 0 && holdCount < 4 && lastKey == keysPressed) {
            keysRepeat = keysPressed;
            lastKey = 0;
         } else {
            holdCount = 0;
            keysRepeat = 0;
            lastKey = keysPressed;
         }
      } else if (keysRepeat != 0) {
         keysRepeat = 0;
      }
   }

   public static final boolean isDown(int mask) {
      if ((keysDown & mask) != 0) {
         return true;
      }
      return false;
   }

   public static final boolean isPressed(int mask) {
      if ((keysPressed & mask) != 0) {
         return true;
      }
      return false;
   }

   /**
    * Several device codes (negative codes, small game codes and digit characters) fold onto one
    * bit, so callers test bits and not raw codes; any unlisted code maps to 0.
    */
   public static final int keyToMask(int keyCode) {
      switch (keyCode) {
         case -1: case 1: case 50:
            return 1;              // UP
         case -2: case 6: case 56:
            return 2;              // DOWN
         case -3: case 2: case 52:
            return 4;              // LEFT
         case -4: case 5: case 54:
            return 8;              // RIGHT
         case 48:
            return 16;             // key 0
         case 49:
            return 32;             // key 1
         case 51:
            return 64;             // key 3
         case 53: case -5: case 20:
            return 16384;          // FIRE
         case 55:
            return 256;            // key 7
         case 57:
            return 512;            // key 9
         case 42:
            return 1024;           // key *
         case 35:
            return 2048;           // key #
         case 21: case -6:
            return 4096;           // left soft key
         case 22: case -7:
            return 8192;           // right soft key
         case -11:
            return 524288;
         default:
            return 0;
      }
   }
}
