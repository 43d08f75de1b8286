import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode inside the test JVM and drives
 * GhostGame through its keys.
 */
final class Phone {
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;
   static GhostGame game;

   static GhostGame start() throws Exception {
      ghostbusters.instance = null;
      org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "ghostbusters"});
      long end = System.currentTimeMillis() + 20000;
      while(System.currentTimeMillis() < end) {
         if (ghostbusters.instance != null && Display.getDisplay(ghostbusters.instance).getCurrent() instanceof GhostGame) {
            game = (GhostGame)Display.getDisplay(ghostbusters.instance).getCurrent();
            BaseCanvas.frameMillis = 2;
            BaseCanvas.slowFactor = 1000;
            return game;
         }
         Thread.sleep(10);
      }
      throw new AssertionError("the MIDlet did not start");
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

   static void press(int key) throws Exception {
      game.keyPressed(key);
      frames(2);
      game.keyReleased(key);
      frames(2);
   }

   static void hold(int key) throws Exception {
      game.keyPressed(key);
      frames(2);
   }

   static void release(int key) throws Exception {
      game.keyReleased(key);
      frames(2);
   }

   /** Waits until the screen and stage (any stage when negative) are reached, or fails. */
   static void await(int state, int stage, int maxFrames) throws Exception {
      for(int i = 0; i < maxFrames; ++i) {
         if (BaseCanvas.screenState == state && (BaseCanvas.stage == stage || stage < 0)) return;
         frames(1);
      }
      throw new AssertionError("expected screen " + state + "/" + stage + " but was " + BaseCanvas.screenState + "/" + BaseCanvas.stage);
   }

   /** Answers the first start's language and sound menus (first language, sound off). */
   static void toMainMenu() throws Exception {
      await(-2, 3, 2000);
      press(FIRE);
      await(-2, 15, 100);
      press(DOWN);
      press(FIRE);
      await(-2, 0, 200);
   }

   /** From the main menu of a new player: New game, the story pages, world 1, level 1, normal mode. */
   static void toFirstLevel() throws Exception {
      press(FIRE);
      await(-2, 18, 10);
      press(FIRE);
      press(FIRE);
      await(-2, 2, 10);
      press(FIRE);
      await(-2, 9, 10);
      press(FIRE);
      await(-2, 7, 10);
      press(FIRE);
      awaitLoaded();
   }

   /** Waits until the loading screen has loaded the level and waits for fire. */
   static void awaitLoaded() throws Exception {
      for(int i = 0; BaseCanvas.screenState != -5 || BaseCanvas.stage < 10; ++i) {
         if (i > 100) throw new AssertionError("no level loaded: " + BaseCanvas.screenState + "/" + BaseCanvas.stage);
         frames(1);
      }
   }

   /** Starts the loaded level, keeps fire held and presses it again every 15 frames until the level ends. */
   static void playHoldingFire() throws Exception {
      hold(FIRE);
      await(-1, -1, 10);
      for(int frame = 0; BaseCanvas.screenState == -1; frame += 3) {
         if (frame > 3000) throw new AssertionError("the level did not end");
         frames(3);
         if (System.getenv("TRACE") != null) System.out.println("f" + BaseCanvas.frameCount + " " + BaseCanvas.screenState + "/" + BaseCanvas.stage + " g " + game.ghostX / 6144.0 + "," + game.ghostY / 6144.0 + " v " + game.velX + "," + game.velY + " beam " + game.beamOn + " hits " + game.beamHitCount + " follow " + game.followMode + " msg " + game.messageId + "/" + game.messageTimer + " res " + game.gameResult + " lives " + game.lives);
         if (frame % 15 == 0 && game.gameResult == 0) {
            release(FIRE);
            hold(FIRE);
         }
      }
      release(FIRE);
   }

   /** Paints the current screen into an off-screen image; an exception fails the caller. */
   static Image paint() {
      Image image = Image.createImage(BaseCanvas.screenWidth, BaseCanvas.screenHeight);
      Graphics g = image.getGraphics();
      game.paint(g);
      return image;
   }
}
