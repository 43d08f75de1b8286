import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Opens every screen through the game's keys and paints it; a paint that throws fails the test.
 */
public class ScreensTest {
   private static final int UP = Phone.UP, DOWN = Phone.DOWN, LEFT = Phone.LEFT, RIGHT = Phone.RIGHT, FIRE = Phone.FIRE, CLEAR = Phone.CLEAR;

   private static void open(int state, int stage) throws Exception {
      Phone.await(state, stage, 2000);
      Phone.paint();
   }

   /** Selects entry index of the menu shown, presses fire and paints the screen it opens. */
   private static void choose(int menu, int index, int state, int stage) throws Exception {
      Phone.select(menu, index, DOWN);
      Phone.press(FIRE);
      open(state, stage);
   }

   private static void answer(int menu, int index) throws Exception {
      Phone.select(menu, index, DOWN);
      Phone.press(FIRE);
   }

   @Test
   public void everyScreenPaints() throws Exception {
      GhostGame game = Phone.start();
      open(-3, 0);
      open(-6, 0);
      open(-2, 3);
      Phone.press(FIRE);
      open(-2, 15);
      Phone.press(DOWN, FIRE);
      open(-2, 0);
      choose(0, 4, -2, 1);
      Phone.press(CLEAR);
      choose(0, 5, -2, 5);
      for(int topic = 1; topic < 7; ++topic) {
         Phone.press(RIGHT, DOWN);
         Phone.paint();
      }
      Phone.press(CLEAR);
      choose(0, 3, -2, 6);
      Phone.press(CLEAR);
      choose(0, 6, -2, 8);
      answer(8, 1);
      // story, world map with locks, level map, mode select with locks, loading
      choose(0, 0, -2, 18);
      Phone.press(FIRE, FIRE);
      open(-2, 2);
      Phone.press(FIRE);
      open(-2, 9);
      Phone.press(FIRE);
      open(-2, 7);
      Phone.press(FIRE);
      open(-5, -1);
      Phone.awaitLoaded();
      Phone.paint();
      // an interruption brings a level back on the pause menu, then every question of that menu
      Phone.press(FIRE);
      Phone.await(-1, -1, 10);
      Phone.interrupt();
      assertEquals(-2, BaseCanvas.screenState);
      assertEquals(4, BaseCanvas.stage);
      choose(4, 1, -2, 14);
      answer(14, 1);
      choose(4, 4, -2, 16);
      answer(16, 1);
      choose(4, 5, -2, 8);
      answer(8, 1);
      choose(4, 3, -2, 5);
      Phone.press(CLEAR);
      choose(4, 2, -2, 1);
      Phone.press(CLEAR);
      choose(4, 0, -1, -1);
      // the level with the beam on
      Phone.hold(FIRE);
      for(int i = 0; i < 3; ++i) {
         Phone.frames(4);
         Phone.paint();
      }
      Phone.release(FIRE);
      Phone.press(Phone.SOFT_RIGHT);
      choose(4, 4, -2, 16);
      answer(16, 0);
      open(-2, 0);
      // the unlock sequence opens every world, mode and card
      Phone.press(LEFT, LEFT, RIGHT, RIGHT, LEFT, RIGHT);
      assertEquals(49, BaseCanvas.scores[2]);
      assertEquals(1023, BaseCanvas.unlockBits);
      choose(0, 4, -2, 6);
      Phone.press(RIGHT);
      Phone.paint();
      Phone.press(CLEAR);
      // a level of each world and each mode, with its objects, win screen and world banners
      int[][] levels = {{0, 2, 0}, {1, 3, 1}, {2, 5, 2}, {3, 6, 0}, {4, 7, 0}, {0, 9, 0}, {4, 9, 0}};
      for(int[] level : levels) {
         Phone.select(0, 0, UP);
         Phone.toLevel(level[0], level[1], level[2]);
         Phone.playHoldingFire(true);
         open(-2, 10);
         Phone.press(FIRE);
         if (level[1] == 9) {
            open(-2, level[0] == 4 ? 12 : 13);
            Phone.press(FIRE);
            if (level[0] != 4) {
               Phone.await(-2, 2, 10);
               Phone.press(CLEAR);
            }
         } else {
            Phone.awaitLoaded();
            Phone.press(FIRE);
            Phone.press(Phone.SOFT_RIGHT);
            choose(4, 4, -2, 16);
            answer(16, 0);
         }
         Phone.await(-2, 0, 10);
      }
      // a lost level: no beam above the hazards
      Phone.toLevel(0, 1, 0);
      Phone.press(FIRE);
      open(-2, 11);
      answer(11, 1);
      // a plain menu after an interruption waits on the press-to-continue screen
      open(-2, 0);
      Phone.interrupt();
      assertEquals(-8, BaseCanvas.screenState);
      Phone.paint();
      Phone.press(FIRE);
      open(-2, 0);
   }
}
