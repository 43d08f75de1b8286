/*
 * Tests text layout and language handling. One test draws wrapped text into an off-screen image
 * and finds which rows got ink by reading single pixels against the black fill. Another pages each
 * help topic to its end and checks that the last line is drawn. A third checks that the chosen
 * language loads its texts and is still chosen after an exit and restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class TextTest {
   private static int pixel(Image image, int x, int y) {
      int[] rgb = new int[1];
      image.getRGB(rgb, 0, 1, x, y, 1, 1);
      // Alpha is masked off, so the black fill reads as 0 and any drawn text as non-zero.
      return rgb[0] & 0xffffff;
   }

   @Test
   public void wrapsAtWidthAndDrawsOnlyTheAskedLines() throws Exception {
      TextRenderer font = Phone.start().font;
      int word = font.stringWidth("AB");
      // Wide enough for exactly two words, so five words wrap as "AB AB", "AB AB", "AB", three
      // lines.
      int width = font.stringWidth("AB AB");
      Image image = Image.createImage(176, 60);
      Graphics g = image.getGraphics();
      g.setColor(0);
      g.fillRect(0, 0, 176, 60);
      font.drawWrapped("AB AB AB AB AB", 0, 0, width, 1, 1, false, Graphics.TOP | Graphics.LEFT, g);
      // lineCount counts every wrapped line, not only the ones drawn.
      assertEquals(3, font.lineCount);
      // lines 1 and 2 ("AB AB" and "AB") are drawn from the first row on, and nothing below them
      assertNotEquals(0, pixel(image, word + 2, 5));
      assertNotEquals(0, pixel(image, 1, font.lineHeight + 5));
      assertEquals(0, pixel(image, word + 2, font.lineHeight + 5));
      assertEquals(0, pixel(image, 1, 2 * font.lineHeight + 5));
      // One pixel narrower, each line fits a single word, so three words still give three lines,
      // even though all are drawn above the image.
      font.drawWrapped("AB AB AB", 0, -100, width - 1, 0, -1, true, Graphics.HCENTER | Graphics.TOP, g);
      assertEquals(3, font.lineCount);
   }

   @Test
   public void helpScrollsToTheLastLineOfEveryTopic() throws Exception {
      GhostGame game = Phone.start();
      Phone.toMainMenu();
      Phone.select(0, 5, Phone.DOWN);
      Phone.press(Phone.FIRE);
      Phone.await(-2, 5, 10);
      // The help box is centred across the screen.
      int boxX = (BaseCanvas.screenWidth - GameConfig.boxWidth) / 2;
      for(int topic = 0; topic < 7; ++topic) {
         Phone.paint();
         // Ten presses go past the end, so the help should stop at its last scroll position.
         for(int i = 0; i < 10; ++i) {
            Phone.press(Phone.DOWN);
            Phone.paint();
         }
         Image image = Phone.paint();
         // Box top plus three line spacings, plus one line height for each line between the scroll
         // offset and the last line, gives the last line's top.
         int lastY = GameConfig.boxTop + 3 * GameConfig.lineSpacing + (game.helpLineCount - 1 - game.helpScroll) * game.font.lineHeight;
         boolean drawn = false;
         for(int x = boxX; x < boxX + GameConfig.boxWidth; ++x) {
            // Any non-black pixel across the box at mid-height of that line counts as drawn.
            drawn |= pixel(image, x, lastY + game.font.lineHeight / 2) != 0;
         }
         assertTrue("topic " + topic + " shows its last line", drawn);
         Phone.press(Phone.RIGHT);
      }
   }

   @Test
   public void chosenLanguageLoadsItsTextsAndStaysChosen() throws Exception {
      Phone.start();
      Phone.await(-2, 3, 2000);
      Phone.press(Phone.DOWN, Phone.FIRE);
      Phone.await(-2, 15, 10);
      assertEquals(1, BaseCanvas.selectedLanguage);
      assertEquals("Neues Spiel", BaseCanvas.texts[6]);
      Phone.press(Phone.DOWN, Phone.FIRE);
      Phone.await(-2, 0, 200);
      // After the exit and restart, the saved choice must skip the language menu and go straight
      // to stage 15.
      Phone.exit();
      Phone.restart();
      // no language menu on the next start
      Phone.await(-2, 15, 2000);
      assertEquals(1, BaseCanvas.selectedLanguage);
      assertEquals("Neues Spiel", BaseCanvas.texts[6]);
   }
}
