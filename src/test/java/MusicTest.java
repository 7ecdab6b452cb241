/*
 * Plays a new game on the running MIDlet and follows currentTrack. The cutscene's track 0 starts
 * once its scrolling text is skipped, and key 1 stops it while pendingTrack keeps 0 for when sound
 * returns. The tutorial offer plays no track, and declining it starts track 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MusicTest {

    @Test
    public void theCutscenePlaysItsTrackAndKeyOneTogglesIt() throws Exception {
        GameCanvas canvas = Game.mainMenu();
        Game.press(canvas, Canvas.KEY_NUM5);
        Game.waitFor(canvas, "the cutscene's scrolling text", () -> canvas.gameState == 9 && canvas.scrollPos > 0);
        Game.press(canvas, Game.RIGHT_SOFT);
        Game.waitFor(canvas, "chapter 1's track", () -> canvas.currentTrack == 0);
        Game.press(canvas, Canvas.KEY_NUM1);
        assertFalse(canvas.soundEnabled);
        // Muting sets currentTrack to -1 but keeps pendingTrack, so the second press restarts
        // track 0.
        assertEquals(-1, canvas.currentTrack);
        assertEquals(0, canvas.pendingTrack);
        Game.press(canvas, Canvas.KEY_NUM1);
        assertTrue(canvas.soundEnabled);
        assertEquals(0, canvas.currentTrack);
        while (canvas.gameState == 9) {
            Game.press(canvas, Game.RIGHT_SOFT);
        }
        Game.waitFor(canvas, "the tutorial offer", () -> canvas.gameState == 3 && canvas.menuId == 50);
        assertEquals(-1, canvas.currentTrack);
        Game.press(canvas, Game.RIGHT_SOFT);
        Game.waitFor(canvas, "the fight track", () -> canvas.currentTrack == 2);
    }
}
