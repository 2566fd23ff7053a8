import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.EmulatorRunner;

@RunWith(EmulatorRunner.class)
public class SceneScriptTest {
    @Test
    public void sceneFileSplitsIntoConfigNpcsAndScriptsThatRun() {
        SceneScript.resetState();
        // 900 needs no padding and reads "/scene/900.txt".
        SceneScript.loadScene(900);

        assertArrayEquals(new String[] {"id 1", "name 测试村", "dat test"}, SceneScript.mapConfig);
        // Two npc blocks. Index 1 is the second one in the file.
        assertEquals(2, SceneScript.npcLines.length);
        assertArrayEquals(new String[] {"npc 1", "name 村长", "speed 2"}, SceneScript.npcLines[1]);

        // only the battle script named by setBattle runs, one line a frame
        SceneScript.setActiveIds(new String[] {"b1"});
        // The first call runs one line, setting flag 5. The second sets temp to 42. Flags 6 and 7
        // stay 0 because no other battle script was named.
        SceneScript.runBattleEvents();
        assertEquals(3, SceneScript.sceneFlags[5]);
        assertEquals(0, SceneScript.temp);
        SceneScript.runBattleEvents();
        assertEquals(42, SceneScript.temp);
        assertEquals(0, SceneScript.sceneFlags[6]);
        assertEquals(0, SceneScript.sceneFlags[7]);
    }

    @Test
    public void setGroupsChainsToTheLeftMultipliesFirstAndKeepsANegatedFirstOperand() {
        SceneScript.resetState();
        SceneScript.loadScene(900);
        SceneScript.setActiveIds(new String[] {"b3"});
        SceneScript.runBattleEvents();
        SceneScript.runBattleEvents();
        assertEquals(5, SceneScript.sceneFlags[8]);     // (10-2)-3
        assertEquals(10, SceneScript.sceneFlags[9]);    // -2+(3*4)
    }
}
