/*
 * Plays the running game's main menu: up wraps the cursor to the last item and key 5 picks it. The
 * test then waits until the emulator's current MIDlet is no longer WuKong and expects gameRunning
 * false.
 */
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void theLastMainMenuItemEndsTheMidlet() throws Exception {
        GameCanvas canvas = Game.mainMenu();
        Game.pressAction(canvas, Canvas.UP);
        Game.press(canvas, Canvas.KEY_NUM5);
        Game.waitFor(canvas, "the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof WuKong));
        assertFalse(canvas.gameRunning);
    }
}
