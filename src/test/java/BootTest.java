import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.EmulatorRunner;

@RunWith(EmulatorRunner.class)
public class BootTest {
    @Test
    public void bootsToTheTitleMenuWithEveryTableLoaded() {
        Play.boot();

        assertEquals(2, GameScreen.currentState);
        assertEquals(23, GameScene.items.length);
        assertEquals(42, GameScene.equips.length);
        assertEquals(100, GameScene.equips[0].price);
        assertEquals(28, GameScene.skills.length);
        assertEquals("陈谕", AnimationData.names[0]);
        assertEquals(3, GameScene.taskTable.length);
        assertEquals(2, GameScene.taskItems.length);
        // The address is loaded at boot along with the tables.
        assertEquals("sms://1065800001", SmsSender.address);
    }

    @Test
    public void settingsMoveTheVolumeWithin0To100() {
        Play.boot();
        Play.key(-4, -4, -5);
        assertEquals(4, GameScreen.currentState);

        // Three presses hit the 100 cap and six presses hit 0, so the volume is clamped at both
        // ends.
        Play.key(-4, -4, -4);
        assertEquals(100, MusicPlayer.volume);
        Play.key(-3, -3, -3, -3, -3, -3);
        assertEquals(0, MusicPlayer.volume);
        Play.key(-7);
        assertEquals(2, GameScreen.currentState);
    }

    @Test
    public void helpAndAboutTurnTheirPagesAndReturnToTheTitle() {
        Play.boot();
        Play.key(-4, -4, -4, -5);
        Play.until(5, 5);
        Play.key(-3);
        // animTick is the page index. Left on page 0 stays at 0.
        assertEquals(0, GameScreen.animTick);
        Play.key(-4);
        assertEquals(1, GameScreen.animTick);
        Play.key(-3);
        assertEquals(0, GameScreen.animTick);
        // Twelve presses stop at the last help page, 9. The about pages stop at 1.
        Play.press(-4, 12);
        assertEquals(9, GameScreen.animTick);
        Play.key(-7);
        Play.until(2, 5);

        Play.key(-3, -3, -5);
        Play.until(6, 5);
        Play.press(-4, 3);
        assertEquals(1, GameScreen.animTick);
        Play.key(-7);
        Play.until(2, 5);
    }

    @Test
    public void exitDestroysTheMidlet() {
        Play.boot();
        Play.key(-3, -5);
        assertEquals(19, GameScreen.currentState);

        // The midlet clears instance within 20 frames.
        for (int i = 0; i < 20 && GameMIDlet.instance != null; i++) {
            Play.frames(1);
        }
        assertNull(GameMIDlet.instance);
    }

    @Test
    public void pauseAndResumeReturnToTheStateBefore() {
        Play.boot();
        Play.key(-4, -4, -5);

        // Pausing moves to state 9. Confirm does not resume; only -7 returns to state 4.
        Play.screen.hideNotify();
        Play.frames(1);
        assertEquals(9, GameScreen.currentState);
        Play.key(-5);
        assertEquals(9, GameScreen.currentState);
        Play.key(-7);
        assertEquals(4, GameScreen.currentState);
    }
}
