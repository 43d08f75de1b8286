/**
 * Layout for a 176 x 220 screen, animation tables, map positions and world colours. Every image
 * lies under resPath but /icon.png and the splash pictures /dN.png.
 */
public final class GameConfig {
   public static final int tileSize = 16;
   public static final int halfTile = tileSize / 2;
   public static final String resPath = "/img";
   public static final int lineSpacing = 16;
   public static final int menuRows = 4;
   public static final int menuTop = 128;
   public static final int helpLines = 8;
   public static final int boxWidth = 160;
   public static final int boxTop = 16;
   public static final int boxHeight = 184;
   public static final int titleTextY = 108;
   public static final int mapTop = 24;
   public static final int tabX = 4;
   public static final int stripHeight = 90;
   public static final int modeTextY = 202;
   public static final int modeIconY = 176;
   public static final int frameOffset = 2;
   public static final int scrollArrowX = -6;
   public static final int viewMargin = 32;
   public static final int beamOffset = halfTile;
   /**
    * proton.png holds the bar's frame in its top barClipHeight rows and the fill below.
    */
   public static final int barFillWidth = 56;
   public static final int barClipHeight = 10;
   public static final int barFillX = 2;
   public static final int barFillY = 2;
   public static final int barFillHeight = 6;
   public static final int animCount = 5;
   public static final int ghostAnimCount = 3;
   public static final int[] animFrameCounts = new int[]{4, 4, 4, 4, 4};
   /**
    * Ghost type (one per world) by animation: 0 fly, 1 hurt, 2 scare.
    */
   public static final int[][] ghostFrameCounts = new int[5][ghostAnimCount];
   public static final int[][] ghostAnimLengths = new int[5][ghostAnimCount];
   public static final byte[][] ghostFrameSequences = new byte[5 * ghostAnimCount][4];
   public static final int[] pedFrameCounts = new int[]{4, 4};
   /**
    * Effect kinds 0 to 12. Kind 0 draws the direction markers, whose frame is a direction 0 to 7;
    * kind 7 waits at frame 5 and plays from frame 7 on. Frame tables hold 16 frames, the most a
    * flag can carry.
    */
   public static final int[] effectLengths = new int[]{8, 8, 6, 6, 6, 6, 6, 10, 6, 6, 6, 6, 6};
   public static final int[] animOffsets = new int[13];
   public static final int[] animImageIndex = new int[]{0, 0, 1, 1, 2, 2, 3, 4, 1, 2, 3, 4, 0};
   public static final int[][] animFrameTable = new int[13][16];
   public static final int[][] headOffsets = new int[13][32];
   public static final int[][] headFrames = new int[13][16];
   /**
    * Level icon positions on each world's big map, an x, y pair per level.
    */
   public static final int[][] levelPositions = new int[][]{
      {6, 40, 22, 24, 38, 14, 54, 28, 70, 44, 86, 58, 102, 44, 118, 28, 134, 40, 146, 60},
      {6, 60, 22, 44, 38, 30, 54, 18, 70, 30, 86, 44, 102, 60, 118, 70, 134, 54, 146, 36},
      {6, 20, 22, 34, 38, 50, 54, 64, 70, 50, 86, 34, 102, 20, 118, 34, 134, 50, 146, 66},
      {6, 70, 22, 58, 38, 46, 54, 34, 70, 22, 86, 12, 102, 24, 118, 38, 134, 52, 146, 66},
      {6, 36, 22, 52, 38, 66, 54, 52, 70, 36, 86, 22, 102, 36, 118, 52, 134, 66, 146, 48}
   };
   /**
    * Each world's district picture on the world map, an x, y pair below mapTop.
    */
   public static final int[] districtPositions = new int[]{72, 4, 52, 44, 104, 40, 84, 88, 16, 100};
   public static final int[] skyColors = new int[]{0x203060, 0x101830, 0x402040, 0x304050, 0x503020};
   public static final int[] groundColors = new int[]{0x303030, 0x202020, 0x402010, 0x204020, 0x302040};
   public static final int[] backdropY = new int[]{60, 60, 60, 60, 60};
   public static final int particleCount = 24;
   public static final int[] particleX = new int[particleCount];
   public static final int[] particleY = new int[particleCount];
   public static final int[] particleSpeed = new int[particleCount];
   public static final int[] particleColors = new int[]{0xffff00, 0xff8000, 0xffffff, 0x80ff80};
   public static final int particleSize = 4;
   public static final byte[] particleJitter = new byte[]{0, 1, 2, 1, 0, -1, -2, -1};

   static {
      for(int type = 0; type < 5; ++type) {
         for(int anim = 0; anim < ghostAnimCount; ++anim) {
            ghostFrameCounts[type][anim] = 4;
            ghostAnimLengths[type][anim] = 4;
            for(int frame = 0; frame < 4; ++frame) {
               ghostFrameSequences[type * ghostAnimCount + anim][frame] = (byte)frame;
            }
         }
      }

      // Frames cycle through the four frames of each strip and of each head image; the head
      // sits over the middle of the 16-pixel frame, 12 pixels up.
      for(int kind = 0; kind < 13; ++kind) {
         animOffsets[kind] = 8;
         for(int frame = 0; frame < 16; ++frame) {
            animFrameTable[kind][frame] = frame % 4;
            headFrames[kind][frame] = frame % 4;
            headOffsets[kind][frame * 2] = 8;
            headOffsets[kind][frame * 2 + 1] = 12;
         }
      }
   }
}
