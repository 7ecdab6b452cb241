import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Game screen with a two-layer tile map. Layer 0 holds what a cell shows: the hero, enemies as 45
 * plus their index, and items 37-39. Layer 1 holds the counts that decide passability.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public long lastTime;
    public Graphics backGraphics;
    public GameBoard[] actors = new GameBoard[4];
    public GameBoard[] enemies;
    public int screenWidth = 128;
    public int screenHeight = getHeight();
    public int playerIndex = 0;
    public int frame = 0;
    public int exitFlag = 0;
    public int frameCounter = 0;
    public int fadeTimer;
    public int cursorY2;
    public int cooldown;
    public int stage;
    public int cameraX;
    public int cameraY;
    public Image backBufferImage;
    public String pendingText;
    public int counter;
    public int dirtyFlag;
    public int killCount;
    public int cellWidth;
    public int cellHeight;
    public int endState;
    public Random random;
    public int savedChapter;
    public byte[][][] mapLayers;
    public int mapHeightTiles;
    public int mapWidthTiles;
    public int spawnCounter;
    public int hitCounter;
    public int tutorialStep;
    public boolean showHud;
    public int[] actionCounts;
    public Image backgroundImage;
    public int menuCursor;
    public int nextScreen;
    public String dialogText;
    public boolean paused2;
    public boolean soundEnabled;
    public int gameState;
    public int cartonId;
    public boolean backPressed;
    public int command;
    public int explosionFrame;
    public int comboTimer;
    public int attackCount;
    private String[] textLines;
    private boolean bossDefeated;
    private int carryX;
    private int bannerTimer;
    private int skillTimer;
    private int dialogScroll;
    private int[] eventIds;
    private int[] eventStates;
    public boolean busy;
    public boolean musicPaused;

    private void loadProgress() {
        try {
            // Opening with false throws when the store is missing, and the catch then leaves
            // savedChapter unchanged. An empty store means chapter 1.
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
            // The chapter is the first byte of record 1, from 0 to 255. An empty record reads -1.
            savedChapter = dis.read();
            dis.close();
            record.closeRecordStore();
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }

    /**
     * The resource holds an int count, then for each image a signed short length and that many
     * bytes. index -1 decodes every image; otherwise the other slots stay null. Any exception
     * returns null.
     */
    private Sprite[] loadSprites(String resourceName, int index) {
        try {
            Sprite[] sprites = null;
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(resourceName));
            sprites = new Sprite[dis.readInt()];
            for (int i = 0; i < sprites.length; i++) {
                // readShort is signed, so each image must stay under 32768 bytes.
                int imageLen = dis.readShort();
                if (index == -1) {
                    byte[] buffer = new byte[imageLen];
                    dis.read(buffer);
                    sprites[i] = new Sprite(Image.createImage(buffer, 0, imageLen));
                    continue;
                }
                // only the requested image is decoded, the others are skipped
                if (i != index) {
                    dis.skip(imageLen);
                    continue;
                }
                byte[] buffer = new byte[imageLen];
                dis.read(buffer);
                sprites[i] = new Sprite(Image.createImage(buffer, 0, imageLen));
            }
            return sprites;
        } catch (Exception ex) {
            return null;
        }
    }

    private void handleAction() {
        if (pendingText != null || dialogText != null) {
            return;
        }
        if (endState != 0) {
            return;
        }
        // Directions 0-3 always pass. Any other command is handled only while explosionFrame is 9,
        // and it then replaces explosionFrame.
        if (!(command == 2 || command == 3 || command == 0 || command == 1)) {
            if (explosionFrame != 9) {
                return;
            }
            explosionFrame = command;
        }
        if (showHud) {
            // actionCounts needs an entry for every command value that reaches here, up to 13.
            actionCounts[command]++;
        }
        // && binds tighter than ||, so originX 2 always discards the input, while originX 3
        // discards it only while comboTimer is negative, as it is after a fourth combo hit sets it
        // to -10.
        if (comboTimer < 0 && actors[playerIndex].originX == 3 || actors[playerIndex].originX == 2) {
            return;
        }
        // Stages 5 and 6 use 4-pixel steps and isBlocked. Stepping toward a blocked cell sets
        // endState 2, after which all input is ignored.
        if (stage == 5 || stage == 6) {
            int cols = actors[0].pixelWidth / 15;
            int rows = actors[0].pixelHeight / 8;
            switch (command) {
                case 0: {
                    if (!isBlocked(actors[0], 1)) {
                        actors[playerIndex].pixelHeight -= 4;
                    } else {
                        endState = 2;
                    }
                    break;
                }
                case 1: {
                    if (!isBlocked(actors[0], 2)) {
                        actors[playerIndex].pixelHeight += 4;
                    } else {
                        endState = 2;
                    }
                    break;
                }
                case 2: {
                    if (!isBlocked(actors[0], 3)) {
                        actors[playerIndex].pixelWidth -= 4;
                    } else {
                        endState = 2;
                    }
                    break;
                }
                case 3: {
                    if (!isBlocked(actors[0], 4)) {
                        actors[playerIndex].pixelWidth += 4;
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
            int tmpRows = 0;
            int tmpCols = 0;
            int newCols = actors[playerIndex].cols = actors[playerIndex].pixelWidth / 15;
            int newRows = actors[playerIndex].rows = actors[playerIndex].pixelHeight / 8;
            if (newCols != cols || rows != newRows) {
                mapLayers[1][newRows][newCols] += 4;
                mapLayers[1][rows][cols] -= 4;
                // Tile 41 marks the hero in these stages, and the vacated cell becomes 0 rather
                // than the -1 used in moveHero.
                mapLayers[0][newRows][newCols] = 41;
                mapLayers[0][rows][cols] = 0;
            }
            return;
        }
        switch (command) {
            case 0: {
                actors[playerIndex].mode = 1;
                if (actors[playerIndex].originX != 1) {
                    actors[playerIndex].originX = 1;
                    actors[playerIndex].counter = 0;
                }
                moveHero(1);
                break;
            }
            case 1: {
                actors[playerIndex].mode = 2;
                if (actors[playerIndex].originX != 1) {
                    actors[playerIndex].originX = 1;
                    actors[playerIndex].counter = 0;
                }
                moveHero(2);
                break;
            }
            case 2: {
                actors[playerIndex].mode = 3;
                if (actors[playerIndex].originX != 1) {
                    actors[playerIndex].originX = 1;
                    actors[playerIndex].counter = 0;
                }
                moveHero(3);
                break;
            }
            case 3: {
                actors[playerIndex].mode = 4;
                if (actors[playerIndex].originX != 1) {
                    actors[playerIndex].originX = 1;
                    actors[playerIndex].counter = 0;
                }
                moveHero(4);
                break;
            }
            case 4: {
                bossDefeated = false;
                carryX = 0;
                skillTimer = 0;
                if (actors[playerIndex].originX != 3) {
                    actors[playerIndex].originX = 3;
                    actors[playerIndex].counter = 0;
                    attackCount = 0;
                    attackCount++;
                    // The opening hit deals 2, or 4 while bannerTimer is positive, and restarts
                    // the combo count at 1.
                    attackEnemy(bannerTimer > 0 ? 4 : 2);
                    comboTimer = 0;
                    break;
                }
                // Follow-up hits land only once comboTimer has risen above 0. Each one resets it
                // to 0, so the next hit waits again.
                if (comboTimer > 0) {
                    attackCount++;
                    moveHero(actors[playerIndex].mode);
                    // the fourth hit of a combo deals double damage
                    if (attackCount == 4) {
                        comboTimer = -10;
                        attackEnemy(bannerTimer > 0 ? 8 : 4);
                    } else {
                        comboTimer = 0;
                        attackEnemy(bannerTimer > 0 ? 4 : 2);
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
                // Activating costs 5 maxY and needs more than 5, so 6 leaves 1. Switching off is
                // free and sets bannerTimer to -1.
                if (actors[playerIndex].maxY > 5 && bannerTimer <= 0) {
                    actors[playerIndex].maxY -= 5;
                    bannerTimer = 1;
                } else if (bannerTimer > 0) {
                    bannerTimer = -1;
                }
                break;
            }
            case 9: { // 不行动
                // Idle does not interrupt originX states 2, 3, 5, 6, 7 and 8. Any other state
                // drops back to 0.
                if (actors[playerIndex].originX == 7 || actors[playerIndex].originX == 2
                        || actors[playerIndex].originX == 3 || actors[playerIndex].originX == 5
                        || actors[playerIndex].originX == 8 || actors[playerIndex].originX == 6) {
                    break;
                }
                actors[playerIndex].originX = 0;
                actors[playerIndex].counter = 0;
                break;
            }
            case 11: {
                bossDefeated = false;
                carryX = 0;
                skillTimer = 0;
                useSkill(3);
                break;
            }
            case 12: {
                bossDefeated = false;
                carryX = 0;
                skillTimer = 0;
                useSkill(2);
                break;
            }
            case 13: {
                // useSkill(1) sets bossDefeated, so this fires once until command 4, 11 or 12
                // clears it.
                if (!bossDefeated) {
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

    private void attackEnemy(int damage) {
        byte enemy;
        // enemies are stored on map layer 0 as 45 + their index
        if (actors[playerIndex].lastX == -1
                || (enemy = mapLayers[0][actors[playerIndex].lastY][actors[playerIndex].lastX]) < 45) {
            return;
        }
        // The tile value is 45 plus the enemy index, so tile 47 is enemies[2]. killEnemy takes the
        // tile value, not the index.
        enemies[enemy - 45].health -= damage;
        enemies[enemy - 45].penalty = damage;
        beginPassSkill();
        if (enemies[enemy - 45].health <= 0) {
            killEnemy(enemy);
        }
        enemies[enemy - 45].finished = true;
        enemies[enemy - 45].stage = 0;
    }

    private void moveHero(int dir) {
        // Steps are 6 pixels, or 1 while attacking (originX 3). Tiles are 15x8: x / 15 is the
        // column and y / 8 the row, so (47, 20) is column 3, row 2.
        int speed = 6;
        if (actors[playerIndex].originX == 3) {
            speed = 1;
        }
        int tmpRows = 0;
        int tmpCols = 0;
        int oldCol = actors[playerIndex].pixelWidth / 15;
        int oldRow = actors[playerIndex].pixelHeight / 8;
        switch (dir) {
            case 1:
                if (moveActor(actors[playerIndex], 1)) {
                    GameBoard gameBoard = actors[playerIndex];
                    gameBoard.pixelHeight -= speed;
                }
                break;
            case 2:
                if (moveActor(actors[playerIndex], 2)) {
                    GameBoard gameBoard = actors[playerIndex];
                    gameBoard.pixelHeight += speed;
                }
                break;
            case 3:
                if (moveActor(actors[playerIndex], 3)) {
                    GameBoard gameBoard = actors[playerIndex];
                    gameBoard.pixelWidth -= speed;
                }
                break;
            case 4:
                if (moveActor(actors[playerIndex], 4)) {
                    GameBoard gameBoard = actors[playerIndex];
                    gameBoard.pixelWidth += speed;
                }
        }
        tmpRows = 0;
        tmpCols = 0;
        int newCol = actors[playerIndex].cols = actors[playerIndex].pixelWidth / 15;
        int newRow = actors[playerIndex].rows = actors[playerIndex].pixelHeight / 8;
        if (newCol != oldCol || oldRow != newRow) {
            // Layer 1 counts the hero as 4 in the cell it occupies, and the hero's layer-0 tile
            // moves with it, leaving -1 behind.
            mapLayers[1][newRow][newCol] += 4;
            mapLayers[1][oldRow][oldCol] -= 4;
            mapLayers[0][newRow][newCol] = mapLayers[0][oldRow][oldCol];
            mapLayers[0][oldRow][oldCol] = -1;
            // Events trigger on the 3x3 block around column eventIds[0], row eventStates[0], and
            // only on the step that changes cell.
            if (stage == 3
                    && (newCol >= eventIds[0] - 1 && newCol <= eventIds[0] + 1
                    && newRow >= eventStates[0] - 1 && newRow <= eventStates[0] + 1)) {
                initCarton(2);
                return;
            }
            if (stage == 9
                    && (newCol >= eventIds[0] - 1 && newCol <= eventIds[0] + 1
                    && newRow >= eventStates[0] - 1 && newRow <= eventStates[0] + 1)) {
                initCarton(7);
                return;
            }
            if (stage == 11
                    && (newCol >= eventIds[0] - 1 && newCol <= eventIds[0] + 1
                    && newRow >= eventStates[0] - 1 && newRow <= eventStates[0] + 1)) {
                // Stage 11's event needs nine kills. With fewer, it shows a message and movement
                // carries on.
                if (killCount >= 9) {
                    initCarton(9);
                    return;
                }
                setMessage("\u5c3d\u53ef\u80fd\u591a\u7684\u6253\u5012\u5929\u5175");
            }
        }
        // keep the camera centred on the hero, clamped to the map borders
        boolean needsReset = false;
        // With screenWidth 128 and the hero at x 200, cameraX becomes 136. The 30 and 16 pixel
        // margins are two tiles on each axis. A hero exactly at the centre leaves the camera
        // unchanged.
        if (actors[playerIndex].pixelWidth < screenWidth / 2 + cameraX) {
            cameraX = actors[playerIndex].pixelWidth - screenWidth / 2;
            needsReset = true;
            if (cameraX < 30) {
                cameraX = 30;
            }
            // The max clamp runs after the min clamp, so it wins on a map narrower than
            // screenWidth + 60. For example, 10 columns give 150 - 128 - 30 = -8.
            if (cameraX > mapWidthTiles * 15 - screenWidth - 30) {
                cameraX = mapWidthTiles * 15 - screenWidth - 30;
            }
        }
        if (actors[playerIndex].pixelWidth > screenWidth / 2 + cameraX) {
            cameraX = actors[playerIndex].pixelWidth - screenWidth / 2;
            needsReset = true;
            if (cameraX < 30) {
                cameraX = 30;
            }
            if (cameraX > mapWidthTiles * 15 - screenWidth - 30) {
                cameraX = mapWidthTiles * 15 - screenWidth - 30;
            }
        }
        if (actors[playerIndex].pixelHeight < screenHeight / 2 + cameraY) {
            cameraY = actors[playerIndex].pixelHeight - screenHeight / 2;
            needsReset = true;
            if (cameraY < 16) {
                cameraY = 16;
            }
            if (cameraY > mapHeightTiles * 8 - screenHeight - 16) {
                cameraY = mapHeightTiles * 8 - screenHeight - 16;
            }
        }
        if (actors[playerIndex].pixelHeight > screenHeight / 2 + cameraY) {
            cameraY = actors[playerIndex].pixelHeight - screenHeight / 2;
            needsReset = true;
            if (cameraY < 16) {
                cameraY = 16;
            }
            if (cameraY > mapHeightTiles * 8 - screenHeight - 16) {
                cameraY = mapHeightTiles * 8 - screenHeight - 16;
            }
        }
        if (needsReset) {
            drawScreen(backGraphics);
        }
    }

    private void useSkill(int skill) {
        System.out.println(new StringBuffer().append("skill ").append(skill).toString());
        switch (skill) {
            case 1: {
                // Skill 1 costs 25 maxY, and skills 2 and 3 cost 12. With too little maxY nothing
                // happens and skillTimer keeps its value.
                if (actors[playerIndex].maxY >= 25) {
                    bossDefeated = true;
                    carryX = 0;
                    GameBoard gameBoard = actors[playerIndex];
                    gameBoard.maxY -= 25;
                    skillTimer = 10;
                }
                break;
            }
            case 2: {
                if (actors[playerIndex].maxY >= 12) {
                    skillTimer = 20;
                    GameBoard gameBoard = actors[playerIndex];
                    gameBoard.maxY -= 12;
                }
                break;
            }
            case 3: {
                if (actors[playerIndex].maxY >= 12) {
                    skillTimer = 30;
                    GameBoard gameBoard = actors[playerIndex];
                    gameBoard.maxY -= 12;
                }
                break;
            }
        }
    }

    private void killEnemy(int enemyIndex) {
        System.out.println(new StringBuffer().append("kill enemy ").append(enemyIndex).toString());
        enemies[enemyIndex - 45].finished = false;
        enemies[enemyIndex - 45].lastX = -1;
        enemies[enemyIndex - 45].lastY = -1;
        // This clears the enemy tile and removes its 3 from the layer-1 count.
        mapLayers[0][enemies[enemyIndex - 45].rows][enemies[enemyIndex - 45].cols] = 0;
        mapLayers[1][enemies[enemyIndex - 45].rows][enemies[enemyIndex - 45].cols] -= 3;
        if (stage != 5) {
            // random drop: 2, 1 or 0 is an item tile (37 + item), 3 drops nothing
            int rnd = Math.abs(random.nextInt()) % 10;
            // Rolls 0-1, 2-5, 6-8 and 9 give odds of 20%, 40%, 30% and 10% for tiles 39, 38, 37
            // and no drop. Math.abs(Integer.MIN_VALUE) stays negative, which makes rnd -8, and
            // that also falls through to 3.
            int item = rnd >= 0 && rnd <= 1 ? 2 : (rnd >= 2 && rnd <= 5 ? 1 : (rnd >= 6 && rnd <= 8 ? 0 : 3));
            killCount++;
            if (stage == 3 && showHud) {
                // In the tutorial the second kill counts only while bannerTimer is active, and the
                // third only while it is off. Otherwise killCount is stepped back and a hint is
                // shown, though the enemy still dies.
                if (killCount == 1) {
                    item = 0;
                    tutorialStep = 2;
                }
                if (killCount == 2) {
                    if (bannerTimer > 0) {
                        item = 1;
                        tutorialStep = 6;
                    } else {
                        setMessage("\u8bf7\u5c06\u91d1\u7b8d\u68d2\u6fc0\u6d3b\u540e\u518d\u6740\u5996");
                        --killCount;
                    }
                }
                // This check must follow the killCount == 2 check. A rejected third kill drops
                // killCount back to 2, and testing 3 first would let that value fall into the
                // second-kill branch on the same call.
                if (killCount == 3) {
                    if (bannerTimer <= 0) {
                        item = 2;
                        tutorialStep = 12;
                    } else {
                        setMessage("\u8bf7\u5c06\u91d1\u7b8d\u68d2\u7761\u7720\u540e\u518d\u6740\u5996");
                        --killCount;
                    }
                }
            } else if (stage == 4) {
                // This returns before the drop, the dirty flag and the stage-7 check. Stage 10's
                // type-6 enemy below does the same.
                initCarton(3);
                return;
            }
            if (stage == 10 && enemies[enemyIndex - 45].type == 6) {
                initCarton(8);
                return;
            }
            if (item != 3) {
                mapLayers[0][enemies[enemyIndex - 45].rows][enemies[enemyIndex - 45].cols] = (byte) (37 + item);
            }
        }
        enemies[enemyIndex - 45].dirty = true;
        if (stage == 7 && killCount == 2) {
            initCarton(6);
        }
        System.out.println(new StringBuffer().append("killnum ").append(killCount).toString());
    }

    private boolean moveActor(GameBoard actor, int direction) {
        boolean ok = false;
        int cols = actor.pixelWidth / 15;
        int rows = actor.pixelHeight / 8;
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
        // The neighbour lookup has no bounds check, so the actor must never stand on the outermost
        // row or column, or this throws ArrayIndexOutOfBoundsException. Only layer-1 values 0, 1
        // and 5 let the step through.
        if (mapLayers[1][rows + yl][cols + xl] == 0 || mapLayers[1][rows + yl][cols + xl] == 1
                || mapLayers[1][rows + yl][cols + xl] == 5) {
            ok = true;
            // picking up an item tile restores health and/or mana
            if (mapLayers[0][rows + yl][cols + xl] == 37) {
                actors[playerIndex].health += 10;
            } else if (mapLayers[0][rows + yl][cols + xl] == 38) {
                GameBoard gameBoard = actors[playerIndex];
                gameBoard.maxY += 10;
            } else if (mapLayers[0][rows + yl][cols + xl] == 39) {
                actors[playerIndex].health += 30;
                GameBoard gameBoard = actors[playerIndex];
                gameBoard.maxY += 30;
            }
            // These caps run after every allowed step, not only after pickups, so any health or
            // maxY above 30 is cut to 30 here.
            if (actors[playerIndex].health >= 30) {
                actors[playerIndex].health = 30;
            }
            if (actors[playerIndex].maxY >= 30) {
                actors[playerIndex].maxY = 30;
            }
            if ((mapLayers[0][rows + yl][cols + xl] == 37 || mapLayers[0][rows + yl][cols + xl] == 38
                    || mapLayers[0][rows + yl][cols + xl] == 39) && stage == 3 && showHud) {
                if (tutorialStep == 3) {
                    tutorialStep = 4;
                } else if (tutorialStep == 7) {
                    tutorialStep = 8;
                } else if (tutorialStep == 13) {
                    tutorialStep = 14;
                }
            }
            mapLayers[0][rows + yl][cols + xl] = 0;
        }
        return ok;
    }

    private boolean isBlocked(GameBoard actor, int direction) {
        boolean blocked = false;
        int cols = actor.pixelWidth / 15;
        int rows = actor.pixelHeight / 8;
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
            // Stage 5 lets the actor onto layer-1 values 6 and 9, and stage 6 onto 0 and 3. In
            // other stages nothing is blocked.
            blocked = mapLayers[1][rows + yl][cols + xl] != 6
                    && mapLayers[1][rows + yl][cols + xl] - 3 != 6;
        } else if (stage == 6) {
            blocked = mapLayers[1][rows + yl][cols + xl] != 0
                    && mapLayers[1][rows + yl][cols + xl] != 3;
        }
        return blocked;
    }

    private void updateMenu() {
        // While cartonId is 99 or 2 and counter has run out, input is swallowed.
        if ((cartonId == 99 || cartonId == 2) && counter <= 0) {
            command = 9;
            return;
        }
        if (backPressed && command != 9) {
            counter = 0;
            pendingText = null;
            backPressed = false;
            command = 9;
            return;
        }
        if (busy && command != 9) {
            exitFlag = 1;
            command = 9;
            return;
        }
        if (gameState == 6) {
            actionCounts[command]++;
            // paused2 is set once commands 11, 12 and 13 have each been used in gameState 6.
            if (actionCounts[13] >= 1 && actionCounts[12] >= 1 && actionCounts[11] >= 1) {
                paused2 = true;
            }
        }
        switch (command) {
            case 0:
            case 2:
                if (command == 0 && gameState == 7) {
                    // In gameState 7 the cursor toggles between two rows of five, so 2 goes to 7
                    // and 7 goes to 2.
                    if (menuCursor >= 5) {
                        menuCursor -= 5;
                    } else if (menuCursor < 5) {
                        menuCursor += 5;
                    }
                } else if (pendingText == null && cartonId != 6) {
                    --menuCursor;
                    counter = 9;
                    if (menuCursor < 0) {
                        // nextScreen is the item count, so with 4 items the cursor wraps from 0 to
                        // 3.
                        menuCursor = nextScreen - 1;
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
                    // Each press scrolls two lines. With 5 lines, going from 4 to 6 passes the
                    // last index, 4, and closes the text.
                    dialogScroll += 2;
                    if (dialogScroll > textLines.length - 1) {
                        counter = 0;
                        pendingText = null;
                    }
                } else {
                    if (pendingText == null && gameState != 6 && cartonId != 6) {
                        ++menuCursor;
                        counter = 9;
                        if (menuCursor >= nextScreen) {
                            menuCursor = 0;
                        }
                    }
                    if (gameState == 6) {
                        // Each press scrolls up 57 pixels until it reaches 11. After that, each
                        // press adds 3 to fadeTimer.
                        if (cursorY2 > 11) {
                            cursorY2 -= 57;
                            if (cursorY2 <= 11) {
                                cursorY2 = 11;
                            }
                        } else {
                            fadeTimer += 3;
                        }
                    }
                }
                break;
            case 4:
                exitFlag = 1;
                if (dialogText != null) {
                    // With a dialog open, handleMenuAction takes the confirm and exitFlag is
                    // cleared again.
                    handleMenuAction(cartonId, 1);
                    exitFlag = 0;
                }
                break;
            case 5:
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
        // Each command is consumed once; 9 is the idle value.
        command = 9;
    }
}
