import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{

    public boolean busy;
    public boolean paused;

    public int gameState;

    public int cameraX, cameraY;

    public WuKong midlet;
    public int[] codeDigits;
    public int cameraTileY = 0;
    public Image backBuffer;
    public Graphics backGraphics;

    public boolean backPressed;

    public Image backgroundImage;

    public Image overlayImage;

    public Image[] effectImages;
    public Font font;

    public int screenWidth = 128;
    /**
     * Width is fixed at 128 while height comes from the canvas.
     */
    public int screenHeight = this.getHeight();
    public boolean netRequested;
    public boolean exitRequested;

    public long frameTime;

    public int menuCursor;
    public int nextScreen;
    public int menuScroll;
    public int cooldown;
    public int chargeTicks;
    public int stage;

    public int hintTicks;

    public int playerIndex = 0;

    public Image footerImage;

    public String dialogText;
    public String pendingText;

    private int cartonIndex;
    public int command;
    public int explosionFrame;


    public GameBoard[] actors = new GameBoard[4];
    public GameBoard[] enemies;

    public int fadeTimer;
    public int bossTimer;

    public int[] actionCounts;
    public int frameCounter = 0;

    public int mapHeightTiles;
    public boolean soundEnabled;
    public int counter;
    public int exitFlag = 0;
    public int endState;
    public int cursorY2;
    public int killCount;

    private int animationType;


    public int currentTrack;
    public int pendingTrack;
    private GameBoard[] cartonActors;
    private int textOffset;
    public Sprite[] mapSprites;

    public int musicResume;
    public Sprite[] enemySprites;
    public Image[] headImages;

    public int frame;


    private Sprite dialogSprite;
    private String currentText;
    private int headIndex;


    public int cellHeight;
    public boolean firstRun;
    private String[] textLines;


    public boolean musicPaused;
    private int cursorY;
    private Image cursorImage;
    private int cartonId2;
    public int savedChapter;

    public Sprite[][] cartonSprites;
    public byte[][] deathFrames;
    private String[] cartonTexts;
    public int cartonId;

    private int cursorX;
    private int dialogScroll;

    private void handleAction(Graphics g)
    {
        switch (gameState)
        {
            case 1:
                switch (menuCursor)
                {
                    default:
                        break;

                    case 0:
                        overlayImage = null;
                        footerImage = null;
                        initCarton(1);
                        break;
                    case 2:
                        gameState = 6;
                        hintTicks = 0;
                        cooldown = 100;
                        break;
                    case 1:
                        gameState = 8;
                        loadProgress();
                        menuCursor = 0;
                        // Chapter select opens on the saved chapter.
                        nextScreen = savedChapter;
                        break;
                    case 5:
                        paused = false;
                        break;
                    case 6:
                        paused = false;
                        break;
                    case 3:
                        soundEnabled = !soundEnabled;
                        musicPaused = true;
                        break;
                    case 4:
                        gameState = 6;
                        // The same setup handleBack uses when leaving number input without
                        // exitRequested.
                        actionCounts[13] = 0;
                        actionCounts[12] = 0;
                        actionCounts[11] = 0;
                        hintTicks = 1;
                        cooldown = 100;

                }
                break;
            case 6:
                // hintTicks 2 means this screen was opened from the game, so confirming returns to
                // play. Otherwise it goes back to the main menu with the cursor on the item that
                // opened it.
                if (hintTicks == 2)
                {
                    chargeTicks = 0;
                    handleMenuAction(99, 0);
                    menuCursor = 2;
                    gameState = 3;
                } else
                {
                    chargeTicks = 0;
                    gameState = 1;
                    if (hintTicks == 0)
                    {
                        menuCursor = 2;
                    } else if (hintTicks == 1)
                    {
                        menuCursor = 4;
                    }
                    nextScreen = 6;
                }
                break;
            case 7:
                if (netRequested)
                {
                    return;
                }
                // collect digits until the number is complete, then send it
                if (bossTimer < 9)
                {
                    // The first two digits are fixed, so input fills indices 2 to 10, and
                    // bossTimer counts the digits entered, 0 to 9.
                    codeDigits[bossTimer + 2] = menuCursor;
                    bossTimer++;
                } else
                {
                    // Reached on the confirm after the ninth digit. Every slot is filled by then,
                    // so no -1 ends up in the number.
                    String code = "";
                    for (int index = 0; index < 11; index++)
                    {
                        code = code + codeDigits[index];
                    }

                    netRequested = true;
                    try
                    {

                        // httpGet returns null on any failure instead of throwing, so a failed
                        // request shows up here as the NullPointerException from new String(null)
                        // and lands in the catch below.
                        byte[] back = httpGet("http://wap.gameportal.example/sanjie/f/game.aspx?number=" + code + "&ua=N7260&name=DaSheng");
                        String backtxt = new String(back);
                        System.out.println("net con back : " + backtxt);
                        // netRequested stays true after a reply, so later confirms return at the
                        // top of this case until handleBack clears it.
                        return;
                    } catch (Exception e)
                    {
                        System.out.println(e);
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.setColor(16777215);
                        g.drawString("\u7f51\u7edc\u8FDE\u63A5\u5931\u8D25", screenWidth / 2, screenHeight / 2 - 10, 17);
                        // Cleared only on failure, so the player can confirm again to retry.
                        netRequested = false;
                        return;
                    }
                }
                break;
        }
    }

    /**
     * Reads the whole body into memory one byte at a time. Any exception is swallowed, and null is
     * returned.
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
        }
        System.gc();
        return ret;
    }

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

    private void handleSelect()
    {
        // While cartonId is 99 or 2 and counter has run out, soft keys are swallowed and only the
        // pending command is cleared.
        if ((cartonId != 99 && cartonId != 2) || counter > 0)
        {
            if (busy)
            {
                exitFlag = 1;
                command = 9;
                return;
            }
            if (backPressed)
            {
                counter = 0;
                pendingText = null;
                backPressed = false;
                command = 9;
                return;
            }
            switch (gameState)
            {
                case 7:
                    if (!netRequested)
                    {
                        // Backspace steps back one digit and clears it. At bossTimer 0 it clamps
                        // and clears slot 2, which is still -1 anyway.
                        bossTimer--;
                        if (bossTimer < 0)
                        {
                            bossTimer = 0;
                        }
                        codeDigits[bossTimer + 2] = -1;
                    }
                    break;
                case 8:
                    exitFlag = 1;

                    break;
                case 1:
                    exitFlag = 1;

                    break;
                case 9:
                    exitFlag = 1;
                    break;
                case 6:
                    if (hintTicks == 1)
                    {
                        chargeTicks = 0;
                        gameState = 7;
                        // Fixed prefix in slots 0 and 1. -1 marks a digit not yet entered.
                        codeDigits = new int[]
                                {
                                    1, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1
                                };
                        bossTimer = 0;
                        nextScreen = 10;
                        menuCursor = 0;
                    }
                    break;
                case 3:
                    if (dialogText != null || pendingText != null)
                    {
                        if (dialogText != null && pendingText == null)
                        {
                            handleMenuAction(cartonId, 1);
                        }
                        break;
                    }
                    cartonId = 99;
                    handleMenuAction(cartonId, 0);
                    counter = 9;
                    break;
            }
            // Consumes the command so paint does not run this handler again on the next frame.
            command = 9;


        } else
        {
            command = 9;
        }
    }

    private void handleBack()
    {
        // Same input gate as handleSelect.
        if ((cartonId != 99 && cartonId != 2) || counter > 0)
        {
            if (busy)
            {
                exitFlag = 1;
                command = 9;
                return;
            }
            if (backPressed)
            {
                counter = 0;
                pendingText = null;
                backPressed = false;
                command = 9;
                return;
            }
            switch (gameState)
            {
                case 7:
                    if (!exitRequested)
                    {
                        // Returns to the screen that main menu item 4 opens.
                        gameState = 6;
                        actionCounts[13] = 0;
                        actionCounts[12] = 0;
                        actionCounts[11] = 0;
                        hintTicks = 1;
                        cooldown = 100;
                        netRequested = false;
                    } else
                    {
                        gameState = 1;
                        menuScroll = 0;
                        menuCursor = 0;
                        nextScreen = 6;
                        backPressed = true;
                        exitRequested = false;
                        netRequested = false;
                        setMessage("\u7EE7\u7EED\u65B0\u6E38\u620F\uFF0C\u6E38\u620F\u96BE\u5EA6\u5C06\u63D0\u5347");
                    }
                    break;
                case 8:
                    // With no sprites loaded no game is running, so back leads to the main menu.
                    // Otherwise it returns to the game.
                    if (cartonSprites[0] == null)
                    {
                        menuCursor = 1;
                        nextScreen = 6;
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
                    if (animationType == 7)
                    {
                        animationType = -1;
                        chargeTicks = 0;
                    } else
                    {
                        textOffset = 0;
                        animationType = -1;
                        // Skip jumps to the last script entry, so the next frame runs only that
                        // one. During the scrolling text (type 7) it only ends the scroll.
                        cartonIndex = cartonTexts.length - 1;
                    }
                    break;
                case 6:
                    exitFlag = 1;
                    break;
                case 3:
                    if (pendingText != null)
                    {
                        counter = 0;
                        pendingText = null;
                        break;
                    }
                    if (dialogText != null && pendingText == null)
                    {
                        handleMenuAction(cartonId, 2);
                        break;
                    }
                    if (actors[playerIndex].originX == 3 || actors[playerIndex].originX == 7)
                    {
                        actors[playerIndex].originX = 0;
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
        // 9 means no command. Every key first clears the previous one.
        command = 9;

        int gameAction = 0;

        // On the intro screen a key only sets cameraTileY and is otherwise ignored.
        if (gameState == 0 && !busy)
        {
            cameraTileY = 89;
            return;
        }
        // Keys are ignored in states 2 and 10, and on the game-over screen until cursorY2 reaches
        // 50.
        if (gameState == 2 || gameState == 10 || (endState != 0 && cursorY2 < 50))
        {
            System.out.println("sssssssssss");
            return;
        }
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

                // Key 1 toggles music only in state 9 while not paused. Otherwise it issues
                // command 5.
                if (gameState != 9 || busy)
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
                        // The playing track is remembered so that turning sound back on can
                        // restart it.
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

        // Keys that returned above never reach this mapping. For the rest, a game action, when
        // present, overrides the command set by the switch. The four excluded codes keep
        // gameAction 0, so their command stays 9.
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

    public final void keyReleased(int keyCode)
    {
        command = 9;

        explosionFrame = 9;
    }

    public final void paint(Graphics g)
    {
        g.setFont(font);

        // Soft key commands are handled before drawing, so this frame already shows the resulting
        // state.
        if (command == 8)
        {
            handleSelect();
        } else if (command == 7)
        {
            handleBack();
        }
        if (busy)
        {
            g.setColor(4839419);
            g.fillRect(0, 0, screenWidth, screenHeight);

            this.drawDialogBox(g, 0, screenHeight / 2 - 30, screenWidth, 60);

            g.setColor(0);
            g.drawString("\u6E38\u620F\u6682\u505C", screenWidth / 2, screenHeight / 2 - 6, 17);
            updateMenu();
            if (exitFlag == 1)
            {
                exitFlag = 0;
                busy = false;
                // On resume the remembered track is always cleared. It is handed to musicResume
                // only in state 9 outside the scrolling text (animation 7).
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
            case 8:

                updateMenu();
                paintMenu(g);
                if (exitFlag == 1)
                {
                    System.out.println("enter");
                    overlayImage = null;
                    footerImage = null;
                    // initCarton takes chapters counted from 1; the cursor counts from 0.
                    initCarton(menuCursor + 1);
                    exitFlag = 0;
                    return;
                }
                break;
            case 9:
                try
                {
                    if (animationType != -1)
                    {
                        switch (animationType)
                        {
                            case 0:
                                cursorX++;
                                if (cursorX > 2)
                                {
                                    animationType = -1;
                                    cursorX = 0;
                                }
                                break;
                            case 2:
                                cursorX++;
                                if (cursorX > 10)
                                {
                                    animationType = -1;
                                    cursorX = 0;
                                }
                                break;
                            case 3:
                                cursorX++;
                                if (cursorX > 10)
                                {
                                    animationType = -1;
                                    cursorX = 0;
                                }
                                break;
                            case 4:
                                // walk the actor one step towards its target tile
                                cartonActors[cursorY].mode = getDirection(cartonActors[cursorY].pixelWidth,
                                        cartonActors[cursorY].pixelHeight,
                                        15 * (cartonActors[cursorY].lastX),
                                        8 * (cartonActors[cursorY].lastY));
                                // Modes 1 and 2 change pixelHeight and modes 3 and 4 change
                                // pixelWidth, by elapsed pixels per frame. The target uses 15
                                // pixels per tile column and 8 per row.
                                switch (cartonActors[cursorY].mode)
                                {
                                    case 1:
                                        cartonActors[cursorY].pixelHeight -= cartonActors[cursorY].elapsed;
                                        break;
                                    case 2:
                                        cartonActors[cursorY].pixelHeight += cartonActors[cursorY].elapsed;
                                        break;
                                    case 3:
                                        cartonActors[cursorY].pixelWidth -= cartonActors[cursorY].elapsed;
                                        break;
                                    case 4:
                                        cartonActors[cursorY].pixelWidth += cartonActors[cursorY].elapsed;
                                        break;
                                }

                                // Arrival is tested in tile units, so the walk stops as soon as
                                // the actor enters the target tile, not on its exact origin.
                                // Example: moving from pixelHeight 60 by 3 towards lastY 5 stops
                                // at 45, since 45 / 8 is 5.
                                if (cartonActors[cursorY].pixelHeight / 8 == cartonActors[cursorY].lastY && cartonActors[cursorY].pixelWidth / 15 == cartonActors[cursorY].lastX)
                                {
                                    animationType = -1;
                                    cartonActors[cursorY].originX = 0;
                                    cartonActors[cursorY].counter = 0;
                                }
                                g.drawImage(backBuffer, 0, 0, 20);
                                paintActors(g);
                                break;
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
                                    // Strict less-than sends a line with exactly seven characters
                                    // left to the else branch, which draws the same text and
                                    // stops. Example: a 20 character text shows 0-6 and 7-13, then
                                    // after one confirm 14-19 alone.
                                    if (textOffset + h * 7 + 7 < currentText.length())
                                    {
                                        g.drawString(currentText.substring(textOffset + h * 7, textOffset + h * 7 + 7), 36, screenHeight - 30 + h * 13, 20);
                                    } else
                                    {
                                        g.drawString(currentText.substring(textOffset + h * 7, currentText.length()), 36, screenHeight - 30 + h * 13, 20);
                                        break;
                                    }
                                }

                                updateMenu();
                                if (this.exitFlag == 1)
                                {
                                    // A page holds 14 characters. The offset only advances while
                                    // text remains beyond the page, so substring never starts past
                                    // the end.
                                    if (textOffset + 14 < currentText.length())
                                    {
                                        textOffset += 14;
                                    } else
                                    {
                                        textOffset = 0;
                                        animationType = -1;
                                    }
                                    exitFlag = 0;
                                }
                                break;
                            case 7:
                                this.fillColorRect(g, 0, 0, 0, screenWidth, screenHeight);
                                // The clip hides the top and bottom 11 pixels, where lines enter
                                // and leave.
                                g.setClip(0, 11, screenWidth, screenHeight - 22);
                                g.setColor(255, 255, 255);
                                int lineextra = 0;
                                for (int i7 = chargeTicks; i7 < textLines.length; i7++)
                                {
                                    g.drawString(textLines[i7], 10, cooldown + lineextra, 20);
                                    lineextra += 19;
                                    // Lines sit at offsets 0 to 190 in steps of 19, so at most 11
                                    // lines are drawn per frame.
                                    if (lineextra > 19 * 10)
                                    {
                                        break;
                                    }
                                }
                                cooldown--;
                                if (cooldown <= -8)
                                {

                                    // The first line scrolls from y 11 to -8, exactly one 19 pixel
                                    // line gap. Resetting to 11 while dropping that line puts the
                                    // next line where it already was, so the scroll never jumps.
                                    cooldown = 11;
                                    chargeTicks++;
                                    // Ends only once chargeTicks passes the line count, so one
                                    // more empty 19 frame cycle runs after the last line leaves.
                                    if (chargeTicks > textLines.length)
                                    {
                                        animationType = -1;
                                        chargeTicks = 0;
                                    }

                                }
                                g.setClip(0, 0, screenWidth, screenHeight);
                                break;
                            case 8:
                                cursorX++;
                                if (cursorX > 10)
                                {
                                    animationType = -1;
                                    cursorX = 0;
                                }
                                break;
                        }

                    } else
                    {
                        System.out.println("carton_flag " + cartonIndex);
                        // With no animation running, the next script entry runs each frame, and it
                        // may start a new animation.
                        handleCommand(g, cartonTexts[cartonIndex]);
                        cartonIndex++;
                    }
                    // The skip label is hidden while a dialog page is shown.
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
                drawCreditsScreen(g, hintTicks);
                updateMenu();
                if (this.exitFlag == 1)
                {
                    exitFlag = 0;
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

                updateGame();
                g.drawImage(this.backBuffer, 0, 0, 20);
                this.drawLevelBackground(g);

                if (stage == 5 || stage == 6)
                {
                    for (int i = 0; i < enemies.length; i++)
                    {
                        if (enemies[i] != null && enemies[i].dirty)
                        {
                            if (enemies[i].mode == 4)
                            {
                                // Rows are originX plus (mode - 1) * 3, so modes 1 to 3 each use
                                // three rows of deathFrames. Mode 4 reuses mode 3's rows (originX
                                // + 6) and differs only in the last argument, 2 instead of 0.
                                paintSprite(g, cartonSprites[enemies[i].type][deathFrames[enemies[i].originX + 6][enemies[i].counter]],
                                        enemies[i].pixelWidth - cameraX,
                                        enemies[i].pixelHeight - cameraY + 10, 2);
                            } else
                            {

                                paintSprite(g, cartonSprites[enemies[i].type][deathFrames[enemies[i].originX + (enemies[i].mode - 1) * 3][enemies[i].counter]],
                                        enemies[i].pixelWidth - cameraX,
                                        enemies[i].pixelHeight - cameraY + 10, 0);


                            }
                        }
                    }
                }
                drawHud(g);
                if (cartonId != 0 && cartonId != 50)
                {
                    drawMenu(g);
                } else if (pendingText != null)
                {
                    drawMessage(g);
                } else
                {
                    if (dialogText == null)
                    {
                        // With no menu, message or dialog open, updateMenu is skipped this frame.
                        break;
                    }
                    drawConfirmDialog(g);
                }
                updateMenu();
                break;
            case 7:
                drawPhoneInput(g);
                updateMenu();
                if (this.exitFlag == 1)
                {
                    this.exitFlag = 0;
                    handleAction(g);
                    return;
                }
                break;
            case 1:
                loadTitleImages();
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);

                g.drawImage(overlayImage, 0, 20, 20);
                g.drawImage(footerImage, screenWidth / 2, screenHeight - 16, 17);
                if (backPressed)
                {
                    drawMessage(g);
                    updateMenu();
                    break;
                } else
                {
                    drawMainMenu(g);
                    updateMenu();
                    if (exitFlag == 1)
                    {
                        exitFlag = 0;
                        handleAction(g);
                        return;
                    }
                    break;
                }
            case 2:
                loadLoadImages();
                drawStateScreen(g);
                return;
        }
    }

    private void drawMessage(Graphics g)
    {
        drawDialogBox(g, 3, screenHeight / 2 - 30, screenWidth - 6, 60);
        g.setColor(0);
        if (textLines.length == 1)
        {
            g.drawString(this.textLines[0], screenWidth / 2, screenHeight / 2 - 6, 17);
        } else
        {
            // Two lines from dialogScroll, 15 pixels apart. A single line is centred instead.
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
     * Runs over 60 frames. Frame 1 frees resources, frames 1 to 39 animate the effect images, and
     * frames 40 to 59 show the loading text and bar. Frame 44 loads the script and any assets
     * still null. Frame 60 switches to state 9 with no animation, so the script starts.
     */
    private void drawLoadingScreen(Graphics g)
    {

        if (frameCounter == 1)
        {
            releaseResources();

        }
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (frameCounter == 44)
        {
            // The script is reread on every load, but assets are loaded only while null, so later
            // visits reuse them.
            cartonTexts = this.readCartonText(this.cartonId2);

            try
            {
                if (mapSprites == null)
                {
                    mapSprites = loadSprites("/mapImage.bin", -1);
                }

                if (cursorImage == null)
                {
                    cursorImage = Image.createImage("/shuo.png");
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
                String target = "mapThing.bin";

                enemySprites = loadSprites(target, -1);
            }
            if (this.headImages == null)
            {
                headImages = loadImageArray("head.bin", -1);
            }

        }
        if (this.frameCounter > 0 && frameCounter < 40)
        {
            // image index, x, start y, speed: one set falls, the other rises
            int[][] pls =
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
            int[][] duh =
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
                // y moves linearly with frameCounter. Example: on frame 20 the first pls entry is
                // at -173 + 20 * 10 = 27 and the first duh entry at 208 - 20 * 15 = -92.
                g.drawImage(effectImages[pls[i][0]],
                        pls[i][1],
                        pls[i][2] + frameCounter * pls[i][3],
                        20);
                g.drawImage(effectImages[duh[i][0]],
                        duh[i][1],
                        duh[i][2] - frameCounter * duh[i][3],
                        20);
            }

        }
        if (frameCounter >= 40)
        {
            g.setColor(16777215);
            g.drawString("\u52A0\u8F7D\u4E2D", screenWidth / 2, screenHeight / 2 - 10, 17);

            g.setColor(16629506);
            // The bar grows 5 pixels per frame out of 100: 50 pixels on frame 50, 95 on frame 59.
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
}
