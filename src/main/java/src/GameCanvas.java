import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public long lastTickTime;
    public Graphics backGraphics;
    public Image[] effectImages;
    public GameBoard[] actors = new GameBoard[4];
    public GameBoard[] enemies;
    /**
     * Width is fixed at 128 while height comes from the device, so vertical layouts below are
     * placed relative to screenHeight.
     */
    public int screenWidth = 128;
    public int screenHeight = getHeight();
    public int playerIndex = 0;
    public int targetActor = 0;
    public int eventState = 0;
    public int frameCounter = 0;
    public int loreOffset;
    public int loreTimer;
    public int hintTicks;
    public int stage;
    public int cameraX;
    public int cameraY;
    public Image digitImage;
    public Image backgroundImage;
    public String pendingText;
    public int counter;
    public int stepCount;
    public int frame;
    public int tickCount;
    public boolean firstRun;
    public int savedChapter;
    public byte[][][] mapLayers;
    public Sprite[] mapSprites;
    public Sprite[] enemySprites;
    public int menuCursor;
    public int nextScreen;
    public int cursorAnim;
    public String dialogText;
    public String[] dialogLines;
    public boolean soundEnabled;
    public Image[] headImages;
    public int gameState;
    public int cartonId;
    public int animationState;
    public int stateTimer;
    public Sprite[] characterSprites;
    private Image medicineImage;
    private int jumpTimer;
    private boolean bossDefeated;
    private int carryX;
    private int bannerTimer;
    private Image cursorImage;
    private Sprite[] effectSprites;
    private Sprite auraSprite;
    private Sprite dialogSprite;
    private int skillTimer;
    private Image bannerSecondary;
    private Image bannerPrimary;
    private Image[] activeIcons;
    private Image[] fightImages;
    public int difficulty;
    public int codeDigits[];
    public int bossTimer;
    public boolean netRequested;

    private void drawNumber(Graphics v, int s, int i, int i2) {
        int ten = s / 10;
        int one = s % 10;
        v.setClip(i, i2, 5, 5);
        // A 5x5 clip shows one 5 px glyph of the strip per digit. Only values 0 to 99 map to
        // glyphs 0 to 9. Anchor 20 is TOP|LEFT.
        v.drawImage(backgroundImage, i - ten * 5, i2, 20);
        v.setClip(i + 6, i2, 5, 5);
        v.drawImage(backgroundImage, i + 6 - one * 5, i2, 20);
        v.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawMainMenu(Graphics g) {
        String menuItems[] = {
                "开始游戏", "读取进度", "游戏帮助", "音效  开", "游戏关于", "退出游戏"
        };
        if (!soundEnabled)
            menuItems[3] = "音效  关";
        drawOutlinedText(g, menuItems[menuCursor], screenWidth / 2, 90, 0, 0xffffff);
        g.setClip(screenWidth / 2 - 35, 85 - (cursorAnim % 3), 10, 20);
        // cursorAnim % 6 steps through six 10 px frames of the strip. cursorAnim % 3 bobs the icon
        // up to 2 px.
        g.drawImage(medicineImage, screenWidth / 2 - 35 - 10 * (cursorAnim % 6), 85 - (cursorAnim % 3), 20);
        g.setClip(screenWidth / 2 + 25, 85 - (cursorAnim % 3), 10, 20);
        g.drawImage(medicineImage, screenWidth / 2 + 25 - 10 * (cursorAnim % 6), 85 - (cursorAnim % 3), 20);
        g.setClip(0, 0, screenWidth, screenHeight);
        cursorAnim++;
    }

    private void drawStateScreen(Graphics u) {
        u.setColor(0);
        u.fillRect(0, 0, screenWidth, screenHeight);
        u.setColor(0xaaaaaa);
        // Loading is spread over frames 40, 49, 52 and 57 so that no single frame does all the
        // work. Both paths of case 52 break, so it never falls into 57.
        switch (frameCounter) {
            case 40:
                resetLevel();
                if (!firstRun && menuCursor == 1)
                    loadProgress();
                else if (!firstRun && menuCursor == 0) {
                    stage = savedChapter;
                    loadMap(stage);
                } else
                    loadMap(stage);
                break;
            case 49:
                try {
                    // The null checks mean a later pass through this screen reuses resources that
                    // are already loaded.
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
            case 52:
                try {
                    if (characterSprites == null)
                        characterSprites = loadSprites("/tang1.bin", -1);
                    if (medicineImage == null)
                        medicineImage = Image.createImage("/medicine.png");
                    if (cursorImage == null)
                        cursorImage = Image.createImage("/shuo.png");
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
                // Falling pieces start above the screen and rising ones below it. For example, the
                // first one reaches y = -173 + 39*10 = 217 on frame 39.
                u.drawImage(effectImages[particles[i][0]], particles[i][1], particles[i][2] + frameCounter * particles[i][3], 20);
                u.drawImage(effectImages[particles2[i][0]], particles2[i][1], particles2[i][2] - frameCounter * particles2[i][3], 20);
            }
        }
        if (frameCounter >= 40) {
            u.setColor(0xffffff);
            u.drawString("加载中", screenWidth / 2, screenHeight / 2 - 10, 17);
            u.setColor(0xfdbf02);
            // The bar grows 5 px per frame from frame 40. At frame 59 it is 95 of 100 px, and at
            // frame 60 the state switches first.
            u.drawLine(screenWidth / 2 - 50, screenHeight / 2 + 10, screenWidth / 2 - 50 + 100 * (frameCounter - 40) / 20, screenHeight / 2 + 10);
        }
        frameCounter++;
        if (frameCounter >= 60) {
            gameState = 3;
            frameCounter = 0;
            updateCamera();
            initBackground(backGraphics);
            dialogText = null;
            pendingText = null;
            cartonId = 0;
            counter = 0;
            if (stage == 3 && firstRun)
                handleMenuAction(50, 0);
            else if (stage == 4)
                setMessage("按#键，可发动三藏特殊技“说死你”，此技能是范围攻击并且持续燃烧魔法值25点，在攻击范围内的妖怪头上会出现一根蓝色时间槽，当时间槽耗尽时，将造成200点伤害，此技能发动后不能进行任何攻击行为，否则此技能将自动关闭，请合理使用它哦");
            // This is set only after the stage 3 check and after case 40 has read it. So the first
            // pass picks load or saved chapter from menuCursor, and later passes reload the
            // current stage.
            firstRun = true;
            animationState = 9;
            stateTimer = 9;
        }
    }

    private void drawCreditsScreen(Graphics g, int dexterity) {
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
        // Clips out the top and bottom 11 px so scrolling lines never cover the soft-key labels.
        g.setClip(0, 11, screenWidth, (screenHeight - 22));
        g.setColor(255, 255, 255);
        int i = loreOffset;
        if (dexterity == 1)
            i += 35;
        for (int q = 0; q < 11; q++) {
            if (i + q >= loreLines.length)
                break;
            // Page 0 stops before the lottery section
            if (dexterity == 0 && i + q >= 35)
                break;
            g.drawString(loreLines[i + q], 10, loreTimer + q * 19, 20);

        }
        // loreTimer counts from 11 to -8, which is 19 frames and matches the 19 px line pitch. The
        // text scrolls one line per cycle before loreOffset moves on.
        loreTimer--;
        g.setClip(0, 0, screenWidth, screenHeight);
        if (dexterity == 1) {
            g.drawString("抽奖", 2, screenHeight - 18, 20);
        }
        if (loreTimer <= -8) {
            loreTimer = 11;
            loreOffset++;
            if (dexterity == 0 && loreOffset > 35 || dexterity == 1 && loreOffset > 27) {
                loreOffset = 0;
                gameState = 1;
                // Returns to the main menu with the cursor on the item that opened this page: 2 is
                // help, 4 is about.
                if (hintTicks == 0)
                    menuCursor = 2;
                else if (hintTicks == 1)
                    menuCursor = 4;
                nextScreen = 6;
            }
            if (dexterity == 2 && loreOffset > 62) {
                gameState = 3;
                loreOffset = 0;
                handleMenuAction(99, 0);
                menuCursor = 2;
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawPhoneInput(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (!netRequested) {
            try {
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
                if (codeDigits[i] == -1)
                    continue;
                g.setClip(4 + 11 * i, 40, 11, 15);

                // The digit strip has 15 px before the first glyph, then 11 px per digit. The
                // 11x15 clip shows only digit codeDigits[i]. A value of -1 marks an empty slot,
                // which is skipped.
                g.drawImage(digitImage, 4 + 11 * i - 15 - 11 * codeDigits[i], 40, 20);
            }

            g.setClip(0, 0, screenWidth, screenHeight);
            if (bossTimer < 9) {
                g.setColor(0xff);
                // bossTimer is the entry position and marks slot 2 + bossTimer. At 9 all 11 slots
                // are covered, and confirm replaces the box.
                g.drawRect(4 + 11 * (2 + bossTimer), 40, 11, 15);
            } else {
                g.setColor(0xff00);
                g.drawString("确定", screenWidth / 2, screenHeight - 18, 17);
            }
            for (int i = 0; i < 10; i++) {
                g.setColor(0xffffff);
                if (i == menuCursor)
                    g.setColor(0xff0000);
                // Keys 0 to 9 are laid out in two rows of five, 20 px apart. The key equal to
                // menuCursor is red.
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
    }

    private static void fillColorRect(Graphics g, int c, int x, int y, int width, int height) {
        g.setColor(c);
        g.fillRect(x, y, width, height);

    }


    // Full health of an enemy type, used as the health bar's scale
    private int getDamageScale(int i) {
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
        return 1;
    }

    private void drawHud(Graphics u) {
        drawFrameBox(u, 0, screenHeight - 31, 40, 31);
        u.drawImage(headImages[0], 3, screenHeight - 28, 20);
        u.setColor(0xff0000);
        // The bars are 24 px tall at a value of 30 and grow upward from 3 px above the bottom,
        // e.g. 15 gives 12 px.
        u.fillRect(29, screenHeight - 3 - 24 * actors[playerIndex].maxX / 30, 3, 24 * actors[playerIndex].maxX / 30);
        u.setColor(0xff);
        u.fillRect(33, screenHeight - 3 - 24 * actors[playerIndex].maxY / 30, 3, 24 * actors[playerIndex].maxY / 30);
        if (bossDefeated) {
            u.setColor(0xf99da9);
            // carryX runs 0 to 100 and shrinks a 20 px pink cap above the blue bar, e.g. 50 leaves
            // 10 px.
            u.fillRect(33, screenHeight - 3 - 24 * actors[playerIndex].maxY / 30 - 20 + 20 * carryX / 100, 3, 20 - 20 * carryX / 100);
        }
        if (skillTimer > 0) {
            // The ones digit cycles 1 to 5 and drops back to the tens value when it reaches 6,
            // e.g. 15, 16, 10, 11, and so on.
            skillTimer++;
            if (skillTimer % 10 >= 6)
                skillTimer -= skillTimer % 10;
        }
        if (jumpTimer > 0) {
            // The tens digit is drawn only from 10 up. The third draw, unshifted, shows the
            // strip's leading 15 px.
            if (jumpTimer / 10 > 0) {
                u.setClip(10, 50, 11, 15);
                u.drawImage(digitImage, 10 - 11 * (jumpTimer / 10) - 15, 50, 20);
            }
            u.setClip(10 + 16, 50, 11, 15);
            u.drawImage(digitImage, 10 + 16 - 11 * (jumpTimer % 10) - 15, 50, 20);
            u.setClip(51 - 10, 50, 15, 15);
            u.drawImage(digitImage, 51 - 10, 50, 20);
            u.setClip(0, 0, screenWidth, screenHeight);
        }
        // Health bar of the enemy on the tile the player faces
        if (actors[playerIndex].lastX != -1)
            if (mapLayers[0][actors[playerIndex].lastY][actors[playerIndex].lastX] >= 45) {
                u.setColor(0xff0000);
                // Tile values of 45 and above on layer 0 stand for enemies[value - 45]. The bar is
                // 30 px at full health, e.g. maxX 500 of a 1000 scale gives 15 px.
                u.fillRect(enemies[mapLayers[0][actors[playerIndex].lastY][actors[playerIndex].lastX] - 45].pixelWidth - 15 - cameraX, enemies[mapLayers[0][actors[playerIndex].lastY][actors[playerIndex].lastX] - 45].pixelHeight - 40 - cameraY, 30 * enemies[mapLayers[0][actors[playerIndex].lastY][actors[playerIndex].lastX] - 45].maxX / getDamageScale(enemies[mapLayers[0][actors[playerIndex].lastY][actors[playerIndex].lastX] - 45].type), 3);

                u.setColor(0);
                u.drawRect(enemies[mapLayers[0][actors[playerIndex].lastY][actors[playerIndex].lastX] - 45].pixelWidth - 15 - cameraX, enemies[mapLayers[0][actors[playerIndex].lastY][actors[playerIndex].lastX] - 45].pixelHeight - 40 - cameraY, 30, 3);
            }
        // Values 1 to 14 show the primary banner, raised 2 px on odd ticks. Values -1 to -3 slide
        // the secondary one from the centre to 20 px right.
        if (bannerTimer > 0 && bannerTimer <= 14)
            u.drawImage(bannerPrimary, screenWidth / 2, 40 + -2 * (bannerTimer % 2), 17);
        else if (bannerTimer < 0 && bannerTimer >= -3)
            u.drawImage(bannerSecondary, screenWidth / 2 - 10 - 10 * (bannerTimer), 50, 17);
        frame++;

    }

    private void drawBottomBar(Graphics g) {
        drawFrameBox(g, 0, screenHeight - 34, screenWidth, 34);
        drawFrameBox(g, 0, screenHeight - 34, 32, 34);
        g.setColor(0xa16700);
        g.fillRect(3, screenHeight - 31, 26, 28);

    }

    /**
     * White fill, then three nested outlines 1 px apart. Width and height below 6 give negative
     * rectangles.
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
     * i2 is the width and i the height. Sprite frames 0 and 2 go on the top corners and 1 and 3 on
     * the bottom corners. A failed load is retried on the next call.
     */
    private void drawDialogBox(Graphics rgb888, int x, int y, int i2, int i) {
        try {
            if (dialogSprite == null)
                dialogSprite = new Sprite(Image.createImage("/dialog.png"));
        } catch (Exception ex) {
        }
        drawFrameBox(rgb888, x, y, i2, i);
        paintSprite(rgb888, dialogSprite, x + 8, y - 1 + 16, 0);
        paintSprite(rgb888, dialogSprite, x + i2 - 16 + 8, y - 1 + 16, 2);
        paintSprite(rgb888, dialogSprite, x + 8, y + i, 1);
        paintSprite(rgb888, dialogSprite, x + i2 - 16 + 8, y + i, 3);
    }

    private void drawConfirmDialog(Graphics r) {
        drawDialogBox(r, 0, screenHeight / 2 - 20, screenWidth, 40);
        r.setColor(0);
        // Only the first entry of dialogLines is shown.
        r.drawString(dialogLines[0], screenWidth / 2, screenHeight / 2 - 13, 17);
        r.drawString("是", 23, screenHeight / 2, 20);
        r.drawString("否", screenWidth - 23, screenHeight / 2, 24);
    }

    /**
     * The eight offset copies form a 1 px outline. The fill colour must be drawn last to stay on
     * top. Anchor 17 is TOP|HCENTER.
     */
    private static void drawOutlinedText(Graphics graphics, String text, int x, int y, int outlineColor, int textColor) {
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


}
