import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The start: shows the one GameCanvas and runs its loop while the MIDlet is active.
public final class GameMIDlet extends MIDlet {
   private GameCanvas canvas;

   protected void startApp() {
      if (canvas == null) {
         canvas = new GameCanvas(this);
      }
      Display.getDisplay(this).setCurrent(canvas);
      canvas.start();
   }

   protected void pauseApp() {
      canvas.stop();
   }

   protected void destroyApp(boolean unconditional) {
      canvas.stop();
   }
}
