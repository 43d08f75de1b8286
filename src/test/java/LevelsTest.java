import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

public class LevelsTest {
   @Test
   public void everyLevelCanBeWonAndProgressIsSaved() throws Exception {
      Phone.start();
      Phone.toMainMenu();
      Phone.toFirstLevel();
      for(int level = 0; level < 50; ++level) {
         Phone.awaitLoaded();
         Phone.playHoldingFire();
         assertEquals("level " + level + " lost", 10, BaseCanvas.stage);
         Phone.press(Phone.FIRE);
         if (level % 10 == 9 && level < 49) {
            // world complete, then the next world's map, its level map and the mode select
            Phone.await(-2, 13, 10);
            Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
         }
      }
      // all worlds complete: the time mode is open, and so it is after loading the saved progress
      Phone.await(-2, 12, 10);
      BaseCanvas.scores = new byte[]{0, -1, -1};
      BaseCanvas.loadProgress();
      assertEquals(49, BaseCanvas.scores[0]);
      assertEquals(0, BaseCanvas.scores[1]);
   }

   @Test
   public void crowdedLevelLoadsAllWalkersAndBeamsAtAllTargetsInReach() throws Exception {
      // world 1's first level, found before the game's own file, with nine walkers on its floor
      // and nine target tiles in the beam's reach from the ghost's start (column 2, row 2)
      File crowded = new File(new File(LevelsTest.class.getResource("/LevelsTest.class").toURI()).getParentFile(), "level1.dat");
      byte[] data = Files.readAllBytes(new File(LevelsTest.class.getResource("/level1.dat").toURI()).toPath());
      int width = data[0];
      for(int col = 5; col < 14; ++col) data[2 + 3 * width + col] = 64;
      for(int row = 1; row < 5; ++row) data[2 + row * width] = -121;
      for(int col = 1; col < 6; ++col) data[2 + 4 * width + col] = -121;
      Files.write(crowded.toPath(), data);
      try {
         GhostGame game = Phone.start();
         Phone.toMainMenu();
         Phone.toFirstLevel();
         assertEquals(9, game.objectCount);
         Phone.hold(Phone.FIRE);
         Phone.awaitPlay();
         int most = 0;
         for(int i = 0; i < 10; ++i) {
            Phone.frames(1);
            most = Math.max(most, game.beamHitCount);
         }
         assertTrue("targets hit " + most, most > 8);
      } finally {
         crowded.delete();
      }
   }

   /** From a new player's main menu, through the unlock sequence, into a level without fire. */
   private static GhostGame startUnlockedLevel(int world, int level, int mode) throws Exception {
      GhostGame game = Phone.start();
      Phone.toMainMenu();
      Phone.press(Phone.LEFT, Phone.LEFT, Phone.RIGHT, Phone.RIGHT, Phone.LEFT, Phone.RIGHT);
      Phone.toLevel(world, level, mode);
      Phone.press(Phone.FIRE);
      return game;
   }

   @Test
   public void hazardTakesALifeAndTheThirdHitLoses() throws Exception {
      GhostGame game = startUnlockedLevel(0, 1, 0);
      for(int i = 0; game.lives == 3; ++i) {
         if (i > 1000) throw new AssertionError("no hit");
         Phone.frames(1);
      }
      assertEquals(2, game.lives);
      assertEquals(0, game.gameResult);
      Phone.await(-2, 11, 1000);
      assertEquals(0, game.lives);
   }

   @Test
   public void timeModeLosesWhenTheTimeRunsOut() throws Exception {
      GhostGame game = startUnlockedLevel(0, 0, 1);
      Phone.await(-2, 11, 2000);
      assertTrue(game.timeLeft < 0);
      assertEquals(3, game.lives);
   }

   @Test
   public void beamModeLosesOnceTheBeamIsUsedUpAndTheGhostStops() throws Exception {
      // the hook of level 4 holds the ghost while the beam burns
      GhostGame game = startUnlockedLevel(0, 3, 2);
      Phone.hold(Phone.FIRE);
      Phone.await(-2, 11, 2000);
      Phone.release(Phone.FIRE);
      assertTrue(game.beamUsed > game.beamLimit);
      assertEquals(3, game.lives);
   }
}
