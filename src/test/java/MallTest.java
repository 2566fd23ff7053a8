import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.EmulatorRunner;

@RunWith(EmulatorRunner.class)
public class MallTest {
    @Test
    public void aMallOfferSentThroughSmsSenderAnswersNotPaidAndChangesNothing() {
        Play.newGame();
        GameScene.gold = 100;
        Play.key(-7);
        Play.until(98, 5);
        Play.key(-5);
        Play.until(99, 5);
        Play.key(-7);
        Play.until(98, 5);

        Play.key(-5);
        // In the emulator the send reports not paid, so nothing is granted.
        Play.sendOffer();
        Play.until(98, 100);
        assertTrue(SmsSender.idle);
        assertFalse(SmsSender.sendOk);
        assertEquals(100, GameScene.gold);
        assertEquals(0, GameScene.ownedItems.size());
        // All twenty purchase flags stay 0.
        assertArrayEquals(new byte[20], GameScreen.purchaseFlags);
    }

    @Test
    public void aPaidOfferTakesEffect() {
        Play.newGame();
        // Key 48 leaves the scene shown until purchase 3 is applied. After that it toggles hidden.
        Play.key(48);
        assertFalse(Play.screen.gameScene.hidden);
        Play.key(-7);
        Play.until(98, 5);

        // pendingEvent is set directly and applied without SMS. Event 0 gives 50000 gold and one
        // item but no flag; event 3 sets flag 3.
        GameScreen.pendingEvent = 0;
        Play.screen.applyPurchase();
        assertEquals(50000, GameScene.gold);
        assertEquals(0, GameScreen.purchaseFlags[0]);
        assertEquals(1, GameScene.ownedItems.size());

        GameScreen.pendingEvent = 3;
        Play.screen.applyPurchase();
        assertEquals(1, GameScreen.purchaseFlags[3]);
        assertTrue(Play.screen.gameScene.hidden);
        Play.key(-5, -7);
        Play.until(7, 5);
        Play.key(48);
        assertFalse(Play.screen.gameScene.hidden);
        Play.key(48);
        assertTrue(Play.screen.gameScene.hidden);
    }
}
