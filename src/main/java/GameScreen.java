/*
 * Drives the whole game screen as a byte-coded state machine on an MIDP Canvas. paint() adopts the
 * state last requested through changeState, runs that state's drawer, and the drawers mostly queue
 * boxes, images and text into SpriteRenderer; the queue is then sorted by layer and drawn in one
 * pass. keyPressed() dispatches on the same state numbers, moving cursors kept in shared fields
 * such as animTick, listOffset and listCursor, and requesting the next state. Save slots and a
 * record of purchase flags live in one RecordStore, written and read field by field in a fixed
 * order. A paid-feature flow runs from the mall through a paged text screen to an SMS send, whose
 * result picks applyPurchase or applyFailure, and a typewriter message box and a notice banner
 * overlay other states.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Only one instance is expected: the constructor stores itself in the static instance, which
 * static helpers such as buyItem use to reach instance fields.
 */
public final class GameScreen extends Canvas {
	public static byte transitionFlag = 0;

	/**
	 * Logical screen size. Layouts throughout centre on x = 64 and y = 80, half of these values.
	 */
	public static final int SCREEN_WIDTH = 128;
	public static final int SCREEN_HEIGHT = 160;
	/**
	 * Font.getFont(face, style, size) with the MIDP constants: 0 is the system face and plain
	 * style, and sizes 8, 0 and 16 are small, medium and large.
	 */
	protected static final Font smallFont = Font.getFont(0, 0, 8);
	protected static final Font defaultFont = Font.getFont(0, 0, 0);
	protected static final Font largeFont = Font.getFont(0, 0, 16);
	public static int fontHeight = 18;
	/**
	 * Per-character layouts (notice banner, task lines, text scroller) step by the width of one
	 * CJK glyph in the small font. Line spacing uses the fixed fontHeight of 18 instead of a
	 * measured value.
	 */
	public static int charWidth = smallFont.stringWidth("字");

	/**
	 * Negative codes are the handset's arrow, fire and soft keys as keyPressed receives them.
	 * keyPressed also accepts the digit keys 2, 4, 6 and 8 as up, left, right and down, and 5 as
	 * fire, by their character codes.
	 */
	public static final int KEY_UP = -1;
	public static final int KEY_DOWN = -2;
	public static final int KEY_LEFT = -3;
	public static final int KEY_RIGHT = -4;
	public static final int KEY_SOFT_LEFT = -6;
	public static final int KEY_SOFT_RIGHT = -7;
	public static final int KEY_FIRE = -5;

	public static final int KEY_BACK = -11;
	/**
	 * Character codes of the keypad digits, '0' = 48 to '9' = 57, which is what keyPressed
	 * receives for number keys.
	 */
	public static final byte key0 = 48;
	public static final byte key1 = 49;
	public static final byte key2 = 50;
	public static final byte key3 = 51;
	public static final byte key4 = 52;
	public static final byte key5 = 53;
	public static final byte key6 = 54;
	public static final byte key7 = 55;
	public static final byte key8 = 56;
	public static final byte key9 = 57;
	public static final byte KEY_STAR = 42;
	public static final byte keyHash = 35;

	protected static final byte keyLeft = -3;
	protected static final byte keyDown = -2;
	protected static final byte keyUp = -1;
	/**
	 * Numbered states. paint() and keyPressed() switch on the same numbers written as literals, so
	 * renumbering a state means changing those switches and every changeState call together.
	 */
	protected static final byte stateTitle = 0;
	protected static final byte stateLoading = 1;
	protected static final byte stateMain = 2;
	protected static final byte stateGameMenu = 3;
	protected static final byte stateSettings = 4;
	protected static final byte stateHelp = 5;
	protected static final byte stateAbout = 6;
	protected static final byte stateMapMove = 7;
	protected static final byte stateGameOver = 8;
	protected static final byte statePause = 9;
	protected static final byte stateDialogBox = 10;
	protected static final byte stateSoundPrompt = 12;
	protected static final byte stateFadeIn = 14;
	protected static final byte stateTransition = 15;
	protected static final byte stateEnding = 18;
	protected static final byte stateExit = 19;
	protected static final byte stateBoot = 20;
	protected static final byte stateReturnToTitle = 21;
	protected static final byte stateChoice = 53;
	protected static final byte stateBattle = 22;
	protected static final byte stateBattleFlash = 23;
	protected static final byte stateStatus = 25;
	protected static final byte stateCharMenu = 26;
	protected static final byte stateEquipSlot = 27;
	protected static final byte stateEquipChoice = 28;
	protected static final byte stateQuantity = 29;
	protected static final byte stateItems = 31;
	protected static final byte stateSkillTarget = 32;
	protected static final byte stateRecover = 35;
	protected static final byte stateSkillHero = 36;
	protected static final byte stateSpellList = 37;
	protected static final byte stateTasks = 38;
	protected static final byte stateSystem = 39;
	protected static final byte stateBuyList = 40;
	protected static final byte stateSellList = 41;
	protected static final byte stateBuyItems = 42;
	protected static final byte stateSellItems = 43;
	protected static final byte stateStatusMenu = 44;
	protected static final byte stateCgText = 45;
	protected static final byte stateSave = 46;
	protected static final byte stateLoad = 47;
	protected static final byte stateAfterBattle = 48;
	protected static final byte stateBattleShop = 49;
	protected static final byte stateMeteor = 50;
	protected static final byte stateSkillList = 51;
	protected static final byte stateMall = 98;
	protected static final byte stateOffer = 99;
	protected static final byte stateUnused = 0;
	protected static final byte hudDetail = 1;
	protected static final byte hudMode = 2;
	protected static final byte soundOn = 3;
	protected static final byte soundOff = 4;
	protected static final byte idleState = 5;
	protected static final byte hudCompact = 6;
	protected static final byte difficultyNormal = 7;
	protected static final byte difficultyHard = 8;
	protected static final byte difficultyEasy = 9;
	protected static final byte stateDialog = 10;
	protected static final byte stateGrid = 11;
	protected static final byte stateCredits = 12;
	protected static final byte stateFinal = 13;
	protected static final byte stateStory = 14;

	protected static final byte gridLimit = 15;
	protected static final byte tipHeight = 60;
	/**
	 * All three start at -3 so the first paint shows the first logo. changeState only writes
	 * requestedState; paint copies it into currentState at the start of the next frame, so code
	 * running in the rest of the current frame or key event still sees the old state.
	 */
	static byte currentState = -3;
	/**
	 * Holds the state that was current when changeState was called. Cancel keys in the settings,
	 * help, about, quantity and load screens go back with changeState(previousState), and the
	 * quantity box uses it to choose which shop to draw and how to charge.
	 */
	static byte previousState = -3;
	static byte requestedState = -3;
	/**
	 * Per-state counter, reset to 0 by every changeState. Many states reuse it as their cursor:
	 * the main menu item 0 to 5, the save slot 0 to 2, the shown hero, the page number, or the
	 * highlighted equipment row.
	 */
	static int animTick = 0;
	static int unusedTicks = 0;
	/**
	 * Incremented once per paint. Blinking text picks its colour from frameCounter % 3.
	 */
	public static int frameCounter = 0;
	GameScene gameScene;
	Battle battleScreen;
	static GameScreen instance;
	/**
	 * Incremented by every drawCroppedImage call and never reset in this class, so successive
	 * frames slide that method's source window upward.
	 */
	static int frameOffset;
	static final int sceneStep = 1;
	public static String[] cgLines;
	public static short shortValue;
	public static int rowsLimit = 30;
	public static int fontSizeLimit = 80;
	int lastIndex;
	public static final byte characterList = 8;
	/**
	 * Scroll position of the single text scroller in drawScrollingText. Key handlers set it to 0
	 * whenever the selection changes, so the new text starts again from the right edge.
	 */
	static int textOffset;
	int menuIndex = 0;
	int waitCounter = 0;
	short timerValue = 0;
	byte volumeLevel = 45;
	boolean confirmFlag = false;
	boolean dialogFlag = false;
	byte soundFlag = 0;
	/**
	 * Chosen at random by changeState when entering loading state 1, and read by drawLoading.
	 */
	static int tipIndex;
	static String[] tipTexts = { "及时在系统菜单中保存游戏，可以使你免受损失", "适时前往武器店更换装备，可以使游戏更为轻松", "记得在道具店购买药品，以备不时之需",
			"购买不遇敌服务后，按数字键0切换是否遇敌", "金色宝箱中有着更好的装备", "左软键打开游戏菜单，右软键打开商城", "在酒店中休息可以使你完全回复", "战斗中可以购买药品，且不占回合",
			"在你忘记冒险任务时记得查看任务", "商城中有着很多贴心的服务，玩家可以右键打开，选择使用", "降属性的技能在BOSS战中能起到事半功倍的效果" };

	/**
	 * The choice box, state 53, uses these. optionIndex is the highlighted row, and a cancel sets
	 * it to -1 when cancelable is true. An optionHint equal to the string "null" hides the hint
	 * panel.
	 */
	static int optionIndex;
	static String optionHint;
	static String[] optionLabels;
	static boolean cancelable;
	public static final int fontSize = 7;
	/**
	 * Image ids for speaker portraits, indexed by portrait - 1. A portrait of 0, or one above the
	 * array length, draws no face.
	 */
	static short[] portraitIcons = new short[] { 110, 111, 112, 113, 114, 115,
			116, 117 };
	/**
	 * Cell size of the transition and fade grids: 128 / 16 + 1 = 9 columns and 160 / 16 + 1 = 11
	 * rows, the extra one covering the edge.
	 */
	byte tileSize = 16;
	/**
	 * Paged four lines per screen by drawAbout: 7 lines give (7 - 1) / 4 + 1 = 2 pages.
	 */
	private static final String[] aboutLines = { "开发:", "示例工作室", "客服电话", "12345678900",
			"客服邮箱", "support@", "studio.example" };

	/**
	 * Paged four lines per screen by drawHelp. Each entry is pre-split to fit the screen width,
	 * and the text column is centred on the width of entry 1.
	 */
	private static final String[] helpLines = { "故事背景:", "夏初，神界地气异",
			"变，古树猗天爆长", "万丈，根如垂天之",
			"云，深入盘古之心", "，盘古之心辐聚周",
			"边土石，逐渐扩大", "形成悬空之山，是",
			"为蜀山。悠悠千年", "蜀山各个山头都有",
			"修行者修行各山各", "派修行方法不同于",
			"是分正邪两派。正", "派占据主峰主张和",
			"平共存邪派则依靠", "修罗之界，靠魔界",
			"的血穴中邪恶之力", "以助长自己法力两",
			"派之间屡战不休。", "百年前正邪大战中",
			"，正派长老苍神子", "和广成子集众多正",
			"派之力，将邪派首", "领血魔打回凡人形",
			"态但苍神子却被血", "魔的蚩尤大法所伤",
			"，并且神智逐渐被", "魔道所伤，广成子",
			"被迫将其冰封以保", "护其万年道行…",
			"操作说明:", "方向键:", "角色移动/选择",
			"左软键:菜单/确定", "右软键:商城/取消",
			"确定键:确定/对话", "购买不遇敌服务后",
			"，按数字键0切换", "是否遇敌" };

	/**
	 * Page count last computed by drawHelp or drawAbout, read by the paging keys of states 5 and
	 * 6.
	 */
	private int pageCount;
	final int menuItemCount = 4;
	/**
	 * Set by every keyPressed and cleared by every keyReleased.
	 */
	static boolean anyKeyHeld;
	boolean keyHeld = false;
	boolean keyHeldAlt = false;
	/**
	 * True from a fire or 5 press until the key is released or the state changes.
	 */
	public static boolean okPressed = false;
	public int menuSelection;
	public int itemCategory;
	/**
	 * Slot chosen on the load screen; -1 until a slot is picked.
	 */
	int loadSlot = -1;
	/**
	 * Set both when a new game starts and when a slot is loaded, just before loading state 1 is
	 * requested.
	 */
	static boolean heroesPending;
	/**
	 * Last code passed to keyPressed; 999 until the first key arrives.
	 */
	static int lastKey = 999;
	boolean creditDone = false;
	/**
	 * While true, paint draws the notice on top. The next key press only dismisses it, running any
	 * pending script callback, without reaching the state's own key handler.
	 */
	static boolean noticeShown;
	public static byte messageKind;
	public static final int heroMaxLevel = 6;
	/**
	 * When set during map state 7, paint switches currentState to the pause screen after drawing
	 * the frame; the pause screen clears it.
	 */
	boolean pauseRequested = false;
	/**
	 * State saved by hideNotify and restored by the right soft key on the pause screen.
	 */
	byte returnStateSaved;
	/**
	 * Records 1 to 3 hold save slots 0 to 2 (slot + 1), and record 4 holds purchaseFlags.
	 * createStore adds them in that order on an empty store, since RMS numbers the first record 1.
	 */
	RecordStore recordStore;
	/**
	 * Per slot: month, day, hour and minute of the save. A day of 0 marks an empty slot:
	 * readSaveSlot returns false for it and the load screen ignores it.
	 */
	static byte[][] dateStamps = new byte[3][4];
	/**
	 * Party hero ids per slot, padded with -1 when the party has fewer than three members.
	 */
	static byte[][] slotParty = new byte[3][3];
	Calendar calendar;
	Vector itemList = new Vector();
	int listCursor;
	/**
	 * One string per shown character of the current message or notice, with the '#' codes removed.
	 * messageColors holds the colour code letter for each.
	 */
	static String[] messageChars;
	static char[] messageColors;
	/**
	 * A message box page is 6 characters per line x 2 lines = 12 characters.
	 */
	static final byte charsPerLine = 6;
	static final byte linesPerPage = 2;
	static String messageTitle;
	/**
	 * Index in messageChars of the first character on the current message page.
	 */
	static int pageStart;
	/**
	 * Number of characters revealed so far. drawMessageBox raises it by one per frame, up to the
	 * end of the page.
	 */
	static int typedEnd;
	static int messageTitleEnd;
	static int portrait;
	static int portraitSide;
	/**
	 * Set by fire in state 10 and consumed by the next drawMessageBox call, which finishes the
	 * page, turns it, or closes the message.
	 */
	static boolean advanceRequested;
	public int subMenuIndex;
	byte unusedByte = 0;
	byte defaultSpeed = 3;
	String[] statusLines = new String[9];
	int selectedCharacter;
	int selectedSlot;
	/**
	 * Rows of {equipment id, count} for the equip choice list; row 0 is the unequip entry.
	 */
	short[][] equipOptions;
	/**
	 * First visible row of whichever list is on screen. It is shared by all lists, so each screen
	 * resets it on entry.
	 */
	static int listOffset;
	public static final int EXIT_STATE = 4;
	public static final int MAX_PAGES = 4;
	/**
	 * Cursor in the item browser, one row of currentList.
	 */
	public static int menuCursor;
	/**
	 * Id of the item or skill about to be used, and its target mode. The target screens treat mode
	 * 4 as one chosen hero and mode 5 as the whole party.
	 */
	static int itemIndex;
	static int itemTarget;
	public static final int SAVE_SLOTS = 3;
	public static int spellIndex;
	private static String[] taskLines;
	private static Character[] taskColors;
	static final int LINE_LIMIT = 10;
	private int listPages;
	final int defaultRows = 3;
	public static final int COLUMN_COUNT = 4;
	/**
	 * Definition table and owned-or-stocked list that the browser and shops show. The list holds
	 * short[] {id, count} rows whose id indexes the table, so setCategory and the shop and
	 * sell-list openers set the pair together.
	 */
	Entry[] currentItems;
	Vector currentList;
	/**
	 * quantity is the amount in the quantity box, tradeItem is the item id being bought or sold,
	 * and maxQuantity is the upper bound the right key may reach.
	 */
	int quantity;
	int tradeItem;
	int maxQuantity;
	String[] moreGamesTitles = { "南拳北腿", "西游记", "我是赵子龙" };

	/**
	 * One byte per paid event, indexed by event number; nonzero means bought. Saved as record 4.
	 * applySettings reads entries 1, 2 and 5, and entry 10 unlocks saving to slots 1 and 2 and
	 * saving where the viewport has enemies.
	 */
	static byte[] purchaseFlags = new byte[20];
	/**
	 * Event number waiting on the paid-feature flow. Set by buyItem and read by applyPurchase and
	 * applyFailure.
	 */
	static int pendingEvent = 0;
	public static final byte saveSlotCount = 6;
	public int mallCursor;

	public static final String adText = "点击“确定”,短信点播看游戏秘技,";
	public static final String smsText = ",需发送1条短信,2元/条（不含通信费）.客服电话：12345678900.是否发送?";

	/**
	 * Text shown on the paid-feature page, indexed by event number 0 to 15. buyItem passes the
	 * entry to setCreditText.
	 */
	String[] helpTexts = new String[] { adText + "立即获得50000金币" + smsText,
			adText + "战斗获得金钱翻倍" + smsText, adText + "战斗获得经验翻倍" + smsText,
			adText + "不遇敌" + ",可按0键切换是否触发普通战斗" + smsText,
			adText + "所有角色等级提升5级" + smsText,
			adText + "等级到上限" + ",解除所有角色级别限制" + ",最高60级"
					+ smsText,
			adText + "贿赂守卫" + smsText,
			adText + "帮助无双子获得额外能量" + smsText,
			adText + "获得开锁技能" + smsText,
			adText + "立即复活" + ",所有人生命魔法全满" + ",本场战斗无敌" + smsText,
			adText + "随时储存" + ",增加3个存档" + ",可在战斗场景储存" + smsText,
			adText + "立即获得陈谕全套终极神器" + smsText,
			adText + "立即获得南宫滟全套终极神器" + smsText,
			adText + "立即获得冷仲秋全套终极神器" + smsText,
			adText + "立即获得谷成风全套终极神器" + smsText,
			adText + "金钱不足！" + "立即获得50000金币" + smsText };
	/**
	 * Mall rows and the event number each row buys, kept in parallel: row 0 buys event 0, and row
	 * 5 buys event 11.
	 */
	String[] mallLabels = new String[] { "兑换金钱", "双倍金钱", "双倍经验", "不遇敌",
			"提升等级", "神器套装1", "神器套装2", "神器套装3", "神器套装4" };
	byte[] mallPurchases = new byte[] { 0, 1, 2, 3, 4, 11, 12, 13, 14 };
	static int gridColumns = 7;
	/**
	 * Used both as characters per line when setCreditText chunks the text and as lines per page in
	 * drawCreditsPage.
	 */
	static int creditCharsPerLine = 7;
	static String[] creditLines;
	static int creditPage = 0;
	/**
	 * Script to resume, with the label passed to jumpTo, once the current notice is dismissed.
	 */
	static EventScript pendingCallback;
	static String pendingText;

	/**
	 * setFullScreenMode(true) hides the MIDP title and soft-key bars, so paint draws the full 128
	 * x 160 area.
	 */
	public GameScreen() {
		setFullScreenMode(true);
		instance = this;
		gameScene = new GameScene();
	}

	/**
	 * Only records the request; paint applies it on the next frame. animTick and okPressed are
	 * reset here, so a new state starts with cursor 0 and no pending confirm. Entering state 1
	 * also picks a random loading tip.
	 */
	public static void changeState(byte nextState) {
		animTick = 0;
		previousState = currentState;
		requestedState = nextState;
		okPressed = false;
		if (nextState == 1) {
			tipIndex = GameScene.randomInt(tipTexts.length - 1);
		}
	}

	/**
	 * Black box over the whole view at layer 0, so anything the state queues on a higher layer
	 * draws over it.
	 */
	public void clearBackground() {
		SpriteRenderer.queueBox((byte) 1, Screen.cameraX, Screen.cameraY, SCREEN_WIDTH,
				SCREEN_HEIGHT, true, 20, 0, 0);
	}

	/**
	 * Draws the bottom clipHeight rows of the image, moving the source window up one row per call.
	 * A 100-pixel image with clipHeight 40 starts at source y 60; after 60 calls the max clamp
	 * holds it at y 0. A clipHeight larger than the image is cut to the image height.
	 */
	public static void drawCroppedImage(short imageId, int posX, int posY,
			int clipHeight, int layer) {
		int imgWidth = SpriteRenderer.getImageById(imageId).getWidth();
		int imgHeight = SpriteRenderer.getImageById(imageId).getHeight();
		if (imgHeight <= clipHeight) {
			clipHeight = imgHeight;
		}

		SpriteRenderer.queueImageRegion(imageId, posX, posY, 0,
				Math.max(0, imgHeight - clipHeight - frameOffset), imgWidth,
				clipHeight, 20, (byte) 0, layer);
		frameOffset++;
	}

	/**
	 * Scrolls cgLines up from below the screen, 2 pixels per frame and 25 pixels apart, between
	 * black bars at the top and bottom.
	 */
	private void drawCgText(int baseX, int baseY) {
		SpriteRenderer.queueBox((byte) 1, baseX, baseY, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 0, 0);

		int top = 0;
		if (cgLines != null) {
			SpriteRenderer.queueBox((byte) 1, baseX, baseY, SCREEN_WIDTH, top + 20, true,
					20, 0, 10);
			SpriteRenderer.queueBox((byte) 1, baseX, baseY + SCREEN_HEIGHT - 10, SCREEN_WIDTH, 30,
					true, 20, 0, 10);
			// Frames until the last line has left the top. Four lines give (100 + 160 + 20) / 2 =
			// 140, and at animTick 140 the last line sits at 160 + 20 + 75 - 280 = -25.
			int scrollEnd = (cgLines.length * 25 + SCREEN_HEIGHT - top + 20) / 2;

			for (int line = 0; line < cgLines.length; ++line) {
				SpriteRenderer.queueOutlinedText((byte) 4, cgLines[line],
						baseX + 64, baseY + SCREEN_HEIGHT + 20 + line * 25 - animTick * 2,
						33, 0, 16775337, 2);
			}

			// When cgLines is null the counter does not move, so only the left soft key (state 45
			// handler) leaves the screen.
			if (++animTick >= scrollEnd) {
				changeState((byte) 7);
			}
		}

		SpriteRenderer.queueText((byte) 4, "跳过", baseX + 12, baseY + SCREEN_HEIGHT - 10
				+ fontHeight / 2, 36, 16777215, 20);
	}

	/**
	 * Sound prompt, state 12. The right soft key mutes before moving to boot state 20; the left
	 * soft key or fire keeps sound on.
	 */
	private void drawPrompt(Graphics g) {
		fillScreen(g, 0);
		String[] lines = new String[] { "是否打开声音？" };
		SpriteRenderer.queueText((byte) 4, lines[0], Screen.cameraX + 64,
				Screen.cameraY + 80, 0x20 | 1, 16777215, 50);
		drawBottomKeys(0, 1);
	}

	/**
	 * animTick is the main menu cursor 0 to 5 set by the state 2 keys. It picks the 13-pixel row
	 * of image 126 that labels the current choice.
	 */
	private void drawTitleMenu() {
		Screen.setCamera(0, 0);
		SpriteRenderer.queueImage(176, Screen.cameraX, Screen.cameraY, 20,
				(byte) 0, 1);
		byte[] frames = new byte[] { 0, 1, 2, 3, 4, 5 };
		int baseY = 110;
		SpriteRenderer.queueImage(124, 6, baseY + 38, 36, (byte) 0, 10);
		SpriteRenderer.queueImageRegion(126, 36, baseY + 7, 0, frames[animTick]
				* 13, 55, 13, 36, (byte) 0, 10);
	}

	/**
	 * Shows the exit text for 11 frames before quitting, so the message is seen before the
	 * application closes.
	 */
	private void drawExit(Graphics g) {
		String[] lines = new String[] { "正在退出..." };

		for (int i = 0; i < lines.length; ++i) {
			SpriteRenderer.queueText((byte) 4, lines[i], 64, 60 + i * 20,
					0x10 | 1, 16777215, 1);
		}

		if (++animTick > 10) {
			GameMIDlet.quit();
		}
	}

	private void doNothing() {
	}

	/**
	 * Optional filled body, then a light outer border and a dark inner border one pixel inside.
	 */
	void drawButton(int x, int y, int width, int height, boolean filled,
			int fillColor, int layer) {
		if (filled) {
			SpriteRenderer.queueBox((byte) 1, x, y, width, height, true, 20,
					fillColor, layer);
		}

		SpriteRenderer.queueBox((byte) 1, x, y, width, height, false, 20,
				14736056, layer);
		SpriteRenderer.queueBox((byte) 1, x + 1, y + 1, width - 2,
				height - 2, false, 20, 0, layer);
	}

	/**
	 * Cuts str into pieces of 8 characters, the last one shorter: 19 characters give 8, 8 and 3.
	 * An empty string gives an empty array.
	 */
	public static String[] splitIntoEight(String str) {
		int strLen = str.length();
		byte count = (byte) (strLen / 8 + (strLen % 8 == 0 ? 0 : 1));
		String[] lines = new String[count];

		for (int i = 0; i < count; ++i) {
			lines[i] = str.substring(i * 8, Math.min(i * 8 + 8, str.length()));
		}

		return lines;
	}

	/**
	 * Refills hp and mp of each party member to the values returned by getMaxHp and getMaxMp.
	 */
	void restoreHeroes() {
		for (int i = 0; i < GameScene.partyIds.length; ++i) {
			GameScene.heroes[GameScene.partyIds[i]].hp = GameScene.heroes[GameScene.partyIds[i]]
					.getMaxHp();
			GameScene.heroes[GameScene.partyIds[i]].mp = GameScene.heroes[GameScene.partyIds[i]]
					.getMaxMp();
		}

	}

	// 文字超出宽度时在裁剪区内滚动显示
	public static void drawScrollingText(String str, int step, int x,
			int y, int width, int height, int color,
			int layer) {
		// Text that fits is drawn still and centred vertically. Longer text enters at the right
		// edge of the clip box and moves left step pixels per frame. scrollRange is the number of
		// frames it takes to pass fully through: 20 glyphs at charWidth 12, width 80 and step 2
		// give (240 + 80) / 2 = 160 frames before it restarts. textOffset is a single static
		// advanced once per call, and each screen here draws at most one scroller.
		if (str.length() * charWidth <= width) {
			SpriteRenderer.queueText((byte) 4, str, x, y + height
					/ 2 - fontHeight / 2, 20, color, layer);
		} else {
			short scrollRange = (short) ((str.length() * charWidth + width) / step);
			SpriteRenderer.queueTextEx((byte) 6, str, x + width
					- textOffset * step, y + height / 2 - fontHeight
					/ 2, x, y, width, height, 20, color,
					layer);
			if (++textOffset >= scrollRange) {
				textOffset = 0;
			}

			// The clamps keep the offset within 0 to scrollRange after the wrap.
			textOffset = (short) Math.min(textOffset, scrollRange);
			textOffset = (short) Math.max(textOffset, 0);
		}

	}

	/**
	 * Draws straight to Graphics, not through the queue. It therefore lands under everything
	 * queued this frame, which sortAndFlush draws at the end of paint.
	 */
	public static void fillScreen(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	}

	/**
	 * Completion percent uses integer division: 7 of 20 tasks shows 35%. The perfect-clear message
	 * needs every task done.
	 */
	private void drawEnding() {
		Screen.setCamera(0, 0);
		clearBackground();
		String[] lines = new String[] {
				"全剧终",
				"游戏完成度",
				GameScene.completedTasks * 100 / GameScene.taskTable.length + "%",
				GameScene.completedTasks == GameScene.taskTable.length ? "恭喜完美通关!"
						: "更多精彩等您发掘!" };

		for (int i = 0; i < lines.length; ++i) {
			SpriteRenderer.queueOutlinedText((byte) 4, lines[i], 64, 50 + i * 20, 33,
					0, 16777215, 20);
		}
	}

	/**
	 * waitCounter is not reset by changeState, so this state lasts 5 frames only the first time it
	 * is entered.
	 */
	public void drawTitle() {
		SpriteRenderer.queueImage(176, Screen.cameraX, Screen.cameraY, 20,
				(byte) 0, 1);
		if (++waitCounter >= 5) {
			changeState((byte) 2);
		}

	}

	/**
	 * Logo states -3 and -1 show for 20 frames, then fake a press of key 48, the '0' key, so the
	 * key handler advances exactly as a real press would: -3 goes to -1, -1 goes to the sound
	 * prompt, and each releases its logo image.
	 */
	private void drawLogo(Graphics g, int logo) {
		switch (logo) {
		case -3:
			fillScreen(g, 16777215);
			if (++animTick < 20) {
				g.drawImage(SpriteRenderer.getImageById(128), 64, 80, 1 | 2);
				break;
			}
			keyPressed(48);
			break;
		case -1:
			if (++animTick < 20) {
				fillScreen(g, 0);
				g.drawImage(SpriteRenderer.getImageById(24), 64, 80, 1 | 2);
				break;
			}
			keyPressed(48);
			break;
		default:
			break;
		}

	}

	/**
	 * Adopting requestedState first means a state requested by a key, or by the previous frame's
	 * drawer, is drawn in this frame. Everything queued by the state's drawer, plus the notice, is
	 * sorted by layer and drawn at the end; direct Graphics drawing happens before that.
	 */
	protected void paint(Graphics g) {
		if (requestedState != currentState) {
			currentState = requestedState;
		}

		g.setFont(smallFont);
		++frameCounter;
		switch (currentState) {
		case -3:
			drawLogo(g, -3);
			break;
		case -2:
			drawLogo(g, -2);
			break;
		case -1:
			drawLogo(g, -1);
			break;
		case 0:
			drawTitle();
			break;
		case 1:
			fillScreen(g, 0);
			drawLoading();
			break;
		case 2:
			drawTitleMenu();
			break;
		case 3:
			drawGameMenu(menuSelection);
			break;
		case 4:
			drawVolumeMenu();
			break;
		case 5:
			drawHelp(g);
			break;
		case 6:
			fillScreen(g, 0);
			drawAbout(g);
			break;
		case 7:
			gameScene.updateGame();
			gameScene.paintScene(g);
			if (pauseRequested) {
				currentState = 9;
			}
			break;
		case 8:
			fillScreen(g, 0);
			drawGameOver(Screen.cameraX, Screen.cameraY);
			break;
		case 9:
			fillScreen(g, 0);
			// Blinks the pause label: red on every third frame, white otherwise.
			g.setColor(frameCounter % 3 == 0 ? 16711680 : 16777215);
			g.drawString("暂 停", 64, 80, 0x10 | 1);
			g.setColor(16777215);
			g.drawString("返回", 128, 159, 8 | 0x20);
			pauseRequested = false;
			break;
		case 10:
			gameScene.paintScene(g);
			drawMessageBox(Screen.cameraX, Screen.cameraY, 5000);
			break;
		case 12:
			drawPrompt(g);
			break;
		case 14:
			gameScene.updateNpcs();
			gameScene.paintScene(g);
			drawFade(g);
			break;
		case 15:
			drawTransition(g);
			break;
		case 18:
			fillScreen(g, 0);
			drawEnding();
			break;
		case 19:
			fillScreen(g, 0);
			drawExit(g);
			break;
		case 20:
			drawBootLoader(g);
			break;
		case 21:
			fillScreen(g, 0);
			drawReturn(Screen.cameraX, Screen.cameraY);
			break;
		case 22:
			battleScreen.updateBattle();
			battleScreen.drawBattle();
			break;
		case 23:
			drawFlash(g);
			break;
		case 25:
			drawHeroDetail();
			break;
		case 26:
			drawEquipSlots(-1);
			break;
		case 27:
			drawEquipSelect();
			break;
		case 28:
			drawEquipChoice();
			break;
		case 29:
			// The quantity box overlays the shop it came from: buy lists at 100 percent of the
			// price, sell lists at 25 percent.
			switch (previousState) {
			case 40:
			case 42:
				drawShop(100);
				break;
			case 41:
			case 43:
				drawShop(25);
				break;
			default:
				break;
			}

			drawQuantityBox();
			break;
		case 31:
			drawItemBrowser(itemCategory);
			break;
		case 32:
			drawSkillTarget();
			break;
		case 35:
			drawItemTarget();
			break;
		case 36:
			drawSpellMenu(-1);
			break;
		case 37:
			drawSpellInfo();
			break;
		case 38:
			drawTaskList();
			break;
		case 39:
			drawSystemMenu(subMenuIndex);
			break;
		case 40:
		case 42:
			drawShop(100);
			break;
		case 41:
		case 43:
			drawShop(25);
			break;
		case 45:
			drawCgText(Screen.cameraX, Screen.cameraY);
			break;
		case 46:
		case 47:
			drawSaveSlots();
			break;
		case 48:
			drawPleaseWait();
			break;
		case 49:
			drawShop(200);
			break;
		case 50:
			gameScene.paintFrame(g);
			break;
		case 53:
			drawChoice(Screen.cameraX, Screen.cameraY);
			break;
		case 60:
			drawMoreGames(g, Screen.cameraX, Screen.cameraY);
			break;
		case 98:
			drawMall(Screen.cameraX, Screen.cameraY);
			break;
		case 99:
			fillScreen(g, 0);
			drawCreditsPage(Screen.cameraX, Screen.cameraY);
			break;
		default:
			break;
		}

		// Drawn after the state so that, after sorting, the notice's high layer sits above it.
		if (noticeShown) {
			drawNotice(g);
		}

		sortAndFlush(g);
		g.setColor(16777215);
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	}

	private void returnToGame(Graphics g) {
		changeState((byte) 7);
		gameScene.bannerStep = 0;
	}

	/**
	 * Any key in state 8 goes to return state 21, which clears images and reopens the main menu.
	 */
	private void drawGameOver(int baseX, int baseY) {
		clearBackground();
		int offsetX = 24;
		int offsetY = 68;
		drawButton(baseX + offsetX, baseY + offsetY, 80, 24, true, 7955016, 1);
		SpriteRenderer.queueOutlinedText((byte) 4, "游戏失败", baseX + 64, baseY + offsetY
				+ 12, 33, 0, 16777215, 2);
		SpriteRenderer.queueOutlinedText((byte) 4, "按任意键回主菜单",
				baseX + 64, baseY + SCREEN_HEIGHT - 30, 33, 0,
				frameCounter % 3 == 0 ? 16777215 : 12301493, 2);
	}

	/**
	 * runStateStep returns true when the scene has finished loading. Until then the bar grows with
	 * stateStep: 20 steps give 20 * 128 / 40 = 64 pixels. When done, the camera is centred on
	 * npcs[currentNpc], clamped to the map, and fade-in state 14 begins.
	 */
	private void drawLoading() {
		if (gameScene.runStateStep()) {
			changeState((byte) 14);
			Screen.cameraX = GameScene.viewport
					.clampCameraX(GameScene.npcs[GameScene.currentNpc].x + 8);
			Screen.cameraY = GameScene.viewport
					.clampCameraY(GameScene.npcs[GameScene.currentNpc].y - 8);
		} else {
			Screen.setCamera(0, 0);	// 游戏加载时的界面
			SpriteRenderer.queueImageRegion(
					24,
					0,
					44,
					0,
					0,
					gameScene.stateStep * 128 / 40,
					49,
					20,
					(byte) 0, 3);
			// The left edge comes from the width of a 12-character sample, so the tip, wrapped
			// every 9 characters, starts at a fixed column.
			int textX = 64
					- smallFont.stringWidth("在你忘记冒险任务时记得查") / 2;
			drawWrappedText(tipTexts[tipIndex], textX + 10, 85, 16777215, 3, 9,
					20);
		}
	}

	/**
	 * The box is 7 glyphs wide plus margins, with 25 pixels per option. Three options give 85
	 * pixels, and the box sits 30 pixels above the vertical centre.
	 */
	public void drawChoice(int posX, int posY) {
		int boxWidth = 7 * charWidth + 10;
		int boxHeight = optionLabels.length * 25 + 10;
		int boxX = posX + 64 - boxWidth / 2;
		int boxY = posY + 80 - boxHeight / 2 - 30;
		drawRaisedBox(boxX, boxY, boxWidth, boxHeight, 5000);
		drawCheckBox(boxX + 5, boxY + 5 + 25 * optionIndex, boxWidth - 10, 25,
				5000, false);

		for (int i = 0; i < optionLabels.length; ++i) {
			SpriteRenderer.queueText((byte) 4, optionLabels[i], posX + 64,
					boxY + i * 25 + 5 + (25 - fontHeight) / 2, 17,
					i == optionIndex ? 16777215 : 16765696, 5000);
		}

		// A hint equal to the string "null" means no hint. Otherwise the dialog frame image is
		// drawn at the bottom, mirrored for its right half, and the hint is wrapped six characters
		// per line.
		if (!optionHint.equals("null")) {
			SpriteRenderer.queueImage(104, posX, posY + SCREEN_HEIGHT - 57, 20, (byte) 0,
					5000);
			SpriteRenderer.queueImage(104, posX + 64, posY + SCREEN_HEIGHT - 57, 20,
					(byte) 1, 5000);
			drawWrappedText(optionHint, posX + 12, posY + SCREEN_HEIGHT - 40 + (25 - fontHeight) / 2 - 3,
					10175766, 5000, 6, 20);
		}

	}

	/**
	 * Image 104 is half the frame; the second copy is mirrored (transform 1) 64 pixels to the
	 * right. Anchor 36 is BOTTOM|LEFT in Graphics terms, so baseY is the frame's bottom edge. The
	 * portrait stands on top of the frame: at the left edge for side 0, or right-anchored (40) and
	 * mirrored for any other side.
	 */
	static void drawDialogFrame(int baseX, int baseY, int layer) {
		SpriteRenderer.queueImage(104, baseX, baseY, 36, (byte) 0, layer);
		SpriteRenderer.queueImage(104, baseX + 64, baseY, 36, (byte) 1, layer);
		if (portrait > 0 && portrait <= portraitIcons.length) {
			if (portraitSide == 0) {
				SpriteRenderer.queueImage(portraitIcons[portrait - 1], baseX,
						baseY
								- SpriteRenderer.getImageById(104)
										.getHeight(), 36, (byte) 0, layer);
			} else {
				SpriteRenderer.queueImage(portraitIcons[portrait - 1],
						baseX + SCREEN_WIDTH,
						baseY
								- SpriteRenderer.getImageById(104)
										.getHeight(), 40, (byte) 1, layer);
			}
		}

	}

	/**
	 * Screen-cover transition: each 16-pixel cell grows from its centre, delayed by row + col, so
	 * white spreads from the top-left corner. animTick rises by 4 per frame, and the grid runs
	 * while it is below 160 / 16 * 2 = 20, which is five frames. A full white box is then drawn,
	 * and the state moves to the ending if the game has ended, or to loading otherwise.
	 */
	private void drawTransition(Graphics g) {
		if (animTick < SCREEN_HEIGHT / tileSize * 2) {
			for (int row = 0; row < SCREEN_HEIGHT / tileSize + 1; ++row) {
				for (int col = 0; col < SCREEN_WIDTH / tileSize + 1; ++col) {
					int size = Math
							.min(Math.max(0, animTick - (row + col)), tileSize);
					SpriteRenderer.queueRect((byte) 0, Screen.cameraX + col
							* tileSize + tileSize / 2 - size / 2, Screen.cameraY
							+ row * tileSize + tileSize / 2 - size / 2, size,
							size, tileSize - size, tileSize - size, true, 20,
							16777215, 9999);
				}
			}
		} else {
			SpriteRenderer.queueBox((byte) 1, Screen.cameraX, Screen.cameraY,
					SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 16777215, 9999);
			if (GameScene.gameEnded) {
				changeState((byte) 18);
			} else {
				changeState((byte) 1);
			}
		}

		animTick += 4;
	}

	/**
	 * Alternates black and white for five frames. On the sixth frame it builds the battle
	 * (shuffling a selection first if none is set), requests battle state 22, and starts the story
	 * or field battle music.
	 */
	private void drawFlash(Graphics g) {
		int color = animTick % 2 == 0 ? 0 : 16777215;
		SpriteRenderer.queueBox((byte) 1, Screen.cameraX, Screen.cameraY, SCREEN_WIDTH,
				SCREEN_HEIGHT, true, 20, color, 9999);
		if (animTick == 5) {
			if (GameScene.selection == null) {
				gameScene.shuffleSelection();
			}
			gameScene.prepareBattle();
			changeState((byte) 22);
			MusicPlayer
					.play(
							Battle.storyBattle ? MusicPlayer.SOUND_STORY_BATTLE
									: MusicPlayer.SOUND_FIELD_BATTLE, -1);
			return;
		}
		++animTick;
	}

	/**
	 * The wait screen is drawn once, and the work runs on the second frame, so the message appears
	 * before the pause. The party keeps going when battleResult is not -1 or the battle is a story
	 * battle: story battles restore full hp and mp, and other battles revive fallen members with 1
	 * hp. Otherwise it is game over.
	 */
	private void drawPleaseWait() {
		SpriteRenderer.queueBox((byte) 1, Screen.cameraX, Screen.cameraY, SCREEN_WIDTH,
				SCREEN_HEIGHT, true, 20, 0, 9999);
		SpriteRenderer.queueOutlinedText((byte) 4, "请稍侯", Screen.cameraX + 64,
				Screen.cameraY + SCREEN_HEIGHT - 30, 33, 0, 16777215, 9999);
		if (animTick == 1) {
			GameScene.selection = null;
			GameScene.effects.removeAllElements();
			for (int i = 0; i < Battle.partyCount; ++i) {
				Battle.party[i].resetAnim(true);
			}

			for (int i = 0; i < Battle.partyCount; ++i) {
				Battle.party[i].resetAnim(true);
			}

			GameScene.npcs[GameScene.currentNpc].stopRequested = true;
			if (Battle.battleResult != -1 || Battle.storyBattle) {
				for (int i = 0; i < Battle.partyCount; ++i) {
					if (Battle.storyBattle) {
						Battle.party[i].hp = Battle.party[i]
								.getMaxHp();
						Battle.party[i].mp = Battle.party[i]
								.getMaxMp();
					} else if (Battle.party[i].hp <= 0) {
						Battle.party[i].hp = 1;
					}
				}

				changeState((byte) 7);	// 切换回地图
				MusicPlayer.play(GameScene.viewport.bgm, -1);
				Screen.applyWeather(GameScene.viewport.weather);
				return;
			}
			changeState((byte) 8);
			return;
		}
		++animTick;

	}

	/**
	 * Reverse of drawTransition: cells start full and shrink, and the cell at row + col reaches
	 * zero 16 ticks after animTick passes row + col. After five frames (animTick 20) the map state
	 * returns and the scene banner restarts.
	 */
	private void drawFade(Graphics g) {
		if (animTick < SCREEN_HEIGHT / tileSize * 2) {
			for (int row = 0; row < SCREEN_HEIGHT / tileSize + 1; ++row) {
				for (int col = 0; col < SCREEN_WIDTH / tileSize + 1; ++col) {
					int size = Math
							.min(Math.max(0, tileSize
									- (animTick - (row + col))), tileSize);
					SpriteRenderer.queueRect((byte) 0, Screen.cameraX + col
							* tileSize + tileSize / 2 - size / 2, Screen.cameraY
							+ row * tileSize + tileSize / 2 - size / 2, size,
							size, tileSize - size, tileSize - size, true, 20,
							16777215, 9999);
				}
			}

			animTick += 4;
			return;
		}
		changeState((byte) 7);	// 切换回地图
		gameScene.bannerOn = true;
		gameScene.bannerStep = 0;
		gameScene.stateStep = 0;

	}

	/**
	 * animTick is the page number, and out-of-range values wrap: -1 with two pages becomes (-1 +
	 * 2) % 2 = 1. Arrows show only where another page exists.
	 */
	private void drawAbout(Graphics g) {
		drawCornerFrame(Screen.cameraX, Screen.cameraY, 0);
		pageCount = (aboutLines.length - 1) / 4 + 1;
		if (animTick >= pageCount || animTick < 0) {
			animTick = (animTick + pageCount) % pageCount;
		}

		int first = animTick * 4;
		SpriteRenderer.queueText((byte) 4, "关于", Screen.cameraX + 64,
				Screen.cameraY + 5, 17, 9979666, 50);
		int textX = Screen.cameraX + 64 - smallFont.stringWidth(aboutLines[1]) / 2;

		for (int i = 0; i < 4 && first + i < aboutLines.length; ++i) {
			SpriteRenderer.queueText((byte) 4, aboutLines[first + i], textX,
					Screen.cameraY + 25 + i * 25, 20, 9979666, 10);
		}

		if (animTick != 0) {
			SpriteRenderer.queueText((byte) 4, "<<",
					Screen.cameraX + 64 - 1, Screen.cameraY + 135, 40,
					9979666, 10);
		}

		if (animTick != pageCount - 1) {
			SpriteRenderer.queueText((byte) 4, ">>",
					Screen.cameraX + 64 + 1, Screen.cameraY + 135, 36, 9979666,
					10);
		}

		drawPageArrows(Screen.cameraX, Screen.cameraY, false, true, 10);
	}

	/**
	 * Each icons row is a source rectangle {x, y, width, height} in image 123. 0 picks the left
	 * icon, 1 the right one, and -1 draws nothing on that side.
	 */
	public void drawBottomKeys(int leftKey, int rightKey) {
		byte[][] icons = new byte[][] { { 0, 0, 13, 10 }, { 13, 0, 10, 10 } };
		if (leftKey != -1) {
			SpriteRenderer.queueImageFromBytes(123, Screen.cameraX + 1,
					Screen.cameraY + SCREEN_HEIGHT - 1, icons[leftKey], 36, (byte) 0, 9999);
		}

		if (rightKey != -1) {
			SpriteRenderer.queueImageFromBytes(123, Screen.cameraX
					+ SCREEN_WIDTH - 11, Screen.cameraY + SCREEN_HEIGHT - 1,
					icons[rightKey], 36, (byte) 0, 9999);
		}

	}

	private void drawHelp(Graphics g) {
		drawCornerFrame(Screen.cameraX, Screen.cameraY, 0);
		pageCount = (helpLines.length - 1) / 4 + 1;
		if (animTick >= pageCount || animTick < 0) {
			animTick = (animTick + pageCount) % pageCount;
		}

		int first = animTick * 4;
		SpriteRenderer.queueText((byte) 4, "帮助",
				Screen.cameraX + 64, Screen.cameraY + 5, 17, 9979666,
				10);
		int textX = Screen.cameraX + 64 - smallFont.stringWidth(helpLines[1]) / 2;

		for (int i = 0; i < 4 && first + i < helpLines.length; ++i) {
			SpriteRenderer.queueText((byte) 4, helpLines[first + i], textX,
					Screen.cameraY + 25 + i * 25, 20, 9979666, 10);
		}

		if (animTick != 0) {
			SpriteRenderer.queueText((byte) 4, "<<", Screen.cameraX + 64 - 1,
					Screen.cameraY + 140, 40, 9979666, 10);
		}

		if (animTick != pageCount - 1) {
			SpriteRenderer.queueText((byte) 4, ">>", Screen.cameraX + 64 + 1,
					Screen.cameraY + 140, 36, 9979666, 10);
		}

		drawPageArrows(Screen.cameraX, Screen.cameraY, false, true, 10);
	}

	/**
	 * The bar width is MusicPlayer.volume as a percent of 100 pixels, so volume 45 gives 45
	 * pixels. The left and right keys in state 4 change the volume by 20.
	 */
	private void drawVolumeMenu() {
		int baseX = Screen.cameraX;
		int baseY = Screen.cameraY;
		drawCornerFrame(baseX, baseY, 10000);
		SpriteRenderer.queueImageRegion(188, baseX + 64, baseY + 5, 0, 50, 66, 25, 17, (byte) 0, 10000);
		SpriteRenderer.queueImageRegion(122, baseX + 64, baseY + 5 + 7, 0, 77, 47, 11, 17, (byte) 0, 10000);
		int barX = baseX + 64 - 50;
		int barY = baseY + 70 - 5;
		int barWidth = 100;
		int barHeight = 10;
		SpriteRenderer.queueText((byte) 4, "音量", baseX + 64,
				barY - 10, 33, 10175766, 10000);
		SpriteRenderer.queueRect((byte) 0, barX, barY, barWidth
				* MusicPlayer.volume / 100, barHeight, 2, 2, true, 20, 65611, 10000);
		SpriteRenderer.queueRect((byte) 0, barX, barY, barWidth - 1, barHeight - 1, 2, 2,
				false, 20, 143055, 10000);
		SpriteRenderer.queueText((byte) 4, "小", barX,
				barY + 10, 17, 10175766, 10000);
		SpriteRenderer.queueText((byte) 4, "大", barX
				+ barWidth, barY + 10, 17, 10175766, 10000);
		drawPageArrows(baseX, baseY, false, true, 10000);
	}

	/**
	 * Each press records the key, marks fire or 5 as a confirm, and, while a notice is up, only
	 * dismisses it. Otherwise the press goes to the handler for currentState rather than
	 * requestedState, so a second press in the same frame still acts on the old screen.
	 */
	public void keyPressed(int keyCode) {
		lastKey = keyCode;
		if (keyCode == -5 || keyCode == 53) {
			okPressed = true;
		}
		anyKeyHeld = true;
		if (noticeShown) {
			runPendingCallback();
			noticeShown = false;
			return;
		}
		switch (currentState) {
		case -3:
			changeState((byte) -1);
			SpriteRenderer.releaseImage(128);
			break;
		case -1:
			SpriteRenderer.releaseImage(24);
			changeState((byte) 12);
			break;
		case 0:
			switch (keyCode) {
			case -5:
			case 53:
				timerValue = -200;
				volumeLevel = 0;
				changeState((byte) 2);
				break;
			default:
				break;
			}
			break;
		case 2:
			switch (keyCode) {
			case -6:
			case -5:
			case 53:
				// animTick is the main menu cursor: 0 opens the save-slot list for loading, 1
				// starts a new game through loading state 1, 2 opens settings, 3 help, 4 about,
				// and 5 exit.
				switch (animTick) {
				case 0:
					changeState((byte) 47);
					break;
				case 1:
					heroesPending = true;
					// Only flags are set here; the set-up itself happens while loading state 1
					// runs.
					gameScene.resetState();
					changeState((byte) 1);
					GameScene.needsLoad = true;
					break;
				case 2:
					changeState((byte) 4);
					break;
				case 3:
					changeState((byte) 5);
					break;
				case 4:
					changeState((byte) 6);
					break;
				case 5:
					changeState((byte) 19);
					break;
				default:
					break;
				}
				break;
			case -4:
			case 54:
				// Left and right wrap around the six entries.
				animTick = animTick == 5 ? 0 : animTick + 1;
				break;
			case -3:
			case 52:
				animTick = animTick == 0 ? 5 : animTick - 1;
				break;
			default:
				break;
			}
			break;
		case 3:
			switch (keyCode) {
			case -7:
				changeState((byte) 7);
				break;
			case -6:
			case -5:
			case 53:
				// Game menu: 0 hero status, 1 equipment, 2 items, 3 skills, 4 tasks, 5 system.
				// Each choice resets the cursor fields its screen reads before that screen draws.
				switch (menuSelection) {
				case 0:
					changeState((byte) 25);
					break;
				case 1:
					changeState((byte) 26);
					selectedCharacter = 0;
					break;
				case 2:
					changeState((byte) 31);
					listOffset = 0;
					menuCursor = 0;
					itemCategory = 0;
					setCategory(itemCategory);
					break;
				case 3:
					changeState((byte) 36);
					selectedCharacter = 0;
					listOffset = 0;
					break;
				case 4:
					// Task lines are built before the state changes, so drawTaskList has them on
					// its first frame.
					buildTaskLines();
					changeState((byte) 38);
					break;
				case 5:
					subMenuIndex = 0;
					changeState((byte) 39);
					break;
				default:
					break;
				}
				break;
			case -2:
			case 56:
				menuSelection = menuSelection == 5 ? 0 : menuSelection + 1;
				break;
			case -1:
			case 50:
				menuSelection = menuSelection == 0 ? 5 : menuSelection - 1;
				break;
			default:
				break;
			}
			break;
		case 4:
			switch (keyCode) {
			case -11:
			case -7:
				// Settings returns to whichever screen opened it, the main menu or the system
				// menu.
				changeState(previousState);
				break;
			case -4:
				MusicPlayer.setVolume(MusicPlayer.volume + 20);
				break;
			case -3:
				MusicPlayer.setVolume(MusicPlayer.volume - 20);
				break;
			default:
				break;
			}
			break;
		case 5:
		case 6:
			switch (keyCode) {
			case -7:
				changeState(previousState);
				break;
			case -4:
			case 54:
				if (animTick < pageCount - 1) {
					++animTick;
				}
				break;
			case -3:
			case 52:
				if (animTick > 0) {
					--animTick;
				}
				break;
			default:
				break;
			}
			break;
		case 7:
			// The map gets every key first; the menus open only when SceneScript.ready is true.
			gameScene.playerKeyPressed(keyCode);
			if (SceneScript.ready) {
				switch (keyCode) {
				case -7:
					changeState((byte) 98);
					mallCursor = 0;
					listOffset = 0;
					break;
				case -6:
					changeState((byte) 3);
					menuSelection = 0;
					break;
				default:
					break;
				}
			}
			break;
		case 8:
			changeState((byte) 21);
			break;
		case 9:
			switch (keyCode) {
			case -7:
				// Both fields are set directly, bypassing changeState. The next paint therefore
				// does not replace the state, and animTick keeps the cursor the screen had before
				// the pause.
				requestedState = currentState = returnStateSaved;
				MusicPlayer.resume();
				break;
			default:
				break;
			}
			break;
		case 10:
			switch (keyCode) {
			case -5:
			case 53:
				// If the whole message is already shown, the box closes now; otherwise
				// drawMessageBox handles the request on the next frame.
				advanceRequested = true;
				if (typedEnd >= messageChars.length) {
					advanceRequested = false;
					closeMessage();
				}
				break;
			default:
				break;
			}
			break;
		case 12:
			switch (keyCode) {
			case -7:
				MusicPlayer.setVolume(0);
				changeState((byte) 20);
				break;
			case -6:
			case -5:
			case 53:
				changeState((byte) 20);
				break;
			default:
				break;
			}
			break;
		case 18:
			changeState((byte) 21);
			break;
		case 22:
			battleScreen.onKey(keyCode);
			break;
		case 25:
			switch (keyCode) {
			case -7:
				changeState((byte) 3);
				break;
			case -4:
			case 54:
				// Cycles through party members. Adding length - 1 before the % keeps the result
				// non-negative: index 0 of 3 goes to 2.
				animTick = (animTick + 1) % GameScene.partyIds.length;
				break;
			case -3:
			case 52:
				animTick = (animTick + GameScene.partyIds.length - 1)
						% GameScene.partyIds.length;
				break;
			default:
				break;
			}
			break;
		case 26:
			switch (keyCode) {
			case -7:
				changeState((byte) 3);
				break;
			case -5:
			case -2:
			case 53:
				// Down also enters the slot list, starting at slot 0.
				changeState((byte) 27);
				selectedSlot = 0;
				break;
			case -4:
			case 54:
				selectedCharacter = (selectedCharacter + 1)
						% GameScene.partyIds.length;
				break;
			case -3:
			case 52:
				selectedCharacter = (selectedCharacter
						+ GameScene.partyIds.length - 1)
						% GameScene.partyIds.length;
				break;
			default:
				break;
			}
			break;
		case 27:
			switch (keyCode) {
			case -7:
			case -4:
			case -3:
				changeState((byte) 26);
				break;
			case -6:
			case -5:
			case 53:
				buildEquipOptions(GameScene.partyIds[selectedCharacter],
						selectedSlot);
				break;
			case -2:
			case 56:
				// Four slots, wrapping; the description scroller restarts.
				selectedSlot = (selectedSlot + 1) % 4;
				textOffset = 0;
				break;
			case -1:
			case 50:
				selectedSlot = (selectedSlot + 4 - 1) % 4;
				textOffset = 0;
				break;
			default:
				break;
			}
			break;
		case 28:
			switch (keyCode) {
			case -7:
				changeState((byte) 27);
				break;
			case -6:
			case -5:
			case 53:
				// Row 0 unequips: the item goes back to the owned list, and hp and mp are cut to
				// the possibly lower maxima.
				if (animTick == 0) {
					Monster hero = GameScene.heroes[GameScene.partyIds[selectedCharacter]];
					if (hero.equipSlots[selectedSlot] != -1) {
						GameScene.addItemCount(GameScene.ownedEquips,
								GameScene.equips, hero.equipSlots[selectedSlot],
								1, false);
						hero.equipSlots[selectedSlot] = -1;
						clampStats(hero);
					}

					changeState((byte) 27);
					break;
				}
				// Stays on the list when equipItem refuses because the hero's level is too low.
				if (equipItem(
						GameScene.heroes[GameScene.partyIds[selectedCharacter]],
						selectedSlot, equipOptions[animTick][0])) {
					changeState((byte) 27);
				}
				break;
			case -2:
			case 56:
				if (animTick + 1 < equipOptions.length) {
					++animTick;
					// Four rows are visible, so the window scrolls by one when the cursor passes
					// its bottom or top.
					if (animTick >= listOffset + 4) {
						++listOffset;
					}
				}

				textOffset = 0;
				break;
			case -1:
			case 50:
				if (animTick - 1 >= 0) {
					--animTick;
					if (animTick < listOffset) {
						--listOffset;
					}
				}

				textOffset = 0;
				break;
			default:
				break;
			}
			break;
		case 29:
			switch (keyCode) {
			case -7:
				changeState(previousState);
				break;
			case -6:
			case -5:
			case 53:
				switch (previousState) {
				case 40:
				case 42:
					// Buying charges price x quantity (120 x 3 = 360) and adds to owned equipment
					// from the equipment shop (40), or to owned items otherwise. If gold is short
					// a notice appears; the shop returns either way.
					if (GameScene.gold >= currentItems[tradeItem].price
							* quantity) {
						GameScene.gold -= currentItems[tradeItem].price
								* quantity;
						GameScene.addItemCount(
								previousState == 40 ? GameScene.ownedEquips
										: GameScene.ownedItems, currentItems,
								tradeItem, quantity, true);
					} else {
						showNotice("金钱不足", 1);
					}

					changeState(previousState);
					break;
				case 41:
				case 43: {
					// Selling pays a quarter of the price per unit with integer division, so a
					// price of 30 pays 7 each. Once the count drops the row may vanish, so the
					// cursor and window are clamped to the new list size.
					GameScene.addGold(currentItems[tradeItem].price / 4
							* quantity);
					GameScene.consumeItem(currentList, tradeItem,
							quantity);
					int[] bounds = new int[] { listCursor, listOffset,
							currentList.size(), 4 };
					clampIndexes(bounds);
					listCursor = bounds[0];
					listOffset = bounds[1];
					changeState(previousState);
					break;
				}
				case 49:
					// The battle shop charges double, matching drawShop(200). Without enough gold
					// it opens paid event 15 and returns before any further change.
					if (GameScene.gold >= currentItems[tradeItem].price * 2
							* quantity) {
						GameScene.gold -= currentItems[tradeItem].price * 2
								* quantity;
						GameScene.addItemCount(GameScene.ownedItems,
								currentItems, tradeItem,
								quantity, true);
						changeState(previousState);
						break;
					}
					buyItem(15);
					return;
				default:
					break;
				}
				break;
			case -4:
			case 54:
				// The count runs from 0 to maxQuantity; a count of 0 buys or sells nothing.
				if (quantity < maxQuantity) {
					++quantity;
				}
				break;
			case -3:
			case 52:
				if (quantity > 0) {
					--quantity;
				}
				break;
			default:
				break;
			}
			break;
		case 31:
			switch (keyCode) {
			case -7:
				changeState((byte) 3);
				break;
			case -6:
			case -5:
			case 53:
				// Only category 0, consumable items, can be used from the browser.
				if (itemCategory == 0 && currentList.size() > 0) {
					useItem(((short[]) currentList.elementAt(menuCursor))[0]);
				}
				break;
			case -4:
			case 54:
				// The three categories cycle; adding 2 mod 3 steps back by one.
				itemCategory = (itemCategory + 1) % 3;
				menuCursor = 0;
				listOffset = 0;
				setCategory(itemCategory);
				break;
			case -3:
			case 52:
				itemCategory = (itemCategory + 2) % 3;
				menuCursor = 0;
				listOffset = 0;
				setCategory(itemCategory);
				break;
			case -2:
			case 56: {
				int size = currentList.size();
				if (menuCursor + 1 < size) {
					++menuCursor;
					if (menuCursor >= listOffset + 4) {
						++listOffset;
					}
				}

				textOffset = 0;
				break;
			}
			case -1:
			case 50:
				if (menuCursor - 1 >= 0) {
					--menuCursor;
					if (menuCursor < listOffset) {
						--listOffset;
					}
				}

				textOffset = 0;
				break;
			default:
				break;
			}
			break;
		case 32:
			switch (keyCode) {
			case -7:
				changeState((byte) 37);
				break;
			case -6:
			case -5:
			case 53: {
				// Costs are paid before the effect. Mode 4 hits the hero at animTick, and mode 5
				// hits every party member. Afterwards the target screen stays open while the
				// caster can afford another cast, and returns to the skill list otherwise.
				Monster caster = GameScene.heroes[GameScene.partyIds[selectedCharacter]];
				caster.hp -= GameScene.skills[itemIndex].hpCost;
				caster.mp -= GameScene.skills[itemIndex].mpCost;
				switch (itemTarget) {
				case 4:
					GameScene.heroes[GameScene.partyIds[animTick]]
							.applySkill(caster, itemIndex);
					break;
				case 5:
					for (int i = 0; i < GameScene.partyIds.length; ++i) {
						GameScene.heroes[GameScene.partyIds[i]]
								.applySkill(caster, itemIndex);
					}
					break;
				default:
					break;
				}

				if (caster.hp > GameScene.skills[itemIndex].hpCost
						&& caster.mp >= GameScene.skills[itemIndex].mpCost) {
					break;
				}
				changeState((byte) 37);
				break;
			}
			case -4:
			case 54:
				if (itemTarget == 4) {
					animTick = (animTick + 1) % GameScene.partyIds.length;
				}
				break;
			case -3:
			case 52:
				if (itemTarget == 4) {
					animTick = (animTick + GameScene.partyIds.length - 1)
							% GameScene.partyIds.length;
				}
				break;
			default:
				break;
			}
			break;
		case 35:
			switch (keyCode) {
			case -7:
				changeState((byte) 31);
				break;
			case -6:
			case -5:
			case 53: {
				switch (itemTarget) {
				case 4:
					GameScene.heroes[GameScene.partyIds[animTick]]
							.applyItem(itemIndex);
					break;
				case 5:
					for (int i = 0; i < GameScene.partyIds.length; ++i) {
						GameScene.heroes[GameScene.partyIds[i]]
								.applyItem(itemIndex);
					}
					break;
				default:
					break;
				}

				boolean consumed = false;
				// A non-reusable item loses one unit, and the cursor and window are clamped
				// because the row may be gone. The screen returns to the browser only when
				// consumeItem returns true; reusable items keep the target screen open.
				if (GameScene.items[itemIndex].reusable == 0) {
					consumed = GameScene.consumeItem(GameScene.ownedItems,
							itemIndex, 1);
					int[] bounds = new int[4];
					bounds[0] = menuCursor;
					bounds[1] = listOffset;
					bounds[2] = GameScene.ownedItems.size();
					bounds[3] = 4;
					clampIndexes(bounds);
					menuCursor = bounds[0];
					listOffset = bounds[1];
				}

				if (consumed) {
					changeState((byte) 31);
				}
				break;
			}
			case -4:
			case 54:
				if (itemTarget == 4) {
					animTick = (animTick + 1) % GameScene.partyIds.length;
				}
				break;
			case -3:
			case 52:
				if (itemTarget == 4) {
					animTick = (animTick + GameScene.partyIds.length - 1)
							% GameScene.partyIds.length;
				}
				break;
			default:
				break;
			}
			break;
		case 36:
			switch (keyCode) {
			case -7:
				changeState((byte) 3);
				break;
			case -6:
			case -5:
			case -2:
			case 53:
				changeState((byte) 37);
				spellIndex = 0;
				listOffset = 0;
				break;
			case -4:
			case 54:
				selectedCharacter = (selectedCharacter + 1)
						% GameScene.partyIds.length;
				break;
			case -3:
			case 52:
				selectedCharacter = (selectedCharacter
						+ GameScene.partyIds.length - 1)
						% GameScene.partyIds.length;
				break;
			default:
				break;
			}
			break;
		case 37: {
			// Skill ids of the selected hero. When the hero has none this is null, and every key
			// except cancel then does nothing.
			byte[] skillList = GameScene.heroes[GameScene.partyIds[selectedCharacter]].skillIds;
			switch (keyCode) {
			case -7:
			case -4:
			case -3:
				changeState((byte) 36);
				listOffset = 0;
				break;
			case -6:
			case -5:
			case 53: {
				Monster hero = GameScene.heroes[GameScene.partyIds[selectedCharacter]];
				// A skill needs hp strictly above its hp cost and mp at least equal to its mp
				// cost, the same test the target screen applies after a cast.
				if (skillList != null) {
					if (hero.hp > GameScene.skills[skillList[spellIndex]].hpCost
							&& hero.mp >= GameScene.skills[skillList[spellIndex]].mpCost) {
						useSkill(skillList[spellIndex]);
					} else {
						showNotice("法力不足", 1);
					}
				}
				break;
			}
			case -2:
			case 56:
				if (skillList != null) {
					if (spellIndex < skillList.length - 1) {
						++spellIndex;
						// Three skill rows are visible.
						if (spellIndex >= listOffset + 3) {
							++listOffset;
						}
					}

					textOffset = 0;
				}
				break;
			case -1:
			case 50:
				if (skillList != null) {
					if (spellIndex > 0) {
						--spellIndex;
						if (spellIndex < listOffset) {
							--listOffset;
						}
					}

					textOffset = 0;
				}
				break;
			default:
				break;
			}
			break;
		}
		case 38:
			switch (keyCode) {
			case -7:
				changeState((byte) 3);
				break;
			case -4:
			case 54:
				if (animTick < listPages - 1) {
					++animTick;
				}
				break;
			case -3:
			case 52:
				if (animTick > 0) {
					--animTick;
				}
				break;
			default:
				break;
			}
			break;
		case 39:
			switch (keyCode) {
			case -7:
				changeState((byte) 3);
				break;
			case -6:
			case -5:
			case 53:
				switch (subMenuIndex) {
				case 0:
					changeState((byte) 46);
					break;
				case 1:
					changeState((byte) 47);
					break;
				case 2:
					changeState((byte) 4);
					break;
				case 3:
					changeState((byte) 21);
					break;
				default:
					break;
				}
				break;
			case -2:
			case 56:
				// The four entries wrap: 0 save, 1 load, 2 volume, 3 return to title.
				subMenuIndex = subMenuIndex == 3 ? 0 : subMenuIndex + 1;
				break;
			case -1:
			case 50:
				subMenuIndex = subMenuIndex == 0 ? 3 : subMenuIndex - 1;
				break;
			default:
				break;
			}
			break;
		case 40:
		case 41:
		case 42:
		case 43:
		case 49: {
			// Shared by the buy, sell and battle shops. Cancel goes back to the battle from the
			// battle shop, and to the map otherwise.
			int size = currentList.size();
			switch (keyCode) {
			case -7:
				switch (currentState) {
				case 49:
					changeState((byte) 22);
					break;
				default:
					changeState((byte) 7);
					break;
				}
				break;
			case -6:
			case -5:
			case 53:
				if (size > 0) {
					short[] entry = (short[]) currentList
							.elementAt(listCursor);
					switch (currentState) {
					case 40:
						// Buying is limited to holding 99, so owning 95 allows 4 more. Selling
						// allows up to the owned count stored in the row.
						openQuantityBox(
								entry[0],
								99 - GameScene.getItemCount(
										GameScene.ownedEquips, currentItems,
										entry[0]));
						break;
					case 41:
					case 43:
						openQuantityBox(entry[0], entry[1]);
						break;
					case 42:
					case 49:
						openQuantityBox(
								entry[0],
								99 - GameScene.getItemCount(
										GameScene.ownedItems, currentItems,
										entry[0]));
						break;
					default:
						break;
					}
				}
				break;
			case -2:
			case 56:
				// The cursor moves only when another row exists, and the window follows when the
				// cursor passes the fourth visible row.
				if (listCursor < size - 1 && ++listCursor >= listOffset + 4) {
					++listOffset;
				}

				textOffset = 0;
				break;
			case -1:
			case 50:
				if (listCursor > 0 && --listCursor < listOffset) {
					--listOffset;
				}

				textOffset = 0;
				break;
			default:
				break;
			}
			break;
		}
		// Down rewinds the scroll by one step and up advances it, since the line positions
		// subtract animTick * 2.
		case 45:
			switch (keyCode) {
			case -6:
				changeState((byte) 7);
				break;
			case -2:
			case 56:
				--animTick;
				break;
			case -1:
			case 50:
				++animTick;
				break;
			default:
				break;
			}
			break;
		case 46:
			switch (keyCode) {
			case -7:
				changeState((byte) 39);
				break;
			case -6:
			case -5:
			case 53:
				// Until event 10 is bought, saving to slot 1 or 2, or while the viewport has
				// enemies, opens that paid event instead. Saving to slot 0 otherwise goes ahead
				// directly.
				if (purchaseFlags[10] == 0) {
					if (animTick > 0) {
						buyItem(10);
						break;
					}

					if (GameScene.viewport.enemies != null) {
						buyItem(10);
						break;
					}
				}

				if (writeSaveSlot(animTick)) {
					showNotice("保存成功", 1);
				} else {
					showNotice("保存失败", 1);
				}
				break;
			case -2:
			case 56:
				animTick = animTick == 2 ? 0 : animTick + 1;
				break;
			case -1:
			case 50:
				animTick = animTick == 0 ? 2 : animTick - 1;
				break;
			default:
				break;
			}
			break;
		case 47:
			switch (keyCode) {
			case -7:
				changeState(previousState);
				break;
			case -6:
			case -5:
			case 53:
				// Only slots with a nonzero day load; the load itself happens during loading state
				// 1.
				if (dateStamps[animTick][1] != 0) {
					GameScene.mapShown = true;
					loadSlot = animTick;
					heroesPending = true;
					GameScene.needsLoad = true;
					changeState((byte) 1);
				}
				break;
			case -2:
			case 56:
				animTick = animTick == 2 ? 0 : animTick + 1;
				break;
			case -1:
			case 50:
				animTick = animTick == 0 ? 2 : animTick - 1;
				break;
			default:
				break;
			}
			break;
		case 53:
			switch (keyCode) {
			case -7:
				// Cancel, when allowed, leaves optionIndex at -1; confirm keeps the highlighted
				// index.
				if (cancelable) {
					changeState((byte) 7);
					optionIndex = -1;
				}
				break;
			case -6:
			case -5:
			case 53:
				changeState((byte) 7);
				break;
			case -2:
			case 56:
				// Up and down stop at the ends instead of wrapping.
				optionIndex = Math.min(optionIndex + 1, optionLabels.length
						- 1);
				break;
			case -1:
			case 50:
				optionIndex = Math.max(optionIndex - 1, 0);
				break;
			default:
				break;
			}
			break;
		case 60:
			switch (keyCode) {
			case -7:
				changeState((byte) 2);
				break;
			case -6:
				GameMIDlet.instance.openDownload(animTick);
				break;
			case -4:
			case 54:
				if (animTick < moreGamesTitles.length - 1) {
					++animTick;
				}
				break;
			case -3:
			case 52:
				if (animTick > 0) {
					--animTick;
				}
				break;
			default:
				break;
			}
			break;
		case 98: {
			int length = mallLabels.length;
			switch (keyCode) {
			case -7:
				changeState((byte) 7);
				break;
			case -6:
			case -5:
			case 53:
				switch (mallCursor) {
				// Row 4, the level boost, is refused once every party member has reached level 60.
				case 4: {
					boolean allMaxed = true;

					for (int i = 0; i < GameScene.partyIds.length; ++i) {
						if (GameScene.heroes[GameScene.partyIds[i]].level < 60) {
							allMaxed = false;
							break;
						}
					}

					if (!allMaxed) {
						buyItem(mallPurchases[mallCursor]);
					}
					break;
				}
				default:
					buyItem(mallPurchases[mallCursor]);
					break;
				}
				break;
			case -2:
			case 56:
				if (mallCursor + 1 < length) {
					++mallCursor;
					// Six rows are visible.
					if (mallCursor >= listOffset + 6) {
						++listOffset;
					}
				}
				break;
			case -1:
			case 50:
				if (mallCursor - 1 >= 0) {
					--mallCursor;
					if (mallCursor < listOffset) {
						--listOffset;
					}
				}
				break;
			default:
				break;
			}
			break;
		}
		case 99:
			switch (keyCode) {
			case -7:
				// Cancel goes through applyFailure unless sending has already begun. Confirm works
				// only on the last page, where it starts the send sequence in drawCreditsPage.
				if (!creditDone) {
					applyFailure();
				}
				break;
			case -6:
				if (creditPage == (creditLines.length - 1)
						/ creditCharsPerLine) {
					creditDone = true;
				}
				break;
			case -4:
			case 54:
				if (creditPage < (creditLines.length - 1)
						/ creditCharsPerLine) {
					++creditPage;
				}
				break;
			case -3:
			case 52:
				if (creditPage > 0) {
					--creditPage;
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Any release clears all held and confirm flags, whichever key was released.
	 */
	public void keyReleased(int keyCode) {
		anyKeyHeld = false;
		keyHeld = false;
		keyHeldAlt = false;
		okPressed = false;
		switch (currentState) {
		case 7:
			gameScene.playerKeyReleased(keyCode);
			break;
		default:
			break;
		}

	}

	/**
	 * On the second frame every cached page and image is released (the keep lists are empty).
	 * After 11 frames the title music restarts and the main menu opens.
	 */
	private void drawReturn(int baseX, int baseY) {
		clearBackground();
		int offsetX = -6;
		int offsetY = 68;
		drawButton(baseX + offsetX, baseY + offsetY, 140, 24, true, 7955016, 1);
		SpriteRenderer.queueOutlinedText((byte) 4, "正在返回主界面", baseX + offsetX + 70,
				baseY + offsetY + 12, 33, 0, 16777215, 2);
		if (animTick == 1) {
			SpriteRenderer.releasePagesExcept(new int[0]);
			SpriteRenderer.releaseImagesExcept(new int[0]);
		}

		if (++animTick > 10) {
			MusicPlayer.play(0, -1);
			changeState((byte) 2);
		}

	}

	/**
	 * Anchor 36 is BOTTOM|LEFT, so y is the banner's bottom edge.
	 */
	public void drawBanner(int x, int y, int height, int layer) {
		SpriteRenderer.queueBox((byte) 1, x, y, SCREEN_WIDTH, height, true, 36,
				11091, layer);
		SpriteRenderer.queueBox((byte) 1, x, y, SCREEN_WIDTH, height, false, 36, 0,
				layer);
		SpriteRenderer.queueBox((byte) 1, x + 1, y - 1, 126, height - 2,
				false, 36, 850412, layer);
	}

	/**
	 * The seconds argument is stored in messageKind. The text goes through splitMessage, so it may
	 * carry '#' colour codes.
	 */
	public static void showNotice(String text, int seconds) {
		noticeShown = true;
		messageKind = (byte) seconds;
		splitMessage(text);
	}

	/**
	 * Lays the characters out six per row, 25 pixels per row, centred on screen. Eight characters
	 * give 2 rows and a 50-pixel banner, and a single row of 4 is centred on 4 glyph widths.
	 * Characters with code 'B' are red and all others white.
	 */
	public void drawNotice(Graphics g) {
		int length = messageChars.length;
		int rows = length / 6 + (length % 6 == 0 ? 0 : 1);
		int boxHeight = rows * 25;
		int baseX = Screen.cameraX;
		int centerY = Screen.cameraY + 80;
		drawBanner(baseX, centerY + boxHeight / 2, boxHeight, 15000);
		int textX = baseX
				+ (64 - charWidth * (rows > 1 ? 6 : length) / 2);
		int textY = centerY - boxHeight / 2 + 13 - fontHeight / 2;

		for (int row = 0; row < rows; ++row) {
			for (int col = 0; row * 6 + col < length && col < 6; ++col) {
				SpriteRenderer.queueText((byte) 4,
						messageChars[row * 6 + col], textX + col
								* charWidth, textY + 25 * row, 20,
						messageColors[row * 6 + col] == 'B' ? 16711680
								: 16777215, 15000);
			}
		}

	}

	/**
	 * Splits into lines of perLine characters, 20 pixels apart: 20 characters with perLine 9 give
	 * 9, 9 and 2. The do-while queues one empty line for an empty string.
	 */
	public static void drawWrappedText(String str, int x, int y,
			int color, int layer, int perLine, int anchor) {
		int lineStart = 0;
		int line = 0;
		int len = str.length();
		int end;

		do {
			end = Math.min(lineStart + perLine, len);
			SpriteRenderer.queueText((byte) 4, str.substring(lineStart, end), x, y + line
					* 20, anchor, color, layer);
			lineStart = end;
			line++;
		} while (end < len);

	}

	/**
	 * Queued items are drawn in layer order, and the queue is emptied for the next frame.
	 */
	private void sortAndFlush(Graphics g) {
		sortQueue();

		for (int i = 0; i < SpriteRenderer.queueCount; ++i) {
			SpriteRenderer.drawQueued(g, SpriteRenderer.drawOrder[i]);
		}

		SpriteRenderer.queueCount = 0;
	}

	// 按层级对绘制队列做插入排序
	private void sortQueue() {
		// Insertion sort of drawOrder by queueDepth. The strict < keeps items of equal depth in
		// the order they were queued, so within a layer later calls draw on top.
		for (int j = 1; j < SpriteRenderer.queueCount; ++j) {
			if (SpriteRenderer.queueDepth[SpriteRenderer.drawOrder[j]] < SpriteRenderer.queueDepth[SpriteRenderer.drawOrder[j - 1]]) {
				int key = SpriteRenderer.drawOrder[j];
				int pos = j - 1;
				do {
					SpriteRenderer.drawOrder[pos + 1] = SpriteRenderer.drawOrder[pos];
				} while (--pos >= 0
						&& SpriteRenderer.queueDepth[key] < SpriteRenderer.queueDepth[SpriteRenderer.drawOrder[pos]]);

				SpriteRenderer.drawOrder[pos + 1] = key;
			}
		}

	}

	/**
	 * Unless the paid-feature page is up, music is paused whenever the canvas is shown; the pause
	 * screen's right soft key resumes it.
	 */
	public void showNotify() {
		if (currentState != 99) {
			MusicPlayer.pause();
		}
		this.repaint();
	}

	/**
	 * Leaving the screen pauses the game by saving the state and requesting pause 9. This is
	 * skipped when already paused, which would overwrite the saved state with 9. It is also
	 * skipped on the paid-feature page, whose send sequence then keeps running in state 99.
	 */
	public void hideNotify() {
		if (currentState != 9 && currentState != 99) {
			MusicPlayer.pause();
			returnStateSaved = currentState;
			requestedState = 9;
		}

		this.repaint();
	}

	/**
	 * Returns the Vector's rows as an array of the same short[] objects, or null for an empty
	 * Vector so the save writer writes a zero count.
	 */
	public short[][] toShortArray(Vector vector) {
		int size = vector.size();
		if (size == 0) {
			return null;
		} else {
			short[][] result = new short[size][];

			for (int i = 0; i < size; ++i) {
				result[i] = (short[]) vector.elementAt(i);
			}

			return result;
		}
	}

	/**
	 * Errors are only printed; callers carry on with recordStore as it is.
	 */
	private void closeStore() {
		try {
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void openStore() {
		try {
			recordStore = RecordStore.openRecordStore("moshou", true);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Writes purchaseFlags to record 4. If that record does not exist, the flags are added as a
	 * new record instead.
	 */
	public void saveGame() {
		this.openStore();
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(byteStream);

		try {
			out.write(purchaseFlags);
			byte[] data = byteStream.toByteArray();
			this.recordStore.setRecord(4, data, 0, data.length);
			byteStream.close();
			out.close();
		} catch (InvalidRecordIDException e) {
			try {
				this.recordStore.addRecord(purchaseFlags, 0,
						purchaseFlags.length);
			} catch (RecordStoreException e2) {
				System.out.println("writeSmsDB addRecord error!");
			}
		} catch (Exception e) {
		} finally {
			this.closeStore();
		}

	}

	/**
	 * Reads record 4 back into purchaseFlags, or adds the current flags as a record if it is
	 * missing.
	 */
	public void loadGame() {
		this.openStore();

		try {
			DataInputStream in = new DataInputStream(
					new ByteArrayInputStream(this.recordStore.getRecord(4)));
			in.read(purchaseFlags);
			in.close();
		} catch (InvalidRecordIDException e) {
			try {
				this.recordStore.addRecord(purchaseFlags, 0,
						purchaseFlags.length);
			} catch (RecordStoreException e2) {
				System.out.println("readSmsDB addRecord error!");
			}
		} catch (Exception e) {
		} finally {
			this.closeStore();
		}

	}

	/**
	 * Flag 1 doubles gold, flag 2 doubles experience, and flag 5 raises the level cap from 30 to
	 * 60.
	 */
	public void applySettings() {
		GameScene.goldRate = purchaseFlags[1] == 0 ? 1 : 2;
		GameScene.expRate = purchaseFlags[2] == 0 ? 1 : 2;
		Battle.levelCap = purchaseFlags[5] == 0 ? 30 : 60;
	}

	/**
	 * Saves one slot into record slot + 1. The field order here is the file format, and
	 * readSaveSlot reads the same fields in the same order, so any change must be made in both.
	 */
	public boolean writeSaveSlot(int slot) {
		this.openStore();
		this.calendar = Calendar.getInstance();

		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(byteStream);
			// Calendar field numbers: 2 is MONTH (0-based, hence the + 1), 5 is DAY_OF_MONTH, 11
			// is HOUR_OF_DAY and 12 is MINUTE. A day of the month is never 0, which keeps a
			// written slot distinct from an empty one.
			dateStamps[slot][0] = (byte) (this.calendar.get(2) + 1);
			dateStamps[slot][1] = (byte) this.calendar.get(5);
			dateStamps[slot][2] = (byte) this.calendar.get(11);
			dateStamps[slot][3] = (byte) this.calendar.get(12);
			// Refilled with -1 first, so a smaller party leaves the unused entries at -1.
			slotParty[slot] = new byte[] { -1, -1, -1 };

			for (int i = 0; i < GameScene.partyIds.length; ++i) {
				slotParty[slot][i] = GameScene.partyIds[i];
			}

			out.write(dateStamps[slot]);
			out.write(slotParty[slot]);
			out.writeInt(GameScene.completedTasks);
			out.writeInt(GameScene.sceneNumber);
			out.writeInt(GameScene.currentNpc);
			out.writeInt(GameScene.npcs[GameScene.currentNpc].getX());
			out.writeInt(GameScene.npcs[GameScene.currentNpc]
					.getBottom());
			out.writeInt(GameScene.npcs[GameScene.currentNpc].moveDir);
			out.writeBoolean(GameScene.npcs[GameScene.currentNpc].visible);
			// Active tasks are written as a count followed by one short each, or a count of 0 when
			// there are none.
			int[] tasks = GameScene.getActiveTasks();
			if (tasks != null) {
				out.writeInt(tasks.length);

				for (int i = 0; i < tasks.length; ++i) {
					out.writeShort(tasks[i]);
				}
			} else {
				out.writeInt(0);
			}

			// Scene flags, start positions and counters are written with no length, so the reader
			// relies on these arrays having the same sizes when loading.
			for (int i = 0; i < SceneScript.sceneFlags.length; ++i) {
				out.writeShort(SceneScript.sceneFlags[i]);
			}

			for (int i = 0; i < SceneScript.npcInitPos.length; ++i) {
				for (int k = 0; k < SceneScript.npcInitPos[i].length; ++k) {
					out.writeShort(SceneScript.npcInitPos[i][k]);
				}
			}

			for (int i = 0; i < SceneScript.counters.length; ++i) {
				out.writeShort(SceneScript.counters[i]);
			}

			out.writeByte(GameScene.partyIds.length);
			out.write(GameScene.partyIds);
			out.writeInt(GameScene.gold);
			// Each owned list is written as a short count followed by every row's shorts. The
			// reader reads two shorts per row, so rows must hold exactly {id, count}.
			short[][] rewardRows = this.toShortArray(GameScene.ownedItems);
			if (rewardRows != null) {
				out.writeShort(rewardRows.length);

				for (int i = 0; i < rewardRows.length; ++i) {
					for (int k = 0; k < rewardRows[i].length; ++k) {
						out.writeShort(rewardRows[i][k]);
					}
				}
			} else {
				out.writeShort(0);
			}

			short[][] equipRows = this.toShortArray(GameScene.ownedEquips);
			if (equipRows != null) {
				out.writeShort(equipRows.length);

				for (int i = 0; i < equipRows.length; ++i) {
					for (int k = 0; k < equipRows[i].length; ++k) {
						out.writeShort(equipRows[i][k]);
					}
				}
			} else {
				out.writeShort(0);
			}

			short[][] takenRows = this.toShortArray(GameScene.ownedTaskItems);
			if (takenRows != null) {
				out.writeShort(takenRows.length);

				for (int i = 0; i < takenRows.length; ++i) {
					for (int k = 0; k < takenRows[i].length; ++k) {
						out.writeShort(takenRows[i][k]);
					}
				}
			} else {
				out.writeShort(0);
			}

			// Every hero is written, not just the party: twelve ints of stats, one short per
			// equipment slot, and a byte-counted skill list.
			for (int i = 0; i < GameScene.heroes.length; ++i) {
				Monster hero = GameScene.heroes[i];
				out.writeInt(hero.level);
				out.writeInt(hero.maxHp);
				out.writeInt(hero.maxMp);
				out.writeInt(hero.hp);
				out.writeInt(hero.mp);
				out.writeInt(hero.strength);
				out.writeInt(hero.defense);
				out.writeInt(hero.speed);
				out.writeInt(hero.dodge);
				out.writeInt(hero.crit);
				out.writeInt(hero.exp);
				out.writeInt(hero.nextLevelExp);

				for (int k = 0; k < hero.equipSlots.length; ++k) {
					out.writeShort(hero.equipSlots[k]);
				}

				if (hero.skillIds != null) {
					out.writeByte(hero.skillIds.length);
					out.write(hero.skillIds);
				} else {
					out.writeByte(0);
				}
			}

			byte[] data = byteStream.toByteArray();

			// Uses setRecord, so the slot's record must already exist; createStore provides
			// records 1 to 3.
			recordStore.setRecord(slot + 1, data, 0, data.length);
			this.closeStore();
			byteStream.close();
			out.close();
			return true;
		} catch (Exception e) {
			this.closeStore();
			e.printStackTrace();
			readSaveSlot(slot, true);    // the slot's stamps back to what the store holds
			return false;
		}

	}

	/**
	 * Reads the 7-byte header into dateStamps and slotParty, and stops there when headerOnly is
	 * set or the day is 0. A full read replaces scene, task, inventory and hero state with the
	 * saved values.
	 */
	public boolean readSaveSlot(int slot, boolean headerOnly) {
		this.openStore();

		try {
			ByteArrayInputStream byteStream = new ByteArrayInputStream(
					recordStore.getRecord(slot + 1));
			DataInputStream in = new DataInputStream(byteStream);
			in.read(dateStamps[slot]);
			in.read(slotParty[slot]);
			if (dateStamps[slot][1] == 0) {
				byteStream.close();
				in.close();
				recordStore.closeRecordStore();
				return false;
			} else if (headerOnly) {
				byteStream.close();
				in.close();
				recordStore.closeRecordStore();
				return true;
			} else if (dateStamps[slot][1] == 0) {
				byteStream.close();
				in.close();
				recordStore.closeRecordStore();
				return false;
			} else {
				GameScene.completedTasks = in.readInt();
				GameScene.sceneNumber = in.readInt();
				// Stored as an int but held as a byte.
				GameScene.currentNpc = (byte) in.readInt();
				GameScene.spawnX = in.readInt();
				GameScene.spawnY = in.readInt();
				GameScene.spawnDir = in.readInt();
				GameScene.spawnVisible = in.readBoolean();
				GameScene.activeTasks.removeAllElements();
				int taskTotal = in.readInt();
				if (taskTotal > 0) {
					for (int i = 0; i < taskTotal; ++i) {
						// Active tasks are kept as decimal strings of their ids.
						GameScene.activeTasks.addElement(""
								+ in.readShort());
					}
				}

				for (int i = 0; i < SceneScript.sceneFlags.length; ++i) {
					SceneScript.sceneFlags[i] = in.readShort();
				}

				for (int i = 0; i < SceneScript.npcInitPos.length; ++i) {
					for (int k = 0; k < SceneScript.npcInitPos[i].length; ++k) {
						SceneScript.npcInitPos[i][k] = in.readShort();
					}
				}

				for (int i = 0; i < SceneScript.counters.length; ++i) {
					SceneScript.counters[i] = in.readShort();
				}

				// The party array is recreated at the saved size.
				GameScene.partyIds = new byte[in.readByte()];
				in.read(GameScene.partyIds);
				GameScene.gold = in.readInt();
				GameScene.ownedItems.removeAllElements();
				short rewardCount = in.readShort();
				if (rewardCount > 0) {
					short[][] rows = new short[rewardCount][2];

					for (int i = 0; i < rows.length; ++i) {
						for (int k = 0; k < rows[i].length; ++k) {
							rows[i][k] = in.readShort();
						}

						GameScene.ownedItems.addElement(rows[i]);
					}
				}

				GameScene.ownedEquips.removeAllElements();
				short equipCount = in.readShort();
				if (equipCount > 0) {
					short[][] rows = new short[equipCount][2];

					for (int i = 0; i < rows.length; ++i) {
						for (int k = 0; k < rows[i].length; ++k) {
							rows[i][k] = in.readShort();
						}

						GameScene.ownedEquips.addElement(rows[i]);
					}
				}

				GameScene.ownedTaskItems.removeAllElements();
				short takenCount = in.readShort();
				if (takenCount > 0) {
					short[][] rows = new short[takenCount][2];

					for (int i = 0; i < rows.length; ++i) {
						for (int k = 0; k < rows[i].length; ++k) {
							rows[i][k] = in.readShort();
						}

						GameScene.ownedTaskItems.addElement(rows[i]);
					}
				}

				for (int i = 0; i < GameScene.heroes.length; ++i) {
					Monster hero = GameScene.heroes[i];
					hero.level = in.readInt();
					hero.maxHp = in.readInt();
					hero.maxMp = in.readInt();
					hero.hp = in.readInt();
					hero.mp = in.readInt();
					hero.strength = in.readInt();
					hero.defense = in.readInt();
					hero.speed = in.readInt();
					hero.dodge = in.readInt();
					hero.crit = in.readInt();
					hero.exp = in.readInt();
					hero.nextLevelExp = in.readInt();

					for (int k = 0; k < hero.equipSlots.length; ++k) {
						hero.equipSlots[k] = in.readShort();
					}

					// A count of 0 restores a null skill list, mirroring the writer.
					byte skillCount = in.readByte();
					if (skillCount == 0) {
						hero.skillIds = null;
					} else {
						hero.skillIds = new byte[skillCount];
						in.read(hero.skillIds);
					}
				}

				in.close();
				byteStream.close();
				closeStore();
				return true;
			}
		} catch (Exception e) {
			closeStore();
			System.out.println("READ ERROR!");
			return false;
		}
	}

	/**
	 * Runs only on an empty store. It adds three 4-byte records, whose zero day marks them empty,
	 * then the flags, giving ids 1 to 4.
	 */
	public void createStore() {
		this.openStore();
		try {
			if (this.recordStore.getNumRecords() >= 1) {
				this.closeStore();
				return;
			}

			byte[] empty = new byte[] { 0, 0, 0, 0 };
			this.recordStore.addRecord(empty, 0, empty.length);
			this.recordStore.addRecord(empty, 0, empty.length);
			this.recordStore.addRecord(empty, 0, empty.length);
			this.recordStore.addRecord(purchaseFlags, 0, purchaseFlags.length);
			this.recordStore.closeRecordStore();
		} catch (Exception e) {
		}

	}

	/**
	 * Each stocked id becomes an {id, 1} row. Requesting the state before filling the list is
	 * fine, because the request only takes effect at the next paint.
	 */
	public void openItemShop(short[] ids) {
		itemList.removeAllElements();
		changeState((byte) 42);

		for (int i = 0; i < ids.length; ++i) {
			itemList.addElement(new short[] { ids[i], 1 });
		}

		currentList = itemList;
		currentItems = GameScene.items;
		listCursor = 0;
		listOffset = 0;
	}

	public void openEquipShop(short[] ids) {
		itemList.removeAllElements();
		changeState((byte) 40);

		for (int i = 0; i < ids.length; ++i) {
			itemList.addElement(new short[] { ids[i], 1 });
		}

		currentList = itemList;
		currentItems = GameScene.equips;
		listCursor = 0;
		listOffset = 0;
	}

	/**
	 * The battle shop lists consumables in state 49, where they are priced at double.
	 */
	public void openBattleShop(short[] ids) {
		itemList.removeAllElements();
		changeState((byte) 49);

		for (int i = 0; i < ids.length; ++i) {
			itemList.addElement(new short[] { ids[i], 1 });
		}

		currentList = itemList;
		currentItems = GameScene.items;
		listCursor = 0;
		listOffset = 0;
	}

	/**
	 * Sell lists point at the owned Vector itself, so selling changes the list on screen.
	 */
	public void openItemSellList() {
		changeState((byte) 43);
		listCursor = 0;
		listOffset = 0;
		currentItems = GameScene.items;
		currentList = GameScene.ownedItems;
		listCursor = 0;
		listOffset = 0;
	}

	public void openEquipSellList() {
		changeState((byte) 41);
		listCursor = 0;
		listOffset = 0;
		currentItems = GameScene.equips;
		currentList = GameScene.ownedEquips;
	}

	/**
	 * 'A' and 'B' have their own colours; any other code draws white.
	 */
	public static int colorForCode(char code) {
		switch (code) {
		case 'A':
			return 10175766;
		case 'B':
			return 16711680;
		default:
			return 16777215;
		}
	}

	// '#' 后一个字符为颜色代码，其余每个字符单独存放
	public static void splitMessage(String msg) {
		// Works in two passes: the first sizes the arrays, with each '#' removing itself and the
		// code after it, and the second fills them. "a#Bbc" gives 3 entries: 'a' with code 'A',
		// and 'b' and 'c' with 'B'. A code stays in force until the next '#'.
		int len = msg.length();

		int msgLen = len;
		for (int i = 0; i < len; i++) {
			if (msg.charAt(i) == '#') {
				msgLen -= 2;
			}
		}

		messageChars = new String[msgLen];
		messageColors = new char[msgLen];

		int index = 0;
		char baseCode = 'A';
		for (int i = 0; i < len; i++) {
			char ch = msg.charAt(i);
			if (ch == '#') {
				i++;
				baseCode = msg.charAt(i);
			} else {
				messageChars[index] = ch + "";
				messageColors[index] = baseCode;
				index++;
			}
		}
	}

	/**
	 * With instant set, the text shows inside a battle (battle state 8) instead of switching to
	 * message state 10. A speaker other than "null" is prefixed as "name：", and typedEnd starts
	 * after that prefix so the name appears at once; a 3-character name gives typedEnd 4.
	 */
	public static void showMessage(int face, int side, String speaker,
			String message, boolean instant) {
		portrait = face;
		portraitSide = side;
		pageStart = 0;
		typedEnd = 0;
		if (instant) {
			Battle.setState(8);
			Battle.messageShowing = true;
		} else {
			changeState((byte) 10);
		}

		messageTitle = speaker;
		if (!messageTitle.equals("null")) {
			messageTitle += "：";
			message = messageTitle + message;
			typedEnd = messageTitle.length();
			messageTitleEnd = pageStart;
		}

		splitMessage(message);
	}

	/**
	 * Typewriter box. A pending advance closes the box when everything is shown, finishes the
	 * current 12-character page if it is still typing, or otherwise starts the next page at
	 * typedEnd. The visible characters from pageStart to typedEnd are then drawn 6 per line, and
	 * one more is revealed. A 30-character text pages at 0, 12 and 24.
	 */
	public static void drawMessageBox(int baseX, int baseY, int layer) {
		int msgLen = messageChars.length;
		if (advanceRequested) {
			advanceRequested = false;
			if (typedEnd >= msgLen) {
				closeMessage();
				return;
			}

			if (typedEnd < pageStart + charsPerLine * linesPerPage) {
				typedEnd = Math.min(pageStart + charsPerLine * linesPerPage, msgLen);
			} else {
				pageStart = typedEnd;
			}
		}

		drawDialogFrame(baseX, baseY + SCREEN_HEIGHT, layer);
		int textX = baseX + 12;
		int textY = baseY + SCREEN_HEIGHT - 45;
		if (!messageTitle.equals("null") && pageStart == 0) {
			for (int ti = 0; ti < messageTitle.length(); ti++) {
				SpriteRenderer.queueText((byte) 4, messageTitle.substring(ti, ti + 1),
						textX + ti * fontHeight, textY - 3, 20, 27328, layer + 1);
			}
		}

		int startLine = pageStart;
		int row = 0;
		int endLine;

		do {
			endLine = Math.min(startLine + charsPerLine, typedEnd);

			for (int li = startLine; li < endLine; li++) {
				SpriteRenderer.queueText((byte) 4, messageChars[li], textX + (li - startLine) * fontHeight, textY + 20 * row - 3, 20, colorForCode(messageColors[li]), layer);
			}

			startLine = endLine;
			row++;
		} while (endLine < typedEnd);

		if (typedEnd < Math.min(pageStart + charsPerLine * linesPerPage, msgLen)) {
			typedEnd++;
		}
	}

	/**
	 * Decides where a finished message returns: to the main menu after the game has ended, to the
	 * map from message state 10, and to the battle screen otherwise.
	 */
	public static void closeMessage() {
		if (GameScene.gameEnded) {
			changeState((byte) 2);
			GameScene.gameEnded = false;
		} else if (currentState == 10) {
			changeState((byte) 7);
		} else {
			Battle.setState(1);
			Battle.messageShowing = false;
		}

	}

	/**
	 * The digit image holds 11 equal glyphs, 0 to 9 followed by the glyph at index 10, which is
	 * drawn four times for values above 9999. Digits are collected lowest first. leftToRight draws
	 * from the highest digit moving right from x; otherwise drawing starts with the lowest digit
	 * moving left, so x is the rightmost digit: 305 puts 5 at x and 3 two steps to the left.
	 */
	public static void drawDigits(short imageId, int value, int x, int y, int gap, int layer, boolean leftToRight) {
		int digitCount = 0;
		int[] digits = new int[10];
		if (value > 9999) {
			for (int i = 0; i < 4; ++i) {
				digits[i] = 10;
			}

			digitCount = 4;
		} else {
			do {
				digits[digitCount] = value % 10;
				value /= 10;
				++digitCount;
			} while (value > 0);
		}

		int digitWidth = SpriteRenderer.getImageById(imageId).getWidth() / 11;
		int digitHeight = SpriteRenderer.getImageById(imageId).getHeight();

		if (leftToRight) {
			for (int i = digitCount - 1; i >= 0; --i) {
				SpriteRenderer.queueImageRegion(imageId, x, y, digits[i] * digitWidth, 0, digitWidth, digitHeight, 20, (byte) 0, layer);
				x += gap + digitWidth;
			}
			return;
		}
		for (int i = 0; i <= digitCount - 1; ++i) {
			SpriteRenderer.queueImageRegion(imageId, x, y, digits[i] * digitWidth, 0, digitWidth, digitHeight, 20, (byte) 0, layer);
			x -= gap + digitWidth;
		}

	}

	// 绘制滚动条
	static void drawScrollBar(int x, int y, int h, int visible, int total, int offset, int layer) {
		// Nothing is drawn when the whole list fits, which also keeps total - visible above zero.
		// The thumb height is proportional: h 80 with 4 of 10 visible gives 78 * 4 / 10 = 31, and
		// at the last offset, 6, it sits 78 - 31 = 47 pixels down.
		if (visible >= total) {
			return;
		}
		SpriteRenderer.queueBox((byte) 1, x, y, 5, h, true, 20, 12239, layer);
		int thumbHeight = Math.max(1, (h - 2) * visible / total);
		SpriteRenderer.queueBox((byte) 1, x + 1, y + 1 + (h - 2 - thumbHeight) * offset / (total - visible), 3, thumbHeight, true, 20, 74, layer);
	}

	/**
	 * A black fill and three nested outlines, plus image 23 at each corner, mirrored per corner
	 * with transforms 0 to 3 and anchored top-left, top-right, bottom-left and bottom-right.
	 */
	public static void drawRaisedBox(int x, int y, int width, int height, int layer) {
		SpriteRenderer.queueRect((byte) 0, x, y, width, height, 6, 6, true, 20, 0, layer);
		SpriteRenderer.queueRect((byte) 0, x, y, width - 1, height - 1, 6, 6, false, 20, 12611879, layer);
		SpriteRenderer.queueRect((byte) 0, x + 1, y + 1, width - 3, height - 3, 6, 6, false, 20, 0, layer);
		SpriteRenderer.queueRect((byte) 0, x + 2, y + 2, width - 5, height - 5, 6, 6, false, 20, 8289918, layer);
		SpriteRenderer.queueImage(23, x, y, 20, (byte) 0, layer);
		SpriteRenderer.queueImage(23, x + width, y, 24, (byte) 1, layer);
		SpriteRenderer.queueImage(23, x, y + height, 36, (byte) 2, layer);
		SpriteRenderer.queueImage(23, x + width, y + height, 40, (byte) 3, layer);
	}

	/**
	 * highlighted swaps both the fill and the border colour.
	 */
	public static void drawCheckBox(int x, int y, int width, int height,
			int layer, boolean highlighted) {
		SpriteRenderer.queueRect((byte) 0, x, y, width, height, 2, 2, true,
				20, highlighted ? 1646981 : 65611, layer);
		SpriteRenderer.queueRect((byte) 0, x, y, width - 1, height - 1, 2, 2,
				false, 20, highlighted ? 7968511 : 143055, layer);
	}

	/**
	 * Left and right soft-key icons from image 123, anchored by their bottom edge to the screen's
	 * bottom edge.
	 */
	public static void drawPageArrows(int baseX, int baseY, boolean left,
			boolean right, int layer) {
		if (left) {
			SpriteRenderer.queueImageRegion(123, baseX + 2,
					baseY + SCREEN_HEIGHT, 0, 0, 13, 10, 36,
					(byte) 0, layer);
		}

		if (right) {
			SpriteRenderer.queueImageRegion(123, baseX + SCREEN_WIDTH
					- 2 - 10, baseY + SCREEN_HEIGHT, 13, 0, 10,
					10, 36, (byte) 0, layer);
		}

	}

	/**
	 * Background for full-screen menus: image 8 fills one 64 x 80 quadrant and is mirrored into
	 * the other three.
	 */
	public static void drawCornerFrame(int x, int y, int layer) {
		SpriteRenderer.queueBox((byte) 1, x, y, SCREEN_WIDTH, SCREEN_HEIGHT, true,
				20, 8022, layer);
		SpriteRenderer.queueImage(8, x, y, 20, (byte) 0, layer);
		SpriteRenderer.queueImage(8, x + 64, y, 20, (byte) 1, layer);
		SpriteRenderer.queueImage(8, x, y + 80, 20, (byte) 2, layer);
		SpriteRenderer.queueImage(8, x + 64, y + 80, 20, (byte) 3, layer);
	}

	/**
	 * Hero status card: name, current and maximum hp and mp, and bars scaled to 35 pixels, so 120
	 * of 300 hp gives 14. With showFrame, the border is coloured by hero.type; it stays on its
	 * first colour when selected, and otherwise cycles through the first three colours with the
	 * frame count.
	 */
	public static void drawHeroCard(int x, int y, int layer, Monster hero, boolean showFrame, boolean selected) {
		SpriteRenderer.queueBox((byte) 1, x, y, 45, 42, true, 20, 12611879, layer);
		SpriteRenderer.queueBox((byte) 1, x + 2, y + 2, 41, 40, true, 20, 15711843, layer);
		SpriteRenderer.queueText((byte) 4, "" + hero.name, x + 5, y + 3, 20, 16777215, layer);
		// 绘制hp数字
		int maxHp = hero.getMaxHp();
		drawDigits((short) 175, hero.hp, x + 17, y + 20, 1, layer, false);
		drawDigits((short) 175, maxHp, x + 25, y + 20, 1, layer, true);
		// 绘制hp的杠
		SpriteRenderer.queueRect((byte) 0, x + 4, y + 26, 35 * hero.hp / maxHp, 3, 1, 1, true, 20, 16711680, layer);
		SpriteRenderer.queueRect((byte) 0, x + 4, y + 26, 35, 2, 1, 1, false, 20, 7798793, layer);

		// 绘制mp数字
		int maxMp = hero.getMaxMp();
		drawDigits((short) 175, hero.mp, x + 17, y + 30, 1, layer, false);
		drawDigits((short) 175, maxMp, x + 25, y + 30, 1, layer, true);
		// 绘制mp的杠
		SpriteRenderer.queueRect((byte) 0, x + 4, y + 36, 35 * hero.mp / maxMp, 3, 1, 1, true, 20, 1778, layer);
		SpriteRenderer.queueRect((byte) 0, x + 4, y + 36, 35, 2, 1, 1, false, 20, 5984, layer);
		if (!showFrame) {
			return;
		}
		int[] frameColors;
		switch (hero.type) {
		case 0:
			frameColors = new int[] { 65280, 5296703, 40960, 5296703 };
			break;
		case 1:
			frameColors = new int[] { 16711680, 13500416, 7798793, 13500416 };
			break;
		case 2:
			frameColors = new int[] { 65535, 56797, 42662, 56797 };
			break;
		case 3:
			frameColors = new int[] { 5614335, 35054, 21947, 35054 };
			break;
		default:
			frameColors = new int[] { 65280, 5296703, 40960, 5296703 };
			break;
		}

		SpriteRenderer.queueRect((byte) 0, x, y, 44, 40, 6, 6, false, 20, selected ? frameColors[0] : frameColors[GameMIDlet.frameCount % 3], layer);
	}

	/**
	 * A smaller card without the name; the bars scale to 30 pixels.
	 */
	public static void drawHeroCompact(int x, int y, int layer, Monster hero, boolean showFrame, boolean selected) {
		SpriteRenderer.queueBox((byte) 1, x, y, 39, 25, true, 20, 12611879, layer);
		SpriteRenderer.queueBox((byte) 1, x + 1, y + 1, 37, 23, true, 20, 15711843, layer);
		// 绘制Hp数字
		int maxHp = hero.getMaxHp();
		drawDigits((short) 175, hero.hp, x + 15, y + 3, 1, layer, false);
		drawDigits((short) 175, maxHp, x + 22, y + 3, 1, layer, true);
		// 绘制血槽
		SpriteRenderer.queueRect((byte) 0, x + 4, y + 8, 30 * hero.hp / maxHp, 3, 1, 1, true, 20, 16711680, layer);
		SpriteRenderer.queueRect((byte) 0, x + 4, y + 8, 30, 2, 1, 1, false, 20, 7798793, layer);
		// 绘制Mp数字
		int maxMp = hero.getMaxMp();
		drawDigits((short) 175, hero.mp, x + 15, y + 13, 1, layer, false);
		drawDigits((short) 175, maxMp, x + 22, y + 13, 1, layer, true);
		// 绘制蓝槽
		SpriteRenderer.queueRect((byte) 0, x + 4, y + 18, 30 * hero.mp / maxMp, 3, 1, 1, true, 20, 1778, layer);
		SpriteRenderer.queueRect((byte) 0, x + 4, y + 18, 30, 2, 1, 1, false, 20, 5984, layer);
		if (!showFrame) {
			return;
		}
		int[] frameColors;
		switch (hero.type) {
		case 0:
			frameColors = new int[] { 65280, 5296703, 40960, 5296703 };
			break;
		case 1:
			frameColors = new int[] { 16711680, 13500416, 7798793, 13500416 };
			break;
		case 2:
			frameColors = new int[] { 65535, 56797, 42662, 56797 };
			break;
		case 3:
			frameColors = new int[] { 5614335, 35054, 21947, 35054 };
			break;
		default:
			frameColors = new int[] { 65280, 5296703, 40960, 5296703 };
			break;
		}

		SpriteRenderer.queueRect((byte) 0, x, y, 39, 22, 1, 1, false, 20, selected ? frameColors[0] : frameColors[GameMIDlet.frameCount % 3], layer);
	}


	/**
	 * Six buttons from image 188, using row 1 of the button image for the selected one. Labels
	 * come from the 11-pixel rows of image 122, column 0 when selected.
	 */
	public void drawGameMenu(int selected) {
		int baseX = Screen.cameraX;
		int baseY = Screen.cameraY;
		drawCornerFrame(baseX, baseY, 10000);
		byte[] labels = new byte[] { 0, 1, 2, 3, 4, 5 };

		for (int i = 0; i < labels.length; ++i) {
			SpriteRenderer.queueImageRegion(188, baseX + 64, baseY + 3 + i * 26, 0, 25 * (i == selected ? 1 : 0), 66, 25, 17, (byte) 0, 10000);
			SpriteRenderer.queueImageRegion(122, baseX + 64, baseY + 3 + 7 + i * 26, 47 * (i == selected ? 0 : 1), 11 * labels[i], 47, 11, 17, (byte) 0, 10000);
		}
		drawPageArrows(baseX, baseY, true, true, 10000);
	}

	/**
	 * Label rows are listed in the order of subMenuIndex 0 to 3, which the state 39 keys map to
	 * save, load, volume and return.
	 */
	public void drawSystemMenu(int selected) {
		int baseX = Screen.cameraX;
		int baseY = Screen.cameraY;
		drawCornerFrame(baseX, baseY, 10000);
		byte[] labels = new byte[] { 8, 9, 7, 10 };
		for (int i = 0; i < labels.length; ++i) {
			SpriteRenderer.queueImageRegion(188, baseX + 64, baseY + 20 + i * 27, 0, 25 * (i == selected ? 1 : 0), 66, 25, 17, (byte) 0, 10000);
			SpriteRenderer.queueImageRegion(122, baseX + 64, baseY + 20 + 7 + i * 27, 47 * (i == selected ? 0 : 1), 11 * labels[i], 47, 11, 17, (byte) 0, 10000);
		}

		drawPageArrows(baseX, baseY, true, true, 10000);
	}

	/**
	 * animTick picks the party member. statusLines is filled every frame; the order array puts
	 * entries 0, 1, 4 and 5 in the left column and 6, 7 and 8 in the right one, one line lower.
	 */
	public void drawHeroDetail() {
		int baseX = Screen.cameraX;
		int baseY = Screen.cameraY;
		SpriteRenderer.queueBox((byte) 1, baseX, baseY, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 0, 10000);
		drawRaisedBox(baseX, baseY, SCREEN_WIDTH, 55, 10000);
		drawHeroCard(baseX + 2 + 40, baseY + 6, 10000, GameScene.heroes[GameScene.partyIds[animTick]], true,
				false);
		int panelX = baseX;
		int panelY = baseY + 54;
		drawRaisedBox(panelX, panelY, SCREEN_WIDTH, 96, 10000);
		Monster hero = GameScene.heroes[GameScene.partyIds[animTick]];
		statusLines[0] = hero.name;
		statusLines[1] = "级：" + hero.level;
		statusLines[2] = "命：" + hero.getMaxHp();
		statusLines[3] = "魔：" + hero.getMaxMp();
		statusLines[4] = "攻：" + hero.getTotalStrength();
		statusLines[5] = "防：" + hero.getTotalDefense();
		statusLines[6] = "速：" + hero.getTotalSpeed();
		statusLines[7] = "历：" + hero.exp;
		statusLines[8] = "次：" + hero.nextLevelExp;
		byte[] order = new byte[] { 0, 1, 4, 5, 6, 7, 8 };
		for (int i = 0; i < 4 && i < order.length; ++i) {
			SpriteRenderer.queueText((byte) 4, statusLines[order[i]],
					panelX + 5, panelY + 5 + 19 * i, 20, 16765696, 10000);
		}

		for (int i = 0; i < 3 && i < order.length; ++i) {
			SpriteRenderer.queueText((byte) 4, statusLines[order[i + 4]], panelX
					+ 65, panelY + 5 + 19 + 19 * i,
					20, 16765696, 10000);
		}

		drawPageArrows(baseX, baseY, false, true, 10000);
	}

	/**
	 * selected is -1 in state 26, so no slot is highlighted, and the card frame appears only in
	 * that state; state 27 passes the chosen slot.
	 */
	public void drawEquipSlots(int selected) {
		int baseX = Screen.cameraX;
		int baseY = Screen.cameraY;
		SpriteRenderer.queueBox((byte) 1, baseX, baseY, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 0, 10000);
		drawRaisedBox(baseX, baseY, SCREEN_WIDTH, 50, 10000);
		drawHeroCard(baseX + 2 + 40, baseY + 4, 10000, GameScene.heroes[GameScene.partyIds[selectedCharacter]],
				currentState == 26, false);
		int panelX = baseX;
		int panelY = baseY + 50;
		drawRaisedBox(panelX, panelY, SCREEN_WIDTH, 110, 10000);
		Monster hero = GameScene.heroes[GameScene.partyIds[selectedCharacter]];

		for (int i = 0; i < hero.equipSlots.length; ++i) {
			SpriteRenderer.queueImageRegion(57, panelX + 5, panelY + 3 + 20 * i, 17 * i, 0, 17, 17, 20, (byte) 0, 10000);
			drawCheckBox(panelX + 5 + 20, panelY + 3 + 20 * i, 94, 18, 10000, i == selected);
			if (hero.equipSlots[i] != -1) {
				SpriteRenderer.queueText((byte) 4, GameScene.equips[hero.equipSlots[i]].name, panelX + 8 + 30, panelY + 3 + (20 - fontHeight) / 2 + 20 * i, 20, i == selected ? 16777215 : 16765696, 10000);
			}
		}

		drawPageArrows(baseX, baseY, true, true, 10000);
	}

	/**
	 * Below the slot list, the equipped item's description scrolls, or "空" when the slot is empty.
	 */
	public void drawEquipSelect() {
		int baseX = Screen.cameraX;
		int baseY = Screen.cameraY;
		Monster hero = GameScene.heroes[GameScene.partyIds[selectedCharacter]];
		drawEquipSlots(selectedSlot);
		drawRaisedBox(baseX + 5 + 15, baseY + SCREEN_HEIGHT - 25, 88, 22, 10000);
		drawScrollingText(
				hero.equipSlots[selectedSlot] != -1 ? GameScene.equips[hero.equipSlots[selectedSlot]].description
						: "空", 2, baseX + 5 + 4 + 15,
				baseY + SCREEN_HEIGHT - 25 + 2, 80, 18, 16777215, 10000);
	}

	/**
	 * Lists owned equipment that fits the slot and belongs either to any hero (owner 0) or to this
	 * hero (owner - 1 == heroId). Row 0 stays {0, 0} and is the unequip choice, so two matches
	 * give three rows. With no match, the only row is {-1, 1}, still shown as unequip.
	 */
	public void buildEquipOptions(int heroId, int slot) {
		int count = 1;

		for (int i = 0; i < GameScene.ownedEquips.size(); ++i) {
			short[] entry = (short[]) GameScene.ownedEquips.elementAt(i);
			if (GameScene.equips[entry[0]].slot == slot
					&& (GameScene.equips[entry[0]].owner == 0 || GameScene.equips[entry[0]].owner - 1 == heroId)) {
				++count;
			}
		}

		if (count != 1) {
			this.equipOptions = new short[count][2];
			int row = 1;

			for (int i = 0; i < GameScene.ownedEquips.size(); ++i) {
				short[] entry = (short[]) GameScene.ownedEquips.elementAt(i);
				if (GameScene.equips[entry[0]].slot == slot
						&& (GameScene.equips[entry[0]].owner == 0 || GameScene.equips[entry[0]].owner - 1 == heroId)) {
					this.equipOptions[row][0] = entry[0];
					this.equipOptions[row][1] = entry[1];
					++row;
				}
			}
		} else {
			this.equipOptions = new short[][] { { -1, 1 } };
		}

		changeState((byte) 28);
		listOffset = 0;
		menuCursor = 0;
	}

	/**
	 * animTick is the highlighted row, and items whose required level is above the hero's are red.
	 * The scroller shows the change from the equipped item to the highlighted one; on row 0 that
	 * is the loss of the equipped bonuses.
	 */
	public void drawEquipChoice() {
		Monster hero = GameScene.heroes[GameScene.partyIds[selectedCharacter]];
		int baseX = Screen.cameraX;
		int baseY = Screen.cameraY;
		SpriteRenderer.queueBox((byte) 1, baseX, baseY, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 0, 10000);
		int panelX = baseX;
		int panelY = baseY;
		drawRaisedBox(panelX + 3, panelY + 3, 122, 114, 10000);

		for (int row = listOffset; row < Math
				.min(listOffset + 4, this.equipOptions.length); ++row) {
			int line = row - listOffset;
			if (row == animTick) {
				drawCheckBox(panelX + 8, panelY + 12 + 25 * line, 103,
						25, 10000, false);
			}

			if (row == 0) {
				SpriteRenderer.queueText((byte) 4, "卸下", panelX + 15, panelY + 12
								+ (25 - fontHeight) / 2 + 25 * line, 20,
						16741311, 10000);
			} else {
				int color;
				if (hero.level < GameScene.equips[this.equipOptions[row][0]].requiredLevel) {
					color = 16711680;
				} else {
					color = row == animTick ? 16777215 : 16765696;
				}

				SpriteRenderer.queueText((byte) 4,
						GameScene.equips[this.equipOptions[row][0]].name, panelX + 10,
						panelY + 12 + (25 - fontHeight) / 2 + 25 * line, 20,
						color, 10000);
				SpriteRenderer.queueText((byte) 4,
						"X" + this.equipOptions[row][1], panelX + 10 + 70, panelY + 12
								+ (25 - fontHeight) / 2 + 25 * line, 20,
						color, 10000);
			}
		}

		drawScrollBar(panelX + SCREEN_WIDTH - 3 - 10, panelY + 12, 94, 4, this.equipOptions.length, listOffset, 10000);
		drawRaisedBox(baseX + 3, baseY + SCREEN_HEIGHT - 40, 122, 30, 10000);
		drawScrollingText(
				this.statDiffText(hero.equipSlots[selectedSlot] != -1 ? GameScene.equips[hero.equipSlots[selectedSlot]]
						: null, animTick == 0 ? null
						: GameScene.equips[this.equipOptions[animTick][0]]), 2,
				baseX + 3 + 4, baseY + SCREEN_HEIGHT - 40 + 2, 114, 26,
				16777215, 10000);
	}

	/**
	 * Lists each non-zero difference between the candidate's and the current item's bonuses, with
	 * a sign; a null side counts as zeros. Attack going from 10 to 14 and speed from 0 to 2 gives
	 * "攻+4速+2", and equal items give "".
	 */
	public String statDiffText(Flags current, Flags candidate) {
		int oldAttack = 0;
		int oldDefense = 0;
		int oldSpeed = 0;
		int oldHp = 0;
		int oldMp = 0;
		int newAttack = 0;
		int newDefense = 0;
		int newSpeed = 0;
		int newHp = 0;
		int newMp = 0;
		if (current != null) {
			oldAttack = current.attackBonus;
			oldDefense = current.defenseBonus;
			oldSpeed = current.speedBonus;
			oldHp = current.hpBonus;
			oldMp = current.mpBonus;
		}

		if (candidate != null) {
			newAttack = candidate.attackBonus;
			newDefense = candidate.defenseBonus;
			newSpeed = candidate.speedBonus;
			newHp = candidate.hpBonus;
			newMp = candidate.mpBonus;
		}

		return (newAttack - oldAttack == 0 ? ""
				: "攻" + (newAttack - oldAttack > 0 ? "+" : "") + (newAttack - oldAttack))
				+ (newDefense - oldDefense == 0 ? ""
						: "防" + (newDefense - oldDefense > 0 ? "+" : "") + (newDefense - oldDefense))
				+ (newSpeed - oldSpeed == 0 ? ""
						: "速" + (newSpeed - oldSpeed > 0 ? "+" : "") + (newSpeed - oldSpeed))
				+ (newHp - oldHp == 0 ? ""
						: "命" + (newHp - oldHp > 0 ? "+" : "") + (newHp - oldHp))
				+ (newMp - oldMp == 0 ? ""
						: "魔" + (newMp - oldMp > 0 ? "+" : "") + (newMp - oldMp));
	}

	// 切换列表
	public void setCategory(int category) {
		// Categories 0, 1 and 2 are consumables, equipment and task items; any other value leaves
		// the pair unchanged.
		switch (category) {
		case 0:
			currentItems = GameScene.items;
			currentList = GameScene.ownedItems;
			break;
		case 1:
			currentItems = GameScene.equips;
			currentList = GameScene.ownedEquips;
			break;
		case 2:
			currentItems = GameScene.taskItems;
			currentList = GameScene.ownedTaskItems;
			break;
		default:
			break;
		}

	}

	/**
	 * Shows four rows from listOffset, with category 0 items that have menuLocked 1 in red. The
	 * left arrow icon appears only in category 0.
	 */
	public void drawItemBrowser(int category) {
		int baseX = Screen.cameraX;
		int baseY = Screen.cameraY;
		SpriteRenderer.queueBox((byte) 1, baseX, baseY, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 0, 10000);
		byte[] titles = new byte[] { 2, 1, 6 };
		drawRaisedBox(baseX, baseY, SCREEN_WIDTH, 26, 10000);
		SpriteRenderer.queueImageRegion(122, baseX + 64, baseY + 1 + 5, 47, 11 * titles[category], 47, 11, 17, (byte) 0, 10000);
		SpriteRenderer.queueText((byte) 4, "<<", baseX + 6, baseY + 3, 20, 16777215, 10000);
		SpriteRenderer.queueText((byte) 4, ">>", baseX + SCREEN_WIDTH - 5 - 15, baseY + 3, 20, 16777215, 10000);
		int listX = baseX;
		int listY = baseY + 26;
		drawRaisedBox(listX, listY, SCREEN_WIDTH, 90, 10000);
		int size = currentList.size();
		if (size > 0) {
			for (int row = listOffset; row < Math
					.min(listOffset + 4, size); ++row) {
				int line = row - listOffset;
				if (row == menuCursor) {
					drawCheckBox(listX + 5, listY + 5 + 20 * line, 108,
							20, 10000, false);
				}

				short[] entry = (short[]) currentList.elementAt(row);
				int color;
				if (category == 0 && GameScene.items[entry[0]].menuLocked == 1) {
					color = 16711680;
				} else {
					color = row == menuCursor ? 16777215 : 16765696;
				}

				SpriteRenderer.queueText((byte) 4, currentItems[entry[0]].name,
						listX + 10, listY + 5 + (20 - fontHeight) / 2 + 20 * line,
						20, color, 10000);
				SpriteRenderer.queueText((byte) 4, "X" + entry[1], listX + 10 + 70,
						listY + 5 + (20 - fontHeight) / 2 + 20 * line, 20, color,
						10000);
			}

			drawScrollBar(listX + SCREEN_WIDTH - 3 - 10, listY + 5, 80, 4, size,
					listOffset, 10000);
		}

		drawRaisedBox(baseX, baseY + SCREEN_HEIGHT - 40 + 5 - 10, SCREEN_WIDTH, 30, 10000);
		drawScrollingText(
				size > 0 ? currentItems[((short[]) currentList.elementAt(menuCursor))[0]].description
						: "空", 2, baseX + 4, baseY
						+ SCREEN_HEIGHT - 40 + 5 + 2 - 10, 120, 26, 16777215, 10000);
		drawPageArrows(baseX, baseY, category == 0, true, 10000);
	}

	/**
	 * Adds the target hero card over the item browser, with animTick picking the member.
	 */
	public void drawItemTarget() {
		drawItemBrowser(itemCategory);
		int baseX = Screen.cameraX;
		int baseY = Screen.cameraY + 20;
		drawRaisedBox(baseX, baseY, SCREEN_WIDTH, 50, 10000);
		SpriteRenderer.queueText((byte) 4, "<<", baseX + 6, baseY + 3, 20, 16777215, 10000);
		SpriteRenderer.queueText((byte) 4, ">>", baseX + SCREEN_WIDTH - 5 - 15, baseY + 3, 20, 16777215, 10000);
		drawHeroCard(baseX + 42, baseY + 5, 10000, GameScene.heroes[GameScene.partyIds[animTick]], true, false);
	}

	/**
	 * Cards are 52 pixels apart. With target mode 5 every card shows its frame; with mode 4 only
	 * the card at animTick does.
	 */
	public void drawSkillTarget() {
		drawSpellInfo();
		int baseX = Screen.cameraX + 64 - 78 - 5;
		int baseY = Screen.cameraY + 143 - 25 - 5;
		drawRaisedBox(baseX, baseY, 166, 60, 10000);

		for (int i = 0; i < GameScene.partyIds.length; ++i) {
			drawHeroCard(baseX + 4 + 52 * i, baseY + 5, 10000, GameScene.heroes[GameScene.partyIds[i]], itemTarget == 5
					|| i == animTick, false);
		}

	}

	// 参数依次为：光标、首行、总数、可见行数
	public void clampIndexes(int[] bounds) {
		// Pulls the cursor and first row back inside a list that shrank: cursor 4, first row 2,
		// total 4 and 4 visible become 3 and 0. An empty list gives 0 and 0.
		if (bounds[0] >= bounds[2]) {
			bounds[0] = Math.max(0, bounds[2] - 1);
		}

		if (bounds[1] + bounds[3] > bounds[2]) {
			bounds[1] = Math.max(0, bounds[2] - bounds[3]);
		}

	}

	/**
	 * Below the required level nothing changes and a notice states the level. Otherwise any old
	 * item returns to the owned list, the new one is taken from it, and hp and mp are cut to the
	 * new maxima.
	 */
	public static boolean equipItem(Monster hero, int slot, short equipId) {
		if (hero.level >= GameScene.equips[equipId].requiredLevel) {
			if (hero.equipSlots[slot] != -1) {
				GameScene.addItemCount(GameScene.ownedEquips, GameScene.equips,
						hero.equipSlots[slot], 1, false);
			}

			hero.equipSlots[slot] = equipId;
			clampStats(hero);
			GameScene.consumeItem(GameScene.ownedEquips, equipId, 1);
			return true;
		} else {
			showNotice("需要等级" + GameScene.equips[equipId].requiredLevel, 1);
			return false;
		}
	}

	/**
	 * Only lowers values; current values below the maxima stay as they are.
	 */
	public static void clampStats(Monster hero) {
		if (hero.hp > hero.getMaxHp()) {
			hero.hp = hero.getMaxHp();
		}

		if (hero.mp > hero.getMaxMp()) {
			hero.mp = hero.getMaxMp();
		}

	}

	/**
	 * Locked items only show a notice. Others store the id and target mode and open item target
	 * state 35.
	 */
	public static void useItem(int id) {
		if (GameScene.items[id].menuLocked == 1) {
			showNotice("无法使用", 1);
		} else {
			itemIndex = id;
			itemTarget = GameScene.items[id].targetMode;
			changeState((byte) 35);
		}

	}

	/**
	 * Same rule for skills, opening skill target state 32.
	 */
	public static void useSkill(int id) {
		if (GameScene.skills[id].menuLocked == 1) {
			showNotice("无法使用", 1);
		} else {
			itemIndex = id;
			itemTarget = GameScene.skills[id].targetMode;
			changeState((byte) 32);
		}

	}

	/**
	 * selected is -1 in state 36, so no row is highlighted and the card frame blinks; state 37
	 * passes spellIndex. Three rows are shown from listOffset, with locked skills in red.
	 */
	public void drawSpellMenu(int selected) {
		int baseX = Screen.cameraX;
		int baseY = Screen.cameraY;
		SpriteRenderer.queueBox((byte) 1, baseX, baseY, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 0, 10000);
		drawRaisedBox(baseX, baseY, SCREEN_WIDTH, 50, 10000);
		drawHeroCard(baseX + 64 - 22, baseY + 3, 10000, GameScene.heroes[GameScene.partyIds[selectedCharacter]],
				currentState == 36, selected != -1);
		int listX = baseX;
		int listY = baseY + 50;
		drawRaisedBox(listX, listY, SCREEN_WIDTH, 70, 10000);
		drawRaisedBox(listX, listY + SCREEN_HEIGHT - 50 - 40, SCREEN_WIDTH, 25, 10000);
		Monster hero = GameScene.heroes[GameScene.partyIds[selectedCharacter]];
		if (hero.skillIds != null) {
			int length = hero.skillIds.length;

			for (int row = listOffset; row < Math.min(listOffset + 3,
					length); ++row) {
				int line = row - listOffset;
				if (row == selected) {
					drawCheckBox(listX + 5, listY + 5 + 20 * line,
							108, 20, 10000, false);
				}

				HeroStats skill = GameScene.skills[hero.skillIds[row]];
				int color;
				if (skill.menuLocked == 1) {
					color = 16711680;
				} else {
					color = row == selected ? 16777215 : 16765696;
				}

				SpriteRenderer.queueText((byte) 4, skill.title, listX + 10,
						listY + 5 + (20 - fontHeight) / 2 + 20 * line, 20,
						color, 10000);
			}

			drawScrollBar(listX + SCREEN_WIDTH - 10 - 3, listY + 5, 60, 3, length,
					listOffset, 10000);
		}

		drawPageArrows(baseX, baseY, true, true, 10000);
	}

	/**
	 * Skill list plus the highlighted skill's description, or "空" for a hero with no skills.
	 */
	public void drawSpellInfo() {
		int baseX = Screen.cameraX;
		int baseY = Screen.cameraY;
		SpriteRenderer.queueBox((byte) 1, baseX, baseY, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 0, 10000);
		Monster hero = GameScene.heroes[GameScene.partyIds[selectedCharacter]];
		drawSpellMenu(spellIndex);
		drawScrollingText(
				hero.skillIds != null ? GameScene.skills[hero.skillIds[spellIndex]].description
						: "空", 2, baseX + 4, baseY
						+ 50 + SCREEN_HEIGHT - 50 - 40 + 3, 118, 21, 16777215, 10000);
	}

	/**
	 * Splits each active task into 10-character lines, starting with a main-task label when the
	 * task text begins with '#' and a side-task label otherwise. '#' codes are stripped, and each
	 * line keeps the colour code in force when it was cut, or 'A' when none was given. With no
	 * tasks there is a single placeholder line.
	 */
	public static void buildTaskLines() {
		int[] tasks = GameScene.getActiveTasks();
		if (tasks == null) {
			taskLines = new String[] { "无任务" };
			taskColors = new Character[] { new Character('A') };
			return;
		}
		Vector lines = new Vector();
		Vector colors = new Vector();

		for (int i = 0; i < tasks.length; ++i) {
			StringBuffer buffer = new StringBuffer();
			String text = GameScene.taskTable[tasks[i]][1];
			buffer.append(text.charAt(0) == '#' ? "主线: " : "支线: ");
			int length = text.length();
			char code = 'A';

			for (int k = 0; k < length; ++k) {
				char ch = text.charAt(k);
				if (ch == '#') {
					++k;
					code = text.charAt(k);
				} else {
					buffer.append(ch);
				}

				if (buffer.length() == 10) {
					lines.addElement(buffer.toString());
					colors.addElement(new Character(code));
					buffer = new StringBuffer();
				}
			}

			if (buffer.length() != 0) {
				lines.addElement(buffer.toString());
				colors.addElement(new Character(code));
			}
		}

		taskLines = new String[lines.size()];
		lines.copyInto(taskLines);
		taskColors = new Character[colors.size()];
		colors.copyInto(taskColors);
	}

	/**
	 * Three lines per page, with animTick as the page number, wrapping if out of range. Lines
	 * coded 'B' get their own colour.
	 */
	private void drawTaskList() {
		int baseX = Screen.cameraX;
		int baseY = Screen.cameraY;
		drawCornerFrame(baseX, baseY, 10000);
		SpriteRenderer.queueImageRegion(122, baseX + 64, baseY + 7, 0, 44, 47, 11, 17, (byte) 0, 10000);
		listPages = (taskLines.length - 1) / 3 + 1;
		if (animTick >= listPages || animTick < 0) {
			animTick = (animTick + listPages) % listPages;
		}

		int first = animTick * 3;

		for (int i = 0; i < 3 && first + i < taskLines.length; ++i) {
			int color = taskColors[first + i].charValue() == 'B' ? 14483456 : 9979666;
			SpriteRenderer.queueText((byte) 4, taskLines[first + i], baseX + (SCREEN_WIDTH - charWidth * 10) / 2,
					baseY + 35 + i * 25, 20, color, 10000);
		}

		if (animTick != 0) {
			SpriteRenderer.queueText((byte) 4, "<<", baseX + 64 - 1, baseY + SCREEN_HEIGHT - 30, 40, 9979666, 10000);
		}

		if (animTick != listPages - 1) {
			SpriteRenderer.queueText((byte) 4, ">>", baseX + 64 + 1, baseY + SCREEN_HEIGHT - 30, 36, 9979666, 10000);
		}

		drawPageArrows(baseX, baseY, false, true, 10000);
	}

	/**
	 * animTick is the highlighted slot. A used slot shows party icons (ids from 4 up share one
	 * icon) and its date as glyphs from image 187: month, separator 11, day, a skipped -1 gap,
	 * hour, separator 10, minute. March 7 14:05 becomes 0 3 11 0 7 _ 1 4 10 0 5. Empty slots 1 and
	 * 2 read as not unlocked until event 10 is bought.
	 */
	public void drawSaveSlots() {
		int baseX = Screen.cameraX;
		int baseY = Screen.cameraY;
		drawCornerFrame(baseX, baseY, 10000);
		int boxWidth = 120;
		int boxHeight = 130;
		int boxX = baseX + 64 - boxWidth / 2;
		int boxY = baseY + 5;
		drawRaisedBox(boxX, boxY, boxWidth, boxHeight, 10000);

		for (int slot = 0; slot < SAVE_SLOTS; ++slot) {
			drawCheckBox(boxX + 5, boxY + 5 + 40 * slot, 110, 40, 10000, slot == animTick);
			if (dateStamps[slot][0] != 0) {
				for (int i = 0; i < slotParty.length
						&& slotParty[slot][i] >= 0; ++i) {
					SpriteRenderer.queueImageRegion(106, boxX + 7 + i * 36,
							boxY + 7 + 40 * slot, 0, (slotParty[slot][i] < 4
									? slotParty[slot][i] : 4) * 20, 42,
							20, 20, (byte) 0, 10000);
				}

				int[] digits = new int[11];
				digits[0] = dateStamps[slot][0] / 10;
				digits[1] = dateStamps[slot][0] % 10;
				digits[2] = 11;
				digits[3] = dateStamps[slot][1] / 10;
				digits[4] = dateStamps[slot][1] % 10;
				digits[5] = -1;
				digits[6] = dateStamps[slot][2] / 10;
				digits[7] = dateStamps[slot][2] % 10;
				digits[8] = 10;
				digits[9] = dateStamps[slot][3] / 10;
				digits[10] = dateStamps[slot][3] % 10;

				for (int i = 0; i < digits.length; ++i) {
					if (digits[i] >= 0) {
						SpriteRenderer.queueImageRegion(187, boxX + 7 + 6 * i,
								boxY + 30 + slot * 40, digits[i] * 5, 0, 5, 8,
								20, (byte) 0, 10000);
					}
				}
			} else {
				SpriteRenderer.queueText((byte) 4,
						slot > 0 && purchaseFlags[10] == 0 ? "未开启" : "无记录",
						boxX + boxWidth / 2, boxY + 5 + 40 * slot + 20 - fontHeight
								/ 2, 17, 16634880, 10000);
			}
		}

		drawPageArrows(baseX, baseY, true, true, 10000);
	}

	/**
	 * priceRate is a percent of the list price: 100 in buy shops, 25 in sell lists and 200 in the
	 * battle shop, so a price of 30 shows 7 when selling. The header shows gold and, for the
	 * cursor row, the count owned from the matching owned list, padded to two digits with a
	 * leading zero.
	 */
	public void drawShop(int priceRate) {
		int baseX = Screen.cameraX;
		int baseY = Screen.cameraY;
		SpriteRenderer.queueBox((byte) 1, baseX, baseY, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 0, 9000);
		int sx = baseX;
		int sy = baseY;
		int boxWidth = SCREEN_WIDTH;
		int boxHeight = SCREEN_HEIGHT;
		drawRaisedBox(sx, sy, boxWidth, 26, 10000);
		SpriteRenderer.queueText((byte) 4, "金:" + GameScene.gold, sx + 3,
				sy + 5 + (26 - fontHeight) / 2, 20, 16765696, 10000);

		int listX = baseX;
		int listTop = baseY + 30;
		drawRaisedBox(listX, listTop, boxWidth, boxHeight - 40 - 30, 10000);

		int totalItems = currentList.size();

		if (totalItems != 0) {
			for (int i = listOffset; i < Math.min(listOffset + 4, totalItems); ++i) {
				int cursorOffset = i - listOffset;
				short[] entry = (short[]) currentList.elementAt(i);
				Entry item = currentItems[entry[0]];

				if (i == listCursor) {
					drawCheckBox(listX + 5, listTop + 5 + 20 * cursorOffset, boxWidth - 20, 20, 10000, false);
					int stockCount = entry[1];
					if (priceRate != 50) {
						// Compares runtime classes to decide whether the row is equipment, whose
						// owned count comes from ownedEquips, or an item.
						if (item.getClass() == new Flags().getClass()) {
							stockCount = GameScene.getItemCount(GameScene.ownedEquips, currentItems, entry[0]);
						} else {
							stockCount = GameScene.getItemCount(GameScene.ownedItems, currentItems, entry[0]);
						}
					}

					SpriteRenderer.queueText((byte) 4,
							"拥有:" + (stockCount < 10 ? "0" : "") + stockCount,
							baseX + 64 + 20, sy + 5 + (26 - fontHeight) / 2, 20, 16765696, 10000);
				}

				int itemTextColor = i == listCursor ? 16777215 : 16765696;
				SpriteRenderer.queueText((byte) 4, item.name, listX + 10, listTop + 5 + (20 - fontHeight) / 2 + 20 * cursorOffset, 20, itemTextColor, 10000);
				SpriteRenderer.queueText((byte) 4, item.price * priceRate / 100 + "", listX + boxWidth - 10 - 20 - 17 + 15, listTop + 5 + (20 - fontHeight) / 2 + 20 * cursorOffset, 24, itemTextColor, 10000);
			}

			drawScrollBar(listX + boxWidth - 10, listTop + 10, boxHeight - 40 - 30 - 20,
					4, totalItems, listOffset, 10000);
		}

		drawRaisedBox(baseX, baseY + SCREEN_HEIGHT - 40, boxWidth, 30, 10000);
		drawScrollingText(totalItems != 0 ? currentItems[((short[]) currentList.elementAt(listCursor))[0]].description : "空", 2, baseX + 4, baseY + SCREEN_HEIGHT - 40 + 2, boxWidth - 8, 26, 16777215, 10000);
	}

	/**
	 * Starts at 1 and opens state 29. The current state becomes previousState, which tells the
	 * quantity keys which trade to perform.
	 */
	public void openQuantityBox(int itemId, int maxCount) {
		quantity = 1;
		this.tradeItem = itemId;
		maxQuantity = maxCount;
		changeState((byte) 29);
	}

	/**
	 * The quantity is shown with at least two digits between arrows, centred near the bottom.
	 */
	public void drawQuantityBox() {
		int width = 80;
		int height = 30;
		int boxX = Screen.cameraX + 64 - width / 2;
		int boxY = Screen.cameraY + 143 - height / 2;
		drawRaisedBox(boxX, boxY, width, height, 10000);
		SpriteRenderer.queueText((byte) 4, "< " + (quantity < 10 ? "0" : "") + quantity + " >", boxX + width / 2, boxY + (height - fontHeight) / 2, 17, 16765696, 10000);
	}

	/**
	 * Spreads start-up work over frames, one step at chosen animTick values, while a progress bar
	 * grows. The steps load the SMS text and target from a text resource split on '|', then the
	 * battle object, then the data tables; at tick 38 come the store, three slot headers, the
	 * purchase flags and the settings they enable. After tick 40 the title state 0 starts, with
	 * music.
	 */
	public void drawBootLoader(Graphics g) {
		switch (animTick) {
		case 3: {
			String[] parts = EventScript.split(SceneScript.readText("/yicha.txt"), "|");
			SmsSender.message = parts[0];
			SmsSender.address = "sms://" + parts[1];
			break;
		}
		case 5:
			battleScreen = new Battle();
			break;
		case 10:
			GameScene.loadItems();
			break;
		case 15:
			GameScene.loadEquips();
			break;
		case 20:
			GameScene.loadSkills();
			break;
		case 25:
			GameScene.loadTasks();
			break;
		case 30:
			GameScene.loadProps();
			break;
		case 35:
			GameScene.loadTaskItems();
			break;
		case 38:
			createStore();
			readSaveSlot(0, true);
			readSaveSlot(1, true);
			readSaveSlot(2, true);
			loadGame();
			applySettings();
			break;
		default:
			break;
		}
		Screen.setCamera(0, 0);
		fillScreen(g, 0);
		SpriteRenderer.queueImageRegion(24, 0, 55, 0, 0, animTick * 128 / 40, 49, 20, (byte) 0, 3);
		if (++animTick > 40) {
			MusicPlayer.play(0, -1);
			changeState((byte) 0);
		}
	}

	/**
	 * animTick picks one of three titles and its image; arrows show when another title exists in
	 * that direction.
	 */
	public void drawMoreGames(Graphics g, int baseX, int baseY) {
		SpriteRenderer.queueBox((byte) 1, Screen.cameraX, Screen.cameraY, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 0, 1);
		SpriteRenderer.queueText((byte) 4, moreGamesTitles[animTick], baseX + 64, baseY, 17, 16777215, 1);
		switch (animTick) {
		case 0:
			SpriteRenderer.queueImage(197, baseX + 64, baseY + 21, 17, (byte) 0, 1);
			break;
		case 1:
			SpriteRenderer.queueImage(198, baseX + 64, baseY + 21, 17, (byte) 0, 1);
			break;
		case 2:
			SpriteRenderer.queueImage(199, baseX + 64, baseY + 21, 17, (byte) 0, 1);
			break;
		default:
			break;
		}

		SpriteRenderer.queueText((byte) 4, "免费下载", baseX + 64, baseY + 21 + 65 + 1, 17, 16777215, 1);
		SpriteRenderer.queueText((byte) 4, "不含通信费", baseX + 64, baseY + 21 + 65 + 1 + 21, 17, 16777215, 1);
		if (animTick != 2) {
			SpriteRenderer.queueText((byte) 4, ">>", baseX + SCREEN_WIDTH - 20, baseY + 80 - 10, 17, 16777215, 1);
		}

		if (animTick != 0) {
			SpriteRenderer.queueText((byte) 4, "<<", baseX + 20, baseY + 80 - 10, 17, 16777215, 1);
		}

		drawPageArrows(baseX, baseY, true, true, 10000);
	}

	/**
	 * Six rows are shown from listOffset. "已购" marks bought one-time events; rows buying events 11
	 * and above show nothing.
	 */
	public void drawMall(int baseX, int baseY) {
		int boxX = baseX;
		int boxY = baseY;
		SpriteRenderer.queueBox((byte) 1, baseX, baseY, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 0, 10000);
		drawRaisedBox(boxX, boxY, SCREEN_WIDTH, 150, 10000);

		for (int row = listOffset; row < Math
				.min(listOffset + 6, mallLabels.length); ++row) {
			int line = row - listOffset;
			if (row == mallCursor) {
				drawCheckBox(boxX + 5, boxY + 5 + 22 * line, 108,
						22, 10000, false);
			}

			SpriteRenderer.queueText((byte) 4, mallLabels[row], boxX + 10,
					boxY + 5 + (22 - fontHeight) / 2 + 22 * line, 20,
					row == mallCursor ? 16777215 : 16765696, 10000);
			if (mallPurchases[row] < 11) {
				SpriteRenderer.queueText((byte) 4, purchaseFlags[mallPurchases[row]] == 0
						? ""
						: "已购", boxX + 70,
						boxY + 5 + (22 - fontHeight) / 2 + 22 * line, 20,
						row == mallCursor ? 16777215 : 16765696, 10000);
			}
		}

		drawScrollBar(boxX + SCREEN_WIDTH - 3 - 10, boxY + 10,
				130, 6, mallLabels.length, listOffset, 10000);
		drawPageArrows(baseX, baseY, true, true, 10000);
	}

	/**
	 * Only events whose flag is still 0 open the paid-feature page. Events whose purchase never
	 * sets a flag (0, 4, 9, 15 and the suits 11 to 14) stay available.
	 */
	public static void buyItem(int event) {
		if (purchaseFlags[event] == 0) {
			pendingEvent = event;
			changeState((byte) 99);
			setCreditText(instance.helpTexts[pendingEvent]);
		}

	}

	/**
	 * Applies the bought feature and returns to the screen that opened the purchase, then adds one
	 * random consumable from the listed ids and saves the flags. Only events 1, 2, 3, 5, 6, 7, 8
	 * and 10 set their flag.
	 */
	public void applyPurchase() {
		switch (pendingEvent) {
		case 0:
			GameScene.addGold(50000);
			changeState((byte) 98);
			break;
		case 1:
			GameScene.goldRate = 2;
			purchaseFlags[pendingEvent] = 1;
			changeState((byte) 98);
			break;
		case 2:
			GameScene.expRate = 2;
			purchaseFlags[pendingEvent] = 1;
			changeState((byte) 98);
			break;
		case 3:
			gameScene.hidden = true;
			purchaseFlags[pendingEvent] = 1;
			changeState((byte) 98);
			showNotice("按0键开启/关闭遇敌", 1);
			break;
		case 4:
			for (int i = 0; i < GameScene.heroes.length; ++i) {
				GameScene.heroes[i]
						.levelUp(GameScene.heroes[i].level + 5);
			}

			showNotice("所有人等级提升5级", 1);
			changeState((byte) 98);
			break;
		case 5:
			purchaseFlags[pendingEvent] = 1;
			Battle.levelCap = 60;
			changeState((byte) 22);
			Battle.setState(12);
			showNotice("所有人等级上限开启", 1);
			break;
		case 6:
			purchaseFlags[pendingEvent] = 1;
			changeState((byte) 7);
			break;
		case 7:
			purchaseFlags[pendingEvent] = 1;
			changeState((byte) 7);
			break;
		case 8:
			purchaseFlags[pendingEvent] = 1;
			changeState((byte) 7);
			break;
		case 9:
			for (int i = 0; i < Battle.partyCount; ++i) {
				Battle.party[i].resetAnim(true);
				Battle.party[i].hp = Battle.party[i]
						.getMaxHp();
				Battle.party[i].mp = Battle.party[i]
						.getMaxMp();
			}

			Battle.noDamage = true;
			changeState((byte) 22);
			break;
		case 10:
			purchaseFlags[pendingEvent] = 1;
			showNotice("随时储存开启", 1);
			changeState((byte) 46);
			break;
		case 11:
			GameScene.addItemCount(GameScene.ownedEquips, GameScene.equips, 3, 1, false);
			GameScene.addItemCount(GameScene.ownedEquips, GameScene.equips, 17, 1, false);
			GameScene.addItemCount(GameScene.ownedEquips, GameScene.equips, 31, 1, false);
			changeState((byte) 98);
			showNotice("购买成功！", 1);
			break;
		case 12:
			GameScene.addItemCount(GameScene.ownedEquips,
					GameScene.equips, 7, 1, false);
			GameScene.addItemCount(GameScene.ownedEquips, GameScene.equips, 21, 1, false);
			GameScene.addItemCount(GameScene.ownedEquips, GameScene.equips, 35, 1, false);
			changeState((byte) 98);
			showNotice("购买成功！", 1);
			break;
		case 13:
			GameScene.addItemCount(GameScene.ownedEquips,
					GameScene.equips, 10, 1, false);
			GameScene.addItemCount(GameScene.ownedEquips, GameScene.equips, 24, 1, false);
			GameScene.addItemCount(GameScene.ownedEquips, GameScene.equips, 38, 1, false);
			changeState((byte) 98);
			showNotice("购买成功！", 1);
			break;
		case 14:
			GameScene.addItemCount(GameScene.ownedEquips,
					GameScene.equips, 13, 1, false);
			GameScene.addItemCount(GameScene.ownedEquips, GameScene.equips, 27, 1, false);
			GameScene.addItemCount(GameScene.ownedEquips, GameScene.equips, 41, 1, false);
			changeState((byte) 98);
			showNotice("购买成功！", 1);
			break;
		case 15:
			GameScene.addGold(50000);
			changeState((byte) 49);
			break;
		default:
			break;
		}

		byte[] bonusItems = new byte[] { 17, 18, 19, 20, 21 };
		GameScene.addItemCount(GameScene.ownedItems, GameScene.items,
				bonusItems[GameScene.randomInt(bonusItems.length - 1)], 1,
				false);
		this.saveGame();
	}

	/**
	 * Returns to the screen that opened the purchase without applying anything. For event 9 the
	 * battle ends with a defeat message; for event 5 the battle resumes at state 12.
	 */
	public void applyFailure() {
		switch (pendingEvent) {
		case 0:
			changeState((byte) 98);
			break;
		case 1:
			changeState((byte) 98);
			break;
		case 2:
			changeState((byte) 98);
			break;
		case 3:
			changeState((byte) 98);
			break;
		case 4:
			changeState((byte) 98);
			break;
		case 5:
			changeState((byte) 22);
			Battle.setState(12);
			break;
		case 6:
			changeState((byte) 7);
			break;
		case 7:
			changeState((byte) 7);
			break;
		case 8:
			changeState((byte) 7);
			break;
		case 9:
			Battle.setState(11);
			Battle.setMessage(new String[] { "战斗失败！" });
			changeState((byte) 22);
			break;
		case 10:
			changeState((byte) 46);
			break;
		case 11:
		case 12:
		case 13:
		case 14:
			changeState((byte) 98);
			break;
		case 15:
			changeState((byte) 49);
			break;
		default:
			break;
		}
	}

	// 设置字幕内容
	public static void setCreditText(String text) {
		// Chops the text into 7-character lines: 30 characters give 7, 7, 7, 7 and 2, and an empty
		// string gives no lines.
		creditPage = 0;
		creditLines = null;
		Vector lines = new Vector();

		while (!text.equals("")) {
			if (text.length() > creditCharsPerLine) {
				lines.addElement(text.substring(0, creditCharsPerLine));
				text = text.substring(creditCharsPerLine);
				continue;
			}
			lines.addElement(text);
			text = "";
		}

		creditLines = new String[lines.size()];
		lines.copyInto(creditLines);
	}

	// 显示字幕及信息
	public void drawCreditsPage(int baseX, int baseY) {
		// Seven lines per page. Once confirmed, animTick counts frames, starting from 0 since
		// changeState reset it on entry: at 5 the SMS send starts, at 6 it waits for
		// SmsSender.idle, and at 50 the result picks applyPurchase or applyFailure.
		drawCornerFrame(baseX, baseY, 0);

		for (int i = 0; i < creditCharsPerLine
				&& i + creditPage * creditCharsPerLine < creditLines.length; ++i) {
			SpriteRenderer.queueText((byte) 4,
					creditLines[i + creditPage * creditCharsPerLine],
					65 + Screen.cameraX, 5 + Screen.cameraY + i * 18, 17, 15790335, 111);
		}

		if (creditPage != 0) {
			SpriteRenderer.queueText((byte) 4, "<<", Screen.cameraX + 64, Screen.cameraY
					+ SCREEN_HEIGHT, 40, 16777215, 111);
		}

		if (creditPage != (creditLines.length - 1) / creditCharsPerLine) {
			SpriteRenderer.queueText((byte) 4, ">>", Screen.cameraX + 64, Screen.cameraY
					+ SCREEN_HEIGHT, 36, 16777215, 111);
		}

		if (creditDone) {
			SpriteRenderer.queueBox((byte) 1, baseX + 64 - 60, baseY + 80 - 10,
					124, 28, true, 20, 0, 1150);
			SpriteRenderer.queueBox((byte) 1, baseX + 64 - 60 + 1,
					baseY + 80 - 10 + 1, 122, 26, true, 20, 7254271,
					1150);
			SpriteRenderer.queueBox((byte) 1, baseX + 64 - 60 + 2,
					baseY + 80 - 10 + 2, 120, 24, true, 20, 0, 1150);
			if (animTick == 5) {
				new SmsSender().startSend(pendingEvent);
				++animTick;
			} else if (animTick == 6) {
				if (SmsSender.idle) {
					++animTick;
				}
			} else {
				++animTick;
			}

			SpriteRenderer.queueText((byte) 4, "请稍候",
					baseX + 64, baseY + 80 - 10 + 2, 17, 16777215, 1200);
			if (animTick >= 50) {
				creditDone = false;
				if (SmsSender.sendOk) {
					this.applyPurchase();
				} else {
					this.applyFailure();
				}
			}
		} else {
			// The left soft-key icon shows only on the last page, where confirm is accepted.
			drawPageArrows(
					baseX,
					baseY,
					creditPage == (creditLines.length - 1) / creditCharsPerLine,
					true, 10000);
		}

	}

	/**
	 * Fires any callback still waiting before storing the new one, so none is dropped.
	 */
	public static void setPendingCallback(EventScript callback, String text) {
		runPendingCallback();
		pendingCallback = callback;
		pendingText = text;
	}

	/**
	 * The callback is cleared after the jump, so a single notice fires it at most once.
	 */
	public static void runPendingCallback() {
		if (pendingCallback == null) {
			return;
		}
		pendingCallback.jumpTo(pendingText);
		pendingCallback = null;
		pendingText = null;
	}
}
