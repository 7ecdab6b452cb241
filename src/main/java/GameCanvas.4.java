import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    public long startTime;
    public Image backBuffer;
    public Graphics backGraphics;
    public GameBoard[] actors;
    /**
     * The width is fixed at 128 while the height comes from the device.
     */
    public int screenWidth = 128;
    public int screenHeight = getHeight();
    public int cameraTileY = 0;
    public int exitFlag = 0;
    public int tick = 0;
    public int phase;
    public int cooldown;
    public int selection;
    public int stage;
    public int cameraX;
    public int cameraY;
    public Image overlayImage;
    public int counter;
    public int scrollX;
    public int scrollY;
    public int endState;
    public int savedChapter;
    public byte[][] mapData;
    public byte[][][] mapLayers;
    public int mapHeightTiles;
    public int mapWidthTiles;
    public int cellWidth;
    public int cellHeight;
    public int dirtyFlag;
    public int mapHeight;
    public int menuCursor;
    public int nextScreen;
    public String dialogText;
    public int currentTrack;
    public Image[] logoImages;
    public int gameState;
    public int cartonId;
    public Sprite[][] cartonSprites;
    public byte[][] animFrames;
    public byte[][] attackFrames;
    public byte[][] animalFrames;
    public byte[][] hitFrames;
    private int cartonIndex;
    private int animationType;
    private int cartonId2;
    private GameBoard[] cartonActors;
    private int textIndex;
    private String currentText;
    private int actorIndex;
    private String[] textLines;
    private Image cursorImage;
    public int difficulty;
    public int[] codeDigits;
    public int bossTimer;
    public boolean exitRequested;
    public int musicResume;

    private static final int MENU_VISIBLE_ITEMS = 5;
    /**
     * There are nine labels, and paintMenu wraps over this length.
     */
    private static final String[] MENU_LABELS = { "\u5510\u4e09\u85cf\u9047\u96be", "\u8bf4\u6b7b\u9f9f\u4e1e\u76f8", "\u98de\u8247\u95ef\u4e1c\u6d77",
            "\u76f4\u98de\u5357\u5929\u95e8", "\u5357\u5929\u95e8\u4e8b\u4ef6", "\u5510\u4e09\u85cf\u6551\u5f92", "\u5927\u6218\u8001\u866b\u5996",
            "\u5927\u5927\u95f9\u5929\u5bab", "\u518d\u4fee\u524d\u4e16\u7f18" };

    /**
     * Layer 0 holds tile marks, -1 inside the map and -2 outside the diamond. Layer 1 holds
     * occupancy, where ladders are 6.
     */
    private static final int LAYER_COUNT = 2;

    private static final int LAYER_OCCUPANCY = 1;

    /*
     * Runs one cutscene script command; the first two characters select it:
     * /B dialog text, /I load map and place camera, /E end of scene,
     * /D add actor, /H remove actor(s), /M move actor, /A actor action,
     * /T title text, /S move camera.
     */
    private void handleCommand(Graphics graphics, String line) {
        int i;
        try {

            String type = null;
            // Arguments sit at fixed columns, two-digit numbers at 3-4, 6-7, 9-10 and 12-13. A
            // short or non-numeric field throws, and the catch drops the rest of the command but
            // keeps whatever it had already changed.
            type = line.substring(0, 2);

            if (type.equals("/B")) {
                // The text starts at the fourth character, after "/B" and one separator.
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

                if (currentTrack != -1) {
                    musicResume = 99;
                }

                cooldown = 100;
                animationType = 7;
            }

            /* /I */
            if (type.equals("/I")) {
                loadMap2(Integer.parseInt(line.substring(3, 5)));
                int k = Integer.parseInt(line.substring(6, 8));
                i = Integer.parseInt(line.substring(9, 11));
                // Tile columns are 15 pixels apart. Tile (3,5) gives (3+5+1)*15 = 135, and
                // subtracting 64 on the 128-wide screen brings that point to the centre.
                cameraX = (k + i + 1) * 15;
                cameraX = cameraX - screenWidth / 2;
                // The shift binds looser than the sums, so the whole tile row is multiplied by 8.
                // Tile (3,5) on a map 20 tiles high gives row 10-3+5 = 12 and cameraY 96 before
                // centring.
                cameraY = mapHeightTiles / 2 - k + i << 3;
                cameraY = cameraY - screenHeight / 2;
                System.out.println("SCREEN_X = " + cameraX + " SCREEN_Y = " + cameraY);
                animationType = 0;
                drawCarton(backGraphics);
                graphics.drawImage(backBuffer, 0, 0, 20);

                // Music depends on cartonId2. When it is 1, the choice depends on stage, and a
                // stage other than 1 or 2 leaves musicResume unchanged.
                if (cartonId2 == 1) {
                    if (stage == 1) {
                        musicResume = 0;
                    } else if (stage == 2) {
                        musicResume = 3;
                    }
                } else if (cartonId2 == 2) {
                    musicResume = 0;
                } else if (cartonId2 >= 3 && cartonId2 <= 5) {
                    musicResume = 3;
                } else if (cartonId2 == 7) {
                    musicResume = 0;
                } else if (cartonId2 == 8) {
                    musicResume = 3;
                } else {
                    musicResume = 1;
                }
            }

            /* /E */
            if (type.equals("/E")) {
                cartonIndex = -1;
                stage = Integer.parseInt(line.substring(3, 5));
                // There are always 15 actor slots. An index from 15 up throws in every command
                // except /H.
                for (i = 0; i < 15; i++) {
                    cartonActors[i] = null;
                }

                musicResume = 99;

                gameState = 2;

                // Stage 99 closes the last scene. Difficulty goes up, codeDigits restarts as 1, 3
                // and nine -1 entries, and gameState 7 replaces the 2 set above.
                if (stage == 99) {
                    stage = 1;

                    cartonId = 0;
                    dialogText = null;
                    counter = 0;
                    releaseResources();
                    endState = 0;
                    difficulty++;
                    gameState = 7;
                    codeDigits = new int[] { 1, 3, -1, -1, -1, -1, -1, -1, -1, -1,
                            -1 };
                    bossTimer = 0;
                    nextScreen = 10;
                    menuCursor = 0;
                    exitRequested = true;
                }
            }

            /* /D */
            if (type.equals("/D")) {
                i = Integer.parseInt(line.substring(3, 5));
                int face_id = Integer.parseInt(line.substring(6, 8));
                int j = Integer.parseInt(line.substring(9, 11));
                int l = Integer.parseInt(line.substring(12, 14));
                cartonActors[i] = new GameBoard(face_id, j, l, 2, mapHeightTiles);
                loadSprite(face_id);
                graphics.drawImage(backBuffer, 0, 0, 20);
                paintActors(graphics);
            }

            /* /H */
            if (type.equals("/H")) {

                i = Integer.parseInt(line.substring(3, 5));
                // Any index from 15 up clears every slot.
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
                i = Integer.parseInt(line.substring(3, 5));
                int k = Integer.parseInt(line.substring(6, 8));
                int i1 = Integer.parseInt(line.substring(9, 11));
                // The last field is a single digit at column 12, unlike the two-digit fields
                // before it.
                int j1 = Integer.parseInt(line.substring(12, 13));
                System.out.println("sprite /M");
                // The target uses the same tile-to-layer mapping as loadMap2 and the camera.
                cartonActors[i].lastX = k + i1 + 1;
                cartonActors[i].lastY = mapHeightTiles / 2 - k + i1;
                cartonActors[i].elapsed = j1;
                cartonActors[i].originX = 1;
                actorIndex = i;
                animationType = 4;
            }

            /* /A */
            if (type.equals("/A")) {
                i = Integer.parseInt(line.substring(3, 5));
                // Both fields are single digits, at columns 6 and 8. For types 0, 2, 3, 6, 7, 8
                // and 11, the second is the number of full animation cycles paintActors plays
                // before returning the actor to originX 0.
                int k = Integer.parseInt(line.substring(6, 7));
                int i1 = Integer.parseInt(line.substring(8, 9));
                cartonActors[i].originX = k;
                cartonActors[i].timer = i1;
                graphics.drawImage(backBuffer, 0, 0, 20);
                paintActors(graphics);
                animationType = 5;
            }

            /* /T */
            if (type.equals("/T")) {

                exitFlag = 0;
                textIndex = Integer.parseInt(line.substring(3, 5));
                currentText = line.substring(6, line.length());
                System.out.println(currentText);
                animationType = 6;
            }

            /* /S */
            if (type.equals("/S")) {
                i = Integer.parseInt(line.substring(3, 5));
                int k = Integer.parseInt(line.substring(6, 8));
                cameraX = (i + k + 1) * 15;
                cameraX = cameraX - screenWidth / 2;
                cameraY = mapHeightTiles / 2 - i + k << 3;
                cameraY = cameraY - screenHeight / 2;
                animationType = 8;
                drawCarton(backGraphics);
                graphics.drawImage(backBuffer, 0, 0, 20);
                paintActors(graphics);
            }
        } catch (Exception e) {
            System.out.println("sprite carton string" + e);
        }
    }

    /**
     * The 15 slots are drawn in index order, so later slots paint over earlier ones, and each call
     * advances every actor's frame counter once. Any exception stops the remaining slots for this
     * frame.
     */
    private void paintActors(Graphics g) {
        try {
            for (int i = 0; i < 15; i++) {
                if (cartonActors[i] != null) {
                    if (cartonActors[i].type == 0) {
                        if (cartonActors[i].originX != 2) {
                            if (cartonActors[i].mode == 4) {
                                // Frame rows are grouped three per mode at (mode-1)*3 + originX.
                                // Mode 4 reuses the mode 3 rows with a final argument of 2 instead
                                // of 0.
                                paintSprite(g, cartonSprites[cartonActors[i].type][animFrames[6 + cartonActors[i].originX][cartonActors[i].counter]],
                                        cartonActors[i].pixelWidth - cameraX, cartonActors[i].pixelHeight - cameraY, 2);
                            } else
                                paintSprite(g, cartonSprites[cartonActors[i].type][animFrames[(cartonActors[i].mode - 1) * 3 + cartonActors[i].originX][cartonActors[i].counter]],
                                        cartonActors[i].pixelWidth - cameraX, cartonActors[i].pixelHeight - cameraY, 0);

                            // With originX 3 the counter only moves on from 1, so a counter of 0
                            // holds the first frame.
                            if (cartonActors[i].originX != 3 || cartonActors[i].counter == 1) {
                                cartonActors[i].counter++;
                            }

                            if (cartonActors[i].counter >= animFrames[(cartonActors[i].mode - 1) * 3
                                    + cartonActors[i].originX].length) {
                                cartonActors[i].counter = 0;

                                // Under /A each finished cycle uses up one of the timer's repeats.
                                // At zero the actor returns to originX 0 and animationType becomes
                                // -1.
                                if (animationType == 5) {
                                    cartonActors[i].timer--;
                                    if (cartonActors[i].timer == 0) {
                                        System.out.println("carton act time == 0");
                                        cartonActors[i].originX = 0;
                                        cartonActors[i].counter = 0;
                                        animationType = -1;
                                    }
                                }
                            }
                        } else if (cartonActors[i].originX == 2) {
                            if (cartonActors[i].mode == 4) {
                                paintSprite(g,
                                        cartonSprites[0][animFrames[8][0]],
                                        cartonActors[i].pixelWidth - cameraX,
                                        cartonActors[i].pixelHeight - cameraY, 2);
                            } else {
                                paintSprite(g,
                                        cartonSprites[0][animFrames[(cartonActors[i].mode - 1) * 4][0]],
                                        cartonActors[i].pixelWidth - cameraX,
                                        cartonActors[i].pixelHeight - cameraY, 0);
                            }
                            // The cursor image is a strip of two 40-pixel frames. The clip shows a
                            // 40x40 window 70 pixels above the actor, and the even or odd counter
                            // shifts the strip by 40 to pick the frame.
                            g.setClip(cartonActors[i].pixelWidth - cameraX - 20,
                                    cartonActors[i].pixelHeight - cameraY - 70, 40, 40);
                            g.drawImage(cursorImage, cartonActors[i].pixelWidth - cameraX
                                    - 20 - cartonActors[i].counter % 2 * 40,
                                    cartonActors[i].pixelHeight - cameraY - 70, 20);

                            // The full-screen clip is restored so the following draws are not cut
                            // off.
                            g.setClip(0, 0, screenWidth, screenHeight);
                            cartonActors[i].counter++;
                            // This effect lasts timer*2 frames, so a timer of 3 runs for 6 frames.
                            if (cartonActors[i].counter >= cartonActors[i].timer * 2) {
                                cartonActors[i].originX = 0;
                                cartonActors[i].counter = 0;
                                animationType = -1;

                                cartonActors[i].timer = 0;
                            }
                        }
                    }

                    if (cartonActors[i].type == 1) {
                        // Type 1 rows come in pairs per mode in hitFrames, with mode 4 on rows 4
                        // and 5.
                        if (cartonActors[i].mode == 4) {
                            paintSprite(g,
                                    cartonSprites[cartonActors[i].type][hitFrames[4 + cartonActors[i].originX][cartonActors[i].counter]],
                                    cartonActors[i].pixelWidth - cameraX,
                                    cartonActors[i].pixelHeight - cameraY, 2);
                        } else
                            paintSprite(g,
                                    cartonSprites[cartonActors[i].type][hitFrames[(cartonActors[i].mode - 1) * 2 + cartonActors[i].originX][cartonActors[i].counter]],
                                    cartonActors[i].pixelWidth - cameraX,
                                    cartonActors[i].pixelHeight - cameraY, 0);

                        cartonActors[i].counter++;
                        if (cartonActors[i].counter >= hitFrames[(cartonActors[i].mode - 1) * 2
                                + cartonActors[i].originX].length) {
                            cartonActors[i].counter = 0;
                        }
                    }

                    if (cartonActors[i].type == 5) {
                        if (cartonActors[i].mode == 4) {
                            paintSprite(g,
                                    cartonSprites[cartonActors[i].type][hitFrames[cartonActors[i].originX][cartonActors[i].counter]],
                                    cartonActors[i].pixelWidth - cameraX,
                                    cartonActors[i].pixelHeight - cameraY, 2);
                        } else
                            paintSprite(g,
                                    cartonSprites[cartonActors[i].type][hitFrames[cartonActors[i].originX][cartonActors[i].counter]],
                                    cartonActors[i].pixelWidth - cameraX,
                                    cartonActors[i].pixelHeight - cameraY, 0);

                        cartonActors[i].counter++;
                        if (cartonActors[i].counter >= hitFrames[(cartonActors[i].mode - 1) * 2
                                + cartonActors[i].originX].length) {
                            cartonActors[i].counter = 0;
                        }
                    }

                    if (cartonActors[i].type == 2) {
                        int decay = 0;
                        if (cartonActors[i].mode == 1 && cartonActors[i].originX == 2) {
                            g.setColor(0xff0000);

                            // A timer of 3 gives a bar (300+198)*30/500 = 29 pixels wide, and a
                            // timer of 0 gives 18. The bar sits 57 pixels above the actor.
                            g.fillRect(
                                    cartonActors[i].pixelWidth - cameraX - 15,
                                    cartonActors[i].pixelHeight - cameraY - 16 - 41,
                                    (300 + 66 * cartonActors[i].timer) * 30 / 500, 3);
                            g.setColor(0x000000);
                            g.drawRect(
                                    cartonActors[i].pixelWidth - cameraX - 15,
                                    cartonActors[i].pixelHeight - cameraY - 16 - 41,
                                    (300 + 66 * cartonActors[i].timer) * 30 / 500, 3);
                            // While the bar is shown, the sprite is drawn 10 pixels further right.
                            decay = 10;
                        }
                        if (cartonActors[i].mode == 4) {
                            paintSprite(g,
                                    cartonSprites[cartonActors[i].type][attackFrames[6 + cartonActors[i].originX][cartonActors[i].counter]],
                                    cartonActors[i].pixelWidth - cameraX,
                                    cartonActors[i].pixelHeight - cameraY, 2);
                        } else
                            paintSprite(g,
                                    cartonSprites[cartonActors[i].type][attackFrames[(cartonActors[i].mode - 1) * 3 + cartonActors[i].originX][cartonActors[i].counter]],
                                    cartonActors[i].pixelWidth - cameraX + decay,
                                    cartonActors[i].pixelHeight - cameraY, 0);

                        cartonActors[i].counter++;
                        if (cartonActors[i].counter >= attackFrames[(cartonActors[i].mode - 1) * 3
                                + cartonActors[i].originX].length) {
                            cartonActors[i].counter = 0;
                            if (animationType == 5) {
                                cartonActors[i].timer--;
                                if (cartonActors[i].timer == 0) {
                                    System.out.println("carton act time == 0");
                                    cartonActors[i].originX = 0;
                                    cartonActors[i].counter = 0;
                                    animationType = -1;
                                }
                            }

                        }
                    }

                    if (cartonActors[i].type == 3 || cartonActors[i].type == 6 || cartonActors[i].type == 7
                            || cartonActors[i].type == 8 || cartonActors[i].type == 11) {
                        if (cartonActors[i].mode == 4) {
                            paintSprite(g,
                                    cartonSprites[cartonActors[i].type][animalFrames[6 + cartonActors[i].originX][cartonActors[i].counter]],
                                    cartonActors[i].pixelWidth - cameraX,
                                    cartonActors[i].pixelHeight - cameraY, 2);
                        } else
                            paintSprite(g,
                                    cartonSprites[cartonActors[i].type][animalFrames[(cartonActors[i].mode - 1) * 3 + cartonActors[i].originX][cartonActors[i].counter]],
                                    cartonActors[i].pixelWidth - cameraX,
                                    cartonActors[i].pixelHeight - cameraY, 0);

                        cartonActors[i].counter++;
                        if (cartonActors[i].counter >= animalFrames[(cartonActors[i].mode - 1) * 3
                                + cartonActors[i].originX].length) {
                            cartonActors[i].counter = 0;

                            if (animationType == 5) {
                                cartonActors[i].timer--;
                                if (cartonActors[i].timer == 0) {
                                    System.out.println("carton act time == 0");
                                    cartonActors[i].originX = 0;
                                    cartonActors[i].counter = 0;
                                    animationType = -1;
                                }
                            }
                        }
                    }

                    // These types always show frame 0.
                    if (cartonActors[i].type == 4 || cartonActors[i].type == 12 || cartonActors[i].type == 13) {
                        paintSprite(g, cartonSprites[cartonActors[i].type][0],
                                cartonActors[i].pixelWidth - cameraX, cartonActors[i].pixelHeight
                                        - cameraY, 0);
                    }

                    if (cartonActors[i].type == 9) {
                        // Types 9 and 10 alternate between frames 0 and 1.
                        paintSprite(g, cartonSprites[9][cartonActors[i].counter],
                                cartonActors[i].pixelWidth - cameraX, cartonActors[i].pixelHeight
                                        - cameraY, 0);
                        cartonActors[i].counter++;
                        if (cartonActors[i].counter >= 2) {
                            cartonActors[i].counter = 0;
                        }
                    }

                    if (cartonActors[i].type == 10) {
                        paintSprite(g, cartonSprites[10][cartonActors[i].counter],
                                cartonActors[i].pixelWidth - cameraX, cartonActors[i].pixelHeight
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

    private void loadMap2(int id) {

        try {
            // The file holds two ints, width and height, followed by width*height ints. A missing
            // or short file ends in the catch before stage or any map field is changed.
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/map" + id + ".dat"));

            int map_width = dis.readInt();
            int map_height = dis.readInt();
            int[][] map_buf = new int[map_width][map_height];

            for (int i = 0; i < map_width; i++) {
                for (int j = 0; j < map_height; j++) {
                    map_buf[i][j] = dis.readInt();
                }
            }

            stage = id;
            dirtyFlag = map_width;

            mapHeight = map_height;

            // Source cells become 15x8-pixel tiles, so 10 cells of cellWidth 30 give 20 tile
            // columns.
            mapWidthTiles = dirtyFlag * cellWidth / 15;
            mapHeightTiles = mapHeight * cellHeight / 8;

            mapData = new byte[mapHeight][dirtyFlag];
            // There is one extra row and column because the diamond mask below writes column
            // mapWidthTiles. The loops fill only the inner area with -1, so the extra edge keeps
            // 0.
            mapLayers = new byte[LAYER_COUNT][mapHeightTiles + 1][mapWidthTiles + 1];
            for (int i = 0; i < mapHeightTiles; i++) {
                for (int j = 0; j < mapWidthTiles; j++) {
                    mapLayers[0][i][j] = -1;
                    mapLayers[LAYER_OCCUPANCY][i][j] = 0;
                }

                // mark the cells outside the diamond-shaped map
                if (i < mapHeightTiles / 2) {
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
                for (int j = 0; j < dirtyFlag; j++) {
                    // Each map int packs two 5-bit fields: the low bits go to mapData and bits 5
                    // to 9 go to setTile. A value of 69 yields 5 and 2.
                    mapData[i][j] = (byte) (map_buf[i][j] & 31);
                    if (isLadderTile(mapData[i][j])
                            && mapLayers[LAYER_OCCUPANCY][mapHeightTiles / 2 - j + i][j + i + 1] != 5) {
                        mapLayers[LAYER_OCCUPANCY][mapHeightTiles / 2 - j + i][j + i + 1] = 6;

                        if (mapData[i][j] == 32 || mapData[i][j] == 33 || mapData[i][j] == 34) {
                            mapLayers[LAYER_OCCUPANCY][mapHeightTiles / 2 - j + i + 1][j + i + 1] = 6;
                            mapLayers[LAYER_OCCUPANCY][mapHeightTiles / 2 - j + i - 1][j + i + 1] = 6;
                            mapLayers[LAYER_OCCUPANCY][mapHeightTiles / 2 - j + i][j + i + 1 + 1] = 6;
                            mapLayers[LAYER_OCCUPANCY][mapHeightTiles / 2 - j + i][j + i + 1 - 1] = 6;
                        }
                    }

                    setTile(j, i, (byte) (map_buf[i][j] >> 5 & 31));
                }
            }

            System.out.println("map_num = " + id);

            return;
        } catch (Exception e) {
            System.out.println("init carton map " + e);
        }
    }

    private void paintIntro(Graphics graphics) {
        // cameraTileY counts frames here. Frame 0 shows the first logo, frame 60 shows the second
        // on white, and frame 90 moves to the menu; the frames in between draw nothing.
        if (cameraTileY == 0) {
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // The logos are centred vertically only, for heights of 128 and 114, and always drawn
            // at x 0.
            graphics.drawImage(logoImages[0], 0, (screenHeight - 128) / 2,
                    Graphics.LEFT | Graphics.TOP);
        }

        if (cameraTileY == 60) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(logoImages[1], 0, (screenHeight - 114) / 2,
                    Graphics.LEFT | Graphics.TOP);
        }
        cameraTileY++;
        if (cameraTileY == 90) {
            cameraTileY = 0;
            gameState = 1;
            menuCursor = 0;
            nextScreen = 6;

            // Dropping the logos lets them be collected. paintIntro must not run again afterwards,
            // since it would index the null array.
            logoImages = null;
        }

    }

    private void paintMenu(Graphics graphics) {
        graphics.setColor(0xC5F9FC);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawDialogBox(graphics, 15, 0, screenWidth - 30, screenHeight);

        // the selected entry sits in the middle, the list wraps around
        for (int i = 0; i < MENU_VISIBLE_ITEMS; i++) {
            // Five rows are shown with the cursor in the middle, so menuCursor 0 shows entries 7,
            // 8, 0, 1 and 2. One wrap is enough only while menuCursor stays within 0 to 8.
            int menuIndex = menuCursor + (i - MENU_VISIBLE_ITEMS / 2);
            if (menuIndex < 0) {
                menuIndex += MENU_LABELS.length;
            }

            if (menuIndex > MENU_LABELS.length - 1) {
                menuIndex -= MENU_LABELS.length;
            }

            int textColor = 0;
            // Entries before savedChapter are drawn in blue, and the middle row is always red.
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
                // Entry 0 gets an orange bar 3 pixels above its text.
                graphics.fillRect(screenWidth / 2 - 40, 25 + 18 * i - 3, 80, 2);
            }
        }

    }

}
