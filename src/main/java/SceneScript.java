import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

public class SceneScript {
  static boolean ready = true;
  static short[] sceneFlags = new short[256];
  static short[][] npcInitPos = new short[64][3];
  static short[] counters = new short[64];
  static int temp;
  static String[][] npcLines;
  static String[] mapConfig;
  private static Vector events = new Vector();
  private static Vector battles = new Vector();
  private static Vector activeBattles = new Vector();

  /**
   * Reads the whole resource as UTF-8. Any failure, including a missing resource, returns "".
   */
  public static String readText(String path) {
    try {
      InputStream stream = "".getClass().getResourceAsStream(path);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int count;
      while((count = stream.read(buffer)) != -1) {
        bytes.write(buffer, 0, count);
      }

      stream.close();
      String text = new String(bytes.toByteArray(), "UTF-8");
      // A leading byte order mark is dropped so that the first keyword compares equal.
      return text.length() > 0 && text.charAt(0) == '\ufeff' ? text.substring(1) : text;
    } catch (Exception e) {
      return "";
    }
  }

  // Lines before the first "npc", "event" or "battle" line configure the map; each of those lines opens a block.
  public static void loadScene(int scene) {
    // Numbers below 100 are padded to three digits: 5 reads "/scene/005.txt", 42 reads
    // "/scene/042.txt", 900 reads "/scene/900.txt".
    String[] lines = EventScript.splitTokens(readText("/scene/" + (scene > 99 ? "" : (scene < 10 ? "00" : "0")) + scene + ".txt"), "\n");
    Vector npcBlocks = new Vector();
    Vector block = new Vector();
    String opener = null;
    events.removeAllElements();
    battles.removeAllElements();
    activeBattles.removeAllElements();

    // The loop runs one step past the last line so that the final block is flushed. The keyword
    // there is "".
    for(int index = 0; index <= lines.length; ++index) {
      String keyword = index < lines.length ? EventScript.split(lines[index], " ")[0] : "";
      if (index == lines.length || keyword.equals("npc") || keyword.equals("event") || keyword.equals("battle")) {
        String[] blockLines = new String[block.size()];
        block.copyInto(blockLines);
        // The lines before the first opener become mapConfig, which is an empty array when the
        // file starts with an opener.
        if (opener == null) {
          mapConfig = blockLines;
        } else if (opener.equals("npc")) {
          npcBlocks.addElement(blockLines);
        } else if (opener.equals("event")) {
          events.addElement(new EventScript(blockLines));
        } else {
          battles.addElement(new EventScript(blockLines));
        }

        opener = keyword;
        block = new Vector();
      }

      // The opener line stays in its block as the block's first line.
      if (index < lines.length) {
        block.addElement(lines[index]);
      }
    }

    npcLines = new String[npcBlocks.size()][];
    npcBlocks.copyInto(npcLines);
    ready = true;
  }

  public static void resetState() {
    for(int index = 0; index < sceneFlags.length; ++index) {
      sceneFlags[index] = 0;
    }

    // counters and npcInitPos must keep the same length, because this one loop clears both.
    for(int index = 0; index < npcInitPos.length; ++index) {
      npcInitPos[index][0] = npcInitPos[index][1] = npcInitPos[index][2] = 0;
      counters[index] = 0;
    }

    temp = 0;
    ready = true;
  }

  public static void runCommonEvent() {
    // Every common-event run empties the active battle list, so setActiveIds must be called again
    // afterwards.
    activeBattles.removeAllElements();

    for(int index = 0; index < events.size(); ++index) {
      ((EventScript)events.elementAt(index)).update();
    }
  }

  public static void runBattleEvents() {
    for(int index = 0; index < activeBattles.size(); ++index) {
      ((EventScript)activeBattles.elementAt(index)).runPending();
    }
  }

  /**
   * A script is added once for each matching id, so a repeated id makes runBattleEvents run that
   * script twice.
   */
  public static void setActiveIds(String[] ids) {
    activeBattles.removeAllElements();

    for(int index = 0; index < battles.size(); ++index) {
      EventScript script = (EventScript)battles.elementAt(index);
      for(int id = 0; id < ids.length; ++id) {
        if (ids[id].equals(script.eventName)) {
          activeBattles.addElement(script);
        }
      }
    }
  }
}
