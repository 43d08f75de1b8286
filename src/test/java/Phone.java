import java.io.File;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode inside the test JVM and drives
 * GhostGame through its keys. The record store lies under target/home (see the pom).
 */
final class Phone {
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;
   /**
    * The tests' frame length; the phone's is 60 ms. A frame whose work took no time counts as
    * 10 ms, so the loop sleeps only with a longer frame.
    */
   static final int FRAME = 20;
   static GhostGame game;

   /** Starts the MIDlet as on a phone's very first start: no saved progress. */
   static GhostGame start() throws Exception {
      stop();
      deleteAll(new File(System.getProperty("user.home"), ".microemulator"));
      return launch();
   }

   /**
    * Ends a running MIDlet as the emulator's own exit does, without destroyApp, and starts it
    * again with the statics of a fresh VM; the store stays.
    */
   static GhostGame restart() throws Exception {
      stop();
      return launch();
   }

   private static void stop() throws Exception {
      if (ghostbusters.instance != null) {
         BaseCanvas.running = false;
         // the old loop must end before the statics it shares with the new one are reset
         for(Thread thread : Thread.getAllStackTraces().keySet()) {
            for(StackTraceElement element : thread.getStackTrace()) {
               if (element.getClassName().equals("GhostGame") && element.getMethodName().equals("run")) thread.join(1000);
            }
         }
         ghostbusters.instance = null;
         BaseCanvas.running = true;
         BaseCanvas.scores = new byte[]{0, -1, -1};
         BaseCanvas.unlockBits = 0;
         BaseCanvas.selectedLanguage = -1;
         BaseCanvas.soundSetting = -1;
      }
   }

   private static GhostGame launch() throws Exception {
      org.microemu.app.Headless.main(new String[]{"--rms", "file", "--appclassloader", "system", "ghostbusters"});
      long end = System.currentTimeMillis() + 20000;
      while(System.currentTimeMillis() < end) {
         if (ghostbusters.instance != null && Display.getDisplay(ghostbusters.instance).getCurrent() instanceof GhostGame) {
            game = (GhostGame)Display.getDisplay(ghostbusters.instance).getCurrent();
            // a faster loop, with the slow-frame limit (frameMillis * slowFactor) kept as it was
            BaseCanvas.slowFactor = BaseCanvas.frameMillis * BaseCanvas.slowFactor / FRAME;
            BaseCanvas.frameMillis = FRAME;
            return game;
         }
         Thread.sleep(10);
      }
      throw new AssertionError("the MIDlet did not start");
   }

   private static void deleteAll(File file) {
      File[] children = file.listFiles();
      for(int i = 0; children != null && i < children.length; ++i) deleteAll(children[i]);
      file.delete();
   }

   /** Waits for n updates of the game loop. */
   static void frames(int n) throws Exception {
      int until = BaseCanvas.frameCount + n;
      long end = System.currentTimeMillis() + 60000;
      while(BaseCanvas.frameCount < until) {
         if (System.currentTimeMillis() > end || !BaseCanvas.running) throw new AssertionError("the loop stopped");
         Thread.sleep(1);
      }
   }

   /**
    * Hands a key event to the game while its loop sleeps between two frames: an event during an
    * update could be overwritten by the update's own bookkeeping of the key states.
    */
   private static void betweenUpdates() throws Exception {
      int frame = BaseCanvas.frameCount;
      while(BaseCanvas.frameCount == frame) Thread.yield();
      Thread.sleep(3);
   }

   static void press(int... keys) throws Exception {
      for(int key : keys) {
         hold(key);
         release(key);
      }
   }

   static void hold(int key) throws Exception {
      betweenUpdates();
      game.keyPressed(key);
      frames(2);
   }

   static void release(int key) throws Exception {
      betweenUpdates();
      game.keyReleased(key);
      frames(2);
   }

   /** Presses key until the menu of the stage selects entry index. */
   static void select(int stage, int index, int key) throws Exception {
      for(int i = 0; game.menuSelection[stage] != index; ++i) {
         if (i > 20) throw new AssertionError("menu " + stage + " never selects " + index);
         press(key);
      }
   }

   /** Waits until the screen and stage (any stage when negative) are reached, or fails. */
   static void await(int state, int stage, int maxFrames) throws Exception {
      for(int i = 0; i < maxFrames; ++i) {
         if (BaseCanvas.screenState == state && (BaseCanvas.stage == stage || stage < 0)) return;
         frames(1);
      }
      throw new AssertionError("expected screen " + state + "/" + stage + " but was " + BaseCanvas.screenState + "/" + BaseCanvas.stage);
   }

   /** Answers the first start's language menu (first language) and sound menu (off). */
   static void toMainMenu() throws Exception {
      await(-2, 3, 2000);
      press(FIRE);
      await(-2, 15, 100);
      press(DOWN, FIRE);
      await(-2, 0, 200);
   }

   /** From a new player's main menu: New game, the story pages, world 1, level 1, normal mode. */
   static void toFirstLevel() throws Exception {
      press(FIRE);
      await(-2, 18, 10);
      press(FIRE, FIRE);
      await(-2, 2, 10);
      press(FIRE);
      await(-2, 9, 10);
      press(FIRE);
      await(-2, 7, 10);
      press(FIRE);
      awaitLoaded();
   }

   /** From the main menu after the unlock sequence: the world map, level map and mode select. */
   static void toLevel(int world, int level, int mode) throws Exception {
      press(FIRE);
      await(-2, 9, 10);
      press(CLEAR);
      await(-2, 2, 10);
      select(2, world, RIGHT);
      press(FIRE);
      select(9, level, RIGHT);
      press(FIRE);
      await(-2, 7, 10);
      select(7, mode, RIGHT);
      press(FIRE);
      awaitLoaded();
   }

   /** Waits until the loading screen has loaded the level and waits for fire. */
   static void awaitLoaded() throws Exception {
      for(int i = 0; BaseCanvas.screenState != -5 || BaseCanvas.stage < 10; ++i) {
         if (i > 100) throw new AssertionError("no level loaded: " + BaseCanvas.screenState + "/" + BaseCanvas.stage + " world " + game.menuSelection[2] + " level " + game.menuSelection[9] + " mode " + game.menuSelection[7] + " scores " + java.util.Arrays.toString(BaseCanvas.scores));
         frames(1);
      }
   }

   /** Waits until a started level's title has gone and the ghost moves and fires. */
   static void awaitPlay() throws Exception {
      for(int i = 0; game.followMode != 1 || game.messageId == 57; ++i) {
         if (i > 200) throw new AssertionError("the level did not begin");
         frames(1);
      }
   }

   /** Starts the loaded level and holds fire, pressing it again every 15 frames, until the level ends. */
   static void playHoldingFire() throws Exception {
      playHoldingFire(false);
   }

   /** The same, painting the level now and then. */
   static void playHoldingFire(boolean paintEach) throws Exception {
      hold(FIRE);
      await(-1, -1, 10);
      for(int frame = 0; BaseCanvas.screenState == -1; frame += 3) {
         if (frame > 3000) throw new AssertionError("the level did not end");
         frames(3);
         if (paintEach && frame % 15 == 0) paint();
         if (frame % 15 == 0 && game.gameResult == 0) {
            release(FIRE);
            hold(FIRE);
         }
      }
      release(FIRE);
   }

   /** Ends the game through the main menu's Exit and waits until its loop has stopped. */
   static void exit() throws Exception {
      select(0, 6, DOWN);
      press(FIRE);
      await(-2, 8, 10);
      press(FIRE);
      await(-6, 2, 10);
      for(int i = 0; BaseCanvas.running && i < 500; ++i) Thread.sleep(10);
   }

   /**
    * Paints the current screen into an off-screen image between two updates: the loop is slowed
    * for that while, so that no update runs during the paint.
    */
   static Image paint() throws Exception {
      BaseCanvas.frameMillis = 50;
      frames(2);
      Thread.sleep(10);
      Image image = Image.createImage(BaseCanvas.screenWidth, BaseCanvas.screenHeight);
      Graphics g = image.getGraphics();
      game.paint(g);
      BaseCanvas.frameMillis = FRAME;
      return image;
   }

   /** Holds the loop for over 3 s between two paints, as a phone does while the game is hidden. */
   static void interrupt() throws Exception {
      BaseCanvas.frameMillis = 3100;
      frames(2);
      BaseCanvas.frameMillis = FRAME;
      frames(2);
   }
}
