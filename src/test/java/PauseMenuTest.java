/*
 * Plays stage 3's pause menu on the running game with real key presses. Setup either finds the
 * game already in stage 3, as earlier tests here leave it, or starts a new game, skips the
 * cutscene and declines the tutorial; it then waits for free play. openMenuAt opens the menu with
 * the left soft key and moves down to an item. Tests that stay inside the menu end with a right
 * soft press so the next setup can reach free play. The last test hides the canvas behind another
 * screen to check the suspended pause.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The pause menu, messages and the pause on hide, played in stage 3 of a new game. */
public class PauseMenuTest {

    private GameCanvas canvas;

    @Before
    public void play() throws Exception {
        canvas = Game.start();
        // Skips the new game when an earlier test left the stage running.
        if (canvas.gameState != 3) {
            canvas = Game.mainMenu();
            Game.press(canvas, Canvas.KEY_NUM5);
            Game.waitFor(canvas, "the cutscene", () -> canvas.gameState == 9);
            while (canvas.gameState == 9) {
                Game.press(canvas, Game.RIGHT_SOFT);
            }
            Game.waitFor(canvas, "the tutorial offer", () -> canvas.gameState == 3 && canvas.menuId == 50);
            Game.press(canvas, Game.RIGHT_SOFT);
        }
        Game.waitFor(canvas, "play", () -> canvas.menuId == 0 && canvas.dialogText == null);
        // Resets the hero's health, since the stage and its enemies carry over between tests.
        canvas.actors[0].hitPoints = 30;
    }

    private void openMenuAt(int item) throws Exception {
        Game.press(canvas, Game.LEFT_SOFT);
        // The left soft key opens the pause menu, menuId 99.
        assertEquals(99, canvas.menuId);
        while (canvas.menuCursor != item) {
            Game.pressAction(canvas, Canvas.DOWN);
        }
    }

    @Test
    public void continueSlidesTheMenuOutAndTheGameGoesOn() throws Exception {
        openMenuAt(0);
        assertNotNull(canvas.dialogText);
        Game.press(canvas, Canvas.KEY_NUM5);
        // Key 5 on item 0 slides the menu out; after menuId reaches 0, its text is gone and play
        // goes on.
        Game.waitFor(canvas, "the slide-out", () -> canvas.menuId == 0);
        assertNull(canvas.dialogText);
        assertEquals(3, canvas.gameState);
    }

    @Test
    public void loadOpensChapterSelectAndItsBackKeyReturnsToTheMenu() throws Exception {
        openMenuAt(1);
        Game.press(canvas, Game.LEFT_SOFT);
        assertEquals(8, canvas.gameState);
        Game.press(canvas, Game.RIGHT_SOFT);
        // The right soft key backs out of chapter select into the pause menu, still open on item
        // 1.
        assertEquals(3, canvas.gameState);
        assertEquals(99, canvas.menuId);
        assertEquals(1, canvas.menuCursor);
        // Closes the menu so the next setup can reach free play.
        Game.press(canvas, Game.RIGHT_SOFT);
    }

    @Test
    public void helpScrollsAndReturnsToTheMenu() throws Exception {
        openMenuAt(2);
        Game.press(canvas, Canvas.KEY_NUM5);
        assertEquals(6, canvas.gameState);
        // Help opened from the pause menu shows credits page 2.
        assertEquals(2, canvas.creditsPage);
        Game.pressAction(canvas, Canvas.DOWN);
        // One down press scrolls no further than 43.
        assertTrue(canvas.scrollPos <= 43);
        Game.press(canvas, Game.RIGHT_SOFT);
        Game.waitFor(canvas, "the game", () -> canvas.gameState == 3);
        assertEquals(99, canvas.menuId);
        assertEquals(2, canvas.menuCursor);
        Game.press(canvas, Game.RIGHT_SOFT);
    }

    @Test
    public void soundTogglesItsLabel() throws Exception {
        openMenuAt(3);
        boolean sound = canvas.soundEnabled;
        Game.press(canvas, Canvas.KEY_NUM5);
        assertEquals(!sound, canvas.soundEnabled);
        Game.press(canvas, Game.LEFT_SOFT);
        // The left soft key also picks the item, toggling sound back.
        assertEquals(sound, canvas.soundEnabled);
        Game.press(canvas, Game.RIGHT_SOFT);
    }

    @Test
    public void homeAsksFirstAndYesGoesToTheMainMenu() throws Exception {
        openMenuAt(4);
        Game.press(canvas, Game.LEFT_SOFT);
        // Home first asks for confirmation, menuId 6. Right soft answers no and returns to the
        // menu; key 5 then asks again, and left soft answers yes and reaches the main menu.
        assertEquals(6, canvas.menuId);
        Game.press(canvas, Game.RIGHT_SOFT);
        assertEquals(99, canvas.menuId);
        Game.press(canvas, Canvas.KEY_NUM5);
        Game.press(canvas, Game.LEFT_SOFT);
        assertEquals(1, canvas.gameState);
    }

    @Test
    public void messagesPageWithDownAndCloseWithTheRightSoftKey() throws Exception {
        // Key 1 in play raises a message. After it is closed, a second one is paged with down
        // until its last page closes it.
        Game.press(canvas, Canvas.KEY_NUM1);
        assertNotNull(canvas.pendingText);
        Game.press(canvas, Game.RIGHT_SOFT);
        assertNull(canvas.pendingText);
        Game.press(canvas, Canvas.KEY_NUM1);
        Game.pressAction(canvas, Canvas.DOWN);
        Game.waitFor(canvas, "the last page", () -> canvas.pendingText == null);
    }

    @Test
    public void hidingShowsThePauseScreenAndAnyKeyResumes() throws Exception {
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // Showing another Displayable hides the canvas and pauses it. Showing the canvas again
        // keeps it paused through the 300 ms wait, until a key resumes play.
        display.setCurrent(new Form("x"));
        Game.waitFor(canvas, "the pause screen", () -> canvas.suspended);
        display.setCurrent(canvas);
        Thread.sleep(300);
        assertTrue(canvas.suspended);
        Game.pressAction(canvas, Canvas.UP);
        Game.waitFor(canvas, "the game", () -> !canvas.suspended);
        assertEquals(3, canvas.gameState);
        assertFalse(canvas.suspended);
    }
}
