/*
 * Application entry point: the constructor builds the game canvas and starts a thread that sleeps
 * sleepMillis, asks the canvas to repaint and increments frameCount, the shared counter for
 * animation timing. startApp shows the canvas, and quit and the link helpers end the application
 * through the static instance.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
  static final short FRAME_DELAY = 50;
  static GameMIDlet instance;
  GameScreen canvas;
  Thread thread;
  static short sleepMillis = FRAME_DELAY;

  static int frameCount;

  public GameMIDlet() {
    canvas = new GameScreen();
    instance = this;
    thread = new Thread(this);
    thread.start();
  }

  public void startApp() {
    Display.getDisplay( this ).setCurrent( canvas );
  }

  public void pauseApp() {}

  public void destroyApp(boolean unconditional) {}

  /**
   * Calls destroyApp and then notifyDestroyed, which is the order the MIDlet lifecycle expects for
   * a self-initiated exit.
   */
  public static void quit() {
    instance.destroyApp( true );
    instance.notifyDestroyed();
    instance = null;
  }

  public void openHomepage() {
    try {
      platformRequest( "http://games.example" );
      quit();
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  /**
   * Options 0 to 2 each request a fixed address; any other option only quits.
   */
  public void openDownload(int option) {
    try {
      switch (option) {
        case 0:
          platformRequest( "http://csg13.3g.qq.com/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=MA2008122500002&chargeMethod=S&feeType=F&brand=SONYERICSSON&series=K506c" );
          break;
        case 1:
          platformRequest( "http://csg13.3g.qq.com/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=MA2008091200008&chargeMethod=S&feeType=F&brand=SONYERICSSON&series=K506c" );
          break;
        case 2:
          platformRequest( "http://csg13.3g.qq.com/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=MA2009012300004&chargeMethod=S&feeType=F&brand=SONYERICSSON&series=K506c" );
          break;
      }
      quit();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The loop never ends, and exceptions, including an interrupted sleep, are swallowed so
   * repainting continues.
   */
  public void run() {
    while (true) {
      try {
        Thread.sleep( sleepMillis );
        canvas.repaint();
        frameCount++;
      } catch (Exception e) {}
    }
  }
}
