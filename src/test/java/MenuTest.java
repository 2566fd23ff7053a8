import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.EmulatorRunner;

@RunWith(EmulatorRunner.class)
public class MenuTest {
    @Test
    public void equippingRaisesTheStatItNamesAndTakingItOffLowersItAgain() {
        Play.newGame();
        Monster hero = GameScene.heroes[0];
        GameScene.addItemCount(GameScene.ownedEquips, GameScene.equips, 15, 1, false);
        Play.menu(1, 26);
        Play.key(-5, -2, -5);
        Play.until(28, 5);

        Play.key(-2, -5);
        Play.until(27, 5);
        assertEquals(15, hero.equipSlots[1]);
        // Defense is 12 bare and 24 with equip 15 in slot 1. A slot of -1 is empty.
        assertEquals(24, hero.getTotalDefense());
        // Equipping takes the piece out of the bag, and taking it off puts it back.
        assertEquals(0, GameScene.ownedEquips.size());
        Play.key(-5, -5);
        Play.until(27, 5);
        assertEquals(-1, hero.equipSlots[1]);
        assertEquals(12, hero.getTotalDefense());
        assertEquals(1, GameScene.getItemCount(GameScene.ownedEquips, GameScene.equips, 15));
    }

    @Test
    public void aLevelBelowTheRequirementIsRefused() {
        Play.newGame();
        GameScene.addItemCount(GameScene.ownedEquips, GameScene.equips, 2, 1, false);
        Play.menu(1, 26);
        Play.key(-5, -5, -2, -5);

        // The hero starts at level 1, below this equip's level 5.
        assertEquals("需要等级5", String.join("", GameScreen.messageChars));
        assertEquals(-1, GameScene.heroes[0].equipSlots[0]);
        assertEquals(1, GameScene.getItemCount(GameScene.ownedEquips, GameScene.equips, 2));
    }

    @Test
    public void anItemUsedOnOneHeroHealsItAndIsUsedUpAndALockedOneIsRefused() {
        Play.newGame();
        Monster hero = GameScene.heroes[0];
        hero.hp = 100;
        GameScene.addItemCount(GameScene.ownedItems, GameScene.items, 0, 2, false);
        GameScene.addItemCount(GameScene.ownedItems, GameScene.items, 5, 1, false);
        Play.menu(2, 31);

        Play.key(-5);
        Play.until(35, 5);
        Play.key(-5);
        // Item 0 heals 100 hp, from 100 to 200.
        assertEquals(200, hero.hp);
        assertEquals(1, GameScene.getItemCount(GameScene.ownedItems, GameScene.items, 0));
        Play.key(-7, -2, -5);
        // Item 5 is refused. The menu stays in state 31 and the count stays 1.
        assertEquals("无法使用", String.join("", GameScreen.messageChars));
        assertEquals(31, GameScreen.currentState);
        assertEquals(1, GameScene.getItemCount(GameScene.ownedItems, GameScene.items, 5));
    }

    @Test
    public void aHealingSkillCostsItsMpAndHealsAndIsRefusedWhenMpIsShort() {
        Play.newGame();
        GameScene.partyIds = new byte[] {0, 1};
        Monster hero = GameScene.heroes[0];
        Monster healer = GameScene.heroes[1];
        hero.hp = 100;
        Play.menu(3, 36);
        Play.key(-4, -5);
        Play.until(37, 5);

        Play.key(-5);
        Play.until(32, 5);
        Play.key(-5);
        // The skill heals 55 hp, from 100 to 155. Afterwards, 5 mp is too little.
        assertEquals(155, hero.hp);
        assertEquals(192, healer.mp);
        healer.mp = 5;
        Play.key(-7);
        Play.until(37, 5);
        Play.key(-5);
        assertEquals("法力不足", String.join("", GameScreen.messageChars));
        assertEquals(37, GameScreen.currentState);
    }

    @Test
    public void theTaskListHoldsTheQuestTheIntroLogged() throws Exception {
        Play.newGame();
        Play.menu(4, 38);

        // taskLines is private, so it is read through reflection.
        Field lines = GameScreen.class.getDeclaredField("taskLines");
        lines.setAccessible(true);
        assertArrayEquals(new String[] {"主线: 拜见村长"}, (String[]) lines.get(null));
    }
}
