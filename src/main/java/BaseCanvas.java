/*
 * Holds the game canvas's shared static state and the services around it. Key events map each
 * phone key to a slot of keyStates and also mark slot 10 for any key at all. loadProgress and
 * saveProgress keep the three scores, the 16-bit unlock mask, the language and the sound choice in
 * one seven-byte record of the store "progress". Resources are read whole by loadBytes and split
 * into lines, as texts or as name=value settings for the intro pan and the per-level time and beam
 * limits. refresh keeps the screen size and centre current, and initCanvas and sizeChanged both
 * call it.
 */
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Shared state and services of the game canvas: screens and the loop, keys, saved progress,
 * texts, settings and resources. GhostGame extends it and reads these members directly.
 */
public abstract class BaseCanvas extends Canvas {
   public static int screenState;
   public static int prevScreenState = -1000000;
   public static int stage;
   public static int stageTick;
   /**
    * Ticks a splash picture stays, and frames the title stays after the first sound choice.
    */
   public static int stageFrames = 30;
   public static int screenWidth;
   public static int screenHeight;
   public static int centerX;
   public static int centerY;
   public static boolean running = true;
   public static int frameCount;
   public static long frameStart;
   public static long frameTime;
   public static int frameMillis = 60;
   public static int slowFactor = 4;
   /**
    * Computed once, when the class loads, from the starting frameMillis: 1000 / 60 gives 16. A
    * later change of frameMillis leaves it as it was.
    */
   public static int framesPerSecond = 1000 / frameMillis;
   /**
    * One slot per key: a press sets bits 0 and 1, a release clears bit 1. updateFrame turns bit 0
    * into a one-update value above keyThreshold; a held key stays above holdThreshold.
    */
   public static byte[] keyStates = new byte[14];
   public static int keyThreshold = 3;
   public static int holdThreshold = 1;
   /**
    * Key slots of the main menu's unlock sequence: left, left, right, right, left, right.
    */
   public static byte[] cheatKeys = new byte[]{2, 2, 3, 3, 2, 3};
   public static byte cheatStep = 0;
   /**
    * One byte per game mode, saved as the first three bytes of the progress record.
    */
   public static byte[] scores = new byte[]{0, -1, -1};
   public static int unlockBits = 0;
   public static byte difficulty = 0;
   public static int selectedLanguage = -1;
   public static int soundSetting = -1;
   public static boolean hasProgress;
   public static String[] texts;
   public static String[] languageFiles = new String[]{"/lang_en.txt", "/lang_de.txt"};
   public static byte[] languageNames = new byte[]{17, 18};
   public static int languageCount;
   public static int showIntroPan = 1;
   public static int[] timeLimits = new int[50];
   public static int[] beamLimits = new int[50];
   public static Image nullImage = Image.createImage(1, 1);
   public static Image[] splashImages = new Image[4];
   public static byte splashCount;
   public static Random random = new Random();
   public static SoundPlayer sound = new SoundPlayer();

   /**
    * The centre uses integer division: a 176 x 220 screen gives 88, 110.
    */
   public void refresh() {
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      centerX = screenWidth / 2;
      centerY = screenHeight / 2;
   }

   public void initCanvas() {
      this.setFullScreenMode(true);
      this.refresh();
   }

   /**
    * The full-screen size may only arrive once the canvas is shown.
    */
   protected void sizeChanged(int width, int height) {
      this.refresh();
   }

   public static void setScreen(int state, int newStage) {
      screenState = state;
      stage = newStage;
      // The new stage counts its ticks from zero.
      stageTick = 0;
   }

   /**
    * The four direction codes and the number keys 2, 8, 4 and 6 share slots 0 to 3, and -5 and 5
    * share slot 4. An unmapped key gives -1 and only marks slot 10.
    */
   private static int keySlot(int keyCode) {
      switch(keyCode) {
      case -1:
      case Canvas.KEY_NUM2:
         return 0;
      case -2:
      case Canvas.KEY_NUM8:
         return 1;
      case -3:
      case Canvas.KEY_NUM4:
         return 2;
      case -4:
      case Canvas.KEY_NUM6:
         return 3;
      case -5:
      case Canvas.KEY_NUM5:
         return 4;
      case -6:
         return 5;
      case -7:
         return 6;
      case Canvas.KEY_STAR:
         return 8;
      case -8:
         return 13;
      default:
         return -1;
      }
   }

   protected void keyPressed(int keyCode) {
      int slot = keySlot(keyCode);
      if (slot >= 0) {
         keyStates[slot] |= 3;
      }

      // Slot 10 records any key, mapped or not.
      keyStates[10] |= 3;
   }

   protected void keyReleased(int keyCode) {
      int slot = keySlot(keyCode);
      if (slot >= 0) {
         // Only bit 1 is cleared, so a press and release between two updates still leaves bit 0
         // for updateFrame to see.
         keyStates[slot] &= ~2;
      }

      keyStates[10] &= ~2;
   }

   public static void loadProgress() {
      try {
         // Opening without create throws when the store does not exist yet. The catch then keeps
         // the defaults.
         RecordStore store = RecordStore.openRecordStore("progress", false);
         if (store.getNumRecords() > 0) {
            byte[] data = store.getRecord(1);
            for(int mode = 0; mode < 3; ++mode) {
               // The bytes are copied signed, so a stored -1 reads back as -1.
               scores[mode] = data[mode];
            }

            // Two bytes, high byte first, make the mask. The & 255 stops a negative byte from
            // spreading its sign: 0x01 and 0x80 give 0x0180, which is 384.
            unlockBits = (data[3] & 255) << 8 | data[4] & 255;
            selectedLanguage = data[5];
            soundSetting = data[6];
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   public static void saveProgress() {
      // The sound choice saved is the player's current one, not the one last loaded.
      soundSetting = sound.enabled;
      // Only the low 16 bits of unlockBits fit the record, and a language or sound value of -1 is
      // stored as the byte -1.
      byte[] data = new byte[]{scores[0], scores[1], scores[2], (byte)(unlockBits >> 8), (byte)unlockBits, (byte)selectedLanguage, (byte)soundSetting};
      try {
         RecordStore store = RecordStore.openRecordStore("progress", true);
         // The store holds a single record: record 1 is overwritten once it exists, otherwise it
         // is added.
         if (store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   /**
    * Reports only that the store exists, not whether it holds a record.
    */
   public static boolean hasSavedProgress() {
      String[] names = RecordStore.listRecordStores();
      for(int index = 0; names != null && index < names.length; ++index) {
         if (names[index].equals("progress")) {
            return true;
         }
      }

      return false;
   }

   public static boolean isLanguageAvailable(String name) {
      InputStream in = BaseCanvas.class.getResourceAsStream(name);
      if (in == null) {
         return false;
      }

      try {
         in.close();
      } catch (Exception e) {
      }

      return true;
   }

   /**
    * A missing resource leaves in null. The read then throws, and the catch returns null.
    */
   public static byte[] loadBytes(String name) {
      try {
         InputStream in = BaseCanvas.class.getResourceAsStream(name);
         byte[] buffer = new byte[1024];
         byte[] data = new byte[0];
         int count;
         // Each chunk of up to 1024 bytes grows the array by copying. The loop ends when read
         // returns -1 at the end of the stream.
         while((count = in.read(buffer)) > 0) {
            byte[] grown = new byte[data.length + count];
            System.arraycopy(data, 0, grown, 0, data.length);
            System.arraycopy(buffer, 0, grown, data.length, count);
            data = grown;
         }

         in.close();
         return data;
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Returns the lines of a UTF-8 text file; line n is text id n.
    */
   public static String[] loadTexts(String name) {
      try {
         // Only '\n' splits, so a line of a CRLF file keeps its '\r'. A null from loadBytes makes
         // the String constructor throw, so the result is null.
         return split(new String(loadBytes(name), "UTF-8"), '\n');
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * The separators are counted first: n separators give n + 1 parts, empty ones included. So
    * "a,,b" gives "a", "", "b", and a trailing separator gives a last empty part.
    */
   private static String[] split(String text, char separator) {
      int count = 1;
      for(int index = 0; index < text.length(); ++index) {
         if (text.charAt(index) == separator) {
            ++count;
         }
      }

      String[] parts = new String[count];
      int start = 0;
      for(int part = 0; part < count; ++part) {
         int end = text.indexOf(separator, start);
         if (end < 0) {
            end = text.length();
         }

         parts[part] = text.substring(start, end);
         start = end + 1;
      }

      return parts;
   }

   /**
    * Reads name=value lines; a value is one number or a comma-separated list.
    */
   public static void loadConfig(String name) {
      // Lines without '=' are skipped, and unknown keys are ignored. A value that is not a number
      // throws NumberFormatException out of this method.
      String[] lines = loadTexts(name);
      for(int line = 0; lines != null && line < lines.length; ++line) {
         int equals = lines[line].indexOf('=');
         if (equals < 0) {
            continue;
         }

         String key = lines[line].substring(0, equals).trim();
         // For example, "timeLimits=30, 40" gives the values 30 and 40 once each part is trimmed.
         String[] parts = split(lines[line].substring(equals + 1), ',');
         int[] values = new int[parts.length];
         for(int value = 0; value < parts.length; ++value) {
            values[value] = Integer.parseInt(parts[value].trim());
         }

         if (key.equals("showIntroPan")) {
            showIntroPan = values[0];
         } else if (key.equals("timeLimits")) {
            // The parsed array replaces the 50-element default, so its length is the length of the
            // list.
            timeLimits = values;
         } else if (key.equals("beamLimits")) {
            beamLimits = values;
         }
      }
   }

   /**
    * Returns 0 to n - 1.
    */
   public static int nextRandom(int n) {
      return random.nextInt(n);
   }

   public static int randomIndex(int n) {
      return nextRandom(n);
   }

   /**
    * Integer square root, rounded down.
    */
   public static int sqrt(int value) {
      // Works out the root one bit pair at a time. For 10, bit falls to 4. Then 10 >= 4 leaves 6
      // with root 4, and bit becomes 1. Then 6 >= 5 leaves 1 with root 3. A value of 0 skips the
      // loop and gives 0.
      int root = 0;
      int bit = 1 << 30;
      while(bit > value) {
         bit >>= 2;
      }

      while(bit != 0) {
         if (value >= root + bit) {
            value -= root + bit;
            root = (root >> 1) + bit;
         } else {
            root >>= 1;
         }

         bit >>= 2;
      }

      return root;
   }
}
