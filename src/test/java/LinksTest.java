/*
 * Drives the real MIDlet through Phone to check the main menu's link entries. Their names follow
 * the chosen language, Back from a link screen returns to the main menu with no launch pending,
 * and Exit ends the loop and destroys the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;

public class LinksTest {
   @Test
   public void linkNamesFollowTheChosenLanguage() throws Exception {
      GhostGame game = Phone.start();
      Phone.toMainMenu();
      // Menu entries 2 and 3 hold text ids 7 and 8, whose strings are checked in both languages.
      assertEquals(7, game.menuItems[0][2]);
      assertEquals(8, game.menuItems[0][3]);
      assertEquals(-1, game.menuItems[0][4]);
      assertEquals("Puzzle Tower", BaseCanvas.texts[7]);
      // Options > Language > the second language
      Phone.select(0, 4, Phone.DOWN);
      Phone.press(Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE);
      // Choosing a language returns to the main menu with the texts reloaded.
      Phone.await(-2, 0, 10);
      assertEquals("Puzzleturm", BaseCanvas.texts[7]);
      assertEquals("Hafenlauf", BaseCanvas.texts[8]);
   }

   @Test
   public void backFromLinkScreenReturnsToMainMenu() throws Exception {
      Phone.start();
      Phone.toMainMenu();
      Phone.press(Phone.DOWN, Phone.FIRE);
      // Screen -6, stage 1, is the screen of the second entry's link.
      Phone.await(-6, 1, 10);
      Phone.press(Phone.SOFT_RIGHT);
      Phone.await(-2, 0, 10);
      assertFalse(GameLoader.launchPending);
   }

   @Test
   public void exitEndsTheMidlet() throws Exception {
      Phone.start();
      Phone.toMainMenu();
      ghostbusters midlet = ghostbusters.instance;
      Phone.exit();
      assertFalse(BaseCanvas.running);
      Thread.sleep(100);
      // The emulator's MIDlet keeps its state in a private field, so the test reads it by
      // reflection after a short wait.
      Field destroyed = MIDlet.class.getDeclaredField("destroyed");
      destroyed.setAccessible(true);
      assertTrue(destroyed.getBoolean(midlet));
   }
}
