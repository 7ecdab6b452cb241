import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    /**
     * Tile size in pixels. Positions are divided by these to get map columns and rows.
     */
    public static final int TILE_WIDTH = 15;
    public static final int TILE_HEIGHT = 8;    
    
    public static final int STATE_PLAYING = 3;

    public long frameTime;         // 帧时间（毫秒）
    public WuKong midlet;
    public Graphics backGraphics;
    public GameBoard[] actors = new GameBoard[4];
    public GameBoard[] enemies;
    /**
     * Width is fixed at 128 while height comes from the device.
     */
    public int screenWidth = 128;    // 屏幕宽度（像素）
    public int screenHeight = getHeight();       // 屏幕高度（像素）
    public int playerIndex = 0;
    public int selectedIndex = 0;
    public int targetIndex = 0;
    public int animTick;
    public int tickCount;
    public boolean paused;
    public int stage;
    public int cameraX;
    public int cameraY;
    public Image backgroundImage;
    public String pendingText;
    public int menuTimer;
    public int messageTimer;
    public int messageIndex;
    public int scrollOffset;
    public int cursorY2;
    public int endState;
    public int score;
    public byte[][] mapData;
    public byte[][][] mapLayers;
    public int mapHeightTiles;
    public int mapWidthTiles;
    public Sprite[] mapSprites;
    public Sprite[] enemySprites;
    public int itemIndex;
    public int itemTimer;
    public int bonusCount;
    public boolean showHud;
    public int menuIndex;
    public String dialogText;
    public String[] askLines;
    public int currentTrack;
    public int pendingTrack;
    public Player[] musicPlayers;
    public boolean soundEnabled;
    public Image menuCursor;
    public Image[] activeIcons;
    public int gameState;
    public int menuState;
    public int hintState;
    public int gateTimer;
    public Sprite[][] cartonSprites;
    private Image hudImage;
    private int hurtTimer;
    private int jumpTimer;
    private Image panelImage;
    private Sprite[] effectSprites;
    private Sprite auraSprite;
    private Sprite dialogSprite;    
    private Image bannerPrimary;   
    private Image bannerSecondary;
    private Image[] fightImages;
    private Image[] headImages;
    public boolean gateActive;
    private int[] eventIds;
    private int[] eventStates;
    public Image[] doorImages;
    public boolean busy;
    public Image gameOverImage;
    public byte[][] dialogFrames;      //音频数据
    public int musicResume;
    public boolean musicPaused;

    /*-----------------------------------*/
    /*暂停菜单*/
    private void drawPauseMenu(Graphics graphics)
    {
        graphics.setColor(16777215);
        // Values of 9 and up mean the slide-in is done. menuState 99 is the five-entry menu and 6
        // is the two-choice box.
        if (menuTimer >= 9)
        {
            if (menuState == 99)
            {
                for (int i = 0; i < 5; i++)
                {
                    // Entries other than the selected one are drawn at x -78, so only their right
                    // part shows. Entries are 20 px apart.
                    if (i != menuIndex)
                        graphics.drawImage(menuCursor, -78, 12 + i * 20, 20);
                }
                graphics.drawImage(menuCursor, 0, 12 + menuIndex * 20, 20);
                String[] labels = {"\u7ee7\u7eed\u6e38\u620f", "\u8bfb\u53d6\u8fdb\u5ea6", "\u6e38\u620f\u5e2e\u52a9",
                        "\u97f3\u6548  \u5f00", "\u8fd4\u56de\u9996\u9875"};
                if (!soundEnabled)
                    labels[3] = "\u97f3\u6548  \u5173";
                drawBorderedString(graphics, labels[menuIndex], 34, 5 + menuIndex * 20, 16777215, 16711680);
            }
            else if (menuState == 6)
            {
                drawBox(graphics, 3, screenHeight / 2 - 30, screenWidth - 6, 50);
                graphics.setColor(0);
                graphics.drawString(askLines[0], screenWidth / 2, screenHeight / 2 - 20, 17);
                graphics.drawString("\u662f", 23, screenHeight / 2, 20);
                graphics.drawString("\u5426", screenWidth - 23, screenHeight / 2, 24);
            }
        }
        drawMenuSlide(graphics);
        menuTimer++;
    }

    /*菜单滑入滑出动画*/
    private void drawMenuSlide(Graphics graphics)
    {
        // menuTimer from -8 to 0 runs the slide-out, with x going from -78+90=12 back to -78.
        // Reaching 0 closes the menu, so an opening must start at 1 or higher.
        if (menuTimer <= 0 && menuTimer > -9)
        {
            for (int i = 0; i < 5; i++)
            {
                if (i != menuIndex)
                    graphics.drawImage(menuCursor, -78, 12 + i * 20, 20);
            }
            graphics.drawImage(menuCursor, -78 - menuTimer * 90 / 8, 12 + menuIndex * 20, 20);
            System.out.println((new StringBuffer()).append("ask menu 3").append(menuTimer).toString());
            if (menuTimer == 0)
            {
                menuTimer = 0;
                dialogText = null;
                askLines = null;
                closeMenu();
                menuState = 0;
                return;
            }
        }
        else if (menuTimer >= 1 && menuTimer < 9)
        {
            for (int i = 0; i < 5; i++)
            {
                if (i != menuIndex)
                    graphics.drawImage(menuCursor, -78, 12 + i * 20, 20);
            }
            graphics.drawImage(menuCursor, -90 + menuTimer * 90 / 8, 12 + menuIndex * 20, 20);
            String[] labels = {"\u7ee7\u7eed\u6e38\u620f", "\u8bfb\u53d6\u8fdb\u5ea6", "\u6e38\u620f\u5e2e\u52a9",
                    "\u97f3\u6548  \u5f00", "\u8fd4\u56de\u9996\u9875"};
            if (!soundEnabled)
                labels[3] = "\u97f3\u6548  \u5173";
            drawBorderedString(graphics, labels[menuIndex], -68 + menuTimer * 90 / 8 + 24, 5 + menuIndex * 20, 16777215, 16711680);
        }
    }

    /*游戏结束画面*/
    private void drawGameOver(Graphics graphics)
    {
        if (endState == 1)
            drawBorderedString(graphics, "\u4efb\u52a1\u80dc\u5229", screenWidth / 2, screenHeight / 2 - 10, 0, 16711680);
        else if (endState == 2)
            drawBorderedString(graphics, "\u6e38\u620f\u7ed3\u675f", screenWidth / 2, screenHeight / 2 - 10, 0, 16711680);
        try
        {
            if (gameOverImage == null)
                gameOverImage = Image.createImage("/gameover.png");
        }
        catch (Exception e) { }
        // The two bars close in 2 px per frame. The top bar is at -60 on frame 1 and reaches 0 on
        // frame 31.
        if (cursorY2 > 0)
        {
            graphics.drawImage(gameOverImage, 0, -40 + 2 * (cursorY2 - 11), 20);
            graphics.drawImage(gameOverImage, 0, screenHeight - 2 * (cursorY2 - 11), 20);
        }
        cursorY2++;
        // On frame 50 the state changes and nothing more is drawn this frame. The end screen is
        // drawn only after that.
        if (cursorY2 == 50)
        {
            changeState(11, 0);
            return;
        }
        if (cursorY2 > 50)
            drawEndScreen(graphics);
    }

    /*释放资源*/
    private void releaseResources()
    {
        // cartonSprites must have at least 15 entries. References are dropped so System.gc can
        // reclaim the images.
        for (int i = 0; i < 15; i++)
            cartonSprites[i] = null;
        mapSprites = null;
        enemySprites = null;
        mapLayers = (byte[][][])null;
        mapData = (byte[][])null;
        activeIcons = null;
        doorImages = null;
        dialogSprite = null;
        bannerSecondary = null;
        bannerPrimary = null;
        fightImages = null;
        headImages = null;
        auraSprite = null;
        panelImage = null;
        effectSprites = null;
        hudImage = null;
        backgroundImage = null;
        menuCursor = null;
        activeIcons = null;
        System.gc();
    }
    /*-----------------------------------*/

    /*-----------------------------------*/
    /*加载图片集*/
		private Image[] loadImageArray(String resourceName, int targetIndex) 
        {
			// The resource holds an int count, then for each image a short byte length and the
			// data. targetIndex -1 loads all images. Any other value loads only that one and
			// leaves the rest null. Any exception returns null.
			try
            {
				Image[] images = null;
				DataInputStream in = new DataInputStream(getClass().getResourceAsStream(resourceName));
				int count = in.readInt();
				images = new Image[count];
				for (int i = 0; i < count; i++) 
                {
					short size = in.readShort();
					if (targetIndex == -1 || (i == targetIndex)) 
                    {
						byte[] buffer = new byte[size];
						in.read(buffer);
						images[i] = Image.createImage(buffer, 0, size);
					} 
                    else 
                    {
						in.skip(size);
					}
				}
				return images;
			} 
            catch (Exception e)
            {
			}
			return null;
		}
    /*-----------------------------------*/


    public final void run()
    {
        // Main loop: game logic and music run first, then a blocking repaint. The frame is padded
        // to 60 ms, so a 25 ms paint sleeps 35 ms. A paint over 60 ms gets no sleep.
        for (;;)
        {
            if (!paused) 
            { 
                midlet.tick(); 
            }
            // World updates run only while playing with no text, no dialog, not busy and no result
            // shown.
            if(gameState == STATE_PLAYING && pendingText == null && dialogText == null && busy == false && endState == 0)
            {

                if(!musicPaused)
                    playMusic(2);
                else {if (musicPaused)
                         stopMusic();}
                if (showHud)
                    updateTutorial();
                if (stage == 5 || stage == 6)
                    updatePlayer2();
                else
                    updatePlayer();
                updateMonsters();
                advancePassCount();
            }
            else if(endState != 0)
            {
                // cursorY2 is advanced by drawGameOver, so track 4 starts on its first frame and
                // stops at frame 30.
                if (cursorY2 == 1)
                    playMusic(4);
                if (cursorY2 == 30)
                    stopMusic();
            }
            else
            {
                if(gameState == 9)
                {
                    // musicResume -1 means nothing is waiting and 99 means stop. It is reset so
                    // the request is applied only once.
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
            // serviceRepaints blocks until paint has finished, so frameTime covers the whole draw.
            serviceRepaints();
            long endTime = System.currentTimeMillis();
            frameTime = endTime - startTime;

            if (frameTime < 60L)
                try { Thread.sleep(60L - frameTime); } 
                catch (InterruptedException ex) {}
        }
    }

    /*-----------------------------------*/
    /*人物移动方式及相关效果2*/
    private void updatePlayer2()
    {
        // elapsedFrames and initialTileY hold the tile column and row before this frame's move, so
        // a tile change can be detected below.
        int elapsedFrames = actors[0].pixelWidth / 15;
        int initialTileY = actors[0].pixelHeight / 8;
        switch(actors[0].mode)
            {
                case 3:
                {
                        if(!isBlocked(actors[0],3))
                            actors[0].pixelWidth -= 8;
                        else
                            endState = 2;
                        break;
                }
                case 4:
                {
                        if(!isBlocked(actors[0],4))
                            actors[0].pixelWidth += 8;
                        else
                            endState = 2;
                        break;
                }
            }
            int currentTileX = 0;
            int currentTileY = 0;
            currentTileX = actors[playerIndex].tileX = actors[playerIndex].pixelWidth / TILE_WIDTH;
            currentTileY = actors[playerIndex].tileY = actors[playerIndex].pixelHeight / TILE_HEIGHT;
            // The marker in layer 1 is moved by adding 4 to the new cell and taking 4 from the old
            // one, and layer 0 is set the same way. The old cell must still carry the 4 added when
            // it was entered, or it goes out of step.
            if(currentTileX != elapsedFrames || initialTileY != currentTileY)
            {
                mapLayers[1][currentTileY][currentTileX] += 4;
                mapLayers[1][initialTileY][elapsedFrames] -= 4;
                mapLayers[0][currentTileY][currentTileX] = (byte)0x29;
                mapLayers[0][initialTileY][elapsedFrames] = 0;
                // 碰到光圈：终点结束本关，其余光圈使飞艇掉头
                int count = 0;
                // Each ring covers two columns and four rows. For example, eventIds 10 and
                // eventStates 4 give columns 10 to 11 and rows 4 to 7. Stage 5 checks only the
                // first two rings.
                while(count < 5)
                {
                    if((stage == 5 && count >= 2))
                        break;
                    if((currentTileX == eventIds[count] || currentTileX == eventIds[count] + 1) && currentTileY >= eventStates[count] && currentTileY <= eventStates[count] + 3)
                    {
                        // Returning here skips the camera update and drawBackground for this
                        // frame.
                        if(stage == 5 && count == 1)
                        {
                            finishStage(4);
                            return;
                        }
                        if(stage == 6 && count == 4)                       
                        {                            
                            finishStage(5);
                            return;
                        }
                        actors[playerIndex].mode = (actors[playerIndex].mode == 4 ? 3 : 4);
                        return;
                    }
                    count++;
                }
            }
            // Moving right (mode 4), the camera is set to x minus screenWidth/2 plus 40, so the
            // ship sits 24 px from the left edge on a 128 px screen, leaving the view ahead. Both
            // tests set the same value, so the camera follows unless x is exactly on that point.
            if(actors[playerIndex].mode == 4)
            {
                if(actors[playerIndex].pixelWidth < cameraX + screenWidth / 2 - 40)
                {
                    cameraX = actors[playerIndex].pixelWidth - screenWidth / 2 + 40;
                    // The lower clamp is applied first, so when the map is narrower than
                    // screenWidth plus 60 the upper clamp wins. With 40 tiles (600 px) the upper
                    // bound is 600 - 128 - 30 = 442.
                    if(cameraX < 0x1e)
                        cameraX = 0x1e;
                    if(cameraX > mapWidthTiles * TILE_WIDTH - screenWidth - 0x1e)
                        cameraX = mapWidthTiles * TILE_WIDTH - screenWidth - 0x1e;
                }
                if(actors[playerIndex].pixelWidth > cameraX + screenWidth / 2 - 40)
                {
                    cameraX = actors[playerIndex].pixelWidth - screenWidth / 2 + 40;
                    if(cameraX < 0x1e)
                        cameraX = 0x1e;
                    if(cameraX > mapWidthTiles * TILE_WIDTH - screenWidth - 0x1e)
                        cameraX = mapWidthTiles * TILE_WIDTH - screenWidth - 0x1e;
                }
            }
            else
            if(actors[playerIndex].mode == 3)
            {
                if(actors[playerIndex].pixelWidth < cameraX + screenWidth / 2 + 40)
                {
                    cameraX = actors[playerIndex].pixelWidth - screenWidth / 2 - 40;
                    if(cameraX < 0x28)
                        cameraX = 0x28;
                    if(cameraX > mapWidthTiles * TILE_WIDTH - screenWidth - 0x1e)
                        cameraX = mapWidthTiles * TILE_WIDTH - screenWidth - 0x1e;
                }
                if(actors[playerIndex].pixelWidth > cameraX + screenWidth / 2 + 40)
                {
                    cameraX = actors[playerIndex].pixelWidth - screenWidth / 2 - 40;
                    if(cameraX < 0x28)
                        cameraX = 0x28;
                    if(cameraX > mapWidthTiles * TILE_WIDTH - screenWidth - 0x1e)
                        cameraX = mapWidthTiles * TILE_WIDTH - screenWidth - 0x1e;
                }
            }
            // Vertically the ship stays centred, clamped to 8 .. mapHeightTiles*8 - screenHeight -
            // 8.
            if(actors[playerIndex].pixelHeight < cameraY + screenHeight / 2)
            {
                cameraY = actors[playerIndex].pixelHeight - screenHeight / 2;
                if(cameraY < 8)
                    cameraY = 8;
                if(cameraY > mapHeightTiles * TILE_HEIGHT - screenHeight - 8)
                    cameraY = mapHeightTiles * TILE_HEIGHT - screenHeight - 8;
            }
            if(actors[playerIndex].pixelHeight > cameraY + screenHeight / 2)
            {
                cameraY = actors[playerIndex].pixelHeight - screenHeight / 2;
                if(cameraY < 8)
                    cameraY = 8;
                if(cameraY > mapHeightTiles * TILE_HEIGHT - screenHeight - 8)
                    cameraY = mapHeightTiles * TILE_HEIGHT - screenHeight - 8;
            }
            drawBackground(backGraphics);
        if(gateActive)
        {
            int i = distanceSquared(actors[playerIndex].pixelWidth, actors[playerIndex].pixelHeight, eventIds[0] * TILE_WIDTH, eventStates[0] * TILE_HEIGHT);
            if(i <= 0x384 && i >= 0x7e9)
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
    private void advancePassCount()
    {
        // hurtTimer 0 means no window is open. Otherwise it counts one per frame, and after 7 both
        // counters are reset.
        if(hurtTimer == 0)
            return;
        hurtTimer++;
        if(hurtTimer > 7)
        {
            hurtTimer = 0;
            jumpTimer = 0;
        }
    }

    private void beginPassSkill()
    {
        System.out.println((new StringBuffer()).append("pass_skill_count ").append(hurtTimer).toString());
        // A press inside the 7-frame window adds to the chain in jumpTimer and reopens the window.
        // A press with no window starts the chain at 1.
        if(hurtTimer > 0 && hurtTimer <= 7)
        {
            jumpTimer++;
        } else
        if(hurtTimer == 0)
            jumpTimer = 1;
        else
            return;
        hurtTimer = 1;
    }
    /*-----------------------------------*/

    /*-----------------------------------*/
    /*播放音乐*/
    private void playMusic(int track)
    {
        // A request for the playing track does nothing, so a track that loops is not restarted
        // every frame.
        if(track == currentTrack)
        {
            return;
        }
        if(currentTrack != -1 && track != currentTrack)
        {
            stopMusic();
        }
        // Players are created lazily from dialogFrames, because stopMusic closes and drops them.
        if(musicPlayers[track] == null)
        {
            switch(track)
            {
            case 0:
                musicPlayers[0] = createPlayer(dialogFrames[0]);
                break;

            case 1:
                musicPlayers[1] = createPlayer(dialogFrames[1]);
                break;

            case 2:
                musicPlayers[2] = createPlayer(dialogFrames[2]);
                break;

            case 3:
                musicPlayers[3] = createPlayer(dialogFrames[3]);

            case 4:
                musicPlayers[4] = createPlayer(dialogFrames[4]);
                break;
            }
        }
        // With sound off the track is only remembered in pendingTrack, and currentTrack is left
        // unchanged.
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
            // A Player must be realized and prefetched before start. A loop count of -1 repeats
            // without end.
            musicPlayers[currentTrack].realize();
            musicPlayers[currentTrack].prefetch();
            musicPlayers[currentTrack].setLoopCount(-1);
            musicPlayers[currentTrack].start();
        }
        catch(Exception e)
        {
            System.out.println(e);
        }
    }

    /**
     * currentTrack is reset to -1 even if stop or close throws, so the next playMusic starts
     * cleanly.
     */
    private void stopMusic()
    {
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
        // Each array is given a fixed byte length. readFully throws if the resource is shorter,
        // and any extra bytes are ignored. On failure the array stays allocated at that size.
        int size[] = {
            2951, 2281, 2745, 8154, 875
        };
        String s[] = {
            "/happy.mid", "/sad.mid", "/fight.mid", "/quite.mid", "/die.mid"
        };
        dialogFrames = new byte[5][];
        DataInputStream dis = null;
        for(int i = 0; i < 5; i++)
        {
            dialogFrames[i] = new byte[size[i]];
            try
            {
                dis = new DataInputStream(getClass().getResourceAsStream(s[i]));
                dis.readFully(dialogFrames[i]);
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

    private static Player createPlayer(byte buff[])
    {
        try
        {
            // The stream is closed right after the player is created from it. null is returned on
            // any failure.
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
        // When track 2 ends, clearing currentTrack lets the next playMusic(2) start it again.
        if(event == PlayerListener.END_OF_MEDIA && player == musicPlayers[2])
        {
            System.out.println("sssssw");
            currentTrack = -1;
        }
    }
    /*-----------------------------------*/

}
