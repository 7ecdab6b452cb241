/*
 * Drives the airship stages on idle canvases built by Game.stage, stepping updateAirship directly
 * and steering with PlayRulesTest.command. The helper fly advances frames until something worth
 * checking happens. Each test alternates flying, clearing a hint and steering rows between the
 * ship's turns. The final flight is expected to switch gameState to 10 with the next
 * cartonChapter.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** The airship stages: it flies on by itself, up and down steer it, rings turn it, the last ring ends the stage. */
public class AirshipRulesTest {

    /** Flies until the ship turns, a message shows or the stage ends. */
    static void fly(GameCanvas c, int frames) throws Exception {
        // The heading is recorded so the loop stops on the first frame that turns the ship; the
        // frame cap ends the loop if the ship never turns.
        int heading = c.actors[0].heading;
        for (int i = 0; i < frames && c.gameState == 3 && c.endState == 0 && c.pendingText == null
                && c.actors[0].heading == heading; i++) {
            Game.call(c, "updateAirship");
        }
    }

    @Test
    public void stageFiveTurnsAtTheFarRingAndTheNearRingOpensChapterFour() throws Exception {
        GameCanvas c = Game.stage(5);
        GameBoard ship = c.actors[0];
        int x = ship.pixelX;
        Game.call(c, "updateAirship");
        // One updateAirship call moves the ship 8 pixels along x with no input.
        assertEquals(x + 8, ship.pixelX);
        fly(c, 60);
        // the hint before the first ring
        assertNotNull(c.pendingText);
        c.pendingText = null;
        fly(c, 60);
        assertEquals(3, ship.heading);
        for (int i = 0; i < 6; i++) {
            PlayRulesTest.command(c, 0);
        }
        // Six up commands after the turn leave the ship on row 13, with the hero mark 41 moved to
        // its new cell on layer 0.
        assertEquals(13, ship.rows);
        assertEquals(41, c.mapLayers[0][ship.rows][ship.cols]);
        fly(c, 60);
        assertEquals(10, c.gameState);
        assertEquals(4, Game.get(c, "cartonChapter"));
    }

    @Test
    public void flyingOffTheWayEndsTheGame() throws Exception {
        GameCanvas c = Game.stage(5);
        // At most twenty down commands steer the ship off its course, stopping once endState
        // becomes 2.
        for (int i = 0; i < 20 && c.endState == 0; i++) {
            PlayRulesTest.command(c, 1);
        }
        assertEquals(2, c.endState);
    }

    @Test
    public void stageSixTakesFourTurnsBeforeItsLastRingOpensChapterFive() throws Exception {
        GameCanvas c = Game.stage(6);
        GameBoard ship = c.actors[0];
        int[] rows = {15, 17, 19, 21};
        for (int turn = 0; turn < 4; turn++) {
            int heading = ship.heading;
            fly(c, 80);
            if (c.pendingText != null) {
                c.pendingText = null;
                fly(c, 80);
            }
            // Each turn sets the heading to 7 minus its old value, so 3 and 4 swap.
            assertEquals(7 - heading, ship.heading);
            // At most 12 down commands, stopping as soon as the ship reaches this turn's row: 15,
            // 17, 19, then 21.
            for (int i = 0; i < 12 && ship.rows < rows[turn]; i++) {
                PlayRulesTest.command(c, 1);
            }
            assertEquals(rows[turn], ship.rows);
        }
        fly(c, 80);
        assertEquals(10, c.gameState);
        assertEquals(5, Game.get(c, "cartonChapter"));
    }
}
