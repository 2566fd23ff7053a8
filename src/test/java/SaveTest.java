import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.EmulatorRunner;

@RunWith(EmulatorRunner.class)
public class SaveTest {
    /** Game menu, System, then one of its entries (0 Save, 1 Load, 2 Settings, 3 Back to title). */
    private static void system(int entry, int state) {
        // System is menu entry 5, state 39.
        Play.menu(5, 39);
        Play.press(-2, entry);
        Play.key(-5);
        Play.until(state, 5);
    }

    /** A game in progress: a step taken, gold, a bag, a second hero, a quest and a script flag. */
    private static void playABit() {
        Play.newGame();
        // One step right moves x from 96 to 112, the x that assertRestored expects.
        Play.walk(-4, 1);
        GameScene.gold = 321;
        GameScene.partyIds = new byte[] {0, 1};
        GameScene.addItemCount(GameScene.ownedItems, GameScene.items, 4, 2, false);
        GameScene.addItemCount(GameScene.ownedEquips, GameScene.equips, 15, 1, false);
        GameScene.addTask("t2");
        SceneScript.sceneFlags[9] = 7;
        GameScene.heroes[1].levelUp(3);
    }

    private static void assertRestored() {
        assertEquals(53, GameScene.sceneNumber);
        assertEquals(112, Play.player().x);
        assertEquals(160, Play.player().y);
        assertEquals(321, GameScene.gold);
        assertArrayEquals(new byte[] {0, 1}, GameScene.partyIds);
        assertEquals(2, GameScene.getItemCount(GameScene.ownedItems, GameScene.items, 4));
        assertEquals(1, GameScene.getItemCount(GameScene.ownedEquips, GameScene.equips, 15));
        assertEquals(2, GameScene.getActiveTasks().length);
        assertEquals(7, SceneScript.sceneFlags[9]);
        assertEquals(3, GameScene.heroes[1].level);
    }

    @Test
    public void saveThenLoadRestoresTheSceneThePositionThePartyTheBagTheQuestsAndTheFlags() {
        playABit();
        system(0, 46);
        Play.key(-5);
        assertEquals("保存成功", String.join("", GameScreen.messageChars));
        // The saved party is padded to three entries with -1.
        assertArrayEquals(new byte[] {0, 1, -1}, GameScreen.slotParty[0]);
        Play.key(-5, -7, -7, -7);
        Play.until(7, 5);

        // The scene, gold, bag and flag 9 are changed so that restored values can only come from
        // the save.
        Play.enterScene(54, 16, 64, 1);
        GameScene.gold = 0;
        GameScene.ownedItems.removeAllElements();
        SceneScript.sceneFlags[9] = 0;
        system(1, 47);
        Play.key(-5);
        Play.until(1, 5);
        Play.until(7, 300);
        assertRestored();
    }

    @Test
    public void slot2WithoutPurchase10AndSavingOnAMapWithEnemiesLeadToTheOfferAndDoNotSave() {
        Play.newGame();
        system(0, 46);
        // -2 picks slot 2, index 1. Without purchase 10 it leads to the offer, and the slot stays
        // unreadable.
        Play.key(-2, -5);
        Play.until(99, 5);
        Play.sendOffer();
        Play.until(46, 100);
        assertEquals(0, GameScreen.purchaseFlags[10]);
        assertFalse(Play.screen.readSaveSlot(1, true));

        Play.key(-7, -7, -7);
        Play.until(7, 5);
        // Scene 54 has enemies, so saving there also leads to the offer, and slot 0 stays empty.
        Play.enterScene(54, 16, 64, 1);
        system(0, 46);
        Play.key(-5);
        Play.until(99, 5);
        Play.key(-7);
        Play.until(46, 5);
        assertFalse(Play.screen.readSaveSlot(0, true));
    }

    @Test
    public void aSaveSurvivesClosingTheRecordStoreAndIsContinuedFromTheTitle() {
        playABit();
        system(0, 46);
        // Save, close the notice, back to System, three steps down to Back to title, confirm.
        Play.key(-5, -5, -7, -2, -2, -2, -5);
        Play.until(21, 5);
        Play.until(2, 50);

        // Cleared so that continuing can only restore from the record store.
        GameScene.gold = 0;
        GameScene.ownedItems.removeAllElements();
        Play.key(-5);
        Play.until(47, 5);
        Play.key(-5);
        Play.until(7, 300);
        assertRestored();
    }
}
