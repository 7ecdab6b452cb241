/*
 * Steps single frames on idle canvases through frame, which sets the command and paints once, and
 * checks menu rules frame by frame. These cover the cursor wrap, the pause menu's slide-out, sound
 * toggles from the key and from both menus, and the game-over choice.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the menus rest on: cursor wrap, the slide and the input it swallows, sound, and the game-over choice. */
public class MenuRulesTest {

    static void frame(GameCanvas c, int command) {
        c.command = command;
        c.paint(Game.graphics());
    }

    @Test
    public void theCursorWrapsOverTheItemCount() throws Exception {
        GameCanvas c = Game.idle();
        c.gameState = 1;
        c.menuSize = 6;
        // With six items, up from 0 wraps to 5 and down from 5 wraps back to 0.
        frame(c, 0);
        assertEquals(5, c.menuCursor);
        frame(c, 1);
        assertEquals(0, c.menuCursor);
    }

    @Test
    public void thePauseMenuSlidesOutForNineFramesSwallowingKeysThenFreesTheWorld() throws Exception {
        GameCanvas c = Game.stage(9);
        frame(c, 8);
        assertEquals(99, c.menuId);
        assertNotNull(c.dialogText);
        frame(c, 1);
        assertEquals(1, c.menuCursor);
        // Command 7 starts the slide-out. That frame and the next seven keep menuId 99 and ignore
        // the down commands, and the ninth frame clears the menu and its text.
        frame(c, 7);
        for (int i = 0; i < 7; i++) {
            frame(c, 1);
            assertEquals(1, c.menuCursor);
            assertEquals(99, c.menuId);
        }
        frame(c, 9);
        assertEquals(0, c.menuId);
        assertNull(c.dialogText);
    }

    @Test
    public void soundTogglesFromTheKeyAndFromBothMenus() throws Exception {
        GameCanvas c = Game.stage(9);
        frame(c, 5);
        assertFalse(c.soundEnabled);
        assertTrue(c.musicPaused);
        // Clears the message the sound key left before opening the pause menu.
        c.pendingText = null;
        frame(c, 8);
        c.menuCursor = 3;
        frame(c, 4);
        assertTrue(c.soundEnabled);
        assertFalse(c.musicPaused);
        // Toggling from the pause menu keeps it open.
        assertEquals(99, c.menuId);

        c.gameState = 1;
        c.menuId = 0;
        c.dialogText = null;
        c.menuCursor = 3;
        frame(c, 4);
        assertFalse(c.soundEnabled);
    }

    @Test
    public void gameOverOffersARetryOfTheStageOrTheMainMenu() throws Exception {
        GameCanvas c = Game.stage(9);
        c.endState = 2;
        for (int i = 0; i < 50; i++) {
            frame(c, 9);
        }
        assertEquals(11, c.menuId);
        // Fifty idle frames bring up the game-over choice, menuId 11. Command 8 retries through
        // the loading state into stage 9 again, with the hero at 30 hit points.
        frame(c, 8);
        assertEquals(2, c.gameState);
        for (int i = 0; i < 60; i++) {
            frame(c, 9);
        }
        assertEquals(3, c.gameState);
        assertEquals(9, c.stage);
        assertEquals(30, c.actors[0].hitPoints);

        c.dialogText = null;
        c.menuId = 0;
        c.endState = 2;
        for (int i = 0; i < 50; i++) {
            frame(c, 9);
        }
        frame(c, 7);
        assertEquals(1, c.gameState);
        // Command 7 instead goes to the main menu and frees cartonSprites[0].
        assertNull(c.cartonSprites[0]);
    }
}
