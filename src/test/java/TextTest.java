import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class TextTest {
   private static int pixel(Image image, int x, int y) {
      int[] rgb = new int[1];
      image.getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0] & 0xffffff;
   }

   @Test
   public void wrapsAtWidthAndDrawsOnlyTheAskedLines() throws Exception {
      TextRenderer font = Phone.start().font;
      int word = font.stringWidth("AB");
      int width = font.stringWidth("AB AB");
      Image image = Image.createImage(176, 60);
      Graphics g = image.getGraphics();
      g.setColor(0);
      g.fillRect(0, 0, 176, 60);
      font.drawWrapped("AB AB AB", 0, 0, width, 1, 1, false, Graphics.TOP | Graphics.LEFT, g);
      assertEquals(2, font.lineCount);
      // only line 1, "AB", is drawn, and on the first row
      assertNotEquals(0, pixel(image, 1, 5));
      assertEquals(0, pixel(image, word + 2, 5));
      assertEquals(0, pixel(image, 1, font.lineHeight + 5));
      font.drawWrapped("AB AB AB", 0, -100, width - 1, 0, -1, true, Graphics.HCENTER | Graphics.TOP, g);
      assertEquals(3, font.lineCount);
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
      Phone.exit();
      Phone.restart();
      // no language menu on the next start
      Phone.await(-2, 15, 2000);
      assertEquals(1, BaseCanvas.selectedLanguage);
      assertEquals("Neues Spiel", BaseCanvas.texts[6]);
   }
}
