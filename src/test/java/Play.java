import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Drives the game as the phone does: one paint a frame, key presses between frames. */
public class Play {
    static GameMIDlet midlet;
    static GameScreen screen;
    static Graphics graphics = Image.createImage(128, 160).getGraphics();

    /** Starts the real GameMIDlet and takes it through logos, sound prompt and loading to the title menu. */
    static void boot() {
        midlet = new GameMIDlet();
        screen = midlet.canvas;
        until(12, 200);
        key(-5);
        until(2, 200);
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            screen.paint(graphics);
        }
    }

    /** Paints frames until the game is in the given state; fails after max frames. */
    static void until(int state, int max) {
        for (int i = 0; i < max; i++) {
            screen.paint(graphics);
            if (GameScreen.currentState == state && GameScreen.directionLeft == state) {
                return;
            }
        }
        throw new AssertionError("state " + state + " not reached, at " + GameScreen.currentState);
    }

    /** Presses and releases each key, one frame after each. */
    static void key(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            screen.keyPressed(codes[i]);
            screen.keyReleased(codes[i]);
            frames(1);
        }
    }
}
