/*
 * Starts the game with Game.start, waits until gameState reaches 1, then expects the menu cursor
 * at 0 of 6 entries.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void startPassesTheTrialAndTheIntroToTheMainMenu() throws Exception {
        GameCanvas canvas = Game.start();
        Game.waitFor(canvas, "the main menu", () -> canvas.gameState == 1);
        assertEquals(0, canvas.menuCursor);
        assertEquals(6, canvas.menuSize);
    }
}
