import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.EmulatorRunner;

@RunWith(EmulatorRunner.class)
public class BattleTest {
    /** Walks along the field's row 9 until a wandering enemy catches the player, then waits for the battle. */
    private static void meetAWanderingEnemy() {
        Play.newGame();
        Play.enterScene(54, 16, 160, 1);
        // Stops as soon as the state leaves 7, after at most ten steps.
        for (int i = 0; i < 10 && GameScreen.requestedState == 7; i++) {
            Play.walk(-4, 1);
        }
        Play.until(23, 60);
        GameScene.selection = new byte[] {4};
        Play.until(22, 20);
    }

    @Test
    public void aRandomBattleWonByAttacksGivesItsExpAndGoldAndRaisesALevel() {
        meetAWanderingEnemy();
        assertTrue(Battle.canRun);
        assertEquals(1, Battle.monsterCount);    // one 山贼: 180 exp, 30 gold

        Play.fight();
        Play.until(7, 100);
        assertEquals(1, Battle.battleResult);
        assertEquals(30, GameScene.gold);
        Monster hero = GameScene.heroes[0];
        assertEquals(2, hero.level);
        // Reaching level 2 takes 80 exp, so 100 of the 180 remain.
        assertEquals(180 - 80, hero.exp);
        assertEquals(hero.getMaxHp(), hero.hp);
    }

    @Test
    public void guardHalvesTheDamageOfAHit() {
        Play.newGame();
        Monster hero = GameScene.heroes[0];
        hero.hp = 100;
        // 100 - 40 = 60. While guarding, the 40 is halved to 20, so 60 - 20 = 40.
        hero.takeDamage(40, false, false, true);
        assertEquals(60, hero.hp);

        hero.guarding = true;    // set by the guard command for the rest of the round
        hero.takeDamage(40, false, false, true);
        assertEquals(40, hero.hp);
    }

    @Test
    public void aLostOrdinaryBattleEndsInGameOverAfterTheReviveOfferAnswersNotPaid() {
        meetAWanderingEnemy();
        // With no hp left the battle is lost, and the offer shows in state 99.
        GameScene.heroes[0].hp = 0;

        Play.until(99, 20);
        Play.sendOffer();
        Play.until(22, 200);
        // Flag 9 stays 0 because the offer went unpaid.
        assertEquals(0, GameScreen.purchaseFlags[9]);
        assertEquals(11, Battle.state);
        assertEquals("战斗失败！", Battle.messageLines[0]);
        Play.key(-5);
        Play.until(8, 50);
        Play.key(-5);
        Play.until(2, 50);
    }

    @Test
    public void theBossBattleRunsItsEventRefusesToRunAndItsVictoryLeadsToTheEnding() {
        Play.newGame();
        // Set as the field event sets it, which lets the boss battle start.
        SceneScript.sceneFlags[3] = 1;
        GameScene.addTask("t3");
        Play.enterScene(54, 224, 96, 2);
        Play.key(-5);
        Play.pressUntil(-5, 22);
        Play.until(22, 20);
        for (int i = 0; i < 20 && Battle.state != 8; i++) {
            Play.frames(1);
        }
        assertEquals(8, Battle.state);
        assertEquals("血魔：", GameScreen.messageTitle);
        assertTrue(Battle.storyBattle);

        Play.key(-5, -5, -5);    // the text's first page shown whole, its second page, closed
        for (int i = 0; i < 50 && Battle.state != 4; i++) {
            Play.frames(1);
        }
        // -3 and then -5 picks running, which is refused, and the battle stays in state 4.
        Play.key(-3, -5);
        assertEquals("不可逃跑", String.join("", GameScreen.messageChars));
        assertEquals(4, Battle.state);
        Play.key(-5, -4);

        // A strength of 999 keeps the fight well under fight's 4000-iteration limit.
        GameScene.heroes[0].strength = 999;
        Play.fight();
        Play.until(10, 100);
        Play.pressWhile(-5, 10);
        Play.until(15, 10);
        Play.until(18, 100);
        assertEquals(1, GameScene.completedTasks);
        Play.key(-5);
        Play.until(2, 50);
    }

    @Test
    public void anEmptySkillListIgnoresConfirmAndACureAllSkillClearsANegativeBuff() {
        meetAWanderingEnemy();
        for (int i = 0; i < 50 && Battle.state != 4; i++) {
            Play.frames(1);
        }
        Monster hero = GameScene.heroes[0];
        hero.skillIds = null;    // as a prop.dat row with Null skills
        // With no skills, confirm leaves the battle in state 5.
        Play.key(-4, -5, -5);
        assertEquals(5, Battle.state);
        Play.key(-7);

        hero.skillIds = new byte[] {16};    // 清心咒: clears every ailment
        hero.buffs[0][0] = 3;               // 虎啸: attack -20% for 3 rounds
        hero.buffs[0][1] = -20;
        Play.key(-5, -5, -5);
        for (int i = 0; i < 200 && Battle.state != 4; i++) {
            Play.frames(1);
        }
        assertEquals(4, Battle.state);
        assertEquals(0, hero.buffs[0][1]);
        assertEquals(0, hero.buffs[0][0]);
    }
}
