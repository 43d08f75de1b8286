/*
 * Drives the game only through key presses and frame steps on a simulated phone, then reads the
 * game's fields. The first test checks that holding a key moves the menu selection once, while
 * holding fire keeps beamOn at 1 on every frame until release. The second test checks that a won
 * level is saved, so a restarted game reads the stored score and lists Continue again.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProgressTest {
   @Test
   public void pressSelectsOnceWhileHoldKeepsBeamOn() throws Exception {
      GhostGame game = Phone.start();
      Phone.toMainMenu();
      Phone.hold(Phone.DOWN);
      Phone.frames(10);
      Phone.release(Phone.DOWN);
      // Ten held frames still move the selection from 0 to 1 only.
      assertEquals(1, game.menuSelection[0]);
      Phone.press(Phone.UP);
      Phone.toFirstLevel();
      Phone.hold(Phone.FIRE);
      Phone.awaitPlay();
      // Checked on each of ten frames, not only the first, so the beam cannot drop out while fire
      // stays held.
      for(int i = 0; i < 10; ++i) {
         Phone.frames(1);
         assertEquals(1, game.beamOn);
      }
      Phone.release(Phone.FIRE);
      assertEquals(0, game.beamOn);
   }

   @Test
   public void progressOfWonLevelIsLoadedByNewStart() throws Exception {
      Phone.start();
      Phone.toMainMenu();
      Phone.toFirstLevel();
      Phone.playHoldingFire();
      // Stage 10 is where the won level ends.
      assertEquals(10, BaseCanvas.stage);
      GhostGame game = Phone.restart();
      assertEquals(1, BaseCanvas.scores[0]);
      // Continue is listed again
      assertEquals(5, game.menuItems[0][0]);
   }
}
