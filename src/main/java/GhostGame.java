/*
 * Runs a tile-based flying game on a MIDP canvas. run calls updateFrame and then waits for paint
 * once per frame, and both halves dispatch on the inherited screenState and stage fields. During
 * play the beam from nearby negative tiles pushes the ghost's fixed-point position (8 fraction
 * bits). The ghost then moves in four substeps and is pushed out of the line segments described
 * for each tile shape, while objects spawned by loadLevel move and can cost lives. Menus are rows
 * of text ids indexed by stage, and progress, unlocked cards and mode scores live in inherited
 * fields that updateEnding and the menus change and saveProgress stores.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acts both as the canvas, whose paint draws whichever screen screenState selects, and as the
 * Runnable whose run loop advances one frame at a time. Almost all state is kept in fields, so the
 * update half of a frame and the paint that follows read the same values.
 */
public final class GhostGame extends BaseCanvas implements Runnable {
   public GameLoader loader = new GameLoader();
   public TextRenderer font = new TextRenderer();
   public Image titleImage;
   public Image titleCarImage;
   public Image menuStrip;
   public Image menuArrows;
   public Image menuTab;
   public Image iconImage;
   public Image lifeIconImage;
   public Image pauseImage;
   public Image gameModeImage;
   public Image lockImage;
   /**
    * Loaded with the menu chrome in group -2 and never touched by clearImages, so drawLoading can
    * still draw them while level images are being replaced.
    */
   public static Image loadImage;
   public static Image loadButtonImage;
   public Image menuIconImage;
   public Image menuBackImage;
   public Image mapBackgroundImage;
   public Image mapBigImage;
   public Image levelIconImage;
   public Image cardImage;
   /**
    * One district image per world index, filled by group -6 and read by drawWorldMap at index
    * menuSelection[2].
    */
   public Image[] mapImages = new Image[5];
   public Image frameImage;
   public Image[] animImages = new Image[5];
   public Image[] headImages = new Image[4];
   public Image[] ghostImages = new Image[5];
   public Image pedWalkImage;
   public Image pedReturnImage;
   public Image pedScaredImage;
   public Image impactImage;
   public Image protonImage;
   public Image tilesImage;
   public Image backImage;
   public Image cardPickupImage;
   public Image lightImage;
   public Image hookImage;
   public Image dropImage;
   public Image drop2Image;
   public Image teleportImage;
   public Image hand1Image;
   public Image hand2Image;
   public Image hand3Image;
   public Image arrowImage;
   public Image resultImage;
   /**
    * Height of one frame of the menu icon strip; the strip's frames are square and sit side by
    * side, so this also serves as the frame width.
    */
   public int menuIconHeight;
   public int arrowSize;
   public int levelIconSize;
   /**
    * Level map cursor in map image pixels; updateMenu eases cursorX/Y towards cursorTargetX/Y each
    * frame.
    */
   public int cursorX;
   public int cursorY;
   public int cursorTargetX;
   public int cursorTargetY;
   public byte headSize;
   public byte impactWidth;
   /**
    * Frame widths derived in loadImages step 8 by dividing each strip's width by its frame count.
    */
   public byte[] animWidths = new byte[GameConfig.animCount];
   public byte[] ghostWidths = new byte[GameConfig.ghostAnimCount];
   /**
    * Menu table indexed by stage: each row lists text ids in display order, and -1 marks a hidden
    * entry. Rows are changed at run time (entry 0 of row 0, world and level entries, language
    * names, link entries, card entries), so menuItemCounts must be recounted after a change, which
    * resetMenus and refreshMenu do.
    */
   public byte[][] menuItems = new byte[][]{
      {-1, 6, -1, -1, -1, 12, 10, 11, 13, -1},
      {15, 16, -1},
      {57, -1, -1, -1, -1},
      {-1, -1, -1, -1, -1, -1},
      {87, 90, 91, 88, 89, 92, -1},
      {24, 26, 28, 30, 32, 34, 46},
      {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
      {52, 53, 54},
      {111, 112, -1},
      {0, -1, -1, -1, -1, -1, -1, -1, -1, -1},
      {76, -1},
      {111, 89, -1},
      {78, 79, 80, -1},
      {77, -1},
      {111, 112, -1},
      {111, 112, -1},
      {111, 112, -1},
      {-1},
      {115, 117},
      {111, 112}
   };
   /**
    * Selection per menu, counted among visible entries only, not as a position in the row;
    * updateMenu turns it into an array position in menuCursor by skipping -1 entries.
    */
   public byte[] menuSelection = new byte[20];
   /**
    * Number of entries in each row that are not -1.
    */
   public byte[] menuItemCounts = new byte[20];
   /**
    * First visible entry shown at the top of each list; refreshMenu moves it so the selection
    * stays inside a window of GameConfig.menuRows rows.
    */
   public byte[] menuScroll = new byte[20];
   /**
    * Array position in menuItems[stage] of the selected entry, used to read its text id, help
    * topic or card index.
    */
   public byte menuCursor = 0;
   /**
    * helpLineCount is measured on every paint by the off-screen pass in drawHelp and bounds
    * helpScroll in updateMenu.
    */
   public int helpLineCount;
   public int helpScroll;
   public byte titleMessage;
   public byte endMessage;
   /**
    * Frames spent on the main menu; run treats a slow frame as a suspend only once this exceeds 6.
    */
   public byte idleFrames;
   /**
    * -1 means the level has no card to collect or it was collected in an earlier run. 0 means an
    * uncollected card exists, and a value of 70 or more is the card tile picked up during this
    * level, which updateEnding applies on a win.
    */
   public byte collectedCard = 0;
   /**
    * 1 while the camera is not following the ghost; drawGame then lights every exit tile on
    * screen.
    */
   public byte cameraPanning = 0;
   /**
    * Shared by every teleporter object: 0 idle, 1 while one of them is moving the ghost.
    */
   public byte teleportState = 0;
   public boolean inPauseMenu = false;
   public boolean helpFromGame = false;
   /**
    * Counts confirmations in the sound menu and then doubles as a frame counter on stage 17;
    * resumeGame restarts menu music only after it exceeds 1.
    */
   public byte soundMenuVisits = 0;
   /**
    * Beam targets found this frame; reset at the start of updatePlay and filled by stepPhysics.
    */
   public byte beamHitCount = 0;
   /**
    * These hold the beam targets of the current frame, at most the 41 tiles within beamRange (4).
    * Slot 0 also carries the teleport destination while the level loads.
    */
   public int[] targetTileX = new int[41];
   public int[] targetTileY = new int[41];
   /**
    * Points of one beam bolt in screen pixels: 0 to 8 form the main line and 9 to 14 the side
    * branches; the other slots are not written.
    */
   public int[] boltX = new int[24];
   public int[] boltY = new int[24];
   public byte levelIndex;
   public byte worldIndex;
   /**
    * Seconds left, decremented once every framesPerSecond frames; only in mode 1 does going below
    * 0 lose the level.
    */
   public int timeLeft;
   /**
    * beamLimit is the mode 2 budget and beamUsed counts beam hits, one per target tile per frame,
    * so a frame hitting three tiles uses 3.
    */
   public int beamLimit;
   public int beamUsed;
   /**
    * messageId is a text id shown while messageTimer, in frames, is above 0; id 57 also freezes
    * play in updatePlay.
    */
   public byte messageTimer;
   public byte messageId;
   /**
    * Frames of the ending sequence, set to 30 by startLevel and counted down by updateEnding.
    */
   public byte endTimer;
   /**
    * 0 while playing, 1 after touching an exit tile, -1 after running out of lives, time or beam.
    */
   public byte gameResult;
   /**
    * Size and position of the backdrop in screen pixels; the defaults hold only until loadImages
    * step 8 reads the real image size.
    */
   public int backdropWidth = 64;
   public int backdropHeight = 100;
   public int backdropX = 0;
   public int backdropY = 0;
   /**
    * Tile columns and rows drawn per frame, two more than fit on screen so partial tiles at both
    * edges are covered; the half values bound the window updateEffects scans around the ghost.
    */
   public int visibleCols;
   public int visibleRows;
   public int halfCols;
   public int halfRows;
   /**
    * Index into the GameConfig ghost tables, set equal to worldIndex.
    */
   public int ghostType;
   /**
    * Animation row of the ghost: 0 and 2 idle, 1 while the beam hits or on a win, 2 on a loss;
    * ghostFrame is the position within that row.
    */
   public int ghostAnim;
   public int ghostFrame;
   /**
    * Per-frame velocity changes in fixed-point: gravity 8 adds 1/32 of a world pixel per frame to
    * the downward speed every frame.
    */
   public int steerScale = 1;
   public int gravity = 8;
   /**
    * Level tiles, row-major with mapWidth columns; loadLevel reallocates both arrays with two
    * spare rows below the map. mapFlags holds one effect per cell as kind*16+frame, or -1 for
    * none.
    */
   public byte[] mapData = new byte[100];
   public short[] mapFlags = new short[100];
   public int mapWidth;
   public int mapHeight;
   /**
    * exitX/exitY are the fixed-point point the ghost is pulled to on a win and exitTileX/Y the
    * exit tile; findExit sets both.
    */
   public int exitX;
   public int exitY;
   public int exitTileX;
   public int exitTileY;
   /**
    * World scale: a tile is 24 world pixels and the ghost 22, and positions carry 8 fraction bits,
    * so tileFixed is 24<<8 = 6144, halfTileFixed 3072, ghostSizeFixed 5632 and ghostRadiusFixed
    * 11<<8 = 2816.
    */
   public byte tilePixels = 24;
   public byte ghostPixels = 22;
   public int ghostSizeFixed = this.ghostPixels << 8;
   public int ghostRadiusFixed = this.ghostPixels / 2 << 8;
   public int tileFixed = this.tilePixels << 8;
   public int halfTileFixed = this.tilePixels / 2 << 8;
   /**
    * Manhattan distances in tiles: the beam reaches negative tiles within 4, direction marks
    * within 6 stay untouched while the beam is on, and effects 7 or more away are forced to kind
    * 7.
    */
   public byte beamRange = 4;
   public byte effectFadeRange = 7;
   public byte effectRange = 6;
   /**
    * -1 during the opening camera pan, 0 while a teleporter pans the camera, 1 when the camera is
    * locked to the ghost.
    */
   public int followMode;
   /**
    * Camera centre in screen pixels, the drawing scale, not fixed-point world units; cameraVelX/Y
    * is its per-frame step from moveCamera.
    */
   public int cameraX = 0;
   public int cameraY = 0;
   public int cameraVelX = 0;
   public int cameraVelY = 0;
   /**
    * Derived by updateCamera: the map cell at the top-left of the view and the pixel offset into
    * it.
    */
   public int scrollOffsetX;
   public int scrollOffsetY;
   public int scrollCol;
   public int scrollRow;
   /**
    * Collision shape for each non-negative tile id, indexing segmentStarts and segmentCounts;
    * negative tiles always use shape 12, and shape 13 has no segments. It is static and loadLevel
    * rewrites four entries for world 2, so every load must set those entries again.
    */
   public static byte[] tileShapes = {13, 13, 13, 13, 4, 5, 12, 12, 13, 13, 13, 13, 6, 7, 12, 12, 12, 12, 12, 12, 4, 5, 4, 5,
            13, 13, 13, 13, 13, 13, 13, 13, 12, 12, 12, 12, 4, 5, 6, 7, 12, 12, 12, 12, 12, 12, 12, 12, 13, 13, 13, 13,
            13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13,
            13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 12, 12, 12, 12, 12, 12, 12, 12, 13, 13,
            13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13,
            13, 13, 13};
   /**
    * Segment endpoints relative to a cell's top-left corner in fixed-point, four per segment
    * (start x, start y, end x, end y), in the same order as segmentData; 128*tilePixels is half a
    * tile (3072) and 256*tilePixels a full tile (6144).
    */
   public final int[] segmentOffsets = new int[]{
      0, 0, 128 * this.tilePixels, 256 * this.tilePixels, 128 * this.tilePixels, 256 * this.tilePixels, 256 * this.tilePixels, 0, 128 * this.tilePixels,
      0, 256 * this.tilePixels, 256 * this.tilePixels, 0, 256 * this.tilePixels, 128 * this.tilePixels, 0, 0, 256 * this.tilePixels, 256 * this.tilePixels,
      0, 0, 0, 256 * this.tilePixels, 256 * this.tilePixels, 0, 0, 256 * this.tilePixels, 256 * this.tilePixels, 0, 256 * this.tilePixels, 256 * this.tilePixels,
      0, 0, 0, 256 * this.tilePixels, 128 * this.tilePixels, 0, 128 * this.tilePixels, 256 * this.tilePixels, 256 * this.tilePixels, 0, 256 * this.tilePixels,
      256 * this.tilePixels, 128 * this.tilePixels, 0, 128 * this.tilePixels, 256 * this.tilePixels, 0, 0, 0, 256 * this.tilePixels, 0, 256 * this.tilePixels, 0,
      256 * this.tilePixels, 256 * this.tilePixels, 256 * this.tilePixels, 256 * this.tilePixels, 0, 256 * this.tilePixels, 0, 256 * this.tilePixels, 0, 0
   };
   /**
    * Four values per segment, read by checkCollisions as the outward normal (x, y) and the
    * direction along the segment (x, y), each with 256 as unit length; for instance 229 and -114
    * give 229²+114² = 65437, close to 256² = 65536.
    */
   public static final int[] segmentData = new int[]{
      229, -114, 114, 229, -229, -114, 114, -229, 229, -114, 114, 229, -229, -114, 114, -229, 181, 181, 181, -181, -181, 181, 181, 181, 181, -181,
      181, 181, -181, -181, 181, -181, 114, -229, 229, 114, 114, -229, 229, 114, -114, -229, 229, -114, -114, -229, 229, -114, 0, -256, 256, 0,
      256, 0, 0, 256, 0, 256, -256, 0, -256, 0, 0, -256
   };
   /**
    * Index of each shape's first segment in segmentData and segmentOffsets; shapes 0 to 11 have
    * one segment each and shape 12 has four starting at 48.
    */
   public static final int[] segmentStarts = new int[]{0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 44, 48, 64, -1};
   /**
    * Segments per shape; shapes 13 and 14 have none, so they never collide.
    */
   public int[] segmentCounts = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 4, 0, 0};
   /**
    * Fixed-point length of each segment, indexed by segment number (start index / 4); the first
    * entry, 6861, is close to the distance from (0,0) to (3072,6144), about 6869.
    */
   public static final int[] segmentLengths = new int[]{6861, 6861, 6861, 6861, 8678, 8678, 8678, 8678, 6861, 6861, 6861, 6861, 6144, 6144, 6144, 6144, 1};
   /**
    * Shape and hazard flag of the 3x3 cells around the ghost, filled by sampleNeighbors in
    * row-major order, so slot 4 is the ghost's own cell.
    */
   public byte[] neighborShapes = new byte[9];
   public byte[] neighborFlags = new byte[9];
   /**
    * Fixed-point offset from the ghost's cell to each of the nine neighbour slots, one tile (6144)
    * per step.
    */
   public final int[] neighborDX = new int[]{
      -256 * this.tilePixels, 0, 256 * this.tilePixels, -256 * this.tilePixels, 0, 256 * this.tilePixels, -256 * this.tilePixels, 0, 256 * this.tilePixels
   };
   public final int[] neighborDY = new int[]{
      -256 * this.tilePixels, -256 * this.tilePixels, -256 * this.tilePixels, 0, 0, 0, 256 * this.tilePixels, 256 * this.tilePixels, 256 * this.tilePixels
   };
   /**
    * 1 while the beam key is held past holdThreshold and the beam is allowed.
    */
   public int beamOn = 0;
   /**
    * ghostTileX/Y is the tile under the ghost centre and ghostCellX/Y that tile's top-left corner
    * in fixed-point; ghostX/Y is the centre in world pixels with 8 fraction bits.
    */
   public int ghostTileX;
   public int ghostTileY;
   public int ghostCellX;
   public int ghostCellY;
   public int ghostX;
   public int ghostY;
   /**
    * Fixed-point world pixels per physics substep; stepPhysics applies them four times a frame.
    */
   public int velX;
   public int velY;
   /**
    * Ghost centre in screen pixels: world position * GameConfig.tileSize / tilePixels.
    */
   public int ghostScreenX;
   public int ghostScreenY;
   /**
    * rotation is kept in 0..255; spin, set on each bounce from the velocity along the surface and
    * clamped to ±256, adds spin/16 to it every frame.
    */
   public int rotation;
   public int spin;
   /**
    * hitCooldown counts frames of protection after a life is lost; every damage check requires it
    * to be 0.
    */
   public int lives = 0;
   public int hitCooldown = 25;
   /**
    * Scratch values of the segment currently tested in checkCollisions; addContact and
    * resolveCollision read the deltaX, deltaY, distSq, closestX and closestY left by the latest
    * test.
    */
   public int normalX;
   public int normalY;
   public int dirX;
   public int dirY;
   public int relX;
   public int relY;
   public int segX;
   public int segY;
   public int closestX;
   public int closestY;
   public int deltaX;
   public int deltaY;
   public int distSq;
   public int segLength;
   /**
    * Up to three contacts per substep, so the fourth row is never filled: segment index, unit
    * normal x, unit normal y, squared distance, closest point x, closest point y.
    */
   public int[][] contacts = new int[][]{new int[6], new int[6], new int[6], new int[6]};
   public int contactCount = 0;
   /**
    * Squared distance and row of the nearest contact; bestContact -1 means no contact this
    * substep.
    */
   public int bestDist;
   public int bestContact;
   public int segStartX;
   public int segStartY;
   public int segEndX;
   public int segEndY;
   public int projection;
   /**
    * Dot product of the contact normal with the velocity, scaled by 256; a negative value means
    * the ghost is moving into the surface.
    */
   public int approachSpeed;
   /**
    * Squared ghost radius, 2816² = 7929856, compared with squared distances so no square root is
    * needed per segment.
    */
   public int contactRadiusSq = this.ghostRadiusFixed * this.ghostRadiusFixed;
   /**
    * Objects spawned from the map, up to 31. objectType is the tile id, X/Y the fixed-point
    * centre, Param/Max a range or destination depending on type, Extent a length or countdown,
    * State a mode, and ScreenX/Y the drawing position set by updateCamera.
    */
   public int objectCount = 0;
   public int[] objectType = new int[31];
   public int[] objectX = new int[31];
   public int[] objectY = new int[31];
   public int[] objectVelX = new int[31];
   public int[] objectVelY = new int[31];
   public int[] objectParam = new int[31];
   public int[] objectMax = new int[31];
   public int[] objectExtent = new int[31];
   public int[] objectScreenX = new int[31];
   public int[] objectScreenY = new int[31];
   public int[] objectWidth = new int[31];
   public int[] objectFrames = new int[31];
   public int[] objectState = new int[31];
   /**
    * Time of the last paint and the gap in milliseconds beyond which checkSuspend treats the
    * application as having been suspended.
    */
   private long lastFrameTime = System.currentTimeMillis();
   private int frameTimeout = 3000;

   /**
    * Sets screenState -4 first so paint draws nothing while resources load. The remaining order
    * matters: fonts come before languages, and image group -1 (the splash images) loads before
    * setScreen(-3) shows them.
    */
   public GhostGame() {
      screenState = -4;
      refresh();
      loadConfig("/cfg.txt");
      loadProgress();
      this.loadFonts();
      languageCount = this.countLanguages();
      GameLoader.init("/gmg2", screenWidth, screenHeight);
      this.loadImages((byte)-1, 0);
      setScreen(-3, 0);
      stageTick = 0;
      sound.enabled = 0;
      hasProgress = hasSavedProgress();
      initCanvas();
      // Tile 0 is not a card, so this only rebuilds the card menu from the unlockBits that
      // loadProgress read.
      this.collectCard(0);
      // Entry 0 of the main menu (text 5) shows only once mode 0 has progress; refreshMenu keeps
      // it in step afterwards.
      if (scores[0] > 0) {
         this.menuItems[0][0] = 5;
      }
   }

   /**
    * Fills menu 3 with the name id of each available language file, in file order, and returns how
    * many were found; slots past the count keep their -1.
    */
   private int countLanguages() {
      int count = 0;

      for(int index = 0; index < languageFiles.length; ++index) {
         if (isLanguageAvailable(languageFiles[index])) {
            this.menuItems[3][count] = languageNames[index];
            ++count;
         }
      }

      return count;
   }

   /**
    * Loads the texts of the language at menu position language and patches some of them; a
    * position out of range leaves texts null.
    */
   private void loadLanguage(int language) {
      if (language >= 0 && language < languageCount) {
         // language is a position in menu 3, which lists only the files found, in file order.
         int file = -1;
         // Walks the file list, counting available files until the count reaches language; e.g. if
         // file 0 is missing and file 1 present, language 0 resolves to file 1.
         for(int found = -1; found < language; ) {
            ++file;
            if (isLanguageAvailable(languageFiles[file])) {
               ++found;
            }
         }

         texts = loadTexts(languageFiles[file]);
         String version;

         // Reads the standard MIDlet-Version attribute of the application and falls back to 1.0.0
         // when it is missing or reading it throws.
         try {
            version = ghostbusters.instance.getAppProperty("MIDlet-Version");
         } catch (Exception e) {
            version = "1.0.0";
         }

         if (version == null) {
            version = "1.0.0";
         }

         // Text 47 is rebuilt from 48, the version in 49, and 50, so it must follow the assignment
         // to 49.
         texts[49] = "v. " + version;
         texts[47] = texts[48] + texts[49] + texts[50];

         // Each link GameLoader reports replaces text 7, 8 or 9 and shows the matching main menu
         // entry at position 2, 3 or 4; entries of absent links stay -1.
         for(int link = 0; link < 3; ++link) {
            if (GameLoader.hasLink(link)) {
               texts[7 + link] = GameLoader.linkName(language, link);
               this.menuItems[0][2 + link] = (byte)(7 + link);
            }
         }

         // GameLoader gets the same language index and the two texts it uses for its confirm
         // button.
         GameLoader.setLanguage(language);
         GameLoader.setText("txt_ok", texts[113], texts[114]);
      } else {
         texts = null;
      }
   }

   // pushes the ghost away from a beam-hit tile according to the tile's facing
   private void steer(int tile, int dx, int dy) {
      // Negative tiles come in blocks of eight, and each group of cases is one position within a
      // block, (tile+128) % 8; e.g. -128, -120, -112 and -104 all push +32 on x. dx and dy only
      // add a smaller cross push: tile -126 at dx 1 gives velY -44 and velX +16.
      switch(tile) {
      case -128:
      case -120:
      case -112:
      case -104:
         this.velX += 32 * this.steerScale;
         if (dy > 0) {
            this.velY += 12 * this.steerScale;
         }

         if (dy < 0) {
            this.velY -= 24 * this.steerScale;
         }
         break;
      case -127:
      case -119:
      case -111:
      case -103:
         this.velX -= 32 * this.steerScale;
         if (dy > 0) {
            this.velY += 12 * this.steerScale;
         }

         if (dy < 0) {
            this.velY -= 24 * this.steerScale;
         }
         break;
      case -126:
      case -118:
      case -110:
      case -102:
         this.velY -= 44 * this.steerScale;
         if (dx < 0) {
            this.velX -= 16 * this.steerScale;
         }

         if (dx > 0) {
            this.velX += 16 * this.steerScale;
         }
         break;
      case -125:
      case -117:
      case -109:
      case -101:
         this.velY += 20 * this.steerScale;
         if (dx < 0) {
            this.velX -= 16 * this.steerScale;
         }

         if (dx > 0) {
            this.velX += 16 * this.steerScale;
         }
         break;
      case -124:
      case -116:
      case -108:
      case -100:
         this.velX -= 24 * this.steerScale;
         this.velY -= 32 * this.steerScale;
         break;
      case -123:
      case -115:
      case -107:
      case -99:
         this.velX -= 24 * this.steerScale;
         this.velY += 16 * this.steerScale;
         break;
      case -122:
      case -114:
      case -106:
      case -98:
         this.velX += 24 * this.steerScale;
         this.velY += 16 * this.steerScale;
         break;
      case -121:
      case -113:
      case -105:
      case -97:
         this.velX += 24 * this.steerScale;
         this.velY -= 32 * this.steerScale;
      }

   }

   /**
    * Points every level and title image field at the shared nullImage so the old images can be
    * collected. It runs only for step 0, so the multi-step group -5 clears once and adds images on
    * later steps. Menu chrome, maps, level icons and the static load images are kept.
    */
   private void clearImages(int step) {
      if (step != 0) {
         return;
      }

      this.titleImage = nullImage;
      this.titleCarImage = nullImage;

      for(int index = 0; index < splashImages.length; ++index) {
         splashImages[index] = nullImage;
      }

      this.menuTab = nullImage;
      this.iconImage = nullImage;
      this.gameModeImage = nullImage;
      this.frameImage = nullImage;
      this.tilesImage = nullImage;
      this.backImage = nullImage;
      this.resultImage = nullImage;
      this.pauseImage = nullImage;
      this.pedWalkImage = nullImage;
      this.pedReturnImage = nullImage;
      this.pedScaredImage = nullImage;
      this.impactImage = nullImage;
      this.protonImage = nullImage;
      this.lifeIconImage = nullImage;
      this.hookImage = nullImage;
      this.dropImage = nullImage;
      this.drop2Image = nullImage;
      this.teleportImage = nullImage;
      this.hand1Image = nullImage;
      this.hand2Image = nullImage;
      this.hand3Image = nullImage;
      this.arrowImage = nullImage;
      this.cardImage = nullImage;
      this.cardPickupImage = nullImage;
      this.lightImage = nullImage;

      for(int index = 0; index < this.ghostImages.length; ++index) {
         this.ghostImages[index] = nullImage;
      }

      for(int index = 0; index < this.animImages.length; ++index) {
         this.animImages[index] = nullImage;
      }

      for(int index = 0; index < this.headImages.length; ++index) {
         this.headImages[index] = nullImage;
      }

   }

   private void loadImages(byte group, int step) {
      int splashIndex = 0;
      this.clearImages(step);
      // Requests collection right after the release so memory is free before new images are
      // created.
      System.gc();
      switch(group) {
      // Level map screen: menuSelection[2] must already be set, as it picks the big map image of
      // that world.
      case -7:
         try {
            this.levelIconImage = Image.createImage(GameConfig.resPath + "/level_icon.png");
            this.gameModeImage = Image.createImage(GameConfig.resPath + "/gamemode.png");
            this.frameImage = Image.createImage(GameConfig.resPath + "/frame.png");
            this.iconImage = Image.createImage("/icon.png");
            this.mapBigImage = Image.createImage(GameConfig.resPath + "/map_big_" + this.menuSelection[2] + "_up.png");
            this.menuTab = Image.createImage(GameConfig.resPath + "/menu_tab.png");
         } catch (Exception e) {
         }

         // The level icon strip has square frames, so its height is one icon's size, used for both
         // clip dimensions in drawLevelMap.
         this.levelIconSize = this.levelIconImage.getHeight();
         return;
      // World map screen: the background plus one district image per world index.
      case -6:
         try {
            this.mapBackgroundImage = Image.createImage(GameConfig.resPath + "/map_background.png");
            this.mapImages[0] = Image.createImage(GameConfig.resPath + "/map_bronx.png");
            this.mapImages[3] = Image.createImage(GameConfig.resPath + "/map_brooklyn.png");
            this.mapImages[1] = Image.createImage(GameConfig.resPath + "/map_manhattan.png");
            this.mapImages[2] = Image.createImage(GameConfig.resPath + "/map_queens.png");
            this.mapImages[4] = Image.createImage(GameConfig.resPath + "/map_staten_island.png");
            this.menuTab = Image.createImage(GameConfig.resPath + "/menu_tab.png");
         } catch (Exception e) {
         }
         return;
      // Level images in steps 0 to 8, one step per loading frame; step 0 first clears all previous
      // images through clearImages.
      case -5: {
         int pedVariant;
         // Even levels use pedestrian set 1 and odd levels set 2, matching
         // GameConfig.pedFrameCounts[levelIndex % 2] in spawnObject.
         if (this.levelIndex % 2 == 0) {
            pedVariant = 1;
         } else {
            pedVariant = 2;
         }

         // only steps 0 and 1 go on to load the tile set and the backdrop
         loading: {
            try {
               switch(step) {
               case 0:
                  this.protonImage = Image.createImage(GameConfig.resPath + "/proton.png");
                  this.arrowImage = Image.createImage(GameConfig.resPath + "/game_arrow.png");
                  this.lifeIconImage = Image.createImage(GameConfig.resPath + "/life_icon.png");
                  break;
               case 1:
                  break;
               case 2:
                  this.pedWalkImage = Image.createImage(GameConfig.resPath + "/ped_" + pedVariant + "_w.png");
                  this.pedReturnImage = Image.createImage(GameConfig.resPath + "/ped_" + pedVariant + "_o.png");
                  this.pedScaredImage = Image.createImage(GameConfig.resPath + "/ped_" + pedVariant + "_s.png");
                  break loading;
               case 3:
                  this.impactImage = Image.createImage(GameConfig.resPath + "/impact.png");
                  this.lightImage = Image.createImage(GameConfig.resPath + "/light.png");
                  this.pauseImage = Image.createImage(GameConfig.resPath + "/pause.png");
                  this.cardPickupImage = Image.createImage(GameConfig.resPath + "/card.png");
                  break loading;
               case 4:
                  for(int index = 0; index < this.animImages.length; ++index) {
                     this.animImages[index] = Image.createImage(GameConfig.resPath + "/anim" + index + ".png");
                  }
                  break loading;
               case 5:
                  for(int index = 0; index < this.headImages.length; ++index) {
                     this.headImages[index] = Image.createImage(GameConfig.resPath + "/head" + index + ".png");
                  }
                  break loading;
               case 6:
                  this.ghostImages[0] = Image.createImage(GameConfig.resPath + "/ghost" + (this.worldIndex + 1) + "_fly.png");
                  this.ghostImages[1] = Image.createImage(GameConfig.resPath + "/ghost" + (this.worldIndex + 1) + "_hurt.png");
                  this.ghostImages[2] = Image.createImage(GameConfig.resPath + "/ghost" + (this.worldIndex + 1) + "_scare.png");
                  break loading;
               case 7:
                  this.hookImage = Image.createImage(GameConfig.resPath + "/hook.png");
                  this.dropImage = Image.createImage(GameConfig.resPath + "/drop1.png");
                  this.drop2Image = Image.createImage(GameConfig.resPath + "/drop2.png");
                  this.teleportImage = Image.createImage(GameConfig.resPath + "/teleport.png");
                  this.hand1Image = Image.createImage(GameConfig.resPath + "/hand1.png");
                  this.hand2Image = Image.createImage(GameConfig.resPath + "/hand2.png");
                  this.hand3Image = Image.createImage(GameConfig.resPath + "/hand3.png");
                  break loading;
               default:
                  break loading;
               }

               // Tile set and backdrop are chosen by world, numbered from 1 in the file name.
               this.tilesImage = Image.createImage(GameConfig.resPath + "/set" + (this.worldIndex + 1) + ".png");
               this.backImage = Image.createImage(GameConfig.resPath + "/back" + (this.worldIndex + 1) + ".png");
            } catch (Exception e) {
            }
         }

         // Only step 8 goes on to measure frame widths, and it relies on steps 0 to 7 having
         // loaded every image it reads.
         if (step < 8) {
            return;
         }

         for(int index = 0; index < this.animImages.length; ++index) {
            // Each strip holds its frames side by side, so one frame's width is the image width
            // over the frame count.
            this.animWidths[index] = (byte)(this.animImages[index].getWidth() / GameConfig.animFrameCounts[index]);
         }

         this.headSize = (byte)this.headImages[0].getHeight();
         // The impact strip holds five frames.
         this.impactWidth = (byte)(this.impactImage.getWidth() / 5);
         this.ghostWidths[0] = (byte)(this.ghostImages[0].getWidth() / GameConfig.ghostFrameCounts[this.ghostType][0]);
         this.ghostWidths[1] = (byte)(this.ghostImages[1].getWidth() / GameConfig.ghostFrameCounts[this.ghostType][1]);
         this.ghostWidths[2] = (byte)(this.ghostImages[2].getWidth() / GameConfig.ghostFrameCounts[this.ghostType][2]);
         this.backdropWidth = this.backImage.getWidth();
         this.backdropHeight = this.backImage.getHeight();
         return;
      }
      // Result screen: the win or lose picture by gameResult, plus the frame strip used by
      // drawBanner.
      case -4:
         try {
            if (this.gameResult == 1) {
               this.resultImage = Image.createImage(GameConfig.resPath + "/win.png");
            } else {
               this.resultImage = Image.createImage(GameConfig.resPath + "/lose.png");
            }

            this.frameImage = Image.createImage(GameConfig.resPath + "/frame.png");
         } catch (Exception e) {
         }
         break;
      // Steps 10 and above load card image step-10 for the card viewer; lower steps load the title
      // images.
      case -3:
         if (step >= 10) {
            try {
               this.cardImage = Image.createImage(GameConfig.resPath + "/card_" + (step - 10) + ".png");
            } catch (Exception e) {
            }
            return;
         }

         try {
            this.titleImage = Image.createImage(GameConfig.resPath + "/title.png");
            this.titleCarImage = Image.createImage(GameConfig.resPath + "/titlecar.png");
         } catch (Exception e) {
         }
         return;
      // Menu chrome and texts; the language stored in selectedLanguage is used if set, otherwise
      // menu position 0.
      case -2:
         try {
            this.menuStrip = Image.createImage(GameConfig.resPath + "/menu_strip.png");
            this.menuArrows = Image.createImage(GameConfig.resPath + "/menu_arrows.png");
            loadImage = Image.createImage(GameConfig.resPath + "/load.png");
            loadButtonImage = Image.createImage(GameConfig.resPath + "/load_button.png");
            this.menuBackImage = Image.createImage(GameConfig.resPath + "/menu_back.png");
            this.lockImage = Image.createImage(GameConfig.resPath + "/lock.png");
         } catch (Exception e) {
         }

         // The arrow strip's height is used as the width of one arrow throughout the menus.
         this.arrowSize = this.menuArrows.getHeight();
         if (selectedLanguage >= 0) {
            this.loadLanguage(selectedLanguage);
            return;
         }

         this.loadLanguage(0);
         return;
      // Menu icon strip, then splash images; Image.createImage throws at the first missing file.
      case -1:
         try {
            this.menuIconImage = Image.createImage(GameConfig.resPath + "/menu_icon.png");
            this.menuIconHeight = this.menuIconImage.getHeight();

            // splash images are loaded until one is missing
            while(true) {
               splashImages[splashIndex] = Image.createImage("/d" + splashIndex + ".png");
               ++splashIndex;
            }
         } catch (Exception e) {
            // The exception is the normal way out of the loop; splashIndex then equals the number
            // of splash images, e.g. 2 if d0 and d1 exist.
            splashCount = (byte)splashIndex;
            return;
         }
      default:
         break;
      }

   }

   /**
    * Loads three glyph images and registers three fixed character sets, each with its rising width
    * table, with the font.
    */
   private void loadFonts() {
      int[] upperWidths = new int[]{
         0, 6, 20, 32, 43, 55, 65, 74, 86, 99, 105, 114, 128, 138, 153, 166, 178, 189, 202, 214, 225, 236, 249, 263, 284, 299, 312, 324, 330, 336,
         348, 362, 374, 387, 400, 414, 425, 435, 445, 455, 465, 471, 483, 495, 508, 521, 535, 548, 562, 576, 587, 597, 609, 620, 630, 641, 652, 668,
         682, 696, 707, 719, 731, 741, 752, 763, 775, 791, 803, 815, 825, 836, 849, 862, 875, 886
      };
      int[] lowerWidths = new int[]{
         0, 9, 18, 26, 35, 43, 49, 58, 66, 69, 75, 83, 86, 99, 107, 117, 126, 135, 141, 148, 154, 162, 170, 186, 196, 204, 212, 216, 221, 231,
         240, 250, 258, 266, 275, 283, 291, 299, 307, 315, 320, 330, 340, 348, 356, 365, 373, 382, 391, 399, 407, 414, 422, 429, 436, 442, 451, 460,
         475, 483, 492, 500, 510, 518, 528, 536, 551, 557, 564, 572, 580, 584, 592
      };
      int[] symbolWidths = new int[]{0, 4, 10, 20, 30, 43, 57, 60, 66, 72, 80, 90, 95, 101, 105, 113, 124, 131, 141, 152, 164, 175, 186, 197, 208, 219, 223, 227, 237, 247, 257, 265, 281, 285, 294, 298, 307, 315, 319, 328, 344, 360, 370, 379};
      String upper = " ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00cc\u00cf\u00d2\u00c4\u00d6\u00d1\u00dc\u00c1\u00c7\u00c9\u00c8\u00ca\u00cb\u00ce\u00d3\u00d4\u00da\u00db\u00c0\u00d9\u0102\u0104\u0106\u0118\u0143\u015a\u015e\u0162\u0179\u00c6\u00c2\u00c3\u010c\u0110\u010e\u011a\u011e\u0141\u0147\u0152\u0150\u0158\u0160\u0164\u016e\u0170\u00dd\u017d\u017b";
      String lower = "abcdefghijklmnopqrstuvwxyz\u00ec\u00ef\u00f5\u00e4\u00f6\u00f1\u0171\u00e1\u00e7\u00e8\u00e9\u00ea\u00eb\u00ee\u00f3\u00f4\u00fa\u00fb\u00e0\u00f9\u0103\u0105\u0107\u0119\u0142\u0144\u015b\u015f\u0163\u017c\u017a\u00e6\u00e2\u00e3\u010d\u0111\u011b\u011f\u0148\u0153\u0159\u0161\u00fc\u016f\u00ed\u00fd\u017e";
      String symbols = "!\"#$%&'()*+,-./0123456789:;<=>?@[\\]_\u00bf\u00a1\u00df\u00a9\u00ae\u00f2\u20ac\u2122";
      this.font.loadImages(GameConfig.resPath + "/gb_font1_1.png", GameConfig.resPath + "/gb_font1_2.png", GameConfig.resPath + "/gb_font1_3.png");
      this.font.setGlyphs(upper, upperWidths, lower, lowerWidths, symbols, symbolWidths, 0);
   }

   /**
    * Runs once per frame on the loading screen, with stage as the step counter: 0..8 load image
    * steps, 9 starts the level, and from 10 on it waits for key slot 4 before starting play.
    */
   private void updateLoading() {
      // World and level come from the menu selections on every loading frame, so the menus must
      // set them before setScreen(-5, 0).
      this.worldIndex = this.menuSelection[2];
      this.levelIndex = this.menuSelection[9];
      this.ghostType = this.worldIndex;
      if (stage == 0) {
         // In mode 0 the title message is 38 plus nextRandom(5); modes 1 and 2 always show 43 and
         // 44.
         this.titleMessage = (byte)(38 + nextRandom(5));
         if (difficulty == 1) {
            this.titleMessage = 43;
         }

         if (difficulty == 2) {
            this.titleMessage = 44;
         }

         SoundPlayer.stop();
      }

      if (stage < 9) {
         this.loadImages((byte)-5, stage);
      }

      if (stage == 9) {
         this.startLevel();
      }

      // Play music: sound 9 in mode 1, otherwise one per world, 2 + worldIndex.
      if (stage >= 10 && keyStates[4] > keyThreshold) {
         if (difficulty == 1) {
            sound.play(9);
         } else {
            sound.play(2 + this.worldIndex);
         }

         setScreen(-1, 0);
      }

      ++stage;
      refresh();
   }

   /**
    * Runs while GameLoader's screen is shown: soft keys are forwarded as codes 1001 and 1002, and
    * stage tells which GameLoader screen is active (0 start, 1 opened from the menu, 2 exit).
    */
   private void processStartInput() {
      if (keyStates[6] > keyThreshold) {
         GameLoader.keyPressed(1001);
      }

      if (keyStates[5] > keyThreshold) {
         GameLoader.keyPressed(1002);
      }

      switch(stage) {
      case 0:
         // After the start screen the splash sequence resumes at stage splashCount, which
         // advanceStage takes as the signal to build the menus.
         if (GameLoader.updateStart(frameTime)) {
            setScreen(-3, splashCount);
         }
         break;
      case 1:
         if (GameLoader.updateMenu(frameTime)) {
            setScreen(-2, 0);
            sound.play(0);
         }
         break;
      case 2:
         if (GameLoader.updateExit(frameTime)) {
            running = false;
            ghostbusters.instance.destroyApp(false);
            ghostbusters.instance.notifyDestroyed();
         }
      }

      // A link chosen in GameLoader is handed to platformRequest, and the application then closes
      // even if the request throws.
      if (GameLoader.launchPending) {
         try {
            ghostbusters.instance.platformRequest(GameLoader.launchUrl);
         } catch (Exception e) {
         }

         running = false;
         ghostbusters.instance.destroyApp(false);
         ghostbusters.instance.notifyDestroyed();
      }

   }

   /**
    * Drives the splash sequence, where each splash lasts stageFrames frames; e.g. with stageFrames
    * 20, stage advances when stageTick reaches 19, since 19 % 20 == 19.
    */
   private void advanceStage() {
      ++stageTick;
      if (stageTick % stageFrames == stageFrames - 1) {
         ++stage;
         stageTick = 0;
      }

      // Menu chrome and texts are loaded two frames before the last splash ends, so they exist
      // when GameLoader's start screen opens and uses the texts passed by loadLanguage.
      if (stage == splashCount - 1 && stageTick == stageFrames - 2) {
         this.loadImages((byte)-2, 0);
      }

      // The first frame past the last splash opens GameLoader's start screen; it returns through
      // setScreen(-3, splashCount), and the next branch then builds the menus.
      if (stage == splashCount && stageTick == 0) {
         GameLoader.start();
         setScreen(-6, 0);
      } else if (stage >= splashCount) {
         this.loadImages((byte)-3, 0);
         this.resetMenus();
         // The language menu comes first when no language is stored and more than one is
         // available; otherwise the sound menu.
         if (selectedLanguage < 0 && languageCount > 1) {
            setScreen(-2, 3);
         } else {
            setScreen(-2, 15);
         }
      } else if (keyStates[13] > keyThreshold) {
         this.exitGame();
      }

   }

   /**
    * Fills object slot objectCount from the map tile at (col,row) and increments the count, so
    * callers must keep objectCount below 31. Objects start at the tile centre; e.g. col 2 gives x
    * = 2*6144 + 3072 = 15360.
    */
   private void spawnObject(int type, int col, int row, int value) {
      this.objectType[this.objectCount] = type;
      this.objectX[this.objectCount] = col * this.tileFixed + this.halfTileFixed;
      this.objectY[this.objectCount] = row * this.tileFixed + this.halfTileFixed;
      this.objectVelX[this.objectCount] = 0;
      this.objectVelY[this.objectCount] = 0;
      int length;
      switch(this.objectType[this.objectCount]) {
      case 64:
      case 65:
         // Pedestrians walk half a tile every 8 frames, 384 fixed-point units per frame;
         // objectParam later serves as the hit flag.
         this.objectVelX[this.objectCount] = this.halfTileFixed / 8;
         this.objectWidth[this.objectCount] = this.pedWalkImage.getWidth() / GameConfig.pedFrameCounts[this.levelIndex % 2];
         this.objectFrames[this.objectCount] = GameConfig.pedFrameCounts[this.levelIndex % 2];
         this.objectState[this.objectCount] = 0;
         this.objectParam[this.objectCount] = 0;
         break;
      case 70:
         this.objectFrames[this.objectCount] = 11;
         this.objectState[this.objectCount] = 0;
         this.objectParam[this.objectCount] = value;
         this.collectedCard = 0;
         // a card that was already collected is not spawned again
         if (unlockBits / (1 << value - 70) % 2 == 1) {
            // Decrementing here cancels the increment at the end, so the next object reuses the
            // slot.
            --this.objectCount;
            this.collectedCard = -1;
         }
         break;
      // Hook: rides along the run of tile 15 in the row above, starting at this column; e.g. three
      // such tiles give a range from x to x + 2*6144.
      case 80:
         this.objectState[this.objectCount] = 0;
         this.objectFrames[this.objectCount] = 1;
         this.objectVelX[this.objectCount] = 512;

         for(length = 0; this.mapData[this.mapWidth * (row - 1) + col + length] == 15; ++length) {
         }

         this.objectParam[this.objectCount] = this.objectX[this.objectCount];
         this.objectMax[this.objectCount] = this.objectX[this.objectCount] + this.tileFixed * (length - 1);
         this.objectExtent[this.objectCount] = 0;
         break;
      // Moves left from its x to two tiles further left, starting at -512 per frame.
      case 81:
         this.objectFrames[this.objectCount] = 1;
         this.objectVelX[this.objectCount] = -512;
         this.objectParam[this.objectCount] = this.objectX[this.objectCount] - this.tileFixed * 2;
         this.objectMax[this.objectCount] = this.objectX[this.objectCount];
         break;
      // Teleporter: the destination is the centre of tile 83, stored in slot 0 of targetTileX/Y by
      // the first pass of loadLevel, which is why objects spawn only after the whole map is read.
      case 82:
         this.objectFrames[this.objectCount] = 1;
         this.objectParam[this.objectCount] = this.targetTileX[0] * this.tileFixed + this.halfTileFixed;
         this.objectMax[this.objectCount] = this.targetTileY[0] * this.tileFixed + this.halfTileFixed;
         this.objectState[this.objectCount] = 0;
         break;
      // Drop: falls at 1024 per frame through the free cells below; length counts rows down to the
      // first solid tile, e.g. solid two rows below gives a range of 2 tiles.
      case 84:
         this.objectFrames[this.objectCount] = 1;

         for(length = 1; isSolidTile(this.mapData[this.mapWidth * (row + length) + col]) != 1; ++length) {
         }

         this.objectParam[this.objectCount] = this.objectY[this.objectCount];
         this.objectMax[this.objectCount] = this.objectY[this.objectCount] + this.tileFixed * length;
         this.objectVelY[this.objectCount] = 1024;
         break;
      // Moves right from its x to two tiles further right, starting at +512.
      case 85:
         this.objectFrames[this.objectCount] = 1;
         this.objectVelX[this.objectCount] = 512;
         this.objectParam[this.objectCount] = this.objectX[this.objectCount];
         this.objectMax[this.objectCount] = this.objectX[this.objectCount] + this.tileFixed * 2;
         break;
      default:
         break;
      }

      ++this.objectCount;
   }

   /**
    * Reads the world's level file, copies one map, and spawns its objects; the file is a run of
    * records, each made of width, height and width*height tile bytes.
    */
   private void loadLevel(int level, int world) {
      // World 2 uses other shapes for tiles 7, 24, 40 and 41; both branches set all four, since
      // tileShapes is static and shared by every load.
      if (world == 2) {
         tileShapes[40] = 13;
         tileShapes[41] = 6;
         tileShapes[24] = 5;
         tileShapes[7] = 7;
      } else {
         tileShapes[40] = 12;
         tileShapes[41] = 12;
         tileShapes[24] = 13;
         tileShapes[7] = 12;
      }

      byte[] data = loadBytes("/level" + (world + 1) + ".dat");
      int offset = 0;

      // Skips earlier records; e.g. a 10x8 record moves offset on by 2 + 80.
      for(int skipped = 0; skipped < level; ++skipped) {
         this.mapWidth = data[offset];
         this.mapHeight = data[offset + 1];
         offset += 2 + this.mapWidth * this.mapHeight;
      }

      this.mapWidth = data[offset];
      this.mapHeight = data[offset + 1];
      // Two spare rows below the map; the first is filled with tile 63 so cells sampled just below
      // the map read a defined tile.
      this.mapData = new byte[this.mapWidth * (this.mapHeight + 2)];
      this.mapFlags = new short[this.mapWidth * (this.mapHeight + 2)];
      this.objectCount = 0;
      // -1,-1 marks the camera start as unset for the exit search below.
      this.cameraX = -1;
      this.cameraY = -1;

      for(int row = 0; row < this.mapHeight; ++row) {
         for(int col = 0; col < this.mapWidth; ++col) {
            this.mapData[row * this.mapWidth + col] = data[offset + 2 + col + row * this.mapWidth];
            this.mapFlags[row * this.mapWidth + col] = -1;
            // Tile 56 is the ghost's start, placed at the tile centre.
            if (this.mapData[row * this.mapWidth + col] == 56) {
               this.ghostX = col * this.tilePixels + this.tilePixels / 2 << 8;
               this.ghostY = row * this.tilePixels + this.tilePixels / 2 << 8;
            }

            // Each negative tile gets effect 118 (kind 7, frame 6) in the cell above it, which
            // updateEffects animates from there.
            if (this.mapData[row * this.mapWidth + col] < 0) {
               this.mapFlags[(row - 1) * this.mapWidth + col] = 118;
            }

            // The first exit tile 47 sets the camera start, in screen pixels; later exits replace
            // it when randomIndex(3) returns 0, so the opening pan can start from any of them.
            if (this.mapData[row * this.mapWidth + col] == 47 && (this.cameraX + this.cameraY == -2 || this.cameraX + this.cameraY > 0 && randomIndex(3) == 0)) {
               this.cameraX = col * GameConfig.tileSize + GameConfig.halfTile;
               this.cameraY = row * GameConfig.tileSize + GameConfig.halfTile;
            }

            // Tile 83 is the teleport destination, read later by spawnObject for type 82.
            if (this.mapData[row * this.mapWidth + col] == 83) {
               this.targetTileX[0] = col;
               this.targetTileY[0] = row;
            }
         }
      }

      for(int col = 0; col < this.mapWidth; ++col) {
         this.mapData[this.mapWidth * this.mapHeight + col] = 63;
         this.mapFlags[this.mapWidth * this.mapHeight + col] = -1;
      }

      // The second pass spawns objects and cards, 31 in total at most; card tiles 70..79 become
      // type 70 with the tile id as value.
      for(int row = 0; row < this.mapHeight; ++row) {
         for(int col = 0; col < this.mapWidth; ++col) {
            if (tileKind(this.mapData[row * this.mapWidth + col]) == 1 && this.objectCount < 31) {
               this.spawnObject(this.mapData[row * this.mapWidth + col], col, row, 0);
            }

            if (tileKind(this.mapData[row * this.mapWidth + col]) == 2 && this.objectCount < 31) {
               this.spawnObject(70, col, row, this.mapData[row * this.mapWidth + col]);
            }
         }
      }

   }

   /**
    * Returns 1 for tiles a falling drop stops at: every negative tile, 32..47, 6, 7, 14 and 15.
    */
   private static int isSolidTile(int tile) {
      if (tile < 0) {
         return 1;
      } else if (tile > 31 && tile < 48) {
         return 1;
      } else if (tile == 6 || tile == 7) {
         return 1;
      } else {
         return tile == 14 || tile == 15 ? 1 : 0;
      }
   }

   /**
    * Returns 2 for card tiles 70..79, 1 for other object tiles 64..85 except 83, the teleport
    * destination, and 0 otherwise; e.g. 80 gives 1 and 83 gives 0.
    */
   private static int tileKind(int tile) {
      if (tile > 69 && tile < 80) {
         return 2;
      } else {
         return tile > 63 && tile < 86 && tile != 83 ? 1 : 0;
      }
   }

   /**
    * Finds the ghost's tile and copies the shape and hazard flag of its 3x3 neighbourhood into the
    * neighbor arrays for checkCollisions.
    */
   private void sampleNeighbors() {
      // Division binds tighter than the shift, so this is (ghostX / 24) >> 8, the same tile as
      // (ghostX >> 8) / 24 for non-negative positions.
      this.ghostTileX = this.ghostX / this.tilePixels >> 8;
      this.ghostTileY = this.ghostY / this.tilePixels >> 8;
      this.ghostCellX = this.ghostTileX * this.tilePixels << 8;
      this.ghostCellY = this.ghostTileY * this.tilePixels << 8;
      int slot = 0;

      for(int dy = -1; dy < 2; ++dy) {
         for(int dx = -1; dx < 2; ++dx) {
            byte tile = this.mapData[(dy + this.ghostTileY) * this.mapWidth + dx + this.ghostTileX];
            // Negative tiles collide as full boxes.
            if (tile < 0) {
               this.neighborShapes[slot] = 12;
            } else {
               this.neighborShapes[slot] = tileShapes[tile];
            }

            // Tiles 32..39 are hazards (-1) and tile 47 the exit (1).
            if (tile > 31 && tile < 40) {
               this.neighborFlags[slot] = -1;
            } else if (tile == 47) {
               this.neighborFlags[slot] = 1;
            } else {
               this.neighborFlags[slot] = 0;
            }

            ++slot;
         }
      }

   }

   /**
    * Tests the ghost circle against every segment of the nine neighbouring shapes, applies hazard
    * and exit effects on touch, records up to three contacts, and lets resolveCollision push the
    * ghost out along the nearest one.
    */
   private void checkCollisions() {
      // 2^24 is larger than any contact's squared distance, which must be below contactRadiusSq.
      this.bestDist = 16777216;
      this.bestContact = -1;
      this.contactCount = 0;

      for(int slot = 0; slot < 9; ++slot) {
         byte shape = this.neighborShapes[slot];

         for(int segment = 0; segment < this.segmentCounts[shape]; ++segment) {
            this.normalX = segmentData[segmentStarts[shape] + segment * 4];
            this.normalY = segmentData[segmentStarts[shape] + segment * 4 + 1];
            this.dirX = segmentData[segmentStarts[shape] + segment * 4 + 2];
            this.dirY = segmentData[segmentStarts[shape] + segment * 4 + 3];
            // Both endpoints start at the neighbour cell's corner before the segment's own offsets
            // are added.
            this.segStartX = this.ghostCellX + this.neighborDX[slot];
            this.segStartY = this.ghostCellY + this.neighborDY[slot];
            this.segEndX = this.ghostCellX + this.neighborDX[slot];
            this.segEndY = this.ghostCellY + this.neighborDY[slot];
            this.segStartX += this.segmentOffsets[segmentStarts[shape] + segment * 4];
            this.segStartY += this.segmentOffsets[segmentStarts[shape] + segment * 4 + 1];
            this.segEndX += this.segmentOffsets[segmentStarts[shape] + segment * 4 + 2];
            this.segEndY += this.segmentOffsets[segmentStarts[shape] + segment * 4 + 3];
            this.relX = this.ghostX - this.segStartX;
            this.relY = this.ghostY - this.segStartY;
            this.segX = this.segEndX - this.segStartX;
            this.segY = this.segEndY - this.segStartY;
            // A segment's number is its segmentData start divided by 4.
            this.segLength = segmentLengths[(segmentStarts[shape] + segment * 4) / 4];
            // Projection of the ghost onto the segment direction: the direction has length 256, so
            // the shift by 8 gives fixed-point world units, and clamping to 0..segLength keeps the
            // closest point on the segment.
            this.projection = this.dirX * this.relX + this.dirY * this.relY >> 8;
            if (this.projection < 0) {
               this.projection = 0;
            }

            if (this.projection > this.segLength) {
               this.projection = this.segLength;
            }

            // Closest point by scaling the segment vector with projection/segLength; projection 0
            // gives the start point and segLength the end point.
            this.closestX = this.segStartX + this.segX * this.projection / this.segLength;
            this.closestY = this.segStartY + this.segY * this.projection / this.segLength;
            this.deltaX = this.ghostX - this.closestX;
            this.deltaY = this.ghostY - this.closestY;
            // Offsets here stay within about two tiles, 12288, so the sum of squares stays near
            // 3e8, inside int range.
            this.distSq = this.deltaX * this.deltaX + this.deltaY * this.deltaY;
            if (this.distSq < this.contactRadiusSq) {
               // Touch effects apply only while the level runs: a hazard costs a life when the
               // cooldown is 0, and an exit tile wins.
               if (this.neighborFlags[slot] != 0 && this.gameResult == 0) {
                  if (this.neighborFlags[slot] == -1 && this.hitCooldown == 0) {
                     --this.lives;
                     this.hitCooldown = 25;
                  }

                  if (this.lives == 0) {
                     this.gameResult = -1;
                  }

                  if (this.neighborFlags[slot] == 1) {
                     this.gameResult = 1;
                  }
               }

               // Hazard and exit tiles are solid as well, so they also produce a contact.
               this.addContact(shape, segment, this.distSq);
            }
         }
      }

      this.resolveCollision();
   }

   /**
    * Moves the ghost to exactly one radius from the nearest contact point along its normal. If the
    * ghost was moving into the surface, it reflects the normal velocity at half strength and sets
    * spin from the speed along the surface.
    */
   private void resolveCollision() {
      if (this.bestContact == -1) {
         return;
      }

      this.approachSpeed = this.contacts[this.bestContact][1] * this.velX + this.contacts[this.bestContact][2] * this.velY;
      this.ghostX = this.contacts[this.bestContact][4] + (this.ghostRadiusFixed * this.contacts[this.bestContact][1] >> 8);
      this.ghostY = this.contacts[this.bestContact][5] + (this.ghostRadiusFixed * this.contacts[this.bestContact][2] >> 8);
      // Already moving away: the position is corrected but the velocity kept.
      if (this.approachSpeed > 0) {
         return;
      }

      // Normal component of velocity, undoing both 256 scales. Example: floor normal (0,-256) and
      // velY 400 give approachSpeed -102400 and bounceY 400, so velY - 600 = -200, half the speed
      // upwards.
      int bounceX = this.contacts[this.bestContact][1] * this.approachSpeed >> 8 >> 8;
      int bounceY = this.contacts[this.bestContact][2] * this.approachSpeed >> 8 >> 8;
      this.velX -= bounceX * 3 / 2;
      this.velY -= bounceY * 3 / 2;
      // Contact column 0 is the segment's segmentData index, so +2 and +3 are its direction.
      int alongX = segmentData[this.contacts[this.bestContact][0] + 2];
      int alongY = segmentData[this.contacts[this.bestContact][0] + 3];
      // Spin uses the velocity after the bounce; e.g. velX 300 along direction (256,0) gives 300,
      // clamped to 256.
      this.spin = this.velX * alongX + this.velY * alongY >> 8;
      if (this.spin > 256) {
         this.spin = 256;
      }

      if (this.spin < -256) {
         this.spin = -256;
      }

   }

   /**
    * Stores the latest segment test as a contact, ignored once three are held, and keeps
    * bestContact on the smallest squared distance.
    */
   private void addContact(int shape, int segment, int distance) {
      if (this.contactCount < 3) {
         int segmentIndex = segmentStarts[shape] + 4 * segment;
         this.contacts[this.contactCount][0] = segmentIndex;
         // Dividing the offset from closest point to ghost by the square root of distSq gives a
         // normal scaled to 256, e.g. delta (0,-2000) gives (0,-256).
         this.contacts[this.contactCount][1] = (this.deltaX << 8) / sqrt(this.distSq);
         this.contacts[this.contactCount][2] = (this.deltaY << 8) / sqrt(this.distSq);
         this.contacts[this.contactCount][3] = distance;
         this.contacts[this.contactCount][4] = this.closestX;
         this.contacts[this.contactCount][5] = this.closestY;
         if (this.bestDist > distance) {
            this.bestDist = distance;
            this.bestContact = this.contactCount;
         }

         ++this.contactCount;
      }

   }

   /**
    * Chooses ghostAnim and ghostFrame from the beam state and frameCount.
    */
   private void updateGhostAnim() {
      // Candidate for the next idle row, nextRandom(2) doubled; it is used only when the current
      // row ends.
      int idleAnim = nextRandom(2) * 2;
      // While the beam hits something, row 1 loops with its frame tied to frameCount/2 instead of
      // counting.
      if (this.beamOn == 1 && this.beamHitCount > 0) {
         this.ghostAnim = 1;
         this.ghostFrame = frameCount / 2 % GameConfig.ghostAnimLengths[this.ghostType][this.ghostAnim];
         return;
      }

      if (this.beamOn == 0 && this.ghostAnim == 1) {
         this.ghostAnim = 0;
         this.ghostFrame = 0;
      }

      // Frames advance every second game frame.
      if (frameCount % 2 == 0) {
         ++this.ghostFrame;
      }

      // When a row ends the next one is idleAnim, so after the beam stops the ghost moves between
      // idle rows.
      if (this.ghostFrame >= GameConfig.ghostAnimLengths[this.ghostType][this.ghostAnim]) {
         this.ghostAnim = idleAnim;
         this.ghostFrame = 0;
      }

   }

   /**
    * Buckets the beam offset (dx,dy) into one of eight directions 0..7 and stores it in mapFlags
    * on the row above the hit tile, where it reads as kind 0 with that frame. Examples: (-3,0)
    * gives 0, (0,-2) gives 2, (3,0) gives 4, (0,2) gives 6.
    */
   private void markDirection(int tileX, int tileY, int dx, int dy) {
      int direction;
      if (dy > -dx / 2) {
         if (dy <= dx / 2) {
            direction = 4;
         } else if (dy < dx * 2) {
            direction = 5;
         } else if (dy < -dx * 2) {
            direction = 7;
         } else {
            direction = 6;
         }
      } else if (dy > dx / 2) {
         direction = 0;
      } else if (dy > dx * 2) {
         direction = 1;
      } else if (dy < -dx * 2) {
         direction = 2;
      } else {
         direction = 3;
      }

      this.mapFlags[this.mapWidth * (tileY + dy - 1) + tileX + dx] = (short)direction;
   }

   /**
    * One frame of ghost movement: gather neighbours, apply beam pushes from negative tiles, then
    * move in four collision-checked substeps before gravity and rotation.
    */
   private void stepPhysics() {
      this.sampleNeighbors();
      // The beam search is centred one row below the ghost's tile, and the row is restored
      // afterwards.
      ++this.ghostTileY;
      if (this.beamOn == 1) {
         for(int dy = -this.beamRange; dy < this.beamRange + 1; ++dy) {
            for(int dx = -this.beamRange; dx < this.beamRange + 1; ++dx) {
               // Targets are negative tiles inside the map within Manhattan distance 4 of that
               // centre, a diamond of at most 41 cells, the size of targetTileX/Y.
               if (this.ghostTileX + dx > -1 && this.ghostTileX + dx < this.mapWidth && this.ghostTileY + dy > -1 && this.ghostTileY + dy < this.mapHeight && Math.abs(dx) + Math.abs(dy) <= this.beamRange && this.mapData[this.mapWidth * (this.ghostTileY + dy) + this.ghostTileX + dx] < 0) {
                  this.targetTileX[this.beamHitCount] = this.ghostTileX + dx;
                  this.targetTileY[this.beamHitCount] = this.ghostTileY + dy;
                  ++this.beamHitCount;
                  this.markDirection(this.ghostTileX, this.ghostTileY, dx, dy);
                  this.steer(this.mapData[this.mapWidth * (this.ghostTileY + dy) + this.ghostTileX + dx], dx, dy);
                  // Budget use grows by one per target tile, so three tiles hit in one frame cost
                  // 3.
                  ++this.beamUsed;
               }
            }
         }
      }

      --this.ghostTileY;

      // Four substeps, each with every velocity component capped at 2816/5 = 563, so one substep
      // moves at most about 2.2 world pixels, far less than the 11-pixel radius, and a frame at
      // most 2252 units per axis.
      for(int substep = 0; substep < 4; ++substep) {
         if (this.velX > this.ghostRadiusFixed / 5) {
            this.velX = this.ghostRadiusFixed / 5;
         }

         if (this.velX < -this.ghostRadiusFixed / 5) {
            this.velX = -this.ghostRadiusFixed / 5;
         }

         if (this.velY > this.ghostRadiusFixed / 5) {
            this.velY = this.ghostRadiusFixed / 5;
         }

         if (this.velY < -this.ghostRadiusFixed / 5) {
            this.velY = -this.ghostRadiusFixed / 5;
         }

         // A win or loss found during contact stops the movement at once.
         this.checkCollisions();
         if (this.gameResult != 0) {
            return;
         }

         this.ghostX += this.velX;
         this.ghostY += this.velY;
         this.ghostTileX = (this.ghostX >> 8) / this.tilePixels;
         this.ghostTileY = (this.ghostY >> 8) / this.tilePixels;
      }

      // Gravity is applied once per frame, after the substeps.
      this.velY += this.gravity;
      this.rotation += this.spin >> 4;
      // spin/16 is at least -16, so adding 512 and taking modulo 256 keeps rotation in 0..255;
      // e.g. -5 becomes 507, then 251.
      if (this.rotation < 0) {
         this.rotation += 512;
      }

      this.rotation %= 256;
   }

   /**
    * Facing of a negative tile by block of eight: -128..-121 gives 0, -120..-113 gives 1,
    * -112..-105 gives 2, -104..-97 gives 3, anything else 5. The same block number, (tile+128)/8,
    * picks the head image in drawGame.
    */
   private static byte tileFacing(byte tile) {
      if (tile < -120 && tile > -129) {
         return 0;
      } else if (tile < -112 && tile > -121) {
         return 1;
      } else if (tile < -104 && tile > -113) {
         return 2;
      } else {
         return (byte)(tile < -96 && tile > -105 ? 3 : 5);
      }
   }

   /**
    * Advances the effect stored in mapFlags for every cell in the visible window around the ghost,
    * and starts a new random effect in any cell whose animation ended.
    */
   private void updateEffects() {
      for(int dy = -this.halfRows; dy < this.halfRows; ++dy) {
         for(int dx = -this.halfCols; dx < this.halfCols; ++dx) {
            if (this.ghostTileX + dx > -1 && this.ghostTileX + dx < this.mapWidth && this.ghostTileY + dy > -1 && this.ghostTileY + dy < this.mapHeight) {
               int index = this.mapWidth * (this.ghostTileY + dy) + this.ghostTileX + dx;
               // Skipped: cells without an effect, and, while the beam is on, direction marks
               // (values below 16) within effectRange, which stay as markDirection wrote them.
               if (this.mapFlags[index] >= 0 && (this.mapFlags[index] >= 16 || Math.abs(dx) + Math.abs(dy) > this.effectRange || this.beamOn != 1)) {
                  // Value 118 splits into kind 7 and frame 6; a direction mark 0..7 becomes kind 1
                  // starting at the frame equal to the direction.
                  int kind = this.mapFlags[index] / 16;
                  int frame = this.mapFlags[index] % 16;
                  if (kind == 0) {
                     kind = 1;
                  }

                  // Kind 7 near the ghost jumps ahead to frame 7.
                  if (kind == 7 && frame < 7 && Math.abs(dx) + Math.abs(dy) <= this.effectRange) {
                     frame = 7;
                  }

                  if (frame >= GameConfig.effectLengths[kind] - 1) {
                     // The new kind is 1 plus nextRandom(12), adjusted by the facing of the tile
                     // below (index + mapWidth): kind 5 over facing 0 or 2 becomes 4, kind 4 over
                     // facing 3 becomes 5, and kinds 7..12 fold into 1.
                     if ((kind = 1 + nextRandom(12)) == 5 && (tileFacing(this.mapData[index + this.mapWidth]) == 0 || tileFacing(this.mapData[index + this.mapWidth]) == 2)) {
                        kind = 4;
                     }

                     if (kind == 4 && tileFacing(this.mapData[index + this.mapWidth]) == 3) {
                        kind = 5;
                     }

                     if (kind == 7 || kind == 8 || kind == 9 || kind == 10 || kind == 11 || kind == 12) {
                        kind = 1;
                     }

                     if (tileFacing(this.mapData[index + this.mapWidth]) == 1 && (kind == 4 || kind == 5)) {
                        kind = 8;
                     }

                     // Cells at distance 7 or more always get kind 7.
                     if (kind != 7 && Math.abs(dx) + Math.abs(dy) >= this.effectFadeRange) {
                        kind = 7;
                     }

                     // Starts at -1 on even frames, since the increment below then makes it 0; odd
                     // frames skip the increment and keep 0.
                     frame = frameCount % 2 == 0 ? -1 : 0;
                  }

                  if (frameCount % 2 == 0) {
                     ++frame;
                  }

                  // Kind 7 rests at frame 5 until it comes within effectRange and jumps to 7.
                  if (kind == 7 && frame == 6) {
                     frame = 5;
                  }

                  this.mapFlags[index] = (short)(kind * 16 + frame);
               }
            }
         }
      }

   }

   /**
    * Steps every object for one frame and applies its effect on the ghost; some branches return
    * and skip the objects after them.
    */
   private void updateObjects() {
      for(int i = 0; i < this.objectCount; ++i) {
         switch(this.objectType[i]) {
         case 64:
         case 65:
            // objectParam is the hit flag drawn as an impact; it stays 1 only for the frame the
            // hit happened.
            this.objectParam[i] = 0;
            this.objectX[i] += this.objectVelX[i];
            int direction = this.objectVelX[i] > 0 ? 1 : -1;
            // Checks the cell below the point half a tile ahead in the walking direction; anything
            // other than tile 6 turns the pedestrian.
            int aheadCol = (this.objectX[i] + direction * this.halfTileFixed) / this.tileFixed;
            int row = this.objectY[i] / this.tileFixed;
            // pedestrians turn around where the pavement ends
            if (this.mapData[(row + 1) * this.mapWidth + aheadCol] != 6) {
               this.objectVelX[i] = -this.objectVelX[i];
            }

            // Touch uses Manhattan distance below 5632 + 2816 = 8448. A pedestrian hurts only
            // once: it stops, and objectVelX 0 keeps it from matching again.
            if (Math.abs(this.objectX[i] - this.ghostX) + Math.abs(this.objectY[i] - this.ghostY) < this.ghostSizeFixed + this.ghostRadiusFixed && this.hitCooldown == 0 && this.objectVelX[i] != 0) {
               this.objectVelX[i] = 0;
               --this.lives;
               if (Math.abs(this.velX) > 32) {
                  this.velX /= 2;
               }

               if (Math.abs(this.velY) > 32) {
                  this.velY /= 2;
               }

               this.objectParam[i] = 1;
            }
            break;
         case 70:
            // Picked up by touch unless collectedCard is -1; the card is moved 5000 world pixels
            // away (1280000) rather than removed from the list.
            if (Math.abs(this.objectX[i] - this.ghostX) + Math.abs(this.objectY[i] - this.ghostY) < this.ghostSizeFixed && this.collectedCard >= 0) {
               this.objectX[i] += 1280000;
               this.messageTimer = 30;
               this.messageId = 68;
               this.collectedCard = (byte)this.objectParam[i];
            }
            break;
         case 80:
            // Hook states: 0 waiting for the ghost's touch, 1 carrying it back and forth, 2
            // winding back to its start after key slot 4 releases the ghost.
            if (this.objectState[i] == 0) {
               if (Math.abs(this.objectX[i] - this.ghostX) + Math.abs(this.objectY[i] - this.ghostY) >= this.ghostSizeFixed) {
                  break;
               }

               this.objectState[i] = 1;
            }

            if (this.objectState[i] == 1) {
               // While carried, the ghost has no velocity of its own and hangs half a tile below
               // the hook.
               this.velX = 0;
               this.velY = 0;
               this.ghostX = this.objectX[i];
               this.ghostY = this.objectY[i] + this.halfTileFixed;
               this.ghostX += this.objectVelX[i];
               this.objectX[i] += this.objectVelX[i];
               if (this.objectX[i] > this.objectMax[i] || this.objectX[i] < this.objectParam[i]) {
                  this.objectVelX[i] = -this.objectVelX[i];
               }

               if (keyStates[4] > keyThreshold) {
                  this.objectState[i] = 2;
               }
            }

            // Rewinds half a tile per frame; once at or left of its start it is reset and can
            // catch the ghost again.
            if (this.objectState[i] == 2) {
               if (this.objectX[i] > this.objectParam[i]) {
                  this.objectX[i] -= this.halfTileFixed;
                  break;
               }

               this.objectState[i] = 0;
               this.objectX[i] = this.objectParam[i];
               this.objectVelX[i] = 512;
            }
            break;
         case 81:
         case 85:
            // Both hands swing between objectParam and objectMax, reversing when they pass either
            // end.
            this.objectX[i] += this.objectVelX[i];
            if (this.objectX[i] > this.objectMax[i] || this.objectX[i] < this.objectParam[i]) {
               this.objectVelX[i] = -this.objectVelX[i];
            }

            if (this.objectType[i] == 85) {
               // Extent is the arm length in screen pixels from the fixed start to the hand, used
               // as the clip width in drawGame; the ghost is hurt between that start and the hand.
               this.objectExtent[i] = ((this.objectX[i] + this.halfTileFixed - this.objectParam[i]) * GameConfig.tileSize >> 8) / this.tilePixels;
               if (Math.abs(this.objectY[i] - this.ghostY) < this.ghostRadiusFixed && this.ghostX < this.objectX[i] + this.ghostRadiusFixed && this.ghostX > this.objectParam[i] && this.gameResult == 0 && this.hitCooldown == 0) {
                  --this.lives;
               }
               break;
            }

            // This hand reaches left from objectMax, so its arm runs from the hand to that fixed
            // end.
            this.objectExtent[i] = ((this.objectMax[i] + this.halfTileFixed - this.objectX[i]) * GameConfig.tileSize >> 8) / this.tilePixels;
            if (Math.abs(this.objectY[i] - this.ghostY) < this.ghostRadiusFixed && this.ghostX < this.objectMax[i] && this.ghostX > this.objectX[i] - this.ghostRadiusFixed && this.gameResult == 0 && this.hitCooldown == 0) {
               --this.lives;
            }
            break;
         case 82:
            // Teleporter: touch starts it, and while objectExtent is above 0 the ghost is held and
            // the count goes down. Then the ghost moves to the destination and the camera pans
            // there through moveCamera, with objectVelX holding its arrival flag.
            if (this.teleportState == 0) {
               if (Math.abs(this.objectX[i] - this.ghostX) + Math.abs(this.objectY[i] - this.ghostY) >= this.ghostSizeFixed) {
                  break;
               }

               this.teleportState = 1;
            }

            if (this.objectExtent[i] > 0 && this.teleportState == 1) {
               this.velX = 0;
               this.velY = 0;
               --this.objectExtent[i];
               this.objectVelX[i] = 0;
               // Returning here skips every later object for this frame.
               return;
            }

            if (this.objectExtent[i] <= 0 && this.teleportState != 0) {
               this.ghostX = this.objectParam[i];
               this.velX = 0;
               this.ghostY = this.objectMax[i];
               this.velY = 0;
               this.ghostScreenX = (this.ghostX * GameConfig.tileSize >> 8) / this.tilePixels;
               this.ghostScreenY = (this.ghostY * GameConfig.tileSize >> 8) / this.tilePixels;
               // Until the camera arrives, followMode 0 keeps updateCamera from snapping to the
               // ghost. On arrival objectExtent 1 makes the next use hold for one frame, which
               // also clears the arrival flag.
               if (this.objectVelX[i] != 1) {
                  this.objectVelX[i] = this.moveCamera(this.ghostScreenX, this.ghostScreenY);
                  this.followMode = 0;
                  break;
               }

               this.followMode = 1;
               this.objectExtent[i] = 1;
               this.teleportState = 0;
               break;
            }

            return;
         case 84:
            // Falls, and restarts at its tile once past the lowest free row.
            this.objectY[i] += this.objectVelY[i];
            if (this.objectY[i] > this.objectMax[i]) {
               this.objectY[i] = this.objectParam[i];
            }

            if (Math.abs(this.objectX[i] - this.ghostX) + Math.abs(this.objectY[i] - this.ghostY) < this.ghostSizeFixed && this.gameResult == 0 && this.hitCooldown == 0) {
               --this.lives;
            }
            break;
         default:
            break;
         }
      }

   }

   // moves the camera a step towards the target, returns 1 once it has arrived
   private int moveCamera(int targetX, int targetY) {
      int dx = targetX - this.cameraX;
      int dy = targetY - this.cameraY;
      // Arrival is within 2 pixels on both axes; velocity is then cleared and 1 returned.
      if (Math.abs(dx) < 3 && Math.abs(dy) < 3) {
         this.cameraVelX = 0;
         this.cameraVelY = 0;
         return 1;
      }

      if (dx == 0) {
         this.cameraVelX = 0;
      }

      if (dy == 0) {
         this.cameraVelY = 0;
      }

      // Speed grows by 1 per call up to an eighth of the distance, then follows it down, and
      // distances below 8 count as 8 so the speed never drops to 0 before arrival. Example: 100
      // away at rest gives speeds 1, 2, 3 and so on; with 40 left at speed 7 it drops to 5.
      if (dx > 0) {
         if (dx < 8) {
            dx = 8;
         }

         if (dx / 8 > this.cameraVelX) {
            ++this.cameraVelX;
         } else {
            this.cameraVelX = dx / 8;
         }
      }

      if (dx < 0) {
         if (dx > -8) {
            dx = -8;
         }

         if (dx / 8 < this.cameraVelX) {
            --this.cameraVelX;
         } else {
            this.cameraVelX = dx / 8;
         }
      }

      if (dy > 0) {
         if (dy < 8) {
            dy = 8;
         }

         if (dy / 8 > this.cameraVelY) {
            ++this.cameraVelY;
         } else {
            this.cameraVelY = dy / 8;
         }
      }

      if (dy < 0) {
         if (dy > -8) {
            dy = -8;
         }

         if (dy / 8 < this.cameraVelY) {
            --this.cameraVelY;
         } else {
            this.cameraVelY = dy / 8;
         }
      }

      this.cameraX += this.cameraVelX;
      this.cameraY += this.cameraVelY;
      return 0;
   }

   /**
    * Converts positions to screen pixels, derives scroll and backdrop from the camera, and handles
    * the in-game pause and help keys.
    */
   private void updateCamera() {
      // World to screen: fixed-point * GameConfig.tileSize >> 8, divided by 24, so one tile of
      // world pixels spans GameConfig.tileSize screen pixels.
      this.ghostScreenX = (this.ghostX * GameConfig.tileSize >> 8) / this.tilePixels;
      this.ghostScreenY = (this.ghostY * GameConfig.tileSize >> 8) / this.tilePixels;
      if (this.followMode == 1) {
         this.cameraX = this.ghostScreenX;
         this.cameraY = this.ghostScreenY;
      }

      // The view's top-left is the camera minus the screen centre, split into a map cell and a
      // pixel remainder.
      this.scrollOffsetX = (this.cameraX - centerX) % GameConfig.tileSize;
      this.scrollOffsetY = (this.cameraY - centerY) % GameConfig.tileSize;
      this.scrollCol = (this.cameraX - centerX) / GameConfig.tileSize;
      this.scrollRow = (this.cameraY - centerY) / GameConfig.tileSize;

      for(int i = 0; i < this.objectCount; ++i) {
         this.objectScreenX[i] = (this.objectX[i] * GameConfig.tileSize >> 8) / this.tilePixels;
         this.objectScreenY[i] = (this.objectY[i] * GameConfig.tileSize >> 8) / this.tilePixels;
      }

      // The backdrop scrolls at a quarter of camera speed and wraps every backdropWidth pixels
      // horizontally.
      this.backdropX = -(this.cameraX / 4) % this.backdropWidth;
      this.backdropY = GameConfig.backdropY[this.worldIndex] - this.cameraY / 4;
      this.cameraPanning = (byte)(this.followMode != 1 ? 1 : 0);
      // Key slot 6 or 13 opens the pause menu (stage 4); otherwise key slot 8 opens help (stage 5)
      // with helpFromGame set, so its back key returns to play.
      if (keyStates[6] <= keyThreshold && keyStates[13] <= keyThreshold) {
         if (keyStates[8] > keyThreshold) {
            SoundPlayer.stop();
            this.helpFromGame = true;
            this.menuSelection[5] = 0;
            this.helpScroll = 0;
            setScreen(-2, 5);
         }
         return;
      }

      SoundPlayer.stop();
      this.inPauseMenu = true;
      setScreen(-2, 4);
   }

   /**
    * Opening pan: the camera travels from the start chosen in loadLevel to the ghost while objects
    * keep moving, and key slot 4 or arrival hands the camera to the ghost.
    */
   private void updateIntroPan() {
      int arrived = this.moveCamera(this.ghostScreenX, this.ghostScreenY);
      this.updateObjects();
      if (keyStates[4] > keyThreshold || arrived == 1) {
         this.beamOn = 0;
         this.followMode = 1;
         this.cameraVelX = 0;
         this.cameraVelY = 0;
      }

   }

   /**
    * One frame of play in a fixed order: cooldown, ending, beam key, intro pan, start message,
    * objects, physics, effects, animation, then the mode-specific loss checks.
    */
   private void updatePlay() {
      // Lives are compared at the end, so any loss in this frame, from objects or contacts,
      // restarts the 25-frame cooldown.
      int livesBefore = this.lives;
      this.beamHitCount = 0;
      if (this.hitCooldown > 0) {
         --this.hitCooldown;
      }

      if (this.gameResult != 0) {
         this.updateEnding();
         this.updateObjects();
         return;
      }

      // In mode 2 the beam stops working once the budget is spent.
      this.beamOn = keyStates[4] > holdThreshold ? 1 : 0;
      if (difficulty == 2 && this.beamUsed > this.beamLimit) {
         this.beamOn = 0;
      }

      if (this.followMode == -1) {
         this.updateIntroPan();
         return;
      }

      if (this.messageTimer > 0) {
         --this.messageTimer;
      }

      // The level title message (57) freezes the ghost until its timer runs out. The next message
      // is then 63 on the first level of world 0 in mode 0, 69 when an uncollected card is
      // present, else 1.
      if (this.messageId == 57 && this.messageTimer > 0) {
         this.updateObjects();
         this.beamOn = 0;
         this.beamHitCount = 0;
         return;
      }

      if (this.messageId == 57 && this.messageTimer == 0) {
         if (this.levelIndex == 0 && this.worldIndex == 0 && difficulty == 0) {
            this.messageId = 63;
         } else if (this.collectedCard >= 0) {
            this.messageId = 69;
         } else {
            this.messageId = 1;
         }

         this.messageTimer = 30;
      }

      this.updateObjects();
      // Objects can bring lives to 0, so the loss is set here before physics.
      if (this.lives < 1) {
         this.gameResult = -1;
      }

      this.stepPhysics();
      this.updateEffects();
      this.updateGhostAnim();
      if (livesBefore != this.lives) {
         this.hitCooldown = 25;
      }

      // timeLeft falls in every mode, but it ends the level only in mode 1.
      if (frameCount % framesPerSecond == 0) {
         --this.timeLeft;
      }

      if (difficulty == 1) {
         if (this.timeLeft < 0) {
            this.gameResult = -1;
         }

         // The warning is re-armed on every frame while timeLeft is 7.
         if (this.timeLeft == 7) {
            this.messageTimer = 20;
            this.messageId = 65;
         }
      }

      if (difficulty == 2) {
         // Mode 2 ends when the budget is spent and the ghost has almost stopped, below 48 on both
         // axes.
         if (this.beamUsed > this.beamLimit && Math.abs(this.velX) < 48 && Math.abs(this.velY) < 48) {
            this.gameResult = -1;
         }

         // Warning while 11 or 12 hits remain.
         if (this.beamLimit - this.beamUsed > 10 && this.beamLimit - this.beamUsed < 13) {
            this.messageTimer = 20;
            this.messageId = 66;
         }
      }

   }

   /**
    * Runs the 30-frame ending. The first frame sets up a win or loss, then the ghost drifts away
    * (loss) or is drawn into the exit (win). At 0 the result is recorded and the result menu
    * shown.
    */
   private void updateEnding() {
      byte[] fadeSteps = new byte[]{9, 29, 29, 29, 9};
      this.beamOn = 0;
      if (this.endTimer == 30 && this.gameResult == -1) {
         sound.play(8);
         // Each velocity axis becomes -128, 0 or 128, depending on whether it was beyond ±16.
         this.velX = this.velX > 16 ? 128 : (this.velX < -16 ? -128 : 0);
         this.velY = this.velY > 16 ? 128 : (this.velY < -16 ? -128 : 0);
         this.ghostAnim = 2;
         this.ghostFrame = 0;
         --this.endTimer;
         return;
      }

      if (this.endTimer == 30 && this.gameResult == 1) {
         sound.play(7);
         this.findExit();
         // findExit runs once, at the start of a win, to fix the pull target.
         this.ghostAnim = 1;
         this.ghostFrame = 0;
         --this.endTimer;
         return;
      }

      if (this.endTimer != 0) {
         if (this.gameResult == -1) {
            this.ghostAnim = 2;
            this.ghostFrame = (this.ghostFrame + 1) % GameConfig.ghostAnimLengths[this.ghostType][2];
            this.ghostX += this.velX;
            // y is subtracted, so the ghost drifts against its vertical speed.
            this.ghostY -= this.velY;
         }

         if (this.gameResult == 1) {
            // the ghost is drawn into the trap
            if (this.ghostX > this.exitX + 256) {
               // Pulled one world pixel (256) per frame on each axis until within a pixel of the
               // exit point.
               this.ghostX -= 256;
            }

            if (this.ghostX < this.exitX - 256) {
               this.ghostX += 256;
            }

            if (this.ghostY > this.exitY + 256) {
               this.ghostY -= 256;
            }

            if (this.ghostY < this.exitY - 256) {
               this.ghostY += 256;
            }

            this.ghostAnim = 1;
            this.ghostFrame = (this.ghostFrame + 1) % GameConfig.ghostAnimLengths[this.ghostType][1];
         }

         --this.endTimer;
         return;
      }

      // Progress in a mode is the level number reached plus one; e.g. world 2 level 3 records 24.
      // It only grows and is capped at 49, and reaching 49 unlocks the next mode by raising its -1
      // to 0.
      if (this.gameResult == 1) {
         this.initParticles();
         // End message text is 73 plus nextRandom(4).
         this.endMessage = (byte)(73 + nextRandom(4));
         if (this.levelIndex + this.worldIndex * 10 + 1 >= scores[difficulty]) {
            scores[difficulty] = (byte)(this.levelIndex + this.worldIndex * 10 + 1);
         }

         if (scores[difficulty] > 49) {
            scores[difficulty] = 49;
            if (difficulty != 2) {
               scores[difficulty + 1] = (byte)Math.max(0, scores[difficulty + 1]);
            }
         }

         // collectedCard is a card tile id here only if one was picked up during this level.
         if (this.collectedCard > 0) {
            this.collectCard(this.collectedCard);
         }

         saveProgress();
         this.inPauseMenu = true;
         stage = 10;
      }

      if (this.gameResult == -1) {
         this.inPauseMenu = true;
         stage = 11;
      }

      // Sets screenState directly so the stage chosen above is kept: 10 after a win, 11 after a
      // loss.
      this.loadImages((byte)-4, 0);
      screenState = -2;
   }

   /**
    * Finds an exit tile in the 3x3 block around the ghost and stores the point half a tile above
    * its top edge as the pull target; if none is found the previous exit stays.
    */
   private void findExit() {
      for(int dx = -1; dx < 2; ++dx) {
         for(int dy = -1; dy < 2; ++dy) {
            if (this.mapData[(this.ghostTileY + dy) * this.mapWidth + this.ghostTileX + dx] == 47) {
               this.exitX = (dx + this.ghostTileX) * this.tileFixed + this.halfTileFixed;
               this.exitY = (dy + this.ghostTileY) * this.tileFixed - this.halfTileFixed;
               this.exitTileX = dx + this.ghostTileX;
               this.exitTileY = dy + this.ghostTileY;
               return;
            }
         }
      }

   }

   /**
    * Resets all per-level state, loads the map, and derives limits and view sizes; loading must
    * come before updateCamera, which reads the new ghost position.
    */
   private void startLevel() {
      this.inPauseMenu = false;
      this.helpFromGame = false;
      this.menuSelection[4] = 0;
      this.menuSelection[0] = 0;
      this.ghostType = this.worldIndex;
      this.ghostAnim = 0;
      this.ghostFrame = 0;
      // Set before loadLevel, whose card spawn raises it to 0 when a card can still be collected.
      this.collectedCard = -1;
      this.ghostScreenX = (this.ghostX * GameConfig.tileSize >> 8) / this.tilePixels;
      this.ghostScreenY = (this.ghostY * GameConfig.tileSize >> 8) / this.tilePixels;
      this.beamOn = 0;
      this.beamHitCount = 0;
      this.gameResult = 0;
      this.velX = 0;
      this.velY = 0;
      this.rotation = 0;
      this.spin = 0;
      // Each level starts with the opening camera pan.
      this.followMode = -1;
      this.cameraVelX = 0;
      this.cameraVelY = 0;
      this.lives = 3;
      this.hitCooldown = 0;
      this.teleportState = 0;
      this.loadLevel(this.levelIndex, this.worldIndex);
      if (showIntroPan == 0) {
         this.cameraX = this.ghostScreenX;
         this.cameraY = this.ghostScreenY;
      }

      this.messageTimer = 10;
      this.messageId = 57;
      int level = this.levelIndex + this.worldIndex * 10;
      // Limits get 25% and 150% extra; e.g. a time limit of 60 gives 75 seconds and a beam limit
      // of 40 gives 100.
      this.timeLeft = timeLimits[level] * 125 / 100;
      this.beamLimit = beamLimits[level] * 250 / 100;
      this.beamUsed = 0;
      this.endTimer = 30;
      // Enough tiles to cover the screen plus one partial tile at each edge; the halves round up.
      this.visibleCols = screenWidth / GameConfig.tileSize + 2;
      this.visibleRows = screenHeight / GameConfig.tileSize + 2;
      this.halfCols = (this.visibleCols + 1) / 2;
      this.halfRows = (this.visibleRows + 1) / 2;
      this.updateCamera();
   }

   /**
    * Advances one frame for the current screen, bracketed by key state bookkeeping.
    */
   private void updateFrame() {
      for(int key = 0; key < 14; ++key) {
         // A key whose bit 0 is set gains 4 for this frame. Afterwards any value above 3 is cut to
         // bit 1 alone, so the boost and bit 0 last one frame, while values 0..3 keep their low
         // bits. E.g. 3 reads 7 during the frame and 2 after it.
         keyStates[key] += (keyStates[key] & 1) << 2;
      }

      switch(screenState) {
      // Screen -8 waits for key slot 4 and then resumes what pauseGame saved; screens -7 and -4 do
      // nothing here.
      case -8:
         if (keyStates[4] > keyThreshold) {
            this.idleFrames = 0;
            screenState = -7;
            this.resumeGame();
         }
         break;
      case -6:
         this.processStartInput();
         break;
      case -5:
         this.updateLoading();
         break;
      case -3:
         this.advanceStage();
         break;
      case -2:
         this.updateMenu();
         break;
      case -1:
         this.updatePlay();
         this.updateCamera();
         break;
      default:
         break;
      }

      for(int key = 0; key < 14; ++key) {
         if (keyStates[key] > 3) {
            keyStates[key] = (byte)(keyStates[key] & 2);
         } else {
            keyStates[key] = (byte)(keyStates[key] & 3);
         }
      }

   }

   /**
    * Shows the splash image of the current stage on white; anchor 3 centres it on both axes.
    */
   private void drawSplash(Graphics g) {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(255, 255, 255);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.drawImage(splashImages[stage], centerX, centerY, 3);
   }

   /**
    * Draws one effect: a body frame chosen by animImageIndex and animFrameTable, then a head frame
    * from the image for facing head, placed by headOffsets. Both are bottom-left anchored (36) and
    * clipped to one frame.
    */
   private void drawEffect(int head, int kind, int frame, int x, int y, Graphics g) {
      g.setClip(x - GameConfig.animOffsets[kind], 0, this.animWidths[GameConfig.animImageIndex[kind]], screenHeight);
      g.drawImage(this.animImages[GameConfig.animImageIndex[kind]], x - GameConfig.animOffsets[kind] - GameConfig.animFrameTable[kind][frame] * this.animWidths[GameConfig.animImageIndex[kind]], y, 36);
      int headX = x - GameConfig.animOffsets[kind] + GameConfig.headOffsets[kind][frame * 2];
      int headY = y - GameConfig.headOffsets[kind][frame * 2 + 1];
      g.setClip(headX - this.headSize / 2, headY - this.headSize, this.headSize, this.headSize);
      g.drawImage(this.headImages[head], headX - this.headSize / 2 - GameConfig.headFrames[kind][frame] * this.headSize, headY, 36);
   }

   /**
    * Ten fixed stars repeated once per backdrop tile and scrolled with the backdrop; their colour
    * alternates every four frames.
    */
   private void drawStars(Graphics g) {
      int[] starX = new int[]{10, 30, 50, 60, 70, 40, 80, 90, 100, 120};
      int[] starY = new int[]{30, 50, 0, 20, 80, 30, 40, 70, 30, 90};
      g.setClip(0, 0, screenWidth, screenHeight);
      if (frameCount % 8 > 3) {
         g.setColor(68, 106, 140);
      } else {
         g.setColor(48, 86, 120);
      }

      for(int tile = -1; tile < 2 + screenWidth / this.backdropWidth; ++tile) {
         for(int star = 0; star < 10; ++star) {
            g.fillRect(this.backdropX + tile * this.backdropWidth + starX[star], this.backdropY - starY[star], 2, 2);
         }
      }

   }

   /**
    * Four impact sparks at the quarter points around the ghost; each starts at a different frame
    * and advances every two cooldown frames.
    */
   private void drawHitSparks(Graphics g, int x, int y, int cooldown) {
      for(int spark = 0; spark < 4; ++spark) {
         int sparkX = x + GameConfig.tileSize * (spark % 2 * 2 - 1) / 4;
         int sparkY = y + GameConfig.tileSize * (spark / 2 * 2 - 1) / 4;
         int frame = (25 - cooldown) / 2 + spark * 2 % 4 - spark / 2;
         g.setClip(sparkX - this.impactWidth / 2, 0, this.impactWidth, screenHeight);
         g.drawImage(this.impactImage, sparkX - this.impactWidth / 2 - (4 - frame % 5) * this.impactWidth, sparkY, 6);
      }

   }

   /**
    * Draws hit sparks, beams, then the ghost frame from ghostFrameSequences. On a loss the ghost
    * is clipped to a shrinking square with an impact over it; on a win it sinks and narrows over
    * the last eight frames.
    */
   private void drawGhost(Graphics g) {
      if (this.hitCooldown > 0) {
         this.drawHitSparks(g, centerX + this.ghostScreenX - this.cameraX, centerY + this.ghostScreenY - this.cameraY, this.hitCooldown);
      }

      g.setClip(0, 0, screenWidth, screenHeight);
      if (this.beamOn == 1) {
         for(int hit = 0; hit < this.beamHitCount; ++hit) {
            // Each beam starts one row above its target tile, plus beamOffset, and ends at the
            // ghost.
            this.drawBeam(g, this.targetTileX[hit] * GameConfig.tileSize - this.cameraX + centerX + GameConfig.beamOffset, (this.targetTileY[hit] - 1) * GameConfig.tileSize - this.cameraY + centerY + GameConfig.beamOffset, centerX + this.ghostScreenX - this.cameraX, centerY + this.ghostScreenY - this.cameraY);
         }
      }

      byte frame = GameConfig.ghostFrameSequences[this.ghostType * GameConfig.ghostAnimCount + this.ghostAnim][this.ghostFrame];
      if (this.gameResult == -1) {
         // The clip square shrinks with endTimer, e.g. 10 gives 15 pixels, and is never wider than
         // one frame.
         int size = Math.min(this.endTimer / 2 * 3, this.ghostWidths[this.ghostAnim]);
         int x = centerX + this.ghostScreenX - this.cameraX;
         int y = centerY + this.ghostScreenY - this.cameraY;
         g.setClip(x - size / 2, y - size / 2, size, size);
         g.drawImage(this.ghostImages[this.ghostAnim], x - this.ghostWidths[this.ghostAnim] / 2 - frame * this.ghostWidths[this.ghostAnim], y, 6);
         g.setClip(x - this.impactWidth / 2, 0, this.impactWidth, screenHeight);
         g.drawImage(this.impactImage, x - this.impactWidth / 2 - frameCount % 5 * this.impactWidth, y, 6);
         return;
      }

      int x = centerX + this.ghostScreenX - this.cameraX;
      int y = centerY + this.ghostScreenY - this.cameraY;
      g.setClip(x - this.ghostWidths[this.ghostAnim] / 2, 0, this.ghostWidths[this.ghostAnim], screenHeight);
      if (this.gameResult == 1) {
         int sink = 0;
         // Over the last eight frames the ghost moves down 1 pixel per frame and loses 8 pixels of
         // width, 4 from each side.
         if (this.endTimer < 9) {
            sink = 8 - this.endTimer;
            int width = this.ghostWidths[this.ghostAnim] - sink * 8;
            if (width < 1) {
               width = 0;
            }

            g.setClip(x - this.ghostWidths[this.ghostAnim] / 2 + sink * 4, 0, width, screenHeight);
         }

         g.drawImage(this.ghostImages[this.ghostAnim], x - this.ghostWidths[this.ghostAnim] / 2 - frame * this.ghostWidths[this.ghostAnim], y + sink, 6);
      } else {
         g.drawImage(this.ghostImages[this.ghostAnim], x - this.ghostWidths[this.ghostAnim] / 2 - frame * this.ghostWidths[this.ghostAnim], y, 6);
      }

   }

   /**
    * Draws the level back to front: backdrop, sky and ground fills, tiles, objects, ghost,
    * effects, then the HUD.
    */
   private void drawGame(Graphics g) {
      g.setClip(0, 0, screenWidth, screenHeight);

      // Starting one backdrop tile to the left covers the gap left by the negative scroll offset.
      for(int tile = -1; tile < 2 + screenWidth / this.backdropWidth; ++tile) {
         g.drawImage(this.backImage, this.backdropX + tile * this.backdropWidth, this.backdropY, 20);
      }

      // Sky colour fills above the backdrop and ground colour below it where the backdrop does not
      // reach the screen edges.
      g.setColor(GameConfig.skyColors[this.worldIndex]);
      if (this.backdropY > 0) {
         g.fillRect(0, 0, screenWidth, this.backdropY);
      }

      g.setColor(GameConfig.groundColors[this.worldIndex]);
      if (this.backdropY + this.backdropHeight < screenHeight) {
         g.fillRect(0, this.backdropY + this.backdropHeight, screenWidth, screenHeight - this.backdropY - this.backdropHeight);
      }

      if (this.worldIndex == 1) {
         this.drawStars(g);
      }

      for(int row = 0; row < this.visibleRows; ++row) {
         for(int col = 0; col < this.visibleCols; ++col) {
            int mapCol = this.scrollCol + col;
            int mapRow = this.scrollRow + row;
            int x = col * GameConfig.tileSize - this.scrollOffsetX;
            int y = row * GameConfig.tileSize - this.scrollOffsetY;
            int tile = 63;
            // Cells outside the map draw as tile 63.
            if (mapCol > -1 && mapCol < this.mapWidth && mapRow > -1 && mapRow < this.mapHeight) {
               tile = this.mapData[this.mapWidth * mapRow + mapCol];
            }

            // Negative tiles come from row 2 of the tile set, column (tile+256) % 8; e.g. -126
            // gives column 2.
            if (tile < 0) {
               g.setClip(x, y, GameConfig.tileSize, GameConfig.tileSize);
               g.drawImage(this.tilesImage, x - (tile + 256) % 8 * GameConfig.tileSize, y - 2 * GameConfig.tileSize, 20);
            }

            // Tiles 0..47 sit eight per row, at column tile % 8 and row tile / 8; e.g. 19 is
            // column 3 of row 2.
            if (tile < 48) {
               g.setClip(x, y, GameConfig.tileSize, GameConfig.tileSize);
               g.drawImage(this.tilesImage, x - tile % 8 * GameConfig.tileSize, y - tile / 8 * GameConfig.tileSize, 20);
            }

            // Exit lights flash on even frames while the camera pans, within 3 tiles of the exit
            // after a win, or within 5 tiles of the ghost during play. In the last eight ending
            // frames the light is clipped to a band narrowing by 2 pixels per frame.
            if (tile == 47 && frameCount % 2 == 0 && (this.cameraPanning == 1 || this.gameResult == 1 && Math.abs(mapCol - this.exitTileX) + Math.abs(mapRow - this.exitTileY) < 3 || this.gameResult == 0 && Math.abs(mapCol - this.ghostTileX) + Math.abs(mapRow - this.ghostTileY) < 5)) {
               int clipX;
               int clipY;
               int clipWidth;
               if (this.endTimer < 9) {
                  tile = 8 - this.endTimer;
                  clipX = x + tile;
                  clipY = 0;
                  clipWidth = GameConfig.tileSize - tile * 2;
               } else {
                  clipX = 0;
                  clipY = 0;
                  clipWidth = screenWidth;
               }

               g.setClip(clipX, clipY, clipWidth, screenHeight);
               g.drawImage(this.lightImage, x + GameConfig.halfTile, y + GameConfig.halfTile, 33);
            }

            // Animated tiles: arrows 57, 58 and 59 use two-frame pairs starting at columns 0, 2
            // and 4, and teleport tiles cycle three frames, one every two game frames.
            switch(tile) {
            case 57:
               g.setClip(x, y, GameConfig.tileSize, GameConfig.tileSize);
               g.drawImage(this.arrowImage, x - GameConfig.tileSize * (frameCount % 2), y, 20);
               break;
            case 58:
               g.setClip(x, y, GameConfig.tileSize, GameConfig.tileSize);
               g.drawImage(this.arrowImage, x - 2 * GameConfig.tileSize - GameConfig.tileSize * (frameCount % 2), y, 20);
               break;
            case 59:
               g.setClip(x, y, GameConfig.tileSize, GameConfig.tileSize);
               g.drawImage(this.arrowImage, x - 4 * GameConfig.tileSize - GameConfig.tileSize * (frameCount % 2), y, 20);
               break;
            case 82:
            case 83:
               g.setClip(x, y, GameConfig.tileSize, GameConfig.tileSize);
               g.drawImage(this.teleportImage, x - frameCount / 2 % 3 * GameConfig.tileSize, y, 20);
               break;
            case 84:
               g.setClip(0, 0, screenWidth, screenHeight);
               g.drawImage(this.dropImage, x, y, 20);
               break;
            default:
               break;
            }
         }
      }

      for(int i = 0; i < this.objectCount; ++i) {
         // Objects are drawn only within GameConfig.viewMargin of the visible area.
         if (Math.abs(this.objectScreenX[i] - this.cameraX) < centerX + GameConfig.viewMargin && Math.abs(this.objectScreenY[i] - this.cameraY) < centerY + GameConfig.viewMargin) {
            int x = centerX + this.objectScreenX[i] - this.cameraX;
            int y = centerY + this.objectScreenY[i] - this.cameraY;
            int frame;
            switch(this.objectType[i]) {
            case 64:
            case 65:
               g.setClip(x - this.objectWidth[i] / 2, 0, this.objectWidth[i], screenHeight);
               frame = frameCount / 2 % this.objectFrames[i];
               // The sprite follows the walking direction, and a stopped pedestrian uses the
               // single scared image.
               if (this.objectVelX[i] < 0) {
                  g.drawImage(this.pedWalkImage, x - this.objectWidth[i] / 2 - frame * this.objectWidth[i], y + GameConfig.halfTile, 36);
               }

               if (this.objectVelX[i] > 0) {
                  g.drawImage(this.pedReturnImage, x - this.objectWidth[i] / 2 - frame * this.objectWidth[i], y + GameConfig.halfTile, 36);
               }

               if (this.objectVelX[i] == 0) {
                  g.drawImage(this.pedScaredImage, x - this.objectWidth[i] / 2, y + GameConfig.halfTile, 36);
               }

               if (this.objectParam[i] > 0) {
                  int impactFrame = frameCount / 2 % 5;
                  g.setClip(x - this.impactWidth / 2, 0, this.impactWidth, screenHeight);
                  g.drawImage(this.impactImage, x - this.impactWidth / 2 - impactFrame * this.impactWidth, y, 36);
               }
               break;
            case 70:
               g.setClip(x - this.cardPickupImage.getHeight() / 2, y - this.cardPickupImage.getHeight() / 2, this.cardPickupImage.getHeight(), this.cardPickupImage.getHeight());
               frame = frameCount / 2 % this.objectFrames[i];
               g.drawImage(this.cardPickupImage, x - this.cardPickupImage.getHeight() / 2 - this.cardPickupImage.getHeight() * frame, y - this.cardPickupImage.getHeight() / 2, 20);
               break;
            case 80:
               g.setClip(0, 0, screenWidth, screenHeight);
               g.drawImage(this.hookImage, x, y, 3);
               break;
            case 81:
               // Arm links are clipped to the arm length in objectExtent: to the right of the hand
               // for type 81, with 2 extra pixels, and to the left for type 85.
               g.setClip(x, 0, this.objectExtent[i] + 2, screenHeight);

               for(int link = 0; link < 6; ++link) {
                  g.drawImage(this.hand3Image, x + link * GameConfig.halfTile, y, 3);
               }

               g.setClip(0, 0, screenWidth, screenHeight);
               g.drawImage(this.hand1Image, x, y, 3);
               break;
            case 84:
               g.setClip(0, 0, screenWidth, screenHeight);
               g.drawImage(this.drop2Image, x, y, 3);
               break;
            case 85:
               g.setClip(x - this.objectExtent[i] - 2, 0, this.objectExtent[i], screenHeight);

               for(int link = 0; link < 6; ++link) {
                  g.drawImage(this.hand3Image, x - link * GameConfig.halfTile, y, 3);
               }

               g.setClip(0, 0, screenWidth, screenHeight);
               g.drawImage(this.hand2Image, x, y, 3);
               break;
            default:
               break;
            }
         }
      }

      this.drawGhost(g);

      // Effects are drawn over the ghost, and each head image is chosen by the block of the tile
      // below the cell, (tile + 128) / 8.
      for(int row = 0; row < this.visibleRows; ++row) {
         for(int col = 0; col < this.visibleCols; ++col) {
            int mapCol = this.scrollCol + col;
            int mapRow = this.scrollRow + row;
            int x = col * GameConfig.tileSize - this.scrollOffsetX;
            int y = row * GameConfig.tileSize - this.scrollOffsetY;
            short flag = -1;
            if (mapCol > -1 && mapCol < this.mapWidth && mapRow > -1 && mapRow < this.mapHeight) {
               flag = this.mapFlags[this.mapWidth * mapRow + mapCol];
            }

            if (flag >= 0) {
               this.drawEffect((this.mapData[this.mapWidth * (mapRow + 1) + mapCol] + 128) / 8, flag / 16, flag % 16, x + GameConfig.halfTile, y + GameConfig.tileSize, g);
            }
         }
      }

      g.setClip(0, 0, screenWidth, screenHeight);
      g.drawImage(this.pauseImage, screenWidth - 2, screenHeight - 2, 40);

      // The life icon image holds two halves: lives still held use the left half, lost lives the
      // right half.
      for(int life = 0; life < 3; ++life) {
         int iconWidth = this.lifeIconImage.getWidth() / 2;
         g.setClip(2 + life * iconWidth, 0, iconWidth, screenHeight);
         if (life < this.lives) {
            g.drawImage(this.lifeIconImage, 2 + life * iconWidth, screenHeight - 2, 36);
         } else {
            // the life just lost blinks while the hit cooldown runs
            if (this.lives == life && this.hitCooldown != 0 && frameCount % 2 != 0) {
               continue;
            }

            g.drawImage(this.lifeIconImage, 2 + life * iconWidth - iconWidth, screenHeight - 2, 36);
         }
      }

      if (difficulty == 1) {
         // Time as m:ss; e.g. 75 shows 1:15.
         this.font.draw(this.timeLeft / 60 + ":" + this.timeLeft % 60 / 10 + Math.max(0, this.timeLeft) % 60 % 10, centerX, screenHeight - GameConfig.tileSize, g);
      }

      if (difficulty == 2) {
         int barX = centerX - 30;
         // Remaining budget as a percentage, e.g. limit 100 with 25 used gives 75, which sets the
         // width of the clipped fill.
         int percent = (this.beamLimit - this.beamUsed) * 100 / this.beamLimit;
         if (percent < 0) {
            percent = 0;
         }

         int fillWidth = percent * GameConfig.barFillWidth / 100;
         g.setClip(0, 0, screenWidth, GameConfig.barClipHeight);
         g.drawImage(this.protonImage, barX, 0, 20);
         g.setClip(barX + GameConfig.barFillX, GameConfig.barFillY, fillWidth, GameConfig.barFillHeight);
         g.drawImage(this.protonImage, barX, GameConfig.barFillY + GameConfig.barFillHeight, 36);
      }

      // Messages show only while the camera follows the ghost; 57 is combined with the world name
      // text and the level number.
      if (this.messageTimer > 0 && this.followMode == 1) {
         if (this.messageId == 57) {
            this.font.drawWrapped(texts[this.messageId + this.worldIndex] + " " + (this.levelIndex + 1), centerX, centerY / 2, screenWidth - 4, GameConfig.menuRows, 0, false, 17, g);
            return;
         }

         this.font.drawWrapped(texts[this.messageId], centerX, centerY / 2, screenWidth - 4, GameConfig.menuRows, 0, false, 17, g);
      }

   }

   /**
    * Paints the screen selected by screenState; -7 and unknown states draw nothing here.
    */
   private void drawScreen(Graphics g) {
      switch(screenState) {
      case -8:
         g.setColor(0, 0, 0);
         g.fillRect(0, 0, screenWidth, screenHeight);
         this.font.drawCentered(texts[37], centerX, GameConfig.lineSpacing, g);
         break;
      case -6:
         GameLoader.paint(g);
         if (GameLoader.leftSoftKey) {
            // GameLoader's soft key bar gets frames of the menu icon strip for each soft key it
            // reports.
            g.setClip(8, screenHeight - GameLoader.barHeight + 4, this.menuIconHeight, this.menuIconHeight);
            g.drawImage(this.menuIconImage, 8, screenHeight - GameLoader.barHeight + 4, 20);
         }

         if (GameLoader.rightSoftKey) {
            g.setClip(screenWidth - 8 - this.menuIconHeight, screenHeight - GameLoader.barHeight + 4, this.menuIconHeight, this.menuIconHeight);
            g.drawImage(this.menuIconImage, screenWidth - 8 - 2 * this.menuIconHeight, screenHeight - GameLoader.barHeight + 4, 20);
         }
         break;
      case -5:
         this.drawLoading(g);
         break;
      case -3:
         this.drawSplash(g);
         break;
      case -2:
         this.drawMenu(g);
         break;
      case -1:
         this.drawGame(g);
         break;
      default:
         break;
      }

   }

   /**
    * Spreads the falling particles of the result screen over a band starting at screenWidth/4,
    * each with speed 1 plus nextRandom(3).
    */
   private void initParticles() {
      for(int i = 0; i < GameConfig.particleCount; ++i) {
         GameConfig.particleX[i] = screenWidth / 4 + nextRandom(centerX);
         GameConfig.particleY[i] = 3 * GameConfig.lineSpacing + nextRandom(centerY);
         GameConfig.particleSpeed[i] = 1 + nextRandom(3);
      }

   }

   private void updateParticles() {
      for(int i = 0; i < GameConfig.particleCount; ++i) {
         GameConfig.particleY[i] += GameConfig.particleSpeed[i];
         // A particle that falls past 3*lineSpacing + centerY restarts at the top of the band.
         if (GameConfig.particleY[i] > 3 * GameConfig.lineSpacing + centerY) {
            GameConfig.particleX[i] = screenWidth / 4 + nextRandom(centerX);
            GameConfig.particleY[i] = 3 * GameConfig.lineSpacing;
            GameConfig.particleSpeed[i] = 1 + nextRandom(3);
         }
      }

   }

   /**
    * Resets selections and recounts the visible entries of every menu, then aligns the sound,
    * language and mode defaults with stored settings; difficulty becomes the highest unlocked
    * mode, one whose score is above -1.
    */
   private void resetMenus() {
      for(int menu = 0; menu < this.menuItems.length; ++menu) {
         this.menuSelection[menu] = 0;
         this.menuItemCounts[menu] = 0;

         for(int item = 0; item < this.menuItems[menu].length; ++item) {
            if (this.menuItems[menu][item] > -1) {
               ++this.menuItemCounts[menu];
            }
         }
      }

      // soundSetting 0 selects sound entry 1, and 1 selects entry 0.
      if (soundSetting == 0) {
         this.menuSelection[15] = 1;
      }

      if (soundSetting == 1) {
         this.menuSelection[15] = 0;
      }

      if (selectedLanguage > -1 && selectedLanguage < languageCount) {
         this.menuSelection[3] = (byte)selectedLanguage;
      }

      difficulty = 0;
      if (scores[1] > -1) {
         difficulty = 1;
      }

      if (scores[2] > -1) {
         difficulty = 2;
      }

      this.helpScroll = 0;
   }

   /**
    * Sets the bit of a card tile (70..79 gives bit 0..9) in unlockBits, then rebuilds the card
    * menu so that bit n shows text 95+n at position n; e.g. unlockBits 5 shows positions 0 and 2.
    */
   private void collectCard(int tile) {
      if (tileKind(tile) == 2) {
         tile -= 70;
         int bit = 1 << tile;
         // unlockBits / bit % 2 tests the bit, and the guard keeps a second pickup of the same
         // card from adding it twice.
         if (unlockBits / bit % 2 != 1) {
            unlockBits += bit;
         }
      }

      int bit = 1;

      for(int card = 0; card < this.menuItems[6].length; ++card) {
         this.menuItems[6][card] = unlockBits / bit % 2 == 1 ? (byte)(95 + card) : -1;
         bit *= 2;
      }

   }

   /**
    * Re-derives the entries that depend on progress, recounts the current menu, and moves
    * menuScroll so the selection stays within the visible rows.
    */
   private void refreshMenu() {
      this.menuItems[0][0] = (byte)(scores[0] > 0 ? 5 : -1);

      // World n shows when n ≤ scores[0]/10; e.g. 23 shows worlds 0, 1 and 2.
      for(int world = 1; world < this.menuItems[2].length; ++world) {
         this.menuItems[2][world] = (byte)(world <= scores[0] / 10 ? 57 + world : -1);
      }

      // Levels of the selected world show up to scores[0] - world*10; e.g. 23 in world 2 shows
      // levels 0..3, and level 0 always stays.
      int unlockedLevels = scores[0] - this.menuSelection[2] * 10;

      for(int level = 1; level < this.menuItems[9].length; ++level) {
         this.menuItems[9][level] = (byte)(level <= unlockedLevels ? 0 : -1);
      }

      this.menuItemCounts[stage] = 0;

      for(int item = 0; item < this.menuItems[stage].length; ++item) {
         if (this.menuItems[stage][item] > -1) {
            ++this.menuItemCounts[stage];
         }
      }

      if (this.menuScroll[stage] > this.menuSelection[stage]) {
         this.menuScroll[stage] = this.menuSelection[stage];
      }

      // If menuRows were 5, a selection of 7 would set the scroll to 3 and show entries 3..7.
      if (this.menuSelection[stage] > this.menuScroll[stage] + GameConfig.menuRows - 1) {
         this.menuScroll[stage] = (byte)(this.menuSelection[stage] - GameConfig.menuRows + 1);
      }

   }

   /**
    * Per-frame menu logic: moves the selection with the keys a menu uses, runs per-stage updates,
    * maps the selection to an array position, then acts on confirm (key slots 4 or 5) or back (6
    * or 13).
    */
   private void updateMenu() {
      this.refreshMenu();
      // Vertical lists use key slots 0 and 1; the map, mode, help and card screens use 2 and 3.
      if (stage == 0 || stage == 1 || stage == 4 || stage == 3 || stage == 15 || stage == 16 || stage == 8 || stage == 14 || stage == 11 || stage == 19) {
         if (keyStates[1] > keyThreshold) {
            ++this.menuSelection[stage];
         }

         if (keyStates[0] > keyThreshold) {
            --this.menuSelection[stage];
         }
      }

      if (stage == 7) {
         if (keyStates[3] > keyThreshold) {
            ++this.menuSelection[stage];
         }

         if (keyStates[2] > keyThreshold) {
            --this.menuSelection[stage];
         }
      }

      if (stage == 2) {
         if (keyStates[3] > keyThreshold) {
            ++this.menuSelection[stage];
         }

         if (keyStates[2] > keyThreshold) {
            --this.menuSelection[stage];
         }
      }

      if (stage == 5) {
         if (keyStates[3] > keyThreshold) {
            ++this.menuSelection[stage];
         }

         if (keyStates[2] > keyThreshold) {
            --this.menuSelection[stage];
         }

         if (keyStates[3] > keyThreshold || keyStates[2] > keyThreshold) {
            this.helpScroll = 0;
         }

         if (keyStates[0] > keyThreshold && this.helpScroll > 0) {
            --this.helpScroll;
         }

         // Scrolling down stops once the last page of GameConfig.helpLines lines is shown.
         if (keyStates[1] > keyThreshold && this.helpScroll + GameConfig.helpLines < this.helpLineCount) {
            ++this.helpScroll;
         }
      }

      if (stage == 6 && this.menuItemCounts[6] > 0) {
         if (keyStates[3] > keyThreshold) {
            ++this.menuSelection[6];
         }

         if (keyStates[2] > keyThreshold) {
            --this.menuSelection[6];
         }
      }

      // Everything in this branch runs only when no back key is active; the final else handles
      // back.
      if (keyStates[6] <= keyThreshold && keyStates[13] <= keyThreshold) {
         if (stage == 9) {
            if (keyStates[3] > keyThreshold) {
               ++this.menuSelection[9];
            }

            if (keyStates[2] > keyThreshold) {
               --this.menuSelection[9];
            }

            if (this.menuSelection[9] < 0) {
               // Level selection wraps at both ends of the unlocked levels.
               this.menuSelection[9] = (byte)(this.menuItemCounts[9] - 1);
            }

            if (this.menuSelection[9] > this.menuItemCounts[9] - 1) {
               this.menuSelection[9] = 0;
            }

            // The level cursor eases towards the selected level's map position by a quarter of the
            // gap per frame, at least 1 pixel.
            int position = this.menuSelection[9] * 2;
            this.cursorTargetX = GameConfig.levelPositions[this.menuSelection[2]][position];
            this.cursorTargetY = GameConfig.levelPositions[this.menuSelection[2]][position + 1];
            int stepX = (this.cursorTargetX - this.cursorX) / 4;
            if (stepX == 0 && this.cursorTargetX > this.cursorX) {
               stepX = 1;
            }

            if (stepX == 0 && this.cursorTargetX < this.cursorX) {
               stepX = -1;
            }

            this.cursorX += stepX;
            int stepY = (this.cursorTargetY - this.cursorY) / 4;
            if (stepY == 0 && this.cursorTargetY > this.cursorY) {
               stepY = 1;
            }

            if (stepY == 0 && this.cursorTargetY < this.cursorY) {
               stepY = -1;
            }

            this.cursorY += stepY;
         }

         // Stage 17 is a timed screen: it returns to the main menu after stageFrames frames.
         if (stage == 17) {
            ++this.soundMenuVisits;
            if (this.soundMenuVisits >= stageFrames) {
               stage = 0;
            }
         }

         // a secret key sequence on the main menu unlocks everything
         if (stage == 0 && keyStates[10] > keyThreshold) {
            // The step advances only if the key expected at this step is also active, and resets
            // otherwise.
            cheatStep = (byte)(keyStates[cheatKeys[cheatStep]] > keyThreshold ? cheatStep + 1 : 0);
            if (cheatStep == cheatKeys.length) {
               cheatStep = 0;

               for(int mode = 0; mode < scores.length; ++mode) {
                  scores[mode] = 49;
               }

               unlockBits = 1023;
               this.collectCard(0);
               sound.play(0);
               hasProgress = false;
            }
         }

         if (stage == 4) {
            this.inPauseMenu = true;
         }

         if (stage == 10) {
            this.updateParticles();
         }

         // Selections wrap at both ends.
         if (this.menuSelection[stage] >= this.menuItemCounts[stage]) {
            this.menuSelection[stage] = 0;
         }

         if (this.menuSelection[stage] < 0) {
            this.menuSelection[stage] = (byte)(this.menuItemCounts[stage] - 1);
         }

         // Converts the selection among visible entries into an array position. E.g. row 0 as
         // {-1,6,-1,-1,-1,12,...} with selection 1 stops after position 5, so index is 5 (text
         // 12).
         int counted = -1;
         int position;
         for(position = 0; position < this.menuItems[stage].length && counted != this.menuSelection[stage]; ++position) {
            if (this.menuItems[stage][position] != -1) {
               ++counted;
            }
         }

         int index = position - 1;
         this.menuCursor = (byte)index;
         // Each card change loads that card's image with step 10 + position.
         if (stage == 6 && this.menuItemCounts[6] > 0 && (keyStates[3] > keyThreshold || keyStates[2] > keyThreshold)) {
            this.loadImages((byte)-3, 10 + this.menuCursor);
         }

         if (keyStates[5] > keyThreshold || keyStates[4] > keyThreshold) {
            switch(stage) {
            case 0:
               switch(this.menuItems[0][index]) {
               // Entry text 5 opens the level map at the progress of the current mode: world
               // scores/10 and level scores%10.
               case 5:
                  SoundPlayer.stop();
                  this.menuSelection[2] = (byte)(scores[difficulty] / 10);
                  this.menuSelection[9] = (byte)(scores[difficulty] % 10);
                  this.menuSelection[7] = difficulty;
                  this.loadImages((byte)-7, 0);
                  stage = 9;
                  sound.play(1);
                  return;
               case 6:
                  // Stage 18 when mode 0 has no progress, otherwise the two-entry stage 19 first.
                  stage = scores[0] < 1 ? 18 : 19;
                  return;
               case 7:
                  SoundPlayer.stop();
                  // Link entries open GameLoader on link 0, 1 or 2.
                  GameLoader.open(0);
                  setScreen(-6, 1);
                  return;
               case 8:
                  SoundPlayer.stop();
                  GameLoader.open(1);
                  setScreen(-6, 1);
                  return;
               case 9:
                  SoundPlayer.stop();
                  GameLoader.open(2);
                  setScreen(-6, 1);
                  return;
               case 10:
                  stage = 1;
                  return;
               case 11:
                  this.menuSelection[5] = 0;
                  this.menuCursor = 0;
                  this.helpScroll = 0;
                  stage = 5;
                  return;
               case 12:
                  // The card viewer starts on the first collected card; with none, no image is
                  // loaded and drawMenu shows text 94 instead.
                  stage = 6;
                  int firstCard;
                  for(firstCard = 0; firstCard < this.menuItems[6].length && this.menuItems[6][firstCard] == -1; ++firstCard) {
                  }

                  this.menuSelection[6] = 0;
                  this.menuCursor = (byte)firstCard;
                  if (firstCard < this.menuItems[6].length) {
                     this.loadImages((byte)-3, 10 + firstCard);
                  }
                  return;
               case 13:
                  stage = 8;
                  return;
               case 16:
                  stage = 15;
                  return;
               default:
                  return;
               }
            case 1:
               switch(this.menuItems[1][index]) {
               case 15:
                  stage = 3;
                  return;
               case 16:
                  stage = 15;
                  return;
               default:
                  return;
               }
            case 2:
               // Choosing a world preselects the level reached in the current mode, clamped to
               // 0..9.
               this.menuSelection[9] = (byte)(scores[difficulty] - this.menuSelection[2] * 10);
               if (this.menuSelection[9] < 0) {
                  this.menuSelection[9] = 0;
               }

               if (this.menuSelection[9] > 9) {
                  this.menuSelection[9] = 9;
               }

               int levelPosition = this.menuSelection[9] * 2;
               this.cursorTargetX = GameConfig.levelPositions[this.menuSelection[2]][levelPosition];
               this.cursorTargetY = GameConfig.levelPositions[this.menuSelection[2]][levelPosition + 1];
               this.cursorX = GameConfig.levelPositions[this.menuSelection[2]][levelPosition];
               this.cursorY = GameConfig.levelPositions[this.menuSelection[2]][levelPosition + 1];
               this.loadImages((byte)-7, 0);
               stage = 9;
               return;
            case 3:
               // The first language choice goes on to the sound menu; later ones return to the
               // main menu, or to the pause menu during play.
               stage = selectedLanguage < 0 ? 15 : 0;
               selectedLanguage = this.menuSelection[3];
               this.loadLanguage(selectedLanguage);
               if (this.inPauseMenu) {
                  stage = 4;
               }
               return;
            case 4:
               switch(this.menuItems[4][index]) {
               case 16:
                  stage = 15;
                  return;
               case 87:
                  // Back to play, with music only while the level is still running.
                  this.inPauseMenu = false;
                  setScreen(-1, 0);
                  if (this.gameResult == 0) {
                     if (difficulty == 1) {
                        sound.play(9);
                        return;
                     }

                     sound.play(2 + this.worldIndex);
                  }
                  return;
               case 88:
                  this.menuSelection[5] = 0;
                  this.menuCursor = 0;
                  this.helpScroll = 0;
                  setScreen(-2, 5);
                  return;
               case 89:
                  stage = 16;
                  return;
               case 90:
                  setScreen(-2, 14);
                  return;
               case 91:
                  setScreen(-2, 1);
                  return;
               case 92:
                  stage = 8;
                  return;
               default:
                  return;
               }
            case 7:
               // The chosen mode starts only if its progress reaches this level.
               int level = this.menuSelection[9] + this.menuSelection[2] * 10;
               if (scores[this.menuSelection[7]] >= level) {
                  difficulty = this.menuSelection[7];
                  setScreen(-5, 0);
               }
               return;
            case 8:
               switch(this.menuSelection[8]) {
               case 0:
                  this.exitGame();
                  return;
               case 1:
                  if (this.inPauseMenu) {
                     stage = 4;
                     return;
                  }

                  setScreen(-2, 0);
                  return;
               default:
                  return;
               }
            case 9:
               stage = 7;
               return;
            case 10:
               this.inPauseMenu = false;
               // After the tenth level the world ends: stage 13 for worlds 0..3, stage 12 after
               // the last world.
               ++this.levelIndex;
               if (this.levelIndex == 10 && this.worldIndex < 4) {
                  setScreen(-2, 13);
                  return;
               }

               if (this.levelIndex == 10 && this.worldIndex == 4) {
                  setScreen(-2, 12);
                  return;
               }

               // menuSelection[9] follows levelIndex because updateLoading reads the level from
               // it.
               this.menuSelection[9] = this.levelIndex;
               setScreen(-5, 0);
               return;
            case 11:
               this.inPauseMenu = false;
               switch(this.menuSelection[11]) {
               case 0:
                  setScreen(-5, 0);
                  return;
               case 1:
                  this.loadImages((byte)-3, 0);
                  sound.play(0);
                  setScreen(-2, 0);
                  return;
               default:
                  return;
               }
            case 12:
               // Completing the last world restarts at world 0 level 0 in the next mode.
               this.menuSelection[9] = 0;
               this.menuSelection[2] = 0;
               // Mode 1 is checked first, so mode 0 moves only to 1 and not on to 2 in the same
               // press.
               if (difficulty == 1) {
                  difficulty = 2;
               }

               if (difficulty == 0) {
                  difficulty = 1;
               }

               this.loadImages((byte)-3, 0);
               setScreen(-2, 0);
               sound.play(0);
               return;
            case 13:
               this.menuSelection[9] = 0;
               // Next world, capped at 4.
               if (this.menuSelection[2] < 4) {
                  ++this.menuSelection[2];
               }

               this.loadImages((byte)-6, 0);
               setScreen(-2, 2);
               sound.play(1);
               return;
            case 14:
               switch(this.menuSelection[14]) {
               case 0:
                  setScreen(-5, 0);
                  return;
               case 1:
                  setScreen(-2, 4);
                  return;
               default:
                  return;
               }
            case 15:
               // The first confirmation shows the timed stage 17 first; later ones return to the
               // main or pause menu.
               ++this.soundMenuVisits;
               if (this.menuSelection[15] == 0) {
                  sound.enabled = 1;
                  if (!this.inPauseMenu) {
                     sound.play(0);
                  }
               } else {
                  sound.enabled = 0;
                  SoundPlayer.stop();
               }

               if (this.soundMenuVisits < 2) {
                  stage = 17;
                  return;
               }

               if (!this.inPauseMenu) {
                  stage = 0;
                  return;
               }

               stage = 4;
               return;
            case 16:
               switch(this.menuSelection[16]) {
               case 0:
                  this.inPauseMenu = false;
                  this.loadImages((byte)-3, 0);
                  setScreen(-2, 0);
                  sound.play(0);
                  return;
               case 1:
                  // Entry 1 returns to stage 10 after a completed win, otherwise to the pause
                  // menu.
                  if (this.gameResult == 1 && this.endTimer == 0) {
                     setScreen(-2, 10);
                  } else {
                     setScreen(-2, 4);
                  }
                  return;
               default:
                  return;
               }
            case 17:
               stage = 0;
               return;
            case 18:
               // The first confirm moves to the second text entry; the second starts world 0 level
               // 0 on the world map.
               if (this.menuSelection[18] == 0) {
                  this.menuSelection[18] = 1;
                  return;
               }

               SoundPlayer.stop();
               this.menuSelection[2] = 0;
               this.menuSelection[9] = 0;
               this.menuSelection[18] = 0;
               this.loadImages((byte)-6, 0);
               stage = 2;
               sound.play(1);
               return;
            case 19:
               // Entry 0 wipes progress: mode 0 back to 0, modes 1 and 2 locked again (-1), and no
               // cards.
               if (this.menuSelection[19] == 0) {
                  scores[0] = 0;
                  scores[1] = -1;
                  scores[2] = -1;
                  unlockBits = 0;
                  this.collectCard(0);
                  stage = 18;
                  return;
               }

               stage = 0;
               return;
            default:
               return;
            }
         }
      } else {
         switch(stage) {
         case 1:
         case 5:
            if (this.inPauseMenu) {
               stage = 4;
            } else if (this.helpFromGame) {
               setScreen(-1, 0);
               if (this.gameResult == 0) {
                  if (difficulty == 1) {
                     sound.play(9);
                  } else {
                     sound.play(2 + this.worldIndex);
                  }
               }
            } else {
               stage = 0;
            }

            this.helpFromGame = false;
            return;
         // Falls through to case 6 after restarting the title music and images.
         case 2:
            SoundPlayer.stop();
            sound.play(0);
            this.loadImages((byte)-3, 0);
         case 6:
            stage = 0;
            break;
         case 7:
            stage = 9;
            break;
         case 9:
            this.loadImages((byte)-6, 0);
            stage = 2;
            break;
         case 10:
            stage = 16;
            break;
         default:
            return;
         }
      }
   }

   /**
    * Runs after each paint; when the gap exceeds frameTimeout (3000 ms) it pauses and resumes at
    * once, so the game lands in the state pauseGame chooses.
    */
   private void checkSuspend() {
      long now = System.currentTimeMillis();
      // a long gap between paints means the application was suspended
      if (now - this.lastFrameTime > this.frameTimeout) {
         this.pauseGame();
         this.resumeGame();
      }

      this.lastFrameTime = now;
   }

   /**
    * Freezes the game in state -7 and remembers the previous state: play is redirected to the
    * pause menu, and plain menus to the -8 screen. Returns 1 if it paused, 0 if the game was
    * already paused.
    */
   private byte pauseGame() {
      if (screenState != -7 && screenState != -8) {
         prevScreenState = screenState;
         screenState = -7;
         refresh();
         SoundPlayer.pause();
         // A game in progress resumes into the pause menu rather than straight into play.
         if (prevScreenState == -1) {
            prevScreenState = -2;
            stage = 4;
            this.inPauseMenu = true;
         }

         if (prevScreenState == -2 && !this.inPauseMenu && !this.helpFromGame) {
            screenState = -8;
         }

         return 1;
      } else {
         return 0;
      }
   }

   /**
    * Restores the state saved by pauseGame, with -1000000 meaning none was saved, and does nothing
    * on the -8 screen, which updateFrame leaves only on key slot 4. Menu music restarts outside
    * pause and help once the sound menu is passed: sound 1 on the map screens, none on stages 12
    * and 13, sound 0 elsewhere.
    */
   private void resumeGame() {
      if (screenState == -8) {
         return;
      }

      refresh();
      if (prevScreenState != -1000000) {
         screenState = prevScreenState;
      }

      prevScreenState = -1000000;
      if (screenState == -2 && !this.inPauseMenu && !this.helpFromGame && this.soundMenuVisits > 1) {
         if (stage != 2 && stage != 9 && stage != 7) {
            if (stage == 12 || stage == 13) {
               return;
            }

            sound.play(0);
         } else {
            sound.play(1);
         }
      }
   }

   /**
    * Saves progress and hands over to GameLoader's exit screen, stage 2 of screen -6, where
    * processStartInput ends the application.
    */
   private void exitGame() {
      setScreen(-4, 0);
      SoundPlayer.stop();
      saveProgress();
      GameLoader.showExit();
      setScreen(-6, 2);
   }

   /**
    * Title screen: the car image flickers every two frames and text 0 blinks on the main menu.
    */
   private void drawTitle(Graphics g) {
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, screenWidth, 4);
      g.drawImage(this.titleImage, 0, 4, 20);
      if (stage == 0 && frameCount % 4 > 1) {
         g.drawImage(this.titleCarImage, 0, screenHeight, 36);
      }

      if (stage != 0 || frameCount % 8 < 5) {
         this.font.drawCentered(texts[0], centerX, GameConfig.titleTextY, g);
      }

   }

   /**
    * Tab holding the world or level title above the map screens, with coloured lines on either
    * side of the tab.
    */
   private void drawMapHeader(Graphics g) {
      int tabY = GameConfig.mapTop - this.menuTab.getHeight();
      int textY = tabY + this.menuTab.getHeight() / 2 - this.font.lineHeight / 2;
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(100, 135, 137);
      g.fillRect(0, tabY, GameConfig.tabX, 2);
      g.setColor(255, 255, 255);
      g.fillRect(0, GameConfig.mapTop - 4, GameConfig.tabX, 2);
      g.fillRect(GameConfig.tabX + this.menuTab.getWidth(), GameConfig.mapTop - 7, screenWidth, 2);
      g.setColor(78, 84, 111);
      g.fillRect(0, GameConfig.mapTop - 2, GameConfig.tabX, 2);
      g.fillRect(GameConfig.tabX + this.menuTab.getWidth(), GameConfig.mapTop - 5, screenWidth, 2);
      g.drawImage(this.menuTab, GameConfig.tabX, tabY, 20);
      if (stage == 9 || stage == 7) {
         this.font.draw(texts[57 + this.menuSelection[2]], this.arrowSize, textY, g);
      }

      if (stage == 2) {
         this.font.draw(texts[56] + " " + (this.menuSelection[2] + 1), this.arrowSize, textY, g);
      }
   }

   /**
    * Level map: markers at the midpoints between consecutive level positions, level icons
    * (unlocked from the second icon frame, locked from the first), the cursor, and bouncing arrows
    * once the cursor is within 4 pixels of its target.
    */
   private void drawLevelMap(Graphics g) {
      int stripY = centerY - GameConfig.stripHeight / 2;
      int mapX = centerX - this.mapBigImage.getWidth() / 2;
      int mapY = centerY - this.mapBigImage.getHeight() / 2;
      byte world = this.menuSelection[2];
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.setColor(108, 120, 180);
      g.fillRect(0, stripY, screenWidth, GameConfig.stripHeight);
      g.setColor(255, 255, 255);
      g.drawLine(0, stripY - 1, screenWidth, stripY - 1);
      g.drawLine(0, stripY + GameConfig.stripHeight + 1, screenWidth, stripY + GameConfig.stripHeight + 1);
      g.drawImage(this.mapBigImage, centerX, centerY, 3);

      for(int level = 0; level < this.menuItems[9].length - 1; ++level) {
         int midX = (GameConfig.levelPositions[world][level * 2] + GameConfig.levelPositions[world][level * 2 + 2]) / 2;
         int midY = (GameConfig.levelPositions[world][level * 2 + 1] + GameConfig.levelPositions[world][level * 2 + 3]) / 2;
         g.setClip(mapX + midX, mapY + midY, this.levelIconSize, this.levelIconSize);
         g.drawImage(this.levelIconImage, mapX + midX - 2 * this.levelIconSize, mapY + midY, 20);
      }

      for(int level = 0; level < this.menuItems[9].length; ++level) {
         g.setClip(mapX + GameConfig.levelPositions[world][level * 2], mapY + GameConfig.levelPositions[world][level * 2 + 1], this.levelIconSize, this.levelIconSize);
         if (level < this.menuItemCounts[9]) {
            g.drawImage(this.levelIconImage, mapX + GameConfig.levelPositions[world][level * 2] - this.levelIconSize, mapY + GameConfig.levelPositions[world][level * 2 + 1], 20);
         } else {
            g.drawImage(this.levelIconImage, mapX + GameConfig.levelPositions[world][level * 2], mapY + GameConfig.levelPositions[world][level * 2 + 1], 20);
         }
      }

      int iconX = mapX + (this.cursorX + this.levelIconSize / 2);
      int iconY = mapY + (this.cursorY + this.levelIconSize / 2);
      int halfIcon = this.iconImage.getWidth() / 2;
      g.setClip(0, 0, screenWidth, screenHeight);
      g.drawImage(this.iconImage, iconX, iconY, 3);
      int bob = frameCount / 2 % 2;
      if (Math.abs(this.cursorX - this.cursorTargetX) < 4 && Math.abs(this.cursorY - this.cursorTargetY) < 4 && stage == 9) {
         g.setClip(bob + iconX - halfIcon - this.arrowSize, 0, this.arrowSize, screenHeight);
         g.drawImage(this.menuArrows, bob + iconX - halfIcon - this.arrowSize * 2, iconY, 6);
         g.setClip(bob + iconX + halfIcon, 0, this.arrowSize, screenHeight);
         g.drawImage(this.menuArrows, bob + iconX + halfIcon, iconY, 6);
      }

      this.font.drawWrapped(texts[57 + this.menuSelection[2]] + " " + (this.menuSelection[9] + 1), centerX, stripY + GameConfig.stripHeight + 5, screenWidth, GameConfig.lineSpacing, 0, false, 17, g);
   }

   /**
    * World map: the selected district image with bouncing arrows clamped to the screen, and lock
    * images on districts above scores[0]/10.
    */
   private void drawWorldMap(Graphics g) {
      int position = this.menuSelection[2] * 2;
      int width = this.mapImages[position / 2].getWidth();
      int height = this.mapImages[position / 2].getHeight();
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.drawImage(this.mapBackgroundImage, 0, GameConfig.mapTop, 20);
      g.setColor(255, 255, 255);
      g.drawLine(0, 1 + GameConfig.mapTop + this.mapBackgroundImage.getHeight(), screenWidth, 1 + GameConfig.mapTop + this.mapBackgroundImage.getHeight());
      g.drawImage(this.mapImages[position / 2], GameConfig.districtPositions[position], GameConfig.districtPositions[position + 1] + GameConfig.mapTop, 20);
      int bob = frameCount / 2 % 2;
      int leftX = GameConfig.districtPositions[position] - this.arrowSize;
      if (leftX < 0) {
         leftX = 0;
      }

      g.setClip(leftX + bob, 0, this.arrowSize, screenHeight);
      g.drawImage(this.menuArrows, leftX + bob - this.arrowSize, GameConfig.districtPositions[position + 1] + GameConfig.mapTop + height / 2, 6);
      int rightX = GameConfig.districtPositions[position] + width;
      if (rightX > screenWidth - this.arrowSize) {
         rightX = screenWidth - this.arrowSize;
      }

      g.setClip(rightX + bob, 0, this.arrowSize, screenHeight);
      g.drawImage(this.menuArrows, rightX + bob, GameConfig.districtPositions[position + 1] + GameConfig.mapTop + height / 2, 6);
      g.setClip(0, 0, screenWidth, screenHeight);

      for(int district = 4; district > scores[0] / 10; --district) {
         int districtWidth = this.mapImages[district].getWidth();
         int districtHeight = this.mapImages[district].getHeight();
         g.drawImage(this.lockImage, GameConfig.districtPositions[district * 2] + districtWidth / 2, GameConfig.districtPositions[district * 2 + 1] + GameConfig.mapTop + districtHeight / 2, 3);
      }

   }

   /**
    * Black box with a double white border at GameConfig.boxTop.
    */
   private void drawTextBox(Graphics g) {
      int boxX = (screenWidth - GameConfig.boxWidth) / 2;
      g.setClip(boxX, GameConfig.boxTop, GameConfig.boxWidth, GameConfig.boxHeight);
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0);
      g.fillRect(boxX - 1, GameConfig.boxTop - 1, GameConfig.boxWidth + 2, GameConfig.boxHeight + 2);
      g.setColor(255, 255, 255);
      g.drawRect(boxX - 1, GameConfig.boxTop - 1, GameConfig.boxWidth + 2, GameConfig.boxHeight);
      g.drawRect(boxX - 2, GameConfig.boxTop - 2, GameConfig.boxWidth + 4, GameConfig.boxHeight);
   }

   /**
    * Help page: the topic title from menu 5 at menuCursor, body text topic+1 scrolled by
    * helpScroll, and arrows where more lines exist above or below.
    */
   private void drawHelp(Graphics g) {
      int titleY = GameConfig.boxTop + GameConfig.lineSpacing / 2;
      int textY = GameConfig.boxTop + 3 * GameConfig.lineSpacing;
      byte topic = this.menuItems[5][this.menuCursor];
      this.font.drawCentered(texts[topic], centerX, titleY, g);
      g.setClip((screenWidth - GameConfig.boxWidth) / 2, 0, this.arrowSize, screenHeight);
      g.drawImage(this.menuArrows, (screenWidth - GameConfig.boxWidth) / 2 - this.arrowSize, titleY, 20);
      g.setClip(screenWidth - (screenWidth - GameConfig.boxWidth) / 2 - this.arrowSize, 0, this.arrowSize, screenHeight);
      g.drawImage(this.menuArrows, screenWidth - (screenWidth - GameConfig.boxWidth) / 2 - this.arrowSize, titleY, 20);
      this.font.drawWrapped(texts[topic + 1], centerX, textY, GameConfig.boxWidth, GameConfig.helpLines - 1, this.helpScroll, false, 17, g);
      // measuring pass off screen to learn the line count
      this.font.drawWrapped(texts[topic + 1], 0, -100, GameConfig.boxWidth, 0, -1, true, 17, g);
      // helpLineCount comes from the measuring pass, so updateMenu's scroll limit uses the value
      // from the latest paint.
      this.helpLineCount = this.font.lineCount;
      int bob = frameCount / 2 % 2;
      if (this.helpScroll > 0) {
         g.setClip(centerX + GameConfig.scrollArrowX, 0, this.menuArrows.getHeight(), screenHeight);
         g.drawImage(this.menuArrows, centerX - 3 * this.menuArrows.getHeight() + GameConfig.scrollArrowX, textY - bob - this.font.lineHeight, 20);
      }

      if (this.helpScroll < this.helpLineCount - GameConfig.helpLines) {
         g.setClip(centerX + GameConfig.scrollArrowX, 0, this.menuArrows.getHeight(), screenHeight);
         g.drawImage(this.menuArrows, centerX - 2 * this.menuArrows.getHeight() + GameConfig.scrollArrowX, textY + bob + GameConfig.helpLines * this.font.lineHeight, 20);
      }

   }

   /**
    * Card viewer: the card image and its text, with arrows only when at least two cards exist.
    */
   private void drawCards(Graphics g) {
      int bob = frameCount / 2 % 2;
      int halfWidth = this.cardImage.getWidth() / 2;
      int cardY = GameConfig.boxTop + GameConfig.lineSpacing / 2;
      int textY = cardY + this.cardImage.getHeight() + 2;
      g.drawImage(this.cardImage, centerX, cardY, 17);
      this.font.drawWrapped(texts[this.menuItems[6][this.menuCursor]], centerX, textY, GameConfig.boxWidth, GameConfig.menuRows - 1, 0, false, 17, g);
      if (this.menuItemCounts[6] < 2) {
         return;
      }

      g.setClip(centerX - halfWidth - 2 - this.arrowSize + bob, 0, this.arrowSize, screenHeight);
      g.drawImage(this.menuArrows, centerX - halfWidth - 2 - 2 * this.arrowSize + bob, (cardY + textY) / 2, 6);
      g.setClip(centerX + halfWidth + 2 + bob, 0, this.arrowSize, screenHeight);
      g.drawImage(this.menuArrows, centerX + halfWidth + 2 + bob, (cardY + textY) / 2, 6);
   }

   /**
    * Title text for stages 8, 14, 15, 16 and 19, on one line if it fits the screen width, else
    * wrapped over two lines above the menu.
    */
   private void drawMenuTitle(Graphics g) {
      int textId;
      switch(stage) {
      case 8:
         textId = 110;
         break;
      case 14:
         textId = 85;
         break;
      case 15:
         textId = 2;
         break;
      case 16:
         textId = 106;
         break;
      case 19:
         textId = 81;
         break;
      default:
         textId = 0;
      }

      if (textId == 0) {
         return;
      }

      int width = this.font.stringWidth(texts[textId]);
      if (width < screenWidth) {
         this.font.draw(texts[textId], 0, GameConfig.menuTop - GameConfig.lineSpacing, g);
         return;
      }

      this.font.drawWrapped(texts[textId], 0, GameConfig.menuTop - 2 * GameConfig.lineSpacing, screenWidth - 4, 2, 0, false, 20, g);
   }

   /**
    * The text bounces on a triangle wave, frameCount % centerY folded at the half; if centerY were
    * 100, offsets run 0..50..0 and move the text down by up to 100 pixels.
    */
   private void drawBouncingText(Graphics g) {
      int offset = frameCount % centerY;
      byte textId = this.menuItems[18][this.menuSelection[18]];
      if (offset > centerY / 2) {
         offset = centerY - offset;
      }

      this.font.drawWrapped(texts[textId], centerX, GameConfig.lineSpacing + offset * 2, screenWidth - 4, 10, 0, false, 17, g);
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0, 0, 0);
      // A black bar hides text under the soft key icons.
      g.fillRect(0, screenHeight - this.menuIconHeight, screenWidth, this.menuIconHeight);
   }

   /**
    * Draws the menu stage, then the soft keys; idleFrames counts frames on stage 0 and resets on
    * any other stage.
    */
   private void drawMenu(Graphics g) {
      switch(stage) {
      case 0:
         this.drawTitle(g);
         this.drawMenuItems(g);
         break;
      case 1:
         if (!this.inPauseMenu) {
            this.drawTitle(g);
         } else {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, screenWidth, screenHeight);
         }

         this.drawMenuItems(g);
         break;
      case 2:
         this.drawWorldMap(g);
         this.drawMapHeader(g);
         break;
      case 3:
      case 15:
         g.setColor(0, 0, 0);
         g.fillRect(0, 0, screenWidth, screenHeight);
         this.drawMenuTitle(g);
         this.drawMenuItems(g);
         break;
      case 4:
      case 14:
      case 16:
      case 19:
         g.setColor(0, 0, 0);
         g.fillRect(0, 0, screenWidth, screenHeight);
         this.drawMenuTitle(g);
         this.drawMenuItems(g);
         break;
      case 5:
         if (!this.inPauseMenu && !this.helpFromGame) {
            this.drawTitle(g);
            this.drawTextBox(g);
         } else {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, screenWidth, screenHeight);
         }

         this.drawHelp(g);
         break;
      case 6:
         this.drawTitle(g);
         this.drawTextBox(g);
         if (this.menuItemCounts[6] == 0) {
            this.font.drawWrapped(texts[94], centerX, GameConfig.menuTop, GameConfig.boxWidth, GameConfig.menuRows - 1, 0, false, 17, g);
         } else {
            this.drawCards(g);
         }
         break;
      case 7:
         this.drawLevelMap(g);
         this.drawMapHeader(g);
         this.drawModeSelect(g);
         break;
      case 8:
         if (!this.inPauseMenu) {
            this.drawTitle(g);
         } else {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, screenWidth, screenHeight);
         }

         this.drawMenuTitle(g);
         this.drawMenuItems(g);
         break;
      case 9:
         this.drawLevelMap(g);
         this.drawMapHeader(g);
         break;
      case 10:
      case 11:
      case 12:
      case 13:
         g.setColor(0, 0, 0);
         g.fillRect(0, 0, screenWidth, screenHeight);
         this.drawResult(g);
         break;
      case 17:
         this.drawTitle(g);
         break;
      case 18:
         g.setColor(0, 0, 0);
         g.fillRect(0, 0, screenWidth, screenHeight);
         this.drawBouncingText(g);
         break;
      default:
         break;
      }

      this.drawSoftKeys(g);
      this.idleFrames = (byte)(stage == 0 ? this.idleFrames + 1 : 0);
   }

   /**
    * Three mode icons from one strip of square frames, lock images on modes whose progress is
    * below the selected level, and a red box with arrows around the chosen mode.
    */
   private void drawModeSelect(Graphics g) {
      int size = this.gameModeImage.getHeight();
      int boxX = 0;
      int level = this.menuSelection[9] + this.menuSelection[2] * 10;
      switch(this.menuSelection[7]) {
      case 0:
         boxX = centerX / 2 - size / 2;
         break;
      case 1:
         boxX = centerX - size / 2;
         break;
      case 2:
         boxX = centerX / 2 + centerX - size / 2;
         break;
      default:
         break;
      }

      g.setClip(0, 0, screenWidth, screenHeight);

      for(int tile = 0; tile <= screenWidth / this.frameImage.getWidth(); ++tile) {
         g.drawImage(this.frameImage, tile * this.frameImage.getWidth(), GameConfig.modeTextY - GameConfig.frameOffset, 20);
         g.drawImage(this.frameImage, tile * this.frameImage.getWidth(), GameConfig.modeIconY - 2 * GameConfig.frameOffset, 20);
      }

      g.setClip(centerX / 2 - size / 2, 0, size, screenHeight);
      g.drawImage(this.gameModeImage, centerX / 2 - size / 2, GameConfig.modeIconY, 20);
      g.setClip(centerX - size / 2, 0, size, screenHeight);
      g.drawImage(this.gameModeImage, centerX - size / 2 - size, GameConfig.modeIconY, 20);
      if (scores[1] < level) {
         g.drawImage(this.lockImage, centerX, GameConfig.modeIconY + size / 2, 3);
      }

      g.setClip(centerX + centerX / 2 - size / 2, 0, size, screenHeight);
      g.drawImage(this.gameModeImage, centerX + centerX / 2 - size / 2 - 2 * size, GameConfig.modeIconY, 20);
      if (scores[2] < level) {
         g.drawImage(this.lockImage, centerX + centerX / 2, GameConfig.modeIconY + size / 2, 3);
      }

      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(255, 0, 0);
      g.drawRect(boxX, GameConfig.modeIconY, size, size);
      g.drawRect(boxX + 1, GameConfig.modeIconY + 1, size - 2, size - 2);
      int bob = frameCount / 2 % 2;
      g.setClip(boxX - this.arrowSize + bob, 0, this.arrowSize, screenHeight);
      g.drawImage(this.menuArrows, boxX - this.arrowSize * 2 + bob, GameConfig.modeIconY + size / 2, 6);
      g.setClip(boxX + size + bob, 0, this.arrowSize, screenHeight);
      g.drawImage(this.menuArrows, boxX + size + bob, GameConfig.modeIconY + size / 2, 6);
      this.font.drawWrapped(texts[this.menuItems[7][this.menuSelection[7]]], centerX, GameConfig.modeTextY, screenWidth - 4, 2, 0, false, 17, g);
   }

   /**
    * Particles as rectangles whose height cycles with frameCount and whose x is shaken by
    * particleJitter.
    */
   private void drawParticles(Graphics g) {
      g.setClip(0, 0, screenWidth, screenHeight);

      for(int i = 0; i < GameConfig.particleCount; ++i) {
         int color = i % GameConfig.particleColors.length;
         g.setColor(GameConfig.particleColors[color]);
         int height = (frameCount + i) % GameConfig.particleSize;
         byte jitter = GameConfig.particleJitter[(frameCount + i) % GameConfig.particleJitter.length];
         g.fillRect(GameConfig.particleX[i] + jitter, GameConfig.particleY[i], GameConfig.particleSize, height);
      }

   }

   /**
    * Frame strip and the world or mode completion text for stages 13 and 12.
    */
   private void drawBanner(Graphics g) {
      g.setClip(0, 0, screenWidth, screenHeight);

      for(int tile = 0; tile <= screenWidth / this.frameImage.getWidth(); ++tile) {
         g.drawImage(this.frameImage, tile * this.frameImage.getWidth(), GameConfig.modeTextY - GameConfig.frameOffset, 17);
      }

      if (stage == 13) {
         this.font.drawWrapped(texts[this.menuItems[13][0]], centerX, GameConfig.modeTextY, screenWidth - 4, 5, 0, false, 17, g);
      }

      if (stage == 12) {
         this.font.drawWrapped(texts[this.menuItems[12][difficulty]], centerX, GameConfig.modeTextY, screenWidth - 4, 5, 0, false, 17, g);
      }

   }

   /**
    * Stage 11 shows the result picture and the options of menu 11 with the strip on the selection.
    * Stages 10, 12 and 13 show the end message with particles, plus the banner on 12 and 13.
    */
   private void drawResult(Graphics g) {
      int optionsY = screenHeight - 2 - this.menuIconHeight - 3 * GameConfig.lineSpacing;
      if (stage != 10 && stage != 13 && stage != 12) {
         g.setClip(0, 0, screenWidth, screenHeight);
         g.drawImage(this.resultImage, centerX, centerY, 3);
         g.drawImage(this.menuStrip, 0, optionsY + (this.menuSelection[11] + 1) * GameConfig.lineSpacing, 20);
         this.font.drawWrapped(texts[83], centerX, GameConfig.lineSpacing, screenWidth - 4, 2, 0, false, 17, g);
         this.font.draw(texts[this.menuItems[11][0]], this.arrowSize, optionsY + GameConfig.lineSpacing, g);
         this.font.draw(texts[this.menuItems[11][1]], this.arrowSize, optionsY + 2 * GameConfig.lineSpacing, g);
         this.font.draw(texts[84], 0, optionsY, g);
      } else {
         g.setClip(0, 0, screenWidth, screenHeight);
         g.drawImage(this.resultImage, centerX, centerY, 3);
         this.font.drawWrapped(texts[this.endMessage], centerX, GameConfig.lineSpacing, screenWidth - 4, 4, 0, false, 17, g);
         this.drawParticles(g);
      }

      if (stage == 13 || stage == 12) {
         this.drawBanner(g);
      }

   }

   /**
    * Draws up to GameConfig.menuRows visible entries from menuScroll on: row counts drawn lines
    * and visibleIndex counts enabled entries, the selected line gets the strip and a bouncing
    * arrow, and entry text 7 blinks. Scroll arrows appear when the entries exceed the rows.
    */
   private void drawMenuItems(Graphics g) {
      int row = 0;
      int visibleIndex = 0;

      for(int item = 0; item < this.menuItems[stage].length; ++item) {
         if (this.menuItems[stage][item] > -1 && row < GameConfig.menuRows) {
            g.setClip(0, 0, screenWidth, screenHeight);
            if (row + this.menuScroll[stage] == this.menuSelection[stage]) {
               g.drawImage(this.menuStrip, 0, GameConfig.menuTop + row * GameConfig.lineSpacing, 20);
            }

            byte textId = this.menuItems[stage][item];
            if (visibleIndex >= this.menuScroll[stage] && (textId != 7 || frameCount % 16 > 7)) {
               this.font.draw(texts[textId], this.arrowSize, GameConfig.menuTop + row * GameConfig.lineSpacing, g);
            }

            if (row + this.menuScroll[stage] == this.menuSelection[stage]) {
               int bob = frameCount / 2 % 2;
               g.setClip(bob, 0, this.arrowSize, screenHeight);
               g.drawImage(this.menuArrows, bob, GameConfig.menuTop + row * GameConfig.lineSpacing, 20);
            }

            if (visibleIndex >= this.menuScroll[stage]) {
               ++row;
            }

            ++visibleIndex;
         }
      }

      int bob = frameCount / 2 % 2;
      if (this.menuItemCounts[stage] > GameConfig.menuRows) {
         g.setClip(this.arrowSize, 0, this.arrowSize, screenHeight);
         g.drawImage(this.menuArrows, -2 * this.arrowSize, GameConfig.menuTop - GameConfig.lineSpacing + bob, 20);
      }

      if (this.menuItemCounts[stage] > GameConfig.menuRows) {
         g.setClip(this.arrowSize, 0, this.arrowSize, screenHeight);
         g.drawImage(this.menuArrows, -this.arrowSize, GameConfig.menuTop + bob + row * GameConfig.lineSpacing, 20);
      }

   }

   /**
    * Picks frames of the menu icon strip for each corner: the right one uses frame 5 on the listed
    * stages and 1 elsewhere, the left one frame 5 on stages 5, 6 and 17 and 0 elsewhere.
    */
   private void drawSoftKeys(Graphics g) {
      int rightIcon = stage != 0 && stage != 8 && stage != 16 && stage != 14 && stage != 17 && stage != 18 && stage != 11 && stage != 15 && stage != 13 && stage != 4 && stage != 3 && stage != 12 && stage != 19 ? 1 : 5;
      int leftIcon = stage != 5 && stage != 6 && stage != 17 ? 0 : 5;
      g.setClip(screenWidth - 2 - this.menuIconHeight, 0, this.menuIconHeight, screenHeight);
      g.drawImage(this.menuIconImage, screenWidth - 2 - this.menuIconHeight - rightIcon * this.menuIconHeight, screenHeight - 2, 36);
      g.setClip(2, 0, this.menuIconHeight, screenHeight);
      g.drawImage(this.menuIconImage, 2 - leftIcon * this.menuIconHeight, screenHeight - 2, 36);
   }

   /**
    * Loading screen: during steps 1..9 a stack of bars, one per finished step and each darker by
    * 24; from step 10 a blinking button frame and text 37.
    */
   private void drawLoading(Graphics g) {
      int barHeight = GameConfig.tileSize / 4;
      int barY = screenHeight - this.arrowSize * 2;
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      if (stage == 0) {
         return;
      }

      if (stage < 10) {
         if (loadImage != null) {
            g.drawImage(loadImage, centerX, barY, 17);
         }

         for(int bar = 0; bar < stage; ++bar) {
            g.setColor(255 - bar * 24, 255 - bar * 24, 255 - bar * 24);
            g.fillRect(centerX - 10 - bar * 2, barY - bar * barHeight, 20 + bar * 4, barHeight);
         }

         this.font.drawCentered(texts[3], centerX, GameConfig.lineSpacing, g);
      } else {
         g.setClip(centerX - loadButtonImage.getWidth() / 4, 0, loadButtonImage.getWidth() / 2, screenHeight);
         g.drawImage(loadButtonImage, centerX - loadButtonImage.getWidth() / 4 - frameCount / 2 % 2 * loadButtonImage.getWidth() / 2, barY, 20);
         if (frameCount % 8 < 5) {
            this.font.drawCentered(texts[37], centerX, GameConfig.lineSpacing, g);
         }
      }

      this.font.drawWrapped(texts[this.titleMessage], centerX, GameConfig.lineSpacing * 3, screenWidth - 4, GameConfig.menuRows + 1, 0, false, 17, g);
   }

   // draws a jagged proton beam between the two points
   private void drawBeam(Graphics g, int fromX, int fromY, int toX, int toY) {
      int offsetY;
      int offsetX;
      // The bolt is doubled sideways: offset on x for mostly vertical beams, on y otherwise.
      if (Math.abs(fromX - toX) < Math.abs(fromY - toY)) {
         offsetY = 0;
         offsetX = 1;
      } else {
         offsetY = 1;
         offsetX = 0;
      }

      // random.nextInt() can be negative, so % 5 jitters each end by -4..4.
      this.boltX[0] = fromX + random.nextInt() % 5;
      this.boltY[0] = fromY + random.nextInt() % 5;
      this.boltX[8] = toX + random.nextInt() % 5;
      this.boltY[8] = toY + random.nextInt() % 5;

      // Main line points 1..7 lie at even eighths from point 0 to point 8.
      for(int point = 1; point < 8; ++point) {
         this.boltX[point] = ((8 - point) * this.boltX[0] + point * this.boltX[8]) / 8;
         this.boltY[point] = ((8 - point) * this.boltY[0] + point * this.boltY[8]) / 8;
      }

      // Jitter grows towards the middle from both ends: up to point*3 on x from the start, and
      // (8-point)*3 on y from the end.
      for(int point = 1; point < 5; ++point) {
         this.boltX[point] += random.nextInt() % (point * 3);
         this.boltY[point] += random.nextInt() % (point * 2);
      }

      for(int point = 7; point > 4; --point) {
         this.boltX[point] += random.nextInt() % ((8 - point) * 2);
         this.boltY[point] += random.nextInt() % ((8 - point) * 3);
      }

      // One side branch: 12 lies near point 7, 9 and 10 sit a third and two thirds of the way from
      // 4 to 12, and 11 starts at 12. A second branch runs from point 2 through 13 to 14 near
      // point 4.
      this.boltX[12] = this.boltX[7] + random.nextInt() % 12;
      this.boltY[12] = this.boltY[7] + random.nextInt() % 12;
      this.boltX[9] = (this.boltX[4] + this.boltX[4] + this.boltX[12]) / 3;
      this.boltY[9] = (this.boltY[4] + this.boltY[4] + this.boltY[12]) / 3;
      this.boltX[10] = (this.boltX[4] + this.boltX[12] + this.boltX[12]) / 3;
      this.boltY[10] = (this.boltY[4] + this.boltY[12] + this.boltY[12]) / 3;
      this.boltX[11] = this.boltX[12];
      this.boltY[11] = this.boltY[12];

      for(int point = 9; point < 12; ++point) {
         this.boltX[point] += random.nextInt() % 5;
         this.boltY[point] += random.nextInt() % 5;
      }

      this.boltX[14] = this.boltX[4] + random.nextInt() % 9;
      this.boltY[14] = this.boltY[4] + random.nextInt() % 9;
      this.boltX[13] = (this.boltX[14] + this.boltX[2]) / 2;
      this.boltY[13] = (this.boltY[14] + this.boltY[2]) / 2;
      this.boltX[13] += random.nextInt() % 5;
      this.boltY[13] += random.nextInt() % 5;
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(191, 0, 0);

      // Three passes: dark red lines offset twice, orange lines offset to both sides, and a yellow
      // core along the main line.
      for(int point = 1; point < 9; point += 2) {
         g.drawLine(this.boltX[point - 1] + offsetX + offsetX, this.boltY[point - 1] + offsetY + offsetY, this.boltX[point] + offsetX + offsetX, this.boltY[point] + offsetY + offsetY);
      }

      g.drawLine(this.boltX[2] + offsetX, this.boltY[2] + offsetY, this.boltX[13] + offsetX, this.boltY[13] + offsetY);
      g.drawLine(this.boltX[14] + offsetX, this.boltY[14] + offsetY, this.boltX[13] + offsetX, this.boltY[13] + offsetY);
      g.drawLine(this.boltX[4] + offsetX, this.boltY[4] + offsetY, this.boltX[9] + offsetX, this.boltY[9] + offsetY);
      g.drawLine(this.boltX[4] - offsetX, this.boltY[4] - offsetY, this.boltX[9] - offsetX, this.boltY[9] - offsetY);
      g.drawLine(this.boltX[9] + offsetX, this.boltY[9] + offsetY, this.boltX[10] + offsetX, this.boltY[10] + offsetY);
      g.drawLine(this.boltX[9] - offsetX, this.boltY[9] - offsetY, this.boltX[10] - offsetX, this.boltY[10] - offsetY);
      g.drawLine(this.boltX[11] + offsetX, this.boltY[11] + offsetY, this.boltX[10] + offsetX, this.boltY[10] + offsetY);
      g.drawLine(this.boltX[11] - offsetX, this.boltY[11] - offsetY, this.boltX[10] - offsetX, this.boltY[10] - offsetY);
      g.drawLine(this.boltX[12] + offsetX, this.boltY[12] + offsetY, this.boltX[10] + offsetX, this.boltY[10] + offsetY);
      g.drawLine(this.boltX[12] - offsetX, this.boltY[12] - offsetY, this.boltX[10] - offsetX, this.boltY[10] - offsetY);
      g.setColor(248, 109, 28);

      for(int point = 1; point < 9; ++point) {
         g.drawLine(this.boltX[point - 1] + offsetX, this.boltY[point - 1] + offsetY, this.boltX[point] + offsetX, this.boltY[point] + offsetY);
         g.drawLine(this.boltX[point - 1] - offsetX, this.boltY[point - 1] - offsetY, this.boltX[point] - offsetX, this.boltY[point] - offsetY);
      }

      g.drawLine(this.boltX[2], this.boltY[2], this.boltX[13], this.boltY[13]);
      g.drawLine(this.boltX[14], this.boltY[14], this.boltX[13], this.boltY[13]);
      g.drawLine(this.boltX[4], this.boltY[4], this.boltX[9], this.boltY[9]);
      g.drawLine(this.boltX[9], this.boltY[9], this.boltX[10], this.boltY[10]);
      g.drawLine(this.boltX[11], this.boltY[11], this.boltX[10], this.boltY[10]);
      g.drawLine(this.boltX[12], this.boltY[12], this.boltX[10], this.boltY[10]);
      g.setColor(255, 255, 0);

      for(int point = 1; point < 9; ++point) {
         g.drawLine(this.boltX[point - 1], this.boltY[point - 1], this.boltX[point], this.boltY[point]);
      }

   }

   /**
    * Paints nothing while screenState is -4; checkSuspend runs after drawing, so its timestamp
    * marks the latest completed paint.
    */
   public final void paint(Graphics g) {
      if (screenState == -4) {
         return;
      }

      this.drawScreen(g);
      this.checkSuspend();
   }

   /**
    * Frame loop: update, repaint and wait for the paint, then sleep out the rest of frameMillis,
    * with a measured time of 0 counted as 10 ms. A frame slower than slowFactor × frameMillis on
    * the idle main menu is treated like a suspend. Exceptions are caught inside the loop, so a
    * failing frame does not stop it.
    */
   public final void run() {
      while(running) {
         try {
            frameStart = System.currentTimeMillis();
            ++frameCount;
            this.updateFrame();
            this.repaint();
            this.serviceRepaints();
            frameTime = System.currentTimeMillis() - frameStart;
            if (frameTime == 0L) {
               frameTime = 10L;
            }

            if (frameTime < frameMillis) {
               Thread.sleep(frameMillis - frameTime);
            }

            if (frameTime > frameMillis * slowFactor && screenState == -2 && stage == 0 && this.idleFrames > 6 && this.pauseGame() == 1) {
               screenState = -8;
            }
         } catch (Exception e) {
         }
      }

      ghostbusters.instance.notifyDestroyed();
   }
}
