import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the "more games" promotion component that the game hands three moments to: a start
 * screen after the splash, a screen per link in the main menu, and an exit screen. No registry
 * serves that component, so this plain version only lets the game run: it reads its links from
 * links.txt in its data folder and draws its screens with MIDP's own Font.
 */
public class GameLoader {
   public static boolean leftSoftKey;
   public static boolean rightSoftKey;
   public static int barHeight;
   public static boolean launchPending;
   public static String launchUrl;
   private static Vector lines = new Vector();
   private static int language;
   private static String okText = "OK";
   private static String backText = "<";
   private static int screen;
   private static int link;
   private static long shownAt;
   private static boolean done;

   public GameLoader() {
   }

   /**
    * The screen's size is read at each paint instead, as the canvas turns full screen after init.
    * Reads path/links.txt: a heading line, then one line per link, fields split by '|': the
    * heading's or link's name in each language, a link line starting with its URL.
    */
   public static void init(String path, int screenWidth, int screenHeight) {
      barHeight = Font.getDefaultFont().getHeight() + 8;
      lines.removeAllElements();
      try {
         InputStream in = GameLoader.class.getResourceAsStream(path + "/links.txt");
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         byte[] buffer = new byte[256];
         int count;
         while((count = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, count);
         }

         in.close();
         // decoded whole, so that no character is split between two reads
         int start = 0;
         String all = new String(bytes.toByteArray(), "UTF-8");
         while(start < all.length()) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
               end = all.length();
            }

            if (end > start) {
               lines.addElement(fields(all.substring(start, end).trim()));
            }

            start = end + 1;
         }
      } catch (Exception e) {
      }
   }

   private static String[] fields(String line) {
      Vector parts = new Vector();
      int start = 0;
      int end;
      while((end = line.indexOf('|', start)) >= 0) {
         parts.addElement(line.substring(start, end));
         start = end + 1;
      }

      parts.addElement(line.substring(start));
      String[] result = new String[parts.size()];
      parts.copyInto(result);
      return result;
   }

   private static String heading() {
      String[] fields = (String[])lines.elementAt(0);
      return fields[Math.min(language, fields.length - 1)];
   }

   public static boolean hasLink(int link) {
      return link + 1 < lines.size();
   }

   public static String linkName(int language, int link) {
      String[] fields = (String[])lines.elementAt(link + 1);
      return fields[Math.min(1 + language, fields.length - 1)];
   }

   public static void setLanguage(int newLanguage) {
      language = newLanguage;
   }

   public static void setText(String key, String ok, String back) {
      if (key.equals("txt_ok")) {
         okText = ok;
         backText = back;
      }
   }

   private static void show(int newScreen, boolean left, boolean right) {
      screen = newScreen;
      leftSoftKey = left;
      rightSoftKey = right;
      shownAt = System.currentTimeMillis();
      done = false;
   }

   public static void start() {
      show(0, true, false);
   }

   public static void open(int newLink) {
      link = newLink;
      show(1, true, true);
   }

   public static void showExit() {
      show(2, true, false);
   }

   /**
    * 1001 is the right soft key and 1002 the left one. On a link screen the left key opens the
    * link and the right key goes back; on the start and exit screens either key ends the screen.
    */
   public static void keyPressed(int key) {
      if (screen == 1 && key == 1002) {
         launchUrl = ((String[])lines.elementAt(link + 1))[0];
         launchPending = true;
      } else {
         done = true;
      }
   }

   /**
    * The start and exit screens end by themselves after a while. The time handed in is a frame's
    * work alone, without its sleep, so the while is read from the clock.
    */
   public static boolean updateStart(long time) {
      return done || System.currentTimeMillis() - shownAt >= 2000;
   }

   public static boolean updateMenu(long time) {
      return done;
   }

   public static boolean updateExit(long time) {
      return done || System.currentTimeMillis() - shownAt >= 1500;
   }

   public static void paint(Graphics g) {
      Font font = Font.getDefaultFont();
      int width = g.getClipX() + g.getClipWidth();
      int height = g.getClipY() + g.getClipHeight();
      g.setColor(0x102040);
      g.fillRect(0, 0, width, height);
      g.setFont(font);
      g.setColor(0xffffff);
      g.drawString(heading(), width / 2, 8, Graphics.TOP | Graphics.HCENTER);
      if (screen == 1) {
         g.drawString(linkName(language, link), width / 2, height / 2, Graphics.BASELINE | Graphics.HCENTER);
      } else {
         for(int index = 0; hasLink(index); ++index) {
            g.drawString(linkName(language, index), width / 2, 16 + font.getHeight() * (index + 1), Graphics.TOP | Graphics.HCENTER);
         }
      }

      g.setColor(0x000000);
      g.fillRect(0, height - barHeight, width, barHeight);
      g.setColor(0xffffff);
      if (leftSoftKey) {
         g.drawString(okText, 8 + barHeight, height - 4, Graphics.BOTTOM | Graphics.LEFT);
      }

      if (rightSoftKey) {
         g.drawString(backText, width - 8 - barHeight, height - 4, Graphics.BOTTOM | Graphics.RIGHT);
      }
   }
}
