import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {
   static int baseLevel = 1;
   static int zoneLevel = 1;
   public static Monster[] heroes = new Monster[4];
   public static HeroStats[] skills;
   public static BattleUnit[] items;
   public static Flags[] equips;
   public static Entry[] taskItems;
   public static byte[] deckBytes;
   public static byte[] selection;
   GameScreen game;
   public static Screen viewport;
   static Actor[] npcs;
   public static int gold = 0;
   public static Vector taskDone = new Vector();
   public static Vector rewards = new Vector();
   public static Vector taken = new Vector();
   public static byte currentNpc;
   static int levelNumber;
   static Random random = new Random();
   public static boolean gameStarted = false;
   static int taskCount;
   static String[][] taskTable;
   static Vector activeTasks = new Vector();
   static int spawnX = -1;
   static int spawnY = -1;
   static int spawnLevel = -1;
   static boolean spawnFlag;
   boolean hidden;
   byte speed = 1;
   byte frameStep = 1;
   static byte shuffleCount;
   private static Vector moveQueue = new Vector();
   static int scrollVel;
   int scrollPos;
   static final int SCROLL_MAX = 30;
   static boolean firstRun = true;
   static boolean needsLoad;
   public static int cameraX;
   public static int cameraY;
   static boolean cameraLocked = false;
   byte blinkStep;
   boolean blinkOn;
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
   public static boolean bigSprite;
   public static Vector effects = new Vector();
   static Vector numberEffects = new Vector();
   static byte[] bounceOffsets = new byte[]{0, -3, -6, -3, 0};
   static final short STAR_TOTAL = 150;
   static final short STAR_DEPTH = 100;
   static int starCenterX = 64;
   static int starCenterY = 80;
   static short[] starX;
   static short[] starY;
   static short[] starZ;
   static int starFrame;
   Image backImage;
   public static short[][] particlePos;
   public static byte[][] particleVel;
   public static byte[] particleKind;
   public static byte[] particleLife;
   static int particleType;
   static int particleVelXMode;
   static int particleVelYMode;
   static int particleCount;
   static int particleTimer;
   static byte[][] dustRects = new byte[][]{{(byte)0, (byte)0, (byte)19, (byte)19}, {(byte)20, (byte)0, (byte)13, (byte)13}};
   static byte[][] sparkRects = new byte[][]{{(byte)0, (byte)0, (byte)22, (byte)22}, {(byte)22, (byte)0, (byte)18, (byte)20}, {(byte)0, (byte)22, (byte)14, (byte)18}, {(byte)14, (byte)27, (byte)13, (byte)13}, {(byte)27, (byte)27, (byte)13, (byte)13}, {(byte)33, (byte)20, (byte)7, (byte)7}};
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
   byte[] bombFrames = new byte[]{0, 0, 1, 1, 2, 2};
   static EventScript dialogOwner;
   static String pendingDialogText;

   public GameScene() {
      this.game = GameScreen.instance;
      viewport = new Screen(this, 128, 160);
   }

   public static void loadTasks() {
      String[] var0 = EventScript.splitTokens(SceneScript.readText("/tasks.txt"), "\n");
      taskTable = new String[var0.length][2];

      for(int var1 = 0; var1 < taskTable.length; ++var1) {
         taskTable[var1] = EventScript.splitTokens(var0[var1], " ");
      }

   }

   public static int taskIndex(String var0) {
      for(int var1 = 0; var1 < taskTable.length; ++var1) {
         if(var0.equals(taskTable[var1][0])) {
            return var1;
         }
      }

      return -1;
   }

   public static void addTask(String var0) {
      int var1 = taskIndex(var0);
      if(var1 != -1) {
         activeTasks.addElement(var1 + "");
      }

   }

   public static void removeTask(String var0) {
      int var1 = taskIndex(var0);

      for(int var2 = 0; var2 < activeTasks.size(); ++var2) {
         if(Integer.parseInt(activeTasks.elementAt(var2).toString()) == var1) {
            activeTasks.removeElementAt(var2);
            ++taskCount;
            break;
         }
      }

   }

   public static int[] getActiveTasks() {
      if(activeTasks.isEmpty()) {
         return null;
      } else {
         int[] var0 = new int[activeTasks.size()];

         for(int var1 = 0; var1 < activeTasks.size(); ++var1) {
            var0[var1] = Integer.parseInt(activeTasks.elementAt(var1).toString());
         }

         return var0;
      }
   }

   public void notifyNpc(int var1) {
      npcs[currentNpc].checkTrigger(var1);
   }

   public void pokeNpc(int var1) {
      npcs[currentNpc].onKey(var1);
   }

   public static void enterGame() {
      GameScreen.changeState((byte)15);
      gameStarted = true;
   }

   public void initHeroes() {
      for(int var1 = 0; var1 < heroes.length; ++var1) {
         heroes[var1] = new Monster(var1);
      }

   }

   public int findNpcAt(int var1, int var2) {
      if(npcs.length <= 1 || !SceneScript.ready) {
         return -1;
      }

      for(int var3 = 0; var3 < npcs.length; ++var3) {
         if(var3 != currentNpc && !npcs[var3].isPass && (npcs[var3].visible || npcs[var3].actionType == 4) && var1 == npcs[var3].curX && var2 == npcs[var3].curY) {
            return var3;
         }
      }

      return -1;
   }

   public void applyPendingSpawn() {
      if(spawnX == -1 || spawnY == -1 || spawnLevel == -1) {
         return;
      }

      npcs[currentNpc].x = spawnX;
      npcs[currentNpc].y = spawnY;
      npcs[currentNpc].dir = npcs[0].defaultDir = spawnLevel;
      npcs[currentNpc].visible = spawnFlag;
      npcs[currentNpc].resetPosition();
      npcs[currentNpc].direction = npcs[currentNpc].facing = spawnLevel;
   }

   public static void setPendingSpawn(int var0, int var1, int var2, boolean var3) {
      spawnX = var0;
      spawnY = var1;
      spawnLevel = var2;
      spawnFlag = var3;
   }

   public void loadNpcs() {
      if(SceneScript.npcLines != null) {
         npcs = new Actor[SceneScript.npcLines.length];

         for(int var1 = 0; var1 < SceneScript.npcLines.length; ++var1) {
            npcs[var1] = new Actor(this, SceneScript.npcLines[var1]);
         }
      } else {
         System.out.println("Load npc Data Fail");
      }

   }

   public void startBombRun() {
      npcs[currentNpc].setNextState(0);
      npcs[currentNpc].wantsMove = true;
      Battle.canRun = true;
      Battle.battleLost = false;
      GameScreen.changeState((byte)23);
   }

   public void shuffleSelection() {
      shuffleCount = (byte)(randomInt(2) + 1);
      shuffleCount = (byte)Math.min(shuffleCount, deckBytes.length + 1);
      selection = new byte[shuffleCount];

      byte var1;
      for(var1 = 0; var1 < shuffleCount; ++var1) {
         selection[var1] = viewport.enemies[randomInt(viewport.enemies.length - 1)];
      }

      if(shuffleCount == 3) {
         if(selection[0] == selection[1]) {
            var1 = selection[0];
            selection[0] = selection[2];
            selection[2] = var1;
         } else if(selection[0] == selection[2]) {
            var1 = selection[0];
            selection[0] = selection[1];
            selection[1] = var1;
         }
      }

   }

   public static void queueMove(int var0, int var1) {
      moveQueue.addElement(new byte[]{(byte)var0, (byte)var1});
   }

   public static void flushMoves(boolean var0, boolean var1) {
      shuffleCount = (byte)moveQueue.size();
      selection = new byte[shuffleCount];

      for(int var2 = 0; var2 < shuffleCount; ++var2) {
         byte[] var3 = (byte[])moveQueue.elementAt(var2);
         selection[var2] = var3[0];
      }

      moveQueue.removeAllElements();
      Battle.canRun = !var0;
      Battle.battleLost = var1;
      GameScreen.changeState((byte)23);
   }

   public void updateNpcs() {
      if(npcs != null) {
         for(int var1 = 0; var1 < npcs.length; ++var1) {
            npcs[var1].tick();
         }
      }

   }

   public void drawNpcs(Graphics var1) {
      if(npcs != null) {
         for(int var2 = 0; var2 < npcs.length; ++var2) {
            npcs[var2].draw();
         }
      }

   }

   public void updateScroll() {
      this.scrollPos += scrollVel * 5;
      if(this.scrollPos < 0) {
         this.scrollPos = 0;
         scrollVel = 0;
         clearDialog();
      } else if(this.scrollPos > 30) {
         this.scrollPos = 30;
         scrollVel = 0;
         clearDialog();
      }

      SpriteRenderer.queueBox((byte)1, viewport.cameraX, viewport.cameraY, 128, this.scrollPos, true, 20, 0, 4999);
      SpriteRenderer.queueBox((byte)1, viewport.cameraX, viewport.cameraY + 160, 128, this.scrollPos, true, 36, 0, 4999);
   }

   public void paintScene(Graphics var1) {
      viewport.updateShake();
      viewport.paint(var1);
      this.drawNpcs(var1);
      this.drawBombs();
      updateParticles(true); drawParticles(0, 0, 3000);
      this.drawBlink(viewport.cameraX, viewport.cameraY);
      drawEffects(0, 0, 35);
      this.drawPanel(viewport.cameraX, viewport.cameraY, 4500);
      this.updateScroll();
      if(!firstRun) {
         SpriteRenderer.queueBox((byte)1, viewport.cameraX, viewport.cameraY, 128, 160, true, 20, 0, 5000);
      }

   }

   public void drawPanel(int var1, int var2, int var3) {
      SpriteRenderer.queueImageRegion(125, var1, var2 + 160, 0, 0, 25, 13, 36, (byte)0, var3);
      SpriteRenderer.queueImageRegion(125, 128 + var1 - 25, var2 + 160, 25, 0, 25, 13, 36, (byte)0, var3);
   }

   public static void addItemCount(Vector var0, Entry[] var1, int var2, int var3, boolean var4) {
      boolean var5 = true;

      for(int var6 = var0.size() - 1; var6 >= 0; --var6) {
         short[] var7 = (short[])((short[])var0.elementAt(var6));
         if(var7[0] == var2) {
            var7[1] = (short)Math.min(99, var7[1] + var3);
            var5 = false;
            break;
         }
      }

      if(var5) {
         var0.addElement(new short[]{(short)var2, (short)var3});
      }

      if(var4) {
         GameScreen.showNotice("\u83b7\u5f97" + var1[var2].name + var3 + "\u4e2a", 1);
      }

   }

   public static int getItemCount(Vector var0, Entry[] var1, int var2) {
      for(int var3 = var0.size() - 1; var3 >= 0; --var3) {
         short[] var4 = (short[])((short[])var0.elementAt(var3));
         if(var4[0] == var2) {
            return var4[1];
         }
      }

      return 0;
   }

   public static boolean consumeItem(Vector var0, int var1, int var2) {
      for(int var3 = var0.size() - 1; var3 >= 0; --var3) {
         short[] var4 = (short[])((short[])var0.elementAt(var3));
         if(var4[0] == var1) {
            if(var4[1] <= var2) {
               var0.removeElementAt(var3);
               return true;
            }

            var4[1] = (short)Math.max(0, var4[1] - var2);
            return false;
         }
      }

      return true;
   }

   public static void changeSkill(int var0, int var1, boolean var2) {
      if(var2) {
         heroes[var0].addItem((byte)var1);
         GameScreen.showNotice(heroes[var0].name + "\u83b7\u5f97\u6280\u80fd" + skills[var1].title, 1);
      } else {
         heroes[var0].removeItem((byte)var1);
         GameScreen.showNotice(heroes[var0].name + "\u5931\u53bb\u6280\u80fd" + skills[var1].title, 1);
      }

   }

   public static void addGold(int var0) {
      gold = Math.max(0, gold + var0);
      GameScreen.showNotice((var0 > 0?"\u83b7\u5f97":"\u5931\u53bb") + "\u91d1\u94b1" + Math.abs(var0), 1);
   }

   public static void startLevel(int var0) {
      npcs[currentNpc].setNextState(0);
      GameScreen.changeState((byte)15);
      needsLoad = true;
      levelNumber = var0;
   }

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

   static void showDialog(String var0, String[] var1, boolean var2) {
      GameScreen.optionHint = var0;
      GameScreen.optionLabels = var1;
      GameScreen.optionIndex = 0;
      GameScreen.changeState((byte)53);
      GameScreen.hasOptions = var2;
   }

   public static void showMessage(int var0, String var1) {
      GameScreen.animTick = 0;
      GameScreen.changeState((byte)45);
      if(var1.equals("null")) {
         GameScreen.adIndex = null;
      } else {
         GameScreen.adIndex = GameScreen.splitIntoEight(var1);
      }

      GameScreen.shortValue = -1;
      GameScreen.frameOffset = 0;
   }

   public static int randomInt(int var0) {
      return Math.abs(random.nextInt()) % (var0 + 1);
   }

   void drawBlink(int var1, int var2) {
      if(this.blinkOn) {
         var2 += Math.min(0, -30 + 4 * this.blinkStep);
         SpriteRenderer.queueTextLines((byte)4, viewport.mapName, var1 + 1, var2 + 1, 20, 0, 16777215, 4000);
         if(this.blinkStep < 8) {
            ++this.blinkStep;
         }

      }
   }

   public boolean runStateStep() {
      switch(this.stateStep) {
      case 1:
         this.blinkOn = false;
         particleTimer = 0;
         Screen.shakeTime = 0;
         scrollVel = 0;
         this.scrollPos = 0;
         EventScript.scenePending = false;
         viewport.setCamera(0, 0);
         cameraLocked = false;
         Battle.canRun = true;
         Battle.battleLost = false;
         Screen.scrollSpeed = 10;
         GameScreen.frameCounter = 0;
         break;
      case 5:
         selection = null;
         SpriteRenderer.releasePagesExcept(new int[0]);
         SpriteRenderer.releaseImagesExcept(new int[0]);
         effects.removeAllElements();
         System.gc();
         break;
      case 10:
         if(GameScreen.ignoreInput) {
            GameScreen.ignoreInput = false;
            this.initHeroes();
         }
         break;
      case 15:
         if(this.game.chosenIndex != -1) {
            this.game.readSaveSlot(this.game.chosenIndex, false);
            this.game.chosenIndex = -1;
         }
         break;
      case 20:
         if(needsLoad) {
            SceneScript.loadScene(levelNumber);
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

   public void resetState() {
      spawnX = -1;
      spawnY = -1;
      spawnLevel = -1;
      levelNumber = 53;
      SceneScript.resetState();
      gold = 0;
      deckBytes = new byte[]{0};
      firstRun = false;
      gameStarted = false;
      taskCount = 0;
      taskDone.removeAllElements();
      rewards.removeAllElements();
      taken.removeAllElements();
      activeTasks.removeAllElements();
   }

   public static void drawSprites(short var0, byte[] var1, short[][] var2, int var3, int var4, boolean var5, int var6) {
      for(int var7 = 0; var7 < var1.length; var7 += 5) {
         SpriteRenderer.queueImageFromShorts(var0, var3 + var1[var7 + (var5?3:1)], var4 + var1[var7 + 2], var2[var1[var7]], 36, (byte)(var5?var1[var7 + 4] ^ 1:var1[var7 + 4]), var6);
      }

   }

   public static void drawEffects(int var0, int var1, int var2) {
      for(int var3 = effects.size() - 1; var3 >= 0; --var3) {
         int[] var4 = (int[])((int[])effects.elementAt(var3));
         int var5 = -1;
         byte[] var6 = null;
         short[][] var7 = null;
         short[][] var8 = null;
         byte[][] var9 = null;
         int var11 = var4[1] + var2;
         bigSprite = false;
         switch(var4[3]) {
         case 0:
            var7 = new short[][]{{0, 0, 36, 38}, {36, 0, 28, 30}, {64, 2, 24, 27}};
            var6 = new byte[]{0, 1, 2};
            var8 = new short[][]{{16, 20, 51, -13}, {12, 16, 46, -16}, {10, 14, 45, -18}};
            var5 = 26;
            break;
         case 1:
            var7 = new short[][]{{0, 0, 21, 32}};
            var6 = new byte[]{0, 0, 0};
            var8 = new short[][]{{10, 11, 161, -129}, {10, 11, 100, -68}, {10, 11, 31, 1}};
            var5 = 27;
            break;
         case 2:
            var7 = new short[][]{{0, 0, 11, 11}};
            var6 = new byte[]{0, 0, 0, 0, -1, 0, 0, 0};
            var8 = new short[][]{{6, 5, 26, -15}, {-9, 20, 29, -18}, {-18, 29, 41, -30}, {-9, 20, 52, -41}, {102, -101, 137, -136}, {21, -10, 52, -41}, {31, -20, 41, -30}, {21, -10, 29, -18}};
            var5 = 38;
            break;
         case 3:
            var7 = new short[][]{{0, 0, 11, 11}};
            var6 = new byte[]{0, 0, 0, 0, -1, 0, 0, 0};
            var8 = new short[][]{{6, 5, 26, -15}, {-9, 20, 29, -18}, {-18, 29, 41, -30}, {-9, 20, 52, -41}, {102, -101, 137, -136}, {21, -10, 52, -41}, {31, -20, 41, -30}, {21, -10, 29, -18}};
            var5 = 49;
            break;
         case 4:
            var7 = new short[][]{{0, 42, 23, 14}, {23, 15, 40, 41}, {63, 7, 35, 48}, {98, 1, 35, 50}, {135, 0, 26, 31}};
            var6 = new byte[]{0, 1, 2, 3, 4};
            var8 = new short[][]{{12, 11, 14, 0}, {20, 20, 41, 0}, {17, 18, 48, 0}, {20, 15, 53, -3}, {12, 14, 55, -24}};
            var5 = 51;
            break;
         case 5:
            var7 = new short[][]{{0, 0, 38, 42}};
            var6 = new byte[]{0, 0, 0, 0};
            var8 = new short[][]{{-134, 172, 176, -134}, {-84, 122, 126, -84}, {-45, 83, 87, -45}, {0, 38, 42, 0}};
            var5 = 52;
            break;
         case 6:
            var7 = new short[][]{{0, 0, 32, 21}};
            var6 = new byte[]{0, 0, 0};
            var8 = new short[][]{{-91, 123, 40, -19}, {-45, 77, 40, -19}, {-1, 33, 40, -19}};
            var5 = 53;
            break;
         case 7:
            var7 = new short[][]{{0, 0, 33, 17}, {0, 17, 33, 17}};
            var6 = new byte[]{0, 1, 0};
            var8 = new short[][]{{-96, 129, 38, -21}, {-56, 88, 39, -22}, {0, 33, 38, -21}};
            var5 = 54;
            break;
         case 8:
            var7 = new short[][]{{0, 0, 32, 46}, {32, 0, 32, 46}};
            var6 = new byte[]{0, 1, 0, 1, 0, 1};
            var8 = new short[][]{{16, 16, 46, 0}, {16, 16, 45, 0}, {16, 16, 46, 0}, {16, 16, 45, 0}, {16, 16, 46, 0}, {16, 16, 45, 0}};
            var5 = 55;
            break;
         case 9:
            var7 = new short[][]{{6, 0, 11, 19}, {3, 0, 17, 31}, {0, 0, 24, 46}};
            var6 = new byte[]{0, 1, 2, 2, 2, 2};
            var8 = new short[][]{{6, 5, 20, -1}, {9, 8, 31, 0}, {12, 12, 46, 0}, {12, 12, 46, 0}, {12, 12, 46, 0}, {12, 12, 46, 0}};
            var5 = 56;
            break;
         case 10:
            var7 = new short[][]{{0, 0, 30, 34}, {30, 0, 34, 34}};
            var6 = new byte[]{0, 1, 0, 1, 0};
            var8 = new short[][]{{-92, 122, 31, 0}, {-63, 97, 34, 0}, {-39, 69, 31, 0}, {-16, 50, 34, 0}, {0, 30, 31, 0}};
            var5 = 28;
            break;
         case 12:
            var7 = new short[][]{{0, 0, 49, 23}};
            var6 = new byte[]{0, 0, 0};
            var8 = new short[][]{{-94, 143, 41, -18}, {-47, 96, 41, -18}, {0, 49, 41, -18}};
            var5 = 30;
            break;
         case 14:
            var7 = new short[][]{{0, 0, 47, 15}, {0, 15, 47, 15}};
            var6 = new byte[]{0, 1, 0};
            var8 = new short[][]{{-92, 139, 39, -24}, {-46, 91, 39, -24}, {0, 47, 39, -24}};
            var5 = 32;
            break;
         case 15:
            var7 = new short[][]{{0, 24, 12, 18}, {12, 9, 18, 33}, {30, 0, 18, 42}, {48, 7, 18, 35}, {66, 22, 14, 20}};
            var6 = new byte[]{0, 1, 2, 3, 4};
            var8 = new short[][]{{7, 5, 16, 2}, {10, 8, 34, -1}, {10, 8, 42, 0}, {10, 8, 45, -10}, {7, 7, 51, -31}};
            var5 = 33;
            break;
         case 16:
            var7 = new short[][]{{0, 5, 25, 35}, {26, 0, 25, 40}};
            var6 = new byte[]{0, 1, 0, 1};
            var8 = new short[][]{{12, 13, 23, 12}, {12, 13, 29, 11}, {12, 13, 23, 12}, {12, 13, 29, 11}};
            var5 = 34;
            break;
         case 17:
            var7 = new short[][]{{0, 6, 24, 15}, {24, 0, 26, 21}, {50, 3, 24, 18}, {75, 1, 24, 20}};
            var6 = new byte[]{0, 1, 2, 3, 0, 1, 2, 3};
            var8 = new short[][]{{12, 12, 9, 6}, {13, 13, 15, 6}, {12, 12, 12, 6}, {12, 12, 14, 6}, {12, 12, 9, 6}, {13, 13, 15, 6}, {12, 12, 12, 6}, {12, 12, 14, 6}};
            var5 = 35;
            break;
         case 18:
            bigSprite = true;
            var7 = new short[][]{{0, 0, 19, 40}, {19, 0, 26, 40}, {45, 0, 26, 40}, {71, 0, 23, 40}};
            var6 = new byte[]{0, 1, 2, 3, 0, 1, 2, 3};
            var8 = new short[][]{{19, 19, 46, -6}, {26, 26, 46, -6}, {26, 26, 46, -6}, {23, 23, 46, -6}, {19, 19, 46, -6}, {26, 26, 46, -6}, {26, 26, 46, -6}, {23, 23, 46, -6}};
            var9 = new byte[][]{{0, 0, 0, 19, 0, 0, 19, 0, 0, 1}, {1, 0, 0, 26, 0, 1, 26, 0, 0, 1}, {2, 0, 0, 26, 0, 2, 26, 0, 0, 1}, {3, 0, 0, 23, 0, 3, 23, 0, 0, 1}};
            var5 = 36;
            break;
         case 19:
            var7 = new short[][]{{0, 5, 25, 35}, {26, 0, 25, 40}};
            var6 = new byte[]{0, 1, 0, 1};
            var8 = new short[][]{{12, 13, 23, 12}, {12, 13, 29, 11}, {12, 13, 23, 12}, {12, 13, 29, 11}};
            var5 = 37;
            break;
         case 20:
            var7 = new short[][]{{0, 0, 54, 25}};
            var6 = new byte[]{0, 0};
            var8 = new short[][]{{15, 39, 25, 0}, {56, -2, 25, 0}};
            var5 = 39;
            break;
         case 21:
            var7 = new short[][]{{0, 0, 45, 41}};
            var6 = new byte[]{0, 0, 0};
            var8 = new short[][]{{-96, 141, 132, -91}, {-51, 96, 97, -56}, {0, 45, 41, 0}};
            var5 = 40;
            break;
         case 22:
            var7 = new short[][]{{0, 0, 21, 25}, {21, 2, 25, 36}, {46, 8, 25, 30}, {71, 18, 25, 20}};
            var6 = new byte[]{0, 1, 2, 3};
            var8 = new short[][]{{11, 10, 25, 0}, {13, 12, 36, 0}, {13, 12, 43, -14}, {13, 12, 43, -24}};
            var5 = 41;
            break;
         case 23:
            var7 = new short[][]{{0, 3, 38, 29}, {39, 0, 35, 27}, {75, 0, 32, 29}, {111, 2, 21, 10}};
            var6 = new byte[]{0, 1, 2, 3};
            var8 = new short[][]{{18, 20, 47, -18}, {17, 18, 49, -22}, {18, 12, 52, -23}, {8, 18, 52, -42}};
            var5 = 42;
            break;
         case 24:
            bigSprite = true;
            var7 = new short[][]{{0, 0, 34, 37}, {34, 0, 37, 27}, {71, 0, 26, 16}, {0, 0, 23, 26}, {0, 0, 15, 11}};
            var6 = new byte[]{0, 1, 2, 3, 4};
            var8 = new short[][]{{0, 39, 37, 0}, {0, 34, 37, 0}, {0, 34, 37, 0}, {-12, 35, 26, 0}, {-25, 40, 11, 0}};
            var9 = new byte[][]{{0, 0, 0, 5, 0, 1, 2, -9, 0, 0}, {0, 0, 0, 0, 0, 2, 3, -19, 5, 0}, {0, 0, 0, 0, 0}, {3, 0, 0, 0, 0}, {4, 0, 0, 0, 0}};
            var5 = 43;
            break;
         case 25:
            var7 = new short[][]{{0, 0, 23, 22}, {23, 0, 29, 29}, {9, 29, 31, 32}};
            var6 = new byte[]{0, 1, 2};
            var8 = new short[][]{{12, 11, 11, 11}, {15, 14, 13, 16}, {16, 15, 16, 16}};
            var5 = 44;
            break;
         case 26:
            var7 = new short[][]{{0, 0, 20, 25}, {20, 0, 16, 20}, {36, 0, 20, 23}, {56, 0, 22, 25}, {78, 0, 14, 18}};
            var6 = new byte[]{4, 1, 2, 3, 0, 0};
            var8 = new short[][]{{7, 7, 34, -16}, {8, 8, 42, -22}, {10, 10, 52, -29}, {11, 11, 60, -35}, {10, 10, 61, -36}, {10, 10, 61, -36}};
            var5 = 45;
            break;
         case 27:
            var7 = new short[][]{{0, 38, 23, 12}, {23, 7, 25, 43}, {48, 3, 24, 45}, {72, 0, 21, 40}};
            var6 = new byte[]{0, 1, 2, 3};
            var8 = new short[][]{{9, 14, 12, 0}, {12, 13, 43, 0}, {10, 14, 45, 0}, {12, 9, 47, -7}};
            var5 = 46;
            break;
         case 28:
            var7 = new short[][]{{0, 0, 38, 38}, {44, 2, 35, 34}, {83, 4, 31, 31}, {3, 44, 23, 23}, {29, 45, 22, 22}, {54, 42, 28, 28}, {84, 38, 33, 33}};
            var6 = new byte[]{0, 1, 2, 3, 4, 5, 6};
            var8 = new short[][]{{20, 18, 44, -6}, {18, 17, 41, -7}, {15, 16, 39, -8}, {11, 12, 35, -12}, {11, 11, 34, -12}, {14, 14, 37, -9}, {18, 15, 41, -8}};
            var5 = 47;
            break;
         case 29:
            var7 = new short[][]{{0, 0, 51, 56}, {51, 7, 45, 44}, {96, 9, 41, 39}};
            var6 = new byte[]{0, 1, 2};
            var8 = new short[][]{{29, 22, 66, -10}, {26, 19, 58, -14}, {23, 18, 54, -15}};
            var5 = 48;
            break;
         case 30:
            var7 = new short[][]{{0, 5, 19, 19}, {20, 0, 29, 29}};
            var6 = new byte[]{0, 1};
            var8 = new short[][]{{10, 9, 40, -21}, {15, 14, 45, -16}};
            var5 = 50;
            break;
         case 31:
            var7 = new short[][]{{0, 0, 22, 12}};
            var6 = new byte[]{0, 0, 0, 0, 0};
            var8 = new short[][]{{11, 11, 0, 0}, {11, 11, 0, -3}, {11, 11, 0, -6}, {11, 11, 0, -3}, {11, 11, 0, 0}};
            var5 = 127;
         }

         if(var6[var4[2]] >= 0) {
            if(!bigSprite) {
               SpriteRenderer.queueImageFromShorts(var5, var0 + var4[0] - var8[var4[2]][var4[4] == 0?0:1], var1 + var4[1] + var8[var4[2]][3], var7[var6[var4[2]]], 36, (byte)var4[4], var11);
            } else {
               drawSprites((short)var5, var9[var6[var4[2]]], var7, var0 + var4[0] - var8[var4[2]][var4[4] == 0?0:1], var1 + var4[1] + var8[var4[2]][3], var4[4] != 0, var11);
            }
         }

         ++var4[2];
         if(var4[2] >= var6.length) {
            effects.removeElementAt(var3);
            switch(var4[3]) {
            case 1:
            case 6:
               addEffect(var4[0], var4[1], 30, var4[4]);
               break;
            case 7:
               addEffect(var4[0], var4[1], 29, var4[4]);
            }
         }
      }

   }

   public static void drawRing(int var0, int var1, int var2, int var3, int var4, int var5, boolean var6) {
      if(!var6) {
         var2 += -2;
         var3 += -2;
      }

      SpriteRenderer.queueRect((byte)2, var0 - var2 / 2, var1 - var3 / 2, var2, var3, 0, 360, true, 20, var4, var5);
   }

   // entry layout: {x, y, frame, kind, flip}
   public static void addEffect(int var0, int var1, int var2, int var3) {
      effects.addElement(new int[]{var0, var1, 0, var2, var3});
   }

   // entry layout: {imageId, value, xOffset, yOffset, frame}
   public static void addNumberEffect(int var0, int var1, int var2, int var3) {
      numberEffects.addElement(new int[]{var0, var1, var2, var3, 0});
   }

   public static void drawNumbers(int var0, int var1, int var2) {
      for(int var3 = numberEffects.size() - 1; var3 >= 0; --var3) {
         int[] var4 = (int[])((int[])numberEffects.elementAt(var3));
         int var5 = var4[0];
         int var6 = var4[1];
         int var7 = var4[2];
         int var8 = var4[3];
         int var9 = var4[4];
         if(var6 < 0) {
            var6 = Math.abs(var6);
         }

         int var10 = 0;
         int[] var11 = new int[10];

         do {
            var11[var10] = var6 % 10;
            var6 /= 10;
            ++var10;
         } while(var6 > 0);

         int var12 = SpriteRenderer.getImageById(var5).getWidth() / 11;
         int var13 = SpriteRenderer.getImageById(var5).getHeight();
         int var14 = var7 - var12 * var10 / 2;
         SpriteRenderer.queueImageRegion(var5, var0 + var14 - var12, var1 + var8, 10 * var12, 0, var12, var13, 36, (byte)0, var8 + var2);

         for(int var15 = var10 - 1; var15 >= 0; var14 += 1 + var12) {
            if(var10 - 1 - var15 <= var9) {
               SpriteRenderer.queueImageRegion(var5, var0 + var14, var1 + var8 + bounceOffsets[Math.min(bounceOffsets.length - 1, var9 - (var10 - 1 - var15))], var11[var15] * var12, 0, var12, var13, 36, (byte)0, var8 + var2);
            }

            --var15;
         }

         ++var4[4];
         if(var4[4] >= bounceOffsets.length + var10 - 1) {
            numberEffects.removeElementAt(var3);
         }
      }

   }

   public void paintFrame(Graphics var1) {
      var1.setClip(0, 0, 128, 160);
      var1.setColor(0);
      var1.fillRect(0, 0, 128, 160);
      this.drawStars(var1);
   }

   static void initStars() {
      starFrame = 0;
      GameMIDlet.sleepMillis = 20;
      starX = new short[150];
      starY = new short[150];
      starZ = new short[150];

      for(int var1 = 0; var1 < 150; ++var1) {
         starX[var1] = (short)((random.nextInt() >>> 1) % 128 - starCenterX);
         starY[var1] = (short)((random.nextInt() >>> 1) % 160 - starCenterY);
         starZ[var1] = (short)((random.nextInt() >>> 1) % 100);
         if(starX[var1] == 0 && starY[var1] == 0) {
            starX[var1] = 10;
         }
      }

      viewport.setCamera(0, 0);
      GameScreen.changeState((byte)50);
   }

   void drawStars(Graphics var1) {
      for(int var5 = 0; var5 < 150; ++var5) {
         starZ[var5] = (short)(starZ[var5] - 4);
         if(starZ[var5] < -31) {
            starZ[var5] = 100;
         }

         int var2 = starX[var5] * 64 / (32 + starZ[var5]);
         int var3 = starY[var5] * 64 / (32 + starZ[var5]);
         var2 += starCenterX;
         var3 += starCenterY;
         if(var2 < 0 || var2 > 2 * starCenterX) {
            starZ[var5] = 100;
         }

         if(var3 < 0 || var3 > 2 * starCenterY) {
            starZ[var5] = 100;
         }

         if(starZ[var5] > 50) {
            var1.setColor(8421504);
         } else if(starZ[var5] > 25) {
            var1.setColor(12632256);
         } else {
            var1.setColor(16777215);
         }

         int var4 = (100 - starZ[var5]) / 50;
         if(var4 == 0) {
            var4 = 1;
         }

         var1.fillRect(var2, var3, var4, var4);
      }

      int var6 = GameMIDlet.frameCount % 10 / 5;
      SpriteRenderer.drawRegionOf(var1, 185, starCenterX - 8, starCenterY - 8, 15 * var6, 0, 15, 15, 20, 0);
      ++starFrame;
      if(starFrame >= 100) {
         if(starFrame >= 117) {
            var1.setColor(starFrame % 2 == 0?16777215:0);
         } else {
            var1.setColor(16777215);
         }

         int var7 = (starFrame - 100) * 10;
         var1.fillArc(starCenterX - var7, starCenterY - var7, var7 * 2, var7 * 2, 0, 360);
      }

      if(starFrame >= 124) {
         GameMIDlet.sleepMillis = 50;
         GameScreen.changeState((byte)7);
      }

   }

   public static void initParticles(int var0, int var1, int var2, int var3, int var4) {
      particleType = var0;
      particleVelXMode = var1;
      particleVelYMode = var2;
      particleCount = var3;
      particlePos = new short[particleCount][2];
      particleVel = new byte[particleCount][2];
      particleKind = new byte[particleCount];
      particleLife = new byte[particleCount];

      for(int var5 = 0; var5 < particleCount; ++var5) {
         particlePos[var5][0] = (short)(randomInt(9999) % 128);
         particlePos[var5][1] = (short)(randomInt(9999) % 160);
         particleVel[var5][0] = (byte)(particleVelXMode == 0?0:randomInt(9999) % 3 + 1 + particleVelXMode);
         particleVel[var5][1] = (byte)(particleVelYMode == 0?0:randomInt(9999) % 3 + 1 + particleVelYMode);
         switch(particleType) {
         case 0:
            particleKind[var5] = (byte)randomInt(1);
            break;
         case 1:
            particleKind[var5] = (byte)randomInt(5);
            break;
         case 2:
            particleKind[var5] = (byte)randomInt(2);
         }

         particleLife[var5] = (byte)(randomInt(160 / particleVel[var5][1] - 2) + 2);
      }

      particleTimer = var4;
   }

   private static void resetParticle(int var0) {
      particleVel[var0][0] = (byte)(particleVelXMode == 0?0:randomInt(9999) % 3 + 1 + particleVelXMode);
      particleVel[var0][1] = (byte)(particleVelYMode == 0?0:randomInt(9999) % 3 + 1 + particleVelYMode);
      particlePos[var0][0] = (short)(randomInt(9999) % 256 - (particleVelXMode < 0?128:0));
      particlePos[var0][1] = 0;
      switch(particleType) {
      case 0:
         particleKind[var0] = (byte)randomInt(1);
         break;
      case 1:
         particleKind[var0] = (byte)randomInt(5);
         break;
      case 2:
         particleKind[var0] = (byte)randomInt(2);
      }

      particleLife[var0] = (byte)(randomInt(160 / particleVel[var0][1] - 2) + 2);
   }

   private static void resetParticleAt(int var0) {
      particlePos[var0][0] = (short)(randomInt(9999) % (viewport.mapSize[0] * viewport.tileHeight));
      particlePos[var0][1] = (short)viewport.cameraY;
      particleVel[var0][0] = (byte)(particleVelXMode == 0?0:randomInt(9999) % 3 + 1 + particleVelXMode);
      particleVel[var0][1] = (byte)(particleVelYMode == 0?0:randomInt(9999) % 3 + 1 + particleVelYMode);
      switch(particleType) {
      case 0:
         particleKind[var0] = (byte)randomInt(1);
         break;
      case 1:
         particleKind[var0] = (byte)randomInt(5);
         break;
      case 2:
         particleKind[var0] = (byte)randomInt(2);
      }

      particleLife[var0] = (byte)(randomInt(160 / particleVel[var0][1] - 2) + 2);
   }

   public static void updateParticles(boolean var0) {
      if(particleTimer != 0) {
         for(int var1 = 0; var1 < particleCount; ++var1) {
            if(particleLife[var1] <= 0) {
               if(var0) {
                  resetParticleAt(var1);
               } else {
                  resetParticle(var1);
               }
            } else {
               particlePos[var1][0] += particleVel[var1][0];
               particlePos[var1][1] += particleVel[var1][1];
               --particleLife[var1];
            }
         }

      }
   }

   public static void drawParticles(int var0, int var1, int var2) {
      if(particleTimer != 0) {
         for(int var3 = 0; var3 < particleCount; ++var3) {
            switch(particleType) {
            case 0:
               SpriteRenderer.queueImageFromBytes(29, var0 + particlePos[var3][0], var1 + particlePos[var3][1], dustRects[particleKind[var3]], 20, (byte)0, var2);
               break;
            case 1:
               SpriteRenderer.queueImageFromBytes(186, var0 + particlePos[var3][0], var1 + particlePos[var3][1], sparkRects[particleKind[var3]], 20, (byte)0, var2);
               break;
            case 2:
               SpriteRenderer.queueRect((byte)2, var0 + particlePos[var3][0], var1 + particlePos[var3][1], particleKind[var3] * 2 + 1, particleKind[var3] * 2 + 1, 0, 360, true, 20, 16777215, var2);
            }
         }

         if(particleTimer > 0) {
            --particleTimer;
         }

      }
   }

   public void saveState() {
      SpriteRenderer.releaseImagesExcept(new int[0]);
      this.game.battleScreen.setup(selection, deckBytes);
      particleTimer = 0;
   }

   void drawLongText(String var1) {
      byte var2 = this.dialogLineLen;
      String var3 = var1.substring(0, Math.min(var2, var1.length()));
      SpriteRenderer.queueTextLines((byte)4, var3, 12, Screen.screenHeight - 36 + this.game.fontHeight / 2, 36, 0, 16777215, 650);
      if(this.dialogLineLen < var1.length()) {
         String var4 = var1.substring(this.dialogLineLen, var1.length());
         SpriteRenderer.queueTextLines((byte)4, var4, 12, Screen.screenHeight - 16 + this.game.fontHeight / 2, 36, 0, 16777215, 650);
      }

   }

   public short[][] loadShortTable(String var1) {
      DataInputStream var2 = new DataInputStream(this.getClass().getResourceAsStream(var1));
      short[][] var3 = null;
      int var4 = 0;

      try {
         short var9 = var2.readShort();
         var3 = new short[var9][4];

         for(int var5 = 0; var5 < var9; ++var5) {
            var3[var5][0] = var2.readShort();
            var3[var5][1] = var2.readShort();
            var3[var5][2] = var2.readShort();
            var3[var5][3] = var2.readShort();
         }

         var2.close();
      } catch (IOException var7) {
         var7.printStackTrace();
      } catch (Exception var8) {
         var8.printStackTrace();
      }

      return var3;
   }

   public byte[][] loadByteTable(String var1) {
      DataInputStream var2 = new DataInputStream(this.getClass().getResourceAsStream(var1));
      byte[][] var3 = null;

      try {
         byte var9 = var2.readByte();
         var3 = new byte[var9][];

         for(int var4 = 0; var4 < var9; ++var4) {
            int var5 = var2.readByte() * 5;
            var3[var4] = new byte[var5];

            for(int var6 = 0; var6 < var5; ++var6) {
               var3[var4][var6] = var2.readByte();
            }
         }

         var2.close();
      } catch (Exception var8) {
         var8.printStackTrace();
      }

      return var3;
   }

   // bomb row: {x, y, direction, state, step, animFrame, approachDivisor}
   public void loadBombFrames() {
      this.bombs = null;
      short[][] var1 = loadRaggedShorts("/bomb/" + (levelNumber > 99?"":(levelNumber < 10?"00":"0")) + levelNumber + ".dat");
      if(var1 == null) {
         return;
      } else {
         this.bombs = new short[var1.length][7];

         for(int var2 = 0; var2 < this.bombs.length; ++var2) {
            this.bombs[var2][0] = (short)(var1[var2][1] + 8);
            this.bombs[var2][1] = var1[var2][2];
            if(var1[var2][4] == -1) {
               this.bombs[var2][2] = 0;
               this.bombs[var2][3] = 0;
            } else {
               this.bombs[var2][2] = var1[var2][4];
               this.bombs[var2][3] = 1;
               this.bombs[var2][4] = (short)randomInt(12);
               switch(this.bombs[var2][2]) {
               case 0:
                  this.bombs[var2][0] += this.bombs[var2][4] * 3;
                  break;
               case 2:
                  this.bombs[var2][1] += this.bombs[var2][4] * 3;
               }
            }

            this.bombs[var2][5] = (short)randomInt(this.bombFrames.length - 1);
         }

      }
   }

   public static short[] computeStep(int var0, int var1, int var2, int var3, int var4) {
      short[] var5 = new short[2];
      var5[0] = (short)((var2 - var0) / var4);
      var5[1] = (short)((var3 - var1) / var4);
      if(var5[0] == 0 && var5[1] == 0) {
         var5[0] = 1;
         var5[1] = 1;
      }

      return var5;
   }

   public void updateBombs() {
      if(this.bombs == null) {
         return;
      } else if(viewport.enemies != null && SceneScript.ready && !EventScript.scenePending) {
         int var1 = npcs[currentNpc].x + 8;
         int var2 = npcs[currentNpc].y - 8;

         for(int var3 = 0; var3 < this.bombs.length; ++var3) {
            if(this.bombs[var3][3] != 4) {
               int var4;
               int var5;
               switch(this.bombs[var3][3]) {
               case 0:
                  if(!this.hidden && Math.abs(this.bombs[var3][0] - var1) < 31 && Math.abs(this.bombs[var3][1] - var2) < 31) {
                     this.bombs[var3][3] = 2;
                     this.bombs[var3][6] = 10;
                  }
                  break;
               case 1:
                  var4 = this.bombs[var3][2] == 0?1:(this.bombs[var3][2] == 1?-1:0);
                  var5 = this.bombs[var3][2] == 2?1:(this.bombs[var3][2] == 3?-1:0);
                  this.bombs[var3][0] += var4 * 3;
                  this.bombs[var3][1] += var5 * 3;
                  ++this.bombs[var3][4];
                  if(this.bombs[var3][4] > 12) {
                     this.bombs[var3][4] = 0;
                     this.bombs[var3][2] = (short)(this.bombs[var3][2] ^ 1);
                  }

                  if(!this.hidden && Math.abs(this.bombs[var3][0] - var1) < 31 && Math.abs(this.bombs[var3][1] - var2) < 31) {
                     this.bombs[var3][3] = 2;
                     this.bombs[var3][6] = 10;
                  }
                  break;
               case 2:
                  if(Math.abs(this.bombs[var3][0] - var1) < 31 && Math.abs(this.bombs[var3][1] - var2) < 31) {
                     short[] var8 = computeStep(this.bombs[var3][0], this.bombs[var3][1], var1, var2, this.bombs[var3][6]);
                     if(this.bombs[var3][6] > 1) {
                        this.bombs[var3][6] = (short)(this.bombs[var3][6] - 1);
                     }

                     this.bombs[var3][0] += var8[0];
                     this.bombs[var3][1] += var8[1];
                     if(Math.abs(this.bombs[var3][0] - var1) < 8 && Math.abs(this.bombs[var3][1] - var2) < 8 && GameScreen.currentState == 7 && npcs[currentNpc].x == npcs[currentNpc].curX && npcs[currentNpc].y == npcs[currentNpc].curY + 1) {
                        this.bombs[var3][3] = 3;
                        this.startBombRun();
                     }
                     break;
                  }

                  this.bombs[var3][3] = 0;
                  break;
               case 3:
                  this.bombs[var3][3] = 4;
               }

               ++this.bombs[var3][5];
               if(this.bombs[var3][5] >= this.bombFrames.length) {
                  this.bombs[var3][5] = 0;
               }
            }
         }

      } else {
         return;
      }
   }

   public void drawBombs() {
      if(this.bombs != null && viewport.enemies != null) {
         for(int var1 = 0; var1 < this.bombs.length; ++var1) {
            if(this.bombs[var1][3] != 4) {
               drawRing(this.bombs[var1][0], this.bombs[var1][1], 16, 6, 0, 0, GameMIDlet.frameCount % 6 / 3 == 0);
               SpriteRenderer.queueImageRegion(14, this.bombs[var1][0] - 8, this.bombs[var1][1] - 3, 16 * this.bombFrames[this.bombs[var1][5]], 0, 16, 35, 36, (byte)0, this.bombs[var1][1] + 30);
            }
         }

      }
   }

   public short[][] loadShortArrays(String var1) {
      DataInputStream var2 = new DataInputStream(this.getClass().getResourceAsStream(var1));
      short[][] var3 = null;

      try {
         short var9 = var2.readShort();
         var3 = new short[var9][];

         for(int var4 = 0; var4 < var9; ++var4) {
            short var5 = var2.readShort();
            var3[var4] = new short[var5];

            for(int var6 = 0; var6 < var5; ++var6) {
               var3[var4][var6] = var2.readShort();
            }
         }

         var2.close();
      } catch (Exception var8) {
         var8.printStackTrace();
      }

      return var3;
   }

   public static void loadTaskItems() {
      try {
         DataInputStream var0 = new DataInputStream("".getClass().getResourceAsStream("/dat/taskItem.dat"));
         Object var1 = null;
         short var8 = var0.readShort();
         taskItems = new Entry[var8];

         for(int var2 = 0; var2 < var8; ++var2) {
            taskItems[var2] = new Entry();
            byte[] var3 = new byte[var0.readShort()];
            var0.readFully(var3);
            taskItems[var2].name = new String(var3, "UTF-8");
            byte[] var4 = new byte[var0.readShort()];
            var0.readFully(var4);
            taskItems[var2].description = new String(var4, "UTF-8");
         }

         var0.close();
      } catch (Exception var7) {
         System.out.println("taskItem load error!!!");
      }

   }

   public static void loadItems() {
      try {
         DataInputStream var0 = new DataInputStream("".getClass().getResourceAsStream("/dat/item.dat"));
         Object var1 = null;
         short var10 = var0.readShort();
         items = new BattleUnit[var10];

         for(int var2 = 0; var2 < var10; ++var2) {
            items[var2] = new BattleUnit();
            byte[] var3 = new byte[var0.readShort()];
            var0.readFully(var3);
            items[var2].name = new String(var3, "UTF-8");
            var3 = new byte[var0.readShort()];
            var0.readFully(var3);
            items[var2].description = new String(var3, "UTF-8");
            items[var2].targetMode = var0.readShort();
            items[var2].menuLocked = var0.readShort();
            items[var2].attack = var0.readShort();
            items[var2].hpGain = var0.readShort();
            items[var2].hpPercent = var0.readShort();
            items[var2].mpGain = var0.readShort();
            items[var2].mpPercent = var0.readShort();
            items[var2].maxHpGain = var0.readShort();
            items[var2].maxMpGain = var0.readShort();
            items[var2].accuracy = var0.readShort();
            items[var2].resist = var0.readShort();
            items[var2].speedGain = var0.readShort();
            items[var2].reusable = var0.readShort();
            items[var2].cureMode = var0.readShort();
            items[var2].price = var0.readShort();
         }

         var0.close();
      } catch (Exception var9) {
         System.out.println("item load error!!!");
      }

   }

   public static void loadEquips() {
      try {
         DataInputStream var0 = new DataInputStream("".getClass().getResourceAsStream("/dat/equip.dat"));
         Object var1 = null;
         short var10 = var0.readShort();
         equips = new Flags[var10];

         for(int var2 = 0; var2 < var10; ++var2) {
            equips[var2] = new Flags();
            byte[] var3 = new byte[var0.readShort()];
            var0.readFully(var3);
            equips[var2].name = new String(var3, "UTF-8");
            var3 = new byte[var0.readShort()];
            var0.readFully(var3);
            equips[var2].description = new String(var3, "UTF-8");
            equips[var2].slot = var0.readShort();
            equips[var2].attackBonus = var0.readShort();
            equips[var2].defenseBonus = var0.readShort();
            equips[var2].speedBonus = var0.readShort();
            equips[var2].dodgeBonus = var0.readShort();
            equips[var2].hpBonus = var0.readShort();
            equips[var2].mpBonus = var0.readShort();
            equips[var2].requiredLevel = var0.readShort();
            equips[var2].owner = var0.readShort();
            equips[var2].kind = var0.readShort();
            equips[var2].statusType = var0.readShort();
            equips[var2].statusRate = var0.readShort();
            equips[var2].price = var0.readShort();
         }

         var0.close();
      } catch (Exception var9) {
         System.out.println("equip load error!!!");
      }

   }

   public static void loadSkills() {
      try {
         DataInputStream var0 = new DataInputStream("".getClass().getResourceAsStream("/dat/skill.dat"));
         Object var1 = null;
         short var10 = var0.readShort();
         skills = new HeroStats[var10];

         for(int var2 = 0; var2 < var10; ++var2) {
            skills[var2] = new HeroStats();
            byte[] var3 = new byte[var0.readShort()];
            var0.readFully(var3);
            skills[var2].title = new String(var3, "UTF-8");
            var3 = new byte[var0.readShort()];
            var0.readFully(var3);
            skills[var2].description = new String(var3, "UTF-8");
            skills[var2].targetMode = var0.readShort();
            skills[var2].menuLocked = var0.readShort();
            skills[var2].animKind = var0.readShort();
            skills[var2].effectId = var0.readShort();
            skills[var2].hitEffectId = var0.readShort();
            skills[var2].hpCost = var0.readShort();
            skills[var2].mpCost = var0.readShort();
            skills[var2].damageMode = var0.readShort();
            skills[var2].power = var0.readShort();
            skills[var2].bonus = var0.readShort();
            skills[var2].attackBuff = var0.readShort();
            skills[var2].defenseBuff = var0.readShort();
            skills[var2].speedBuff = var0.readShort();
            skills[var2].dodgeBuff = var0.readShort();
            skills[var2].statusRate = var0.readShort();
            skills[var2].critBonus = var0.readShort();
            skills[var2].statusType = var0.readShort();
            skills[var2].statusTurns = var0.readShort();
            skills[var2].cureMode = var0.readShort();
         }

         var0.close();
      } catch (Exception var9) {
         System.out.println("skill load error!!!");
      }

   }

   public static void loadProps() {
      try {
         DataInputStream var0 = new DataInputStream("".getClass().getResourceAsStream("/dat/prop.dat"));
         Object var1 = null;
         short var8 = var0.readShort();
         AnimationData.names = new String[var8];
         AnimationData.skillLists = new byte[var8][];
         AnimationData.stats = new short[var8][10];
         AnimationData.maxHpMp = new int[var8][2];

         for(int var2 = 0; var2 < var8; ++var2) {
            byte[] var3 = new byte[var0.readShort()];
            var0.readFully(var3);
            AnimationData.names[var2] = new String(var3, "UTF-8");
            AnimationData.stats[var2][0] = var0.readShort();
            AnimationData.stats[var2][1] = var0.readShort();
            var3 = new byte[var0.readShort()];
            var0.readFully(var3);
            String var4 = (new String(var3, "UTF-8")).trim();
            if(!var4.equals("Null")) {
               String[] var5 = EventScript.splitTokens(var4, ",");
               AnimationData.skillLists[var2] = new byte[var5.length];

               for(int var6 = 0; var6 < var5.length; ++var6) {
                  AnimationData.skillLists[var2][var6] = (byte)EventScript.parseIntValue(var5[var6]);
               }
            } else {
               AnimationData.skillLists[var2] = null;
            }

            AnimationData.maxHpMp[var2][0] = var0.readInt();
            AnimationData.maxHpMp[var2][1] = var0.readInt();
            AnimationData.stats[var2][2] = var0.readShort();
            AnimationData.stats[var2][3] = var0.readShort();
            AnimationData.stats[var2][4] = var0.readShort();
            AnimationData.stats[var2][5] = var0.readShort();
            AnimationData.stats[var2][6] = var0.readShort();
            AnimationData.stats[var2][7] = var0.readShort();
            AnimationData.stats[var2][8] = var0.readShort();
            AnimationData.stats[var2][9] = var0.readShort();
         }

         var0.close();
      } catch (Exception var7) {
         var7.printStackTrace();
         System.out.println("人物属性 load error!!!");
      }

   }

   public static short[][] loadRaggedShorts(String var0) {
      InputStream var1 = "".getClass().getResourceAsStream(var0);
      if(var1 == null) {
         return null;
      } else {
         DataInputStream var2 = new DataInputStream(var1);
         short[][] var3 = null;

         try {
            short var10 = var2.readShort();
            var3 = new short[var10][];

            for(int var5 = 0; var5 < var10; ++var5) {
               byte var6 = var2.readByte();
               var3[var5] = new short[var6];

               for(int var7 = 0; var7 < var6; ++var7) {
                  var3[var5][var7] = var2.readShort();
               }
            }

            var2.close();
         } catch (Exception var9) {
            var9.printStackTrace();
         }

         return var3;
      }
   }

   public static void setDialog(EventScript var0, String var1) {
      clearDialog();
      dialogOwner = var0;
      pendingDialogText = var1;
   }

   public static void clearDialog() {
      if(dialogOwner != null) {
         dialogOwner.jumpTo(pendingDialogText);
         dialogOwner = null;
         pendingDialogText = null;
      }
   }
}
