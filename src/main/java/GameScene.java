/*
 * Holds the overworld's shared game state (party, heroes, gold, inventories, tasks, the next enemy
 * line-up) in static fields that the battle and menu code reach through this class, and drives one
 * map scene. A new scene is prepared by calling runStateStep once per frame until it returns true;
 * after that updateGame runs every tick and paintScene every frame. updateGame moves actors,
 * roaming bombs and the camera. paintScene draws them along with effects, pop-up numbers,
 * particles, the name banner and the letterbox bars, whose end fires a pending script callback.
 * Further static loaders read the binary item, equipment, skill, task-item and stat tables from
 * resources.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {
   static int goldRate = 1;
   static int expRate = 1;
   /**
    * Four hero slots, each filled by initHeroes with a new Monster for its index.
    */
   public static Monster[] heroes = new Monster[4];
   public static HeroStats[] skills;
   public static BattleUnit[] items;
   public static Flags[] equips;
   public static Entry[] taskItems;
   /**
    * Party member ids, set to {0} by resetState and passed to the battle screen. Its length also
    * caps how many enemies shuffleSelection draws.
    */
   public static byte[] partyIds;
   /**
    * Enemy ids for the next battle. It is filled by shuffleSelection or startQueuedBattle and
    * cleared at load step 5.
    */
   public static byte[] selection;
   GameScreen game;
   public static Screen viewport;
   /**
    * Actors of the current scene, one per SceneScript.npcLines entry. The one at currentNpc is the
    * player-controlled actor and receives key events.
    */
   static Actor[] npcs;
   public static int gold = 0;
   /**
    * The three inventories each hold short[]{id, count} pairs kept by addItemCount and
    * consumeItem.
    */
   public static Vector ownedEquips = new Vector();
   public static Vector ownedItems = new Vector();
   public static Vector ownedTaskItems = new Vector();
   public static byte currentNpc;
   static int sceneNumber;
   static Random random = new Random();
   public static boolean gameEnded = false;
   static int completedTasks;
   /**
    * One row per line of tasks.txt, split on spaces. Column 0 is the key that taskIndex matches.
    */
   static String[][] taskTable;
   /**
    * Indices into taskTable, stored as decimal strings and parsed back by removeTask and
    * getActiveTasks.
    */
   static Vector activeTasks = new Vector();
   /**
    * The spawn x, y and direction use -1 to mean that no spawn is pending; applyPendingSpawn needs
    * all three set.
    */
   static int spawnX = -1;
   static int spawnY = -1;
   static int spawnDir = -1;
   static boolean spawnVisible;
   /**
    * While true, idle or patrolling bombs do not notice the player, but a bomb already chasing
    * keeps chasing.
    */
   boolean hidden;
   byte speed = 1;
   byte frameStep = 1;
   static byte selectionCount;
   /**
    * Queued byte[]{monster, x} pairs that startQueuedBattle turns into the selection and then
    * empties.
    */
   private static Vector enemyQueue = new Vector();
   /**
    * The sign sets which way the letterbox bars move; each frame the height changes by five times
    * this value.
    */
   static int letterboxSpeed;
   int letterboxHeight;
   static final int LETTERBOX_MAX = 30;
   /**
    * When false, paintScene covers the whole 128x160 view with a box at depth 5000.
    */
   static boolean mapShown = true;
   /**
    * Set by startLevel so that load step 20 reads scene sceneNumber instead of keeping the current
    * actors.
    */
   static boolean needsLoad;
   public static int cameraX;
   public static int cameraY;
   /**
    * While true, updateGame leaves cameraX and cameraY alone, so the view scrolls to whatever
    * position was set elsewhere.
    */
   static boolean cameraLocked = false;
   /**
    * Goes from 0 to 8 while the banner slides in, one step per drawn frame.
    */
   byte bannerStep;
   boolean bannerOn;
   /**
    * Load progress for runStateStep; only the steps listed in its switch do any work.
    */
   int stateStep = 0;
   public static final byte PHASE_0 = 0;
   public static final byte PHASE_1 = 1;
   public static final byte PHASE_2 = 2;
   public static final byte PHASE_3 = 3;
   public static final byte PHASE_4 = 4;
   public static final byte KIND_0 = 0;
   public static final byte KIND_1 = 1;
   public static final byte KIND_2 = 2;
   public static final byte KIND_3 = 3;
   public static final byte KIND_4 = 4;
   public static final byte KIND_5 = 5;
   public static final byte KIND_6 = 6;
   public static final byte KIND_7 = 7;
   public static final byte KIND_8 = 8;
   public static final byte KIND_9 = 9;
   public static final byte KIND_10 = 10;
   public static final byte KIND_11 = 11;
   public static final byte KIND_12 = 12;
   public static final byte KIND_13 = 13;
   public static final byte KIND_14 = 14;
   public static final byte KIND_15 = 15;
   public static final byte KIND_16 = 16;
   public static final byte KIND_17 = 17;
   public static final byte KIND_18 = 18;
   public static final byte KIND_19 = 19;
   public static final byte KIND_20 = 20;
   public static final byte KIND_21 = 21;
   public static final byte KIND_22 = 22;
   public static final byte KIND_23 = 23;
   public static final byte KIND_24 = 24;
   public static final byte KIND_25 = 25;
   public static final byte KIND_26 = 26;
   public static final byte KIND_27 = 27;
   public static final byte KIND_28 = 28;
   public static final byte KIND_29 = 29;
   public static final byte KIND_30 = 30;
   public static final byte KIND_31 = 31;
   /**
    * Set for each effect inside drawEffects; it selects multi-part drawing through drawSprites
    * instead of a single region.
    */
   public static boolean bigSprite;
   public static Vector effects = new Vector();
   static Vector numberEffects = new Vector();
   /**
    * Vertical offsets, one per frame, for a digit in drawNumbers: it rises 6 px and lands again
    * over five frames.
    */
   static byte[] bounceOffsets = new byte[]{0, -3, -6, -3, 0};
   static final short STAR_TOTAL = 150;
   static final short STAR_DEPTH = 100;
   static int starCenterX = 64;
   static int starCenterY = 80;
   /**
    * The star arrays hold each star's position relative to the centre and its depth, from -31 up
    * to STAR_DEPTH.
    */
   static short[] starX;
   static short[] starY;
   static short[] starZ;
   static int starFrame;
   Image backImage;
   /**
    * Parallel arrays indexed by particle. Each particle has a position, a per-frame velocity, a
    * sprite kind and the number of frames it has left to live.
    */
   public static short[][] particlePos;
   public static byte[][] particleVel;
   public static byte[] particleKind;
   public static byte[] particleLife;
   static int particleType;
   static int particleVelXMode;
   static int particleVelYMode;
   static int particleCount;
   /**
    * 0 turns particles off. A positive value counts down once per drawParticles call, and a
    * negative value is never decremented, so the particles then run until something resets the
    * timer.
    */
   static int particleTimer;
   /**
    * Source rectangles {x, y, w, h} in image 29 for particle type 0; randomInt(1) picks kind 0 or
    * 1.
    */
   static byte[][] dustRects = new byte[][]{{0, 0, 19, 19}, {20, 0, 13, 13}};
   /**
    * Source rectangles in image 186 for particle type 1; randomInt(5) picks one of these six.
    */
   static byte[][] sparkRects = new byte[][]{{0, 0, 22, 22}, {22, 0, 18, 20}, {0, 22, 14, 18}, {14, 27, 13, 13}, {27, 27, 13, 13}, {33, 20, 7, 7}};
   /**
    * Characters per line in drawLongText.
    */
   byte dialogLineLen = 10;
   short[][] bombs;
   public static final int BOX_SIZE = 12;
   public static final int MAX_INDEX = 31;
   public static final int STEP_COUNT = 3;
   public static final byte GROUP_A_LIMIT = 10;
   public static final byte GROUP_A_0 = 0;
   public static final byte GROUP_A_1 = 1;
   public static final byte GROUP_A_2 = 2;
   public static final byte GROUP_A_3 = 3;
   public static final byte GROUP_A_4 = 4;
   public static final byte GROUP_A_5 = 5;
   public static final byte GROUP_A_6 = 6;
   public static final byte GROUP_B_0 = 0;
   public static final byte GROUP_B_1 = 1;
   public static final byte GROUP_B_2 = 2;
   public static final byte GROUP_B_3 = 3;
   public static final byte GROUP_B_4 = 4;
   public static final byte GROUP_C_0 = 0;
   public static final byte GROUP_C_1 = 1;
   public static final byte GROUP_C_2 = 2;
   public static final byte GROUP_C_3 = 3;
   /**
    * Sprite column for each animation tick of a bomb, so each of the three columns is held for two
    * ticks.
    */
   byte[] bombFrames = new byte[]{0, 0, 1, 1, 2, 2};
   /**
    * A pending script label that runFilmCallback jumps to once, set through setFilmCallback.
    */
   static EventScript filmScript;
   static String filmLabel;

   /**
    * Reads GameScreen.instance, so it must run after that exists. Each construction also replaces
    * the static 128x160 viewport.
    */
   public GameScene() {
      this.game = GameScreen.instance;
      viewport = new Screen(this, 128, 160);
   }

   /**
    * Each line becomes a row of whatever tokens splitTokens returns, so the two-slot rows made
    * first are replaced and rows may hold any number of tokens.
    */
   public static void loadTasks() {
      String[] lines = EventScript.splitTokens(SceneScript.readText("/tasks.txt"), "\n");
      taskTable = new String[lines.length][2];

      for(int i = 0; i < taskTable.length; ++i) {
         taskTable[i] = EventScript.splitTokens(lines[i], " ");
      }

   }

   /**
    * Linear search that returns the first row whose key matches, or -1. loadTasks must have run
    * first, because taskTable is otherwise null.
    */
   public static int taskIndex(String key) {
      for(int i = 0; i < taskTable.length; ++i) {
         if(key.equals(taskTable[i][0])) {
            return i;
         }
      }

      return -1;
   }

   /**
    * An unknown key is ignored. Adding the same key twice stores two entries.
    */
   public static void addTask(String key) {
      int index = taskIndex(key);
      if(index != -1) {
         activeTasks.addElement(index + "");
      }

   }

   /**
    * Removes only the first entry with this index and counts one completion. An unknown key gives
    * -1, which no stored index equals, so nothing changes.
    */
   public static void removeTask(String key) {
      int index = taskIndex(key);

      for(int i = 0; i < activeTasks.size(); ++i) {
         if(Integer.parseInt(activeTasks.elementAt(i).toString()) == index) {
            activeTasks.removeElementAt(i);
            ++completedTasks;
            break;
         }
      }

   }

   /**
    * Returns null rather than an empty array when no task is active, so callers must check for
    * null.
    */
   public static int[] getActiveTasks() {
      if(activeTasks.isEmpty()) {
         return null;
      } else {
         int[] ids = new int[activeTasks.size()];

         for(int i = 0; i < activeTasks.size(); ++i) {
            ids[i] = Integer.parseInt(activeTasks.elementAt(i).toString());
         }

         return ids;
      }
   }

   /**
    * Both key handlers forward to the controlled actor, so npcs must already be loaded.
    */
   public void playerKeyReleased(int keyCode) {
      npcs[currentNpc].onKeyReleased(keyCode);
   }

   public void playerKeyPressed(int keyCode) {
      npcs[currentNpc].onKey(keyCode);
   }

   public static void endGame() {
      GameScreen.changeState((byte)15);
      gameEnded = true;
   }

   public void initHeroes() {
      for(int i = 0; i < heroes.length; ++i) {
         heroes[i] = new Monster(i);
      }

   }

   /**
    * Returns the first actor other than the player standing exactly on (x, y) that is not
    * pass-through and is either visible or of action type 4. Returns -1 when the scene has at most
    * one actor or the script is not ready.
    */
   public int findNpcAt(int x, int y) {
      if(npcs.length <= 1 || !SceneScript.ready) {
         return -1;
      }

      for(int i = 0; i < npcs.length; ++i) {
         if(i != currentNpc && !npcs[i].isPass && (npcs[i].visible || npcs[i].actionType == 4) && x == npcs[i].curX && y == npcs[i].curY) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Does nothing unless a spawn was set. The values are not cleared here, so every later run of
    * load step 20 applies them again until resetState sets them back to -1.
    */
   public void applyPendingSpawn() {
      if(spawnX == -1 || spawnY == -1 || spawnDir == -1) {
         return;
      }

      npcs[currentNpc].x = spawnX;
      npcs[currentNpc].y = spawnY;
      npcs[currentNpc].dir = npcs[0].moveDir = spawnDir;
      npcs[currentNpc].visible = spawnVisible;
      // Position is written before resetPosition and the facing fields after it, so the reset
      // starts from the spawn tile and the facing is set last.
      npcs[currentNpc].resetPosition();
      npcs[currentNpc].direction = npcs[currentNpc].facing = spawnDir;
   }

   public static void setPendingSpawn(int x, int y, int dir, boolean visible) {
      spawnX = x;
      spawnY = y;
      spawnDir = dir;
      spawnVisible = visible;
   }

   /**
    * Actor indices follow line order, which is what currentNpc and findNpcAt rely on. If no lines
    * were loaded, npcs keeps its previous array.
    */
   public void loadNpcs() {
      if(SceneScript.npcLines != null) {
         npcs = new Actor[SceneScript.npcLines.length];

         for(int i = 0; i < SceneScript.npcLines.length; ++i) {
            npcs[i] = new Actor(this, SceneScript.npcLines[i]);
         }
      } else {
         System.out.println("Load npc Data Fail");
      }

   }

   /**
    * Stops the player, then starts a fleeable battle that is not a story battle, using the same
    * state change as startQueuedBattle.
    */
   public void startBombRun() {
      npcs[currentNpc].setNextState(0);
      npcs[currentNpc].stopRequested = true;
      Battle.canRun = true;
      Battle.storyBattle = false;
      GameScreen.changeState((byte)23);
   }

   /**
    * Draws 1 to 3 enemies, but at most one more than the party size: a one-member party gets 1 or
    * 2. Each pick is a random entry of viewport.enemies, which must not be empty.
    */
   public void shuffleSelection() {
      selectionCount = (byte)(randomInt(2) + 1);
      selectionCount = (byte)Math.min(selectionCount, partyIds.length + 1);
      selection = new byte[selectionCount];

      byte i;
      for(i = 0; i < selectionCount; ++i) {
         selection[i] = viewport.enemies[randomInt(viewport.enemies.length - 1)];
      }

      // With three picks, a pair containing slot 0 is moved behind the odd one: {5,5,7} swaps
      // slots 0 and 2 and becomes {7,5,5}, and {5,7,5} swaps slots 0 and 1 and also becomes
      // {7,5,5}. Three equal picks stay as they are.
      if(selectionCount == 3) {
         if(selection[0] == selection[1]) {
            i = selection[0];
            selection[0] = selection[2];
            selection[2] = i;
         } else if(selection[0] == selection[2]) {
            i = selection[0];
            selection[0] = selection[1];
            selection[1] = i;
         }
      }

   }

   /**
    * Entries pile up in call order until startQueuedBattle consumes them.
    */
   public static void queueEnemy(int monster, int x) {
      enemyQueue.addElement(new byte[]{(byte)monster, (byte)x});
   }

   /**
    * Copies the queued monster ids in order and empties the queue, so the next battle starts from
    * an empty list. noFlee is inverted into Battle.canRun.
    */
   public static void startQueuedBattle(boolean noFlee, boolean storyBattle) {
      selectionCount = (byte)enemyQueue.size();
      selection = new byte[selectionCount];

      for(int i = 0; i < selectionCount; ++i) {
         byte[] entry = (byte[])enemyQueue.elementAt(i);
         selection[i] = entry[0];
      }

      enemyQueue.removeAllElements();
      Battle.canRun = !noFlee;
      Battle.storyBattle = storyBattle;
      GameScreen.changeState((byte)23);
   }

   /**
    * The null check lets update and draw run before loadNpcs has built the array.
    */
   public void updateNpcs() {
      if(npcs != null) {
         for(int i = 0; i < npcs.length; ++i) {
            npcs[i].tick();
         }
      }

   }

   public void drawNpcs(Graphics g) {
      if(npcs != null) {
         for(int i = 0; i < npcs.length; ++i) {
            npcs[i].draw();
         }
      }

   }

   /**
    * Moves the bars 5 px per unit of speed. Opening from 0 at speed 1 gives 5, 10 … 30; 30 is not
    * above the cap, so the clamp, stop and callback happen on the next frame, at 35. Closing stops
    * the same way once the height drops below 0.
    */
   public void updateLetterbox() {
      this.letterboxHeight += letterboxSpeed * 5;
      if(this.letterboxHeight < 0) {
         this.letterboxHeight = 0;
         letterboxSpeed = 0;
         runFilmCallback();
      } else if(this.letterboxHeight > LETTERBOX_MAX) {
         this.letterboxHeight = LETTERBOX_MAX;
         letterboxSpeed = 0;
         runFilmCallback();
      }

      // Both bars are queued every frame, even at height 0: one at the top of the camera and one
      // at the bottom edge, 160 px down.
      SpriteRenderer.queueBox((byte)1, viewport.cameraX, viewport.cameraY, 128, this.letterboxHeight, true, 20, 0, 4999);
      SpriteRenderer.queueBox((byte)1, viewport.cameraX, viewport.cameraY + 160, 128, this.letterboxHeight, true, 36, 0, 4999);
   }

   /**
    * Particles are advanced here with map coordinates, so they move once per painted frame rather
    * than per game tick.
    */
   public void paintScene(Graphics g) {
      viewport.updateShake();
      viewport.paint(g);
      this.drawNpcs(g);
      this.drawBombs();
      updateParticles(true); drawParticles(0, 0, 3000);
      this.drawStageBanner(viewport.cameraX, viewport.cameraY);
      drawEffects(0, 0, 35);
      this.drawPanel(viewport.cameraX, viewport.cameraY, 4500);
      this.updateLetterbox();
      if(!mapShown) {
         SpriteRenderer.queueBox((byte)1, viewport.cameraX, viewport.cameraY, 128, 160, true, 20, 0, 5000);
      }

   }

   /**
    * Queues the left and right 25x13 halves of image 125 at the bottom corners of the 128-px view:
    * x and x+103.
    */
   public void drawPanel(int x, int y, int depth) {
      SpriteRenderer.queueImageRegion(125, x, y + 160, 0, 0, 25, 13, 36, (byte)0, depth);
      SpriteRenderer.queueImageRegion(125, 128 + x - 25, y + 160, 25, 0, 25, 13, 36, (byte)0, depth);
   }

   /**
    * Searches from the end. An existing entry is raised but capped at 99, while a new entry keeps
    * its count uncapped: adding 150 to a held 10 gives 99, but adding 150 of a new id stores 150.
    * When notify is set, table[id] must exist.
    */
   public static void addItemCount(Vector list, Entry[] table, int id, int count, boolean notify) {
      boolean isNew = true;

      for(int i = list.size() - 1; i >= 0; --i) {
         short[] entry = (short[])list.elementAt(i);
         if(entry[0] == id) {
            entry[1] = (short)Math.min(99, entry[1] + count);
            isNew = false;
            break;
         }
      }

      if(isNew) {
         list.addElement(new short[]{(short)id, (short)count});
      }

      if(notify) {
         GameScreen.showNotice("\u83b7\u5f97" + table[id].name + count + "\u4e2a", 1);
      }

   }

   /**
    * Returns the count of the last entry with this id, or 0 when it is absent.
    */
   public static int getItemCount(Vector list, Entry[] table, int id) {
      for(int i = list.size() - 1; i >= 0; --i) {
         short[] entry = (short[])list.elementAt(i);
         if(entry[0] == id) {
            return entry[1];
         }
      }

      return 0;
   }

   /**
    * Returns true when the entry is used up and removed, or when the id is not held at all; it
    * returns false when some stock remains. For example, holding 5 and consuming 3 leaves 2 and
    * returns false, while consuming 5 or more removes the entry and returns true.
    */
   public static boolean consumeItem(Vector list, int id, int count) {
      for(int i = list.size() - 1; i >= 0; --i) {
         short[] entry = (short[])list.elementAt(i);
         if(entry[0] == id) {
            if(entry[1] <= count) {
               list.removeElementAt(i);
               return true;
            }

            entry[1] = (short)Math.max(0, entry[1] - count);
            return false;
         }
      }

      return true;
   }

   /**
    * skills must already be loaded by loadSkills, because the notice reads skills[skill].title.
    */
   public static void changeSkill(int hero, int skill, boolean add) {
      if(add) {
         heroes[hero].addSkill((byte)skill);
         GameScreen.showNotice(heroes[hero].name + "\u83b7\u5f97\u6280\u80fd" + skills[skill].title, 1);
      } else {
         heroes[hero].removeSkill((byte)skill);
         GameScreen.showNotice(heroes[hero].name + "\u5931\u53bb\u6280\u80fd" + skills[skill].title, 1);
      }

   }

   /**
    * Gold never goes below 0, but the notice shows the requested amount: with 30 gold,
    * addGold(-50) leaves 0 and reports 50. An amount of 0 uses the second prefix.
    */
   public static void addGold(int amount) {
      gold = Math.max(0, gold + amount);
      GameScreen.showNotice((amount > 0?"\u83b7\u5f97":"\u5931\u53bb") + "\u91d1\u94b1" + Math.abs(amount), 1);
   }

   /**
    * Only records what to load. Load step 20 of runStateStep reads sceneNumber once needsLoad is
    * set.
    */
   public static void startLevel(int level) {
      npcs[currentNpc].setNextState(0);
      GameScreen.changeState((byte)15);
      needsLoad = true;
      sceneNumber = level;
   }

   /**
    * Common events run before the actors move, and bombs after them, so bombs react to this tick's
    * player position. The camera target is the player offset by half a tile, and scrollTo runs
    * even while the camera is locked.
    */
   public void updateGame() {
      SceneScript.runCommonEvent();
      this.updateNpcs();
      this.updateBombs();
      if(!cameraLocked) {
         cameraX = npcs[currentNpc].x + viewport.tileWidth / 2;
         cameraY = npcs[currentNpc].y - viewport.tileWidth / 2;
      }

      viewport.scrollTo(cameraX, cameraY);
   }

   /**
    * The prompt, labels and index are written before the state change; cancelable is set after it.
    */
   static void showDialog(String prompt, String[] options, boolean cancelable) {
      GameScreen.optionHint = prompt;
      GameScreen.optionLabels = options;
      GameScreen.optionIndex = 0;
      GameScreen.changeState((byte)53);
      GameScreen.cancelable = cancelable;
   }

   /**
    * The literal text "null" means no caption lines; any other text is split by splitIntoEight.
    */
   public static void showCG(int image, String text) {
      GameScreen.animTick = 0;
      GameScreen.changeState((byte)45);
      if(text.equals("null")) {
         GameScreen.cgLines = null;
      } else {
         GameScreen.cgLines = GameScreen.splitIntoEight(text);
      }

      GameScreen.shortValue = -1;
      GameScreen.frameOffset = 0;
   }

   /**
    * Returns a value from 0 to max inclusive, for example 0 to 2 for max 2. max must be at least
    * 0, because -1 makes the modulus zero and throws ArithmeticException.
    */
   public static int randomInt(int max) {
      return Math.abs(random.nextInt()) % (max + 1);
   }

   void drawStageBanner(int x, int y) {
      if(this.bannerOn) {
         // The offset is min(0, 4*step - 30): step 0 gives -30, step 4 gives -14, and step 8 gives
         // +2, which is clamped to 0. The banner therefore slides down into place over eight
         // frames.
         y += Math.min(0, -30 + 4 * this.bannerStep);
         SpriteRenderer.queueOutlinedText((byte)4, viewport.mapName, x + 1, y + 1, 20, 0, 16777215, 4000);
         if(this.bannerStep < 8) {
            ++this.bannerStep;
         }

      }
   }

   /**
    * Called once per frame, it does the work for the current step, if any, and then advances; most
    * numbers do nothing, which spreads the loading over frames. At step 40 it starts the music and
    * returns true without advancing, so stateStep stays at 40.
    */
   public boolean runStateStep() {
      switch(this.stateStep) {
      case 1:
         this.bannerOn = false;
         particleTimer = 0;
         Screen.shakeTime = 0;
         letterboxSpeed = 0;
         this.letterboxHeight = 0;
         EventScript.scenePending = false;
         viewport.setCamera(0, 0);
         cameraLocked = false;
         Battle.canRun = true;
         Battle.storyBattle = false;
         Screen.scrollSpeed = 10;
         GameScreen.frameCounter = 0;
         break;
      // The empty keep-lists release every cached page and image before the scene data is
      // reloaded.
      case 5:
         selection = null;
         SpriteRenderer.releasePagesExcept(new int[0]);
         SpriteRenderer.releaseImagesExcept(new int[0]);
         effects.removeAllElements();
         System.gc();
         break;
      case 10:
         if(GameScreen.heroesPending) {
            GameScreen.heroesPending = false;
            this.initHeroes();
         }
         break;
      case 15:
         if(this.game.loadSlot != -1) {
            this.game.readSaveSlot(this.game.loadSlot, false);
            this.game.loadSlot = -1;
         }
         break;
      // Scene and actor loading runs after heroes and save data are ready, and the map (30) and
      // bombs (35) come after it, because both read what the scene set.
      case 20:
         if(needsLoad) {
            SceneScript.loadScene(sceneNumber);
            this.loadNpcs();
            needsLoad = false;
         }

         this.applyPendingSpawn();
         System.gc();
         break;
      case 30:
         viewport.loadMap();
         System.gc();
         break;
      case 35:
         this.loadBombFrames();
         break;
      case 40:
         MusicPlayer.play(viewport.bgm, -1);
         return true;
      }

      ++this.stateStep;
      return false;
   }

   /**
    * Sets new-game defaults. mapShown is false, so the view stays covered until something shows
    * the map again.
    */
   public void resetState() {
      spawnX = -1;
      spawnY = -1;
      spawnDir = -1;
      sceneNumber = 53;
      SceneScript.resetState();
      gold = 0;
      partyIds = new byte[]{0};
      mapShown = false;
      gameEnded = false;
      completedTasks = 0;
      ownedEquips.removeAllElements();
      ownedItems.removeAllElements();
      ownedTaskItems.removeAllElements();
      activeTasks.removeAllElements();
   }

   /**
    * parts holds 5-byte groups {rectIndex, x, y, flippedX, transform}. When flipped, each group
    * uses its alternate x and toggles bit 0 of its transform.
    */
   public static void drawSprites(short imageId, byte[] parts, short[][] rects, int x, int y, boolean flip, int depth) {
      for(int i = 0; i < parts.length; i += 5) {
         SpriteRenderer.queueImageFromShorts(imageId, x + parts[i + (flip?3:1)], y + parts[i + 2], rects[parts[i]], 36, (byte)(flip?parts[i + 4] ^ 1:parts[i + 4]), depth);
      }

   }

   /**
    * Walks backwards so that removing entry i does not skip the next one. Each call draws one
    * frame and advances it, so an effect plays once at the draw rate. Draw depth is the effect's y
    * plus depthBase.
    */
   public static void drawEffects(int offsetX, int offsetY, int depthBase) {
      for(int i = effects.size() - 1; i >= 0; --i) {
         int[] effect = (int[])effects.elementAt(i);
         int imageId = -1;
         byte[] frames = null;
         short[][] rects = null;
         short[][] offsets = null;
         byte[][] parts = null;
         int depth = effect[1] + depthBase;
         // In each case below, rects holds source regions, frames maps an effect frame to a rect
         // (-1 draws nothing that frame), and each offsets row gives the x offset when not flipped
         // (column 0), when flipped (column 1) and the y offset (column 3).
         bigSprite = false;
         switch(effect[3]) {
         case 0:
            rects = new short[][]{{0, 0, 36, 38}, {36, 0, 28, 30}, {64, 2, 24, 27}};
            frames = new byte[]{0, 1, 2};
            offsets = new short[][]{{16, 20, 51, -13}, {12, 16, 46, -16}, {10, 14, 45, -18}};
            imageId = 26;
            break;
         case 1:
            rects = new short[][]{{0, 0, 21, 32}};
            frames = new byte[]{0, 0, 0};
            offsets = new short[][]{{10, 11, 161, -129}, {10, 11, 100, -68}, {10, 11, 31, 1}};
            imageId = 27;
            break;
         case 2:
            rects = new short[][]{{0, 0, 11, 11}};
            frames = new byte[]{0, 0, 0, 0, -1, 0, 0, 0};
            offsets = new short[][]{{6, 5, 26, -15}, {-9, 20, 29, -18}, {-18, 29, 41, -30}, {-9, 20, 52, -41}, {102, -101, 137, -136}, {21, -10, 52, -41}, {31, -20, 41, -30}, {21, -10, 29, -18}};
            imageId = 38;
            break;
         case 3:
            rects = new short[][]{{0, 0, 11, 11}};
            frames = new byte[]{0, 0, 0, 0, -1, 0, 0, 0};
            offsets = new short[][]{{6, 5, 26, -15}, {-9, 20, 29, -18}, {-18, 29, 41, -30}, {-9, 20, 52, -41}, {102, -101, 137, -136}, {21, -10, 52, -41}, {31, -20, 41, -30}, {21, -10, 29, -18}};
            imageId = 49;
            break;
         case 4:
            rects = new short[][]{{0, 42, 23, 14}, {23, 15, 40, 41}, {63, 7, 35, 48}, {98, 1, 35, 50}, {135, 0, 26, 31}};
            frames = new byte[]{0, 1, 2, 3, 4};
            offsets = new short[][]{{12, 11, 14, 0}, {20, 20, 41, 0}, {17, 18, 48, 0}, {20, 15, 53, -3}, {12, 14, 55, -24}};
            imageId = 51;
            break;
         case 5:
            rects = new short[][]{{0, 0, 38, 42}};
            frames = new byte[]{0, 0, 0, 0};
            offsets = new short[][]{{-134, 172, 176, -134}, {-84, 122, 126, -84}, {-45, 83, 87, -45}, {0, 38, 42, 0}};
            imageId = 52;
            break;
         case 6:
            rects = new short[][]{{0, 0, 32, 21}};
            frames = new byte[]{0, 0, 0};
            offsets = new short[][]{{-91, 123, 40, -19}, {-45, 77, 40, -19}, {-1, 33, 40, -19}};
            imageId = 53;
            break;
         case 7:
            rects = new short[][]{{0, 0, 33, 17}, {0, 17, 33, 17}};
            frames = new byte[]{0, 1, 0};
            offsets = new short[][]{{-96, 129, 38, -21}, {-56, 88, 39, -22}, {0, 33, 38, -21}};
            imageId = 54;
            break;
         case 8:
            rects = new short[][]{{0, 0, 32, 46}, {32, 0, 32, 46}};
            frames = new byte[]{0, 1, 0, 1, 0, 1};
            offsets = new short[][]{{16, 16, 46, 0}, {16, 16, 45, 0}, {16, 16, 46, 0}, {16, 16, 45, 0}, {16, 16, 46, 0}, {16, 16, 45, 0}};
            imageId = 55;
            break;
         case 9:
            rects = new short[][]{{6, 0, 11, 19}, {3, 0, 17, 31}, {0, 0, 24, 46}};
            frames = new byte[]{0, 1, 2, 2, 2, 2};
            offsets = new short[][]{{6, 5, 20, -1}, {9, 8, 31, 0}, {12, 12, 46, 0}, {12, 12, 46, 0}, {12, 12, 46, 0}, {12, 12, 46, 0}};
            imageId = 56;
            break;
         case 10:
            rects = new short[][]{{0, 0, 30, 34}, {30, 0, 34, 34}};
            frames = new byte[]{0, 1, 0, 1, 0};
            offsets = new short[][]{{-92, 122, 31, 0}, {-63, 97, 34, 0}, {-39, 69, 31, 0}, {-16, 50, 34, 0}, {0, 30, 31, 0}};
            imageId = 28;
            break;
         case 12:
            rects = new short[][]{{0, 0, 49, 23}};
            frames = new byte[]{0, 0, 0};
            offsets = new short[][]{{-94, 143, 41, -18}, {-47, 96, 41, -18}, {0, 49, 41, -18}};
            imageId = 30;
            break;
         case 14:
            rects = new short[][]{{0, 0, 47, 15}, {0, 15, 47, 15}};
            frames = new byte[]{0, 1, 0};
            offsets = new short[][]{{-92, 139, 39, -24}, {-46, 91, 39, -24}, {0, 47, 39, -24}};
            imageId = 32;
            break;
         case 15:
            rects = new short[][]{{0, 24, 12, 18}, {12, 9, 18, 33}, {30, 0, 18, 42}, {48, 7, 18, 35}, {66, 22, 14, 20}};
            frames = new byte[]{0, 1, 2, 3, 4};
            offsets = new short[][]{{7, 5, 16, 2}, {10, 8, 34, -1}, {10, 8, 42, 0}, {10, 8, 45, -10}, {7, 7, 51, -31}};
            imageId = 33;
            break;
         case 16:
            rects = new short[][]{{0, 5, 25, 35}, {26, 0, 25, 40}};
            frames = new byte[]{0, 1, 0, 1};
            offsets = new short[][]{{12, 13, 23, 12}, {12, 13, 29, 11}, {12, 13, 23, 12}, {12, 13, 29, 11}};
            imageId = 34;
            break;
         case 17:
            rects = new short[][]{{0, 6, 24, 15}, {24, 0, 26, 21}, {50, 3, 24, 18}, {75, 1, 24, 20}};
            frames = new byte[]{0, 1, 2, 3, 0, 1, 2, 3};
            offsets = new short[][]{{12, 12, 9, 6}, {13, 13, 15, 6}, {12, 12, 12, 6}, {12, 12, 14, 6}, {12, 12, 9, 6}, {13, 13, 15, 6}, {12, 12, 12, 6}, {12, 12, 14, 6}};
            imageId = 35;
            break;
         case 18:
            bigSprite = true;
            rects = new short[][]{{0, 0, 19, 40}, {19, 0, 26, 40}, {45, 0, 26, 40}, {71, 0, 23, 40}};
            frames = new byte[]{0, 1, 2, 3, 0, 1, 2, 3};
            offsets = new short[][]{{19, 19, 46, -6}, {26, 26, 46, -6}, {26, 26, 46, -6}, {23, 23, 46, -6}, {19, 19, 46, -6}, {26, 26, 46, -6}, {26, 26, 46, -6}, {23, 23, 46, -6}};
            parts = new byte[][]{{0, 0, 0, 19, 0, 0, 19, 0, 0, 1}, {1, 0, 0, 26, 0, 1, 26, 0, 0, 1}, {2, 0, 0, 26, 0, 2, 26, 0, 0, 1}, {3, 0, 0, 23, 0, 3, 23, 0, 0, 1}};
            imageId = 36;
            break;
         case 19:
            rects = new short[][]{{0, 5, 25, 35}, {26, 0, 25, 40}};
            frames = new byte[]{0, 1, 0, 1};
            offsets = new short[][]{{12, 13, 23, 12}, {12, 13, 29, 11}, {12, 13, 23, 12}, {12, 13, 29, 11}};
            imageId = 37;
            break;
         case 20:
            rects = new short[][]{{0, 0, 54, 25}};
            frames = new byte[]{0, 0};
            offsets = new short[][]{{15, 39, 25, 0}, {56, -2, 25, 0}};
            imageId = 39;
            break;
         case 21:
            rects = new short[][]{{0, 0, 45, 41}};
            frames = new byte[]{0, 0, 0};
            offsets = new short[][]{{-96, 141, 132, -91}, {-51, 96, 97, -56}, {0, 45, 41, 0}};
            imageId = 40;
            break;
         case 22:
            rects = new short[][]{{0, 0, 21, 25}, {21, 2, 25, 36}, {46, 8, 25, 30}, {71, 18, 25, 20}};
            frames = new byte[]{0, 1, 2, 3};
            offsets = new short[][]{{11, 10, 25, 0}, {13, 12, 36, 0}, {13, 12, 43, -14}, {13, 12, 43, -24}};
            imageId = 41;
            break;
         case 23:
            rects = new short[][]{{0, 3, 38, 29}, {39, 0, 35, 27}, {75, 0, 32, 29}, {111, 2, 21, 10}};
            frames = new byte[]{0, 1, 2, 3};
            offsets = new short[][]{{18, 20, 47, -18}, {17, 18, 49, -22}, {18, 12, 52, -23}, {8, 18, 52, -42}};
            imageId = 42;
            break;
         case 24:
            bigSprite = true;
            rects = new short[][]{{0, 0, 34, 37}, {34, 0, 37, 27}, {71, 0, 26, 16}, {0, 0, 23, 26}, {0, 0, 15, 11}};
            frames = new byte[]{0, 1, 2, 3, 4};
            offsets = new short[][]{{0, 39, 37, 0}, {0, 34, 37, 0}, {0, 34, 37, 0}, {-12, 35, 26, 0}, {-25, 40, 11, 0}};
            parts = new byte[][]{{0, 0, 0, 5, 0, 1, 2, -9, 0, 0}, {0, 0, 0, 0, 0, 2, 3, -19, 5, 0}, {0, 0, 0, 0, 0}, {3, 0, 0, 0, 0}, {4, 0, 0, 0, 0}};
            imageId = 43;
            break;
         case 25:
            rects = new short[][]{{0, 0, 23, 22}, {23, 0, 29, 29}, {9, 29, 31, 32}};
            frames = new byte[]{0, 1, 2};
            offsets = new short[][]{{12, 11, 11, 11}, {15, 14, 13, 16}, {16, 15, 16, 16}};
            imageId = 44;
            break;
         case 26:
            rects = new short[][]{{0, 0, 20, 25}, {20, 0, 16, 20}, {36, 0, 20, 23}, {56, 0, 22, 25}, {78, 0, 14, 18}};
            frames = new byte[]{4, 1, 2, 3, 0, 0};
            offsets = new short[][]{{7, 7, 34, -16}, {8, 8, 42, -22}, {10, 10, 52, -29}, {11, 11, 60, -35}, {10, 10, 61, -36}, {10, 10, 61, -36}};
            imageId = 45;
            break;
         case 27:
            rects = new short[][]{{0, 38, 23, 12}, {23, 7, 25, 43}, {48, 3, 24, 45}, {72, 0, 21, 40}};
            frames = new byte[]{0, 1, 2, 3};
            offsets = new short[][]{{9, 14, 12, 0}, {12, 13, 43, 0}, {10, 14, 45, 0}, {12, 9, 47, -7}};
            imageId = 46;
            break;
         case 28:
            rects = new short[][]{{0, 0, 38, 38}, {44, 2, 35, 34}, {83, 4, 31, 31}, {3, 44, 23, 23}, {29, 45, 22, 22}, {54, 42, 28, 28}, {84, 38, 33, 33}};
            frames = new byte[]{0, 1, 2, 3, 4, 5, 6};
            offsets = new short[][]{{20, 18, 44, -6}, {18, 17, 41, -7}, {15, 16, 39, -8}, {11, 12, 35, -12}, {11, 11, 34, -12}, {14, 14, 37, -9}, {18, 15, 41, -8}};
            imageId = 47;
            break;
         case 29:
            rects = new short[][]{{0, 0, 51, 56}, {51, 7, 45, 44}, {96, 9, 41, 39}};
            frames = new byte[]{0, 1, 2};
            offsets = new short[][]{{29, 22, 66, -10}, {26, 19, 58, -14}, {23, 18, 54, -15}};
            imageId = 48;
            break;
         case 30:
            rects = new short[][]{{0, 5, 19, 19}, {20, 0, 29, 29}};
            frames = new byte[]{0, 1};
            offsets = new short[][]{{10, 9, 40, -21}, {15, 14, 45, -16}};
            imageId = 50;
            break;
         case 31:
            rects = new short[][]{{0, 0, 22, 12}};
            frames = new byte[]{0, 0, 0, 0, 0};
            offsets = new short[][]{{11, 11, 0, 0}, {11, 11, 0, -3}, {11, 11, 0, -6}, {11, 11, 0, -3}, {11, 11, 0, 0}};
            imageId = 127;
         }

         // For example, kind 4 at frame 2 with no flip, placed at (50, 80), draws rect
         // {63,7,35,48} at x 50-17=33 and y 80+0.
         if(frames[effect[2]] >= 0) {
            if(!bigSprite) {
               SpriteRenderer.queueImageFromShorts(imageId, offsetX + effect[0] - offsets[effect[2]][effect[4] == 0?0:1], offsetY + effect[1] + offsets[effect[2]][3], rects[frames[effect[2]]], 36, (byte)effect[4], depth);
            } else {
               drawSprites((short)imageId, parts[frames[effect[2]]], rects, offsetX + effect[0] - offsets[effect[2]][effect[4] == 0?0:1], offsetY + effect[1] + offsets[effect[2]][3], effect[4] != 0, depth);
            }
         }

         ++effect[2];
         // Kinds 1 and 6 hand over to kind 30, and kind 7 to kind 29, at the same spot and flip.
         // The new entry is appended past index i, so it is first drawn on the next call.
         if(effect[2] >= frames.length) {
            effects.removeElementAt(i);
            switch(effect[3]) {
            case 1:
            case 6:
               addEffect(effect[0], effect[1], 30, effect[4]);
               break;
            case 7:
               addEffect(effect[0], effect[1], 29, effect[4]);
            }
         }
      }

   }

   /**
    * Centres the shape on (x, y). When large is false, both dimensions shrink by 2, and callers
    * alternate the flag to make the shadow pulse.
    */
   public static void drawShadow(int x, int y, int width, int height, int color, int depth, boolean large) {
      if(!large) {
         width += -2;
         height += -2;
      }

      SpriteRenderer.queueRect((byte)2, x - width / 2, y - height / 2, width, height, 0, 360, true, 20, color, depth);
   }

   // entry layout: {x, y, frame, kind, flip}
   public static void addEffect(int x, int y, int kind, int flip) {
      effects.addElement(new int[]{x, y, 0, kind, flip});
   }

   // entry layout: {imageId, value, xOffset, yOffset, frame}
   public static void addNumberEffect(int imageId, int value, int xOffset, int yOffset) {
      numberEffects.addElement(new int[]{imageId, value, xOffset, yOffset, 0});
   }

   /**
    * Each call reveals one more digit, starting with the most significant, and every digit follows
    * bounceOffsets from its own first frame. Negative values are shown by their magnitude. The
    * image is a strip of 11 equal cells: digits 0 to 9, then cell 10, which is drawn one cell to
    * the left of the number.
    */
   public static void drawNumbers(int x, int y, int depth) {
      for(int i = numberEffects.size() - 1; i >= 0; --i) {
         int[] entry = (int[])numberEffects.elementAt(i);
         int imageId = entry[0];
         int value = entry[1];
         int xOffset = entry[2];
         int yOffset = entry[3];
         int frame = entry[4];
         if(value < 0) {
            value = Math.abs(value);
         }

         int digitCount = 0;
         int[] digits = new int[10];

         // The do-while records digits from least significant up and gives 0 one digit. Ten slots
         // are enough for any int magnitude.
         do {
            digits[digitCount] = value % 10;
            value /= 10;
            ++digitCount;
         } while(value > 0);

         int digitWidth = SpriteRenderer.getImageById(imageId).getWidth() / 11;
         int digitHeight = SpriteRenderer.getImageById(imageId).getHeight();
         // Centres the number on xOffset: three 8-px digits start 12 px left of it, with 1 px of
         // spacing added between digits.
         int drawX = xOffset - digitWidth * digitCount / 2;
         SpriteRenderer.queueImageRegion(imageId, x + drawX - digitWidth, y + yOffset, 10 * digitWidth, 0, digitWidth, digitHeight, 36, (byte)0, yOffset + depth);

         for(int d = digitCount - 1; d >= 0; drawX += 1 + digitWidth) {
            if(digitCount - 1 - d <= frame) {
               SpriteRenderer.queueImageRegion(imageId, x + drawX, y + yOffset + bounceOffsets[Math.min(bounceOffsets.length - 1, frame - (digitCount - 1 - d))], digits[d] * digitWidth, 0, digitWidth, digitHeight, 36, (byte)0, yOffset + depth);
            }

            --d;
         }

         ++entry[4];
         // For 305 (three digits) the entry lasts 5+3-1 = 7 calls. At its last frame, 6, the final
         // digit is at bounce index 4, back on the baseline.
         if(entry[4] >= bounceOffsets.length + digitCount - 1) {
            numberEffects.removeElementAt(i);
         }
      }

   }

   /**
    * Clears the 128x160 screen to black before the starfield, which draws straight to the Graphics
    * object.
    */
   public void paintFrame(Graphics g) {
      g.setClip(0, 0, 128, 160);
      g.setColor(0);
      g.fillRect(0, 0, 128, 160);
      this.drawStars(g);
   }

   /**
    * Scatters stars over the screen relative to its centre, using >>> 1 so the modulus sees a
    * non-negative number. A star exactly at the centre would project to the centre at every depth,
    * so it is nudged to x 10. The frame delay is lowered to 20 for the effect.
    */
   static void initStars() {
      starFrame = 0;
      GameMIDlet.sleepMillis = 20;
      starX = new short[STAR_TOTAL];
      starY = new short[STAR_TOTAL];
      starZ = new short[STAR_TOTAL];

      for(int i = 0; i < STAR_TOTAL; ++i) {
         starX[i] = (short)((random.nextInt() >>> 1) % 128 - starCenterX);
         starY[i] = (short)((random.nextInt() >>> 1) % 160 - starCenterY);
         starZ[i] = (short)((random.nextInt() >>> 1) % STAR_DEPTH);
         if(starX[i] == 0 && starY[i] == 0) {
            starX[i] = 10;
         }
      }

      viewport.setCamera(0, 0);
      GameScreen.changeState((byte)50);
   }

   /**
    * Each star comes 4 depth units closer per frame and is projected as x*64/(32+z): the factor is
    * about 0.48 at z 100, 2 at z 0 and 64 at z -31. Wrapping below -31 keeps the divisor at 1 or
    * more.
    */
   void drawStars(Graphics g) {
      for(int i = 0; i < STAR_TOTAL; ++i) {
         starZ[i] = (short)(starZ[i] - 4);
         if(starZ[i] < -31) {
            starZ[i] = STAR_DEPTH;
         }

         int sx = starX[i] * 64 / (32 + starZ[i]);
         int sy = starY[i] * 64 / (32 + starZ[i]);
         sx += starCenterX;
         sy += starCenterY;
         // A star projected off screen goes back to the far depth and flies in again.
         if(sx < 0 || sx > 2 * starCenterX) {
            starZ[i] = STAR_DEPTH;
         }

         if(sy < 0 || sy > 2 * starCenterY) {
            starZ[i] = STAR_DEPTH;
         }

         // Setting RGB colours by depth makes far stars mid grey, middle ones light grey and near
         // ones white.
         if(starZ[i] > 50) {
            g.setColor(8421504);
         } else if(starZ[i] > 25) {
            g.setColor(12632256);
         } else {
            g.setColor(16777215);
         }

         // (100 - z) / 50 is 0 or 1 for z above 0, and 2 for z from 0 down to -31, so stars are 1
         // or 2 px.
         int size = (STAR_DEPTH - starZ[i]) / 50;
         if(size == 0) {
            size = 1;
         }

         g.fillRect(sx, sy, size, size);
      }

      // Image 185 alternates between two 15-px frames every five global frames, centred on the
      // screen.
      int frame = GameMIDlet.frameCount % 10 / 5;
      SpriteRenderer.drawRegionOf(g, 185, starCenterX - 8, starCenterY - 8, 15 * frame, 0, 15, 15, 20, 0);
      ++starFrame;
      // From frame 100 a white disc grows 10 px in radius per frame. From frame 117 it flashes
      // between white and black, and at frame 124, when the radius is 240, the normal delay of 50
      // returns and the state changes.
      if(starFrame >= 100) {
         if(starFrame >= 117) {
            g.setColor(starFrame % 2 == 0?16777215:0);
         } else {
            g.setColor(16777215);
         }

         int radius = (starFrame - 100) * 10;
         g.fillArc(starCenterX - radius, starCenterY - radius, radius * 2, radius * 2, 0, 360);
      }

      if(starFrame >= 124) {
         GameMIDlet.sleepMillis = 50;
         GameScreen.changeState((byte)7);
      }

   }

   /**
    * Spreads particles over the 128x160 screen. A velocity is 0 when its mode is 0, and otherwise
    * 1 to 3 plus the mode: mode 2 gives 3 to 5. duration becomes particleTimer.
    */
   public static void initParticles(int type, int velXMode, int velYMode, int count, int duration) {
      particleType = type;
      particleVelXMode = velXMode;
      particleVelYMode = velYMode;
      particleCount = count;
      particlePos = new short[particleCount][2];
      particleVel = new byte[particleCount][2];
      particleKind = new byte[particleCount];
      particleLife = new byte[particleCount];

      for(int i = 0; i < particleCount; ++i) {
         particlePos[i][0] = (short)(randomInt(9999) % 128);
         particlePos[i][1] = (short)(randomInt(9999) % 160);
         particleVel[i][0] = (byte)(particleVelXMode == 0?0:randomInt(9999) % 3 + 1 + particleVelXMode);
         particleVel[i][1] = (byte)(particleVelYMode == 0?0:randomInt(9999) % 3 + 1 + particleVelYMode);
         switch(particleType) {
         case 0:
            particleKind[i] = (byte)randomInt(1);
            break;
         case 1:
            particleKind[i] = (byte)randomInt(5);
            break;
         case 2:
            particleKind[i] = (byte)randomInt(2);
         }

         // Life is 2 up to 160 / vy frames, for example 2 to 40 at vy 4. The vertical velocity
         // must not be 0, because it is a divisor here.
         particleLife[i] = (byte)(randomInt(160 / particleVel[i][1] - 2) + 2);
      }

      particleTimer = duration;
   }

   /**
    * Respawns a particle in screen space at the top edge. x is 0 to 255, or -128 to 127 when the
    * horizontal mode is negative.
    */
   private static void resetParticle(int index) {
      particleVel[index][0] = (byte)(particleVelXMode == 0?0:randomInt(9999) % 3 + 1 + particleVelXMode);
      particleVel[index][1] = (byte)(particleVelYMode == 0?0:randomInt(9999) % 3 + 1 + particleVelYMode);
      particlePos[index][0] = (short)(randomInt(9999) % 256 - (particleVelXMode < 0?128:0));
      particlePos[index][1] = 0;
      switch(particleType) {
      case 0:
         particleKind[index] = (byte)randomInt(1);
         break;
      case 1:
         particleKind[index] = (byte)randomInt(5);
         break;
      case 2:
         particleKind[index] = (byte)randomInt(2);
      }

      particleLife[index] = (byte)(randomInt(160 / particleVel[index][1] - 2) + 2);
   }

   /**
    * Respawns a particle in map space: x anywhere across mapSize[0] * tileHeight pixels, and y at
    * the camera's top.
    */
   private static void resetParticleAt(int index) {
      particlePos[index][0] = (short)(randomInt(9999) % (viewport.mapSize[0] * viewport.tileHeight));
      particlePos[index][1] = (short)viewport.cameraY;
      particleVel[index][0] = (byte)(particleVelXMode == 0?0:randomInt(9999) % 3 + 1 + particleVelXMode);
      particleVel[index][1] = (byte)(particleVelYMode == 0?0:randomInt(9999) % 3 + 1 + particleVelYMode);
      switch(particleType) {
      case 0:
         particleKind[index] = (byte)randomInt(1);
         break;
      case 1:
         particleKind[index] = (byte)randomInt(5);
         break;
      case 2:
         particleKind[index] = (byte)randomInt(2);
      }

      particleLife[index] = (byte)(randomInt(160 / particleVel[index][1] - 2) + 2);
   }

   /**
    * While the timer is non-zero, a dead particle is respawned this call without moving, and a
    * live one moves by its velocity and loses one frame of life.
    */
   public static void updateParticles(boolean onMap) {
      if(particleTimer != 0) {
         for(int i = 0; i < particleCount; ++i) {
            if(particleLife[i] <= 0) {
               if(onMap) {
                  resetParticleAt(i);
               } else {
                  resetParticle(i);
               }
            } else {
               particlePos[i][0] += particleVel[i][0];
               particlePos[i][1] += particleVel[i][1];
               --particleLife[i];
            }
         }

      }
   }

   /**
    * Draws nothing while particleTimer is 0. Type 2 particles are filled shapes 1, 3 or 5 px
    * across, following their kind.
    */
   public static void drawParticles(int x, int y, int depth) {
      if(particleTimer != 0) {
         for(int i = 0; i < particleCount; ++i) {
            switch(particleType) {
            case 0:
               SpriteRenderer.queueImageFromBytes(29, x + particlePos[i][0], y + particlePos[i][1], dustRects[particleKind[i]], 20, (byte)0, depth);
               break;
            case 1:
               SpriteRenderer.queueImageFromBytes(186, x + particlePos[i][0], y + particlePos[i][1], sparkRects[particleKind[i]], 20, (byte)0, depth);
               break;
            case 2:
               SpriteRenderer.queueRect((byte)2, x + particlePos[i][0], y + particlePos[i][1], particleKind[i] * 2 + 1, particleKind[i] * 2 + 1, 0, 360, true, 20, 16777215, depth);
            }
         }

         // Only positive timers count down, once per draw, so a negative duration never runs out.
         if(particleTimer > 0) {
            --particleTimer;
         }

      }
   }

   /**
    * Releases every cached image before handing the enemy selection and the party to the battle
    * screen, and stops the particles.
    */
   public void prepareBattle() {
      SpriteRenderer.releaseImagesExcept(new int[0]);
      this.game.battleScreen.setup(selection, partyIds);
      particleTimer = 0;
   }

   /**
    * Shows the first dialogLineLen characters on one line and all the rest on a second line,
    * without further wrapping, so a long text runs past the second line.
    */
   void drawLongText(String text) {
      byte lineLen = this.dialogLineLen;
      String firstLine = text.substring(0, Math.min(lineLen, text.length()));
      SpriteRenderer.queueOutlinedText((byte)4, firstLine, 12, Screen.screenHeight - 36 + this.game.fontHeight / 2, 36, 0, 16777215, 650);
      if(this.dialogLineLen < text.length()) {
         String secondLine = text.substring(this.dialogLineLen, text.length());
         SpriteRenderer.queueOutlinedText((byte)4, secondLine, 12, Screen.screenHeight - 16 + this.game.fontHeight / 2, 36, 0, 16777215, 650);
      }

   }

   /**
    * Format: a short count, then count rows of four shorts. Any failure is printed; a missing
    * resource throws NullPointerException on the first read, which is caught, so null is returned.
    */
   public short[][] loadShortTable(String path) {
      DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream(path));
      short[][] table = null;

      try {
         short count = input.readShort();
         table = new short[count][4];

         for(int i = 0; i < count; ++i) {
            table[i][0] = input.readShort();
            table[i][1] = input.readShort();
            table[i][2] = input.readShort();
            table[i][3] = input.readShort();
         }

         input.close();
      } catch (IOException e) {
         e.printStackTrace();
      } catch (Exception e) {
         e.printStackTrace();
      }

      return table;
   }

   /**
    * Format: a signed byte count, then for each row a byte giving a number of 5-byte groups,
    * followed by those bytes. These are the same groups drawSprites reads. A count above 127 reads
    * as negative, and the exception it causes leaves the result null.
    */
   public byte[][] loadByteTable(String path) {
      DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream(path));
      byte[][] table = null;

      try {
         byte count = input.readByte();
         table = new byte[count][];

         for(int i = 0; i < count; ++i) {
            int length = input.readByte() * 5;
            table[i] = new byte[length];

            for(int j = 0; j < length; ++j) {
               table[i][j] = input.readByte();
            }
         }

         input.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      return table;
   }

   // bomb row: {x, y, direction, state, step, animFrame, approachDivisor}
   public void loadBombFrames() {
      this.bombs = null;
      // Pads the scene number to three digits: scene 7 reads /bomb/007.dat, 53 reads /bomb/053.dat
      // and 120 reads /bomb/120.dat. A missing file leaves bombs null, which switches bombs off
      // for the scene.
      short[][] rows = loadRaggedShorts("/bomb/" + (sceneNumber > 99?"":(sceneNumber < 10?"00":"0")) + sceneNumber + ".dat");
      if(rows == null) {
         return;
      } else {
         this.bombs = new short[rows.length][7];

         for(int i = 0; i < this.bombs.length; ++i) {
            // Source columns 1 and 2 are the position, with x shifted by 8 to match the player
            // reference in updateBombs. Column 4 is a patrol direction, or -1 for a bomb that
            // stays put.
            this.bombs[i][0] = (short)(rows[i][1] + 8);
            this.bombs[i][1] = rows[i][2];
            if(rows[i][4] == -1) {
               this.bombs[i][2] = 0;
               this.bombs[i][3] = 0;
            } else {
               this.bombs[i][2] = rows[i][4];
               this.bombs[i][3] = 1;
               // A random start step of 0 to 12 also moves the bomb 3 px per step along +x
               // (direction 0) or +y (direction 2), so patrols are out of step with each other.
               this.bombs[i][4] = (short)randomInt(12);
               switch(this.bombs[i][2]) {
               case 0:
                  this.bombs[i][0] += this.bombs[i][4] * 3;
                  break;
               case 2:
                  this.bombs[i][1] += this.bombs[i][4] * 3;
               }
            }

            this.bombs[i][5] = (short)randomInt(this.bombFrames.length - 1);
         }

      }
   }

   /**
    * Integer division truncates toward zero, so a short distance gives a zero step; (0, 0) is
    * replaced by (1, 1) so the mover never stalls. For example, from (0, 0) to (25, 5) with
    * divisor 10 the step is (2, 0). divisor must be non-zero.
    */
   public static short[] computeStep(int fromX, int fromY, int toX, int toY, int divisor) {
      short[] step = new short[2];
      step[0] = (short)((toX - fromX) / divisor);
      step[1] = (short)((toY - fromY) / divisor);
      if(step[0] == 0 && step[1] == 0) {
         step[0] = 1;
         step[1] = 1;
      }

      return step;
   }

   /**
    * Runs only while the scene is ready, has enemies and no scene event is pending. Per bomb,
    * state 0 waits, 1 patrols, 2 chases, 3 becomes 4 on the next tick, and 4 is skipped here and
    * in drawBombs.
    */
   public void updateBombs() {
      if(this.bombs == null) {
         return;
      } else if(viewport.enemies != null && SceneScript.ready && !EventScript.scenePending) {
         // The player's reference point is shifted by (+8, -8), which matches the +8 x shift
         // applied to bombs in loadBombFrames.
         int playerX = npcs[currentNpc].x + 8;
         int playerY = npcs[currentNpc].y - 8;

         for(int i = 0; i < this.bombs.length; ++i) {
            if(this.bombs[i][3] != 4) {
               int dx;
               int dy;
               switch(this.bombs[i][3]) {
               case 0:
                  if(!this.hidden && Math.abs(this.bombs[i][0] - playerX) < 31 && Math.abs(this.bombs[i][1] - playerY) < 31) {
                     this.bombs[i][3] = 2;
                     this.bombs[i][6] = 10;
                  }
                  break;
               case 1:
                  // Direction 0 moves +x, 1 moves -x, 2 moves +y and 3 moves -y, each by 3 px per
                  // tick. After 13 ticks, XOR 1 swaps 0 with 1 and 2 with 3, reversing the patrol.
                  dx = this.bombs[i][2] == 0?1:(this.bombs[i][2] == 1?-1:0);
                  dy = this.bombs[i][2] == 2?1:(this.bombs[i][2] == 3?-1:0);
                  this.bombs[i][0] += dx * 3;
                  this.bombs[i][1] += dy * 3;
                  ++this.bombs[i][4];
                  if(this.bombs[i][4] > 12) {
                     this.bombs[i][4] = 0;
                     this.bombs[i][2] = (short)(this.bombs[i][2] ^ 1);
                  }

                  // Inside a 30-px box on both axes, a visible player starts a chase with divisor
                  // 10.
                  if(!this.hidden && Math.abs(this.bombs[i][0] - playerX) < 31 && Math.abs(this.bombs[i][1] - playerY) < 31) {
                     this.bombs[i][3] = 2;
                     this.bombs[i][6] = 10;
                  }
                  break;
               case 2:
                  if(Math.abs(this.bombs[i][0] - playerX) < 31 && Math.abs(this.bombs[i][1] - playerY) < 31) {
                     // Each tick covers 1/divisor of the remaining gap, and the divisor drops
                     // toward 1, so the approach speeds up. From (100, 50) toward (120, 50) the
                     // first step is (2, 0), and the next uses divisor 9.
                     short[] step = computeStep(this.bombs[i][0], this.bombs[i][1], playerX, playerY, this.bombs[i][6]);
                     if(this.bombs[i][6] > 1) {
                        this.bombs[i][6] = (short)(this.bombs[i][6] - 1);
                     }

                     this.bombs[i][0] += step[0];
                     this.bombs[i][1] += step[1];
                     // A catch needs the bomb within 8 px, game state 7 and the player's x equal
                     // to curX and y equal to curY + 1.
                     if(Math.abs(this.bombs[i][0] - playerX) < 8 && Math.abs(this.bombs[i][1] - playerY) < 8 && GameScreen.currentState == 7 && npcs[currentNpc].x == npcs[currentNpc].curX && npcs[currentNpc].y == npcs[currentNpc].curY + 1) {
                        this.bombs[i][3] = 3;
                        this.startBombRun();
                     }
                     break;
                  }

                  // Leaving the box ends the chase in state 0, so a former patrol bomb then stays
                  // put.
                  this.bombs[i][3] = 0;
                  break;
               case 3:
                  this.bombs[i][3] = 4;
               }

               // The animation frame wraps through the six bombFrames entries on every tick,
               // whatever the state.
               ++this.bombs[i][5];
               if(this.bombs[i][5] >= this.bombFrames.length) {
                  this.bombs[i][5] = 0;
               }
            }
         }

      } else {
         return;
      }
   }

   public void drawBombs() {
      if(this.bombs != null && viewport.enemies != null) {
         for(int i = 0; i < this.bombs.length; ++i) {
            if(this.bombs[i][3] != 4) {
               // The shadow is 16x6, centred on the bomb, and switches size every three global
               // frames.
               drawShadow(this.bombs[i][0], this.bombs[i][1], 16, 6, 0, 0, GameMIDlet.frameCount % 6 / 3 == 0);
               // Image 14 is cut into 16x35 columns chosen through bombFrames. The depth is y +
               // 30.
               SpriteRenderer.queueImageRegion(14, this.bombs[i][0] - 8, this.bombs[i][1] - 3, 16 * this.bombFrames[this.bombs[i][5]], 0, 16, 35, 36, (byte)0, this.bombs[i][1] + 30);
            }
         }

      }
   }

   /**
    * Format: a short count, then for each row a short length followed by that many shorts. On
    * failure the error is printed and the table may be null or partly filled.
    */
   public short[][] loadShortArrays(String path) {
      DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream(path));
      short[][] table = null;

      try {
         short count = input.readShort();
         table = new short[count][];

         for(int i = 0; i < count; ++i) {
            short length = input.readShort();
            table[i] = new short[length];

            for(int j = 0; j < length; ++j) {
               table[i][j] = input.readShort();
            }
         }

         input.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      return table;
   }

   /**
    * Each record is a short length with that many UTF-8 name bytes, then the same for the
    * description; readFully waits for every byte. On failure a message is printed, and entries
    * after the failing one stay null.
    */
   public static void loadTaskItems() {
      try {
         DataInputStream input = new DataInputStream("".getClass().getResourceAsStream("/dat/taskItem.dat"));
         short count = input.readShort();
         taskItems = new Entry[count];

         for(int i = 0; i < count; ++i) {
            taskItems[i] = new Entry();
            byte[] nameBytes = new byte[input.readShort()];
            input.readFully(nameBytes);
            taskItems[i].name = new String(nameBytes, "UTF-8");
            byte[] textBytes = new byte[input.readShort()];
            input.readFully(textBytes);
            taskItems[i].description = new String(textBytes, "UTF-8");
         }

         input.close();
      } catch (Exception e) {
         System.out.println("taskItem load error!!!");
      }

   }

   public static void loadItems() {
      try {
         DataInputStream input = new DataInputStream("".getClass().getResourceAsStream("/dat/item.dat"));
         short count = input.readShort();
         items = new BattleUnit[count];

         for(int i = 0; i < count; ++i) {
            items[i] = new BattleUnit();
            byte[] bytes = new byte[input.readShort()];
            input.readFully(bytes);
            items[i].name = new String(bytes, "UTF-8");
            bytes = new byte[input.readShort()];
            input.readFully(bytes);
            items[i].description = new String(bytes, "UTF-8");
            // The fifteen shorts after the two strings are read in file order, so these lines must
            // keep the order of the data file.
            items[i].targetMode = input.readShort();
            items[i].menuLocked = input.readShort();
            items[i].attack = input.readShort();
            items[i].hpGain = input.readShort();
            items[i].hpPercent = input.readShort();
            items[i].mpGain = input.readShort();
            items[i].mpPercent = input.readShort();
            items[i].maxHpGain = input.readShort();
            items[i].maxMpGain = input.readShort();
            items[i].accuracy = input.readShort();
            items[i].resist = input.readShort();
            items[i].speedGain = input.readShort();
            items[i].reusable = input.readShort();
            items[i].cureMode = input.readShort();
            items[i].price = input.readShort();
         }

         input.close();
      } catch (Exception e) {
         System.out.println("item load error!!!");
      }

   }

   public static void loadEquips() {
      try {
         DataInputStream input = new DataInputStream("".getClass().getResourceAsStream("/dat/equip.dat"));
         short count = input.readShort();
         equips = new Flags[count];

         for(int i = 0; i < count; ++i) {
            equips[i] = new Flags();
            byte[] bytes = new byte[input.readShort()];
            input.readFully(bytes);
            equips[i].name = new String(bytes, "UTF-8");
            bytes = new byte[input.readShort()];
            input.readFully(bytes);
            equips[i].description = new String(bytes, "UTF-8");
            // The thirteen shorts after the strings follow the file's field order.
            equips[i].slot = input.readShort();
            equips[i].attackBonus = input.readShort();
            equips[i].defenseBonus = input.readShort();
            equips[i].speedBonus = input.readShort();
            equips[i].dodgeBonus = input.readShort();
            equips[i].hpBonus = input.readShort();
            equips[i].mpBonus = input.readShort();
            equips[i].requiredLevel = input.readShort();
            equips[i].owner = input.readShort();
            equips[i].immuneStatus = input.readShort();
            equips[i].statusType = input.readShort();
            equips[i].statusRate = input.readShort();
            equips[i].price = input.readShort();
         }

         input.close();
      } catch (Exception e) {
         System.out.println("equip load error!!!");
      }

   }

   public static void loadSkills() {
      try {
         DataInputStream input = new DataInputStream("".getClass().getResourceAsStream("/dat/skill.dat"));
         short count = input.readShort();
         skills = new HeroStats[count];

         for(int i = 0; i < count; ++i) {
            skills[i] = new HeroStats();
            byte[] bytes = new byte[input.readShort()];
            input.readFully(bytes);
            skills[i].title = new String(bytes, "UTF-8");
            bytes = new byte[input.readShort()];
            input.readFully(bytes);
            skills[i].description = new String(bytes, "UTF-8");
            // The nineteen shorts after the strings follow the file's field order.
            skills[i].targetMode = input.readShort();
            skills[i].menuLocked = input.readShort();
            skills[i].animKind = input.readShort();
            skills[i].effectId = input.readShort();
            skills[i].hitEffectId = input.readShort();
            skills[i].hpCost = input.readShort();
            skills[i].mpCost = input.readShort();
            skills[i].damageMode = input.readShort();
            skills[i].power = input.readShort();
            skills[i].bonus = input.readShort();
            skills[i].attackBuff = input.readShort();
            skills[i].defenseBuff = input.readShort();
            skills[i].speedBuff = input.readShort();
            skills[i].dodgeBuff = input.readShort();
            skills[i].statusRate = input.readShort();
            skills[i].critBonus = input.readShort();
            skills[i].statusType = input.readShort();
            skills[i].statusTurns = input.readShort();
            skills[i].cureMode = input.readShort();
         }

         input.close();
      } catch (Exception e) {
         System.out.println("skill load error!!!");
      }

   }

   /**
    * Each record holds a name, stats 0 and 1, a skill-list string, two ints for maximum HP and MP,
    * and then stats 2 to 9. The stat slots are filled out of index order so that they follow the
    * file order.
    */
   public static void loadProps() {
      try {
         DataInputStream input = new DataInputStream("".getClass().getResourceAsStream("/dat/prop.dat"));
         short count = input.readShort();
         AnimationData.names = new String[count];
         AnimationData.skillLists = new byte[count][];
         AnimationData.stats = new short[count][10];
         AnimationData.maxHpMp = new int[count][2];

         for(int i = 0; i < count; ++i) {
            byte[] bytes = new byte[input.readShort()];
            input.readFully(bytes);
            AnimationData.names[i] = new String(bytes, "UTF-8");
            AnimationData.stats[i][0] = input.readShort();
            AnimationData.stats[i][1] = input.readShort();
            bytes = new byte[input.readShort()];
            input.readFully(bytes);
            String skillText = (new String(bytes, "UTF-8")).trim();
            // After trimming, the text "Null" means no skills and leaves a null list; any other
            // text is a comma-separated list of ids, each parsed into a byte.
            if(!skillText.equals("Null")) {
               String[] ids = EventScript.splitTokens(skillText, ",");
               AnimationData.skillLists[i] = new byte[ids.length];

               for(int j = 0; j < ids.length; ++j) {
                  AnimationData.skillLists[i][j] = (byte)EventScript.parseIntValue(ids[j]);
               }
            } else {
               AnimationData.skillLists[i] = null;
            }

            AnimationData.maxHpMp[i][0] = input.readInt();
            AnimationData.maxHpMp[i][1] = input.readInt();
            AnimationData.stats[i][2] = input.readShort();
            AnimationData.stats[i][3] = input.readShort();
            AnimationData.stats[i][4] = input.readShort();
            AnimationData.stats[i][5] = input.readShort();
            AnimationData.stats[i][6] = input.readShort();
            AnimationData.stats[i][7] = input.readShort();
            AnimationData.stats[i][8] = input.readShort();
            AnimationData.stats[i][9] = input.readShort();
         }

         input.close();
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println("人物属性 load error!!!");
      }

   }

   /**
    * Returns null at once when the resource is missing, which loadBombFrames reads as no bombs.
    * The format is a short count, then for each row a signed byte length and that many shorts, so
    * rows hold at most 127 values.
    */
   public static short[][] loadRaggedShorts(String path) {
      InputStream stream = "".getClass().getResourceAsStream(path);
      if(stream == null) {
         return null;
      } else {
         DataInputStream input = new DataInputStream(stream);
         short[][] table = null;

         try {
            short count = input.readShort();
            table = new short[count][];

            for(int i = 0; i < count; ++i) {
               byte length = input.readByte();
               table[i] = new short[length];

               for(int j = 0; j < length; ++j) {
                  table[i][j] = input.readShort();
               }
            }

            input.close();
         } catch (Exception e) {
            e.printStackTrace();
         }

         return table;
      }
   }

   /**
    * Fires any callback still pending before storing the new one, so an earlier callback is never
    * dropped without running.
    */
   public static void setFilmCallback(EventScript script, String label) {
      runFilmCallback();
      filmScript = script;
      filmLabel = label;
   }

   /**
    * The callback runs once: the script jumps to the label, and both fields are then cleared.
    * updateLetterbox calls this when the bars stop moving.
    */
   public static void runFilmCallback() {
      if(filmScript != null) {
         filmScript.jumpTo(filmLabel);
         filmScript = null;
         filmLabel = null;
      }
   }
}
