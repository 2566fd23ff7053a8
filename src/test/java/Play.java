import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Drives the game as the phone does: one paint a frame, keys held for a frame between paints. */
public class Play {
    static GameMIDlet midlet;
    static GameScreen screen;
    /**
     * Every frame is painted onto this 128 × 160 off-screen image.
     */
    static Graphics graphics = Image.createImage(128, 160).getGraphics();

    /** Starts the real GameMIDlet and takes it through logos, sound prompt and loading to the title menu. */
    static void boot() {
        midlet = new GameMIDlet();
        screen = midlet.canvas;
        // -5 answers the prompt shown in state 12.
        until(12, 200);
        key(-5);
        until(2, 200);
    }

    /** New game from the title menu, through loading and the intro's dialog, to the map of scene 53. */
    static void newGame() {
        boot();
        key(-4, -5);
        until(10, 400);
        pressUntil(-5, 7);
        frames(5);
    }

    /** Takes the player to a scene as a script's setScene does, at the given position and facing. */
    static void enterScene(int scene, int x, int y, int dir) {
        EventScript.queueScene(scene, x, y, dir, true);
        EventScript.enterPendingScene();
        until(15, 5);
        until(7, 200);
    }

    /** Confirms every choice of the battle (attack, target, messages) until the battle is over. */
    static void fight() {
        // Stops once the state leaves 22 and 48, or after 4000 iterations. Confirm is pressed only
        // in battle states 4, 7 and 10 up; otherwise one frame passes.
        for (int i = 0; i < 4000 && (GameScreen.currentState == 22 || GameScreen.currentState == 48); i++) {
            if (GameScreen.currentState == 22 && (Battle.state == 4 || Battle.state == 7 || Battle.state >= 10)) {
                key(-5);
            } else {
                frames(1);
            }
        }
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
            // Both the current and the requested state must match, so a pending switch does not
            // count as arrival.
            if (GameScreen.currentState == state && GameScreen.requestedState == state) {
                return;
            }
        }
        throw new AssertionError("state " + state + " not reached, at " + GameScreen.currentState);
    }

    /** Presses each key for one frame, then lets one frame pass. */
    static void key(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            screen.keyPressed(codes[i]);
            frames(1);
            screen.keyReleased(codes[i]);
            frames(1);
        }
    }

    /** Presses the key until the game is in the given state (dialog pages, notices). */
    static void pressUntil(int code, int state) {
        for (int i = 0; i < 30; i++) {
            // Also waits for any notice to close before returning.
            if (GameScreen.currentState == state && GameScreen.requestedState == state && !GameScreen.noticeShown) {
                return;
            }
            key(code);
        }
        throw new AssertionError("state " + state + " not reached, at " + GameScreen.currentState);
    }

    /** Presses the key while the game stays in the given state (the pages of one dialog). */
    static void pressWhile(int code, int state) {
        // Never fails: gives up silently after 30 presses.
        for (int i = 0; i < 30 && GameScreen.requestedState == state; i++) {
            key(code);
        }
    }

    static Actor player() {
        return GameScene.npcs[GameScene.currentNpc];
    }

    /** Taps an arrow key on the map once a tile, each time waiting until the player stands still. */
    static void walk(int code, int tiles) {
        for (int t = 0; t < tiles; t++) {
            key(code);
            // The player counts as still once x equals curX and y equals curY + 1. Waits up to 40
            // frames per tile and never fails.
            for (int i = 0; i < 40 && !(player().x == player().curX && player().y == player().curY + 1); i++) {
                frames(1);
            }
        }
    }

    static void press(int code, int times) {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    /** Opens the game menu on the map and confirms its entry (0 Status, 1 Equip, 2 Items, 3 Skills, 4 Tasks, 5 System). */
    static void menu(int entry, int state) {
        key(-6);
        until(3, 5);
        // Counts down from the first entry, so entry n takes n presses.
        press(-2, entry);
        key(-5);
        until(state, 5);
    }

    /** On the pages of a purchase offer: turns to the last page and sends. */
    static void sendOffer() {
        // Five -4 presses reach the last page, and -6 sends.
        press(-4, 5);
        key(-6);
    }
}
