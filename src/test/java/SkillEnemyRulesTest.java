/*
 * Drives a staged GameCanvas through its private update, kill and tutorial methods by reflection
 * with the Game helpers, and checks skill mana costs and timers, skill damage on near and far
 * enemies, enemy patrol, chase and strike, and how the tutorial counts kills. Each test builds a
 * fresh stage with Game.stage, issues commands through PlayRulesTest.command, then reads fields
 * directly or through Game.get.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mana and the four skills, the enemies' patrol, chase and strike, and the tutorial's kill rules. */
public class SkillEnemyRulesTest {

    @Test
    public void rageCostsFiveAndDrainsManaUntilItSleepsThenManaReturns() throws Exception {
        // Right after command 6 mana still reads 25; fourteen player updates then take exactly one
        // point, 25 to 24.
        GameCanvas c = Game.stage(9);
        GameBoard hero = c.actors[0];
        PlayRulesTest.command(c, 6);
        assertEquals(25, hero.manaPoints);
        for (int i = 0; i < 14; i++) {
            Game.call(c, "updatePlayer");
        }
        assertEquals(24, hero.manaPoints);
        // Issuing command 6 a second time leaves rageTimer at -1, and the sixteen player updates
        // after it bring mana back up to 25.
        PlayRulesTest.command(c, 6);
        assertEquals(-1, Game.get(c, "rageTimer"));
        for (int i = 0; i < 16; i++) {
            Game.call(c, "updatePlayer");
        }
        assertEquals(25, hero.manaPoints);

        // With only 5 mana and rageTimer cleared to 0, command 6 must change neither: mana stays 5
        // and the timer stays 0.
        hero.manaPoints = 5;
        Game.set(c, "rageTimer", 0);
        PlayRulesTest.command(c, 6);
        assertEquals(5, hero.manaPoints);
        assertEquals(0, Game.get(c, "rageTimer"));
    }

    @Test
    public void skillsCostTheirManaAndDoNothingWithoutIt() throws Exception {
        GameCanvas c = Game.stage(9);
        GameBoard hero = c.actors[0];
        // Stage 9 starts the hero at 25 mana, so command 13 costs 20, leaving 5, and sets talking;
        // command 12 at 5 mana then changes nothing.
        PlayRulesTest.command(c, 13);
        assertEquals(5, hero.manaPoints);
        assertTrue((Boolean) Game.get(c, "talking"));
        PlayRulesTest.command(c, 12);
        assertEquals(5, hero.manaPoints);
        // At 24 mana command 12 costs 12 and sets skillTimer to 20; command 11 then spends the
        // remaining 12 and sets skillTimer to 30.
        hero.manaPoints = 24;
        PlayRulesTest.command(c, 12);
        assertEquals(12, hero.manaPoints);
        assertEquals(20, Game.get(c, "skillTimer"));
        PlayRulesTest.command(c, 11);
        assertEquals(0, hero.manaPoints);
        assertEquals(30, Game.get(c, "skillTimer"));
    }

    @Test
    public void eachSkillDamagesTheEnemiesItReaches() throws Exception {
        GameCanvas c = Game.stage(11);
        GameBoard near = PlayRulesTest.besideHero(c, 0);
        GameBoard far = c.enemies[9];
        // 大喇叭: 20 to every enemy within 60 px, once
        PlayRulesTest.command(c, 11);
        // Forcing skillTimer to 33 and running one monster update is enough for the hit to be
        // applied: near ends at 0 while far, enemies[9], keeps its 20 hit points.
        Game.set(c, "skillTimer", 33);
        Game.call(c, "updateMonsters");
        assertEquals(0, near.hitPoints);
        assertEquals(20, far.hitPoints);

        // 说死你: 200 to an enemy that stays within 45 px for 85 ticks
        c = Game.stage(10);
        GameBoard tiger = PlayRulesTest.besideHero(c, 0);
        // Thirty mana pays for command 13, and 1000 hit points keep the hero alive through 85
        // monster updates beside the tiger; 200 damage leaves it at 300, so it starts at 500.
        c.actors[0].manaPoints = 30;
        PlayRulesTest.command(c, 13);
        c.actors[0].hitPoints = 1000;
        for (int i = 0; i < 85; i++) {
            Game.call(c, "updateMonsters");
        }
        assertEquals(300, tiger.hitPoints);

        // 苍蝇拍: three swings of 15 at the faced enemy
        c = Game.stage(10);
        tiger = PlayRulesTest.besideHero(c, 0);
        c.actors[0].hitPoints = 1000;
        PlayRulesTest.command(c, 12);
        // Each of the eight ticks both updates the player and paints to a Game.graphics context;
        // three 15-point swings take the tiger from 500 to 455.
        for (int i = 0; i < 8; i++) {
            Game.call(c, "updatePlayer");
            c.paint(Game.graphics());
        }
        assertEquals(500 - 45, tiger.hitPoints);
    }

    @Test
    public void enemiesPatrolTheirPathChaseTheHeroInSightAndStrikeWhenAligned() throws Exception {
        GameCanvas c = Game.stage(3);
        GameBoard e = c.enemies[0];
        int col = e.cols, row = e.rows;
        int[] next = e.patrolPath[1];
        // Runs monster updates until the enemy leaves its row or 40 pass; it must then be one row
        // nearer patrolPath[1] in the same column, with layer 0 holding 45 at the new cell and -1
        // at the old, and layer 1 holding 3.
        for (int i = 0; i < 40 && e.rows == row; i++) {
            Game.call(c, "updateMonsters");
        }
        assertEquals(col, e.cols);
        assertEquals(row + Integer.signum(next[1] - row), e.rows);
        assertEquals(45, c.mapLayers[0][e.rows][e.cols]);
        assertEquals(-1, c.mapLayers[0][row][col]);
        assertEquals(3, c.mapLayers[1][e.rows][e.cols]);

        GameBoard hero = c.actors[0];
        GameBoard chaser = c.enemies[1];
        // The camera is set relative to the chaser and the hero put 45 px to its left on the same
        // row; one monster update must set pursuing and aim targetCol at the hero's column.
        c.cameraX = chaser.pixelX - 60;
        c.cameraY = chaser.pixelY - 80;
        hero.pixelX = chaser.pixelX - 45;
        hero.pixelY = chaser.pixelY;
        Game.call(c, "updateMonsters");
        assertTrue(chaser.pursuing);
        assertEquals(hero.cols, chaser.targetCol);

        GameCanvas s = Game.stage(9);
        // With the striker aimed at the hero's cell, eight monster updates bring the hero's 2 hit
        // points to 0 and endState to 2.
        GameBoard striker = PlayRulesTest.besideHero(s, 0);
        striker.targetCol = s.actors[0].cols;
        striker.targetRow = s.actors[0].rows;
        s.actors[0].hitPoints = 2;
        for (int i = 0; i < 8; i++) {
            Game.call(s, "updateMonsters");
        }
        assertEquals(0, s.actors[0].hitPoints);
        assertEquals(2, s.endState);
    }

    @Test
    public void theTutorialCountsTheSecondKillOnlyWithRageAndTheThirdOnlyWithout() throws Exception {
        GameCanvas c = Game.stage(3);
        c.tutorialOn = true;
        // With the tutorial on, killEnemy with 45 moves tutorialStep to 2 and writes 37 into layer
        // 0 at enemies[0]'s cell.
        Game.call(c, "killEnemy", 45);
        assertEquals(2, c.tutorialStep);
        assertEquals(37, c.mapLayers[0][c.enemies[0].rows][c.enemies[0].cols]);

        c.pendingText = null;
        // Kill 46 counts as the first and sets pendingText; kill 47 counts only because rageTimer
        // is 3, reaching step 6.
        Game.call(c, "killEnemy", 46);
        assertEquals(1, c.killCount);
        assertNotNull(c.pendingText);
        Game.set(c, "rageTimer", 3);
        Game.call(c, "killEnemy", 47);
        assertEquals(2, c.killCount);
        assertEquals(6, c.tutorialStep);

        // While rageTimer is still 3, kill 48 is not counted; once it is 0, kill 49 brings the
        // count to 3 and the step to 12.
        Game.call(c, "killEnemy", 48);
        assertEquals(2, c.killCount);
        Game.set(c, "rageTimer", 0);
        Game.call(c, "killEnemy", 49);
        assertEquals(3, c.killCount);
        assertEquals(12, c.tutorialStep);

        // Step 15 with four kills and actionCounts[11] at 1 lets updateTutorial finish: it sets
        // the closing text and turns tutorialOn off.
        c.tutorialStep = 15;
        c.killCount = 4;
        c.actionCounts[11] = 1;
        c.pendingText = null;
        Game.call(c, "updateTutorial");
        assertEquals("恭喜你顺利完成了游戏教程，再见！", c.pendingText);
        assertFalse(c.tutorialOn);
    }
}
