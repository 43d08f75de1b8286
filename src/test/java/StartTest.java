/*
 * Covers two start-up paths: a first start through the start menus to the main menu, and a
 * language list that skips an entry whose text file is missing, so the entry the player sees still
 * loads its own file.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
   @Test
   public void firstStartReachesMainMenuThroughStartMenus() throws Exception {
      Phone.start();
      Phone.toMainMenu();
      assertEquals(-2, BaseCanvas.screenState);
      assertEquals(0, BaseCanvas.stage);
   }

   @Test
   public void languageChosenAfterAMissingFileLoadsItsOwnFile() throws Exception {
      // BaseCanvas is set up by the first start
      Phone.start();
      // Kept so the finally block can put the shared static tables back for the other tests.
      String[] files = BaseCanvas.languageFiles;
      byte[] names = BaseCanvas.languageNames;
      // the first language's file is missing, so the menu lists English and German
      BaseCanvas.languageFiles = new String[]{"/lang_xx.txt", "/lang_en.txt", "/lang_de.txt"};
      // Three entries but only two files exist, so the shown menu has two items.
      BaseCanvas.languageNames = new byte[]{17, 17, 18};
      try {
         Phone.start();
         Phone.await(-2, 3, 2000);
         // Picks the second shown item, German, which sits third in the tables.
         Phone.press(Phone.DOWN, Phone.FIRE);
         Phone.await(-2, 15, 100);
         // Entry 81 must match what the German file itself yields, not what the entry at the same
         // menu index would load.
         assertEquals(BaseCanvas.loadTexts("/lang_de.txt")[81], BaseCanvas.texts[81]);
      } finally {
         BaseCanvas.languageFiles = files;
         BaseCanvas.languageNames = names;
      }
   }
}
