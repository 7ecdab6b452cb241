/*
 * Plays the about page's phone entry on the running game with real key presses. Setup closes any
 * credits or phone screen an earlier test left open, walks the main menu to item 4 and opens the
 * entry with the left soft key. The sending tests point the platform's http.proxyHost and
 * http.proxyPort properties at a local port. That port has nothing listening, a LotteryServer
 * writing to a temporary file, or a socket that never answers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

import server.LotteryServer;

/** The about page's phone entry, sending its number to the lottery stand-in through the HTTP proxy setting. */
public class LotteryTest {

    private GameCanvas canvas;

    @Before
    public void phoneEntry() throws Exception {
        canvas = Game.start();
        // Tests share one running MIDlet, so a credits screen (6) or phone entry (7) left open is
        // closed with the right soft key before Game.mainMenu waits for the menu.
        while (canvas.gameState == 7 || canvas.gameState == 6) {
            Game.press(canvas, Game.RIGHT_SOFT);
        }
        canvas = Game.mainMenu();
        while (canvas.menuCursor != 4) {
            Game.pressAction(canvas, Canvas.DOWN);
        }
        Game.press(canvas, Canvas.KEY_NUM5);
        Game.press(canvas, Game.LEFT_SOFT);
        assertEquals(7, canvas.gameState);
    }

    private void enter(int digit) throws Exception {
        // The cursor index is the digit it enters; right moves it, key 5 enters it.
        while (canvas.menuCursor != digit) {
            Game.pressAction(canvas, Canvas.RIGHT);
        }
        Game.press(canvas, Canvas.KEY_NUM5);
    }

    @Test
    public void digitsAreEnteredDeletedAndTheRightSoftKeyCancels() throws Exception {
        enter(7);
        enter(0);
        Game.pressAction(canvas, Canvas.DOWN);
        assertEquals(5, canvas.menuCursor);
        Game.press(canvas, Canvas.KEY_NUM5);
        // The entry starts with 1 and 3. Next come 7, 0 and the 5 that down reached from 0, and
        // the remaining six of its 11 slots stay -1.
        assertArrayEquals(new int[] {1, 3, 7, 0, 5, -1, -1, -1, -1, -1, -1}, canvas.phoneDigits);
        Game.press(canvas, Game.LEFT_SOFT);
        // One left soft press removes the last digit, leaving digitCount 2 and slot 4 back at -1.
        assertEquals(2, canvas.digitCount);
        assertEquals(-1, canvas.phoneDigits[4]);
        Game.press(canvas, Game.RIGHT_SOFT);
        assertEquals(6, canvas.gameState);
    }

    @Test
    public void theNumberReachesTheStandInAndAStoppedServerLetsTheConfirmRetry() throws Exception {
        File entries = File.createTempFile("entries", ".txt");
        int port;
        // Binding port 0 yields a free port; closing it at once means the first send finds nothing
        // listening there.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        for (int i = 0; i < 9; i++) {
            enter(i);
        }
        Game.press(canvas, Canvas.KEY_NUM5);
        // netRequested drops back to false when the send fails, and the entries file stays empty.
        Game.waitFor(canvas, "the failed send", () -> !canvas.netRequested);
        assertEquals("", new String(Files.readAllBytes(entries.toPath())));

        LotteryServer server = new LotteryServer(port, entries.getPath());
        server.start();
        try {
            Game.press(canvas, Canvas.KEY_NUM5);
            Game.waitFor(canvas, "the entry", () -> entries.length() > 0);
            assertTrue(canvas.netRequested);
            // With the server up, a second press of 5 resends the 11 digits 1, 3 and 0 to 8, which
            // arrive as one tab-separated line.
            assertEquals("13012345678\tN7260\tDaSheng\n", new String(Files.readAllBytes(entries.toPath())));
        } finally {
            server.stop();
        }
    }

    @Test
    public void theScreenGoesOnWhileTheServerIsSlowToAnswer() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            for (int i = 0; i < 9; i++) {
                enter(i);
            }
            Game.press(canvas, Canvas.KEY_NUM5);
            Game.pressAction(canvas, Canvas.RIGHT);
            // The socket never answers, yet the cursor still moves from 8 to 9 while netRequested
            // stays true.
            assertEquals(9, canvas.menuCursor);
            assertTrue(canvas.netRequested);
        }
    }
}
