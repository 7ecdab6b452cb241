import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * 游戏核心画布。
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    public long lastTickTime;
    /**
     * Graphics of backBuffer: paintMap renders the ground into it only when the camera moves, and
     * every play or cutscene frame copies backBuffer to the screen before actors and HUD are drawn
     * over it.
     */
    public Graphics backGraphics;
    /**
     * The two pieces from load.bin, indexed 0 and 1, that fall from the top and rise from the
     * bottom during the first 40 frames of both loading screens.
     */
    public Image[] effectImages;
    /**
     * Only slot playerIndex is filled, by loadMap. Layer 0 marks an actor's tile as 41 plus its
     * slot, which is how an enemy's blow finds the actor to damage.
     */
    public GameBoard[] actors = new GameBoard[4];
    /**
     * One entry per stage enemy, built by loadMap from STAGES. Entry i is marked on layer 0 as 45
     * + i, so the map value minus 45 gives back its index.
     */
    public GameBoard[] enemies;
    /**
     * Fixed at 128 pixels rather than read from the canvas; the camera clamps, HUD positions and
     * menu layouts are all computed from it.
     */
    public int screenWidth = 128;
    public int screenHeight = getHeight();
    public int playerIndex = 0;
    public int targetActor = 0;
    public int eventState = 0;
    /**
     * Frame count of the two loading screens, 0 to 59, set back to 0 when either finishes;
     * paintPeople also reads it to time the event markers and item drops.
     */
    public int frameCounter = 0;
    /**
     * Index of the first text line shown by the scrolling screens, both the help and about pages
     * and the /B cutscene scroll.
     */
    public int scrollLine;
    /**
     * Y of the first visible scrolled line. It starts at 100 so text enters from below, counts
     * down one pixel a frame, and once at 11 wraps from -8 back to 11 as scrollLine steps on.
     */
    public int scrollPos;
    /**
     * Which scroll drawCreditsScreen shows: 0 help opened from the main menu, 1 the about page
     * with its extra soft key, 2 help opened from the pause menu. setMessage also writes 9 into
     * it.
     */
    public int creditsPage;
    /**
     * Current stage number. It indexes STAGES, names the map file and selects stage rules; 5 and 6
     * are the airship stages with their own movement and collision.
     */
    public int stage;
    /**
     * Map pixel at the screen's top-left corner; world pixels minus cameraX and cameraY give
     * screen pixels.
     */
    public int cameraX;
    public int cameraY;
    /**
     * num.png strip: 15 pixels of lead-in, then one 11x15 glyph per digit. The HUD also draws the
     * lead-in on its own after the hit-streak number.
     */
    public Image digitImage;
    /**
     * Strip of 5x5 digit glyphs, 5 pixels apart, used by drawNumber for damage numbers.
     */
    public Image damageImage;
    /**
     * Message currently shown in a box. Non-null pauses the world in run() and makes down-presses
     * page it; setMessage sets it and splits it into textLines.
     */
    public String pendingText;
    /**
     * Pause menu clock: 1 to 8 while the highlighted tab slides in, 9 and up while open, -8 to 0
     * while sliding out, with 0 closing the menu.
     */
    public int counter;
    public int stepCount;
    public int frame;
    public int tickCount;
    public boolean firstRun;
    /**
     * Furthest chapter read from the record store, 1 when nothing is saved. Chapter select uses it
     * as its entry count and tints the titles below it.
     */
    public int savedChapter;
    // object layers [layer][row][column]
    public byte[][][] mapLayers;
    /**
     * Ground and border sprites from mapImage.bin, picked through groundTileFrames.
     */
    public Sprite[] mapSprites;
    /**
     * Object sprites from mapThing.bin, picked through objectTileFrames for layer 0 values 1 to 6.
     */
    public Sprite[] enemySprites;
    /**
     * Selected entry of whichever list is active: main menu, pause menu, chapter select, or the
     * digit under the cursor on the phone entry screen.
     */
    public int menuCursor;
    /**
     * Entry count that menuCursor wraps within when moved by updateMenu.
     */
    public int menuSize;
    /**
     * Frame count that animates and bobs the two markers around the main menu's single visible
     * entry.
     */
    public int cursorAnim;
    /**
     * Non-null while a menu or yes/no box opened by handleMenuAction is up. Only its being
     * non-null is read in this class: the box text comes from dialogLines.
     */
    public String dialogText;
    public String[] dialogLines;
    public boolean soundEnabled;
    /**
     * Portraits from head.bin: index 0 sits in the play HUD and /T lines choose one through
     * headIndex.
     */
    public Image[] headImages;
    public int gameState;
    /**
     * Which box handleMenuAction has open: 0 none, 99 pause menu, 6 return-to-title question, 50
     * tutorial offer, 11 restart question after a loss.
     */
    public int menuId;
    public int animationState;
    public int stateTimer;
    /**
     * Strip of 10 pixel wide frames used for the main menu markers and the three kinds of item
     * drop.
     */
    private Image medicineImage;
    /**
     * Hits chained within 7-frame windows by countHit, drawn as a two-digit number on the HUD.
     */
    private int hitStreak;
    /**
     * True while the area talk skill started by command 13 runs; updatePlayer ends it after 100
     * frames.
     */
    private boolean talking;
    private int talkTimer;
    /**
     * Rage cycle state: positive counts frames with rage on while mana drains, 0 is off with full
     * mana, and negative counts down while mana regenerates.
     */
    private int rageTimer;
    private Image talkImage;
    private Sprite[] effectSprites;
    private Sprite auraSprite;
    private Sprite dialogSprite;
    /**
     * Skill animation clock: useSkill sets 10 for talk, 20 for the swat and 30 for the horn;
     * drawHud advances it and paintPlayer or updatePlayer return it to 0 to end the skill.
     */
    private int skillTimer;
    private Image sleepImage;
    private Image rageImage;
    private Image[] activeIcons;
    /**
     * Three hit-flash frames drawn over the hero while hitStreakTimer runs, chosen by
     * hitStreakTimer % 3.
     */
    private Image[] fightImages;
    /**
     * Multiplies every enemy's full health in getMaxHitPoints. It starts at 1 and grows by one
     * each time the final scene ends.
     */
    public int difficulty;
    /**
     * Eleven digit slots, -1 meaning empty; the screens that open number entry preset the first
     * two and leave the rest empty.
     */
    public int[] phoneDigits;
    public int digitCount;
    /**
     * Set once the number is sent. It locks the entry screen and shows the sent notice until the
     * sending thread clears it on failure or the player leaves.
     */
    public boolean netRequested;
    private boolean netFailed;
    public long frameTime;
    public WuKong midlet;
    public int loadStep = 0;
    public int mapWidth;
    public int mapHeight;
    public int mapIndex;
    public Image hudImage;
    public int dialogTimer;
    /**
     * Enemies killed this stage. It drives the tutorial steps and scene triggers: two kills on
     * stage 7, nine before the exit works on stage 11.
     */
    public int killCount;
    public int comboCount;
    public int soulCount;
    /**
     * Result of the stage: 0 while playing, 2 after a loss; nonzero makes paint show drawGameOver
     * instead of the world, and drawGameOver also has text for 1.
     */
    public int endState;
    public int effectX;
    public int effectY;
    public int effectTimer;
    public int effectType;
    /**
     * Tutorial progress on stage 3: even steps post their text, odd steps wait for the action that
     * moves them on.
     */
    public int tutorialStep;
    public boolean tutorialOn;
    /**
     * Times each command was issued: counted in play while the tutorial runs, and on the help
     * screens to switch on invincible.
     */
    public int[] actionCounts;
    public Image effectImage;
    /**
     * When set, enemy blows still run their timing but take no health from actors.
     */
    public boolean invincible;
    /**
     * Pending input: 0 to 3 up, down, left, right; 4 fire; 5 sound; 6 rage; 7 right soft key; 8
     * left soft key; 9 idle; 11 horn; 12 swat; 13 talk.
     */
    public int command;
    /**
     * Last non-direction command accepted in play; while it is not 9 handleAction ignores other
     * such commands, so one press gives one action until keyReleased clears it.
     */
    public int heldCommand;
    /**
     * Text split into 9-character lines, shared by setMessage's box and the /B cutscene scroll.
     */
    private String[] textLines;
    /**
     * First line of textLines shown in the message box; down-presses add 2.
     */
    private int dialogScroll;
    public long lastTime;
    /**
     * Set to 1 by fire, the left soft key or any key while paused; the screen that owns the
     * confirm consumes it and sets it back to 0.
     */
    public int confirmFlag = 0;
    /**
     * Frames since the stage ended, advanced by drawGameOver; keys are ignored until it reaches
     * 50.
     */
    public int gameOverTimer;
    public Image backBufferImage;
    /**
     * Map width in cells as read from the map file.
     */
    public int mapColumns;
    public int cellWidth;
    public int cellHeight;
    public Random random;
    /**
     * Map size in tiles. A cell spans two tiles each way, so a map of 10 by 10 cells is 20 by 20
     * tiles.
     */
    public int mapHeightTiles;
    public int mapWidthTiles;
    public int spawnCounter;
    public int hitCounter;
    /**
     * True while a message is shown over the main menu; the next key of any kind dismisses it.
     */
    public boolean menuMessageShown;
    /**
     * Frames the current attack has held its last frame. A further fire press continues the combo
     * only while it is positive; the fourth hit sets it to -10.
     */
    public int comboTimer;
    /**
     * Hit number within the current combo, 1 to 4; paintPlayer uses it to decide how far the
     * attack animation runs.
     */
    public int attackCount;
    /**
     * Up to five event tiles per stage: the cutscene trigger on walking stages and the rings on
     * airship stages. A column of 0 marks an unused slot, which paintPeople skips.
     */
    private int[] eventCols;
    private int[] eventRows;
    /**
     * Set by hideNotify; paint then shows only the pause screen until a key confirms.
     */
    public boolean suspended;
    /**
     * Read by run() in play: true stops the music, false plays the battle track.
     */
    public boolean musicPaused;
    public boolean gameRunning;
    /**
     * Frame count of the logo intro; a key press jumps it to 89 so the intro ends on the next
     * frame.
     */
    public int introTimer = 0;
    public Image backBuffer;
    public Image titleImage;
    public Font font;
    /**
     * True when number entry was opened by the final scene, so backing out returns to the main
     * menu instead of the about page.
     */
    public boolean fromEnding;
    public int menuScroll;
    public Image titleBarImage;
    /**
     * Index of the next cutscene script line; paint runs it and then adds 1.
     */
    private int cartonIndex;
    /**
     * What the running script command waits on: -1 nothing, so the next line runs; 0, 2, 3 and 8 a
     * few frames; 4 an actor walk; 5 an actor action; 6 a text page; 7 a text scroll.
     */
    private int animationType;
    /**
     * Track now playing, or -1 when silent.
     */
    public int currentTrack;
    /**
     * Track to restore when sound returns, recorded when sound is switched off or the game is
     * hidden.
     */
    public int pendingTrack;
    /**
     * Up to 15 script actors, indexed by the slot number given in /D lines.
     */
    private GameBoard[] cartonActors;
    private int textOffset;
    /**
     * Track the run loop should start during a cutscene: -1 none, 99 stop the music, otherwise a
     * track number.
     */
    public int musicResume;
    private String currentText;
    private int headIndex;
    private int walkingActor;
    private int cartonChapter;
    /**
     * One sprite pack per actor type, 15 types, shared by cutscenes and play and filled on demand
     * by loadSprite.
     */
    public Sprite[][] cartonSprites;
    public byte[][] animalFrames;
    /**
     * The current chapter's script lines, read by drawLoadingScreen.
     */
    private String[] cartonTexts;
    /**
     * Frame count for the pause-type script commands.
     */
    private int waitTicks;
    public long startTime;
    public int tick = 0;
    public int phase;
    public int selection;
    public int scrollX;
    public int scrollY;
    // ground layer [row][column]
    public byte[][] mapData;
    public Image[] logoImages;
    public byte[][] animFrames;
    public byte[][] attackFrames;
    public byte[][] hitFrames;
    /**
     * Rows shown at once in chapter select; the middle row is the selected one.
     */
    private static final int MENU_VISIBLE_ITEMS = 5;
    /**
     * Chapter titles for chapter select; choosing title i starts chapter i + 1's scene.
     */
    private static final String[] MENU_LABELS = { "\u5510\u4e09\u85cf\u9047\u96be", "\u8bf4\u6b7b\u9f9f\u4e1e\u76f8", "\u98de\u8247\u95ef\u4e1c\u6d77",
    "\u76f4\u98de\u5357\u5929\u95e8", "\u5357\u5929\u95e8\u4e8b\u4ef6", "\u5510\u4e09\u85cf\u6551\u5f92", "\u5927\u6218\u8001\u866b\u5996",
    "\u5927\u5927\u95f9\u5929\u5bab", "\u518d\u4fee\u524d\u4e16\u7f18" };
    /**
     * Layer 0 holds what stands on a tile, layer 1 the summed occupancy weights.
     */
    private static final int LAYER_COUNT = 2;
    /**
     * Index of the occupancy layer: objects write 2 or 6, each enemy adds 3 and the hero adds 4,
     * and moveActor lets walkers enter only 0, 1 and 5.
     */
    private static final int LAYER_OCCUPANCY = 1;
    public int menuTop = 0;
    public int currentKey;
    public int keyRepeat;
    public int messageTimer;
    public int scoreValue;
    public int enemyCount;
    // sprite index per object tile, negative means mirrored
    public byte[] objectTileFrames;
    // sprite index per ground tile, negative values encode a transform in the hundreds
    public int[] groundTileFrames;
    /**
     * The hero's attack frames from attack.bin, picked through attackFrameTable.
     */
    public Sprite[] attackSprites;
    public byte[][] attackFrameTable;
    /**
     * Hit-streak window: 0 when closed, otherwise frames since the last counted hit, closed by
     * advanceHitStreak after 7.
     */
    private int hitStreakTimer;
    /**
     * Two alternating overlays drawn on a recoiling enemy.
     */
    private Image[] enemyHitImages;
    /**
     * Strip of two 33x17 frames marking event tiles on the play screen.
     */
    private Image markerImage;
    /**
     * Type 11's cast effect frames, drawn on its target tile.
     */
    public Image[] castEffectImages;
    /**
     * A tile is 15x8 pixels: pixelX / 15 is the column and pixelY / 8 the row.
     */
    public static final int TILE_WIDTH = 15;
    public static final int TILE_HEIGHT = 8;
    public static final int STATE_PLAYING = 3;
    public int selectedIndex = 0;
    public int targetIndex = 0;
    public int animTick;
    public int messageIndex;
    public int scrollOffset;
    public int score;
    public int itemIndex;
    public int itemTimer;
    public int bonusCount;
    /**
     * One lazily created player per track, built from musicData and closed again by stopMusic.
     */
    public Player[] musicPlayers;
    public Image menuImage;
    public int hintState;
    public int gateTimer;
    private Image panelImage;
    /**
     * True on airship stages until the hint about rings has been shown once.
     */
    public boolean gateActive;
    public Image[] doorImages;
    public Image gameOverImage;
    public byte[][] musicData;      //音频数据

    public GameCanvas(WuKong midlet) {
        this.midlet = midlet;
        // One screen-sized buffer holds the ground so it is redrawn only when the camera moves.
        backBuffer = Image.createImage(screenWidth, screenHeight);
        backGraphics = backBuffer.getGraphics();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // one count per command value, 0 to 13
        actionCounts = new int[14];
        cartonSprites = new Sprite[15][];
        cartonActors = new GameBoard[15];
        musicPlayers = new Player[5];
        // All five tracks are read into memory once here; players are built from these bytes when
        // a track first plays.
        loadMusic();
        random = new Random();
        eventCols = new int[5];
        eventRows = new int[5];
        // A map cell is 30x16 pixels, two tiles each way.
        cellWidth = 30;
        cellHeight = 16;
        currentTrack = -1;
        pendingTrack = -1;
        musicResume = -1;
        soundEnabled = true;
        difficulty = 1;
        savedChapter = 1;
        firstRun = true;
        // run() ends the MIDlet once gameRunning is cleared by the main menu's last item.
        gameRunning = true;
        // 9 is the idle command
        command = 9;
        heldCommand = 9;
        // Rows are direction (up, down, left) times three states (idle, walk, hurt or
        // attack); right is drawn from the left rows mirrored. The values index the sprite pack.
        animFrames = new byte[][] {{0}, {1, 0}, {2, 2, 2}, {3}, {4, 3}, {5, 5, 5}, {6}, {7, 6}, {8, 8, 8}};
        // Enemy and script actor types read the same nine-row table under these names.
        attackFrames = animFrames;
        animalFrames = animFrames;
        // two states (idle, walk) for each of up, down and left
        hitFrames = new byte[][] {{0, 1}, {0, 1}, {2, 3}, {2, 3}, {4, 5}, {4, 5}};
        // the hero's five attack frames facing up, down and left
        attackFrameTable = new byte[][] {{0, 1, 2, 3, 4}, {5, 6, 7, 8, 9}, {10, 11, 12, 13, 14}};
        // Identity mappings over six entries, so ground types 1 to 6 and layer 0 objects 1 to 6
        // draw the same-numbered frame minus one.
        groundTileFrames = new int[] {0, 1, 2, 3, 4, 5};
        objectTileFrames = new byte[] {0, 1, 2, 3, 4, 5};
    }


    /**
     * Draws a two-digit value from the 5 pixel digit strip: each digit is clipped to 5x5 and the
     * strip shifted left 5 pixels per unit of that digit. Example: 37 shifts the strip 15 pixels
     * for the 3 at x and 35 pixels for the 7 at x + 6.
     */
    private void drawNumber(Graphics v, int s, int i, int i2) {
        int ten = s / 10;
        int one = s % 10;
        v.setClip(i, i2, 5, 5);
        v.drawImage(damageImage, i - ten * 5, i2, 20);
        v.setClip(i + 6, i2, 5, 5);
        v.drawImage(damageImage, i + 6 - one * 5, i2, 20);
        v.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Shows only the selected main menu entry, outlined and centred at y 90, between two markers
     * cut from medicineImage. Entry 3 shows the sound state, so its label is swapped when sound is
     * off.
     */
    private void drawMainMenu(Graphics g) {
        String menuItems[] = {
                "开始游戏", "读取进度", "游戏帮助", "音效  开", "游戏关于", "退出游戏"
        };
        if (!soundEnabled)
            menuItems[3] = "音效  关";
        drawOutlinedText(g, menuItems[menuCursor], screenWidth / 2, 90, 0, 0xffffff);
        // Each marker's 10x20 clip shows frame cursorAnim % 6 of the strip and moves up 0 to 2
        // pixels with cursorAnim % 3.
        g.setClip(screenWidth / 2 - 35, 85 - (cursorAnim % 3), 10, 20);
        g.drawImage(medicineImage, screenWidth / 2 - 35 - 10 * (cursorAnim % 6), 85 - (cursorAnim % 3), 20);
        g.setClip(screenWidth / 2 + 25, 85 - (cursorAnim % 3), 10, 20);
        g.drawImage(medicineImage, screenWidth / 2 + 25 - 10 * (cursorAnim % 6), 85 - (cursorAnim % 3), 20);
        g.setClip(0, 0, screenWidth, screenHeight);
        cursorAnim++;
    }

    /**
     * Stage loader run for 60 frames, spreading the work over set frames so the screen keeps
     * updating: 40 resets state and builds the map, 49 and 52 load shared sprite packs, 57 the HUD
     * images. Frames 1 to 39 show the falling and rising pieces, 40 to 59 a progress bar, and
     * frame 60 enters play.
     */
    private void drawStageLoadingScreen(Graphics u) {
        u.setColor(0);
        u.fillRect(0, 0, screenWidth, screenHeight);
        u.setColor(0xaaaaaa);
        switch (frameCounter) {
            case 40:
                // Counters of the previous stage are cleared before the map and its enemies are
                // built, so nothing carries over.
                resetLevel();
                if (!firstRun && menuCursor == 1)
                    loadProgress();
                else if (!firstRun && menuCursor == 0) {
                    stage = savedChapter;
                    loadMap(stage);
                } else
                    loadMap(stage);
                break;
            // Each pack is loaded only when missing, so images kept from an earlier stage are
            // reused.
            case 49:
                try {
                    if (mapSprites == null)
                        mapSprites = loadSprites("/mapImage.bin", -1);
                } catch (Exception ex) {
                }
                if (enemySprites == null)
                    enemySprites = loadSprites("/mapThing.bin", -1);
                if (activeIcons == null)
                    activeIcons = loadImageArray("/jihuo.bin", -1);
                if (fightImages == null)
                    fightImages = loadImageArray("/knock.bin", -1);
                break;
            // Sprite and image loads here share one try block: a failure skips the ones after it
            // and only prints the error.
            case 52:
                try {
                    if (cartonSprites[0] == null)
                        cartonSprites[0] = loadSprites("/tang1.bin", -1);
                    if (medicineImage == null)
                        medicineImage = Image.createImage("/medicine.png");
                    if (talkImage == null)
                        talkImage = Image.createImage("/shuo.png");
                    if (effectSprites == null)
                        effectSprites = loadSprites("/pai.bin", -1);
                    if (auraSprite == null)
                        auraSprite = new Sprite(Image.createImage("/ba.png"));
                    break;
                } catch (Exception w) {
                    System.out.println("load Image " + w);
                    break;
                }
            case 57:
                loadHudImages();
        }
        // Falling particles during the intro frames
        if (frameCounter > 0 && frameCounter < 40) {
            int particles[][] = {
                    {1, -3, -173, 10},
                    {0, 30, -200, 8},
                    {1, 50, -180, 15},
                    {0, 80, -210, 5},
                    {1, 107, -160, 12},
                    {0, 150, -190, 20}
            };
            int particles2[][] = {{1, 20, 208, 15}, {0, 60, 230, 17}, {1, 90, 200, 10}, {0, 124, 210, 20}, {1, 150, 197, 6}, {0, 170, 200, 10}};
            for (int i = 0; i < 6; i++) {
                u.drawImage(effectImages[particles[i][0]], particles[i][1], particles[i][2] + frameCounter * particles[i][3], 20);
                u.drawImage(effectImages[particles2[i][0]], particles2[i][1], particles2[i][2] - frameCounter * particles2[i][3], 20);
            }
        }
        if (frameCounter >= 40) {
            u.setColor(0xffffff);
            u.drawString("加载中", screenWidth / 2, screenHeight / 2 - 10, 17);
            u.setColor(0xfdbf02);
            // The bar grows from 0 at frame 40 by 100 * (frame - 40) / 20 pixels, e.g. 95 pixels
            // at frame 59.
            u.drawLine(screenWidth / 2 - 50, screenHeight / 2 + 10, screenWidth / 2 - 50 + 100 * (frameCounter - 40) / 20, screenHeight / 2 + 10);
        }
        frameCounter++;
        // Leaving the loader: the camera is centred and the ground drawn once before the first
        // play frame, any old text and menu cleared, stage 3 offers the tutorial and stage 4
        // explains the talk skill.
        if (frameCounter >= 60) {
            gameState = 3;
            frameCounter = 0;
            updateCamera();
            paintMap(backGraphics);
            dialogText = null;
            pendingText = null;
            menuId = 0;
            counter = 0;
            // handleMenuAction(50, 0) opens the yes/no tutorial box, which drawConfirmDialog shows
            // and the next confirm or cancel answers.
            if (stage == 3 && firstRun)
                handleMenuAction(50, 0);
            else if (stage == 4)
                setMessage("按#键，可发动三藏特殊技“说死你”，此技能是范围攻击并且持续燃烧魔法值25点，在攻击范围内的妖怪头上会出现一根蓝色时间槽，当时间槽耗尽时，将造成200点伤害，此技能发动后不能进行任何攻击行为，否则此技能将自动关闭，请合理使用它哦");
            firstRun = true;
            animationState = 9;
            stateTimer = 9;
        }
    }

    private void drawCreditsScreen(Graphics g, int pageKind) {
        fillColorRect(g, 0, 0, 0, screenWidth, screenHeight);
        String loreLines[] = {
                "首页关于页面中按左", "软键并且输入手机号", "码，就有机会获得范",
                "冰冰的签名照片", "", "      【游戏简介】   ", "根据同名电影而制作", "的动作类游戏。将唐", "三藏一路坎坷救徒的",
                "经过完整重现，并展", "现了一段可歌可泣的", "爱情故事。", "",
                "      【操作方法】   ", "方向和2、4、6、8", "控制移动", "确定键、5键为确认",
                "或者使用普通攻击", "左软键调出菜单/确", "认选项", "右软键取消菜单/否",
                "定选项", "#键使用说死你技能", "0键使用苍蝇拍技能", "*键使用大喇叭技能",
                "3键激活/睡眠金箍棒", "1键音效开关", "游戏中对话，按向下", "方向键或数字8键翻",
                "页，剧情动画中按5", "或确定翻页", "每次通关后，游戏难", "度将提升，重新启动",
                "游戏，难度回到最初", "级", "", "首页关于页面中按左",
                "软键可进入手机抽奖", "软键并且输入手机号", "码，就有机会获得范",
                "冰冰的签名照片", "", "      【关于发行】   ", "示例公司", "www.publisher.example",
                "客服电话：", "00000000", "客服邮箱：", "service@publisher.example", "",
                "      【关于开发】   ", "示例工作室（ExampleStudio）：", "致力于全方位多平台", "的无线增值服务的内",
                "容提供商", "URL：", "www.studio.example", "", "      【制作团队】   ",
                "监制：张三", "策划：李四", "程序：李四", "美术：王五", "测试：赵六,钱七", "       孙八，周九"
        };
        g.setClip(0, 11, screenWidth, (screenHeight - 22));
        g.setColor(255, 255, 255);
        // pageKind 1 is offset into the text by 35 lines; scrollLine itself still starts at 0.
        int i = scrollLine;
        if (pageKind == 1)
            i += 35;
        for (int q = 0; q < 11; q++) {
            if (i + q >= loreLines.length)
                break;
            // Page 0 stops before the lottery section
            if (pageKind == 0 && i + q >= 35)
                break;
            g.drawString(loreLines[i + q], 10, scrollPos + q * 19, 20);

        }
        // scrollPos counts from 11 to -8, which is 19 frames and matches the 19 px line pitch. The
        // text scrolls one line per cycle before scrollLine moves on.
        scrollPos--;
        g.setClip(0, 0, screenWidth, screenHeight);
        if (pageKind == 1) {
            g.drawString("抽奖", 2, screenHeight - 18, 20);
        }
        if (scrollPos <= -8) {
            scrollPos = 11;
            scrollLine++;
            // Back to the main menu with the cursor on the entry that opened this page: 2 for
            // help, 4 for about.
            if (pageKind == 0 && scrollLine > 35 || pageKind == 1 && scrollLine > 27) {
                scrollLine = 0;
                gameState = 1;
                if (creditsPage == 0)
                    menuCursor = 2;
                else if (creditsPage == 1)
                    menuCursor = 4;
                menuSize = 6;
            }
            // Reopens the pause menu first, then puts its cursor back on the help entry.
            if (pageKind == 2 && scrollLine > 62) {
                gameState = 3;
                scrollLine = 0;
                handleMenuAction(99, 0);
                menuCursor = 2;
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Phone number entry: eleven digit slots drawn from num.png, a box on the next slot, and a 2
     * by 5 digit keypad moved with the arrows. Once the number is sent it shows a notice instead,
     * and a failure flashes a message for one frame.
     */
    private void drawPhoneInput(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (!netRequested) {
            try {
                // Loaded on first use only; a failed load leaves the image null.
                if (digitImage == null)
                    if (digitImage == null)
                        digitImage = Image.createImage("/num.png");
            } catch (Exception e) {
            }
            g.setColor(0xffffff);
            g.drawString("输入手机号码就有机会", screenWidth / 2, 1, 17);
            g.drawString("获得示例公司赠送的范", screenWidth / 2, 14, 17);

            g.drawString("冰冰签名剧照", screenWidth / 2, 27, 17);
            for (int i = 0; i < 11; i++) {
                if (phoneDigits[i] == -1)
                    continue;
                g.setClip(4 + 11 * i, 40, 11, 15);

                // The digit strip has 15 px before the first glyph, then 11 px per digit. The
                // 11x15 clip shows only digit phoneDigits[i]. A value of -1 marks an empty slot,
                // which is skipped.
                g.drawImage(digitImage, 4 + 11 * i - 15 - 11 * phoneDigits[i], 40, 20);
            }

            g.setClip(0, 0, screenWidth, screenHeight);
            if (digitCount < 9) {
                g.setColor(0xff);
                // digitCount is the entry position and marks slot 2 + digitCount. At 9 all 11 slots
                // are covered, and confirm replaces the box.
                g.drawRect(4 + 11 * (2 + digitCount), 40, 11, 15);
            } else {
                g.setColor(0xff00);
                g.drawString("确定", screenWidth / 2, screenHeight - 18, 17);
            }
            // Keypad digits 0 to 9 in two rows of five, 20 pixels apart; the digit equal to
            // menuCursor is drawn red, and up or down jumps the cursor by five to switch rows.
            for (int i = 0; i < 10; i++) {
                g.setColor(0xffffff);
                if (i == menuCursor)
                    g.setColor(0xff0000);
                g.drawString(i + "", 20 + i % 5 * 20, 65 + i / 5 * 20, 20);
            }
            g.setColor(0xffffff);
            g.drawString("删除", 2, screenHeight - 18, 20);
            g.drawString("取消", screenWidth - 2, screenHeight - 18, 24);
        } else {
            g.setColor(0xffffff);
            g.drawString("号码已发送", screenWidth / 2, screenHeight / 2 - 18, 17);
            g.drawString("请静候佳音", screenWidth / 2, screenHeight / 2, 17);
            g.drawString("确定", screenWidth - 2, screenHeight - 18, 24);
        }
        if (netFailed) {
            // the send failed: this frame says so, the next one shows the entry again
            netFailed = false;
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.drawString("\u7f51\u7edc\u8FDE\u63A5\u5931\u8D25", screenWidth / 2, screenHeight / 2 - 10, 17);
        }
    }

    /**
     * Fills a rectangle in colour c.
     */
    private static void fillColorRect(Graphics g, int c, int x, int y, int width, int height) {
        g.setColor(c);
        g.fillRect(x, y, width, height);

    }


    // Full health of an enemy type, used as the health bar's scale
    private int getMaxHitPoints(int i) {
        // Example: at difficulty 2, type 6 has 1000 points and type 8 has 40.
        switch (i) {
            case 3:
                return 50 * difficulty;
            case 6:
                return 500 * difficulty;
            case 7:
                return 200 * difficulty;
            case 8:
                return 20 * difficulty;
            case 11:
                return 100 * difficulty;
        }
        // Unlisted types count as 1, which keeps the health bar's divisor nonzero.
        return 1;
    }

    /**
     * Draws the portrait box at bottom-left with a red health bar and a blue mana bar, each 24
     * pixels tall at 30 points (15 points gives 12 pixels). It also shows the hit-streak number,
     * the faced enemy's health, the rage or sleep sign, and advances the skill clock; paint calls
     * it after paintPeople, so paintPlayer sees each skill value before it moves on.
     */
    private void drawHud(Graphics u) {
        drawFrameBox(u, 0, screenHeight - 31, 40, 31);
        u.drawImage(headImages[0], 3, screenHeight - 28, 20);
        u.setColor(0xff0000);
        u.fillRect(29, screenHeight - 3 - 24 * actors[playerIndex].hitPoints / 30, 3, 24 * actors[playerIndex].hitPoints / 30);
        u.setColor(0xff);
        u.fillRect(33, screenHeight - 3 - 24 * actors[playerIndex].manaPoints / 30, 3, 24 * actors[playerIndex].manaPoints / 30);
        if (talking) {
            u.setColor(0xf99da9);
            // talkTimer runs 0 to 100 and shrinks a 20 px pink cap above the blue bar, e.g. 50 leaves
            // 10 px.
            u.fillRect(33, screenHeight - 3 - 24 * actors[playerIndex].manaPoints / 30 - 20 + 20 * talkTimer / 100, 3, 20 - 20 * talkTimer / 100);
        }
        // Keeps the skill clock cycling inside its decade: values run 10 to 15, 20 to 25 or 30 to
        // 35, and a units digit of 6 drops back to the decade start, so 26 becomes 20.
        if (skillTimer > 0) {
            skillTimer++;
            if (skillTimer % 10 >= 6)
                skillTimer -= skillTimer % 10;
        }
        // The tens digit is drawn only from 10 up; the units sit 16 pixels to its right and the
        // strip's 15 pixel lead-in is drawn after them.
        if (hitStreak > 0) {
            if (hitStreak / 10 > 0) {
                u.setClip(10, 50, 11, 15);
                u.drawImage(digitImage, 10 - 11 * (hitStreak / 10) - 15, 50, 20);
            }
            u.setClip(10 + 16, 50, 11, 15);
            u.drawImage(digitImage, 10 + 16 - 11 * (hitStreak % 10) - 15, 50, 20);
            u.setClip(51 - 10, 50, 15, 15);
            u.drawImage(digitImage, 51 - 10, 50, 20);
            u.setClip(0, 0, screenWidth, screenHeight);
        }
        // Health bar of the enemy on the tile the player faces
        if (actors[playerIndex].targetCol != -1)
            if (mapLayers[0][actors[playerIndex].targetRow][actors[playerIndex].targetCol] >= 45) {
                u.setColor(0xff0000);
                // Tile values of 45 and above on layer 0 stand for enemies[value - 45]. The bar is
                // 30 px at full health, e.g. hitPoints 500 of a 1000 scale gives 15 px.
                u.fillRect(enemies[mapLayers[0][actors[playerIndex].targetRow][actors[playerIndex].targetCol] - 45].pixelX - 15 - cameraX, enemies[mapLayers[0][actors[playerIndex].targetRow][actors[playerIndex].targetCol] - 45].pixelY - 40 - cameraY, 30 * enemies[mapLayers[0][actors[playerIndex].targetRow][actors[playerIndex].targetCol] - 45].hitPoints / getMaxHitPoints(enemies[mapLayers[0][actors[playerIndex].targetRow][actors[playerIndex].targetCol] - 45].type), 3);

                u.setColor(0);
                u.drawRect(enemies[mapLayers[0][actors[playerIndex].targetRow][actors[playerIndex].targetCol] - 45].pixelX - 15 - cameraX, enemies[mapLayers[0][actors[playerIndex].targetRow][actors[playerIndex].targetCol] - 45].pixelY - 40 - cameraY, 30, 3);
            }
        // The rage sign shows for the first 14 frames of rage and bobs 2 pixels; the sleep sign
        // shows for rageTimer -1 to -3, moving right 10 pixels a step.
        if (rageTimer > 0 && rageTimer <= 14)
            u.drawImage(rageImage, screenWidth / 2, 40 + -2 * (rageTimer % 2), 17);
        else if (rageTimer < 0 && rageTimer >= -3)
            u.drawImage(sleepImage, screenWidth / 2 - 10 - 10 * (rageTimer), 50, 17);
        frame++;

    }

    /**
     * Frame for cutscene title text: a full-width box 34 pixels tall with a darker portrait slot
     * on the left.
     */
    private void drawBottomBar(Graphics g) {
        drawFrameBox(g, 0, screenHeight - 34, screenWidth, 34);
        drawFrameBox(g, 0, screenHeight - 34, 32, 34);
        g.setColor(0xa16700);
        g.fillRect(3, screenHeight - 31, 26, 28);

    }

    /**
     * Three nested outlines in two browns around a white fill, leaving one pixel clear at each
     * side.
     */
    private static void drawFrameBox(Graphics g, int x, int y, int width, int height) {
        g.setColor(0xffffff);
        g.fillRect(x + 1, y, width - 2, height);
        g.setColor(0xa16700);
        g.drawRect(x + 1, y, width - 2, height - 1);
        g.setColor(0xfda100);
        g.drawRect(x + 2, y + 1, width - 4, height - 3);
        g.setColor(0xa16700);
        g.drawRect(x + 3, y + 2, width - 6, height - 5);
    }

    /**
     * Sprite frames 0 and 2 go on the top corners and 1 and 3 on the bottom corners. A failed load
     * is retried on the next call.
     */
    private void drawDialogBox(Graphics g, int x, int y, int width, int height) {
        try {
            if (dialogSprite == null)
                dialogSprite = new Sprite(Image.createImage("/dialog.png"));
        } catch (Exception ex) {
        }
        // Corner pieces are drawn after the frame so they sit on top of it, anchored at their
        // bottom centre by drawSprite.
        drawFrameBox(g, x, y, width, height);
        drawSprite(g, dialogSprite, x + 8, y - 1 + 16, 0);
        drawSprite(g, dialogSprite, x + width - 16 + 8, y - 1 + 16, 2);
        drawSprite(g, dialogSprite, x + 8, y + height, 1);
        drawSprite(g, dialogSprite, x + width - 16 + 8, y + height, 3);
    }

    /**
     * Yes/no box with the question in dialogLines[0]: fire or the left soft key answer yes through
     * handleMenuAction(menuId, 1), the right soft key no through action 2.
     */
    private void drawConfirmDialog(Graphics r) {
        drawDialogBox(r, 0, screenHeight / 2 - 20, screenWidth, 40);
        r.setColor(0);
        r.drawString(dialogLines[0], screenWidth / 2, screenHeight / 2 - 13, 17);
        r.drawString("是", 23, screenHeight / 2, 20);
        r.drawString("否", screenWidth - 23, screenHeight / 2, 24);
    }

    private static void drawOutlinedText(Graphics graphics, String text, int x, int y, int outlineColor, int textColor) {
        // Eight copies offset by one pixel in the outline colour, then the text on top; anchor 17
        // centres it horizontally with y at the top.
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y - 1, 17);
        graphics.drawString(text, x - 1, y + 1, 17);
        graphics.drawString(text, x + 1, y - 1, 17);
        graphics.drawString(text, x + 1, y + 1, 17);
        graphics.drawString(text, x - 1, y, 17);
        graphics.drawString(text, x + 1, y, 17);
        graphics.drawString(text, x, y - 1, 17);
        graphics.drawString(text, x, y + 1, 17);
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, 17);
    }


	// 教程步骤：偶数步显示提示，奇数步等待玩家完成
	private void updateTutorial(){
		// Odd steps are advanced elsewhere: step 1 by the first kill, 3, 7 and 13 by picking up an
		// item, 5 by a kill in rage and 11 by a kill with rage off. Only step 9 and the final step
		// 15 check their condition here.
		switch (tutorialStep) {
		case 0:
		case 1:
			if (tutorialStep == 0) {
				setMessage("欢迎进入游戏教程，通过此教程能让你轻松上手。人物攻击分为普通连续技攻击和魔法技能攻击。控制三藏走到妖怪旁边，当怪物头上出现血条提示时，就可以不断按5键或者确定键进行连续技攻击。妖怪来追你啦，先试试吧！");
				tutorialStep = 1;
				return;
			}
			break;
		case 2:
		case 3:
			if (tutorialStep == 2) {
				setMessage("怪物死后会随机掉出魂魄，红色魂魄可以补给三分之一的生命，踩到魂魄上会自动吸取。还不快去吸魂！");
				tutorialStep = 3;
				return;
			}
			break;
		case 4:
		case 5:
			if (tutorialStep == 4) {
				setMessage("现在让我们来介绍一下三藏暴走模式，按3键，三藏会大喊爱你一万年，金箍棒被激活，此时三藏的普通攻击伤害值翻倍，不过魔法会不断减少，当魔法耗尽的时候金箍棒睡眠，快激活金箍棒去杀个妖怪试试看！");
				tutorialStep = 5;
				return;
			}
			break;
		case 6:
		case 7:
			if (tutorialStep == 6) {
				setMessage("蓝色魂魄可以补给三分之一魔法，吃了它吧！");
				tutorialStep = 7;
				return;
			}
			break;
		case 8:
		case 9:
			if (tutorialStep == 8) {
				setMessage("再次按3键能手动将金箍棒切换回睡眠状态，还有个小秘密要告诉你，当金箍棒睡眠之后，你的魔法值会慢慢增加哦，好啦，快照做！");
				tutorialStep = 9;
				return;
			}
			// Step 9 completes once rage is off (timer at 0 or regenerating).
			if (rageTimer <= 0) {
				tutorialStep = 10;
				return;
			}
			break;
		case 10:
		case 11:
			if (tutorialStep == 10) {
				setMessage("一共有两个魔法技能供你使用，一个是苍蝇拍，按数字0键使用，此为单体攻击技能，可以在短时间内进行连续三次15点伤害的拍打，并且消耗12魔法值，快趁现在有魔法，找个妖怪试试吧！");
				tutorialStep = 11;
				return;
			}
			break;
		case 12:
		case 13:
			if (tutorialStep == 12) {
				setMessage("紫色魂魄可以将所有属性补满，是个好东西哦！");
				tutorialStep = 13;
				return;
			}
			break;
		case 14:
		case 15:
			if (tutorialStep == 14) {
				setMessage("另外一个技能是大喇叭技能，属于声波攻击，按*键使用，它可以给一定范围内的所有妖怪造成20点伤害，并且消耗12魔法值，试试用它杀一个虾兵吧！");
				tutorialStep = 15;
				return;
			}
			// The end needs at least one horn use (command 11 counted by handleAction while the
			// tutorial runs) and a fourth counted kill.
			if (actionCounts[11] >= 1
					&& killCount >= 4) {
				setMessage("恭喜你顺利完成了游戏教程，再见！");
				tutorialOn = false;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Per-frame hero upkeep on walking stages: ends the talk skill, runs the rage mana cycle and
	 * picks the enemy the hero faces as targetCol and targetRow, which attacks and the HUD health
	 * bar read. Any exception is printed and the rest of the frame's upkeep skipped.
	 */
	private void updatePlayer() {
		try {
			
			// The target is chosen again every frame, so it is cleared first; -1 means no enemy is
			// faced.
			actors[playerIndex].targetCol = -1;
			actors[playerIndex].targetRow = -1;
			
			int i = 0;
			int dx = 0;
			int dy = 0;
			
			// The talk skill (说死你) lasts 100 frames. Ending it also resets skillTimer.
			if (talking) {
				talkTimer++;
				
				if (talkTimer >= 100) {
					talkTimer = 0;
					talking = false;
					skillTimer = 0;
				} 
			}
			
			// 暴走模式持续耗魔，魔法不足时开始回魔
			if (rageTimer>0) {
				// Above 0 the timer counts up while rage is on and drains one mana (manaPoints) at each
				// multiple of 14. At 0 mana it switches to regeneration at -1.
				if (rageTimer%14==0)
					actors[playerIndex].manaPoints--;
				rageTimer++;
				
				if (actors[playerIndex].manaPoints <= 0)
					rageTimer = -1;
				
			}else if (rageTimer == 0) {
				// Rage off with mana under 30 starts regeneration at -5.
				if(actors[playerIndex].manaPoints < 30)
					rageTimer = -5;					
				
			} else if (rageTimer < 0) {
				// Counting down, one mana returns each time the timer reaches a multiple of 16, so
				// the first comes 11 frames later at -16 and then every 16 frames; at 30 the cycle
				// stops at 0.
				rageTimer--;

				if (rageTimer % 16 == 0) {
					actors[playerIndex].manaPoints++;
				}

				if (actors[playerIndex].manaPoints >= 30) {
					actors[playerIndex].manaPoints = 30;
					rageTimer = 0;
				}
			}
			
			// 在面朝方向前方由近及远寻找目标
			for (int d = 1; d <= 2; d++) {
				// Rings in front of the hero at distance 1, then 2, each 2d + 1 tiles wide; facing
				// up at distance 1 this checks the three tiles one row up, left to right. The
				// first enemy found wins.
				for (int j = -d; j <= d; j++) {
					
					 if(actors[playerIndex].heading==1){
						 dx = j;
						 dy = -1 * d;
					 } else if(actors[playerIndex].heading==2){
						 dx = j;
						 dy = d;
					 } else if(actors[playerIndex].heading==3){
						 dx = -1 * d;
						 dy = j;
					 } else if(actors[playerIndex].heading==4){
						 dx = d;
						 dy = j;
					 }

					// hasEnemyAt checks the grid bounds, so tiles past a map edge answer false.
					if(hasEnemyAt(actors[playerIndex].cols + dx,
							actors[playerIndex].rows + dy)){
						actors[playerIndex].targetCol = actors[playerIndex].cols
								+ dx;
						actors[playerIndex].targetRow = actors[playerIndex].rows
								+ dy;
						break;
					}
					
				}

				// The inner break only leaves the ring loop; this one stops the search at the
				// nearer ring.
				if (actors[playerIndex].targetCol != -1)
					break;
				
			}

			return;
		} catch (Exception exception) {
			System.out.println("exception in do_people(): " + exception);
		}
	}

	
	/**
	 * Squared distance, so callers compare against squared radii and avoid square roots.
	 */
	private static int distanceSquared(int x1, int y1, int x2, int y2) {
		return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
	}

	/**
	 * Cells are 15 px wide and 8 px tall (cols = pixelX / 15, rows = pixelY / 8). In mapLayers[0] an
	 * enemy marks its cell as 45 + i and an actor as 41 + index, which is why killEnemy gets i +
	 * 45 and damage goes to actors[value - 41]. Any exception ends the pass for all remaining
	 * enemies this frame.
	 */
	private void updateMonsters() {
		try {

			for (int i = 0; i < enemies.length; i++) {
	
				// On airship stages a defeated enemy keeps going: it rises 15 pixels a frame and
				// cycles through headings 1 to 4, drawn by paint's own loop since it no longer has
				// a map tile.
				if ((stage == 5 || stage == 6) && enemies[i] != null && enemies[i].defeated) {
					enemies[i].pixelY -= 15;
	
					enemies[i].heading++;
	
					if (enemies[i].heading > 4)
						enemies[i].heading = 1;
					continue;
				}
	
				if (enemies[i] == null || enemies[i].defeated)
					continue;
	
				
				// Squared distance is compared with squared radii. viewRange 3 gives 45 px, so
				// the test becomes distSq <= 2025.
				int distSq = distanceSquared(actors[playerIndex].pixelX, actors[playerIndex].pixelY, enemies[i].pixelX, enemies[i].pixelY);
				
	
				// On airship stages enemies do not fight: the ship destroying one within 45 pixels
				// is all that happens.
				if (stage == 5 || stage == 6) {
					if (distSq <= 45 * 45){
							enemies[i].defeated = true;
							killEnemy(i + 45);
					}
					continue;
				} 
				
				// Pursuit is decided again each frame below.
				enemies[i].pursuing = false;
	
				// While the talk skill lasts, an enemy that stays within 45 px for 85 frames takes
				// 200 damage. Leaving the radius resets the count.
				if (talking && distSq <= 45 * 45) {
					enemies[i].stunTicks++;
	
					if (enemies[i].stunTicks >= 85) {
						enemies[i].hitPoints -= 200;
						enemies[i].lastDamage = 99;
						enemies[i].stunTicks = 0;
						if (enemies[i].hitPoints <= 0)
							killEnemy(i + 45);
	
						enemies[i].recoiling = true;
						enemies[i].recoilTimer = 0;
						continue;
					}
				} else
					enemies[i].stunTicks = 0;
	
				// 范围技能伤害
				if(skillTimer == 33 && distSq <= 60 * 60){
	
					// The horn lands on the single frame skillTimer is 33, hitting every enemy
					// within 60 pixels for 20 and adding to the hit streak.
					enemies[i].hitPoints -= 20;
					enemies[i].lastDamage = 30;
	
					countHit();
	
					if (enemies[i].hitPoints <= 0)
						killEnemy(i + 45);
	
					enemies[i].recoiling = true;
					enemies[i].recoilTimer = 0;
				}
	
				// 怪攻击主人
				if (enemies[i].type == 11 && enemies[i].attackTimer >= 1) {
	
					// A type 11 enemy that has started attacking stays in place here, recovering
					// from hurt and striking every speed ticks. speed must be
					// nonzero for the modulo.
					if (enemies[i].recoiling) {
	
						enemies[i].recoilTimer++;
	
						if (enemies[i].recoilTimer >= 6) {
							enemies[i].recoilTimer = 0;
							enemies[i].recoiling = false;
						}
	
					}
					// While casting, counter 1 and actionState 2 hold the attack pose; reaching a
					// multiple of speed sets counter back to 0 for the strike frame.
					enemies[i].counter = 1;
					enemies[i].actionState = 2;
					enemies[i].attackTimer++;
	
					if (enemies[i].attackTimer % enemies[i].speed == 0) {
						enemies[i].counter = 0;
						// invincible blocks damage to the player, but the attack timer still resets.
						if(!invincible){
						// The cast lands on the tile recorded when the enemy started attacking;
						// only an actor still standing there (41 to 44) loses 2 health.
						if (mapLayers[0][enemies[i].targetRow][enemies[i].targetCol] >= 41 && mapLayers[0][enemies[i].targetRow][enemies[i].targetCol] < 45) {
							// 人物被怪打到动画
							actors[mapLayers[0][enemies[i].targetRow][enemies[i].targetCol] - 41].actionState = 2;
							actors[mapLayers[0][enemies[i].targetRow][enemies[i].targetCol] - 41].counter = 0;
							actors[mapLayers[0][enemies[i].targetRow][enemies[i].targetCol] - 41].hitPoints -= 2;
							if (actors[mapLayers[0][enemies[i].targetRow][enemies[i].targetCol] - 41].hitPoints <= 0) {
								endState = 2;
							
							}
						}
						}
						// After a strike the timer restarts at 0 and the enemy returns to walking
						// until the attack branch below starts it again.
						enemies[i].attackTimer = 0;
						enemies[i].actionState = 1;
						
					}
					
					continue;
				}
	
				// 玩家进入视野时开始追逐
				if (!enemies[i].recoiling && enemies[i].pixelX > (cameraX - 30) && enemies[i].pixelX < (cameraX+ screenWidth + 30)
						&& enemies[i].pixelY > (this.cameraY - 30) && enemies[i].pixelY < (this.cameraY+ screenHeight + 30)) {
	
					// Chasing needs the enemy within 30 px of the visible screen and within
					// viewRange × 15 px. The target is the player's current cell.
					if (distSq <= (enemies[i].viewRange * TILE_WIDTH) * (enemies[i].viewRange * TILE_WIDTH)) {
						enemies[i].pursuing = true;
						enemies[i].targetCol = actors[playerIndex].cols;
						enemies[i].targetRow = actors[playerIndex].rows;
					}
				}
	
				// 受击硬直
				if (enemies[i].recoiling) {
					// A hit enemy freezes for 6 frames and skips all movement.
					enemies[i].recoilTimer++;
	
					if (enemies[i].recoilTimer >= 6) {
						enemies[i].recoilTimer = 0;
						enemies[i].recoiling = false;
					}
					continue;
				}
	
				// 攻击行为
				if (distSq <= (enemies[i].attackReach * TILE_WIDTH) * (enemies[i].attackReach * TILE_WIDTH)) {
	
					// 追逐策略
					int dx = actors[playerIndex].pixelX - enemies[i].pixelX;
					int dy = actors[playerIndex].pixelY - enemies[i].pixelY;
	
					// Within attackReach tiles the enemy strikes when lined up within 6 pixels on
					// either axis; otherwise it steps along the axis with the smaller gap to line
					// up.
					if (Math.abs(dx) <= 1 * 6 || Math.abs(dy) <= 1 * 6) {
					
						// The first frame of an attack turns the enemy towards its target and
						// starts attackTimer at 1; type 11 then leaves the work to its casting
						// branch on later frames.
						if (enemies[i].actionState != 2) {
							enemies[i].heading = getDirection(enemies[i].cols,
									enemies[i].rows, enemies[i].targetCol, enemies[i].targetRow);
							enemies[i].counter = 0;
							enemies[i].actionState = 2;
							enemies[i].attackTimer = 1;
	
							if (enemies[i].type == 11) {
								enemies[i].counter = 1;
								continue;
							}
						}
						
						// Melee enemies hit every speed frames for 2 against the actor marked on
						// the target tile, then attackTimer counts on.
						if (enemies[i].attackTimer % enemies[i].speed == 0) {
							enemies[i].counter = 1;
							if(!invincible){
								actors[mapLayers[0][enemies[i].targetRow][enemies[i].targetCol] - 41].actionState = 2;
								actors[mapLayers[0][enemies[i].targetRow][enemies[i].targetCol] - 41].counter = 0;
								actors[mapLayers[0][enemies[i].targetRow][enemies[i].targetCol] - 41].hitPoints -= 2;
								if (actors[mapLayers[0][enemies[i].targetRow][enemies[i].targetCol] - 41].hitPoints <= 0) {
									endState = 2;
								}
							}
						}
							enemies[i].attackTimer++;
						
						continue;
	
					} 
					// Example: dx 40, dy 10 gives |dx| > |dy|, so the enemy moves down (2) to line
					// up vertically rather than closing the 40 pixels.
					if (Math.abs(dx) < Math.abs(dy)) {
						if (dx > 0) {
							enemies[i].actionState = 1;
							enemies[i].selectedIndex = 4;
						} else {
							enemies[i].actionState = 1;
							enemies[i].selectedIndex = 3;
						}
					} 
					else if (dy > 0) {
						enemies[i].actionState = 1;
						enemies[i].selectedIndex = 2;
					} else{
						enemies[i].actionState = 1;
						enemies[i].selectedIndex = 1;
					}
				} else if (enemies[i].pursuing) {
					enemies[i].actionState = 1;
					enemies[i].selectedIndex = getDirection(enemies[i].cols, enemies[i].rows,
							enemies[i].targetCol, enemies[i].targetRow);
	
					// moveActor only tests the next tile; when it is blocked the enemy drops the
					// chase and falls back to patrolling.
					if (!moveActor(enemies[i], enemies[i].selectedIndex)) {
						enemies[i].targetRow = -1;
						enemies[i].targetCol = -1;
						enemies[i].pursuing = false;
					}
	
				} else if (enemies[i].targetCol != -1 && enemies[i].targetRow != -1) {
					// Still holding a target from an earlier frame while no longer chasing, the
					// enemy heads back to its current patrol point.
					enemies[i].targetCol = enemies[i].patrolPath[enemies[i].patrolIndex][0];
					enemies[i].targetRow = enemies[i].patrolPath[enemies[i].patrolIndex][1];
					enemies[i].selectedIndex = getDirection(enemies[i].cols, enemies[i].rows,
							enemies[i].targetCol, enemies[i].targetRow);
				}
	
				// 巡逻模式
				if ((enemies[i].targetCol == -1 && enemies[i].targetRow == -1)
						&& (enemies[i].cols != enemies[i].patrolPath[enemies[i].patrolIndex][0] || enemies[i].rows != enemies[i].patrolPath[enemies[i].patrolIndex][1])) {
					// With no target and away from its patrol point, the enemy walks back to it.
					enemies[i].targetCol = enemies[i].patrolPath[enemies[i].patrolIndex][0];
					enemies[i].targetRow = enemies[i].patrolPath[enemies[i].patrolIndex][1];
					enemies[i].selectedIndex = getDirection(enemies[i].cols, enemies[i].rows,enemies[i].targetCol, enemies[i].targetRow);
				}
	
				// At the patrol point the index steps forward or back and turns at either end, so
				// the enemy walks the path to and fro; a one-point path never steps.
				if ((enemies[i].targetCol == -1 && enemies[i].targetRow == -1)
						&& (enemies[i].cols == enemies[i].patrolPath[enemies[i].patrolIndex][0] && enemies[i].rows == enemies[i].patrolPath[enemies[i].patrolIndex][1])
						&& enemies[i].patrolPath.length != 1) {
					if (enemies[i].patrolForward) {
						enemies[i].patrolIndex++;
						if (enemies[i].patrolIndex >= enemies[i].patrolPath.length - 1)
							enemies[i].patrolForward = !enemies[i].patrolForward;
					} else {
						enemies[i].patrolIndex--;
						if (enemies[i].patrolIndex <= 0)
							enemies[i].patrolForward = !enemies[i].patrolForward;
					}
					enemies[i].targetCol = enemies[i].patrolPath[enemies[i].patrolIndex][0];
					enemies[i].targetRow = enemies[i].patrolPath[enemies[i].patrolIndex][1];
					enemies[i].selectedIndex = getDirection(enemies[i].cols, enemies[i].rows,
							enemies[i].targetCol, enemies[i].targetRow);
				}
	
				if (enemies[i].patrolPath.length == 1 && enemies[i].actionState != 2)// 静止模式
					enemies[i].actionState = 0;
	
				// Walking moves 4 pixels a frame in selectedIndex's direction, but only when
				// moveActor allows that step.
				if ((enemies[i].targetCol != -1 && enemies[i].targetRow != -1)
						&& enemies[i].actionState != 2) {
					int dir = enemies[i].selectedIndex;
					enemies[i].heading = dir;
					enemies[i].actionState = 1;
	
					if (dir == 1 && moveActor(enemies[i], 1))
						enemies[i].pixelY -= 2 * 2;
					if (dir == 2 && moveActor(enemies[i], 2))
						enemies[i].pixelY += 2 * 2;
					if (dir == 3 && moveActor(enemies[i], 3))
						enemies[i].pixelX -= 2 * 2;
					if (dir == 4 && moveActor(enemies[i], 4))
						enemies[i].pixelX += 2 * 2;
	
					// 跨过格子时更新地图占位
					if (enemies[i].cols != enemies[i].pixelX / TILE_WIDTH
							|| enemies[i].rows != enemies[i].pixelY / TILE_HEIGHT) {
						// The old tile's layer 0 value becomes -1 (empty) and its weight of 3 is
						// taken back; reaching the target tile clears the target so patrol picks
						// the next point.
						mapLayers[0][enemies[i].rows][enemies[i].cols] = -1;
						mapLayers[1][enemies[i].rows][enemies[i].cols] -= 3;
	
						enemies[i].stepsTaken++;
	
						enemies[i].cols = enemies[i].pixelX / TILE_WIDTH;
						enemies[i].rows = enemies[i].pixelY / TILE_HEIGHT;
						mapLayers[0][enemies[i].rows][enemies[i].cols] = (byte) (45 + i);
						mapLayers[1][enemies[i].rows][enemies[i].cols] += 3;
						if (enemies[i].cols == enemies[i].targetCol
								&& enemies[i].rows == enemies[i].targetRow) {
							enemies[i].targetCol = -1;
							enemies[i].targetRow = -1;
						}
					}
	
				}
	
			}
	
	
		} catch (Exception exception1) {
			System.out.println((new StringBuffer()).append("aaa exp ").append(exception1).toString());
		}
	}

	// 每9个字符分为一行
	private void setMessage(String message) {
		// Input is cleared so the key that caused the message is not replayed behind it.
		command = 9;
		heldCommand = 9;

		pendingText = message;
		// The line count rounds up: 20 characters give three lines of 9, 9 and 2.
		textLines = new String[pendingText.length() % 9 == 0 ? pendingText.length() / 9 : pendingText.length() / 9 + 1];

		for (int i = 0; i < textLines.length; i++) {
			textLines[i] = (i != textLines.length - 1) ? pendingText.substring(i * 9, i * 9 + 9) : pendingText.substring(i * 9, pendingText.length());
		}
		// Paging starts at the first line.
		dialogScroll = 0;
		creditsPage = 9;
	}

	// 返回方向：1上 2下 3左 4右
	private static int getDirection(int i, int j, int k, int l) {
		// Absolute gaps; with both nonzero it returns the axis whose gap is smaller or equal in
		// the vertical case. Example: from (0, 0) to (5, 2) gives |dx| 5 >= |dy| 2, so 2 (down).
		// The same point returns 4.
		int i1 = i - k;
		int j1 = j - l;

		if (i1 < 0) {
			i1 = -1 * i1;
		}

		if (j1 < 0) {
			j1 = -1 * j1;
		}

		if (j1 == 0) {
			return i <= k ? 4 : 3;
		}

		if (i1 == 0) {
			return j <= l ? 2 : 1;
		}

		if (i1 >= j1) {
			return j <= l ? 2 : 1;
		}
		return i <= k ? 4 : 3;
	}

	private void saveChapter(int stage) {
		// Reloading first makes sure savedChapter matches the store, so progress only ever moves
		// forward.
		loadProgress();
		if (savedChapter < stage) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(stream);
			try {
				// DataOutputStream.write stores the low 8 bits of stage as a single byte, which
				// loadProgress reads back with read().
				data.write(stage);
				byte[] bytes = stream.toByteArray();
				RecordStore store = RecordStore.openRecordStore("DaHua", true);
				if (store.getNumRecords() == 0) {
					store.addRecord(bytes, 0, bytes.length);
				} else {
					// Record 1 is the only record this class uses.
					store.setRecord(1, bytes, 0, bytes.length);
				}
				store.closeRecordStore();
			} catch (Exception ex) {
				System.out.println("error in save " + ex);
			}
		}
	}


    /**
     * Reads the saved chapter from record 1; an empty store gives 1. When the store does not exist
     * yet, openRecordStore with createIfNecessary false throws, and savedChapter keeps its
     * previous value.
     */
    private void loadProgress() {
        try {
            RecordStore record = RecordStore.openRecordStore("DaHua", false);
            int numRecords = record.getNumRecords();
            if (numRecords == 0) {
                savedChapter = 1;
                record.closeRecordStore();
                return;
            }
            System.out.println(new StringBuffer().append("records num = ").append(numRecords).toString());
            byte[] buffer = record.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
            DataInputStream dis = new DataInputStream(bais);
            savedChapter = dis.read();
            dis.close();
            record.closeRecordStore();
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }

    /**
     * Reads a pack of images: an int count, then for each a short byte length and that many bytes
     * of image data. index -1 decodes all; otherwise only that entry is built and the others stay
     * null. Any failure closes the stream and returns null.
     */
    private Sprite[] loadSprites(String resourceName, int index) {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(getClass().getResourceAsStream(resourceName));
            Sprite[] sprites = new Sprite[dis.readInt()];
            for (int i = 0; i < sprites.length; i++) {
                int imageLen = dis.readShort();
                if (index == -1) {
                    byte[] buffer = new byte[imageLen];
                    dis.readFully(buffer);
                    sprites[i] = new Sprite(Image.createImage(buffer, 0, imageLen));
                    continue;
                }
                // only the requested image is decoded, the others are skipped
                if (i != index) {
                    dis.skipBytes(imageLen);
                    continue;
                }
                byte[] buffer = new byte[imageLen];
                dis.readFully(buffer);
                sprites[i] = new Sprite(Image.createImage(buffer, 0, imageLen));
            }
            dis.close();
            return sprites;
        } catch (Exception ex) {
            closeQuietly(dis);
            return null;
        }
    }

    private void handleAction() {
        // Nothing moves while a message or dialog is shown, or after the stage has ended.
        if (pendingText != null || dialogText != null) {
            return;
        }
        if (endState != 0) {
            return;
        }
        // Directions 0-3 always pass. Any other command is handled only while heldCommand is 9,
        // and it then replaces heldCommand.
        if (!(command == 2 || command == 3 || command == 0 || command == 1)) {
            if (heldCommand != 9) {
                return;
            }
            heldCommand = command;
        }
        // Counted after the held-key filter, so one press counts once.
        if (tutorialOn) {
            actionCounts[command]++;
        }
        // && binds tighter than ||, so actionState 2 always discards the input, while actionState 3
        // discards it only while comboTimer is negative, as it is after a fourth combo hit sets it
        // to -10.
        if (comboTimer < 0 && actors[playerIndex].actionState == 3 || actors[playerIndex].actionState == 2) {
            return;
        }
        // Airship stages: the arrows only nudge the ship 4 pixels, and a nudge into a tile
        // isBlocked refuses ends the game; updateAirship drives the ship forward on its own.
        if (stage == 5 || stage == 6) {
            int cols = actors[0].pixelX / 15;
            int rows = actors[0].pixelY / 8;
            switch (command) {
                case 0: {
                    if (!isBlocked(actors[0], 1)) {
                        actors[playerIndex].pixelY -= 4;
                    } else {
                        endState = 2;
                    }
                    break;
                }
                case 1: {
                    if (!isBlocked(actors[0], 2)) {
                        actors[playerIndex].pixelY += 4;
                    } else {
                        endState = 2;
                    }
                    break;
                }
                case 2: {
                    if (!isBlocked(actors[0], 3)) {
                        actors[playerIndex].pixelX -= 4;
                    } else {
                        endState = 2;
                    }
                    break;
                }
                case 3: {
                    if (!isBlocked(actors[0], 4)) {
                        actors[playerIndex].pixelX += 4;
                    } else {
                        endState = 2;
                    }
                    break;
                }
                case 5: {
                    soundEnabled = !soundEnabled;
                    if (!soundEnabled) {
                        musicPaused = true;
                        if (dialogText == null) {
                            setMessage("\u97f3\u6548\u5173\u95ed");
                        }
                    } else {
                        musicPaused = false;
                        if (dialogText == null) {
                            setMessage("\u97f3\u6548\u6253\u5f00");
                        }
                    }
                    break;
                }
            }
            // The hero's 41 mark and weight 4 follow it to the new tile and the old tile becomes
            // 0.
            int newCols = actors[playerIndex].cols = actors[playerIndex].pixelX / 15;
            int newRows = actors[playerIndex].rows = actors[playerIndex].pixelY / 8;
            if (newCols != cols || rows != newRows) {
                mapLayers[1][newRows][newCols] += 4;
                mapLayers[1][rows][cols] -= 4;
                mapLayers[0][newRows][newCols] = 41;
                mapLayers[0][rows][cols] = 0;
            }
            return;
        }
        // Walking stages: an arrow sets the heading and walks, restarting the walk animation only
        // when the hero was not already walking.
        switch (command) {
            case 0: {
                actors[playerIndex].heading = 1;
                if (actors[playerIndex].actionState != 1) {
                    actors[playerIndex].actionState = 1;
                    actors[playerIndex].counter = 0;
                }
                moveHero(1);
                break;
            }
            case 1: {
                actors[playerIndex].heading = 2;
                if (actors[playerIndex].actionState != 1) {
                    actors[playerIndex].actionState = 1;
                    actors[playerIndex].counter = 0;
                }
                moveHero(2);
                break;
            }
            case 2: {
                actors[playerIndex].heading = 3;
                if (actors[playerIndex].actionState != 1) {
                    actors[playerIndex].actionState = 1;
                    actors[playerIndex].counter = 0;
                }
                moveHero(3);
                break;
            }
            case 3: {
                actors[playerIndex].heading = 4;
                if (actors[playerIndex].actionState != 1) {
                    actors[playerIndex].actionState = 1;
                    actors[playerIndex].counter = 0;
                }
                moveHero(4);
                break;
            }
            case 4: {
                talking = false;
                talkTimer = 0;
                skillTimer = 0;
                // The first fire press starts an attack on the faced enemy, if any.
                if (actors[playerIndex].actionState != 3) {
                    actors[playerIndex].actionState = 3;
                    actors[playerIndex].counter = 0;
                    attackCount = 0;
                    attackCount++;
                    // The opening hit deals 2, or 4 while rageTimer is positive, and restarts
                    // the combo count at 1.
                    attackEnemy(rageTimer > 0 ? 4 : 2);
                    comboTimer = 0;
                    break;
                }
                // Further presses count only once comboTimer is positive, i.e. after paintPlayer
                // has reached the attack's last frame; each also steps the hero 1 pixel forward.
                if (comboTimer > 0) {
                    attackCount++;
                    moveHero(actors[playerIndex].heading);
                    // the fourth hit of a combo deals double damage
                    if (attackCount == 4) {
                        comboTimer = -10;
                        attackEnemy(rageTimer > 0 ? 8 : 4);
                    } else {
                        comboTimer = 0;
                        attackEnemy(rageTimer > 0 ? 4 : 2);
                    }
                }
                break;
            }
            case 5: {
                soundEnabled = !soundEnabled;
                if (!soundEnabled) {
                    musicPaused = true;
                    if (dialogText == null) {
                        setMessage("\u97f3\u6548\u5173\u95ed");
                    }
                } else {
                    musicPaused = false;
                    System.out.println("open music");
                    if (dialogText == null) {
                        setMessage("\u97f3\u6548\u6253\u5f00");
                    }
                }
                break;
            }
            case 6: {
                // Activating costs 5 manaPoints and needs more than 5, so 6 leaves 1. Switching off is
                // free and sets rageTimer to -1.
                if (actors[playerIndex].manaPoints > 5 && rageTimer <= 0) {
                    actors[playerIndex].manaPoints -= 5;
                    rageTimer = 1;
                } else if (rageTimer > 0) {
                    rageTimer = -1;
                }
                break;
            }
            case 9: { // 不行动
                // Idle does not interrupt actionState states 2, 3, 5, 6, 7 and 8. Any other state
                // drops back to 0.
                if (actors[playerIndex].actionState == 7 || actors[playerIndex].actionState == 2
                        || actors[playerIndex].actionState == 3 || actors[playerIndex].actionState == 5
                        || actors[playerIndex].actionState == 8 || actors[playerIndex].actionState == 6) {
                    break;
                }
                actors[playerIndex].actionState = 0;
                actors[playerIndex].counter = 0;
                break;
            }
            // Every skill first ends the talk skill and its clock, so only one skill runs at a
            // time.
            case 11: {
                talking = false;
                talkTimer = 0;
                skillTimer = 0;
                useSkill(3);
                break;
            }
            case 12: {
                talking = false;
                talkTimer = 0;
                skillTimer = 0;
                useSkill(2);
                break;
            }
            case 13: {
                // useSkill(1) sets talking, so this fires once until command 4, 11 or 12
                // clears it.
                if (!talking) {
                    useSkill(1);
                }
                break;
            }
            default: {
                command = 9;
                break;
            }
        }
    }

    /**
     * Damages the enemy on the hero's target tile, if any: counts the hit for the streak, kills it
     * at 0 or below and starts its 6-frame recoil. Example: 4 damage on a type 8 enemy with 20
     * points at difficulty 1 leaves 16.
     */
    private void attackEnemy(int damage) {
        byte enemy;
        // enemies are stored on map layer 0 as 45 + their index
        if (actors[playerIndex].targetCol == -1
                || (enemy = mapLayers[0][actors[playerIndex].targetRow][actors[playerIndex].targetCol]) < 45) {
            return;
        }
        // lastDamage is what drawNumber shows above the recoiling enemy.
        enemies[enemy - 45].hitPoints -= damage;
        enemies[enemy - 45].lastDamage = damage;
        countHit();
        if (enemies[enemy - 45].hitPoints <= 0) {
            killEnemy(enemy);
        }
        enemies[enemy - 45].recoiling = true;
        enemies[enemy - 45].recoilTimer = 0;
    }

    private void moveHero(int dir) {
        // Steps are 6 pixels, or 1 while attacking (actionState 3). Tiles are 15x8: x / 15 is the
        // column and y / 8 the row, so (47, 20) is column 3, row 2.
        int speed = 6;
        if (actors[playerIndex].actionState == 3) {
            speed = 1;
        }
        // The old tile is taken before moving so a tile change can be seen afterwards.
        int oldCol = actors[playerIndex].pixelX / 15;
        int oldRow = actors[playerIndex].pixelY / 8;
        switch (dir) {
            case 1:
                if (moveActor(actors[playerIndex], 1)) {
                    GameBoard gameBoard = actors[playerIndex];
                    gameBoard.pixelY -= speed;
                }
                break;
            case 2:
                if (moveActor(actors[playerIndex], 2)) {
                    GameBoard gameBoard = actors[playerIndex];
                    gameBoard.pixelY += speed;
                }
                break;
            case 3:
                if (moveActor(actors[playerIndex], 3)) {
                    GameBoard gameBoard = actors[playerIndex];
                    gameBoard.pixelX -= speed;
                }
                break;
            case 4:
                if (moveActor(actors[playerIndex], 4)) {
                    GameBoard gameBoard = actors[playerIndex];
                    gameBoard.pixelX += speed;
                }
        }
        // When the hero crosses into a new tile, its 41 mark moves there, the old tile becomes -1
        // and weight 4 moves on layer 1.
        int newCol = actors[playerIndex].cols = actors[playerIndex].pixelX / 15;
        int newRow = actors[playerIndex].rows = actors[playerIndex].pixelY / 8;
        if (newCol != oldCol || oldRow != newRow) {
            mapLayers[1][newRow][newCol] += 4;
            mapLayers[1][oldRow][oldCol] -= 4;
            mapLayers[0][newRow][newCol] = mapLayers[0][oldRow][oldCol];
            mapLayers[0][oldRow][oldCol] = -1;
            // Events trigger on the 3x3 block around column eventCols[0], row eventRows[0], and
            // only on the step that changes cell.
            if (stage == 3
                    && (newCol >= eventCols[0] - 1 && newCol <= eventCols[0] + 1
                    && newRow >= eventRows[0] - 1 && newRow <= eventRows[0] + 1)) {
                initCarton(2);
                return;
            }
            if (stage == 9
                    && (newCol >= eventCols[0] - 1 && newCol <= eventCols[0] + 1
                    && newRow >= eventRows[0] - 1 && newRow <= eventRows[0] + 1)) {
                initCarton(7);
                return;
            }
            if (stage == 11
                    && (newCol >= eventCols[0] - 1 && newCol <= eventCols[0] + 1
                    && newRow >= eventRows[0] - 1 && newRow <= eventRows[0] + 1)) {
                if (killCount >= 9) {
                    initCarton(9);
                    return;
                }
                setMessage("\u5c3d\u53ef\u80fd\u591a\u7684\u6253\u5012\u5929\u5175");
            }
        }
        // keep the camera centred on the hero, clamped to the map borders
        boolean needsReset = false;
        // Each axis is checked against the screen centre both ways; clamps keep 30 pixels (two
        // tiles) inside the map horizontally and 16 pixels vertically, and any change redraws the
        // ground.
        if (actors[playerIndex].pixelX < screenWidth / 2 + cameraX) {
            cameraX = actors[playerIndex].pixelX - screenWidth / 2;
            needsReset = true;
            if (cameraX < 30) {
                cameraX = 30;
            }
            if (cameraX > mapWidthTiles * 15 - screenWidth - 30) {
                cameraX = mapWidthTiles * 15 - screenWidth - 30;
            }
        }
        if (actors[playerIndex].pixelX > screenWidth / 2 + cameraX) {
            cameraX = actors[playerIndex].pixelX - screenWidth / 2;
            needsReset = true;
            if (cameraX < 30) {
                cameraX = 30;
            }
            if (cameraX > mapWidthTiles * 15 - screenWidth - 30) {
                cameraX = mapWidthTiles * 15 - screenWidth - 30;
            }
        }
        if (actors[playerIndex].pixelY < screenHeight / 2 + cameraY) {
            cameraY = actors[playerIndex].pixelY - screenHeight / 2;
            needsReset = true;
            if (cameraY < 16) {
                cameraY = 16;
            }
            if (cameraY > mapHeightTiles * 8 - screenHeight - 16) {
                cameraY = mapHeightTiles * 8 - screenHeight - 16;
            }
        }
        if (actors[playerIndex].pixelY > screenHeight / 2 + cameraY) {
            cameraY = actors[playerIndex].pixelY - screenHeight / 2;
            needsReset = true;
            if (cameraY < 16) {
                cameraY = 16;
            }
            if (cameraY > mapHeightTiles * 8 - screenHeight - 16) {
                cameraY = mapHeightTiles * 8 - screenHeight - 16;
            }
        }
        if (needsReset) {
            paintMap(backGraphics);
        }
    }

    /**
     * Starts one of three skills by paying mana and setting skillTimer to the skill's decade;
     * drawHud then advances the clock while paintPlayer and updateMonsters apply the effect at set
     * values.
     */
    private void useSkill(int skill) {
        System.out.println(new StringBuffer().append("skill ").append(skill).toString());
        switch (skill) {
            case 1: {
                // Skill 1 costs 25 manaPoints, and skills 2 and 3 cost 12. With too little manaPoints nothing
                // happens and skillTimer keeps its value.
                if (actors[playerIndex].manaPoints >= 25) {
                    talking = true;
                    talkTimer = 0;
                    GameBoard gameBoard = actors[playerIndex];
                    gameBoard.manaPoints -= 25;
                    skillTimer = 10;
                }
                break;
            }
            case 2: {
                if (actors[playerIndex].manaPoints >= 12) {
                    skillTimer = 20;
                    GameBoard gameBoard = actors[playerIndex];
                    gameBoard.manaPoints -= 12;
                }
                break;
            }
            case 3: {
                if (actors[playerIndex].manaPoints >= 12) {
                    skillTimer = 30;
                    GameBoard gameBoard = actors[playerIndex];
                    gameBoard.manaPoints -= 12;
                }
                break;
            }
        }
    }

    private void killEnemy(int enemyIndex) {
        // Takes the enemy's layer 0 value, 45 plus its index, not the index itself.
        System.out.println(new StringBuffer().append("kill enemy ").append(enemyIndex).toString());
        enemies[enemyIndex - 45].recoiling = false;
        enemies[enemyIndex - 45].targetCol = -1;
        enemies[enemyIndex - 45].targetRow = -1;
        // The tile is cleared to 0 and the enemy's weight of 3 removed.
        mapLayers[0][enemies[enemyIndex - 45].rows][enemies[enemyIndex - 45].cols] = 0;
        mapLayers[1][enemies[enemyIndex - 45].rows][enemies[enemyIndex - 45].cols] -= 3;
        if (stage != 5) {
            // random drop: 2, 1 or 0 is an item tile (37 + item), 3 drops nothing
            int rnd = Math.abs(random.nextInt()) % 10;
            // A roll of 0 to 9: 0 and 1 drop a full restore (39), 2 to 5 mana (38), 6 to 8 health
            // (37) and 9 nothing. Stage 5 skips the roll and the kill count.
            int item = rnd >= 0 && rnd <= 1 ? 2 : (rnd >= 2 && rnd <= 5 ? 1 : (rnd >= 6 && rnd <= 8 ? 0 : 3));
            killCount++;
            if (stage == 3 && tutorialOn) {
                // In the tutorial the second kill counts only while rageTimer is positive, and the
                // third only while it is off. Otherwise killCount is stepped back and a hint is
                // shown, though the enemy still dies.
                if (killCount == 1) {
                    item = 0;
                    tutorialStep = 2;
                }
                if (killCount == 2) {
                    if (rageTimer > 0) {
                        item = 1;
                        tutorialStep = 6;
                    } else {
                        setMessage("\u8bf7\u5c06\u91d1\u7b8d\u68d2\u6fc0\u6d3b\u540e\u518d\u6740\u5996");
                        --killCount;
                    }
                }
                if (killCount == 3) {
                    if (rageTimer <= 0) {
                        item = 2;
                        tutorialStep = 12;
                    } else {
                        setMessage("\u8bf7\u5c06\u91d1\u7b8d\u68d2\u7761\u7720\u540e\u518d\u6740\u5996");
                        --killCount;
                    }
                }
            } else if (stage == 4) {
                // This returns before the drop, the defeated flag and the stage-7 check. Stage 10's
                // type-6 enemy below does the same.
                initCarton(3);
                return;
            }
            // Killing stage 10's type 6 enemy starts chapter 8's scene instead of dropping an
            // item.
            if (stage == 10 && enemies[enemyIndex - 45].type == 6) {
                initCarton(8);
                return;
            }
            if (item != 3) {
                mapLayers[0][enemies[enemyIndex - 45].rows][enemies[enemyIndex - 45].cols] = (byte) (37 + item);
            }
        }
        enemies[enemyIndex - 45].defeated = true;
        // On stage 7 the second counted kill starts chapter 6's scene.
        if (stage == 7 && killCount == 2) {
            initCarton(6);
        }
        System.out.println(new StringBuffer().append("killnum ").append(killCount).toString());
    }

    /**
     * Tests the tile one step from the actor's tile in direction 1 to 4 against layer 1; 0, 1 and
     * 5 pass. It does not move the actor, the caller does. A passing step also takes any item
     * there, crediting actors[playerIndex]: 37 gives 10 health, 38 gives 10 mana, 39 gives 30 of
     * each.
     */
    private boolean moveActor(GameBoard actor, int direction) {
        boolean ok = false;
        int cols = actor.pixelX / 15;
        int rows = actor.pixelY / 8;
        int xl = 0;
        int yl = 0;
        switch (direction) {
            case 1:
                --yl;
                break;
            case 2:
                ++yl;
                break;
            case 3:
                --xl;
                break;
            case 4:
                ++xl;
        }
        if (mapLayers[1][rows + yl][cols + xl] == 0 || mapLayers[1][rows + yl][cols + xl] == 1
                || mapLayers[1][rows + yl][cols + xl] == 5) {
            ok = true;
            // picking up an item tile restores health and/or mana
            if (mapLayers[0][rows + yl][cols + xl] == 37) {
                actors[playerIndex].hitPoints += 10;
            } else if (mapLayers[0][rows + yl][cols + xl] == 38) {
                GameBoard gameBoard = actors[playerIndex];
                gameBoard.manaPoints += 10;
            } else if (mapLayers[0][rows + yl][cols + xl] == 39) {
                actors[playerIndex].hitPoints += 30;
                GameBoard gameBoard = actors[playerIndex];
                gameBoard.manaPoints += 30;
            }
            // These caps run after every allowed step, not only after pickups, so any health or
            // manaPoints above 30 is cut to 30 here.
            if (actors[playerIndex].hitPoints >= 30) {
                actors[playerIndex].hitPoints = 30;
            }
            if (actors[playerIndex].manaPoints >= 30) {
                actors[playerIndex].manaPoints = 30;
            }
            // In the tutorial any pickup advances the three steps that wait for one.
            if ((mapLayers[0][rows + yl][cols + xl] == 37 || mapLayers[0][rows + yl][cols + xl] == 38
                    || mapLayers[0][rows + yl][cols + xl] == 39) && stage == 3 && tutorialOn) {
                if (tutorialStep == 3) {
                    tutorialStep = 4;
                } else if (tutorialStep == 7) {
                    tutorialStep = 8;
                } else if (tutorialStep == 13) {
                    tutorialStep = 14;
                }
            }
            // The target tile's layer 0 value is zeroed on every passing step.
            mapLayers[0][rows + yl][cols + xl] = 0;
        }
        return ok;
    }

    /**
     * Airship collision: stage 5 may only enter tiles of weight 6 (water) or 9 (water with an
     * enemy's 3); stage 6 only 0 or 3 (empty, or just an enemy). Other stages never block here.
     */
    private boolean isBlocked(GameBoard actor, int direction) {
        boolean blocked = false;
        int cols = actor.pixelX / 15;
        int rows = actor.pixelY / 8;
        int xl = 0;
        int yl = 0;
        switch (direction) {
            case 1:
                --yl;
                break;
            case 2:
                ++yl;
                break;
            case 3:
                --xl;
                break;
            case 4:
                ++xl;
        }
        if (stage == 5) {
            blocked = mapLayers[1][rows + yl][cols + xl] != 6
                    && mapLayers[1][rows + yl][cols + xl] - 3 != 6;
        } else if (stage == 6) {
            blocked = mapLayers[1][rows + yl][cols + xl] != 0
                    && mapLayers[1][rows + yl][cols + xl] != 3;
        }
        return blocked;
    }

    /**
     * Consumes command on every non-play screen and for menus and messages during play: directions
     * move menuCursor or page text, fire sets confirmFlag, 5 toggles sound. Every path leaves
     * command at 9.
     */
    private void updateMenu() {
        // While menuId is 99 or 2 and counter has run out, input is swallowed.
        if ((menuId == 99 || menuId == 2) && counter <= 0) {
            command = 9;
            return;
        }
        // A message over the main menu swallows the next key and closes.
        if (menuMessageShown && command != 9) {
            counter = 0;
            pendingText = null;
            menuMessageShown = false;
            command = 9;
            return;
        }
        // While paused any key resumes; paint clears the pause on seeing confirmFlag.
        if (suspended && command != 9) {
            confirmFlag = 1;
            command = 9;
            return;
        }
        if (gameState == 6) {
            actionCounts[command]++;
            // invincible is set once commands 11, 12 and 13 have each been used in gameState 6.
            if (actionCounts[13] >= 1 && actionCounts[12] >= 1 && actionCounts[11] >= 1) {
                invincible = true;
            }
        }
        switch (command) {
            case 0:
            case 2:
                // On the phone entry, up and down switch between the keypad's two rows: 7 becomes
                // 2 and 2 becomes 7.
                if (command == 0 && gameState == 7) {
                    if (menuCursor >= 5) {
                        menuCursor -= 5;
                    } else if (menuCursor < 5) {
                        menuCursor += 5;
                    }
                } else if (pendingText == null && menuId != 6) {
                    // Up and left both move back a line; counter 9 keeps an open pause menu drawn
                    // fully open.
                    --menuCursor;
                    counter = 9;
                    if (menuCursor < 0) {
                        // menuSize is the item count, so with 4 items the cursor wraps from 0 to
                        // 3.
                        menuCursor = menuSize - 1;
                    }
                }
                break;
            case 1:
            case 3:
                if (command == 1 && gameState == 7) {
                    if (menuCursor >= 5) {
                        menuCursor -= 5;
                    } else if (menuCursor < 5) {
                        menuCursor += 5;
                    }
                } else if (command == 1 && pendingText != null) {
                    dialogScroll += 2;
                    if (dialogScroll > textLines.length - 1) {
                        counter = 0;
                        pendingText = null;
                    }
                } else {
                    if (pendingText == null && gameState != 6 && menuId != 6) {
                        ++menuCursor;
                        counter = 9;
                        if (menuCursor >= menuSize) {
                            menuCursor = 0;
                        }
                    }
                    if (gameState == 6) {
                        // Each press scrolls up 57 pixels until it reaches 11. After that, each
                        // press adds 3 to scrollLine.
                        if (scrollPos > 11) {
                            scrollPos -= 57;
                            if (scrollPos <= 11) {
                                scrollPos = 11;
                            }
                        } else {
                            scrollLine += 3;
                        }
                    }
                }
                break;
            case 4:
                confirmFlag = 1;
                if (dialogText != null) {
                    // With a dialog open, handleMenuAction takes the confirm and confirmFlag is
                    // cleared again.
                    handleMenuAction(menuId, 1);
                    confirmFlag = 0;
                }
                break;
            case 5:
                // On the phone entry key 1 is a digit, not the sound toggle.
                if (gameState == 7) {
                    break;
                }
                soundEnabled = !soundEnabled;
                command = 9;
                if (!soundEnabled) {
                    musicPaused = true;
                    if (dialogText == null && gameState == 3) {
                        setMessage("\u97f3\u6548\u5173\u95ed");
                    }
                } else {
                    musicPaused = false;
                    if (dialogText == null && gameState == 3) {
                        setMessage("\u97f3\u6548\u6253\u5f00");
                    }
                }
                break;
            case 9:
                break;
            default:
                command = 9;
        }
        command = 9;
    }


    /**
     * Confirm handler for the menu-like screens: the main menu's six entries, leaving a help or
     * about scroll, and entering or sending digits on the phone entry screen.
     */
    private void handleAction(Graphics g)
    {
        switch (gameState)
        {
            case 1:
                switch (menuCursor)
                {
                    default:
                        break;

                    // Entry 0 drops the title images and starts chapter 1's scene.
                    case 0:
                        titleImage = null;
                        titleBarImage = null;
                        initCarton(1);
                        break;
                    case 2:
                        gameState = 6;
                        creditsPage = 0;
                        scrollPos = 100;
                        break;
                    // Entry 1 opens chapter select over the chapters reached so far.
                    case 1:
                        gameState = 8;
                        loadProgress();
                        menuCursor = 0;
                        menuSize = savedChapter;
                        break;
                    // Entries 5 and 6 end the run loop, which exits the MIDlet on its next pass.
                    case 5:
                        gameRunning = false;
                        break;
                    case 6:
                        gameRunning = false;
                        break;
                    case 3:
                        soundEnabled = !soundEnabled;
                        musicPaused = true;
                        break;
                    case 4:
                        gameState = 6;
                        // The same setup handleBack uses when leaving number input without
                        // fromEnding.
                        actionCounts[13] = 0;
                        actionCounts[12] = 0;
                        actionCounts[11] = 0;
                        creditsPage = 1;
                        scrollPos = 100;

                }
                break;
            case 6:
                // creditsPage 2 means this screen was opened from the game, so confirming returns to
                // play. Otherwise it goes back to the main menu with the cursor on the item that
                // opened it.
                if (creditsPage == 2)
                {
                    scrollLine = 0;
                    handleMenuAction(99, 0);
                    menuCursor = 2;
                    gameState = 3;
                } else
                {
                    scrollLine = 0;
                    gameState = 1;
                    if (creditsPage == 0)
                    {
                        menuCursor = 2;
                    } else if (creditsPage == 1)
                    {
                        menuCursor = 4;
                    }
                    menuSize = 6;
                }
                break;
            case 7:
                // Once sent, confirms do nothing until the entry screen is left.
                if (netRequested)
                {
                    return;
                }
                // collect digits until the number is complete, then send it
                if (digitCount < 9)
                {
                    // The first two digits are fixed, so input fills indices 2 to 10, and
                    // digitCount counts the digits entered, 0 to 9.
                    phoneDigits[digitCount + 2] = menuCursor;
                    digitCount++;
                } else
                {
                    // The eleven digits are joined into one string for the request's number
                    // parameter.
                    String code = "";
                    for (int index = 0; index < 11; index++)
                    {
                        code = code + phoneDigits[index];
                    }

                    // Set before the thread starts so repeated confirms cannot send again.
                    netRequested = true;
                    final String number = code;
                    // The request runs on a thread of its own, so the screen goes on drawing while
                    // it waits; drawPhoneInput shows a failure in the next frame.
                    new Thread()
                    {
                        public void run()
                        {
                            try
                            {

                                byte[] back = httpGet("http://wap.gameportal.example/sanjie/f/game.aspx?number=" + number + "&ua=N7260&name=DaSheng");
                                String backtxt = new String(back);
                                System.out.println("net con back : " + backtxt);
                                return;
                            } catch (Exception e)
                            {
                                System.out.println(e);
                                netFailed = true;
                                netRequested = false;
                                return;
                            }
                        }
                    }.start();
                }
                break;
        }
    }

    /**
     * Reads a GET response one byte at a time into memory. Any failure is caught here: what was
     * opened is closed and null returned, so the caller's catch runs only if something after the
     * call throws.
     */
    private static byte[] httpGet(String strURL) throws Exception
    {
        ByteArrayOutputStream bs = null;
        HttpConnection conn = null;
        DataInputStream input = null;
        byte[] ret = null;

        try
        {
            System.out.println("eeeee");
            conn = (HttpConnection) Connector.open(strURL);
            conn.setRequestMethod("GET");

            // request is routed through the operator's WAP gateway
            conn.setRequestProperty("X-Online-Host", "203.0.113.10:80");

            input = conn.openDataInputStream();

            int ch;
            bs = new ByteArrayOutputStream();
            while ((ch = input.read()) > -1)
            {
                bs.write(ch);
            }
            ret = bs.toByteArray();
            input.close();
            conn.close();
            bs.close();
            System.gc();
        } catch (Exception e)
        {
            // what was opened is closed again
            try
            {
                if (input != null) input.close();
                if (conn != null) conn.close();
            } catch (Exception e1) { }
        }
        System.gc();
        return ret;
    }

    /**
     * The soft keys become commands 8 and 7, which paint handles before drawing; the loading
     * screens ignore them.
     */
    private void setLeftSoftKey()
    {

        if (gameState == 0 || gameState == 2)
        {
            return;
        }
        command = 8;
    }

    private void setRightSoftKey()
    {

        if (gameState == 0 || gameState == 2)
        {
            return;
        }
        command = 7;

    }

    /**
     * Left soft key: confirms on the main menu, chapter select and pause, deletes a digit on the
     * phone entry, opens number entry from the about page, and in play confirms a dialog or opens
     * the pause menu.
     */
    private void handleSelect()
    {
        // While menuId is 99 or 2 and counter has run out, soft keys are swallowed and only the
        // pending command is cleared.
        if ((menuId != 99 && menuId != 2) || counter > 0)
        {
            if (suspended)
            {
                confirmFlag = 1;
                command = 9;
                return;
            }
            if (menuMessageShown)
            {
                counter = 0;
                pendingText = null;
                menuMessageShown = false;
                command = 9;
                return;
            }
            switch (gameState)
            {
                case 7:
                    if (!netRequested)
                    {
                        // Backspace steps back one digit and clears it. At digitCount 0 it clamps
                        // and clears slot 2, which is still -1 anyway.
                        digitCount--;
                        if (digitCount < 0)
                        {
                            digitCount = 0;
                        }
                        phoneDigits[digitCount + 2] = -1;
                    }
                    break;
                case 8:
                    confirmFlag = 1;

                    break;
                case 1:
                    confirmFlag = 1;

                    break;
                case 9:
                    confirmFlag = 1;
                    break;
                // Only the about page (creditsPage 1) leads to number entry; the first two digits
                // come preset.
                case 6:
                    if (creditsPage == 1)
                    {
                        scrollLine = 0;
                        gameState = 7;
                        phoneDigits = new int[]
                                {
                                    1, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1
                                };
                        digitCount = 0;
                        menuSize = 10;
                        menuCursor = 0;
                    }
                    break;
                case 3:
                    // With a message showing, the left soft key does nothing; a dialog alone gets
                    // a yes.
                    if (dialogText != null || pendingText != null)
                    {
                        if (dialogText != null && pendingText == null)
                        {
                            handleMenuAction(menuId, 1);
                        }
                        break;
                    }
                    menuId = 99;
                    handleMenuAction(menuId, 0);
                    // handleMenuAction set counter to 1 for a slide-in; 9 overrides it, so the
                    // menu appears fully open at once.
                    counter = 9;
                    break;
            }
            command = 9;


        } else
        {
            command = 9;
        }
    }

    /**
     * Right soft key: goes back or cancels, depending on the screen. It is swallowed the same way
     * as the left key while the pause menu has slid shut.
     */
    private void handleBack()
    {
        if ((menuId != 99 && menuId != 2) || counter > 0)
        {
            if (suspended)
            {
                confirmFlag = 1;
                command = 9;
                return;
            }
            if (menuMessageShown)
            {
                counter = 0;
                pendingText = null;
                menuMessageShown = false;
                command = 9;
                return;
            }
            switch (gameState)
            {
                // From the phone entry it returns to the about page, or, after the ending, to the
                // main menu with a message.
                case 7:
                    if (!fromEnding)
                    {
                        gameState = 6;
                        actionCounts[13] = 0;
                        actionCounts[12] = 0;
                        actionCounts[11] = 0;
                        creditsPage = 1;
                        scrollPos = 100;
                        netRequested = false;
                    } else
                    {
                        gameState = 1;
                        menuScroll = 0;
                        menuCursor = 0;
                        menuSize = 6;
                        menuMessageShown = true;
                        fromEnding = false;
                        netRequested = false;
                        setMessage("\u7EE7\u7EED\u65B0\u6E38\u620F\uFF0C\u6E38\u620F\u96BE\u5EA6\u5C06\u63D0\u5347");
                    }
                    break;
                case 8:
                    // From chapter select: back to the main menu if no play has loaded the hero's
                    // sprites yet, otherwise back into play with the pause menu open.
                    if (cartonSprites[0] == null)
                    {
                        menuCursor = 1;
                        menuSize = 6;
                        gameState = 1;
                        firstRun = true;
                    } else
                    {
                        gameState = 3;
                        handleMenuAction(99, 0);
                        menuCursor = 1;
                    }

                    break;
                case 9:
                    // In a cutscene it skips: a text scroll just ends, anything else jumps to the
                    // script's last line, which normally ends the scene.
                    if (animationType == 7)
                    {
                        animationType = -1;
                        scrollLine = 0;
                    } else
                    {
                        textOffset = 0;
                        animationType = -1;
                        cartonIndex = cartonTexts.length - 1;
                    }
                    break;
                case 6:
                    confirmFlag = 1;
                    break;
                // In play it closes a message, answers no to a dialog, or cancels an attack or
                // state 7.
                case 3:
                    if (pendingText != null)
                    {
                        counter = 0;
                        pendingText = null;
                        break;
                    }
                    if (dialogText != null && pendingText == null)
                    {
                        handleMenuAction(menuId, 2);
                        break;
                    }
                    if (actors[playerIndex].actionState == 3 || actors[playerIndex].actionState == 7)
                    {
                        actors[playerIndex].actionState = 0;
                        actors[playerIndex].counter = 0;
                    }

                    break;
            }
            command = 9;


        } else
        {
            command = 9;
        }
    }

    public final void keyPressed(int keyCode)
    {
        // Each press starts from idle, so a key with no mapping leaves nothing pending.
        command = 9;

        int gameAction = 0;

        // On the intro screen a key only sets introTimer and is otherwise ignored.
        if (gameState == 0 && !suspended)
        {
            introTimer = 89;
            return;
        }
        // Keys are ignored in states 2 and 10, and on the game-over screen until gameOverTimer reaches
        // 50.
        if (gameState == 2 || gameState == 10 || (endState != 0 && gameOverTimer < 50))
        {
            System.out.println("sssssssssss");
            return;
        }
        // Soft keys, '*', '0', '#', '5', '3' and '1' are matched by key code; the soft keys, '0',
        // '5' and '3' return at once, while the others fall through to the game-action mapping
        // below.
        switch (keyCode)
        {
            case -7:
                setRightSoftKey();
                return;
            case -6:
                setLeftSoftKey();
                return;
            case 42:
                command = 11;
                break;
            case 48:
                command = 12;
                return;

            case 35:
                command = 13;
                break;

            case Canvas.KEY_NUM5:
                command = 4;
                return;

            case Canvas.KEY_NUM3:
                command = 6;
                return;

            case 49:

                // Key 1 toggles music only in state 9 while not suspended. Otherwise it issues
                // command 5.
                if (gameState != 9 || suspended)
                {
                    command = 5;
                    break;
                }

                System.out.println("music on/off");
                soundEnabled = !soundEnabled;
                if (!soundEnabled)
                {
                    if (currentTrack != -1)
                    {
                        pendingTrack = currentTrack;
                        stopMusic();
                    }
                } else if (pendingTrack != -1)
                {
                    playMusic(pendingTrack);
                    pendingTrack = -1;
                }

                break;
            default:
                break;
        }

        // Codes 21, 22 and their negatives are kept away from getGameAction.
        if (keyCode != -22 && keyCode != -21 && keyCode != 22 && keyCode != 21)
        {
            gameAction = this.getGameAction(keyCode);
        }

        switch (gameAction)
        {

            case Canvas.LEFT:
                command = 2;
                break;
            case Canvas.RIGHT:
                command = 3;
                break;
            case Canvas.UP:
                command = 0;
                break;
            case Canvas.DOWN:
                command = 1;
                break;
            case Canvas.FIRE:
                command = 4;
                break;

        }

    }

    /**
     * Any release cancels the pending command and unlocks heldCommand, so walking stops on release
     * and actions repeat only per press.
     */
    public final void keyReleased(int keyCode)
    {
        command = 9;

        heldCommand = 9;
    }

    public final void paint(Graphics g)
    {
        g.setFont(font);

        // Soft keys are handled here, once per press, before any screen draws.
        if (command == 8)
        {
            handleSelect();
        } else if (command == 7)
        {
            handleBack();
        }
        if (suspended)
        {
            g.setColor(4839419);
            g.fillRect(0, 0, screenWidth, screenHeight);

            this.drawDialogBox(g, 0, screenHeight / 2 - 30, screenWidth, 60);

            g.setColor(0);
            g.drawString("\u6E38\u620F\u6682\u505C", screenWidth / 2, screenHeight / 2 - 6, 17);
            // Any key sets confirmFlag through updateMenu, which resumes play.
            updateMenu();
            // Resuming hands the remembered track back only in a cutscene outside a text scroll,
            // through musicResume; elsewhere it is dropped and the run loop picks the music again.
            if (confirmFlag == 1)
            {
                confirmFlag = 0;
                suspended = false;
                if (soundEnabled)
                {
                    if (pendingTrack != -1)
                    {
                        if (gameState == 9 && animationType != 7)
                        {
                            musicResume = pendingTrack;
                        }
                        pendingTrack = -1;
                    }
                }
            }

            g.setColor(255, 0, 0);
            g.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", screenWidth / 2, screenHeight - 30, 17);
            return;
        }
        switch (gameState)
        {
            case 0:
                loadLogo();
                paintIntro(g);
                return;
            // Chapter select: confirming starts the chosen chapter's scene and saves it as
            // reached.
            case 8:

                updateMenu();
                paintMenu(g);
                if (confirmFlag == 1)
                {
                    System.out.println("enter");
                    titleImage = null;
                    titleBarImage = null;
                    initCarton(menuCursor + 1);
                    confirmFlag = 0;
                    return;
                }
                break;
            case 9:
                try
                {
                    // Cutscene playback: while animationType is set, the current command animates
                    // or waits; once it is -1, this paint runs the next script line.
                    if (animationType != -1)
                    {
                        switch (animationType)
                        {
                            // Types 0, 2, 3 and 8 only wait: type 0 for 3 frames, the others for
                            // 11.
                            case 0:
                                waitTicks++;
                                if (waitTicks > 2)
                                {
                                    animationType = -1;
                                    waitTicks = 0;
                                }
                                break;
                            case 2:
                                waitTicks++;
                                if (waitTicks > 10)
                                {
                                    animationType = -1;
                                    waitTicks = 0;
                                }
                                break;
                            case 3:
                                waitTicks++;
                                if (waitTicks > 10)
                                {
                                    animationType = -1;
                                    waitTicks = 0;
                                }
                                break;
                            case 4:
                                // walk the actor one step towards its target tile
                                cartonActors[walkingActor].heading = getDirection(cartonActors[walkingActor].pixelX,
                                        cartonActors[walkingActor].pixelY,
                                        15 * (cartonActors[walkingActor].targetCol),
                                        8 * (cartonActors[walkingActor].targetRow));
                                // Headings 1 and 2 change pixelY and headings 3 and 4 change
                                // pixelX, by walkSpeed pixels per frame. The target uses 15
                                // pixels per tile column and 8 per row.
                                switch (cartonActors[walkingActor].heading)
                                {
                                    case 1:
                                        cartonActors[walkingActor].pixelY -= cartonActors[walkingActor].walkSpeed;
                                        break;
                                    case 2:
                                        cartonActors[walkingActor].pixelY += cartonActors[walkingActor].walkSpeed;
                                        break;
                                    case 3:
                                        cartonActors[walkingActor].pixelX -= cartonActors[walkingActor].walkSpeed;
                                        break;
                                    case 4:
                                        cartonActors[walkingActor].pixelX += cartonActors[walkingActor].walkSpeed;
                                        break;
                                }

                                // Arrival is tested in tile units, so the walk stops as soon as
                                // the actor enters the target tile, not on its exact origin.
                                // Example: moving from pixelY 60 by 3 towards targetRow 5 stops
                                // at 45, since 45 / 8 is 5.
                                if (cartonActors[walkingActor].pixelY / 8 == cartonActors[walkingActor].targetRow && cartonActors[walkingActor].pixelX / 15 == cartonActors[walkingActor].targetCol)
                                {
                                    animationType = -1;
                                    cartonActors[walkingActor].actionState = 0;
                                    cartonActors[walkingActor].counter = 0;
                                }
                                g.drawImage(backBuffer, 0, 0, 20);
                                paintActors(g);
                                break;
                            // Type 5 falls through to the default break; paintActors ends it when
                            // the /A action's repeats run out.
                            case 5:
                                g.drawImage(backBuffer, 0, 0, 20);
                                paintActors(g);
                            default:
                                break;
                            case 6:
                                g.drawImage(backBuffer, 0, 0, 20);
                                paintActors(g);
                                this.drawBottomBar(g);
                                g.drawImage(headImages[headIndex], 4, screenHeight - 30, 20);
                                g.setColor(0);

                                // two lines of seven characters per page
                                for (int h = 0; h < 2; h++)
                                {
                                    if (textOffset + h * 7 + 7 < currentText.length())
                                    {
                                        g.drawString(currentText.substring(textOffset + h * 7, textOffset + h * 7 + 7), 36, screenHeight - 30 + h * 13, 20);
                                    } else
                                    {
                                        g.drawString(currentText.substring(textOffset + h * 7, currentText.length()), 36, screenHeight - 30 + h * 13, 20);
                                        break;
                                    }
                                }

                                // Confirm shows the next 14 characters, or ends the page after the
                                // last.
                                updateMenu();
                                if (this.confirmFlag == 1)
                                {
                                    if (textOffset + 14 < currentText.length())
                                    {
                                        textOffset += 14;
                                    } else
                                    {
                                        textOffset = 0;
                                        animationType = -1;
                                    }
                                    confirmFlag = 0;
                                }
                                break;
                            // Scrolls textLines upward like the help pages, up to 11 lines visible
                            // at the 19 pixel pitch.
                            case 7:
                                this.fillColorRect(g, 0, 0, 0, screenWidth, screenHeight);
                                g.setClip(0, 11, screenWidth, screenHeight - 22);
                                g.setColor(255, 255, 255);
                                int lineY = 0;
                                for (int lineIndex = scrollLine; lineIndex < textLines.length; lineIndex++)
                                {
                                    g.drawString(textLines[lineIndex], 10, scrollPos + lineY, 20);
                                    lineY += 19;
                                    if (lineY > 19 * 10)
                                    {
                                        break;
                                    }
                                }
                                scrollPos--;
                                if (scrollPos <= -8)
                                {

                                    scrollPos = 11;
                                    scrollLine++;
                                    // Ends only once scrollLine passes the line count, so one
                                    // more empty 19 frame cycle runs after the last line leaves.
                                    if (scrollLine > textLines.length)
                                    {
                                        animationType = -1;
                                        scrollLine = 0;
                                    }

                                }
                                g.setClip(0, 0, screenWidth, screenHeight);
                                break;
                            case 8:
                                waitTicks++;
                                if (waitTicks > 10)
                                {
                                    animationType = -1;
                                    waitTicks = 0;
                                }
                                break;
                        }

                    } else
                    {
                        System.out.println("carton_flag " + cartonIndex);
                        handleCommand(g, cartonTexts[cartonIndex]);
                        cartonIndex++;
                    }
                    // Every cutscene screen but the title text shows the skip label for the right
                    // soft key.
                    if (animationType != 6)
                    {
                        drawOutlinedText(g, "\u8df3\u8fc7", screenWidth - 20, screenHeight - 20, 0, 16777215);
                    }
                } catch (Exception e)
                {
                    System.out.println("paint carton " + e);
                }
                return;
            case 10:
                drawLoadingScreen(g);
                return;
            case 6:
                drawCreditsScreen(g, creditsPage);
                updateMenu();
                if (this.confirmFlag == 1)
                {
                    confirmFlag = 0;
                    handleAction(g);
                    return;
                }
                break;
            case 3:
                if (endState != 0)
                {
                    drawGameOver(g);
                    return;
                }

                // Hero input runs in paint, while the rest of the world updates in run().
                handleAction();
                g.drawImage(this.backBuffer, 0, 0, 20);
                this.paintPeople(g);

                // On airship stages defeated enemies no longer have a map tile, so they are drawn
                // here as they fly off.
                if (stage == 5 || stage == 6)
                {
                    for (int i = 0; i < enemies.length; i++)
                    {
                        if (enemies[i] != null && enemies[i].defeated)
                        {
                            if (enemies[i].heading == 4)
                            {
                                // Rows are actionState plus (heading - 1) * 3, so headings 1 to 3 each use
                                // three rows of animalFrames. Heading 4 reuses heading 3's rows (actionState
                                // + 6) and differs only in the last argument, 2 instead of 0.
                                drawSprite(g, cartonSprites[enemies[i].type][animalFrames[enemies[i].actionState + 6][enemies[i].counter]],
                                        enemies[i].pixelX - cameraX,
                                        enemies[i].pixelY - cameraY + 10, 2);
                            } else
                            {

                                drawSprite(g, cartonSprites[enemies[i].type][animalFrames[enemies[i].actionState + (enemies[i].heading - 1) * 3][enemies[i].counter]],
                                        enemies[i].pixelX - cameraX,
                                        enemies[i].pixelY - cameraY + 10, 0);


                            }
                        }
                    }
                }
                drawHud(g);
                // 0 means no box and 50's yes/no box is drawn by drawConfirmDialog, so only the
                // pause menu and the return-to-title box go through drawPauseMenu.
                if (menuId != 0 && menuId != 50)
                {
                    drawPauseMenu(g);
                } else if (pendingText != null)
                {
                    drawMessage(g);
                } else
                {
                    if (dialogText == null)
                    {
                        break;
                    }
                    drawConfirmDialog(g);
                }
                updateMenu();
                break;
            case 7:
                drawPhoneInput(g);
                updateMenu();
                if (this.confirmFlag == 1)
                {
                    this.confirmFlag = 0;
                    handleAction(g);
                    return;
                }
                break;
            case 1:
                loadTitleImages();
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);

                g.drawImage(titleImage, 0, 20, 20);
                g.drawImage(titleBarImage, screenWidth / 2, screenHeight - 16, 17);
                if (menuMessageShown)
                {
                    drawMessage(g);
                    updateMenu();
                    break;
                } else
                {
                    drawMainMenu(g);
                    updateMenu();
                    if (confirmFlag == 1)
                    {
                        confirmFlag = 0;
                        handleAction(g);
                        return;
                    }
                    break;
                }
            // Stage loading takes no input; keyPressed ignores state 2.
            case 2:
                loadLoadImages();
                drawStageLoadingScreen(g);
                return;
        }
    }

    /**
     * Shows a message in a box: one line centred when it fits, otherwise two 9-character lines
     * from dialogScroll. A small red mark appears while lines remain below the two shown.
     */
    private void drawMessage(Graphics g)
    {
        drawDialogBox(g, 3, screenHeight / 2 - 30, screenWidth - 6, 60);
        g.setColor(0);
        if (textLines.length == 1)
        {
            g.drawString(this.textLines[0], screenWidth / 2, screenHeight / 2 - 6, 17);
        } else
        {
            for (int i = 0; i < 2; i++)
            {
                if (i + this.dialogScroll < textLines.length)
                {
                    g.drawString(this.textLines[i + this.dialogScroll],
                            screenWidth / 2, screenHeight / 2 - 6 - 9 + i * 15, 17);
                }
            }
        }
        // marker showing that more lines follow
        if (this.dialogScroll < textLines.length - 2)
        {
            g.setColor(255, 0, 0);
            g.drawLine(screenWidth / 2 - 1, screenHeight / 2 + 28 - 6, screenWidth / 2 + 1, screenHeight / 2 + 28 - 6);
            g.drawLine(screenWidth / 2, screenHeight / 2 + 28 - 6, screenWidth / 2, screenHeight / 2 + 29 - 6);
        }
    }

    /**
     * Cutscene loader with the same 60-frame shape as the stage loader: frame 1 frees the previous
     * stage's images and maps, 44 reads the chapter script and loads shared images, and frame 60
     * starts playback in state 9 with no command pending.
     */
    private void drawLoadingScreen(Graphics g)
    {

        if (frameCounter == 1)
        {
            releaseResources();

        }
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // The script is read before the images so a failed image load does not stop the scene.
        if (frameCounter == 44)
        {
            cartonTexts = this.readCartonText(this.cartonChapter);

            try
            {
                if (mapSprites == null)
                {
                    mapSprites = loadSprites("/mapImage.bin", -1);
                }

                if (talkImage == null)
                {
                    talkImage = Image.createImage("/shuo.png");
                }
                if (this.dialogSprite == null)
                {
                    dialogSprite = new Sprite(Image.createImage("/dialog.png"));
                }
            } catch (Exception error)
            {
            }

            if (enemySprites == null)
            {
                enemySprites = loadSprites("mapThing.bin", -1);
            }
            if (this.headImages == null)
            {
                headImages = loadImageArray("head.bin", -1);
            }

        }
        if (this.frameCounter > 0 && frameCounter < 40)
        {
            // image index, x, start y, speed: one set falls, the other rises
            int[][] fallers =
                {
                    {
                        1, -3, -173, 10
                    },
                    {
                        0, 30, -200, 8
                    },
                    {
                        1, 50, -180, 15
                    },
                    {
                        0, 80, -210, 5
                    },
                    {
                        1, 107, -160, 12
                    },
                    {
                        0, 150, -190, 20
                    },};
            int[][] risers =
                {
                    {
                        1, 20, 208, 15
                    },
                    {
                        0, 60, 230, 17
                    },
                    {
                        1, 90, 200, 10
                    },
                    {
                        0, 124, 210, 20
                    },
                    {
                        1, 150, 197, 6
                    },
                    {
                        0, 170, 200, 10
                    },};
            for (int i = 0; i < 6; i++)
            {
                // y moves linearly with frameCounter. Example: on frame 20 the first fallers entry is
                // at -173 + 20 * 10 = 27 and the first risers entry at 208 - 20 * 15 = -92.
                g.drawImage(effectImages[fallers[i][0]],
                        fallers[i][1],
                        fallers[i][2] + frameCounter * fallers[i][3],
                        20);
                g.drawImage(effectImages[risers[i][0]],
                        risers[i][1],
                        risers[i][2] - frameCounter * risers[i][3],
                        20);
            }

        }
        if (frameCounter >= 40)
        {
            g.setColor(16777215);
            g.drawString("\u52A0\u8F7D\u4E2D", screenWidth / 2, screenHeight / 2 - 10, 17);

            g.setColor(16629506);
            g.drawLine(screenWidth / 2 - 50, screenHeight / 2 + 10, screenWidth / 2 - 50 + 100 * (frameCounter - 40) / 20, screenHeight / 2 + 10);
        }
        frameCounter++;

        if (frameCounter >= 60)
        {
            frameCounter = 0;
            gameState = 9;

            animationType = -1;
        }
    }


    /*
     * Runs one cutscene script command; the first two characters select it:
     * /B dialog text, /I load map and place camera, /E end of scene,
     * /D add actor, /H remove actor(s), /M move actor, /A actor action,
     * /T title text, /S move camera.
     */
    private void handleCommand(Graphics graphics, String line) {
        int i;
        try {

            // Fields sit at fixed places: the command in characters 0 and 1, then two-digit
            // numbers at 3, 6, 9 and 12, each after one separator.
            String type = line.substring(0, 2);

            if (type.equals("/B")) {
                // Text after "/B " is split into 9-character lines, rounding up as setMessage
                // does.
                line = line.substring(3, line.length());

                // split the text into lines of 9 characters
                if (line.length() % 9 == 0) {
                    textLines = new String[line.length() / 9];
                    for (i = 0; i < textLines.length; i++) {
                        if (i != textLines.length - 1) {
                            textLines[i] = line.substring(i * 9, i * 9 + 9);

                        } else {
                            textLines[i] = line.substring(i * 9, line.length());
                        }
                    }
                } else {
                    textLines = new String[line.length() / 9 + 1];
                    for (i = 0; i < textLines.length; i++) {
                        if (i != textLines.length - 1) {
                            textLines[i] = line.substring(i * 9, i * 9 + 9);
                        } else {
                            textLines[i] = line.substring(i * 9, line.length());
                        }
                    }
                }

                // A playing track is stopped for the scroll.
                if (currentTrack != -1) {
                    musicResume = 99;
                }

                // Starting at 100 makes the first line enter from the bottom.
                scrollPos = 100;
                animationType = 7;
            }

            /* /I */
            if (type.equals("/I")) {
                // /I NN CC RR: map NN, then a cell column and row turned into a tile with
                // readMapFile's mapping and centred on. Example: cell 3, 5 on a map 20 tiles high
                // is tile column 9, row 12, giving cameraX 135 - 64 = 71 and cameraY 96 minus half
                // the screen height.
                readMapFile(Integer.parseInt(line.substring(3, 5)));
                int k = Integer.parseInt(line.substring(6, 8));
                i = Integer.parseInt(line.substring(9, 11));
                cameraX = (k + i + 1) * 15;
                cameraX = cameraX - screenWidth / 2;
                // The shift binds after the additions, so the whole row number is multiplied by 8.
                cameraY = mapHeightTiles / 2 - k + i << 3;
                cameraY = cameraY - screenHeight / 2;
                System.out.println("SCREEN_X = " + cameraX + " SCREEN_Y = " + cameraY);
                animationType = 0;
                paintMap(backGraphics);
                graphics.drawImage(backBuffer, 0, 0, 20);

                // Music depends on cartonChapter. When it is 1, the choice depends on stage, and a
                // stage other than 1 or 2 leaves musicResume unchanged.
                if (cartonChapter == 1) {
                    if (stage == 1) {
                        musicResume = 0;
                    } else if (stage == 2) {
                        musicResume = 3;
                    }
                } else if (cartonChapter == 2) {
                    musicResume = 0;
                } else if (cartonChapter >= 3 && cartonChapter <= 5) {
                    musicResume = 3;
                } else if (cartonChapter == 7) {
                    musicResume = 0;
                } else if (cartonChapter == 8) {
                    musicResume = 3;
                } else {
                    musicResume = 1;
                }
            }

            /* /E */
            if (type.equals("/E")) {
                // /E NN: ends the scene and starts stage NN's loader; cartonIndex -1 becomes 0
                // after paint's increment, ready for the next script.
                cartonIndex = -1;
                stage = Integer.parseInt(line.substring(3, 5));
                for (i = 0; i < 15; i++) {
                    cartonActors[i] = null;
                }

                musicResume = 99;

                gameState = 2;

                // Stage 99 closes the last scene. Difficulty goes up, phoneDigits restarts as 1, 3
                // and nine -1 entries, and gameState 7 replaces the 2 set above.
                if (stage == 99) {
                    stage = 1;

                    menuId = 0;
                    dialogText = null;
                    counter = 0;
                    releaseResources();
                    endState = 0;
                    difficulty++;
                    gameState = 7;
                    phoneDigits = new int[] { 1, 3, -1, -1, -1, -1, -1, -1, -1, -1,
                            -1 };
                    digitCount = 0;
                    menuSize = 10;
                    menuCursor = 0;
                    fromEnding = true;
                }
            }

            /* /D */
            if (type.equals("/D")) {
                // /D SS TT CC RR: puts an actor of type TT in slot SS at CC, RR and loads that
                // type's sprite pack.
                i = Integer.parseInt(line.substring(3, 5));
                int actorType = Integer.parseInt(line.substring(6, 8));
                int j = Integer.parseInt(line.substring(9, 11));
                int l = Integer.parseInt(line.substring(12, 14));
                cartonActors[i] = new GameBoard(actorType, j, l, 2, mapHeightTiles);
                loadSprite(actorType);
                graphics.drawImage(backBuffer, 0, 0, 20);
                paintActors(graphics);
            }

            /* /H */
            if (type.equals("/H")) {

                // A slot of 15 or more clears every slot.
                i = Integer.parseInt(line.substring(3, 5));
                if (i >= 15) {
                    for (i = 0; i < 15; i++) {
                        cartonActors[i] = null;
                    }

                } else {

                    cartonActors[i] = null;

                }

            }

            /* /M */
            if (type.equals("/M")) {
                System.out.println("sprite /M");
                // /M SS CC RR V: walks slot SS to cell CC, RR at V pixels a frame; paint's case 4
                // moves it until it enters the tile.
                i = Integer.parseInt(line.substring(3, 5));
                int k = Integer.parseInt(line.substring(6, 8));
                int i1 = Integer.parseInt(line.substring(9, 11));
                int j1 = Integer.parseInt(line.substring(12, 13));
                System.out.println("sprite /M");
                // The target uses the same tile-to-layer mapping as readMapFile and the camera.
                cartonActors[i].targetCol = k + i1 + 1;
                cartonActors[i].targetRow = mapHeightTiles / 2 - k + i1;
                cartonActors[i].walkSpeed = j1;
                cartonActors[i].actionState = 1;
                walkingActor = i;
                animationType = 4;
            }

            /* /A */
            if (type.equals("/A")) {
                i = Integer.parseInt(line.substring(3, 5));
                // Both fields are single digits, at columns 6 and 8. For types 0, 2, 3, 6, 7, 8
                // and 11, the second is the number of full animation cycles paintActors plays
                // before returning the actor to actionState 0.
                int k = Integer.parseInt(line.substring(6, 7));
                int i1 = Integer.parseInt(line.substring(8, 9));
                cartonActors[i].actionState = k;
                cartonActors[i].timer = i1;
                graphics.drawImage(backBuffer, 0, 0, 20);
                paintActors(graphics);
                animationType = 5;
            }

            /* /T */
            if (type.equals("/T")) {

                // /T HH text: portrait HH with the text paged 14 characters at a time; confirmFlag
                // is cleared so an earlier key does not skip the first page.
                confirmFlag = 0;
                headIndex = Integer.parseInt(line.substring(3, 5));
                currentText = line.substring(6, line.length());
                System.out.println(currentText);
                animationType = 6;
            }

            /* /S */
            if (type.equals("/S")) {
                // /S CC RR: centres the camera on a cell with the same mapping as /I, redraws the
                // ground and waits 11 frames.
                i = Integer.parseInt(line.substring(3, 5));
                int k = Integer.parseInt(line.substring(6, 8));
                cameraX = (i + k + 1) * 15;
                cameraX = cameraX - screenWidth / 2;
                cameraY = mapHeightTiles / 2 - i + k << 3;
                cameraY = cameraY - screenHeight / 2;
                animationType = 8;
                paintMap(backGraphics);
                graphics.drawImage(backBuffer, 0, 0, 20);
                paintActors(graphics);
            }
        } catch (Exception e) {
            System.out.println("sprite carton string" + e);
        }
    }

    /**
     * Draws each cutscene actor and advances its animation by type: 0 with a talk state, 1 and 5
     * two-frame walkers from hitFrames, 2 with a bar, 3, 6, 7, 8 and 11 from animalFrames, 4, 12
     * and 13 still, 9 and 10 two-frame loops. Heading 4 draws the left-facing rows mirrored
     * (transform 2).
     */
    private void paintActors(Graphics g) {
        try {
            for (int i = 0; i < 15; i++) {
                if (cartonActors[i] != null) {
                    if (cartonActors[i].type == 0) {
                        if (cartonActors[i].actionState != 2) {
                            if (cartonActors[i].heading == 4) {
                                // Frame rows are grouped three per heading at (heading-1)*3 + actionState.
                                // Heading 4 reuses the heading 3 rows with a final argument of 2 instead
                                // of 0.
                                drawSprite(g, cartonSprites[cartonActors[i].type][animFrames[6 + cartonActors[i].actionState][cartonActors[i].counter]],
                                        cartonActors[i].pixelX - cameraX, cartonActors[i].pixelY - cameraY, 2);
                            } else
                                drawSprite(g, cartonSprites[cartonActors[i].type][animFrames[(cartonActors[i].heading - 1) * 3 + cartonActors[i].actionState][cartonActors[i].counter]],
                                        cartonActors[i].pixelX - cameraX, cartonActors[i].pixelY - cameraY, 0);

                            // With actionState 3 the counter only moves on from 1, so a counter of 0
                            // holds the first frame.
                            if (cartonActors[i].actionState != 3 || cartonActors[i].counter == 1) {
                                cartonActors[i].counter++;
                            }

                            if (cartonActors[i].counter >= animFrames[(cartonActors[i].heading == 4 ? 6 : (cartonActors[i].heading - 1) * 3)
                                    + cartonActors[i].actionState].length) {
                                cartonActors[i].counter = 0;

                                // Under /A each completed cycle uses up one of the timer's repeats.
                                // At zero the actor returns to actionState 0 and animationType becomes
                                // -1.
                                if (animationType == 5) {
                                    cartonActors[i].timer--;
                                    if (cartonActors[i].timer == 0) {
                                        System.out.println("carton act time == 0");
                                        cartonActors[i].actionState = 0;
                                        cartonActors[i].counter = 0;
                                        animationType = -1;
                                    }
                                }
                            }
                        } else if (cartonActors[i].actionState == 2) {
                            // Talk state: a fixed frame plus the two-frame speech bubble for timer
                            // * 2 frames, then the actor returns to idle and the script moves on.
                            if (cartonActors[i].heading == 4) {
                                drawSprite(g,
                                        cartonSprites[0][animFrames[8][0]],
                                        cartonActors[i].pixelX - cameraX,
                                        cartonActors[i].pixelY - cameraY, 2);
                            } else {
                                drawSprite(g,
                                        cartonSprites[0][animFrames[(cartonActors[i].heading - 1) * 3 + 2][0]],
                                        cartonActors[i].pixelX - cameraX,
                                        cartonActors[i].pixelY - cameraY, 0);
                            }
                            g.setClip(cartonActors[i].pixelX - cameraX - 20,
                                    cartonActors[i].pixelY - cameraY - 70, 40, 40);
                            g.drawImage(talkImage, cartonActors[i].pixelX - cameraX
                                    - 20 - cartonActors[i].counter % 2 * 40,
                                    cartonActors[i].pixelY - cameraY - 70, 20);

                            g.setClip(0, 0, screenWidth, screenHeight);
                            cartonActors[i].counter++;
                            if (cartonActors[i].counter >= cartonActors[i].timer * 2) {
                                cartonActors[i].actionState = 0;
                                cartonActors[i].counter = 0;
                                animationType = -1;

                                cartonActors[i].timer = 0;
                            }
                        }
                    }

                    if (cartonActors[i].type == 1) {
                        // Type 1 rows come in pairs per heading in hitFrames, with heading 4 on rows 4
                        // and 5.
                        if (cartonActors[i].heading == 4) {
                            drawSprite(g,
                                    cartonSprites[cartonActors[i].type][hitFrames[4 + cartonActors[i].actionState][cartonActors[i].counter]],
                                    cartonActors[i].pixelX - cameraX,
                                    cartonActors[i].pixelY - cameraY, 2);
                        } else
                            drawSprite(g,
                                    cartonSprites[cartonActors[i].type][hitFrames[(cartonActors[i].heading - 1) * 2 + cartonActors[i].actionState][cartonActors[i].counter]],
                                    cartonActors[i].pixelX - cameraX,
                                    cartonActors[i].pixelY - cameraY, 0);

                        cartonActors[i].counter++;
                        if (cartonActors[i].counter >= hitFrames[(cartonActors[i].heading == 4 ? 4 : (cartonActors[i].heading - 1) * 2)
                                + cartonActors[i].actionState].length) {
                            cartonActors[i].counter = 0;
                        }
                    }

                    // Type 5 uses hitFrames rows by actionState alone, whatever its heading.
                    if (cartonActors[i].type == 5) {
                        if (cartonActors[i].heading == 4) {
                            drawSprite(g,
                                    cartonSprites[cartonActors[i].type][hitFrames[cartonActors[i].actionState][cartonActors[i].counter]],
                                    cartonActors[i].pixelX - cameraX,
                                    cartonActors[i].pixelY - cameraY, 2);
                        } else
                            drawSprite(g,
                                    cartonSprites[cartonActors[i].type][hitFrames[cartonActors[i].actionState][cartonActors[i].counter]],
                                    cartonActors[i].pixelX - cameraX,
                                    cartonActors[i].pixelY - cameraY, 0);

                        cartonActors[i].counter++;
                        if (cartonActors[i].counter >= hitFrames[cartonActors[i].actionState].length) {
                            cartonActors[i].counter = 0;
                        }
                    }

                    // A type 2 actor facing up in state 2 gets a red bar whose width is (300 + 66
                    // * timer) * 30 / 500 pixels, e.g. timer 3 gives 29, and its sprite moves 10
                    // pixels right.
                    if (cartonActors[i].type == 2) {
                        int barShift = 0;
                        if (cartonActors[i].heading == 1 && cartonActors[i].actionState == 2) {
                            g.setColor(0xff0000);

                            g.fillRect(
                                    cartonActors[i].pixelX - cameraX - 15,
                                    cartonActors[i].pixelY - cameraY - 16 - 41,
                                    (300 + 66 * cartonActors[i].timer) * 30 / 500, 3);
                            g.setColor(0x000000);
                            g.drawRect(
                                    cartonActors[i].pixelX - cameraX - 15,
                                    cartonActors[i].pixelY - cameraY - 16 - 41,
                                    (300 + 66 * cartonActors[i].timer) * 30 / 500, 3);
                            barShift = 10;
                        }
                        if (cartonActors[i].heading == 4) {
                            drawSprite(g,
                                    cartonSprites[cartonActors[i].type][attackFrames[6 + cartonActors[i].actionState][cartonActors[i].counter]],
                                    cartonActors[i].pixelX - cameraX,
                                    cartonActors[i].pixelY - cameraY, 2);
                        } else
                            drawSprite(g,
                                    cartonSprites[cartonActors[i].type][attackFrames[(cartonActors[i].heading - 1) * 3 + cartonActors[i].actionState][cartonActors[i].counter]],
                                    cartonActors[i].pixelX - cameraX + barShift,
                                    cartonActors[i].pixelY - cameraY, 0);

                        cartonActors[i].counter++;
                        if (cartonActors[i].counter >= attackFrames[(cartonActors[i].heading == 4 ? 6 : (cartonActors[i].heading - 1) * 3)
                                + cartonActors[i].actionState].length) {
                            cartonActors[i].counter = 0;
                            if (animationType == 5) {
                                cartonActors[i].timer--;
                                if (cartonActors[i].timer == 0) {
                                    System.out.println("carton act time == 0");
                                    cartonActors[i].actionState = 0;
                                    cartonActors[i].counter = 0;
                                    animationType = -1;
                                }
                            }

                        }
                    }

                    // These types loop their animation and, under /A, end the action after timer
                    // cycles like type 0.
                    if (cartonActors[i].type == 3 || cartonActors[i].type == 6 || cartonActors[i].type == 7
                            || cartonActors[i].type == 8 || cartonActors[i].type == 11) {
                        if (cartonActors[i].heading == 4) {
                            drawSprite(g,
                                    cartonSprites[cartonActors[i].type][animalFrames[6 + cartonActors[i].actionState][cartonActors[i].counter]],
                                    cartonActors[i].pixelX - cameraX,
                                    cartonActors[i].pixelY - cameraY, 2);
                        } else
                            drawSprite(g,
                                    cartonSprites[cartonActors[i].type][animalFrames[(cartonActors[i].heading - 1) * 3 + cartonActors[i].actionState][cartonActors[i].counter]],
                                    cartonActors[i].pixelX - cameraX,
                                    cartonActors[i].pixelY - cameraY, 0);

                        cartonActors[i].counter++;
                        if (cartonActors[i].counter >= animalFrames[(cartonActors[i].heading == 4 ? 6 : (cartonActors[i].heading - 1) * 3)
                                + cartonActors[i].actionState].length) {
                            cartonActors[i].counter = 0;

                            if (animationType == 5) {
                                cartonActors[i].timer--;
                                if (cartonActors[i].timer == 0) {
                                    System.out.println("carton act time == 0");
                                    cartonActors[i].actionState = 0;
                                    cartonActors[i].counter = 0;
                                    animationType = -1;
                                }
                            }
                        }
                    }

                    // These types have a single still frame.
                    if (cartonActors[i].type == 4 || cartonActors[i].type == 12 || cartonActors[i].type == 13) {
                        drawSprite(g, cartonSprites[cartonActors[i].type][0],
                                cartonActors[i].pixelX - cameraX, cartonActors[i].pixelY
                                        - cameraY, 0);
                    }

                    if (cartonActors[i].type == 9) {
                        drawSprite(g, cartonSprites[9][cartonActors[i].counter],
                                cartonActors[i].pixelX - cameraX, cartonActors[i].pixelY
                                        - cameraY, 0);
                        cartonActors[i].counter++;
                        if (cartonActors[i].counter >= 2) {
                            cartonActors[i].counter = 0;
                        }
                    }

                    if (cartonActors[i].type == 10) {
                        drawSprite(g, cartonSprites[10][cartonActors[i].counter],
                                cartonActors[i].pixelX - cameraX, cartonActors[i].pixelY
                                        - cameraY, 0);
                        cartonActors[i].counter++;
                        if (cartonActors[i].counter >= 2) {
                            cartonActors[i].counter = 0;
                        }
                    }

                }
            }
        } catch (Exception e) {
            System.out.println("paint_carton_people " + e);
        }
    }

    /**
     * Reads map<id>.dat: int column count, int row count, then one int per cell holding the ground
     * type in bits 0 to 4 and the object in bits 5 to 9. Cells form a diamond: cell (col, row)
     * becomes tile row mapHeightTiles / 2 - col + row and tile column col + row + 1, each cell
     * spanning two tiles each way. Any failure closes the stream and leaves the old map fields
     * partly replaced.
     */
    private void readMapFile(int id) {

        DataInputStream dis = null;
        try {
            dis = new DataInputStream(getClass().getResourceAsStream("/map" + id + ".dat"));

            int columnCount = dis.readInt();
            int rowCount = dis.readInt();
            int[][] cellValues = new int[rowCount][columnCount];

            for (int i = 0; i < rowCount; i++) {
                for (int j = 0; j < columnCount; j++) {
                    cellValues[i][j] = dis.readInt();
                }
            }
            dis.close();

            // The map number becomes the stage number.
            stage = id;
            mapColumns = columnCount;

            mapHeight = rowCount;

            // Cells of 30x16 pixels over tiles of 15x8 give two tiles per cell each way.
            mapWidthTiles = mapColumns * cellWidth / 15;
            mapHeightTiles = mapHeight * cellHeight / 8;

            mapData = new byte[mapHeight][mapColumns];
            // Each layer is one row and one column larger than the map; the loop below leaves that
            // extra row and column at 0.
            mapLayers = new byte[LAYER_COUNT][mapHeightTiles + 1][mapWidthTiles + 1];
            for (int i = 0; i < mapHeightTiles; i++) {
                for (int j = 0; j < mapWidthTiles; j++) {
                    mapLayers[0][i][j] = -1;
                    mapLayers[LAYER_OCCUPANCY][i][j] = 0;
                }

                // mark the cells outside the diamond-shaped map
                if (i < mapHeightTiles / 2) {
                    // Rows above the middle mark mapWidthTiles / 2 - row tiles at each end, rows
                    // below the middle row - mapWidthTiles / 2; -2 tiles are drawn as border
                    // ground.
                    for (int k = 0; k <= mapWidthTiles / 2 - (i + 1); k++) {
                        mapLayers[0][i][k] = -2;
                        mapLayers[0][i][mapWidthTiles - k] = -2;
                    }
                } else if (i > mapHeightTiles / 2) {
                    for (int k = 0; k <= i - mapWidthTiles / 2 - 1; k++) {
                        mapLayers[0][i][k] = -2;
                        mapLayers[0][i][mapWidthTiles - k] = -2;
                    }
                }
            }

            for (int i = 0; i < mapHeight; i++) {
                for (int j = 0; j < mapColumns; j++) {
                    // Water ground also marks its tile 6 on layer 1, which only the stage 5
                    // airship may enter.
                    mapData[i][j] = (byte) (cellValues[i][j] & 31);
                    if (isWaterTile(mapData[i][j])
                            && mapLayers[LAYER_OCCUPANCY][mapHeightTiles / 2 - j + i][j + i + 1] != 5) {
                        mapLayers[LAYER_OCCUPANCY][mapHeightTiles / 2 - j + i][j + i + 1] = 6;

                        if (mapData[i][j] == 32 || mapData[i][j] == 33 || mapData[i][j] == 34) {
                            mapLayers[LAYER_OCCUPANCY][mapHeightTiles / 2 - j + i + 1][j + i + 1] = 6;
                            mapLayers[LAYER_OCCUPANCY][mapHeightTiles / 2 - j + i - 1][j + i + 1] = 6;
                            mapLayers[LAYER_OCCUPANCY][mapHeightTiles / 2 - j + i][j + i + 1 + 1] = 6;
                            mapLayers[LAYER_OCCUPANCY][mapHeightTiles / 2 - j + i][j + i + 1 - 1] = 6;
                        }
                    }

                    // The object number goes to setTile, which ignores 0.
                    setTile(j, i, (byte) (cellValues[i][j] >> 5 & 31));
                }
            }

            System.out.println("map_num = " + id);

            return;
        } catch (Exception e) {
            closeQuietly(dis);
            System.out.println("init carton map " + e);
        }
    }

    private void paintIntro(Graphics graphics) {
        // introTimer counts frames here. Frame 0 shows the first logo, frame 60 shows the second
        // on white, and frame 90 moves to the menu; the frames in between draw nothing.
        if (introTimer == 0) {
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(logoImages[0], 0, (screenHeight - 128) / 2,
                    Graphics.LEFT | Graphics.TOP);
        }

        if (introTimer == 60) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(logoImages[1], 0, (screenHeight - 114) / 2,
                    Graphics.LEFT | Graphics.TOP);
        }
        introTimer++;
        if (introTimer == 90) {
            introTimer = 0;
            gameState = 1;
            menuCursor = 0;
            menuSize = 6;

            logoImages = null;
        }

    }

    /**
     * Chapter select: a boxed list of MENU_LABELS with the selection held in the middle row.
     */
    private void paintMenu(Graphics graphics) {
        graphics.setColor(0xC5F9FC);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawDialogBox(graphics, 15, 0, screenWidth - 30, screenHeight);

        // the selected entry sits in the middle, the list wraps around
        for (int i = 0; i < MENU_VISIBLE_ITEMS; i++) {
            // Example: cursor 0 shows titles 7, 8, 0, 1, 2, with 0 in the middle.
            int menuIndex = menuCursor + (i - MENU_VISIBLE_ITEMS / 2);
            if (menuIndex < 0) {
                menuIndex += MENU_LABELS.length;
            }

            if (menuIndex > MENU_LABELS.length - 1) {
                menuIndex -= MENU_LABELS.length;
            }

            // Chapters below savedChapter are blue, the middle row red; title 0 gets a bar above
            // it.
            int textColor = 0;
            if (menuIndex < savedChapter) {
                textColor = 0xaa;
            }

            if (i == MENU_VISIBLE_ITEMS / 2) {
                textColor = 0xFF0000;
            }

            graphics.setColor(textColor);

            graphics.drawString(MENU_LABELS[menuIndex], screenWidth / 2, 25 + 18 * i,
                    Graphics.HCENTER | Graphics.TOP);

            if (menuIndex == 0) {
                graphics.setColor(0xFDA100);
                graphics.fillRect(screenWidth / 2 - 40, 25 + 18 * i - 3, 80, 2);
            }
        }

    }


	/**
	 * Redraws the ground for the camera: cell (row, col) sits at x 15 * (row + col) and y
	 * mapHeight * cellHeight / 2 - 8 * col + 8 * row, and only cells within 30 or 16 pixels of the
	 * view are drawn. In cutscenes it also draws layer 0 objects, because no per-frame object pass
	 * runs there. Any exception stops the redraw and is printed.
	 */
	private void paintMap(Graphics graphics) {
		try {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			int rowX = 0;
			int originY = mapHeight * cellHeight / 2;
			for (int row = 0; row < mapHeight; row++) {
				for (int col = 0; col < mapColumns; col++) {
					byte tile = mapData[row][col];
					int tileX = rowX + col * TILE_WIDTH;
					int tileY = originY - col * 8;
					if (tileX >= cameraX - 30 && tileX <= cameraX + screenWidth + 30 && tileY >= cameraY - 16
							&& tileY <= cameraY + screenHeight + 16) {
						int frame = groundTileFrames[tile - 1];
						int drawX = tileX - cameraX + 15;
						int drawY = tileY - cameraY + 8;
						// A negative frame picks a transform by its hundreds: -7 mirrors frame 7,
						// -107 draws it with TRANS_MIRROR_ROT180 and -207 with TRANS_ROT180.
						if (frame >= 0) {
							drawSprite(graphics, mapSprites[frame], drawX, drawY, 0);
						} else if (-1 * frame / 100 == 0) {
							drawSprite(graphics, mapSprites[frame * -1], drawX, drawY, 2);
						} else if (-1 * frame / 100 == 1) {
							drawSprite(graphics, mapSprites[(frame + 100) * -1], drawX, drawY, 1);
						} else if (-1 * frame / 100 == 2) {
							drawSprite(graphics, mapSprites[(frame + 200) * -1], drawX, drawY, 3);
						}
					}
				}
				rowX += 15;
				originY += 8;
			}
			// The tile window covers the view with a margin of rows and one column, clamped to the
			// map.
			if (gameState == 9) {
				int rowEnd;
				if ((rowEnd = (cameraY + screenHeight) / TILE_HEIGHT + 4) >= mapHeightTiles) {
					rowEnd = mapHeightTiles - 1;
				}
				int colEnd;
				if ((colEnd = (cameraX + screenWidth + 19) / TILE_WIDTH + 1) >= mapWidthTiles) {
					colEnd = mapWidthTiles - 1;
				}
				int rowStart;
				if ((rowStart = cameraY / 8 - 1) < 0) {
					rowStart = 0;
				}
				int colStart;
				if ((colStart = cameraX / 15) < 0) {
					colStart = 0;
				}
				for (int row = rowStart; row < rowEnd; row++) {
					for (int col = colStart; col < colEnd; col++) {
						byte tile = mapLayers[0][row][col];
						if (tile != -1 && tile != -2) {
							if (!isObjectTile(tile)) {
								continue;
							}
							// Objects 4, 14, 15 and 16 get an extra copy drawn 8 pixels lower.
							if (tile == 4 || tile == 14 || tile == 15 || tile == 16) {
								drawSprite(graphics, enemySprites[objectTileFrames[tile - 1]], col * 15 - cameraX,
										row * 8 - cameraY + 8, 0);
							}
							if (objectTileFrames[tile - 1] < 0) {
								drawSprite(graphics, enemySprites[-1 * objectTileFrames[tile - 1]],
										col * 15 - cameraX, row * 8 - cameraY, 2);
							} else {
								drawSprite(graphics, enemySprites[objectTileFrames[tile - 1]], col * 15 - cameraX,
										row * 8 - cameraY, 0);
							}
						} else if (tile == -2) {
							// Border ground depends on the stage: type 4 on stages 3 to 5, 5 on 6,
							// 7, 11 and 12, and 1 elsewhere.
							int groundType = stage >= 3 && stage <= 5 ? 4
									: stage != 6 && stage != 7 && stage != 11 && stage != 12 ? 1 : 5;
							drawSprite(graphics, mapSprites[groundTileFrames[groundType - 1]], col * 15 - cameraX,
									row * 8 - cameraY + 8, 0);
						}
					}
				}
			}
		} catch (Exception e) {
			System.out.println("sss " + e);
		}
	}

	// draws the sprite anchored at its bottom centre
	private static void drawSprite(Graphics graphics, Sprite sprite, int x, int y, int transform) {
		// A transform of -1 leaves the one set before; it persists between calls because each
		// Sprite is shared by every draw of that image.
		if (transform != -1) {
			sprite.setTransform(transform);
		}
		sprite.setPosition(x - sprite.getWidth() / 2, y - sprite.getHeight());
		sprite.paint(graphics);
	}

	/**
	 * Draws what stands on layer 0 for the view, row by row so lower tiles overlap higher ones:
	 * event markers, objects, the hero, enemies, item drops and border ground. An exception on one
	 * tile is printed and the next tile drawn.
	 */
	private void paintPeople(Graphics graphics) {
		for (int index = 0; index < 5; index++) {
			// Event markers: the 33x17 clip shows one of two frames, switching every 4 frames of
			// frameCounter.
			if (eventCols[index] != 0 && eventCols[index] * TILE_WIDTH - cameraX > 0
					&& eventCols[index] * TILE_WIDTH - cameraX < screenWidth && eventRows[index] * TILE_HEIGHT - cameraY > 0
					&& eventRows[index] * TILE_HEIGHT - cameraY < screenHeight) {
				graphics.setClip(eventCols[index] * TILE_WIDTH - cameraX - 16, eventRows[index] * TILE_HEIGHT - cameraY - 8, 33, 17);
				graphics.drawImage(markerImage, eventCols[index] * TILE_WIDTH - cameraX - 16 - frameCounter / 4 % 2 * 33,
						eventRows[index] * TILE_HEIGHT - cameraY - 8, 20);
				graphics.setClip(0, 0, screenWidth, screenHeight);
			}
		}
		int rowEnd;
		if ((rowEnd = (cameraY + screenHeight) / TILE_HEIGHT + 4) >= mapHeightTiles) {
			rowEnd = mapHeightTiles - 1;
		}
		int colEnd;
		if ((colEnd = (cameraX + screenWidth + 19) / TILE_WIDTH + 1) >= mapWidthTiles) {
			colEnd = mapWidthTiles - 1;
		}
		int rowStart;
		if ((rowStart = cameraY / 8 - 1) < 0) {
			rowStart = 0;
		}
		int colStart;
		if ((colStart = cameraX / 15) < 0) {
			colStart = 0;
		}
		for (int row = rowStart; row < rowEnd; row++) {
			for (int col = colStart; col < colEnd; col++) {
				try {
					byte tile = mapLayers[0][row][col];
					if (tile != -1 && tile != -2) {
						if (isObjectTile(tile)) {
							if (tile == 4 || tile == 14 || tile == 15 || tile == 16) {
								drawSprite(graphics, enemySprites[objectTileFrames[tile - 1]], col * 15 - cameraX,
										row * 8 - cameraY + 8, 0);
							}
							if (objectTileFrames[tile - 1] < 0) {
								drawSprite(graphics, enemySprites[-1 * objectTileFrames[tile - 1]],
										col * 15 - cameraX, row * 8 - cameraY, 2);
							} else {
								drawSprite(graphics, enemySprites[objectTileFrames[tile - 1]], col * 15 - cameraX,
										row * 8 - cameraY, 0);
							}
						} else if (tile == 41) {
							// Only the hero's tile value 41 draws the hero, and while a hit streak
							// runs the three-frame hit flash too.
							paintPlayer(graphics);
							if (hitStreakTimer > 0) {
								graphics.drawImage(fightImages[hitStreakTimer % 3], actors[0].pixelX - cameraX,
										actors[0].pixelY - cameraY, 33);
							}
						}
						if (tile >= 45) {
							paintEnemy(graphics, enemies[tile - 45]);
						} else if (tile >= 37 && tile <= 39) {
							// animated torch
							graphics.setClip(col * 15 - cameraX - 5, row * 8 - cameraY - 20 - frameCounter / 6 % 3 * 1,
									10, 20);
							// Items 37 to 39 use frames (item - 37) * 2 and the one after,
							// switching every 2 frames, and bob up 0 to 2 pixels with frameCounter
							// / 6 % 3.
							graphics.drawImage(medicineImage,
									col * 15 - cameraX - 5 - ((tile - 37) * 2 + frameCounter / 2 % 2) * 10,
									row * 8 - cameraY - 20 - frameCounter / 6 % 3 * 1, 20);
							graphics.setClip(0, 0, screenWidth, screenHeight);
						}
					} else if (tile == -2) {
						int groundType = stage >= 3 && stage <= 5 ? 4
								: stage != 6 && stage != 7 && stage != 11 && stage != 12 ? 1 : 5;
						drawSprite(graphics, mapSprites[groundTileFrames[groundType - 1]], col * 15 - cameraX,
								row * 8 - cameraY + 8, 0);
					}
				} catch (Exception e) {
					System.out.println("paint people " + e);
				}
			}
		}
	}

	/**
	 * Draws the hero in actors[0] by state and runs the attack and skill visuals. Attack frames
	 * and the swat's hits are resolved as paints reach them, so their timing follows the paint
	 * rate.
	 */
	private void paintPlayer(Graphics graphics) {
		GameBoard player = actors[0];
		// Types 9 and 10 are two-frame forms, mirrored when heading 3.
		if (player.type == 10 || player.type == 9) {
			drawSprite(graphics, cartonSprites[player.type][player.counter], player.pixelX - cameraX,
					player.pixelY - cameraY, player.heading != 3 ? 0 : 2);
			player.counter++;
			if (player.counter >= 2) {
				player.counter = 0;
			}
		} else if (player.actionState == 3) {
			// Heading 4 uses row 2 of attackFrameTable mirrored.
			if (player.heading == 4) {
				drawSprite(graphics, attackSprites[attackFrameTable[2][player.counter]], player.pixelX - cameraX,
						player.pixelY - cameraY + 10, 2);
			} else {
				drawSprite(graphics, attackSprites[attackFrameTable[player.heading - 1][player.counter]],
						player.pixelX - cameraX, player.pixelY - cameraY + 10, 0);
			}
			// the attack ends once its last frame has been held long enough
			boolean attackDone = false;
			// attackCount sets the last attack frame (level 1 is frame 0, 2 is frame 1, 3 is frame
			// 2, 4 is frame 4). Levels 1 to 3 then hold it for 5 paints, while level 4 ends on its
			// first paint there. Any other level never ends the attack.
			switch (attackCount) {
				case 1:
					if (player.counter < 0) {
						player.counter++;
					} else {
						comboTimer++;
						attackDone = comboTimer >= 5;
					}
					break;
				case 2:
					if (player.counter < 1) {
						player.counter++;
					} else {
						comboTimer++;
						attackDone = comboTimer >= 5;
					}
					break;
				case 3:
					if (player.counter < 2) {
						player.counter++;
					} else {
						comboTimer++;
						attackDone = comboTimer >= 5;
					}
					break;
				case 4:
					if (player.counter < 4) {
						player.counter++;
					} else {
						comboTimer++;
						attackDone = comboTimer >= 0;
					}
					break;
				default:
					break;
			}
			// Ending an attack returns the hero to idle and resets the combo.
			if (attackDone) {
				comboTimer = 0;
				player.actionState = 0;
				player.counter = 0;
				attackCount = 0;
			}
		} else {
			if (player.heading == 4) {
				drawSprite(graphics, cartonSprites[0][animFrames[6 + player.actionState][player.counter]],
						player.pixelX - cameraX, player.pixelY - cameraY + 7, 2);
			} else {
				drawSprite(graphics,
						cartonSprites[0][animFrames[(player.heading - 1) * 3 + player.actionState][player.counter]],
						player.pixelX - cameraX, player.pixelY - cameraY + 7, 0);
			}
			// The hurt state 2 plays once and returns to idle; other states loop.
			player.counter++;
			if (player.counter >= animFrames[(player.heading == 4 ? 6 : (player.heading - 1) * 3) + player.actionState].length) {
				if (player.actionState == 2) {
					player.actionState = 0;
				}
				player.counter = 0;
			}
			// The talk skill draws a two-frame bubble above the head, switching with talkTimer.
			if (talking) {
				graphics.setClip(player.pixelX - cameraX - 20, player.pixelY - cameraY - 70, 40, 40);
				graphics.drawImage(talkImage, player.pixelX - cameraX - 20 - talkTimer % 2 * 40,
						player.pixelY - cameraY - 70, 20);
				graphics.setClip(0, 0, screenWidth, screenHeight);
			} else if (skillTimer > 20 && skillTimer < 30) {
				int slashX = 0;
				int slashY = 0;
				int transform = 0;
				switch (player.heading) {
					case 1:
						transform = 0;
						slashX = player.pixelX - cameraX - 10;
						slashY = player.pixelY - cameraY - 10;
						break;
					case 2:
						transform = 2;
						slashX = player.pixelX - cameraX + 6;
						slashY = player.pixelY - cameraY + 5;
						break;
					case 3:
						transform = 2;
						slashX = player.pixelX - cameraX - 15 - 5;
						slashY = player.pixelY - cameraY;
						break;
					case 4:
						transform = 0;
						slashX = player.pixelX - cameraX + 15;
						slashY = player.pixelY - cameraY;
						break;
					default:
						break;
				}
				// The swat runs for skillTimer 21 to 25: even values show the raised swatter
				// clipped to 14 pixels, odd ones the full swing.
				if (skillTimer % 2 == 0) {
					if (transform == 0) {
						graphics.setClip(slashX - 15 - 7, slashY - 26, 14, 26);
						drawSprite(graphics, effectSprites[0], slashX - 15, slashY, transform);
					} else {
						graphics.setClip(slashX + 15 - 7, slashY - 26, 14, 26);
						drawSprite(graphics, effectSprites[0], slashX + 15, slashY, transform);
					}
				} else {
					graphics.setClip(slashX - 20, slashY - 26, 40, 26);
					drawSprite(graphics, effectSprites[1], slashX, slashY, transform);
					// each of the three full swings hits the faced enemy for 15
					attackEnemy(15);
					// A 15 ms vibration marks each swing.
					vibrate(15);
					if (skillTimer >= 25) {
						skillTimer = 0;
					}
				}
				graphics.setClip(0, 0, screenWidth, screenHeight);
				if (player.heading == 1) {
					if (player.heading == 4) {
						drawSprite(graphics, cartonSprites[0][animFrames[8 + player.actionState][player.counter]],
								player.pixelX - cameraX, player.pixelY - cameraY, 2);
					} else {
						drawSprite(graphics,
								cartonSprites[0][animFrames[(player.heading - 1) * 4 + player.actionState][player.counter]],
								player.pixelX - cameraX, player.pixelY - cameraY, 0);
					}
				}
			} else if (skillTimer > 30) {
				// The horn aura sits 35 pixels above the hero and flips each frame for skillTimer
				// 31 to 35.
				int auraX = player.pixelX - cameraX;
				int auraY = player.pixelY - cameraY - 35;
				graphics.setClip(0, 0, screenWidth, screenHeight);
				drawSprite(graphics, auraSprite, auraX, auraY, skillTimer % 2 == 0 ? 2 : 0);
				if (skillTimer >= 35) {
					skillTimer = 0;
				}
			}
		}
	}

	/**
	 * Draws an enemy leaning 2 pixels along its heading, 3 while attacking and 5 back while
	 * recoiling, then its stun bar, hit overlay with health bar and damage number, and type 11's
	 * cast effect on its target tile.
	 */
	private void paintEnemy(Graphics graphics, GameBoard enemy) {
		int offsetX = 0;
		int offsetY = 0;
		int shift = 2;
		if (enemy.actionState == 2) {
			shift = 3;
		} else if (enemy.recoiling) {
			shift = -5;
			System.out.println("beKnock");
		}
		switch (enemy.heading) {
			case 1:
				offsetY = 0 - shift;
				break;
			case 2:
				offsetY = 0 + shift;
				break;
			case 3:
				offsetX = 0 - shift;
				break;
			case 4:
				offsetX = 0 + shift;
				break;
			default:
				break;
		}
		if (enemy.heading == 4) {
			drawSprite(graphics, cartonSprites[enemy.type][animalFrames[6 + enemy.actionState][enemy.counter]],
					enemy.pixelX - cameraX + offsetX, enemy.pixelY - cameraY + offsetY + 10, 2);
		} else {
			drawSprite(graphics,
					cartonSprites[enemy.type][animalFrames[(enemy.heading - 1) * 3 + enemy.actionState][enemy.counter]],
					enemy.pixelX - cameraX + offsetX, enemy.pixelY - cameraY + offsetY + 10, 0);
		}
		// animation pauses while a message is shown
		if ((enemy.actionState != 2 || enemy.counter != 0) && pendingText == null && dialogText == null) {
			enemy.counter++;
		}
		// Heading 4 reads heading 3's rows, so the frame count check uses the same row as the
		// draw.
		if (enemy.counter >= animalFrames[(enemy.heading == 4 ? 6 : (enemy.heading - 1) * 3) + enemy.actionState].length) {
			enemy.counter = 0;
		}
		// The bubble beside the bar follows talkTimer like the hero's.
		if (enemy.stunTicks != 0) {
			graphics.setColor(255);
			// The stun bar shrinks from 30 px at 0 to nothing at 85. A stunTicks of 34 gives 18
			// px.
			graphics.fillRect(enemy.pixelX - cameraX + offsetX - 15, enemy.pixelY - cameraY + offsetY + 10 - 42,
					30 - 30 * enemy.stunTicks / 85, 2);
			graphics.setClip(enemy.pixelX - cameraX - 20, enemy.pixelY - cameraY - 40, 40, 40);
			graphics.drawImage(talkImage, enemy.pixelX - cameraX - 20 - talkTimer % 2 * 40, enemy.pixelY - cameraY - 40,
					20);
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}
		if (enemy.recoiling) {
			graphics.drawImage(enemyHitImages[enemy.recoilTimer % 2], enemy.pixelX - cameraX + offsetX,
					enemy.pixelY - cameraY + offsetY + 10, 33);
			// health bar
			graphics.setColor(16711680);
			graphics.fillRect(enemy.pixelX - 15 - cameraX, enemy.pixelY - 40 - cameraY,
					30 * enemy.hitPoints / getMaxHitPoints(enemy.type), 3);
			graphics.setColor(0);
			graphics.drawRect(enemy.pixelX - 15 - cameraX, enemy.pixelY - 40 - cameraY, 30, 3);
			// The hit number drifts 2 px right per recoilTimer tick while bobbing vertically.
			drawNumber(graphics, enemy.lastDamage, enemy.pixelX + 15 - cameraX + enemy.recoilTimer * 2,
					enemy.pixelY - 40 - cameraY - enemy.recoilTimer % 4 + enemy.recoilTimer / 4 * 2);
		}
		// The cast effect marks the tile the blow will land on while it builds up.
		if (enemy.type == 11 && enemy.attackTimer > 0) {
			// Before attackTimer 7 the cast effect alternates images 0 and 1; from then on it alternates
			// 1 and 2.
			if (enemy.attackTimer < 7) {
				graphics.drawImage(castEffectImages[enemy.attackTimer % 2], enemy.targetCol * TILE_WIDTH - cameraX,
						enemy.targetRow * TILE_HEIGHT - cameraY, 33);
			} else {
				graphics.drawImage(castEffectImages[enemy.attackTimer % 2 + 1], enemy.targetCol * TILE_WIDTH - cameraX,
						enemy.targetRow * TILE_HEIGHT - cameraY, 33);
			}
		}
	}


    /*-----------------------------------*/
    /*暂停菜单*/
    private void drawPauseMenu(Graphics graphics)
    {
        graphics.setColor(16777215);
        // Values of 9 and up mean the slide-in is done. menuId 99 is the five-entry menu and 6
        // is the two-choice box.
        if (counter >= 9)
        {
            if (menuId == 99)
            {
                for (int i = 0; i < 5; i++)
                {
                    if (i != menuCursor)
                        graphics.drawImage(menuImage, -78, 12 + i * 20, 20);
                }
                // Every entry is a tab pushed left to x -78 except the selected one at 0.
                graphics.drawImage(menuImage, 0, 12 + menuCursor * 20, 20);
                String[] labels = {"\u7ee7\u7eed\u6e38\u620f", "\u8bfb\u53d6\u8fdb\u5ea6", "\u6e38\u620f\u5e2e\u52a9",
                        "\u97f3\u6548  \u5f00", "\u8fd4\u56de\u9996\u9875"};
                if (!soundEnabled)
                    labels[3] = "\u97f3\u6548  \u5173";
                drawOutlinedText(graphics, labels[menuCursor], 34, 5 + menuCursor * 20, 16777215, 16711680);
            }
            else if (menuId == 6)
            {
                drawDialogBox(graphics, 3, screenHeight / 2 - 30, screenWidth - 6, 50);
                graphics.setColor(0);
                graphics.drawString(dialogLines[0], screenWidth / 2, screenHeight / 2 - 20, 17);
                graphics.drawString("\u662f", 23, screenHeight / 2, 20);
                graphics.drawString("\u5426", screenWidth - 23, screenHeight / 2, 24);
            }
        }
        // Drawn every frame so the slide-in and slide-out phases can take over from the open menu.
        drawMenuSlide(graphics);
        counter++;
    }

    /*菜单滑入滑出动画*/
    private void drawMenuSlide(Graphics graphics)
    {
        // counter from -8 to 0 runs the slide-out, with x going from -78+90=12 back to -78.
        // Reaching 0 closes the menu, so an opening must start at 1 or higher.
        if (counter <= 0 && counter > -9)
        {
            for (int i = 0; i < 5; i++)
            {
                if (i != menuCursor)
                    graphics.drawImage(menuImage, -78, 12 + i * 20, 20);
            }
            // Slide-out: counter -8 draws the tab at x 12 and counter 0 at -78.
            graphics.drawImage(menuImage, -78 - counter * 90 / 8, 12 + menuCursor * 20, 20);
            System.out.println((new StringBuffer()).append("ask menu 3").append(counter).toString());
            if (counter == 0)
            {
                counter = 0;
                dialogText = null;
                dialogLines = null;
                closeMenu();
                menuId = 0;
                return;
            }
        }
        else if (counter >= 1 && counter < 9)
        {
            for (int i = 0; i < 5; i++)
            {
                if (i != menuCursor)
                    graphics.drawImage(menuImage, -78, 12 + i * 20, 20);
            }
            // Slide-in: x is -90 + counter * 90 / 8, from -79 at counter 1 to 0 at counter 8.
            graphics.drawImage(menuImage, -90 + counter * 90 / 8, 12 + menuCursor * 20, 20);
            String[] labels = {"\u7ee7\u7eed\u6e38\u620f", "\u8bfb\u53d6\u8fdb\u5ea6", "\u6e38\u620f\u5e2e\u52a9",
                    "\u97f3\u6548  \u5f00", "\u8fd4\u56de\u9996\u9875"};
            if (!soundEnabled)
                labels[3] = "\u97f3\u6548  \u5173";
            drawOutlinedText(graphics, labels[menuCursor], -68 + counter * 90 / 8 + 24, 5 + menuCursor * 20, 16777215, 16711680);
        }
    }

    /*游戏结束画面*/
    private void drawGameOver(Graphics graphics)
    {
        // Shows the result text, then two copies of gameover.png that move 2 pixels a frame from
        // top and bottom, and at frame 50 the restart question.
        if (endState == 1)
            drawOutlinedText(graphics, "\u4efb\u52a1\u80dc\u5229", screenWidth / 2, screenHeight / 2 - 10, 0, 16711680);
        else if (endState == 2)
            drawOutlinedText(graphics, "\u6e38\u620f\u7ed3\u675f", screenWidth / 2, screenHeight / 2 - 10, 0, 16711680);
        try
        {
            if (gameOverImage == null)
                gameOverImage = Image.createImage("/gameover.png");
        }
        catch (Exception e) { }
        if (gameOverTimer > 0)
        {
            graphics.drawImage(gameOverImage, 0, -40 + 2 * (gameOverTimer - 11), 20);
            graphics.drawImage(gameOverImage, 0, screenHeight - 2 * (gameOverTimer - 11), 20);
        }
        gameOverTimer++;
        // Frame 50 opens the restart box; from 51 on drawConfirmDialog draws it and keys are
        // accepted again.
        if (gameOverTimer == 50)
        {
            handleMenuAction(11, 0);
            return;
        }
        if (gameOverTimer > 50)
            drawConfirmDialog(graphics);
    }

    /*释放资源*/
    private void releaseResources()
    {
        // Drops every actor sprite pack, map, and stage image so the next stage or scene reloads
        // them; effectImages, digitImage, medicineImage, talkImage, markerImage, attackSprites,
        // enemyHitImages and castEffectImages are kept.
        for (int i = 0; i < 15; i++)
            cartonSprites[i] = null;
        mapSprites = null;
        enemySprites = null;
        mapLayers = null;
        mapData = null;
        activeIcons = null;
        doorImages = null;
        dialogSprite = null;
        sleepImage = null;
        rageImage = null;
        fightImages = null;
        headImages = null;
        auraSprite = null;
        panelImage = null;
        effectSprites = null;
        hudImage = null;
        damageImage = null;
        menuImage = null;
        activeIcons = null;
        System.gc();
    }
    /*-----------------------------------*/

    /*-----------------------------------*/
    /*加载图片集*/
		private Image[] loadImageArray(String resourceName, int targetIndex) 
        {
			// Same pack format as loadSprites, giving plain Images: an int count, then a short
			// length and the bytes of each. index -1 decodes all; a failure returns null.
			DataInputStream in = null;
			try
            {
				in = new DataInputStream(getClass().getResourceAsStream(resourceName));
				int count = in.readInt();
				Image[] images = new Image[count];
				for (int i = 0; i < count; i++) 
                {
					short size = in.readShort();
					if (targetIndex == -1 || (i == targetIndex)) 
                    {
						byte[] buffer = new byte[size];
						in.readFully(buffer);
						images[i] = Image.createImage(buffer, 0, size);
					} 
                    else 
                    {
						in.skipBytes(size);
					}
				}
				in.close();
				return images;
			} 
            catch (Exception e)
            {
				closeQuietly(in);
			}
			return null;
		}
    /*-----------------------------------*/


    public final void run()
    {
        for (;;)
        {
            // Exit is requested from the main menu; midlet.exit is called on every pass while the
            // flag stays cleared.
            if (!gameRunning) 
            { 
                midlet.exit(); 
            }
            // World updates run only while playing with no text, no dialog, not suspended and no result
            // shown.
            if(gameState == STATE_PLAYING && pendingText == null && dialogText == null && suspended == false && endState == 0)
            {

                // Play music is track 2; playMusic returns early on the current track, so calling
                // it each frame keeps one player running.
                if(!musicPaused)
                    playMusic(2);
                else {if (musicPaused)
                         stopMusic();}
                // The tutorial step is checked first, then the hero, then the enemies, so enemies
                // see the hero's updated target and position.
                if (tutorialOn)
                    updateTutorial();
                if (stage == 5 || stage == 6)
                    updateAirship();
                else
                    updatePlayer();
                updateMonsters();
                advanceHitStreak();
            }
            else if(endState != 0)
            {
                // gameOverTimer is advanced by drawGameOver, so track 4 starts on its first frame and
                // stops at frame 30.
                if (gameOverTimer == 1)
                    playMusic(4);
                if (gameOverTimer == 30)
                    stopMusic();
            }
            else
            {
                // Outside play, cutscenes start or stop the queued track once and every other
                // screen keeps the music stopped.
                if(gameState == 9)
                {
                    if(musicResume != -1 && musicResume != 99)
                        playMusic(musicResume);
                    else if(musicResume == 99)
                        stopMusic();
                    musicResume = -1;
                }
                else
                    stopMusic();
            }
            long startTime = System.currentTimeMillis();
            repaint();
            // serviceRepaints blocks until paint is done, so frameTime covers the whole draw.
            serviceRepaints();
            long endTime = System.currentTimeMillis();
            frameTime = endTime - startTime;

            // Frames take at least 60 ms; a slower paint is not made up later.
            if (frameTime < 60L)
                try { Thread.sleep(60L - frameTime); } 
                catch (InterruptedException ex) {}
        }
    }

    /*-----------------------------------*/
    /*人物移动方式及相关效果2*/
    private void updateAirship()
    {
        // startCol and startRow hold the tile column and row before this frame's move, so
        // a tile change can be detected below.
        int startCol = actors[0].pixelX / 15;
        int startRow = actors[0].pixelY / 8;
        // The ship only moves left or right by 8 pixels a frame; a blocked next tile ends the
        // game.
        switch(actors[0].heading)
            {
                case 3:
                {
                        if(!isBlocked(actors[0],3))
                            actors[0].pixelX -= 8;
                        else
                            endState = 2;
                        break;
                }
                case 4:
                {
                        if(!isBlocked(actors[0],4))
                            actors[0].pixelX += 8;
                        else
                            endState = 2;
                        break;
                }
            }
            // The hero's 41 mark and weight 4 move with the ship, and the old tile becomes 0.
            int currentTileX = actors[playerIndex].cols = actors[playerIndex].pixelX / TILE_WIDTH;
            int currentTileY = actors[playerIndex].rows = actors[playerIndex].pixelY / TILE_HEIGHT;
            if(currentTileX != startCol || startRow != currentTileY)
            {
                mapLayers[1][currentTileY][currentTileX] += 4;
                mapLayers[1][startRow][startCol] -= 4;
                mapLayers[0][currentTileY][currentTileX] = 41;
                mapLayers[0][startRow][startCol] = 0;
                // 碰到光圈：终点结束本关，其余光圈使飞艇掉头
                int count = 0;
                // Each ring covers two columns and four rows. For example, eventCols 10 and
                // eventRows 4 give columns 10 to 11 and rows 4 to 7. Stage 5 checks only the
                // first two rings.
                while(count < 5)
                {
                    if((stage == 5 && count >= 2))
                        break;
                    if((currentTileX == eventCols[count] || currentTileX == eventCols[count] + 1) && currentTileY >= eventRows[count] && currentTileY <= eventRows[count] + 3)
                    {
                        // Returning here skips the camera update and paintMap for this
                        // frame.
                        if(stage == 5 && count == 1)
                        {
                            initCarton(4);
                            return;
                        }
                        if(stage == 6 && count == 4)                       
                        {                            
                            initCarton(5);
                            return;
                        }
                        // Any other ring turns the ship around.
                        actors[playerIndex].heading = (actors[playerIndex].heading == 4 ? 3 : 4);
                        return;
                    }
                    count++;
                }
            }
            // Moving right (heading 4), the camera is set to x minus screenWidth/2 plus 40, so the
            // ship sits 24 px from the left edge on a 128 px screen, leaving the view ahead. Both
            // tests set the same value, so the camera follows unless x is exactly on that point.
            if(actors[playerIndex].heading == 4)
            {
                if(actors[playerIndex].pixelX < cameraX + screenWidth / 2 - 40)
                {
                    cameraX = actors[playerIndex].pixelX - screenWidth / 2 + 40;
                    if(cameraX < 0x1e)
                        cameraX = 0x1e;
                    if(cameraX > mapWidthTiles * TILE_WIDTH - screenWidth - 0x1e)
                        cameraX = mapWidthTiles * TILE_WIDTH - screenWidth - 0x1e;
                }
                if(actors[playerIndex].pixelX > cameraX + screenWidth / 2 - 40)
                {
                    cameraX = actors[playerIndex].pixelX - screenWidth / 2 + 40;
                    if(cameraX < 0x1e)
                        cameraX = 0x1e;
                    if(cameraX > mapWidthTiles * TILE_WIDTH - screenWidth - 0x1e)
                        cameraX = mapWidthTiles * TILE_WIDTH - screenWidth - 0x1e;
                }
            }
            else
            if(actors[playerIndex].heading == 3)
            {
                if(actors[playerIndex].pixelX < cameraX + screenWidth / 2 + 40)
                {
                    cameraX = actors[playerIndex].pixelX - screenWidth / 2 - 40;
                    if(cameraX < 0x28)
                        cameraX = 0x28;
                    if(cameraX > mapWidthTiles * TILE_WIDTH - screenWidth - 0x1e)
                        cameraX = mapWidthTiles * TILE_WIDTH - screenWidth - 0x1e;
                }
                if(actors[playerIndex].pixelX > cameraX + screenWidth / 2 + 40)
                {
                    cameraX = actors[playerIndex].pixelX - screenWidth / 2 - 40;
                    if(cameraX < 0x28)
                        cameraX = 0x28;
                    if(cameraX > mapWidthTiles * TILE_WIDTH - screenWidth - 0x1e)
                        cameraX = mapWidthTiles * TILE_WIDTH - screenWidth - 0x1e;
                }
            }
            // Vertically the camera centres on the ship, clamped 8 pixels inside the map.
            if(actors[playerIndex].pixelY < cameraY + screenHeight / 2)
            {
                cameraY = actors[playerIndex].pixelY - screenHeight / 2;
                if(cameraY < 8)
                    cameraY = 8;
                if(cameraY > mapHeightTiles * TILE_HEIGHT - screenHeight - 8)
                    cameraY = mapHeightTiles * TILE_HEIGHT - screenHeight - 8;
            }
            if(actors[playerIndex].pixelY > cameraY + screenHeight / 2)
            {
                cameraY = actors[playerIndex].pixelY - screenHeight / 2;
                if(cameraY < 8)
                    cameraY = 8;
                if(cameraY > mapHeightTiles * TILE_HEIGHT - screenHeight - 8)
                    cameraY = mapHeightTiles * TILE_HEIGHT - screenHeight - 8;
            }
            // The ship moves every frame, so the ground is redrawn every frame here.
            paintMap(backGraphics);
        // The first time the ship is 30 to 45 pixels from the first ring (900 to 2025 squared),
        // the stage's hint is shown once.
        if(gateActive)
        {
            int i = distanceSquared(actors[playerIndex].pixelX, actors[playerIndex].pixelY, eventCols[0] * TILE_WIDTH, eventRows[0] * TILE_HEIGHT);
            if(i >= 0x384 && i <= 0x7e9)
            {
                    if(stage == 5)
                        setMessage("\u649e\u51fb\u5f2f\u89d2\u5904\u7684\u5149\u5708\u80fd\u4f7f\u98de\u8247\u8f6c\u5411180\u5ea6");
                    else if(stage == 6)
                        setMessage("\u8fd9\u6b21\u7684\u5f2f\u89d2\u6709\u5f88\u591a\u54e6\uff0c\u5357\u5929\u95e8\u53ef\u4e0d\u662f\u90a3\u4e48\u597d\u53bb\u7684");
                gateActive = false;
                hintState = 9;
                gateTimer = 9;
            }
        }
    }

    /*-----------------------------------*/

    /*-----------------------------------*/
    /*技能计数*/
    private void advanceHitStreak()
    {
        // hitStreakTimer 0 means no window is open. Otherwise it counts one per frame, and after 7 both
        // counters are reset.
        if(hitStreakTimer == 0)
            return;
        hitStreakTimer++;
        if(hitStreakTimer > 7)
        {
            hitStreakTimer = 0;
            hitStreak = 0;
        }
    }

    private void countHit()
    {
        System.out.println((new StringBuffer()).append("pass_skill_count ").append(hitStreakTimer).toString());
        // A press inside the 7-frame window adds to the chain in hitStreak and reopens the window.
        // A press with no window starts the chain at 1.
        if(hitStreakTimer > 0 && hitStreakTimer <= 7)
        {
            hitStreak++;
        } else
        if(hitStreakTimer == 0)
            hitStreak = 1;
        else
            return;
        // Each counted hit reopens the 7-frame window.
        hitStreakTimer = 1;
    }
    /*-----------------------------------*/

    /*-----------------------------------*/
    /*播放音乐*/
    private void playMusic(int track)
    {
        // Starts a track looped forever, stopping and closing any other track first. With sound
        // off it only records the track in pendingTrack.
        if(track == currentTrack)
        {
            return;
        }
        if(currentTrack != -1 && track != currentTrack)
        {
            stopMusic();
        }
        // Players are created lazily from musicData, because stopMusic closes and drops them.
        if(musicPlayers[track] == null)
        {
            switch(track)
            {
            case 0:
                musicPlayers[0] = createPlayer(musicData[0]);
                break;

            case 1:
                musicPlayers[1] = createPlayer(musicData[1]);
                break;

            case 2:
                musicPlayers[2] = createPlayer(musicData[2]);
                break;

            case 3:
                musicPlayers[3] = createPlayer(musicData[3]);
                break;

            case 4:
                musicPlayers[4] = createPlayer(musicData[4]);
                break;
            }
        }
        // The player is built even with sound off, so switching sound back on can start it at
        // once.
        if(!soundEnabled)
        {
            pendingTrack = track;
            return;
        }
        try
        {
            if(track == currentTrack)
                musicPlayers[currentTrack].stop();
            currentTrack = track;
            musicPlayers[currentTrack].realize();
            musicPlayers[currentTrack].prefetch();
            // A loop count of -1 repeats the track until it is stopped.
            musicPlayers[currentTrack].setLoopCount(-1);
            musicPlayers[currentTrack].start();
        }
        catch(Exception e)
        {
            System.out.println(e);
        }
    }

    private void stopMusic()
    {
        // Closing frees the player; playMusic builds a new one from musicData next time.
        if(currentTrack != -1)
        {
            try
            {
                musicPlayers[currentTrack].stop();
                musicPlayers[currentTrack].close();
                musicPlayers[currentTrack] = null;
            }
            catch(Exception e)
            {
                System.out.println((new StringBuffer()).append("stop sound").append(e).toString());
            }
            currentTrack = -1;
        }
    }



    private void loadMusic()
    {
        // Byte lengths of the five MIDI resources; readFully reads exactly that many bytes of
        // each.
        int size[] = {
            2951, 2281, 2745, 8154, 875
        };
        String s[] = {
            "/happy.mid", "/sad.mid", "/fight.mid", "/quite.mid", "/die.mid"
        };
        musicData = new byte[5][];
        DataInputStream dis = null;
        for(int i = 0; i < 5; i++)
        {
            musicData[i] = new byte[size[i]];
            try
            {
                dis = new DataInputStream(getClass().getResourceAsStream(s[i]));
                // A failed read leaves that track's array partly filled, and the other tracks
                // still load.
                dis.readFully(musicData[i]);
                if(dis != null)
                {
                    try
                    {
                        dis.close();
                        dis = null;
                    }
                    catch(Exception e) { }
                }
            }
            catch(Exception e)
            {
                if(dis != null)
                {
                    try
                    {
                        dis.close();
                        dis = null;
                    }
                    catch(Exception e1) { }
                }
            }
            finally
            {
                if(dis != null)
                {
                    try
                    {
                        dis.close();
                        dis = null;
                    }
                    catch(Exception e) { }
                }
            }
        }

    }

    /**
     * Builds a MIDI player over the in-memory bytes, or returns null when creation fails.
     */
    private static Player createPlayer(byte buff[])
    {
        try
        {
            ByteArrayInputStream bis = new ByteArrayInputStream(buff);
            Player p = Manager.createPlayer(bis, "audio/midi");
            bis.close();
            return p;
        }
        catch(Exception e)
        {
        System.out.println(e);
        }
        return null;
    }

    public final void playerUpdate(Player player, String event, Object eventData)
        {
        // When track 2 reports end of media, currentTrack becomes -1 so the next playMusic(2)
        // starts it again.
        if(event == PlayerListener.END_OF_MEDIA && player == musicPlayers[2])
        {
            System.out.println("sssssw");
            currentTrack = -1;
        }
    }
    /*-----------------------------------*/

    // A key press on the 游戏暂停 screen resumes; the playing track is remembered for that.
    protected void hideNotify() {
        // The pause screen shows until a key is pressed, and the track playing now is kept for the
        // resume.
        suspended = true;
        if (currentTrack != -1) {
            pendingTrack = currentTrack;
            stopMusic();
        }
    }

    // Layer 0 marks an enemy's cell with 45 plus its index.
    private boolean hasEnemyAt(int col, int row) {
        // Tiles outside the grid answer false.
        return row >= 0 && row < mapLayers[0].length && col >= 0 && col < mapLayers[0][row].length
                && mapLayers[0][row][col] >= 45;
    }

    // Starts chapter n's cutscene behind the loading screen and saves it as reached.
    private void initCarton(int n) {
        // Saving comes before the scene, so reaching a scene counts as reaching its chapter.
        saveChapter(n);
        cartonChapter = n;
        cartonIndex = 0;
        frameCounter = 0;
        loadLoadImages();
        // The cutscene loader reads this chapter's script and takes over from the next paint.
        gameState = 10;
    }

    /**
     * Opens (action 0), confirms (1) or cancels (2) a menu: 99 the pause menu, 6 the yes/no box
     * that leaves for the main menu, 50 the tutorial offer and 11 the game-over choice. dialogText
     * stays non-null while one is open, which freezes the world.
     */
    private void handleMenuAction(int id, int action) {
        menuId = id;
        if (action == 0) {
            // Only whether dialogText is null is read, so an empty string is enough to mark a box
            // as open.
            dialogText = "";
            if (id == 99) {
                menuCursor = 0;
                menuSize = 5;
                // counter 1 starts the pause menu's slide-in.
                counter = 1;
            } else if (id == 50) {
                dialogLines = new String[] {"是否进入游戏教程？"};
            } else if (id == 11) {
                dialogLines = new String[] {"是否重新开始本关？"};
            }
        } else if (id == 99 && action == 2) {
            // counter -8 starts the slide-out; drawMenuSlide closes the menu when it reaches 0.
            counter = -8;
        } else if (id == 99) {
            switch (menuCursor) {
                case 0:
                    counter = -8;
                    break;
                // Pause entry 1 opens chapter select over the chapters reached.
                case 1:
                    menuId = 0;
                    dialogText = null;
                    gameState = 8;
                    loadProgress();
                    menuCursor = 0;
                    menuSize = savedChapter;
                    break;
                // Pause entry 2 opens the help scroll in its in-game form, which returns to the
                // pause menu.
                case 2:
                    menuId = 0;
                    dialogText = null;
                    gameState = 6;
                    creditsPage = 2;
                    scrollPos = 100;
                    scrollLine = 0;
                    break;
                case 3:
                    soundEnabled = !soundEnabled;
                    musicPaused = !soundEnabled;
                    break;
                // Pause entry 4 turns the menu into the return-to-title yes/no box.
                case 4:
                    menuId = 6;
                    dialogLines = new String[] {"是否返回首页？"};
                    break;
            }
        } else if (id == 6 && action == 2) {
            // No in the return-to-title box goes back to the pause menu.
            menuId = 99;
        } else if (id == 50) {
            // Yes starts the tutorial, no plays without it; either answer closes the box.
            tutorialOn = action == 1;
            menuId = 0;
            dialogText = null;
        } else if (id == 11 && action == 1) {
            // Yes to restarting reloads the same stage through the stage loader from frame 0.
            endState = 0;
            gameOverTimer = 0;
            menuId = 0;
            dialogText = null;
            frameCounter = 0;
            gameState = 2;
        } else {
            // yes in the box of 6, or no to the game-over choice: back to the main menu
            releaseResources();
            endState = 0;
            gameOverTimer = 0;
            menuId = 0;
            dialogText = null;
            menuCursor = 0;
            menuSize = 6;
            gameState = 1;
        }
    }

    // Ends a menu once it has slid out: the cursor starts at the top next time and the key that
    // closed it is spent.
    private void closeMenu() {
        // Called once the slide-out reaches 0.
        menuCursor = 0;
        command = 9;
    }

    // Chapter n's script: a UTF-8 text resource, one command a line.
    private String[] readCartonText(int n) {
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/carton" + n + ".txt"));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            while ((b = dis.read()) != -1) {
                bytes.write(b);
            }
            dis.close();
            // Bytes are decoded as UTF-8 in one go after reading the whole resource.
            String text = new String(bytes.toByteArray(), "UTF-8");
            Vector lines = new Vector();
            for (int start = 0; start < text.length(); ) {
                int end = text.indexOf('\n', start);
                if (end == -1) {
                    end = text.length();
                }
                // trim also removes a trailing '\r', and blank lines are dropped.
                String line = text.substring(start, end).trim();
                if (line.length() > 0) {
                    lines.addElement(line);
                }
                start = end + 1;
            }
            String[] script = new String[lines.size()];
            lines.copyInto(script);
            return script;
        } catch (Exception e) {
            // A missing resource ends here and returns null.
            System.out.println("read carton " + e);
            return null;
        }
    }

    // An actor type's sprite pack, loaded once: the hero's is tang1.bin, type t's actor<t>.bin.
    private void loadSprite(int type) {
        // Types whose pack failed to load stay null and are tried again on the next call.
        if (cartonSprites[type] == null) {
            cartonSprites[type] = loadSprites(type == 0 ? "/tang1.bin" : "/actor" + type + ".bin", -1);
        }
    }

    /**
     * Each played stage: the hero as type, map column and row; the event cells as tile column
     * and row pairs (up to five); then each enemy as type, map column and row, followed by its
     * patrol path as tile column and row pairs. Map cells and tiles are those of readMapFile.
     */
    private static final int[][][] STAGES = {
            null, null, null,
            /* 3 */ {{0, 8, 3}, {25, 16}, {3, 4, 9, 14, 25}, {8, 10, 6, 21, 12}, {3, 11, 11, 23, 12}, {8, 6, 12, 15, 22},
                    {3, 9, 12, 22, 16}},
            /* 4 */ {{0, 8, 3}, {}, {7, 9, 10, 20, 15, 20, 19, 14, 19}},
            /* 5 */ {{9, 4, 4}, {24, 14, 10, 11}},
            /* 6 */ {{10, 6, 2}, {23, 10, 9, 14, 23, 16, 9, 18, 23, 20}},
            /* 7 */ {{0, 8, 3}, {}, {11, 9, 9}, {3, 6, 11, 13, 21}, {3, 11, 6, 22, 11}},
            null,
            /* 9 */ {{0, 8, 3}, {25, 16}, {8, 7, 6, 14, 19}, {8, 10, 8, 23, 14}, {3, 9, 11, 17, 18}},
            /* 10 */ {{0, 8, 3}, {}, {6, 10, 10, 21, 20, 16, 20}, {3, 6, 8, 11, 18}, {3, 10, 6, 21, 12}},
            /* 11 */ {{0, 8, 3}, {25, 16}, {8, 5, 6, 12, 21}, {8, 7, 5, 17, 14}, {8, 6, 8, 11, 18}, {8, 9, 5, 19, 12},
                    {8, 8, 9, 14, 17}, {8, 11, 8, 20, 17}, {8, 10, 11, 19, 17}, {8, 12, 9, 22, 18}, {8, 7, 11, 15, 20},
                    {8, 13, 11, 22, 14}}
    };

    // readMapFile's map with the stage's hero, enemies and event cells marked on both layers.
    private void loadMap(int stage) {
        readMapFile(stage);
        int[][] level = STAGES[stage];
        // The hero's type, column and row come from the stage's first row.
        GameBoard hero = new GameBoard(level[0][0], level[0][1], level[0][2], mapHeightTiles);
        actors[playerIndex] = hero;
        loadSprite(hero.type);
        if (stage == 5 || stage == 6) {
            // the airship flies on by itself, starting to the right
            hero.heading = 4;
            gateActive = true;
        }
        // The hero marks its tile 41 and adds weight 4.
        mapLayers[0][hero.rows][hero.cols] = 41;
        mapLayers[LAYER_OCCUPANCY][hero.rows][hero.cols] += 4;
        // Pairs fill event slots from 0; an empty list leaves all five at 0 from resetLevel.
        for (int k = 0; k < level[1].length / 2; k++) {
            eventCols[k] = level[1][2 * k];
            eventRows[k] = level[1][2 * k + 1];
        }
        // Every row after the first two is an enemy.
        enemies = new GameBoard[level.length - 2];
        for (int k = 0; k < enemies.length; k++) {
            int[] e = level[k + 2];
            GameBoard enemy = new GameBoard(e[0], e[1], e[2], 2, mapHeightTiles, null);
            // the path starts where the enemy stands
            enemy.patrolPath = new int[(e.length - 1) / 2][];
            enemy.patrolPath[0] = new int[] {enemy.cols, enemy.rows};
            // (length - 1) / 2 points: the start plus each pair after the first three numbers,
            // e.g. {8, 10, 6, 21, 12} gives the start and (21, 12).
            for (int p = 1; p < enemy.patrolPath.length; p++) {
                enemy.patrolPath[p] = new int[] {e[2 * p + 1], e[2 * p + 2]};
            }
            // Enemies start at their type's full health for the current difficulty.
            enemy.hitPoints = getMaxHitPoints(enemy.type);
            enemies[k] = enemy;
            loadSprite(enemy.type);
            // Each enemy marks its tile 45 + k and adds weight 3, which moves with it in
            // updateMonsters.
            mapLayers[0][enemy.rows][enemy.cols] = (byte) (45 + k);
            mapLayers[LAYER_OCCUPANCY][enemy.rows][enemy.cols] += 3;
        }
    }

    // Clears what the last stage left behind before the next one loads.
    private void resetLevel() {
        // Skill, combo and tutorial state all restart, so a stage never begins mid-skill.
        killCount = 0;
        endState = 0;
        gameOverTimer = 0;
        rageTimer = 0;
        skillTimer = 0;
        talking = false;
        talkTimer = 0;
        hitStreakTimer = 0;
        hitStreak = 0;
        comboTimer = 0;
        attackCount = 0;
        tutorialStep = 0;
        tutorialOn = false;
        gateActive = false;
        for (int i = 0; i < actionCounts.length; i++) {
            actionCounts[i] = 0;
        }
        for (int i = 0; i < 5; i++) {
            eventCols[i] = 0;
            eventRows[i] = 0;
        }
    }

    // Centres the camera on the hero, clamped two tiles inside the map, as moveHero does.
    private void updateCamera() {
        // The same margins moveHero keeps: 30 pixels horizontally, 16 vertically.
        cameraX = actors[playerIndex].pixelX - screenWidth / 2;
        if (cameraX < 30) {
            cameraX = 30;
        }
        if (cameraX > mapWidthTiles * 15 - screenWidth - 30) {
            cameraX = mapWidthTiles * 15 - screenWidth - 30;
        }
        cameraY = actors[playerIndex].pixelY - screenHeight / 2;
        if (cameraY < 16) {
            cameraY = 16;
        }
        if (cameraY > mapHeightTiles * 8 - screenHeight - 16) {
            cameraY = mapHeightTiles * 8 - screenHeight - 16;
        }
    }

    /** Closes a stream left open by a failed read; a null or already closed stream is passed over. */
    private static void closeQuietly(DataInputStream dis) {
        // A null stream throws here and is passed over too.
        try {
            dis.close();
        } catch (Exception e) {
        }
    }

    // Water: walkers can't cross it, and it is the only way the airship of stage 5 may fly.
    private static boolean isWaterTile(byte tile) {
        return tile == 4;
    }

    /**
     * Puts a map cell's object on layer 0 and fills its tile and the four tiles around it on
     * layer 1: 6 for water, which only the stage 5 airship crosses, and 2, which blocks, for
     * anything else.
     */
    private void setTile(int col, int row, byte object) {
        // Object 0 means an empty cell.
        if (object == 0) {
            return;
        }
        // Same cell-to-tile mapping as readMapFile: cell (2, 3) on a map 20 tiles high is tile row
        // 11, column 6.
        int r = mapHeightTiles / 2 - col + row;
        int c = col + row + 1;
        // The object's tile and its four neighbours all get the mark, so each object blocks a
        // plus-shaped patch.
        byte mark = isWaterTile(object) ? (byte) 6 : (byte) 2;
        mapLayers[0][r][c] = object;
        mapLayers[LAYER_OCCUPANCY][r][c] = mark;
        mapLayers[LAYER_OCCUPANCY][r - 1][c] = mark;
        mapLayers[LAYER_OCCUPANCY][r + 1][c] = mark;
        mapLayers[LAYER_OCCUPANCY][r][c - 1] = mark;
        mapLayers[LAYER_OCCUPANCY][r][c + 1] = mark;
    }

    // Layer 0 values from 1 to the last object frame are map objects.
    private boolean isObjectTile(byte tile) {
        return tile > 0 && tile <= objectTileFrames.length;
    }

    /**
     * Both logos load on the first intro frame; paintIntro drops them when the intro ends, and a
     * failed load is only printed.
     */
    private void loadLogo() {
        if (logoImages == null) {
            logoImages = new Image[2];
            try {
                logoImages[0] = Image.createImage("/logo1.png");
                logoImages[1] = Image.createImage("/logo2.png");
            } catch (Exception e) {
                System.out.println("load logo " + e);
            }
        }
    }

    // the main menu's title, its footer and the cursor strip
    private void loadTitleImages() {
        // Each image is loaded only when missing, so this runs cheaply on every main menu frame.
        try {
            if (titleImage == null)
                titleImage = Image.createImage("/title.png");
            if (titleBarImage == null)
                titleBarImage = Image.createImage("/titlebar.png");
            if (medicineImage == null)
                medicineImage = Image.createImage("/medicine.png");
        } catch (Exception e) {
            System.out.println("load title " + e);
        }
    }

    // the two pieces that fall and rise on the loading screens
    private void loadLoadImages() {
        // Loaded once and kept by releaseResources, since both loading screens draw it.
        if (effectImages == null)
            effectImages = loadImageArray("/load.bin", -1);
    }

    // the images of the play screens that no other loader covers
    private void loadHudImages() {
        // The images share one try block, so a failure skips those after it; the packs below are
        // loaded separately.
        try {
            if (digitImage == null)
                digitImage = Image.createImage("/num.png");
            if (damageImage == null)
                damageImage = Image.createImage("/damage.png");
            if (rageImage == null)
                rageImage = Image.createImage("/rage.png");
            if (sleepImage == null)
                sleepImage = Image.createImage("/sleep.png");
            if (markerImage == null)
                markerImage = Image.createImage("/marker.png");
            if (menuImage == null)
                menuImage = Image.createImage("/menu.png");
        } catch (Exception e) {
            System.out.println("load hud " + e);
        }
        if (attackSprites == null)
            attackSprites = loadSprites("/attack.bin", -1);
        if (enemyHitImages == null)
            enemyHitImages = loadImageArray("/hit.bin", -1);
        if (castEffectImages == null)
            castEffectImages = loadImageArray("/cast.bin", -1);
    }

    /**
     * Vibrates the device for ms milliseconds through the MIDlet's Display.
     */
    private void vibrate(int ms) {
        Display.getDisplay(midlet).vibrate(ms);
    }
}
