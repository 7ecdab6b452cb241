/*
 * Starts a new game from the running main menu with the left soft key, skips the cutscene's
 * scrolling text and presses 5 through its lines. It then expects stage 3 with the tutorial offer,
 * menuId 50, and accepting the offer turns tutorialOn and shows the tutorial's first message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGamePlaysChapterOnesCutsceneIntoStageThreeAndItsTutorial() throws Exception {
        GameCanvas canvas = Game.mainMenu();
        Game.press(canvas, Game.LEFT_SOFT);
        Game.waitFor(canvas, "chapter 1's cutscene", () -> canvas.gameState == 9);
        Game.waitFor(canvas, "the scrolling text", () -> canvas.scrollPos > 0);
        Game.press(canvas, Game.RIGHT_SOFT);
        // every /T line waits for a key
        for (int i = 0; i < 30 && canvas.gameState == 9; i++) {
            Game.press(canvas, javax.microedition.lcdui.Canvas.KEY_NUM5);
        }
        Game.waitFor(canvas, "stage 3", () -> canvas.gameState == 3 && canvas.stage == 3);
        assertEquals(50, canvas.menuId);
        assertNotNull(canvas.dialogText);

        Game.press(canvas, Game.LEFT_SOFT);
        Game.waitFor(canvas, "the tutorial's first message", () -> canvas.pendingText != null);
        assertTrue(canvas.tutorialOn);
        assertTrue(canvas.pendingText.startsWith("欢迎进入游戏教程"));
    }
}
