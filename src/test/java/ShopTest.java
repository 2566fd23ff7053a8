import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.EmulatorRunner;

@RunWith(EmulatorRunner.class)
public class ShopTest {
    /** Walks from the start of scene 53 to the shopkeeper and picks one of his four offers. */
    private static void openShop(int offer, int listState) {
        // Six tiles up, three right and one up face the shopkeeper.
        Play.walk(-1, 6);
        Play.walk(-4, 3);
        Play.walk(-1, 1);
        Play.key(-5);
        Play.until(53, 5);
        // Offer 0 lists equips (state 40), offer 1 lists items (42), and offer 2 sells (41).
        Play.press(-2, offer);
        Play.key(-5);
        Play.until(listState, 10);
    }

    @Test
    public void buyingTakesThePriceAndAddsTheItems() {
        Play.newGame();
        GameScene.gold = 500;
        openShop(1, 42);

        Play.key(-5);
        Play.until(29, 5);
        // Two -4 presses raise the count from 1 to 3. At 20 gold each, 500 - 60 = 440.
        Play.key(-4, -4, -5);
        Play.pressUntil(-5, 42);
        assertEquals(440, GameScene.gold);
        assertEquals(3, GameScene.getItemCount(GameScene.ownedItems, GameScene.items, 0));
        Play.key(-7);
        Play.until(7, 5);
    }

    @Test
    public void shortGoldRefusesAndChangesNothing() {
        Play.newGame();
        // 99 is one below the 100 price of equip 0.
        GameScene.gold = 99;
        openShop(0, 40);

        Play.key(-5, -5);
        assertTrue(GameScreen.noticeShown);
        assertEquals("金钱不足", String.join("", GameScreen.messageChars));
        assertEquals(99, GameScene.gold);
        assertEquals(0, GameScene.ownedEquips.size());
    }

    @Test
    public void sellingPaysAQuarterAndRemovesThem() {
        Play.newGame();
        GameScene.addItemCount(GameScene.ownedEquips, GameScene.equips, 15, 3, false);
        openShop(2, 41);

        // Two of the three are sold for 150, 75 each, a quarter of the price.
        Play.key(-5, -4, -5);
        Play.pressUntil(-5, 41);
        assertEquals(150, GameScene.gold);
        assertEquals(1, GameScene.getItemCount(GameScene.ownedEquips, GameScene.equips, 15));
    }

    @Test
    public void theInnRestoresHpAndMp() {
        Play.newGame();
        Monster hero = GameScene.heroes[0];
        hero.hp = 1;
        hero.mp = 0;
        Play.walk(-1, 6);
        // Six tiles up, four left and one up reach the inn.
        Play.walk(-3, 4);
        Play.walk(-1, 1);
        Play.key(-5);
        Play.until(10, 5);
        Play.pressUntil(-5, 7);
        Play.frames(3);

        assertEquals(hero.getMaxHp(), hero.hp);
        assertEquals(hero.getMaxMp(), hero.mp);
    }
}
