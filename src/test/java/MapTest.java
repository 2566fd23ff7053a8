import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.EmulatorRunner;

@RunWith(EmulatorRunner.class)
public class MapTest {
    @Test
    public void aNewGameRunsTheIntroOnTheMapOfScene53() {
        Play.boot();
        Play.key(-4, -5);
        Play.until(10, 400);

        assertEquals(53, GameScene.sceneNumber);
        assertEquals("青石村", GameScene.viewport.mapName);
        assertTrue(GameScene.mapShown);
        // A tile is 16 pixels: one step down moves y from 160 to 176, and one step left moves x
        // from 96 to 80.
        assertEquals(96, Play.player().x);
        assertEquals(160, Play.player().y);
        Play.pressUntil(-5, 7);
        Play.frames(5);
        assertEquals(1, SceneScript.sceneFlags[0]);
        assertEquals(1, GameScene.getActiveTasks().length);
        assertEquals("t1", GameScene.taskTable[GameScene.getActiveTasks()[0]][0]);
        assertTrue(SceneScript.ready);
    }

    @Test
    public void aStepMovesOneTileAndWallsStopThePlayer() {
        Play.newGame();

        // -1 is up, -2 down, -3 left and -4 right. Each second step here runs into a wall.
        Play.walk(-2, 1);
        assertEquals(176, Play.player().y);
        Play.walk(-2, 1);
        assertEquals(176, Play.player().y);
        Play.walk(-3, 1);
        assertEquals(80, Play.player().x);
        Play.walk(-3, 1);
        assertEquals(80, Play.player().x);
    }

    @Test
    public void talkingToTheElderTakesTheBranchOfEachAnswer() {
        Play.newGame();
        // The elder stops the player after six tiles: 160 - 6 × 16 = 64.
        Play.walk(-1, 7);
        assertEquals(64, Play.player().y);    // the elder stands in the way

        Play.key(-5);
        Play.until(10, 5);
        Play.pressUntil(-5, 53);
        // -2 picks the second answer, which changes no flag, gold or bag.
        Play.key(-2, -5);
        Play.pressUntil(-5, 7);
        assertEquals(0, SceneScript.sceneFlags[1]);
        assertEquals(0, GameScene.gold);
        assertEquals(0, GameScene.ownedItems.size());

        Play.key(-5);
        Play.pressUntil(-5, 53);
        Play.key(-5);
        Play.pressUntil(-5, 7);
        Play.frames(5);
        assertEquals(1, SceneScript.sceneFlags[1]);
        assertEquals(200, GameScene.gold);
        assertEquals(3, GameScene.getItemCount(GameScene.ownedItems, GameScene.items, 0));
        assertEquals(1, GameScene.getItemCount(GameScene.ownedEquips, GameScene.equips, 0));
        assertEquals(1, GameScene.getItemCount(GameScene.ownedTaskItems, GameScene.taskItems, 0));
        assertEquals("t2", GameScene.taskTable[GameScene.getActiveTasks()[0]][0]);
        assertEquals(1, GameScene.completedTasks);
        // Accepting also adds hero 1 to the party.
        assertArrayEquals(new byte[] {0, 1}, GameScene.partyIds);
    }

    @Test
    public void theExitLoadsScene54AtItsPositionAndTheWayBackReturns() {
        Play.newGame();
        // Six steps up and five right reach the exit at 176,64. Scene 54 places the player at
        // 16,64, and one step left returns to 160,64.
        Play.walk(-1, 6);
        Play.walk(-4, 5);
        Play.until(15, 10);
        Play.until(7, 200);

        assertEquals(54, GameScene.sceneNumber);
        assertEquals(16, Play.player().x);
        assertEquals(64, Play.player().y);
        Play.walk(-3, 1);
        Play.until(15, 10);
        Play.until(7, 200);
        assertEquals(53, GameScene.sceneNumber);
        assertEquals(160, Play.player().x);
        assertEquals(64, Play.player().y);
    }

    @Test
    public void theFieldEventRunsItsCgTheWoodcutterTheCameraAndTheStarsInLetterbox() {
        Play.newGame();
        Play.enterScene(54, 16, 64, 1);
        Play.walk(-4, 4);

        Play.until(45, 10);
        Play.key(-6);
        Play.until(10, 200);
        assertEquals(96, GameScene.npcs[1].x);
        assertEquals(80, GameScene.npcs[1].y);
        Play.pressUntil(-5, 7);
        Play.until(50, 200);
        Play.until(10, 400);
        assertFalse(GameScene.cameraLocked);
        assertTrue(GameScene.npcs[2].visible);
        Play.pressUntil(-5, 7);
        Play.frames(20);
        // This is the flag that BattleTest sets directly before the boss battle.
        assertEquals(1, SceneScript.sceneFlags[3]);
        assertTrue(SceneScript.ready);
    }
}
