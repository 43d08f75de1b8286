import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text from three bitmap font strips: capitals, small letters and symbols. Each glyph's x in
 * its strip comes from an offset table, and its width runs to the next offset (the last one to
 * the strip's end).
 */
public class TextRenderer {
   public int lineHeight;
   /**
    * Lines of the whole text in the last drawWrapped call.
    */
   public int lineCount;
   private Image[] strips = new Image[3];
   private String[] glyphs = new String[3];
   private int[][] offsets = new int[3][];
   private int spacing;

   public void loadImages(String upper, String lower, String symbols) {
      try {
         this.strips[0] = Image.createImage(upper);
         this.strips[1] = Image.createImage(lower);
         this.strips[2] = Image.createImage(symbols);
         this.lineHeight = this.strips[0].getHeight();
      } catch (Exception e) {
      }
   }

   public void setGlyphs(String upper, int[] upperOffsets, String lower, int[] lowerOffsets, String symbols, int[] symbolOffsets, int spacing) {
      this.glyphs[0] = upper;
      this.glyphs[1] = lower;
      this.glyphs[2] = symbols;
      this.offsets[0] = upperOffsets;
      this.offsets[1] = lowerOffsets;
      this.offsets[2] = symbolOffsets;
      this.spacing = spacing;
   }

   /**
    * Finds the strip that holds the character; one missing from all three is drawn as the space,
    * the capitals' first glyph.
    */
   private int stripOf(char c) {
      for(int strip = 0; strip < 3; ++strip) {
         if (this.glyphs[strip].indexOf(c) >= 0) {
            return strip;
         }
      }

      return 0;
   }

   private int indexOf(int strip, char c) {
      int index = this.glyphs[strip].indexOf(c);
      return index < 0 ? 0 : index;
   }

   private int glyphWidth(int strip, int index) {
      int[] table = this.offsets[strip];
      int end = index + 1 < table.length ? table[index + 1] : this.strips[strip].getWidth();
      return end - table[index];
   }

   public int stringWidth(String text) {
      int width = 0;
      for(int index = 0; index < text.length(); ++index) {
         int strip = this.stripOf(text.charAt(index));
         width += this.glyphWidth(strip, this.indexOf(strip, text.charAt(index))) + this.spacing;
      }

      return width;
   }

   /**
    * Draws the text with its top left corner at x, y, whatever the clip, and leaves the clip as it
    * found it.
    */
   public void draw(String text, int x, int y, Graphics g) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      for(int index = 0; index < text.length(); ++index) {
         int strip = this.stripOf(text.charAt(index));
         int glyph = this.indexOf(strip, text.charAt(index));
         int width = this.glyphWidth(strip, glyph);
         g.setClip(x, y, width, this.lineHeight);
         g.drawImage(this.strips[strip], x - this.offsets[strip][glyph], y, Graphics.TOP | Graphics.LEFT);
         x += width + this.spacing;
      }

      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   public void drawCentered(String text, int centreX, int y, Graphics g) {
      this.draw(text, centreX - this.stringWidth(text) / 2, y, g);
   }

   /**
    * Breaks the text at spaces into lines no wider than width and draws lines firstLine to
    * firstLine + maxLines, one lineHeight apart: maxLines counts the lines after the first. Anchor
    * 17 centres each line on x, 20 starts it at x. measureOnly draws nothing; lineCount always
    * gets the number of lines of the whole text.
    */
   public void drawWrapped(String text, int x, int y, int width, int maxLines, int firstLine, boolean measureOnly, int anchor, Graphics g) {
      int line = 0;
      int start = 0;
      while(start < text.length()) {
         int end = text.indexOf(' ', start);
         if (end < 0) {
            end = text.length();
         }

         // Words join the line while it stays within width; a first word wider than width stands
         // alone on its line.
         while(end < text.length()) {
            int next = text.indexOf(' ', end + 1);
            if (next < 0) {
               next = text.length();
            }

            if (this.stringWidth(text.substring(start, next)) > width) {
               break;
            }

            end = next;
         }

         if (!measureOnly && line >= firstLine && line <= firstLine + maxLines) {
            String part = text.substring(start, end);
            int lineY = y + (line - firstLine) * this.lineHeight;
            if (anchor == (Graphics.HCENTER | Graphics.TOP)) {
               this.drawCentered(part, x, lineY, g);
            } else {
               this.draw(part, x, lineY, g);
            }
         }

         ++line;
         start = end + 1;
      }

      this.lineCount = line;
   }
}
