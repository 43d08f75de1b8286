import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelsTest {
   @Test
   public void everyLevelCanBeWonAndProgressIsSaved() throws Exception {
      GhostGame game = Phone.start();
      Phone.toMainMenu();
      Phone.toFirstLevel();
      for(int level = 0; level < 50; ++level) {
         Phone.awaitLoaded();
         Phone.playHoldingFire();
         assertEquals("level " + level + " lost", 10, BaseCanvas.stage);
         Phone.press(Phone.FIRE);
         if (level % 10 == 9 && level < 49) {
            Phone.await(-2, 13, 10);
            Phone.press(Phone.FIRE);
            Phone.await(-2, 2, 10);
            Phone.press(Phone.FIRE);
            Phone.await(-2, 9, 10);
            Phone.press(Phone.FIRE);
            Phone.await(-2, 7, 10);
            Phone.press(Phone.FIRE);
         }
         System.out.println("won " + level + " at frame " + BaseCanvas.frameCount + " beam " + game.beamUsed + "/" + game.beamLimit + " time " + game.timeLeft + " lives " + game.lives);
      }
      Phone.await(-2, 12, 10);
      BaseCanvas.scores = new byte[]{0, -1, -1};
      BaseCanvas.loadProgress();
      assertEquals(49, BaseCanvas.scores[0]);
      assertEquals(0, BaseCanvas.scores[1]);
   }
}
