/**
 * Runs a turn-based battle between up to three monsters (side 0) and up to three party members
 * (side 1), keeping almost all of its state in static fields reached through the single instance.
 * updateBattle is called once per frame and drives a state machine. At round start every unit is
 * sorted by speed into turnOrder. Each unit in turn is then checked for defeat, status damage and
 * ability to act, after which the player picks a command through onKey or the computer picks one
 * at random. The chosen action is loaded into the action fields by a begin method and played out
 * by stepAnim, whose helpers each fire on one exact frame, and nextTurn then moves on. setState
 * only records nextState, so a new state takes effect at the start of the next updateBattle call.
 */
public class Battle {

    static final byte ACT_NONE = 0;
    static final byte ACT_ALT = 1;

    // === 战斗选项常量 ===
    protected static final byte CMD_ATTACK = 0;
    protected static final byte CMD_SKILL = 1;
    protected static final byte CMD_ITEM = 2;
    protected static final byte CMD_GUARD = 3;
    protected static final byte CMD_SHOP = 4;
    protected static final byte CMD_RUN = 5;
    /**
     * CMD_CANCEL and the values after it are not reachable from the command strip, because onKey
     * cycles selectedCmd only through 0 to 5 with modulo 6.
     */
    protected static final byte CMD_CANCEL = 6;
    protected static final byte CMD_ESCAPE = 7;
    protected static final byte CMD_CHANT = 8;
    protected static final byte CMD_SHIFT = 9;
    protected static final byte CMD_CHARGE = 10;
    protected static final byte CMD_FORCE = 11;
    protected static final byte CMD_LAST = 12;

    /**
     * Current phase. Besides the PHASE_ constants, literal values are used: 5 skill list, 6 item
     * list, 7 target picking, 8 message box, 9 action animation, 10 victory rewards, 11 defeat
     * message, 12 exit.
     */
    static int state;
    /**
     * Written by setState and copied into state at the top of updateBattle, so a change made
     * during a frame or a key press is only acted on in the next updateBattle call.
     */
    static int nextState;          // 下一个状态
    /**
     * Restarted at 0 by setState and setMessage; counted up by PHASE_STATUS for its 20-tick pause
     * and by drawMessage for the slide-in, where it stops at 30.
     */
    static int stateTicks;           // 状态计时
    static boolean canRun;           // 是否可以逃跑
    static boolean storyBattle;           // 失败时显示失败信息
    /**
     * Rebuilt every round by buildTurnOrder; the second value is a monster index, or 10 plus a
     * party index, so 11 means party[1].
     */
    short[][] turnOrder;           // 行动顺序（速度, 单位索引）
    int turnIndex;           // 当前行动序号
    static int bgType;             // 背景
    /**
     * Only the first monsterCount entries are treated as present; current.side == 0 makes this
     * array the acting unit's own side.
     */
    static Monster[] monsters = new Monster[3];       // 0 号阵营
    static Monster[] party = new Monster[3];      // 1 号阵营（玩家操作）
    static int monsterCount;         // monsters 数量
    static int partyCount;       // party 数量
    static boolean noDamage;           // 不造成伤害
    static boolean scriptActionRunning;       // 脚本行动进行中
    /**
     * Set by the constructor so static entry points such as startScriptAction can reach the action
     * fields of the last Battle created.
     */
    static Battle instance;
    /**
     * Screen position per slot: rows 0-2 form the left column, which setup gives to monsters, and
     * rows 3-5 the right column, which setup gives to the party. resetPos returns a unit to its
     * row, and melee attacks stand 30 px beside the target's row.
     */
    public static final short[][] ATTACK_POS = new short[][]{
            {35, 80}, {15, 105}, {35, 125},
            {80, 80}, {110, 105}, {80, 125}
    };
    public static final short[][] SKILL_POS
            = new short[][]{
            {80, 195},
            {160, 195}
    };
    public static final int TURN_LIMIT = 10;
    /**
     * Set by checkBattleEnd to -1 when the whole party is down, to 1 when every monster is down,
     * and to 0 otherwise.
     */
    static int battleResult;
    static Monster current;            // 当前行动单位
    int currentIndex;         // 当前行动单位在队伍中的索引
    /**
     * While set, updateBattle skips SceneScript.runBattleEvents for that frame.
     */
    static boolean messageShowing;
    /**
     * Added to the y coordinate of most battle drawing; updateShake alternates it between 0 and -2
     * while a shake is active.
     */
    static int shakeOffset;            // 震动偏移
    /**
     * Turned on when a party unit enters PHASE_COMMAND and off by nextTurn; drawPartyBar
     * highlights the member at currentIndex only while it is on.
     */
    boolean selecting;    // 目标选择中，或其他指令选择中
    /**
     * Outline colour for each of the six command icons, indexed by command number in drawPartyBar.
     */
    int[] colors = new int[]{262030, 14984152, 13894403, 16636552, 9168123, 6810233};
    /**
     * Shared by drawLeftCloud and drawRightCloud, which move it in different ways.
     */
    int cloudOffset = 0;// 云层偏移
    byte cloudDir = 1;   // 偏移方向
    /**
     * Each row is passed whole to queueImageFromBytes by drawSparkle; iconMap chooses which row.
     */
    static byte[][] rectTable = new byte[][]{
            {0, 27, 11, 29}, {11, 25, 11, 31}, {22, 21, 11, 35},
            {33, 15, 11, 41}, {44, 6, 10, 50}, {54, 0, 6, 54}};
    /**
     * Indexed by frame modulo its length of 32. Only the six leading entries pick a row, and
     * negative entries make drawSparkle draw nothing, so the image appears on 6 frames of every
     * 32.
     */
    static byte[] iconMap = new byte[]{0, 1, 2, 3, 4, 5, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Highlighted command, always between 0 and 5; it is reset to CMD_ATTACK whenever a party
     * unit's command phase begins.
     */
    int selectedCmd;        // 选中指令
    byte[] scratch;

    /**
     * Only the first five phases have names; the rest of the state machine uses the literal values
     * listed at state.
     */
    public static final int PHASE_ROUND_START = 0;
    public static final int PHASE_NEXT_UNIT = 1;
    public static final int PHASE_STATUS = 2;
    public static final int PHASE_ACT = 3;
    public static final int PHASE_COMMAND = 4;

    /**
     * The fields from actor to actionName describe the single action being animated. Each begin
     * method overwrites them, and stepAnim and its helpers read them frame by frame.
     */
    Monster actor;                       // 动作实施者
    Monster[] targets;                    // 目标列表
    int actionKind;                      // 动作分类
    int itemId;                       // 技能/道具ID
    /**
     * Selects the choreography in stepAnim: 0 melee per target, 1 melee double hit, 2 to 4
     * all-target variants with different timings, 5 guard, 6 flee.
     */
    int animKind;
    /**
     * Formula used by applyDamage: 1 physical, 2 level based with negative values healing, 3
     * fixed, 4 item restore; any other value deals nothing.
     */
    int damageMode;
    int power;                       // 威力百分比
    int bonus;                       // 固定修正
    int effectId;        // 施放特效
    int hitEffectId;
    /**
     * Attack, defense, speed and dodge changes in that order; applyBuffs copies each non-zero
     * value into the target's buff slot with the same index.
     */
    byte[] buffValues = new byte[4];      // 增益参数
    int statusType;                     // 异常种类
    int statusTurns;                 // 持续回合
    /**
     * A quarter of the last damage dealt, using integer division; applyEffect stores it as the
     * per-turn amount when it applies status type 2.
     */
    int damageValue;                     // 伤害值
    int cureMode;                       // 解除效果类型
    int critRate;
    int statusRate;                       // 异常几率
    String actionName;            // 行动名称
    /**
     * Target modes. pickTargets and targetsFor also accept 7 for the whole own side with fallen
     * units included, and 8 for every living unit on both sides.
     */
    public static final byte TARGET_NONE = 0;
    public static final byte TARGET_SELF = 1;
    public static final byte TARGET_ONE_FOE = 2;
    public static final byte TARGET_ALL_FOES = 3;
    public static final byte TARGET_ONE_FRIEND = 4;
    public static final byte TARGET_ALL_FRIENDS = 5;
    public static final byte TARGET_FRIEND_INCL_FALLEN = 6;
    /**
     * Recomputed by stepAnim on every frame from animKind and the target count; the action ends
     * once animStep reaches it.
     */
    static int animFrames;                 // 动画总帧数
    static byte animStep;                   // 动画当前帧

    /**
     * Used only by the per-target melee kinds 0 and 1; nextTarget advances it at the end of each
     * target's block of frames.
     */
    static int targetIndex;                 // 目标列表指针
    /**
     * Values of actionKind; on confirm, target picking uses them to choose which begin method to
     * call.
     */
    public static final byte ATK_NORMAL = 0;
    public static final byte ATK_SKILL = 1;
    public static final byte ATK_ITEM = 2;
    public static final byte ATK_RUN = 3;
    public static final byte ATK_GUARD = 4;
    /**
     * Index into monsters or party, depending on pickMode, of the unit under the target cursor; -1
     * for modes that mark a whole side.
     */
    int pickIndex;              // 选取索引
    int pickMode;             // 选取规则类型
    /**
     * scrollTop and cursor are shared by the skill and item lists and reset when either list
     * opens; the key handlers keep cursor between scrollTop and scrollTop + MAX_VISIBLE - 1.
     */
    int scrollTop;             // 列表首行
    int cursor;               // 列表光标
    public static final int MAX_VISIBLE = 4;
    static String[] messageLines;      // 提示信息
    /**
     * Hard ceiling: checkLevelUp ignores units already at it, while levelCap is the lower,
     * adjustable ceiling at which experience is discarded.
     */
    public static final int MAX_LEVEL = 60;
    public static int levelCap = 30;
    /**
     * Set by setCallback and consumed once by fireCallback when an action animation ends.
     */
    static EventScript callbackOwner;  // 结束回调
    static String callbackName;   // 后续跳转

    /**
     * Adds a monster mid-battle only while fewer than three are present. The new unit is not in
     * the current turnOrder, which is rebuilt only at round start, so it first acts in the next
     * round. hasActed stays set until resetTurnFlags clears it.
     */
    public void addMonster(int id) {
        if (monsterCount >= 3)
            return;

        monsters[monsterCount] = new Monster(id);
        // Placement depends on how many monsters were present before the call: the second goes to
        // slot 0 and the third to slot 1, while a first monster is not placed here.
        switch (monsterCount) {
            case 1:
                monsters[monsterCount].placeAt(0, 0);
                break;
            case 2:
                monsters[monsterCount].placeAt(0, 1);
                break;
        }
        monsters[monsterCount].hasActed = true;
        monsters[monsterCount].resetAnim(true);
        monsterCount++;
    }

    /**
     * Registers this object as the shared instance; the static battle fields stay as they were
     * until setup runs.
     */
    public Battle() {
        instance = this;
    }

    // 初始化战斗
    public void setup(byte[] monsterIds, byte[] partyIds) {
        // Each id array may hold at most three ids, the size of monsters and party. Party ids 0 to
        // 3 reuse the hero objects in GameScene.heroes, so hp, exp and level changes made in
        // battle remain on them. Any other id, including a negative one, builds a fresh Monster.
        // state and nextState both start at PHASE_ROUND_START, so the first updateBattle builds
        // the turn order.
        noDamage = false;
        shakeOffset = 0;
        bgType = Screen.battleBackground;
        scriptActionRunning = false;
        state = PHASE_ROUND_START;
        nextState = PHASE_ROUND_START;
        battleResult = 0;

        // drawPartyBar walks the whole party array and skips only null slots, so clearing every
        // slot keeps a member from an earlier battle from being drawn when the new party is
        // smaller.
        for (int i = 0; i < monsters.length; i++) {
            monsters[i] = null;
        }
        for (int i = 0; i < party.length; i++) {
            party[i] = null;
        }
        monsterCount = monsterIds.length;
        partyCount = partyIds.length;
        for (int i = 0; i < monsterCount; i++) {
            monsters[i] = new Monster(monsterIds[i]);
            monsters[i].resetAnim(true);
        }
        for (int i = 0; i < partyCount; i++) {
            if (partyIds[i] >= 0 && partyIds[i] < 4) {
                party[i] = GameScene.heroes[partyIds[i]];
            } else {
                party[i] = new Monster(partyIds[i]);
            }
            party[i].resetAnim(true);
        }
        // With one or three monsters the first takes the middle slot 1; with two they take the
        // outer slots 0 and 2. The party uses slot 4 as its middle and 3 and 5 as the outer slots
        // in the same way.
        switch (monsterCount) {
            case 1:
                monsters[0].placeAt(0, 1);
                break;
            case 2:
                monsters[0].placeAt(0, 0);
                monsters[1].placeAt(0, 2);
                break;
            case 3:
                monsters[0].placeAt(0, 1);
                monsters[1].placeAt(0, 0);
                monsters[2].placeAt(0, 2);
                break;
        }

        switch (partyCount) {
            case 1:
                party[0].placeAt(1, 4);
                break;
            case 2:
                party[0].placeAt(1, 3);
                party[1].placeAt(1, 5);
                break;
            case 3:
                party[0].placeAt(1, 4);
                party[1].placeAt(1, 3);
                party[2].placeAt(1, 5);
                break;
        }
    }


    // 新建行动顺序，插入排序
    public void buildTurnOrder() {
        // Fills one row per unit with its total speed, truncated to short, and its reference, then
        // insertion-sorts the rows by speed with the fastest first. The comparison is strict, so
        // ties keep fill order and monsters act before party members of equal speed. Example:
        // monster speeds 5 and 9 and one hero at 7 start as [5,0], [9,1], [7,10] and end as [9,1],
        // [7,10], [5,0].
        turnOrder = new short[monsterCount + partyCount][2];
        short[] held = new short[2];
        for (int i = 0; i < monsterCount; i++) {
            turnOrder[i][0] = (short) monsters[i].getTotalSpeed();
            turnOrder[i][1] = (short) i;
        }
        for (int i = 0; i < partyCount; i++) {
            turnOrder[i + monsterCount][0] = (short) party[i].getTotalSpeed();
            turnOrder[i + monsterCount][1] = (short) (10 + i);
        }
        // A row moves only when it is faster than the row before it. The rows to its left shift
        // right one place until a row at least as fast is found, and the held row drops into the
        // gap.
        for (int i = 1; i < turnOrder.length; i++) {
            if (turnOrder[i][0] > turnOrder[i - 1][0]) {
                held[0] = turnOrder[i][0];
                held[1] = turnOrder[i][1];
                int j = i - 1;
                do {
                    turnOrder[j + 1][0] = turnOrder[j][0];
                    turnOrder[j + 1][1] = turnOrder[j][1];
                } while (--j >= 0 && held[0] > turnOrder[j][0]);
                turnOrder[j + 1][0] = held[0];
                turnOrder[j + 1][1] = held[1];
            }
        }
    }

    /**
     * Only schedules the change; stateTicks restarts at 0 at once, which the status pause and the
     * message slide-in rely on.
     */
    public static void setState(int newState) {
        stateTicks = 0;
        nextState = newState;
    }

    // 回合开始时刷新所有单位状态，包括已死者
    public void resetTurnFlags() {
        // Called at each round start right after buildTurnOrder. It restarts turnIndex at the
        // first row. For every unit, including fallen ones, it clears hasActed and guarding and
        // counts each active status and buff duration down by one, stopping at 0. A status applied
        // for 2 turns reads 1 after the next round start and 0 after the one after that.
        turnIndex = 0;
        for (int i = 0; i < monsterCount; i++) {
            monsters[i].hasActed = false;
            monsters[i].guarding = false;
            for (int j = 0; j < monsters[i].effects.length; j++)
                if (monsters[i].effects[j][0] > 0)
                    monsters[i].effects[j][0]--;
            for (int j = 0; j < monsters[i].buffs.length; j++)
                if (monsters[i].buffs[j][0] > 0)
                    monsters[i].buffs[j][0]--;
        }
        for (int i = 0; i < partyCount; i++) {
            party[i].hasActed = false;
            party[i].guarding = false;
            for (int j = 0; j < party[i].effects.length; j++)
                if (party[i].effects[j][0] > 0)
                    party[i].effects[j][0]--;
            for (int j = 0; j < party[i].buffs.length; j++)
                if (party[i].buffs[j][0] > 0)
                    party[i].buffs[j][0]--;
        }
    }

    // 自动行动单位的指令
    public void runEnemyTurn() {
        // Chooses an action for a computer-run unit held in current. A unit that can both attack
        // and use skills and has a skill list uses a random skill on about half its turns and
        // otherwise attacks one random living foe. A unit that cannot attack uses a random skill
        // if it can, and guards when neither is possible. Skill targets come from the skill's
        // targetMode through pickTargets, and no hp or mp cost is deducted on this path.
        if (current.canAttack) {
            if (current.canUseSkills) {
                if (current.skillIds != null && EventScript.randomBetween(0, 100) < 50) {
                    byte picked = current.skillIds[EventScript.randomBetween(0, current.skillIds.length)];
                    beginSkill(current, pickTargets(GameScene.skills[picked].targetMode), picked);
                } else {
                    beginAttack(current, pickTargets(TARGET_ONE_FOE));
                }
            } else {
                beginAttack(current, pickTargets(TARGET_ONE_FOE));
            }
        } else if (current.canUseSkills && current.skillIds != null) {
            byte picked = current.skillIds[EventScript.randomBetween(0, current.skillIds.length)];
            beginSkill(current, pickTargets(GameScene.skills[picked].targetMode), picked);
        } else {
            beginGuard(current);
        }
    }

    // 取得当前打击目标
    public static Monster[] pickTargets(int mode) {
        // Resolves a target mode relative to the side of current, so current must be set first.
        // Modes 2 to 5 use collectTargets, 6 and 7 use selectTargets and 8 gathers living units
        // from both sides; TARGET_NONE and unknown modes return null.
        switch (mode) {
            case TARGET_SELF:
                return new Monster[]{current};    // 仅对自身
            case TARGET_ONE_FOE:
                return collectTargets(true, false);    // 对方随机一人
            case TARGET_ALL_FOES:
                return collectTargets(true, true);    // 对方存活全员
            case TARGET_ONE_FRIEND:
                return collectTargets(false, false);    // 己方随机一人
            case TARGET_ALL_FRIENDS:
                return collectTargets(false, true);    // 己方存活全员
            case TARGET_FRIEND_INCL_FALLEN:
                return selectTargets(false, false);    // 己方倒下一人，否则随机一人
            case 7:
                return selectTargets(false, true);    // 己方全员
            case 8:
                return aliveUnits();       // 两方存活全员
        }
        return null;
    }

    // 随机一名或全部存活目标
    public static Monster[] collectTargets(boolean opposing, boolean includeAll) {
        // opposing selects the side that is not current's, otherwise current's own side; side 0
        // means the monsters array. With includeAll, every unit with hp above 0 is returned in
        // array order, counted first so the array is exactly sized, and the array is empty if none
        // is alive. Otherwise random indices are drawn until one lands on a living unit, so that
        // side needs at least one for the loop to end.
        Monster[] side;
        int sideCount;
        if (opposing) {
            side = current.side == 0 ? party : monsters;
            sideCount = current.side == 0 ? partyCount : monsterCount;
        } else {
            side = current.side == 0 ? monsters : party;
            sideCount = current.side == 0 ? monsterCount : partyCount;
        }
        if (includeAll) {
            int aliveCount = 0;
            for (int i = 0; i < sideCount; i++) {
                if (side[i].hp > 0) {
                    aliveCount++;
                }
            }
            Monster[] result = new Monster[aliveCount];
            int filled = 0;
            for (int i = 0; i < sideCount; i++) {
                if (side[i].hp > 0) {
                    result[filled] = side[i];
                    filled++;
                }
            }
            return result;
        }
        int index;
        do {
            index = EventScript.randomBetween(0, sideCount);
        } while (side[index].hp <= 0);
        return new Monster[]{side[index]};
    }

    // 优先选取倒下的单位，或者全员
    public static Monster[] selectTargets(boolean opposing, boolean includeAll) {
        // Picks the side the same way as collectTargets. includeAll copies the whole side, fallen
        // units included. Otherwise the first unit at or below 0 hp in array order is returned,
        // and only when nobody is down is a random member chosen.
        Monster[] side;
        int sideCount;
        if (opposing) {
            side = current.side == 0 ? party : monsters;
            sideCount = current.side == 0 ? partyCount : monsterCount;
        } else {
            side = current.side == 0 ? monsters : party;
            sideCount = current.side == 0 ? monsterCount : partyCount;
        }
        if (includeAll) {// 或者全员
            Monster[] all = new Monster[sideCount];
            System.arraycopy(side, 0, all, 0, sideCount);
            return all;
        }
        for (int i = 0; i < sideCount; i++) {// 优先选取倒下的单位
            if (side[i].hp <= 0) {
                return new Monster[]{side[i]};
            }
        }
        return new Monster[]{side[EventScript.randomBetween(0, sideCount)]};
    }

    // 生成活着的所有人
    public static Monster[] aliveUnits() {
        // Two passes: the first counts living units on both sides so the array is exactly sized,
        // and the second fills it, monsters first and then party.
        int aliveCount = 0;
        for (int i = 0; i < monsterCount; i++) {
            if (monsters[i].hp > 0) {
                aliveCount++;
            }
        }
        for (int i = 0; i < partyCount; i++) {
            if (party[i].hp > 0) {
                aliveCount++;
            }
        }
        Monster[] result = new Monster[aliveCount];
        int filled = 0;
        for (int i = 0; i < monsterCount; i++) {
            if (monsters[i].hp > 0) {
                result[filled] = monsters[i];
                filled++;
            }
        }
        for (int i = 0; i < partyCount; i++) {
            if (party[i].hp > 0) {
                result[filled] = party[i];
                filled++;
            }
        }
        return result;
    }

    // 检查战斗是否结束
    public void checkBattleEnd() {
        // The party is tested first, so when both sides are wiped out together the result is a
        // defeat, -1.
        battleResult = 0;
        boolean monstersDead = true;
        boolean partyDead = true;
        for (int i = 0; i < monsterCount; i++) {
            if (monsters[i].hp > 0) {
                monstersDead = false;
                break;
            }
        }
        for (int i = 0; i < partyCount; i++) {
            if (party[i].hp > 0) {
                partyDead = false;
                break;
            }
        }
        if (partyDead) {
            battleResult = -1;    // 失败
        } else if (monstersDead) {
            battleResult = 1;    // 胜利
        }
    }

    // 结算经验
    public int calcExp() {
        // Sums every monster's expReward, fallen or not, multiplies by GameScene.expRate and gives
        // the whole product to each living party member instead of splitting it. Rewards 10 and 15
        // at rate 2 give 50 to every survivor, and fallen members get nothing. The returned
        // per-member amount is shown in the victory message.
        int total = 0;
        for (int i = 0; i < monsterCount; i++) {
            total += monsters[i].expReward;
        }
        int exp = total * GameScene.expRate;
        for (int i = 0; i < partyCount; i++) {
            if (party[i].hp > 0) {
                party[i].exp += exp;
            }
        }
        return exp;
    }

    // 结算金钱
    public int calcGold() {
        // Sums goldReward over all monsters, multiplies by goldRate and adds the result once to
        // the shared GameScene.gold; rewards 8 and 12 at rate 1 add 20.
        int total = 0;
        for (int i = 0; i < monsterCount; i++) {
            total += monsters[i].goldReward;
        }
        int gold = total * GameScene.goldRate;
        GameScene.gold += gold;
        return gold;
    }

    /**
     * Advances the battle by one frame, in a fixed order. First scripted battle events run unless
     * a message is showing, then the state scheduled by setState is adopted, then the current
     * state's work is done, and last every unit's updateState runs. Branches that return early
     * skip that unit update for the frame.
     */
    public void updateBattle() {
        if (!messageShowing) {
            SceneScript.runBattleEvents();
        }
        if (state != nextState) {
            state = nextState;
        }
        switch (state) {
            case PHASE_ROUND_START:    // 回合开始：排定行动顺序、刷新状态
                // The order is rebuilt before the counters are reset, so monsters added since the
                // last round and changed speeds are included.
                buildTurnOrder();
                resetTurnFlags();
                setState(PHASE_NEXT_UNIT);
                break;
            case PHASE_NEXT_UNIT:    // 检查行动量
                // A script-started action sets scriptActionRunning; no new unit is chosen while it
                // stays set.
                if (scriptActionRunning) {    // 等待脚本行动结束
                    return;
                }
                // 检查战斗是否结束
                checkBattleEnd();
                switch (battleResult) {
                    case -1:    // 失败
                        // In a storyBattle a defeat shows a message and waits for a key in state
                        // 11; any other defeat calls GameScreen.buyItem(9) directly.
                        if (storyBattle) {
                            setState(11);    // 战损失败
                            setMessage(new String[]{"战斗失败！"});
                            MusicPlayer.play(MusicPlayer.SOUND_BATTLE_LOST, 1);
                        } else {
                            GameScreen.buyItem(9);
                        }
                        return;
                    case 1:        // 胜利
                        // calcExp and calcGold run while the message array is built, so experience
                        // and gold are granted here, before the player has seen the totals.
                        setState(10);    // 经验奖励
                        setMessage(new String[]{
                                "战斗胜利",
                                "经验奖励：" + calcExp(),
                                "金钱奖励：" + calcGold()});
                        MusicPlayer.play(MusicPlayer.SOUND_BATTLE_WON, 1);
                        return;
                    default:
                        // 检查行动量
                        if (turnIndex >= turnOrder.length) {
                            setState(PHASE_ROUND_START);    // 进入下一个回合
                            break;
                        }
                        // References of 10 and above point into party, so 11 means party[1];
                        // smaller ones index monsters.
                        short unitRef = turnOrder[turnIndex][1];    // 行动量指针
                        current = unitRef >= 10 ? party[unitRef - 10] : monsters[unitRef];    // 找到当前行动单位
                        currentIndex = unitRef >= 10 ? unitRef - 10 : unitRef;
                        // 检查是否可行动
                        if (current.hp <= 0) {
                            // Fallen units keep their row in the order and are skipped here
                            // without acting.
                            nextTurn();
                            break;
                        }
                        // If current.poisonDamage is positive after applyEffects, the unit takes
                        // status damage and goes through the 20-tick PHASE_STATUS pause before it
                        // acts.
                        current.applyEffects();
                        if (current.poisonDamage > 0) { // 异常结算
                            setState(PHASE_STATUS);
                            current.takeStatusDamage();
                            break;
                        }
                        setState(PHASE_ACT);
                }
                break;
            case PHASE_STATUS:
                // The pause lasts 20 frames; a unit that the status damage brought to 0 hp then
                // loses its action.
                if (++stateTicks >= 20) {
                    if (current.hp <= 0) {
                        nextTurn();
                        return;
                    }
                    setState(PHASE_ACT);
                }
                break;
            case PHASE_ACT:
                // A unit with canTakeTurn false skips its action, and that ends its turn.
                if (!current.canTakeTurn) {
                    nextTurn();
                    return;
                }
                // 玩家单位进入指令选择
                int unitRef = turnOrder[turnIndex][1];
                // Party units wait for input, with the command strip open, attack preselected and
                // selecting on. Monsters choose at once through runEnemyTurn and go straight to
                // the action animation, state 9.
                if (unitRef >= 10) {
                    setState(PHASE_COMMAND);
                    selecting = true;    // 开启选择
                    selectedCmd = CMD_ATTACK;
                    break;
                }
                runEnemyTurn();
                setState(9);
                break;
            // State 9 plays the loaded action one frame per call; stepAnim calls nextTurn itself
            // when the last frame is reached.
            case 9:
                stepAnim();
                break;
            // Reached from the reward and defeat messages; hands control to GameScreen.changeState
            // with the value 48.
            case 12:
                GameScreen.changeState((byte) 48);
                break;
        }

        // Each present unit advances its own animation every frame, after the phase work.
        for (int i = 0; i < monsterCount; i++) {
            monsters[i].updateState();
        }
        for (int i = 0; i < partyCount; i++) {
            party[i].updateState();
        }
    }

    /**
     * While Screen.shakeTime is positive it counts down by one per call. A negative value shakes
     * without counting down, and 0 leaves shakeOffset as it was.
     */
    public void updateShake() {
        if (Screen.shakeTime == 0) {
            return;
        }
        if (Screen.shakeTime > 0) {
            Screen.shakeTime--;
        }
        // Odd frames move the scene up 2 px and even frames put it back, giving a two-frame
        // jitter.
        shakeOffset = GameMIDlet.frameCount % 2 == 0 ? 0 : -2;
    }

    // 战斗画面
    public void drawBattle() {
        // Queues the field in a fixed order: background at depth 5000, units at 6000, effects and
        // numbers at 6100, particles at 6000 without the shake offset, then the overlay for the
        // current state, and last the party bar at 8000. updateShake and updateParticles run here,
        // so both advance once per drawn frame.
        int screenX = Screen.cameraX;
        int screenY = Screen.cameraY;
        updateShake();
        // 背景图
        drawBackground(screenX, screenY + shakeOffset, 5000);
        for (int i = 0; i < monsterCount; i++) {
            monsters[i].draw(screenX, screenY + shakeOffset, 6000);
        }
        for (int i = 0; i < partyCount; i++) {
            party[i].draw(screenX, screenY + shakeOffset, 6000);
        }
        // 画子弹
        GameScene.drawEffects(screenX, screenY + shakeOffset, 6100);    // 画子弹
        GameScene.drawNumbers(screenX, screenY + shakeOffset, 6100);    // 画数字
        GameScene.updateParticles(false);
        GameScene.drawParticles(screenX, screenY, 6000);
        // 指令选择

        switch (state) {
            case PHASE_COMMAND:
                drawActingHero(screenX, screenY + shakeOffset);
                break;
            case 5:
                drawSkillPanel();
                break;
            case 6:
                drawItemPanel();
                break;
            case 7:
                // The overlay matches pickMode. Single-target modes mark the cursor unit and show
                // its status box. Whole-side modes mark every living unit on that side, mode 7
                // marks fallen party members as well, and mode 8 marks living units on both sides.
                switch (pickMode) {
                    case TARGET_SELF:
                    case TARGET_ONE_FRIEND:
                        drawTargetMarkers(screenX, screenY + shakeOffset, false, false, false);
                        break;
                    case TARGET_ONE_FOE:
                        drawTargetMarkers(screenX, screenY + shakeOffset, true, false, false);
                        break;
                    case TARGET_ALL_FOES:
                        drawTargetMarkers(screenX, screenY + shakeOffset, true, true, false);
                        break;
                    case TARGET_ALL_FRIENDS:
                        drawTargetMarkers(screenX, screenY + shakeOffset, false, true, false);
                        break;
                    case TARGET_FRIEND_INCL_FALLEN:
                        drawTargetMarkers(screenX, screenY + shakeOffset, false, false, true);
                        break;
                    case 7:
                        drawTargetMarkers(screenX, screenY + shakeOffset, false, true, true);
                        break;
                    case 8:
                        drawTargetMarkers(screenX, screenY + shakeOffset, true, true, false);
                        drawTargetMarkers(screenX, screenY + shakeOffset, false, true, false);
                        break;
                }
                break;
            case 8:
                GameScreen.drawMessageBox(screenX, screenY, 8001);
                break;
            case 9:
                // During the action animation the action's name is shown in a box near the top.
                drawNameBox(screenX + 64, screenY + 5, 6000);
                break;
            case 10:    // 绘制奖励信息
                drawMessage(screenX + 64, screenY + 80, 7000);
                break;
            case 11:    // 绘制失败信息
                drawMessage(screenX + 64, screenY + 80, 7000);
                break;
        }
        // The party bar is drawn in every state, 160 px below the camera's y and without shake.
        drawPartyBar(screenX, screenY + 160, 8000);
    }

    /**
     * Centres a 160 by 25 box on x and centres the text vertically inside it using the font
     * height.
     */
    public void drawNameBox(int x, int y, int depth) {
        GameScreen.drawCheckBox(x - 80, y, 160, 25, depth, false);
        SpriteRenderer.queueText((byte) 4, actionName, x, y + (25 - GameScreen.fontHeight) / 2, 17, 16777215, depth);
    }

    /**
     * Queues the flickering cursor image above units of one side. With markAll, every unit is
     * marked, skipping fallen ones unless includeDead is set. Otherwise only side[pickIndex] is
     * marked and its status box is drawn, so pickIndex must be valid for that side. The source x
     * switches between 0 and 9 every three frames through frameCount % 6 / 3.
     */
    public void drawTargetMarkers(
            int fieldX,
            int fieldY, boolean monsterSide, boolean markAll, boolean includeDead) {
        Monster[] side = monsterSide ? monsters : party;
        int sideCount = monsterSide ? monsterCount : partyCount;
        // 标记全部目标
        if (markAll) {
            for (int i = 0; i < sideCount; i++) {
                if (!includeDead && side[i].hp <= 0) {
                    continue;
                }
                SpriteRenderer.queueImageRegion(2, fieldX + side[i].originX - 5,
                        fieldY + side[i].originY - 40,
                        (GameMIDlet.frameCount % 6 / 3 == 0 ? 0 : 1) * 9,
                        0, 9, 18, 36, (byte) 0, side[i].originY + 10001);
            }
            return;
        }
        SpriteRenderer.queueImageRegion(2, fieldX + side[pickIndex].originX - 5,
                fieldY + side[pickIndex].originY - 40,
                (GameMIDlet.frameCount % 6 / 3 == 0 ? 0 : 1) * 9,
                0, 9, 18, 36, (byte) 0, side[pickIndex].originY + 10001);
        // 状态框
        drawStatusBox(fieldX, fieldY, side[pickIndex], 10000);
    }


    /**
     * Marks party[currentIndex] with the same flickering cursor and shows its status box; used in
     * PHASE_COMMAND, when current is a party unit.
     */
    public void drawActingHero(int x, int y) {
        SpriteRenderer.queueImageRegion(2, x + party[currentIndex].originX - 5,
                y + party[currentIndex].originY - 40,
                (GameMIDlet.frameCount % 6 / 3 == 0 ? 0 : 1) * 9,
                0, 9, 18, 36, (byte) 0, party[currentIndex].originY + 10001);
        // 状态框
        drawStatusBox(x, y, party[currentIndex], 10000);
    }

    // 绘制状态
    public void drawStatusBox(int x, int y, Monster mon, int depth) {
        // The hp bar is 40 px at full health and scales by integer division: 30 of 120 hp gives 40
        // * 30 / 120 = 10 px. Icons are shown for the first three buff slots only, placed 25 px
        // apart from x + 64 and skipping inactive slots. A positive value uses the icon column at
        // 0, and zero or negative the column at 23.
        GameScreen.drawCheckBox(x, y, 128, 30, 6000, false);// 边框
        SpriteRenderer.queueText((byte) 4, mon.name, x + 6, y + 2, 20, 16777215, depth);
        SpriteRenderer
                .queueRect((byte) 0, x + 6, y + 25, 40 * mon.hp / mon.getMaxHp(),
                        3, 1, 1, true, 20, 0xFF0000, depth);
        SpriteRenderer.queueRect((byte) 0, x + 6, y + 25, 40,
                2, 1, 1, false, 20, 0x770009, depth);
        int buffX = 64 + x;
        for (int j = 0; j < 3; j++) {    // 绘制增益
            if (mon.buffs[j][0] > 0) {
                SpriteRenderer.queueImageRegion(17, buffX, y + 28, mon.buffs[j][1] > 0 ? 0 : 23,
                        11 * j, 23, 11, 36, (byte) 0, depth);
                buffX += 25;
            }
        }
    }

    /**
     * Draws each present member's compact panel 40 px apart, so members 0, 1 and 2 sit at x + 5, x
     * + 45 and x + 85. The backing images are queued once per present member at the same two
     * positions. The command strip is added only in PHASE_COMMAND.
     */
    public void drawPartyBar(int x, int y, int depth) {
        // 总跨40
        int slotGap = 40;
        for (int i = 0; i < party.length; i++) {
            if (party[i] != null) {
                SpriteRenderer.queueImage(104, x, y - 56 + 20, 20,
                        (byte) 0, depth);
                SpriteRenderer.queueImage(104, x + 64,
                        y - 56 + 20, 20,
                        (byte) 1, depth);
                GameScreen
                        .drawHeroCompact(x + 45 + slotGap * (i - 1), y - 29, depth + 1, party[i],
                                selecting && i == currentIndex, false);
            }
        }

        if (state != PHASE_COMMAND) {
            return;
        }
        // The strip starts at x - 24 with each icon 21 px right of the previous one. Icon j takes
        // source column 15 * j, and its source row is 0 when selected and 15 otherwise.
        int navX = x + 64 - 88;
        int navY = y - 56;
        SpriteRenderer.queueImage(13, navX, navY + 20, 36, (byte) 0, depth);
        for (int j = 0; j < 6; j++) {
            SpriteRenderer.queueImageRegion(0, navX + 28 + 21 * j, navY - 3 + 20,
                    j * 15, j == selectedCmd ? 0 : 15, 15, 15, 36, (byte) 0, depth);
            // Attack, skill and run get the disabled overlay when current cannot use them, while
            // the other commands always look enabled; onKey makes the same checks before acting.
            boolean disabled = false;
            switch (j) {
                case CMD_ATTACK:
                    disabled = !current.canAttack;
                    break;
                case CMD_SKILL:
                    disabled = !current.canUseSkills;
                    break;
                case CMD_RUN:
                    disabled = !canRun;
                    break;
            }
            if (disabled) {
                SpriteRenderer.queueImage(192, navX + 28 + 21 * j, navY - 3 + 20, 36,
                        (byte) 0, depth);
            }
            if (j == selectedCmd) {    // 选中描边
                SpriteRenderer.queueRect((byte) 0, navX + 26 + 21 * j, navY - 2 + 20, 18,
                        18, 2, 2, false, 36, colors[j], depth);
            }
        }
    }

    /**
     * Cycles through three 11 px wide frames of image 10 as animFrame counts up; animFrame 4 uses
     * source x 11.
     */
    public static void drawFlicker(int x, int y, int depth, int animFrame) {
        SpriteRenderer.queueImageRegion(10, x, y, 11 * (animFrame % 3), 0, 11, 16,
                36, (byte) 0, depth);
    }

    // 横向滚动的云层背景
    public void drawLeftCloud(int x, int y, int depth) {
        // Moves 1 px left per call and jumps back to 0 once it passes -240; two copies 128 px
        // apart are queued.
        cloudOffset--;
        if (cloudOffset < -240)
            cloudOffset = 0;
        SpriteRenderer.queueImage(9, x + cloudOffset, y, 20, (byte) 0, depth);
        SpriteRenderer.queueImage(9, x + 128 + cloudOffset, y, 20, (byte) 0, depth);
    }

    // 来回摆动的云层
    public void drawRightCloud(int x, int y, int depth) {
        // Swings the offset back and forth: it climbs by 1 until it passes 10, then falls until it
        // reaches 0, so it stays between 0 and 11.
        cloudOffset += cloudDir;
        if (cloudOffset <= 0)
            cloudDir = 1;
        if (cloudOffset > 10)
            cloudDir = -1;
        SpriteRenderer.queueImage(12, x + cloudOffset, y, 20, (byte) 0, depth);
    }

    /**
     * frame is wrapped by the map's length; only frames whose map entry is 0 or more draw, using
     * that rectTable row as the image region.
     */
    public static void drawSparkle(int fieldX, int fieldY, int frame, int depth) {
        // 根据数值绘制图标
        byte rectIndex = iconMap[frame % iconMap.length];
        if (rectIndex < 0) {
            return;
        }
        SpriteRenderer.queueImageFromBytes(11, fieldX, fieldY,
                rectTable[rectIndex], 36, (byte) 0, depth);

    }

    /**
     * bgType is copied from Screen.battleBackground in setup; values 0 to 4 each select one full
     * image, and any other value draws no background.
     */
    public void drawBackground(int fieldX, int fieldY, int depth) {
        switch (bgType) {
            case 0:
                SpriteRenderer.queueImage(4, fieldX, fieldY, 20, (byte) 0, depth);
                break;
            case 1:
                SpriteRenderer.queueImage(5, fieldX, fieldY, 20, (byte) 0, depth);
                break;
            case 2:
                SpriteRenderer.queueImage(6, fieldX, fieldY, 20, (byte) 0, depth);
                break;
            case 3:
                SpriteRenderer.queueImage(7, fieldX, fieldY, 20, (byte) 0, depth);
                break;
            case 4:
                SpriteRenderer.queueImage(3, fieldX, fieldY, 20, (byte) 0, depth);
                break;
        }
    }

    // 指令按键
    public void onKey(int keycode) {
        // Routes one key press according to state. Confirm is -5, -6 or 53 (the 5 key), and back
        // is -7. In lists -1 or 50 moves up and -2 or 56 moves down, and in the command strip -4
        // or 54 and -3 or 52 step forward and back. Presses in states without a case, such as 9
        // during an animation, are ignored.
        switch (state) {
            case PHASE_COMMAND:
                switch (keycode) {
                    case -6:
                    case -5:
                    case 53:
                        // Attack goes straight to target picking with TARGET_ONE_FOE. Skill and
                        // item open their lists with position and text scroll reset. Guard and run
                        // load their action and start the animation at once. The shop opens
                        // without leaving PHASE_COMMAND.
                        switch (selectedCmd) {
                            case CMD_ATTACK:
                                if (current.canAttack) {
                                    actionKind = ATK_NORMAL;
                                    startCommand(2);
                                } else {
                                    GameScreen.showNotice("无法攻击", 1);
                                }
                                break;
                            case CMD_SKILL:
                                if (current.canUseSkills) {
                                    actionKind = ATK_SKILL;
                                    scrollTop = 0;
                                    cursor = 0;
                                    GameScreen.textOffset = 0;
                                    setState(5);
                                } else {
                                    GameScreen.showNotice("无法使用技能", 1);
                                }
                                break;
                            case CMD_ITEM:
                                actionKind = ATK_ITEM;
                                scrollTop = 0;
                                cursor = 0;
                                GameScreen.textOffset = 0;
                                setState(6);
                                break;
                            case CMD_GUARD:
                                beginGuard(current);
                                setState(9);    // 开始动画
                                break;
                            case CMD_SHOP:
                                GameScreen.instance.openBattleShop(new short[]{8, 9, 10, 11, 12, 13, 14, 15, 22});
                                break;
                            case CMD_RUN:
                                if (canRun) {    // 逃跑
                                    beginRun(current);
                                    setState(9);    // 开始动画
                                } else {
                                    GameScreen.showNotice("不可逃跑", 1);
                                }
                                break;
                        }
                        break;
                    case -4:
                    case 54:
                        // Both directions wrap over the six commands; adding 6 before subtracting
                        // keeps the backward step non-negative, so 0 wraps to 5.
                        selectedCmd = (selectedCmd + 1) % 6;
                        break;
                    case -3:
                    case 52:
                        selectedCmd = (selectedCmd + 6 - 1) % 6;
                        break;
                }
                break;
            case 5:    // 技能选择状态
                switch (keycode) {
                    case -6:
                    case -5:
                    case 53: {
                        // With no skill list, confirm does nothing.
                        if (current.skillIds == null) {
                            break;
                        }
                        HeroStats skill = GameScene.skills[current.skillIds[cursor]];
                        // The hp cost must leave the user alive, so with 20 hp a 20 hp skill is
                        // refused, while mp may be spent down to exactly 0. Costs are only checked
                        // here and are taken when the target is confirmed in state 7.
                        if (current.hp <= skill.hpCost) {
                            GameScreen.showNotice("生命值过低", 1);
                        } else if (current.mp < skill.mpCost) {
                            GameScreen.showNotice("法力不足", 1);// 消耗法力
                        } else {
                            startCommand(skill.targetMode);
                        }
                        break;
                    }
                    case -2:
                    case 56:
                        if (current.skillIds != null) {
                            // Moving past the last visible row scrolls by one: with four rows
                            // visible and scrollTop 0, moving the cursor to 4 sets scrollTop to 1.
                            if (cursor < current.skillIds.length - 1) {
                                cursor++;
                                if (cursor >= scrollTop + MAX_VISIBLE) {
                                    scrollTop++;
                                }
                            }
                            GameScreen.textOffset = 0;
                        }
                        break;
                    case -1:
                    case 50:
                        if (current.skillIds != null) {
                            if (cursor > 0) {
                                cursor--;
                                if (cursor < scrollTop) {
                                    scrollTop--;
                                }
                            }
                            GameScreen.textOffset = 0;
                        }
                        break;
                    // Back returns to the command strip; cursor stays as it is until the next list
                    // opens.
                    case -7:
                        setState(PHASE_COMMAND);
                        scrollTop = 0;
                        break;
                }
                break;
            case 6:    // 道具选择状态
                switch (keycode) {
                    case -2:
                    case 56:
                        if (cursor < GameScene.ownedItems.size() - 1) {
                            cursor++;
                            if (cursor >= scrollTop + MAX_VISIBLE) {
                                scrollTop++;
                            }
                        }
                        GameScreen.textOffset = 0;
                        break;
                    case -1:
                    case 50:
                        if (cursor > 0) {// 向上滚动
                            cursor--;
                            if (cursor < scrollTop) {
                                scrollTop--;
                            }
                        }
                        GameScreen.textOffset = 0;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // An empty inventory makes confirm do nothing; items whose targetMode is
                        // TARGET_NONE appear red in the list and are refused here.
                        if (GameScene.ownedItems.size() > 0) {
                            short[] entry = (short[]) GameScene.ownedItems.elementAt(cursor);
                            if (GameScene.items[entry[0]].targetMode == TARGET_NONE) {
                                GameScreen.showNotice("无法使用", 1);
                            } else {
                                startCommand(GameScene.items[entry[0]].targetMode);
                            }
                        }
                        break;
                    case -7:
                        // 4 is PHASE_COMMAND.
                        setState(4);
                        scrollTop = 0;
                        break;
                }
                break;
            case 7:    // 手动选择目标
                switch (keycode) {
                    case -2:
                    case 56:
                        // Moves the cursor to the next or previous selectable unit under
                        // pickMode's rules; modes that mark a whole side leave it unchanged.
                        pickIndex = nextIndex(pickIndex);
                        break;
                    case -1:
                    case 50:
                        pickIndex = prevIndex(pickIndex);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // 行动实施
                        switch (actionKind) {
                            // A normal attack always targets monsters[pickIndex], because attack
                            // starts picking with TARGET_ONE_FOE.
                            case ATK_NORMAL:
                                beginAttack(current, new Monster[]{monsters[pickIndex]});
                                break;
                            case ATK_SKILL:    // 消耗生命与法力
                                // The skill at cursor is loaded first, and its hp and mp costs are
                                // then subtracted right away, before the animation plays.
                                beginSkill(current,
                                        targetsFor(pickMode), current.skillIds[cursor]);
                                current.hp -= GameScene.skills[current.skillIds[cursor]].hpCost;
                                current.mp -= GameScene.skills[current.skillIds[cursor]].mpCost;
                                break;
                            case ATK_ITEM: {
                                // The item id is stored in itemId and its effect is later read
                                // from GameScene.items, so removing one from the owned list here
                                // does not affect the action. Only items whose reusable field is 0
                                // are used up.
                                short itemId = ((short[]) GameScene.ownedItems.elementAt(cursor))[0];
                                beginItem(current, targetsFor(pickMode), itemId);
                                if (GameScene.items[itemId].reusable == 0) {
                                    GameScene.consumeItem(GameScene.ownedItems, itemId, 1);
                                }
                                break;
                            }
                        }
                        setState(9);    // 切换至动画状态
                        break;
                    case -7:
                        // Returns to the state that opened target picking, whether the command
                        // strip, the skill list or the item list, as recorded by startCommand.
                        setState(savedState);    // 返回
                        break;
                }
                break;
            case 8:
                // Any key in state 8 sets GameScreen.advanceRequested.
                GameScreen.advanceRequested = true;    // 操作确认
                break;
            case 10:    // 经验奖励
                // Keys are ignored until the reward box has finished sliding in, which takes three
                // drawMessage calls.
                if (stateTicks < 3) {
                    break;
                }
                // Each press shows at most one level-up or cap notice. Once checkLevelUp has
                // nothing left, GameScreen.buyItem(5) is called if levelCap is below MAX_LEVEL and
                // some member has reached it; otherwise the battle exits through state 12.
                if (!checkLevelUp()) {
                    boolean atLevelCap = false;
                    if (levelCap < MAX_LEVEL) {
                        for (int i = 0; i < partyCount; i++) {
                            if (party[i].level >= levelCap) {
                                atLevelCap = true;
                            }
                        }
                    }
                    if (atLevelCap) {
                        GameScreen.buyItem(5);
                    } else {
                        setState(12);    // 进入奖惩结束流程
                    }
                }
                break;
            case 11:    // 失败信息
                setState(12);    // 进入奖惩结束流程
                break;
        }
    }

    // 根据索引取得标记目标
    public Monster[] targetsFor(int targetType) {
        // Turns the cursor choice from state 7 into a target array. Single-target modes take
        // pickIndex from party for the self and friend modes, or from monsters for one foe.
        // Whole-side modes and 8 are resolved by pickTargets relative to current. TARGET_NONE and
        // unknown modes give null.
        switch (targetType) {
            case TARGET_SELF:
            case TARGET_ONE_FRIEND:
            case TARGET_FRIEND_INCL_FALLEN:
                return new Monster[]{party[pickIndex]};
            case TARGET_ONE_FOE:
                return new Monster[]{monsters[pickIndex]};
            case TARGET_ALL_FOES:
            case TARGET_ALL_FRIENDS:
            case 7:
            case 8:
                return pickTargets(targetType);
        }
        return null;
    }

    public void onTick(int keycode) {

    }

    // 脚本触发的技能行动
    public static void startScriptAction(int side, int index, int skillId) {
        // Makes a unit use a skill outside the normal order: side 0 selects from monsters, any
        // other value from party, and current is replaced by that unit. Targets come from
        // pickTargets relative to it, and the animation starts on the next frame. While
        // scriptActionRunning is set, PHASE_NEXT_UNIT chooses no new unit. When the animation
        // ends, stepAnim calls nextTurn as for any action, so turnIndex still advances.
        scriptActionRunning = true;
        current = side == 0 ? monsters[index] : party[index];
        instance.beginSkill(current, pickTargets(GameScene.skills[skillId].targetMode), skillId);
        setState(9);    // 开始动画
        instance.selectedCmd = CMD_ATTACK;
    }


    /**
     * Loads a plain attack: physical mode 1 at power 100 with no bonus, no buffs, cure or cast
     * effects, and the actor's own crit rate. Equipment in slot 0 attaches its status type and
     * rate. animKind comes from the actor, so an attack can use any stepAnim choreography.
     */
    public void beginAttack(Monster actor, Monster[] targets) {
        actionKind = ATK_NORMAL;
        this.actor = actor;
        this.targets = targets;
        animKind = actor.attackAnim;
        damageMode = 1;
        power = 100;
        bonus = 0;
        effectId = 0;
        hitEffectId = 0;
        for (int i = 0; i < buffValues.length; i++)
            buffValues[i] = 0;
        statusType = 0;        // 无追加异常
        statusTurns = 0;
        if (actor.equipSlots[0] != -1) {    // 获取装备附加异常
            statusType = GameScene.equips[actor.equipSlots[0]].statusType;
            statusRate = GameScene.equips[actor.equipSlots[0]].statusRate;
            if (statusType != 0) {
                // Equipment statuses always last two turns.
                statusTurns = 2;
            }
        }
        cureMode = 0;
        critRate = actor.crit;
        targetIndex = 0;
        animStep = 0;
        actionName = "攻击";
    }


    /**
     * Copies every action field from GameScene.skills[itemId]. The crit rate is the actor's plus
     * the skill's bonus, capped at 100, so 30 + 80 becomes 100. statusTurns serves both as the
     * status duration and as the buff duration in applyBuffs.
     */
    public void beginSkill(Monster actor, Monster[] targets, int itemId) {
        actionKind = ATK_SKILL;
        this.actor = actor;
        this.targets = targets;
        this.itemId = itemId;
        animKind = GameScene.skills[itemId].animKind;
        damageMode = GameScene.skills[itemId].damageMode;
        power = GameScene.skills[itemId].power;
        bonus = GameScene.skills[itemId].bonus;
        effectId = GameScene.skills[itemId].effectId;
        hitEffectId = GameScene.skills[itemId].hitEffectId;
        buffValues[0] = (byte) GameScene.skills[itemId].attackBuff;
        buffValues[1] = (byte) GameScene.skills[itemId].defenseBuff;
        buffValues[2] = (byte) GameScene.skills[itemId].speedBuff;
        buffValues[3] = (byte) GameScene.skills[itemId].dodgeBuff;
        statusType = GameScene.skills[itemId].statusType;
        statusRate = GameScene.skills[itemId].statusRate;
        statusTurns = GameScene.skills[itemId].statusTurns;
        cureMode = GameScene.skills[itemId].cureMode;
        critRate = actor.crit + GameScene.skills[itemId].critBonus;
        critRate = Math.min(100, critRate);
        targetIndex = 0;
        animStep = 0;
        actionName = GameScene.skills[itemId].title;
    }


    /**
     * Loads an item as an all-targets-at-once animation, kind 2, with restore mode 4, so
     * applyDamage reads the item's hp and mp gains. Status and buffs are cleared and the cure mode
     * comes from the item. power, bonus and critRate keep the previous action's values, which mode
     * 4 does not read.
     */
    public void beginItem(
            Monster actor, Monster[] targets, int itemId) {
        actionKind = ATK_ITEM;
        this.actor = actor;
        this.targets = targets;
        this.itemId = itemId;        // 道具ID
        animKind = 2;
        damageMode = 4;
        effectId = 0;
        hitEffectId = 0;
        for (int i = 0; i < buffValues.length; i++)
            buffValues[i] = 0;
        statusType = 0;
        statusTurns = 0;
        cureMode = GameScene.items[itemId].cureMode;
        targetIndex = 0;
        animStep = 0;
        actionName = GameScene.items[itemId].name;
    }


    /**
     * Only the actor, the flee choreography (kind 6) and the name are set; targets keeps its
     * previous value, and kind 6 does not read it.
     */
    public void beginRun(Monster actor) {
        actionKind = ATK_RUN;
        this.actor = actor;
        animKind = 6;
        effectId = 0;
        hitEffectId = 0;
        targetIndex = 0;
        animStep = 0;
        actionName = "逃跑";
    }


    /**
     * Only the actor, the guard choreography (kind 5) and the name are set; the guard flag itself
     * is raised during the animation by startGuard.
     */
    public void beginGuard(Monster actor) {
        actionKind = ATK_GUARD;
        this.actor = actor;
        animKind = 5;
        effectId = 0;
        hitEffectId = 0;
        targetIndex = 0;
        animStep = 0;
        actionName = "防御";
    }

    // 到达指定帧时跳到另一帧
    public void replaceAnim(int fromStep, int toStep) {
        // Jumps the frame counter only when it is exactly at fromStep. Checks made later in the
        // same stepAnim call already see toStep, and the increment at the end lands one past it.
        if (animStep == fromStep) {
            animStep = (byte) toStep;
        }
    }

    // 切换到下一个目标
    public void nextTarget(int step) {
        // Advances only on the exact frame that closes the current target's block and never past
        // the last target, so the last block runs on to animFrames.
        if (animStep == step && targetIndex < targets.length - 1) {
            targetIndex++;
        }
    }

    public void stepAnim() {
        // Called once per frame in state 9. Each helper acts only when animStep equals its frame
        // number, so one call fires just the events scheduled for that frame, in the order
        // written. animFrames is then set for the kind, and the counter is advanced.
        switch (animKind) {
            case 0: {    // 近身攻击：移动到目标前、攻击、回归原位，逐个目标进行
                // Each target gets a 20-frame block from base = targetIndex * 20. At base+1 the
                // actor moves 30 px beside the target's slot, right of slots 0-2 and left of 3-5.
                // At base+2 the cast effect starts or the block skips ahead, base+10 plays the
                // attack motion, base+13 shows the hit and deals damage, and base+19 applies the
                // status and returns the actor. Two targets last 40 frames.
                int step = 20;
                int base = targetIndex * step;
                setPos(base + 1, actor, ATTACK_POS[targets[targetIndex].slot][0] + (targets[targetIndex].slot < 3 ? 30 : -30),
                        ATTACK_POS[targets[targetIndex].slot][1]);
                if (effectId != 0) {
                    queueEffect(base + 2, actor.originX, actor.originY,
                            effectId, current.facingLeft ? 1 : 0);
                } else {
                    // Without a cast effect, frames 3 to 8 of the block are skipped; after this
                    // call's increment the counter reads base+9.
                    replaceAnim(base + 2, base + 8);
                }
                applyMotion(base + 10, actor, (byte) 3);
                // 攻击特效
                if (hitEffectId != 0) {
                    queueEffect(base + 13, targets[targetIndex].originX,
                            targets[targetIndex].originY, hitEffectId,
                            targets[targetIndex].facingLeft ? 0 : 1);
                }
                applyDamage(base + 13, actor, targets[targetIndex]);
                applyEffect(base + 19, targets[targetIndex]);
                resetPos(base + 19, actor);
                nextTarget(base + step);
                animFrames = targets.length * step;
                break;
            }
            case 1: {    // 近身连击：移动到目标前、攻击两次、回归原位
                // Blocks of 22 frames: the hit effect at base+11, damage twice at base+12 and
                // base+14, status at base+20 and the return at base+21.
                int step = 22;
                int base = targetIndex * step;
                setPos(base + 1, actor, ATTACK_POS[targets[targetIndex].slot][0] + (targets[targetIndex].slot < 3 ? 30 : -30),
                        ATTACK_POS[targets[targetIndex].slot][1]);
                if (effectId != 0) {
                    queueEffect(base + 2, actor.originX, actor.originY, effectId, current.facingLeft ? 1 : 0);
                } else {
                    replaceAnim(base + 2, base + 8);
                }
                applyMotion(base + 9, actor, (byte) 3);    // 攻击动画
                if (hitEffectId != 0) {        // 攻击特效
                    queueEffect(base + 11, targets[targetIndex].originX, targets[targetIndex].originY, hitEffectId, targets[targetIndex].facingLeft ? 0 : 1);
                }
                applyDamage(base + 12, actor, targets[targetIndex]);
                applyDamage(base + 14, actor, targets[targetIndex]);
                applyEffect(base + 20, targets[targetIndex]);
                resetPos(base + 21, actor);
                nextTarget(base + step);
                animFrames = targets.length * step;
                break;
            }
            // All targets act in the same frames. At frame 1 the cast effect starts, or the
            // counter jumps to 7 and the motion fires in that same call. Hit effects follow at 10,
            // cure then damage at 13, and buffs then status at 19, over 20 frames in total.
            case 2:    // 对全部目标同时生效
                if (effectId != 0) {
                    queueEffect(1, actor.originX, actor.originY, effectId, current.facingLeft ? 1 : 0);
                } else {
                    replaceAnim(1, 7);
                }
                applyMotion(7, actor, (byte) 9);
                for (int i = 0; i < targets.length; i++) {
                    if (hitEffectId != 0) {
                        queueEffect(10, targets[i].originX,
                                targets[i].originY, hitEffectId,
                                targets[i].facingLeft ? 0 : 1);
                    }
                    // Cure runs before damage in the same frame, and buffs and status skip any
                    // target left at 0 hp.
                    applyCure(13, targets[i]);
                    applyDamage(13, actor, targets[i]);
                    applyBuffs(19, targets[i]);
                    applyEffect(19, targets[i]);
                }
                animFrames = 20;
                break;
            // Like kind 2 without hit effects: cure and damage at 11, buffs and status at 17, 20
            // frames.
            case 3:
                if (effectId != 0) {
                    queueEffect(1, actor.originX, actor.originY, effectId, current.facingLeft ? 1 : 0);
                } else {
                    replaceAnim(1, 7);
                }
                applyMotion(7, actor, (byte) 9);
                for (int i = 0; i < targets.length; i++) {
                    applyCure(11, targets[i]);
                    applyDamage(11, actor, targets[i]);
                    applyBuffs(17, targets[i]);
                    applyEffect(17, targets[i]);
                }
                animFrames = 20;
                break;
            // Longer variant: when hitEffectId is set, a particle burst starts at frame 7 aimed by
            // current's facing. Cure and damage follow at 17 and buffs and status at 23, over 30
            // frames.
            case 4:
                if (effectId != 0) {
                    queueEffect(1, actor.originX, actor.originY, effectId, current.facingLeft ? 1 : 0);
                } else {
                    replaceAnim(1, 7);
                }

                applyMotion(7, actor, (byte) 9);
                if (hitEffectId != 0 && animStep == 7) {
                    GameScene.initParticles(0, current.facingLeft ? 10 : -10,
                            20, 40, 15);
                }
                for (int i = 0; i < targets.length; i++) {
                    applyCure(17, targets[i]);
                    applyDamage(17, actor, targets[i]);
                    applyBuffs(23, targets[i]);
                    applyEffect(23, targets[i]);
                }
                animFrames = 30;
                break;
            // The guarding flag is raised at frame 1 and cleared by resetTurnFlags at the next
            // round start.
            case 5:    // 防御
                startGuard(1);
                animFrames = 12;
                break;
            // The actor switches to animation state 8 at frame 1 and the action lasts 20 frames,
            // after which the battle continues with the next unit.
            case 6:    // 逃跑
                startFlee(1, actor);
                animFrames = 20;
                break;
        }
        // On the last frame the counters reset, the turn passes on through nextTurn, and any
        // script callback fires once.
        if (++animStep >= animFrames) {    // 动画结束，进入下一单位行动
            animFrames = 0;
            animStep = 0;
            nextTurn();
            fireCallback();
        }
    }


    void applyMotion(int step, Monster actor, byte anim) {
        if (animStep == step) {
            actor.setState(anim);
        }
    }


    void setPos(int step, Monster actor, int x, int y) {
        if (animStep == step) {
            actor.originX = x;
            actor.originY = y;
        }
    }


    /**
     * Returns the actor to its slot's ATTACK_POS position and to idle state 0.
     */
    void resetPos(int step, Monster actor) {
        if (animStep == step) {
            actor.originX = ATTACK_POS[actor.slot][0];
            actor.originY = ATTACK_POS[actor.slot][1];
            actor.setState((byte) 0);
        }
    }


    void startFlee(int step, Monster actor) {
        if (animStep == step) {
            actor.setState((byte) 8);
        }
    }

    // 单位发出防御特效
    void startGuard(int step) {
        if (animStep == step) {
            actor.guarding = true;
            GameScene.addEffect(actor.originX, actor.originY,
                    26, 0);
        }
    }


    /**
     * Acts only on its frame, so a double hit calls it at two different frames. In every damaging
     * mode, noDamage zeroes the amount only when the actor is on side 0.
     */
    void applyDamage(
            int step, Monster actor, Monster target) {
        if (animStep == step) {
            switch (damageMode) {
                case 1:    // 物理攻击
                    // Strength is scaled by the power percent, defense is subtracted and bonus
                    // added, then a 90 to 110 percent roll is applied, never below 1. Strength 50,
                    // power 100 and defense 20 give 30, and rolls of 90 and 110 give 27 and 33. A
                    // negative base such as -5 still deals 1, though noDamage can still make it 0.
                    int damage = Math.max(1, (actor.getTotalStrength()
                            * power / 100 - target.getTotalDefense() + bonus)
                            * EventScript.randomBetween(90, 110) / 100);
                    // 不造成伤害模式
                    if (actor.side == 0 && noDamage) {
                        damage = 0;
                    }
                    // A crit happens when a 0 to 100 roll is below critRate; only this mode passes
                    // the trailing flags as true.
                    target.takeDamage(damage, EventScript.randomBetween(0, 100) < critRate, true, true);
                    // The quarter is kept for a type 2 status applied later in the same action; 30
                    // damage stores 7.
                    damageValue = damage / 4;
                    break;
                case 2:    // 按等级计算，负值为恢复
                    // Power times the actor's level plus bonus. A negative result heals, so power
                    // -5 at level 10 restores 50 hp. A positive one adds half the actor's
                    // strength: power 2, level 10 and strength 50 give 20 + 25 = 45.
                    damage = power * actor.level + bonus;
                    if (damage < 0) {
                        target.restore(-damage, 0, 0, 0, false);
                    } else {
                        damage += actor.getTotalStrength() / 2;
                        // 不造成伤害模式
                        if (actor.side == 0 && noDamage) {
                            damage = 0;
                        }
                        target.takeDamage(damage, false, false, false);
                    }
                    damageValue = damage / 4;
                    break;

                // Deals exactly bonus, ignoring both sides' stats.
                case 3:    // 固定伤害
                    damage = bonus;
                    // 不造成伤害模式
                    if (actor.side == 0 && noDamage) {
                        damage = 0;
                    }
                    target.takeDamage(damage, false, false, false);
                    damageValue = damage / 4;
                    break;
                // Restores flat and percentage hp and mp from the item record; damageValue is left
                // unchanged.
                case 4:    // 道具
                    target.restore(GameScene.items[itemId].hpGain,
                            GameScene.items[itemId].hpPercent,
                            GameScene.items[itemId].mpGain,
                            GameScene.items[itemId].mpPercent,
                            false);
                    break;

            }
        }
    }

    // 附加异常
    void applyEffect(int step, Monster target) {
        // Fallen targets and status types 0 and 8 are skipped. A 0 to 100 roll at or above
        // statusRate misses, so rate 30 succeeds only on rolls below 30, and a target that resists
        // the type also avoids it; both show effect 31 above the target. Type 1 knocks the target
        // out at once, with state 2 and 0 hp. Other types write statusTurns into effects[type -
        // 2], and type 2 also stores damageValue there.
        if (animStep == step) {
            if (target.hp <= 0) { return; }// 死了
            switch (statusType) {
                case 0:
                    break;
                case 8:
                    break;
                default:
                    // 如果落空了
                    if (EventScript.randomBetween(0, 100) >= statusRate) {
                        GameScene.addEffect(target.originX, target.originY - 40,
                                31, 0);
                        break;
                    }
                    if (target.resistsStatus(statusType)) {
                        GameScene.addEffect(target.originX, target.originY - 40,
                                31, 0);
                        break;
                    }
                    GameScene.addEffect(target.originX, target.originY,
                            22, 0);
                    if (statusType == 1) {
                        target.setState((byte) 2);
                        target.hp = 0;
                    } else {
                        target.effects[statusType - 2][0] = (short) statusTurns;
                        if (statusType - 2 == 0) {
                            target.effects[statusType - 2][1] = (short) damageValue;
                        }
                    }
                    break;
            }
        }
    }

    void applyCure(int step, Monster target) {
        if (animStep == step) {
            switch (cureMode) {
                case 0:    // 无
                    break;
                case 1:    // 复活
                    // Only targets in state 2, the state set by a type 1 status, come back, with 1
                    // hp.
                    if (target.state == 2) {
                        target.setState((byte) 0);
                        target.hp = 1;
                    }
                    break;
                case 8:    // 清除所有异常
                    // Clears every status duration but removes only negative buffs; positive buffs
                    // remain.
                    for (int i = 0; i < target.effects.length; i++) {
                        target.effects[i][0] = 0;
                    }
                    for (int i = 0; i < target.buffs.length; i++) {
                        if (target.buffs[i][0] > 0 && target.buffs[i][1] < 0) {
                            target.buffs[i][0] = 0;
                            target.buffs[i][1] = 0;
                        }
                    }
                    break;
                // Any other cureMode clears the single status at index cureMode - 2, the slot
                // applyEffect uses for status type cureMode.
                default:
                    // 清除指定异常
                    target.effects[cureMode - 2][0] = 0;
            }
        }
    }

    // 附加增益
    void applyBuffs(int step, Monster target) {
        // Each non-zero buff value overwrites the target's matching slot, using the action's
        // statusTurns as its duration, while zero values leave existing buffs as they are. Fallen
        // targets receive nothing.
        if (animStep == step) {
            if (target.hp <= 0) { return; }// 死了
            for (int i = 0; i < buffValues.length; i++) {
                if (buffValues[i] != 0) {
                    target.buffs[i][0] = (byte) statusTurns;
                    target.buffs[i][1] = buffValues[i];
                }
            }
        }
    }

    // 追加动画
    void queueEffect(int step, int x, int y, int effectType, int direction) {
        // Effect ids in the action fields use 0 for none, so the stored id is one higher than the
        // one queued: id 5 queues effect 4.
        if (animStep == step) {
            GameScene.addEffect(x, y, effectType - 1, direction);
        }
    }

    /**
     * State that cancelling target picking returns to.
     */
    static int savedState;

    /**
     * Enters target picking, state 7, after remembering the state it came from. The cursor starts
     * on the acting hero for TARGET_SELF, on the first living monster or party member for the
     * single foe or friend modes, and on party[0] for TARGET_FRIEND_INCL_FALLEN. For whole-side
     * modes it stays at -1.
     */
    public void startCommand(int targetMode) {
        savedState = state;
        // 由选取规则决定默认目标
        pickMode = targetMode;
        pickIndex = -1;
        switch (pickMode) {
            case TARGET_SELF:
                pickIndex = currentIndex;
                break;
            case TARGET_ONE_FOE:
                for (int i = 0; i < monsterCount; i++) {
                    if (monsters[i].hp > 0) {
                        pickIndex = i;
                        break;
                    }
                }
                break;
            case TARGET_ONE_FRIEND:
                for (int i = 0; i < partyCount; i++) {
                    if (party[i].hp > 0) {
                        pickIndex = i;
                        break;
                    }
                }
                break;
            case TARGET_FRIEND_INCL_FALLEN:
                pickIndex = 0;
                break;
        }
        setState(7);
    }

    // 上一个可选单位
    public int prevIndex(
            int index) {
        // For single foe or friend modes, steps backward with wrap-around to the nearest living
        // unit, trying each other unit once and keeping index if none qualifies. With three
        // monsters, index 0 and monster 2 fallen, 2 is skipped and 1 returned. For
        // TARGET_FRIEND_INCL_FALLEN it moves one back regardless of hp.
        switch (pickMode) {
            case TARGET_ONE_FOE:
                for (int i = 1; i < monsterCount; i++) {
                    int candidate = (index + monsterCount - i) % monsterCount;
                    if (monsters[candidate].hp > 0) {
                        return candidate;
                    }
                }
                break;
            case TARGET_ONE_FRIEND:
                for (int i = 1; i < partyCount; i++) {
                    int candidate = (index + partyCount - i) % partyCount;
                    if (party[candidate].hp > 0) {
                        return candidate;
                    }
                }
                break;
            case TARGET_FRIEND_INCL_FALLEN:
                return (index + partyCount - 1) % partyCount;
        }
        return index;
    }

    // 下一个可选单位
    public int nextIndex(int index) {
        // Mirror of prevIndex moving forward: from index 2 with monster 0 fallen, 0 is skipped and
        // 1 returned.
        switch (pickMode) {
            case TARGET_ONE_FOE:
                for (int i = 1; i < monsterCount; i++) {
                    int candidate = (index + i) % monsterCount;
                    if (monsters[candidate].hp > 0) {
                        return candidate;
                    }
                }
                break;
            case TARGET_ONE_FRIEND:
                for (int i = 1; i < partyCount; i++) {
                    int candidate = (index + i) % partyCount;
                    if (party[candidate].hp > 0) {
                        return candidate;
                    }
                }
                break;
            case TARGET_FRIEND_INCL_FALLEN:
                return (index + 1) % partyCount;
        }
        return index;
    }

    // 结束单位行动
    public void nextTurn() {
        // Ends the current unit's slot; PHASE_NEXT_UNIT examines the next row of turnOrder on the
        // following frame, and the party highlight is turned off.
        turnIndex++;
        setState(PHASE_NEXT_UNIT);
        selecting = false;
    }

    // ========== 技能选择 ==========

    public void drawSkillPanel() {
        // Lists the acting unit's skills at depth 10000, showing at most MAX_VISIBLE rows of 25 px
        // from scrollTop with the cursor row boxed. Rows are red for skills with no target mode,
        // white at the cursor and yellow otherwise. The cost column shows the hp cost when above
        // 0, else the mp cost, else nothing. The bottom box scrolls the cursor skill's
        // description, or a placeholder when there are no skills.
        int screenX = Screen.cameraX;
        int screenY = Screen.cameraY;

        // 绘制背景
        SpriteRenderer.queueBox((byte) 1, screenX, screenY,
                128, 160, true, 20, 0, 9000);
        int screenWidth = 128;
        int screenHeight = 160;
        final int choiceHeight = 25;

        // 绘制技能列表
        GameScreen.drawRaisedBox(screenX, screenY, screenWidth, screenHeight - 40, 10000);
        if (current.skillIds != null) {
            int count = current.skillIds.length;
            for (int i = scrollTop; i < Math.min(scrollTop + MAX_VISIBLE, count); i++) {
                int drawY = i - scrollTop;
                // 选中框
                if (i == cursor) {
                    GameScreen.drawCheckBox(screenX + 4, screenY + 6 + 25 * drawY,
                            screenWidth - 20, choiceHeight, 10000, false);
                }
                HeroStats skill = GameScene.skills[current.skillIds[i]];
                int color = skill.targetMode == TARGET_NONE ? 0xFF0000
                        : (i == cursor ? 0xFFFFFF : 0xFFD300);
                SpriteRenderer.queueText((byte) 4, skill.title, screenX + 5, screenY + 5 + 2 + (choiceHeight - GameScreen.fontHeight) / 2 + 25 * drawY, 20, color, 10000);
                SpriteRenderer.queueText((byte) 4, skill.hpCost > 0 ? (skill.hpCost + " HP")
                                : (skill.mpCost > 0 ? (skill.mpCost + " MP") : ""),
                        screenX + 65, screenY + 5 + 2 + (choiceHeight - GameScreen.fontHeight) / 2 + 25 * drawY, 20, color, 10000);
            }
            GameScreen.drawScrollBar(screenX + screenWidth - 10, screenY + 5,
                    screenHeight - 50 - 10, MAX_VISIBLE, count, scrollTop, 10000);
        }
        GameScreen.drawRaisedBox(screenX, screenY + screenHeight - 50 + 10,
                screenWidth, 30, 10000);
        GameScreen.drawScrollingText(current.skillIds == null ? "空" :
                        GameScene.skills[current.skillIds[cursor]].description
                , 2, screenX + 4, screenY + screenHeight - 50 + 10 + 2, screenWidth - 8, 26, 0xFFFFFF, 10000);
    }

    /**
     * Same layout for the shared owned-item list, whose entries are pairs of item id and count,
     * shown as the name and "X" followed by the count; the item list's scroll bar is 10 px taller
     * than the skill list's.
     */
    public void drawItemPanel() {
        int screenX = Screen.cameraX;
        int screenY = Screen.cameraY;

        // 绘制背景
        SpriteRenderer.queueBox((byte) 1, screenX, screenY,
                128, 160, true, 20, 0, 9000);
        int screenWidth = 128;
        int screenHeight = 160;

        // 绘制道具列表
        GameScreen.drawRaisedBox(screenX, screenY, screenWidth, screenHeight - 40, 10000);
        int count = GameScene.ownedItems.size();
        if (count > 0) {
            for (int i = scrollTop; i < Math.min(scrollTop + MAX_VISIBLE, count); i++) {
                int drawY = i - scrollTop;
                if (i == cursor) {
                    GameScreen.drawCheckBox(screenX + 5, screenY + 5 + 25 * drawY,
                            screenWidth - 20, 25, 10000, false);
                }
                short[] entry = (short[]) GameScene.ownedItems.elementAt(i);
                int color = GameScene.items[entry[0]].targetMode == TARGET_NONE ? 0xFF0000
                        : (i == cursor ? 0xFFFFFF : 0xFFD300);

                SpriteRenderer.queueText((byte) 4, GameScene.items[entry[0]].name, screenX + 10,
                        screenY + 5 + (25 - GameScreen.fontHeight) / 2 + 25 * drawY, 20, color, 10000);
                SpriteRenderer.queueText((byte) 4, "X" + entry[1], screenX + 10 + 70,
                        screenY + 5 + (25 - GameScreen.fontHeight) / 2 + 25 * drawY, 20, color, 10000);
            }
            GameScreen.drawScrollBar(screenX + screenWidth - 10, screenY + 5,
                    screenHeight - 50, MAX_VISIBLE, count, scrollTop, 10000);
        }
        GameScreen.drawRaisedBox(screenX, screenY + screenHeight - 50 + 10,
                screenWidth, 30, 10000);
        GameScreen.drawScrollingText(count > 0 ? GameScene.items[((short[]) GameScene.ownedItems.elementAt(cursor))[0]].description
                        : "空"
                , 2, screenX + 4, screenY + screenHeight - 50 + 10 + 2, screenWidth - 8, 26, 0xFFFFFF, 10000);
    }

    /**
     * Replaces the lines shown by drawMessage and restarts stateTicks, so each new message slides
     * in again.
     */
    static void setMessage(String[] lines) {
        stateTicks = 0;
        messageLines = lines;
    }

    /**
     * Centres the box on x with a height of 25 px per line plus 10. It slides in from the left,
     * starting 180, then 120, then 60 px further left before settling, as stateTicks counts up
     * once per draw and stops at 30.
     */
    public void drawMessage(int x, int y, int depth) {
        final int width = 128;
        int height = messageLines.length * 25;
        int boxX = x - Math.max(0, 3 - stateTicks) * 60;
        int boxY = y - height / 2 - 30;
        GameScreen.drawRaisedBox(boxX - width / 2, boxY,
                (width), height + 10, depth);
        for (int i = 0; i < messageLines.length; i++) {
            SpriteRenderer.queueText((byte) 4, messageLines[i], boxX,
                    boxY + 5 + 12 - GameScreen.fontHeight / 2 + 25 * i, 17, 0xFFFFFF, depth);
        }
        if (stateTicks < 30) {
            stateTicks++;
        }
    }

    // 检查升级与学会的技能
    public boolean checkLevelUp() {
        // Checks party members in order and sets a message for the first that needs one, returning
        // true; false means nothing is left. Units with type above 3 or already at MAX_LEVEL are
        // skipped. A member at or above levelCap with any experience has it zeroed and gets a cap
        // notice once, since exp is then 0. Otherwise, exp reaching nextLevelExp calls
        // advanceLevel, and a learned skill id adds a second line. The same member is reported
        // again on a later call while its exp still reaches nextLevelExp.
        for (int i = 0; i < partyCount; i++) {
            if (party[i].type > 3 || party[i].level >= MAX_LEVEL) {
                continue;
            }
            if (party[i].level >= levelCap && party[i].exp > 0) {    // 超过等级上限了，经验清零
                party[i].exp = 0;
                if (party[i].level < MAX_LEVEL) {
                    setMessage(new String[]{party[i].name + "等级已达上限", "无法获得经验"});
                    return true;
                }
            } else if (party[i].exp >= party[i].nextLevelExp) {
                int learnedSkill = party[i].advanceLevel();
                // 升级信息，学会技能时再加一行
                String[] message = new String[learnedSkill == -1 ? 1 : 2];
                message[0] = party[i].name + "升到" + party[i].level + "级";
                if (message.length > 1) {
                    message[1] = party[i].name + "学会" + " " + GameScene.skills[learnedSkill].title;
                }
                setMessage(message);
                return true;
            }
        }
        return false;
    }

    // 设置行动结束后的脚本跳转
    public static void setCallback(EventScript script, String label) {
        // Only one callback is held at a time; a later call replaces the earlier one before it
        // fires.
        callbackOwner = script;
        callbackName = label;
    }

    /**
     * Sends the stored script to its label and clears both fields, so each registration fires
     * once; nothing happens when none is set.
     */
    public static void fireCallback() {
        if (callbackOwner == null) {
            return;
        }
        callbackOwner.jumpTo(callbackName);
        callbackOwner = null;
        callbackName = null;
    }


}
