/*
 * Checks cutscene and map content on idle canvases, calling GameCanvas's private methods through
 * Game.call and reading private fields through Game.get. It covers the script lines readCartonText
 * returns and what handleCommand does for each command. It also checks how readMapFile lays map
 * cells onto the two tile layers, and how saveChapter, loadProgress and chapter select keep and
 * offer progress. The ending test follows /E 99 into the phone entry and back to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Cutscene scripts, map loading, saved progress and chapter select, and the end of the last chapter. */
public class ContentRulesTest {

    @Test
    public void everyChapterScriptEndsInTheStageTheChapterChainPlays() throws Exception {
        GameCanvas c = Game.idle();
        // Chapter n's last line names the stage at index n - 1; chapter 9 ends with 99.
        String[] stages = {"03", "04", "05", "06", "07", "09", "10", "11", "99"};
        for (int chapter = 1; chapter <= 9; chapter++) {
            String[] script = (String[]) Game.call(c, "readCartonText", chapter);
            assertTrue(script[0].startsWith("/"));
            assertEquals("/E " + stages[chapter - 1], script[script.length - 1]);
        }
    }

    @Test
    public void scriptCommandsPlaceWalkAndActActorsAndEndInTheStage() throws Exception {
        GameCanvas c = Game.idle();
        Game.call(c, "handleCommand", Game.graphics(), "/I 03 08 05");
        assertEquals(32, c.mapHeightTiles);
        Game.call(c, "handleCommand", Game.graphics(), "/D 02 07 10 06");
        GameBoard[] actors = (GameBoard[]) Game.get(c, "cartonActors");
        assertEquals(7, actors[2].type);
        // /D puts slot 2, type 7, on map column 10, row 6, giving tile column 10 + 6 + 1 = 17 and
        // tile row 16 - 10 + 6 = 12.
        assertEquals(10 + 6 + 1, actors[2].cols);
        assertEquals(16 - 10 + 6, actors[2].rows);
        Game.call(c, "handleCommand", Game.graphics(), "/M 02 12 06 3");
        // /M's target uses the same column formula: 12 + 6 + 1 = 19.
        assertEquals(19, actors[2].targetCol);
        assertEquals(4, Game.get(c, "animationType"));
        Game.call(c, "handleCommand", Game.graphics(), "/A 02 1 2");
        // /A copies its two numbers into actionState and timer.
        assertEquals(1, actors[2].actionState);
        assertEquals(2, actors[2].timer);
        Game.call(c, "handleCommand", Game.graphics(), "/T 01 \u55ef");
        // The first number of /T becomes headIndex.
        assertEquals(1, Game.get(c, "headIndex"));
        Game.call(c, "handleCommand", Game.graphics(), "/H 02");
        // /H empties the actor slot it names.
        assertNull(actors[2]);

        // facing right, each type plays its walk from its own frame table and starts over
        int[] types = {0, 1, 2, 5, 3};
        for (int k = 0; k < types.length; k++) {
            // Places types 0, 1, 2, 5 and 3 in slots 3 to 7, all on map cell (10, 6).
            Game.call(c, "handleCommand", Game.graphics(), "/D 0" + (k + 3) + " 0" + types[k] + " 10 06");
        }
        for (int k = 0; k < types.length; k++) {
            actors[k + 3].heading = 4;
            actors[k + 3].actionState = 1;
            actors[k + 3].counter = 0;
        }
        for (int frame = 1; frame <= 2; frame++) {
            Game.call(c, "paintActors", Game.graphics());
            for (int k = 0; k < types.length; k++) {
                // Each paint advances every walking actor's counter: 1 after the first frame, back
                // to 0 after the second.
                assertEquals("type " + types[k], frame % 2, actors[k + 3].counter);
            }
        }
        Game.call(c, "handleCommand", Game.graphics(), "/E 04");
        assertEquals(4, c.stage);
        // /E 04 sets stage 4 and gameState 2, the state Game.stage paints through to load a stage.
        assertEquals(2, c.gameState);
    }

    @Test
    public void theLastChapterRaisesTheDifficultyOpensThePhoneEntryThenTheMainMenuSaysSo() throws Exception {
        GameCanvas c = Game.idle();
        Game.call(c, "handleCommand", Game.graphics(), "/E 99");
        assertEquals(2, c.difficulty);
        assertEquals(7, c.gameState);
        assertTrue(c.fromEnding);
        // Command 7 on the phone entry the ending opened leads to the main menu, gameState 1, with
        // its message raised.
        c.command = 7;
        c.paint(Game.graphics());
        assertEquals(1, c.gameState);
        assertTrue(c.menuMessageShown);
        assertTrue(c.pendingText.startsWith("\u7EE7\u7EED\u65B0\u6E38\u620F"));
        // At difficulty 2, getMaxHitPoints(11) gives 200.
        assertEquals(200, Game.call(c, "getMaxHitPoints", 11));
    }

    @Test
    public void aStageMapHoldsTheDiamondWaterObjectsAndTheActorsOnBothLayers() throws Exception {
        GameCanvas c = Game.stage(3);
        assertEquals(32, c.mapWidthTiles);
        assertEquals(-2, c.mapLayers[0][0][0]);
        // map cell (column 0, row 0) is water: tile (1, 16)
        assertEquals(6, c.mapLayers[1][16][1]);
        // a tree stands on map cell (column 1, row 1): tile (3, 16) and the four tiles around it
        assertEquals(1, c.mapLayers[0][16][3]);
        assertEquals(2, c.mapLayers[1][15][3]);
        assertEquals(2, c.mapLayers[1][16][4]);
        GameBoard hero = c.actors[0];
        // The hero's cell carries mark 41 on layer 0 and 4 on layer 1.
        assertEquals(41, c.mapLayers[0][hero.rows][hero.cols]);
        assertEquals(4, c.mapLayers[1][hero.rows][hero.cols]);
        for (int k = 0; k < c.enemies.length; k++) {
            GameBoard e = c.enemies[k];
            // Enemy k is marked 45 + k on layer 0 and 3 on layer 1, and its patrol path begins at
            // its own column.
            assertEquals(45 + k, c.mapLayers[0][e.rows][e.cols]);
            assertEquals(3, c.mapLayers[1][e.rows][e.cols]);
            assertEquals(e.cols, e.patrolPath[0][0]);
            assertTrue(e.hitPoints > 1);
        }

        // a map 16 cells wide and 15 high is read row by row (src/test/resources/map12.dat)
        Game.call(c, "readMapFile", 12);
        // readMapFile also switches c.stage to the map it read.
        assertEquals(12, c.stage);
        assertEquals(4, c.mapData[14][2]);
        // In this 15-high map the row offset is 15, so map column 2, row 14 lands on tile row 15 -
        // 2 + 14 = 27 and tile column 2 + 14 + 1 = 17.
        assertEquals(6, c.mapLayers[1][15 - 2 + 14][2 + 14 + 1]);
    }

    @Test
    public void progressOnlyGrowsAndChapterSelectOffersEveryChapterReached() throws Exception {
        GameCanvas c = Game.idle();
        Game.call(c, "saveChapter", 3);
        Game.call(c, "saveChapter", 2);
        c.savedChapter = 1;
        Game.call(c, "loadProgress");
        // Saving 3 and then 2 still loads 3, so the stored chapter only rises; savedChapter is set
        // to 1 first so that loadProgress has to restore it.
        assertEquals(3, c.savedChapter);

        c.gameState = 1;
        c.menuCursor = 1;
        Game.call(c, "handleAction", Game.graphics());
        // Main menu item 1 opens chapter select, gameState 8, with one entry per chapter reached,
        // here 3.
        assertEquals(8, c.gameState);
        assertEquals(3, c.menuSize);
        c.command = 0;
        c.paint(Game.graphics());
        // Up from the first entry wraps to the last, index 2.
        assertEquals(2, c.menuCursor);
        c.command = 4;
        c.paint(Game.graphics());
        assertEquals(10, c.gameState);
        // Confirming entry 2 starts chapter 3, gameState 10, and loads effectImages.
        assertEquals(3, Game.get(c, "cartonChapter"));
        assertNotNull(Game.get(c, "effectImages"));
    }
}
