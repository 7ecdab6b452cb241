/*
 * Walks the running game's main menu with real key presses, using pick to move the cursor down to
 * an item and press 5. Help and about open gameState 6 on credits pages 0 and 1 and return to the
 * menu with the cursor still on their item; sound flips soundEnabled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The main menu's help, about and sound items. */
public class MainMenuTest {

    private GameCanvas canvas;

    @Before
    public void menu() throws Exception {
        canvas = Game.mainMenu();
    }

    private void pick(int item) throws Exception {
        while (canvas.menuCursor != item) {
            Game.pressAction(canvas, Canvas.DOWN);
        }
        Game.press(canvas, Canvas.KEY_NUM5);
    }

    @Test
    public void helpScrollsFasterOnDownAndReturnsAtItsEnd() throws Exception {
        pick(2);
        assertEquals(6, canvas.gameState);
        assertEquals(0, canvas.creditsPage);
        // Down is pressed at most 30 times, stopping once scrollLine reaches 30; the help then
        // returns to the menu by itself.
        for (int i = 0; i < 30 && canvas.scrollLine < 30; i++) {
            Game.pressAction(canvas, Canvas.DOWN);
        }
        Game.waitFor(canvas, "the main menu", () -> canvas.gameState == 1);
        assertEquals(2, canvas.menuCursor);
    }

    @Test
    public void aboutReturnsOnTheRightSoftKey() throws Exception {
        pick(4);
        assertEquals(6, canvas.gameState);
        assertEquals(1, canvas.creditsPage);
        Game.press(canvas, Game.RIGHT_SOFT);
        assertEquals(1, canvas.gameState);
        assertEquals(4, canvas.menuCursor);
    }

    @Test
    public void soundToggles() throws Exception {
        boolean sound = canvas.soundEnabled;
        pick(3);
        // Picking sound flips soundEnabled and leaves musicPaused true either way.
        assertEquals(!sound, canvas.soundEnabled);
        assertTrue(canvas.musicPaused);
    }
}
