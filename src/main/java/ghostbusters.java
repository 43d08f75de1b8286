import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The application: creates the game canvas once, shows it and runs its loop on its own thread.
 */
public class ghostbusters extends MIDlet {
   public static ghostbusters instance;
   private GhostGame game;

   protected void startApp() {
      instance = this;
      if (this.game == null) {
         this.game = new GhostGame();
         Display.getDisplay(this).setCurrent(this.game);
         new Thread(this.game).start();
      }
   }

   /**
    * GhostGame notices an interruption itself by the gap between paints.
    */
   protected void pauseApp() {
   }

   /**
    * Ends the game loop and keeps the progress and the choices, also when the phone closes the
    * application.
    */
   public void destroyApp(boolean unconditional) {
      BaseCanvas.running = false;
      BaseCanvas.saveProgress();
   }
}
