/*
 * Checks play rules on idle stages. command drives handleAction one command at a time, while
 * besideHero and walkTo move an enemy or the hero by rewriting its marks on both map layers. The
 * tests assert movement and blocking, soul pickups, combo and rage damage, and kill drops from a
 * seeded Random. They also check which kills or event tiles switch to gameState 10 with the next
 * cartonChapter.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** Movement, blocking and pickups; attacks, the combo, kills, drops and the stage goals that kills open. */
public class PlayRulesTest {

    static void command(GameCanvas c, int command) throws Exception {
        c.command = command;
        // Game.call matches by argument count, so this reaches the no-argument handleAction;
        // heldCommand is then reset to 9, the value Game.press treats as no command.
        Game.call(c, "handleAction");
        c.heldCommand = 9;
    }

    /** Moves enemy k onto the tile right of the hero, marked as updateMonsters marks it. */
    static GameBoard besideHero(GameCanvas c, int k) {
        GameBoard hero = c.actors[0];
        GameBoard e = c.enemies[k];
        // Lifts enemy k's marks from its old cell: -1 on layer 0, and the 3 it adds to layer 1 is
        // taken off.
        c.mapLayers[0][e.rows][e.cols] = -1;
        c.mapLayers[1][e.rows][e.cols] -= 3;
        e.cols = hero.cols + 1;
        e.rows = hero.rows;
        // Pixel position follows the tile: 15 pixels per column and 8 per row.
        e.pixelX = e.cols * 15;
        e.pixelY = e.rows * 8;
        c.mapLayers[0][e.rows][e.cols] = (byte) (45 + k);
        c.mapLayers[1][e.rows][e.cols] += 3;
        // Heading 4 turns the hero right, toward the enemy.
        hero.heading = 4;
        return e;
    }

    @Test
    public void theHeroWalksFreeTilesCarriesItsMarksAndIsStoppedByWaterAndObjects() throws Exception {
        GameCanvas c = Game.stage(3);
        GameBoard hero = c.actors[0];
        int col = hero.cols, row = hero.rows;
        for (int i = 0; i < 3; i++) {
            command(c, 3);
        }
        // Three right commands carry the hero one column and turn it to heading 4.
        assertEquals(col + 1, hero.cols);
        assertEquals(4, hero.heading);
        // Mark 41 moves with the hero on layer 0, leaving -1 behind, and layer 1's 4 moves too,
        // leaving 0.
        assertEquals(41, c.mapLayers[0][row][col + 1]);
        assertEquals(-1, c.mapLayers[0][row][col]);
        assertEquals(4, c.mapLayers[1][row][col + 1]);
        assertEquals(0, c.mapLayers[1][row][col]);

        int x = hero.pixelX;
        // A layer-1 value of 6 ahead, and then 2, each stops the next step, so pixelX does not
        // change.
        c.mapLayers[1][hero.rows][hero.cols + 1] = 6;
        command(c, 3);
        c.mapLayers[1][hero.rows][hero.cols + 1] = 2;
        command(c, 3);
        assertEquals(x, hero.pixelX);

        // facing right, the hero and an enemy play their two walking frames and start over
        GameBoard e = c.enemies[0];
        e.heading = 4;
        e.actionState = 1;
        e.counter = 0;
        hero.actionState = 1;
        hero.counter = 0;
        for (int frame = 1; frame <= 2; frame++) {
            Game.call(c, "paintPlayer", Game.graphics());
            Game.call(c, "paintEnemy", Game.graphics(), e);
            // One paint gives counter 1, the next gives 0.
            assertEquals(frame % 2, hero.counter);
            assertEquals(frame % 2, e.counter);
        }
    }

    @Test
    public void soulsRefillHealthManaOrBothUpToThirty() throws Exception {
        GameCanvas c = Game.stage(3);
        GameBoard hero = c.actors[0];
        hero.hitPoints = 5;
        hero.manaPoints = 5;
        int col = hero.cols, row = hero.rows;
        c.mapLayers[0][row][col + 1] = 37;
        command(c, 3);
        // Soul 37 adds 10 hit points, 5 to 15, leaves mana alone and clears its tile to 0.
        assertEquals(15, hero.hitPoints);
        assertEquals(5, hero.manaPoints);
        assertEquals(0, c.mapLayers[0][row][col + 1]);
        c.mapLayers[0][hero.rows + 1][hero.cols] = 38;
        command(c, 1);
        // Soul 38, one row down, raises mana from 5 to 15.
        assertEquals(15, hero.manaPoints);
        c.mapLayers[0][hero.rows][hero.cols - 1] = 39;
        command(c, 2);
        // Soul 39, one column left, brings both from 15 to 30.
        assertEquals(30, hero.hitPoints);
        assertEquals(30, hero.manaPoints);
    }

    @Test
    public void theComboHitsForTwoItsFourthHitDoublesAndRageDoublesAgain() throws Exception {
        GameCanvas c = Game.stage(4);
        GameBoard e = besideHero(c, 0);
        Game.call(c, "updatePlayer");
        command(c, 4);
        // The first hit takes 2 of the enemy's 200.
        assertEquals(198, e.hitPoints);
        for (int hit = 2; hit <= 4; hit++) {
            // the attack frame held long enough opens the next hit
            Game.set(c, "comboTimer", 1);
            command(c, 4);
        }
        // Hits two and three take 2 each and the fourth takes 4, so 198 - 2 - 2 - 4 = 190. The
        // combo then leaves comboTimer at -10 and the enemy recoiling.
        assertEquals(198 - 2 - 2 - 4, e.hitPoints);
        assertEquals(-10, Game.get(c, "comboTimer"));
        assertTrue(e.recoiling);

        c.actors[0].actionState = 0;
        Game.set(c, "rageTimer", 1);
        command(c, 4);
        // With the hero idle again and rage on, the opening hit does 4 instead of 2: 190 - 4 =
        // 186.
        assertEquals(190 - 4, e.hitPoints);
    }

    @Test
    public void aKillClearsTheTileCountsAndDropsTheSoulTheRollPicks() throws Exception {
        GameCanvas c = Game.stage(9);
        GameBoard e = besideHero(c, 0);
        int col = e.cols, row = e.rows;
        // The canvas gets a Random seeded with 7, and a second Random with the same seed predicts
        // its roll. This holds only if the drop takes the first nextInt from c.random after the
        // swap.
        c.random = new Random(7);
        int roll = Math.abs(new Random(7).nextInt()) % 10;
        // Roll 0 or 1 drops soul 39, 2 to 5 drops 38, 6 to 8 drops 37, and 9 drops nothing.
        int tile = roll <= 1 ? 39 : roll <= 5 ? 38 : roll <= 8 ? 37 : 0;
        Game.call(c, "updatePlayer");
        // Two hit points, so the first hit of 2 kills.
        e.hitPoints = 2;
        command(c, 4);
        assertEquals(1, c.killCount);
        assertTrue(e.defeated);
        assertEquals(tile, c.mapLayers[0][row][col]);
        // The kill clears the enemy's 3 from layer 1, leaving 0.
        assertEquals(0, c.mapLayers[1][row][col]);
    }

    @Test
    public void killsOpenTheNextChapterWhereTheStageAsksForThem() throws Exception {
        GameCanvas four = Game.stage(4);
        // killEnemy takes the enemy's layer-0 mark; in stage 4, killing 45 alone opens chapter 3.
        Game.call(four, "killEnemy", 45);
        assertEquals(10, four.gameState);
        assertEquals(3, Game.get(four, "cartonChapter"));

        GameCanvas seven = Game.stage(7);
        Game.call(seven, "killEnemy", 46);
        // Stage 7 needs both 46 and 47: after the first the stage goes on, and after the second
        // chapter 6 opens.
        assertEquals(3, seven.gameState);
        Game.call(seven, "killEnemy", 47);
        assertEquals(10, seven.gameState);
        assertEquals(6, Game.get(seven, "cartonChapter"));

        GameCanvas ten = Game.stage(10);
        Game.call(ten, "killEnemy", 46);
        assertEquals(3, ten.gameState);
        // Stage 10 needs 46 and 45 before chapter 8 opens.
        Game.call(ten, "killEnemy", 45);
        assertEquals(10, ten.gameState);
        assertEquals(8, Game.get(ten, "cartonChapter"));
    }

    @Test
    public void eventTilesOpenTheNextChapterStageElevenOnlyAfterNineKills() throws Exception {
        GameCanvas three = Game.stage(3);
        // the event tile of stages 3 and 11 is column 25, row 16
        walkTo(three, 24, 16);
        assertEquals(10, three.gameState);
        assertEquals(2, Game.get(three, "cartonChapter"));

        GameCanvas eleven = Game.stage(11);
        walkTo(eleven, 24, 16);
        // Without nine kills, stage 11's event tile only shows a message and gameState stays 3.
        assertEquals(3, eleven.gameState);
        assertTrue(eleven.pendingText.startsWith("\u5c3d\u53ef\u80fd"));
        eleven.pendingText = null;
        eleven.killCount = 9;
        // With killCount 9, three left commands step off one column and three right commands step
        // back onto the event tile.
        command(eleven, 2);
        command(eleven, 2);
        command(eleven, 2);
        command(eleven, 3);
        command(eleven, 3);
        command(eleven, 3);
        assertEquals(10, eleven.gameState);
        assertEquals(9, Game.get(eleven, "cartonChapter"));
    }

    /** Puts the hero one tile short of (col, row) and steps right onto it. */
    static void walkTo(GameCanvas c, int col, int row) throws Exception {
        GameBoard hero = c.actors[0];
        // Lifts the hero's marks from its old cell, 41 on layer 0 and 4 on layer 1; they are
        // written again at the new cell below.
        c.mapLayers[0][hero.rows][hero.cols] = -1;
        c.mapLayers[1][hero.rows][hero.cols] -= 4;
        hero.cols = col - 1;
        hero.rows = row;
        // pixelX sits 14 pixels into column col - 1, the last pixel of its 15, so the single right
        // command below reaches the next column.
        hero.pixelX = hero.cols * 15 + 14;
        hero.pixelY = row * 8;
        c.mapLayers[0][row][hero.cols] = 41;
        c.mapLayers[1][row][hero.cols] += 4;
        command(c, 3);
    }
}
