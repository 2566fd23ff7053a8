/**
 * Holds one battle combatant: stats loaded from AnimationData by type id, animation state, status
 * effects, equipment-adjusted totals and level growth. A caller places it with placeAt, requests
 * animations with setState, and each tick calls updateState. updateState promotes nextState, runs
 * the stepper chosen by spriteKind to set frame and offsetX, then derives drawX and drawY for
 * draw. Damage, healing and item methods change hp or mp and pick the follow-up state; hit states
 * end in state 0, or in state 2 once hp is zero. The effects and buffs tables feed applyEffects,
 * the draw methods and the total getters.
 */
public class Monster {
    public static final byte MODE_WALK = 0;
    public static final byte MODE_RUN = 1;
    public static final byte MODE_JUMP = 2;
    public static final byte MODE_FALL = 3;
    public static final byte MODE_HURT = 4;
    public static final byte MODE_STUN = 5;
    public static final byte MODE_DEAD = 6;
    public static final byte STAGE_INIT = 0;
    public static final byte STAGE_ATTACK = 2;
    public static final byte STAGE_CHARGE = 3;
    public static final byte STAGE_RECOVER = 4;
    public static final byte STAGE_SWING = 5;
    public static final byte STAGE_HOLD = 6;
    public static final byte STAGE_RETREAT = 7;
    public static final byte STAGE_GUARD = 8;
    public static final byte STAGE_END = 9;
    /**
     * Animation state the steppers switch on, as plain numbers; the shown steppers handle 0 and 2
     * through 9.
     */
    public byte state;
    /**
     * Requested state. setState writes it and updateState copies it into state on its next call,
     * so a request made mid-tick takes effect on the following updateState.
     */
    public byte nextState;
    public int originX;
    public int originY;
    public int drawX;
    public int drawY;
    /**
     * Index into partLayout and partOffsets for part-built kinds. Only stepSingleImage sets -1,
     * and draw skips the unit when the value is negative.
     */
    public int frame;
    /**
     * Position in the current state's step array. Every stepper indexes its arrays with it, so it
     * must be 0 when a state begins; setState and updateState both zero it.
     */
    public int frameStep;
    /**
     * Rebuilt by the steppers on every tick, so it holds only the sequence used on the latest
     * tick.
     */
    public byte[] frameSeq;
    /**
     * Set true for side 0 by placeAt. It flips the sign of offsetX, picks the mirrored anchor
     * column and toggles the low bit of each part transform.
     */
    boolean facingLeft;
    /**
     * These three flags are rebuilt from scratch by applyEffects; each starts true and only an
     * active effect row clears it.
     */
    boolean canAttack;
    boolean canUseSkills;
    boolean canTakeTurn;
    /**
     * Copied from effects[0][1] by applyEffects and subtracted by takeStatusDamage; both resetAnim
     * and applyEffects zero it first.
     */
    int poisonDamage;
    boolean isElite;
    /**
     * Source rectangles (x, y, w, h) in the image, indexed by part id. Together with partLayout
     * and partOffsets it is filled only for spriteKind 0 to 3 and stays null otherwise.
     */
    byte[][] spriteParts;
    /**
     * One row per frame, holding flat groups of five bytes per part, read by drawPart.
     */
    byte[][] partLayout;
    /**
     * One row per frame: column 0 is the x anchor when facing right, column 1 when facing left,
     * and column 3 is the y offset added by updateState.
     */
    byte[][] partOffsets;
    int expReward;
    int goldReward;
    /**
     * Experience toward the next level; advanceLevel subtracts nextLevelExp from it and keeps the
     * remainder.
     */
    int exp;
    int nextLevelExp;
    int type;
    String name;
    /**
     * Taken from AnimationData.imageIds by spriteKind; it is the sheet for part-built kinds or the
     * whole picture for single-image kinds.
     */
    short imageId;
    int attackAnim;
    /**
     * Width of the ground ring passed to drawShadow: 20 for part-built kinds, otherwise column 2
     * of the kind's anchor row.
     */
    int ringWidth;
    int level;
    int hp;
    int maxHp;
    int mp;
    int maxMp;
    int strength;
    int defense;
    int speed;
    int dodge;
    int crit;
    /**
     * Values 0 to 3 select a part table set and its stepper; any other value uses one whole image,
     * stepSingleImage and AnimationData.anchors row spriteKind - 4.
     */
    int spriteKind;
    /**
     * Per-instance copy of the type's skill list, or null when there are none. addSkill and
     * removeSkill replace the array rather than editing it.
     */
    byte[] skillIds;
    /**
     * Four entries, each -1 when empty or an index into GameScene.equips; every total getter skips
     * -1 entries.
     */
    short[] equipSlots;
    public static final byte FACE_DOWN = 0;
    public static final byte FACE_LEFT = 1;
    public static final byte FACE_UP = 2;
    public static final byte FACE_RIGHT = 3;
    /**
     * Four rows: row 0 scales strength, 1 defense and 2 speed by a percentage, and row 3 adds
     * dodge points. Column 0 above zero marks a row active; column 1 holds the amount.
     */
    byte[][] buffs;
    public static final byte PART_HEAD = 0;
    public static final byte PART_BODY = 1;
    public static final byte PART_ARM = 2;
    public static final byte PART_LEG = 3;
    /**
     * Six rows with column 0 above zero meaning active. applyEffects maps rows to the turn flags,
     * draw and drawEffects give rows their overlays, and row 0 column 1 holds the poison amount.
     */
    short[][] effects;
    public static final byte ANIM_IDLE = 0;
    public static final byte ANIM_WALK = 1;
    public static final byte ANIM_ATTACK = 2;
    public static final byte ANIM_CAST = 3;
    public static final byte ANIM_HIT = 4;
    public static final byte ANIM_DIE = 5;
    /**
     * Side and slot come from placeAt; slot indexes Battle.ATTACK_POS for the origin.
     */
    public int side;
    public int slot;
    /**
     * While set, takeDamage halves guardable damage and plays state 4 instead of the shake or
     * knockback states.
     */
    public boolean guarding;
    boolean hasActed;
    /**
     * Per-tick displacement written by the steppers; updateState clears both before stepping, so a
     * state that sets no offset draws at the anchor.
     */
    int offsetX;
    int offsetY;
    /**
     * Source rectangles for the five frames of the row 0 overlay, each 19 by 49, laid side by side
     * 19 pixels apart.
     */
    static byte[][] effect0Rects = new byte[][]{new byte[]{0, 0, 19, 49}, new byte[]{19, 0, 19, 49}, new byte[]{38, 0, 19, 49}, new byte[]{57, 0, 19, 49}, new byte[]{76, 0, 19, 49}};
    /**
     * Only columns 0 (unflipped x), 1 (flipped x) and 3 (y) are read by drawEffect0.
     */
    static byte[][] effect0Offsets = new byte[][]{new byte[]{10, 9, 48, 1}, new byte[]{10, 9, 47, 1}, new byte[]{10, 9, 43, 1}, new byte[]{10, 9, 48, 1}, new byte[]{10, 9, 47, 1}};
    /**
     * Advanced once per drawEffect0 call and wrapped, so the overlay animates at the draw rate
     * rather than the updateState rate.
     */
    int effect0Frame;
    static byte[][] effect2Rects = new byte[][]{new byte[]{0, 0, 9, 16}, new byte[]{9, 0, 9, 16}, new byte[]{18, 0, 11, 16}, new byte[]{29, 0, 11, 16}};
    static byte[][] effect2Offsets = new byte[][]{new byte[]{0, 9, 16, 0}, new byte[]{-1, 10, 16, 0}, new byte[]{0, 11, 16, 0}, new byte[]{-1, 12, 16, 0}};
    int effect2Frame;
    static byte[][] effect3Rects = new byte[][]{new byte[]{0, 0, 35, 19}, new byte[]{0, 20, 34, 18}, new byte[]{0, 39, 35, 18}};
    static byte[][] effect3Offsets = new byte[][]{new byte[]{18, 17, 19, 0}, new byte[]{18, 16, 19, -1}, new byte[]{18, 17, 19, -1}};
    int effect3Frame;
    /**
     * Scratch value holding the transform of the part drawPart is queuing.
     */
    byte partTransform;

    /**
     * Builds a unit from the AnimationData row for typeId and starts it at full hp and mp with no
     * equipment.
     */
    public Monster(int typeId) {
        this.ringWidth = 20;
        this.canAttack = true;
        this.canUseSkills = true;
        this.canTakeTurn = true;
        this.equipSlots = new short[4];
        this.buffs = new byte[4][2];
        this.effects = new short[6][2];
        this.type = typeId;
        // Stats row layout as read here: column 0 attack animation, 1 level, 2 to 6 strength,
        // defense, speed, dodge and crit, 7 and 8 the rewards, 9 the sprite kind.
        this.name = AnimationData.names[typeId];
        this.level = AnimationData.stats[typeId][1];
        this.maxHp = AnimationData.maxHpMp[typeId][0];
        this.maxMp = AnimationData.maxHpMp[typeId][1];
        this.strength = AnimationData.stats[typeId][2];
        this.defense = AnimationData.stats[typeId][3];
        this.speed = AnimationData.stats[typeId][4];
        this.dodge = AnimationData.stats[typeId][5];
        this.crit = AnimationData.stats[typeId][6];
        this.expReward = AnimationData.stats[typeId][7];
        this.goldReward = AnimationData.stats[typeId][8];
        this.attackAnim = AnimationData.stats[typeId][0];
        this.spriteKind = AnimationData.stats[typeId][9];
        // The list is copied into a new array so that addSkill and removeSkill on this unit leave
        // the shared AnimationData table unchanged.
        if (AnimationData.skillLists[typeId] == null) {
            this.skillIds = null;
        } else {
            this.skillIds = new byte[AnimationData.skillLists[typeId].length];
            System.arraycopy(AnimationData.skillLists[typeId], 0, this.skillIds, 0, AnimationData.skillLists[typeId].length);
        }

        this.imageId = AnimationData.imageIds[this.spriteKind];
        // Kinds below 4 have no anchor row; single-image kinds start at anchors row 0, so kind 4
        // reads anchors[0][2].
        if (this.spriteKind < 4) {
            this.ringWidth = 20;
        } else {
            this.ringWidth = AnimationData.anchors[this.spriteKind - 4][2];
        }

        // No default branch: single-image kinds keep null part tables, which is safe because every
        // path that reads them checks spriteKind < 4 first.
        switch (this.spriteKind) {
            case 0:
                this.spriteParts = AnimationData.partRectsA;
                this.partLayout = AnimationData.partLayoutA;
                this.partOffsets = AnimationData.partOffsetsA;
                break;
            case 1:
                this.spriteParts = AnimationData.partRectsB;
                this.partLayout = AnimationData.partLayoutB;
                this.partOffsets = AnimationData.partOffsetsB;
                break;
            case 2:
                this.spriteParts = AnimationData.partRectsC;
                this.partLayout = AnimationData.partLayoutC;
                this.partOffsets = AnimationData.partOffsetsC;
                break;
            case 3:
                this.spriteParts = AnimationData.partRectsD;
                this.partLayout = AnimationData.partLayoutD;
                this.partOffsets = AnimationData.partOffsetsD;
        }

        // Only types 0 to 3 track experience. The call passes level 0 rather than this.level, so
        // nextLevelExp starts at expFor(typeId, 0) = 80.
        if (typeId < 4) {
            this.exp = 0;
            this.nextLevelExp = this.expFor(typeId, 0);
        }

        // Slots must be marked empty before getMaxHp below; a default 0 would be read as equips[0]
        // and add its bonuses.
        for (int slot = 0; slot < this.equipSlots.length; ++slot) {
            this.equipSlots[slot] = -1;
        }

        // Uses the getters so that hp and mp start at the equipment-adjusted caps, which with all
        // slots empty equal maxHp and maxMp.
        this.hp = this.getMaxHp();
        this.mp = this.getMaxMp();

    }

    /**
     * Clears the active flag of every effect and buff row and the poison amount; the amounts in
     * column 1 stay but are ignored while the flag is zero. With full set it also returns the
     * animation to state 0 at step 0.
     */
    public void resetAnim(boolean full) {
        int i;
        for (i = 0; i < this.effects.length; ++i) {
            this.effects[i][0] = 0;
        }

        for (i = 0; i < this.buffs.length; ++i) {
            this.buffs[i][0] = 0;
        }

        this.poisonDamage = 0;
        if (full) {
            this.frameStep = 0;
            this.state = 0;
            this.nextState = 0;
        }

    }

    /**
     * Zeroes frameStep at once so that a stepper calling this ends its own sequence cleanly; the
     * state itself switches on the next updateState.
     */
    public void setState(byte newState) {
        this.frameStep = 0;
        this.nextState = newState;
        // Entering state 2 clears all statuses without touching the animation fields, since full
        // is false.
        if (newState == 2) {
            this.resetAnim(false);
        }

    }

    /**
     * Positions the unit for battle. Side 0 faces left and any other side faces right; the origin
     * comes from the slot's attack position, and guarding is cleared.
     */
    public void placeAt(int side, int slot) {
        this.side = side;
        this.slot = slot;
        this.facingLeft = side == 0;
        this.originX = Battle.ATTACK_POS[slot][0];
        this.originY = Battle.ATTACK_POS[slot][1];
        this.guarding = false;
    }

    /**
     * Rebuilds the three turn flags and poisonDamage from the effect rows. Rows 2 and 3 both block
     * the turn, row 4 blocks attacks and skills, row 5 blocks attacks and row 1 blocks skills.
     * Call it before takeStatusDamage, which reads poisonDamage.
     */
    public void applyEffects() {
        this.canAttack = true;
        this.canUseSkills = true;
        this.canTakeTurn = true;
        this.poisonDamage = 0;

        for (int effect = 0; effect < this.effects.length; ++effect) {
            if (this.effects[effect][0] > 0) {
                switch (effect) {
                    case 0:
                        this.poisonDamage = this.effects[effect][1];
                        break;
                    case 1:
                        this.canUseSkills = false;
                        break;
                    case 2:
                        this.canTakeTurn = false;
                        break;
                    case 3:
                        this.canTakeTurn = false;
                        break;
                    case 4:
                        this.canAttack = false;
                        this.canUseSkills = false;
                        break;
                    case 5:
                        this.canAttack = false;
                }
            }
        }

    }

    /**
     * Advances the animation by one tick and recomputes the draw position. draw depends on frame,
     * offsetX, drawX and drawY as set here, so this must run before draw on each tick.
     */
    public void updateState() {
        this.offsetX = 0;
        this.offsetY = 0;
        // Promotes a pending request; zeroing frameStep here as well keeps the new state's arrays
        // indexed from 0.
        if (this.state != this.nextState) {
            this.state = this.nextState;
            this.frameStep = 0;
        }

        switch (this.spriteKind) {
            case 0:
                this.stepPartsA();
                break;
            case 1:
                this.stepPartsB();
                break;
            case 2:
                this.stepPartsC();
                break;
            case 3:
                this.stepPartsD();
                break;
            default:
                this.stepSingleImage();
        }

        // Part-built kinds take their anchor from the current frame's partOffsets row, so the body
        // can shift per frame; single-image kinds use one fixed anchor per kind and no y offset.
        if (this.spriteKind < 4) {
            this.drawX = this.originX - this.partOffsets[this.frame][this.facingLeft ? 1 : 0] + this.offsetX;
            this.drawY = this.originY + this.partOffsets[this.frame][3] + this.offsetY;
        } else {
            // Example: with originX 100, an anchor of 30 for the current facing and offsetX -7,
            // drawX becomes 100 - 30 - 7 = 63.
            this.drawX = this.originX - AnimationData.anchors[this.spriteKind - 4][this.facingLeft ? 1 : 0] + this.offsetX;
            this.drawY = this.originY + this.offsetY;
        }

    }

    /**
     * Stepper for spriteKind 0. Looping states wrap frameStep; one-shot states hand off through
     * setState when their array runs out, and the hit states choose state 2 or 0 by hp.
     */
    public void stepPartsA() {
        switch (this.state) {
            case 0:
                // Idle loop: three ticks on frame 0 then three on frame 1, after which frameStep
                // wraps to 0 and the loop repeats.
                this.frameSeq = new byte[]{0, 0, 0, 1, 1, 1};
                this.frame = this.frameSeq[this.frameStep];
                ++this.frameStep;
                if (this.frameStep >= this.frameSeq.length) {
                    this.frameStep = 0;
                }
                break;
            // Held pose; frameStep never advances, so the unit stays on frame 6 until another
            // state is requested.
            case 2:
                this.frame = 6;
                break;
            case 3:
                // One-shot attack sequence of seven ticks ending back in state 0. State 9 below
                // plays the same frames.
                this.frameSeq = new byte[]{0, 0, 2, 3, 4, 5, 0};
                this.frame = this.frameSeq[this.frameStep];
                ++this.frameStep;
                if (this.frameStep >= this.frameSeq.length) {
                    this.setState((byte) 0);
                }
                break;
            // Hit pose held for four ticks. The hp test afterwards sends a unit whose hp reached
            // zero into state 2 instead of idle.
            case 4:
                this.frame = 2;
                ++this.frameStep;
                if (this.frameStep >= 4) {
                    if (this.hp <= 0) {
                        this.setState((byte) 2);
                    } else {
                        this.setState((byte) 0);
                    }
                }
                break;
            // Shake: offsetX goes 2, -2, 2, -2, 0 (negated when facing left) over five ticks,
            // ending at rest before the hand-off.
            case 5:
                this.frame = 0;
                byte[] shake = new byte[]{2, -2, 2, -2, 0};
                this.offsetX = this.facingLeft ? -shake[this.frameStep] : shake[this.frameStep];
                ++this.frameStep;
                if (this.frameStep >= shake.length) {
                    if (this.hp <= 0) {
                        this.setState((byte) 2);
                    } else {
                        this.setState((byte) 0);
                    }
                }
                break;
            // Knockback over twelve ticks. The offset rises to 21, holds near 20 and returns to 0,
            // so the unit is back at its anchor on the last tick.
            case 6:
                this.frame = 0;
                byte[] knockback = new byte[]{7, 6, 14, 13, 21, 20, 20, 20, 20, 14, 7, 0};
                this.offsetX = this.facingLeft ? -knockback[this.frameStep] : knockback[this.frameStep];
                ++this.frameStep;
                if (this.frameStep >= knockback.length) {
                    if (this.hp <= 0) {
                        this.setState((byte) 2);
                    } else {
                        this.setState((byte) 0);
                    }
                }
                break;
            // Sway out to 21 pixels and back to 0 over six ticks, then idle; takeDamage uses this
            // state after a dodge, and no hp check is needed because no damage landed.
            case 7:
                this.frame = 0;
                byte[] dodgeSteps = new byte[]{7, 14, 21, 14, 7, 0};
                this.offsetX = this.facingLeft ? -dodgeSteps[this.frameStep] : dodgeSteps[this.frameStep];
                ++this.frameStep;
                if (this.frameStep >= dodgeSteps.length) {
                    this.setState((byte) 0);
                }
                break;
            // Moves out 7, 14 and 21 pixels over three ticks, then rolls once to decide the
            // outcome.
            case 8:
                this.frame = 0;
                byte[] fleeSteps = new byte[]{7, 14, 21};
                this.offsetX = this.facingLeft ? -fleeSteps[this.frameStep] : fleeSteps[this.frameStep];
                ++this.frameStep;
                if (this.frameStep >= fleeSteps.length) {
                    // 50% chance that the escape succeeds
                    int roll = (GameScene.random.nextInt() >>> 1) % 100;
                    if (roll < 50) {
                        Battle.battleResult = 1;
                        // On success the battle result is set and the screen state changes; on
                        // failure the unit returns to idle and a notice with fixed text is shown.
                        GameScreen.changeState((byte) 48);
                    } else {
                        this.setState((byte) 0);
                        GameScreen.showNotice("\u9003\u8dd1\u5931\u8d25", 1);
                    }
                }
                break;
            case 9:
                this.frameSeq = new byte[]{0, 0, 2, 3, 4, 5, 0};
                this.frame = this.frameSeq[this.frameStep];
                ++this.frameStep;
                if (this.frameStep >= this.frameSeq.length) {
                    this.setState((byte) 0);
                }
        }

    }

    /**
     * Same as stepPartsA except that state 4 holds frame 5.
     */
    public void stepPartsB() {
        switch (this.state) {
            case 0:
                this.frameSeq = new byte[]{0, 0, 0, 1, 1, 1};
                this.frame = this.frameSeq[this.frameStep];
                ++this.frameStep;
                if (this.frameStep >= this.frameSeq.length) {
                    this.frameStep = 0;
                }
                break;
            case 2:
                this.frame = 6;
                break;
            case 3:
                this.frameSeq = new byte[]{0, 0, 2, 3, 4, 5, 0};
                this.frame = this.frameSeq[this.frameStep];
                ++this.frameStep;
                if (this.frameStep >= this.frameSeq.length) {
                    this.setState((byte) 0);
                }
                break;
            case 4:
                this.frame = 5;
                ++this.frameStep;
                if (this.frameStep >= 4) {
                    if (this.hp <= 0) {
                        this.setState((byte) 2);
                    } else {
                        this.setState((byte) 0);
                    }
                }
                break;
            case 5:
                this.frame = 0;
                byte[] shake = new byte[]{2, -2, 2, -2, 0};
                this.offsetX = this.facingLeft ? -shake[this.frameStep] : shake[this.frameStep];
                ++this.frameStep;
                if (this.frameStep >= shake.length) {
                    if (this.hp <= 0) {
                        this.setState((byte) 2);
                    } else {
                        this.setState((byte) 0);
                    }
                }
                break;
            case 6:
                this.frame = 0;
                byte[] knockback = new byte[]{7, 6, 14, 13, 21, 20, 20, 20, 20, 14, 7, 0};
                this.offsetX = this.facingLeft ? -knockback[this.frameStep] : knockback[this.frameStep];
                ++this.frameStep;
                if (this.frameStep >= knockback.length) {
                    if (this.hp <= 0) {
                        this.setState((byte) 2);
                    } else {
                        this.setState((byte) 0);
                    }
                }
                break;
            case 7:
                this.frame = 0;
                byte[] dodgeSteps = new byte[]{7, 14, 21, 14, 7, 0};
                this.offsetX = this.facingLeft ? -dodgeSteps[this.frameStep] : dodgeSteps[this.frameStep];
                ++this.frameStep;
                if (this.frameStep >= dodgeSteps.length) {
                    this.setState((byte) 0);
                }
                break;
            case 8:
                this.frame = 0;
                byte[] fleeSteps = new byte[]{7, 14, 21};
                this.offsetX = this.facingLeft ? -fleeSteps[this.frameStep] : fleeSteps[this.frameStep];
                ++this.frameStep;
                if (this.frameStep >= fleeSteps.length) {
                    int roll = (GameScene.random.nextInt() >>> 1) % 100;
                    if (roll < 50) {
                        Battle.battleResult = 1;
                        GameScreen.changeState((byte) 48);
                    } else {
                        this.setState((byte) 0);
                        GameScreen.showNotice("\u9003\u8dd1\u5931\u8d25", 1);
                    }
                }
                break;
            case 9:
                this.frameSeq = new byte[]{0, 0, 2, 3, 4, 5, 0};
                this.frame = this.frameSeq[this.frameStep];
                ++this.frameStep;
                if (this.frameStep >= this.frameSeq.length) {
                    this.setState((byte) 0);
                }
        }

    }

    /**
     * Differs from stepPartsA in state 2, which holds frame 5, and in states 3 and 9, which
     * alternate frames 2 and 3 and then hold frame 4 for three ticks.
     */
    public void stepPartsC() {
        switch (this.state) {
            case 0:
                this.frameSeq = new byte[]{0, 0, 0, 1, 1, 1};
                this.frame = this.frameSeq[this.frameStep];
                ++this.frameStep;
                if (this.frameStep >= this.frameSeq.length) {
                    this.frameStep = 0;
                }
                break;
            case 2:
                this.frame = 5;
                break;
            case 3:
                this.frameSeq = new byte[]{2, 3, 2, 3, 4, 4, 4};
                this.frame = this.frameSeq[this.frameStep];
                ++this.frameStep;
                if (this.frameStep >= this.frameSeq.length) {
                    this.setState((byte) 0);
                }
                break;
            case 4:
                this.frame = 2;
                ++this.frameStep;
                if (this.frameStep >= 4) {
                    if (this.hp <= 0) {
                        this.setState((byte) 2);
                    } else {
                        this.setState((byte) 0);
                    }
                }
                break;
            case 5:
                this.frame = 0;
                byte[] shake = new byte[]{2, -2, 2, -2, 0};
                this.offsetX = this.facingLeft ? -shake[this.frameStep] : shake[this.frameStep];
                ++this.frameStep;
                if (this.frameStep >= shake.length) {
                    if (this.hp <= 0) {
                        this.setState((byte) 2);
                    } else {
                        this.setState((byte) 0);
                    }
                }
                break;
            case 6:
                this.frame = 0;
                byte[] knockback = new byte[]{7, 6, 14, 13, 21, 20, 20, 20, 20, 14, 7, 0};
                this.offsetX = this.facingLeft ? -knockback[this.frameStep] : knockback[this.frameStep];
                ++this.frameStep;
                if (this.frameStep >= knockback.length) {
                    if (this.hp <= 0) {
                        this.setState((byte) 2);
                    } else {
                        this.setState((byte) 0);
                    }
                }
                break;
            case 7:
                this.frame = 0;
                byte[] dodgeSteps = new byte[]{7, 14, 21, 14, 7, 0};
                this.offsetX = this.facingLeft ? -dodgeSteps[this.frameStep] : dodgeSteps[this.frameStep];
                ++this.frameStep;
                if (this.frameStep >= dodgeSteps.length) {
                    this.setState((byte) 0);
                }
                break;
            case 8:
                this.frame = 0;
                byte[] fleeSteps = new byte[]{7, 14, 21};
                this.offsetX = this.facingLeft ? -fleeSteps[this.frameStep] : fleeSteps[this.frameStep];
                ++this.frameStep;
                if (this.frameStep >= fleeSteps.length) {
                    int roll = (GameScene.random.nextInt() >>> 1) % 100;
                    if (roll < 50) {
                        Battle.battleResult = 1;
                        GameScreen.changeState((byte) 48);
                    } else {
                        this.setState((byte) 0);
                        GameScreen.showNotice("\u9003\u8dd1\u5931\u8d25", 1);
                    }
                }
                break;
            case 9:
                this.frameSeq = new byte[]{2, 3, 2, 3, 4, 4, 4};
                this.frame = this.frameSeq[this.frameStep];
                ++this.frameStep;
                if (this.frameStep >= this.frameSeq.length) {
                    this.setState((byte) 0);
                }
        }

    }

    /**
     * Differs from stepPartsA in states 3 and 9, which take eight ticks with an extra lead-in on
     * frame 0, and in state 4, which keeps frame 0 shifted 7 pixels in place of a separate hit
     * frame.
     */
    public void stepPartsD() {
        switch (this.state) {
            case 0:
                this.frameSeq = new byte[]{0, 0, 0, 1, 1, 1};
                this.frame = this.frameSeq[this.frameStep];
                ++this.frameStep;
                if (this.frameStep >= this.frameSeq.length) {
                    this.frameStep = 0;
                }
                break;
            case 2:
                this.frame = 6;
                break;
            case 3:
                this.frameSeq = new byte[]{0, 0, 0, 2, 3, 4, 5, 0};
                this.frame = this.frameSeq[this.frameStep];
                ++this.frameStep;
                if (this.frameStep >= this.frameSeq.length) {
                    this.setState((byte) 0);
                }
                break;
            case 4:
                this.frame = 0;
                this.offsetX = this.facingLeft ? -7 : 7;
                ++this.frameStep;
                if (this.frameStep >= 4) {
                    if (this.hp <= 0) {
                        this.setState((byte) 2);
                    } else {
                        this.setState((byte) 0);
                    }
                }
                break;
            case 5:
                this.frame = 0;
                byte[] shake = new byte[]{2, -2, 2, -2, 0};
                this.offsetX = this.facingLeft ? -shake[this.frameStep] : shake[this.frameStep];
                ++this.frameStep;
                if (this.frameStep >= shake.length) {
                    if (this.hp <= 0) {
                        this.setState((byte) 2);
                    } else {
                        this.setState((byte) 0);
                    }
                }
                break;
            case 6:
                this.frame = 0;
                byte[] knockback = new byte[]{7, 6, 14, 13, 21, 20, 20, 20, 20, 14, 7, 0};
                this.offsetX = this.facingLeft ? -knockback[this.frameStep] : knockback[this.frameStep];
                ++this.frameStep;
                if (this.frameStep >= knockback.length) {
                    if (this.hp <= 0) {
                        this.setState((byte) 2);
                    } else {
                        this.setState((byte) 0);
                    }
                }
                break;
            case 7:
                this.frame = 0;
                byte[] dodgeSteps = new byte[]{7, 14, 21, 14, 7, 0};
                this.offsetX = this.facingLeft ? -dodgeSteps[this.frameStep] : dodgeSteps[this.frameStep];
                ++this.frameStep;
                if (this.frameStep >= dodgeSteps.length) {
                    this.setState((byte) 0);
                }
                break;
            case 8:
                this.frame = 0;
                byte[] fleeSteps = new byte[]{7, 14, 21};
                this.offsetX = this.facingLeft ? -fleeSteps[this.frameStep] : fleeSteps[this.frameStep];
                ++this.frameStep;
                if (this.frameStep >= fleeSteps.length) {
                    int roll = (GameScene.random.nextInt() >>> 1) % 100;
                    if (roll < 50) {
                        Battle.battleResult = 1;
                        GameScreen.changeState((byte) 48);
                    } else {
                        this.setState((byte) 0);
                        GameScreen.showNotice("\u9003\u8dd1\u5931\u8d25", 1);
                    }
                }
                break;
            case 9:
                this.frameSeq = new byte[]{0, 0, 0, 2, 3, 4, 5, 0};
                this.frame = this.frameSeq[this.frameStep];
                ++this.frameStep;
                if (this.frameStep >= this.frameSeq.length) {
                    this.setState((byte) 0);
                }
        }

    }

    /**
     * Stepper for single-image kinds: the picture never changes, so every state other than 2
     * animates through offsetX alone.
     */
    public void stepSingleImage() {
        switch (this.state) {
            case 0:
                this.frame = 0;
                break;
            case 2:
                // Frame -1 hides the unit in draw. frameStep is used as a one-shot latch so that
                // the effect at the origin is spawned only on the first tick in this state.
                this.frame = -1;
                if (this.frameStep == 0) {
                    GameScene.addEffect(this.originX, this.originY, 27, 0);
                    this.frameStep = 1;
                }
                break;
            case 3:
                this.frame = 0;
                // Single lunge: offset -5 on the third tick only, back to 0 for the rest of the
                // seven ticks, then idle.
                byte[] recoil = new byte[]{0, 0, -5, 0, 0, 0, 0};
                this.offsetX = this.facingLeft ? -recoil[this.frameStep] : recoil[this.frameStep];
                ++this.frameStep;
                if (this.frameStep >= recoil.length) {
                    this.setState((byte) 0);
                }
                break;
            case 4:
                this.frame = 0;
                // Fixed 7-pixel shift for four ticks in place of a hit frame, then state 2 or idle
                // by hp.
                this.offsetX = this.facingLeft ? -7 : 7;
                ++this.frameStep;
                if (this.frameStep >= 4) {
                    if (this.hp <= 0) {
                        this.setState((byte) 2);
                    } else {
                        this.setState((byte) 0);
                    }
                }
                break;
            case 5:
                this.frame = 0;
                byte[] shake = new byte[]{2, -2, 2, -2, 0};
                this.offsetX = this.facingLeft ? -shake[this.frameStep] : shake[this.frameStep];
                ++this.frameStep;
                if (this.frameStep >= shake.length) {
                    if (this.hp <= 0) {
                        this.setState((byte) 2);
                    } else {
                        this.setState((byte) 0);
                    }
                }
                break;
            case 6:
                this.frame = 0;
                byte[] knockback = new byte[]{7, 6, 14, 13, 21, 20, 20, 20, 20, 14, 7, 0};
                this.offsetX = this.facingLeft ? -knockback[this.frameStep] : knockback[this.frameStep];
                ++this.frameStep;
                if (this.frameStep >= knockback.length) {
                    if (this.hp <= 0) {
                        this.setState((byte) 2);
                    } else {
                        this.setState((byte) 0);
                    }
                }
                break;
            case 7:
                this.frame = 0;
                byte[] dodgeSteps = new byte[]{7, 14, 21, 14, 7, 0};
                this.offsetX = this.facingLeft ? -dodgeSteps[this.frameStep] : dodgeSteps[this.frameStep];
                ++this.frameStep;
                if (this.frameStep >= dodgeSteps.length) {
                    this.setState((byte) 0);
                }
                break;
            case 8:
                this.frame = 0;
                byte[] fleeSteps = new byte[]{7, 14, 21};
                this.offsetX = this.facingLeft ? -fleeSteps[this.frameStep] : fleeSteps[this.frameStep];
                ++this.frameStep;
                if (this.frameStep >= fleeSteps.length) {
                    int roll = (GameScene.random.nextInt() >>> 1) % 100;
                    if (roll < 50) {
                        Battle.battleResult = 1;
                        GameScreen.changeState((byte) 48);
                    } else {
                        this.setState((byte) 0);
                        GameScreen.showNotice("\u9003\u8dd1\u5931\u8d25", 1);
                    }
                }
                break;
            case 9:
                this.frame = 0;
                // Like state 3 but the -5 offset is held from the third tick until the end, so the
                // unit snaps back to its anchor only on the hand-off to idle.
                byte[] recoilHold = new byte[]{0, 0, -5, -5, -5, -5, -5};
                this.offsetX = this.facingLeft ? -recoilHold[this.frameStep] : recoilHold[this.frameStep];
                ++this.frameStep;
                if (this.frameStep >= recoilHold.length) {
                    this.setState((byte) 0);
                }
        }

    }

    /**
     * Queues the ring, the body and the status overlays at baseX/baseY plus the unit's position.
     * The layer argument passed on is originY + depth, so it grows with the unit's screen y.
     */
    public void draw(int baseX, int baseY, int depth) {
        if (this.frame >= 0) {
            int shakeX = 0;
            // Row 5 jitters the whole unit by ±1 pixel, alternating with the parity of the global
            // frame counter.
            if (this.effects[5][0] > 0) {
                shakeX = GameMIDlet.frameCount % 2 == 0 ? 1 : -1;
            }

            byte ringHeight = 8;
            // While row 4 is active on a living unit, a fixed image replaces the body, 10 pixels
            // left of the origin, with the standard ring width of 20.
            if (this.effects[4][0] > 0 && this.hp > 0) {
                GameScene.drawShadow(baseX + this.originX + this.offsetX + shakeX, baseY + this.originY, 20, ringHeight, 0, depth, GameMIDlet.frameCount % 6 / 3 == 0);
                SpriteRenderer.queueImage(31, baseX + this.originX + this.offsetX + -10 + shakeX, baseY + this.originY, 36, this.facingLeft ? (byte) 1 : (byte) 0, this.originY + depth);
            } else {
                // The last argument is true for three frames and false for the next three, since
                // frameCount % 6 / 3 is 0 for counts 0 to 2 and 1 for counts 3 to 5.
                GameScene.drawShadow(baseX + this.originX + this.offsetX + shakeX, baseY + this.originY, this.ringWidth, ringHeight, 0, depth, GameMIDlet.frameCount % 6 / 3 == 0);
                switch (this.spriteKind) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        // drawX and drawY already include the per-frame anchor and offsetX from
                        // updateState, so only the base and jitter are added here.
                        this.drawPart(baseX + this.drawX + shakeX, baseY + this.drawY, this.frame, this.originY + depth);
                        break;
                    default:
                        SpriteRenderer.queueImage(this.imageId, baseX + this.drawX + shakeX, baseY + this.drawY, 36, this.facingLeft ? (byte) 1 : (byte) 0, this.originY + depth);
                }
            }

            // Overlays are anchored at the origin plus offsetX rather than at drawX, so they
            // follow shakes and knockbacks but not per-frame anchors.
            this.drawEffects(baseX + this.originX + this.offsetX + shakeX, baseY + this.originY, this.originY + depth);
        }

    }

    /**
     * Draws overlays for rows 0 to 3 only; rows 4 and 5 are shown by draw through the replacement
     * image and the jitter.
     */
    public void drawEffects(int x, int y, int depth) {
        for (int effect = 0; effect < this.effects.length; ++effect) {
            if (this.effects[effect][0] > 0) {
                switch (effect) {
                    case 0:
                        this.drawEffect0(x, y, depth, this.facingLeft);
                        break;
                    case 1:
                        // Row 1 always draws flipped, and drawEffect1 then shifts 18 more pixels
                        // left, so this icon sits at x - 28.
                        this.drawEffect1(x - 10, y - 35, depth, true);
                        break;
                    case 2:
                        this.drawEffect2(x + 5, y - 45, depth, false);
                        break;
                    case 3:
                        this.drawEffect3(x, y - 40, depth, this.facingLeft);
                }
            }
        }

    }

    /**
     * Advances its own frame counter before drawing, so a freshly zeroed counter shows frame 1
     * first. After frame 4 the increment reaches 5, equal to the length, and wraps to 0.
     */
    public void drawEffect0(int x, int y, int depth, boolean flip) {
        byte[] sequence = new byte[]{0, 1, 2, 3, 4};
        if (++this.effect0Frame >= sequence.length) {
            this.effect0Frame = 0;
        }

        // x subtracts the anchor for the chosen flip while y adds column 3; the rectangle selects
        // the frame inside the image.
        SpriteRenderer.queueImageFromBytes(181, x - effect0Offsets[sequence[this.effect0Frame]][flip ? 1 : 0], y + effect0Offsets[sequence[this.effect0Frame]][3], effect0Rects[sequence[this.effect0Frame]], 36, flip ? (byte) 1 : (byte) 0, depth);
    }

    /**
     * Single still image; when flipped it moves 18 pixels left to keep the mirrored picture in
     * place.
     */
    public void drawEffect1(int x, int y, int depth, boolean flip) {
        SpriteRenderer.queueImage(182, x - (flip ? 18 : 0), y, 36, flip ? (byte) 1 : (byte) 0, depth);
    }

    /**
     * Four-frame loop advanced per call, with the same wrap rule as drawEffect0; it is always
     * called unflipped, so column 0 of its offsets is the one used.
     */
    public void drawEffect2(int x, int y, int depth, boolean flip) {
        byte[] sequence = new byte[]{0, 1, 2, 3};
        if (++this.effect2Frame >= sequence.length) {
            this.effect2Frame = 0;
        }

        SpriteRenderer.queueImageFromBytes(183, x - effect2Offsets[sequence[this.effect2Frame]][flip ? 1 : 0], y + effect2Offsets[sequence[this.effect2Frame]][3], effect2Rects[sequence[this.effect2Frame]], 36, flip ? (byte) 1 : (byte) 0, depth);
    }

    /**
     * Three-frame loop advanced per call, wrapping from 2 back to 0, and mirrored with the unit's
     * facing.
     */
    public void drawEffect3(int x, int y, int depth, boolean flip) {
        byte[] sequence = new byte[]{0, 1, 2};
        if (++this.effect3Frame >= sequence.length) {
            this.effect3Frame = 0;
        }

        SpriteRenderer.queueImageFromBytes(184, x - effect3Offsets[sequence[this.effect3Frame]][flip ? 1 : 0], y + effect3Offsets[sequence[this.effect3Frame]][3], effect3Rects[sequence[this.effect3Frame]], 36, flip ? (byte) 1 : (byte) 0, depth);
    }

    /**
     * Queues every part of one frame. The layout row holds groups of five, so a row of length 15
     * draws three parts in order.
     */
    public void drawPart(int x, int y, int frameIndex, int depth) {
        if (frameIndex >= 0) {
            // each part entry: part id, x offset, y offset, mirrored x offset, transform
            for (int i = 0; i < this.partLayout[frameIndex].length; i += 5) {
                // XOR 1 toggles the lowest transform bit when facing left: a stored 0 becomes 1
                // and a stored 1 becomes 0, so parts already mirrored in the data flip back.
                this.partTransform = (byte) (this.facingLeft ? this.partLayout[frameIndex][i + 4] ^ 1 : this.partLayout[frameIndex][i + 4]);
                byte partId = this.partLayout[frameIndex][i];
                // Facing left reads the mirrored x column (i + 3) instead of i + 1; the part id
                // picks the source rectangle from spriteParts.
                SpriteRenderer.queueImageRegion(this.imageId, x + this.partLayout[frameIndex][i + (this.facingLeft ? 3 : 1)], y + this.partLayout[frameIndex][i + 2], this.spriteParts[partId][0], this.spriteParts[partId][1], this.spriteParts[partId][2], this.spriteParts[partId][3], 36, this.partTransform, depth);
            }

        }
    }

    /**
     * Applies one hit and starts the reaction animation. A unit at zero hp ignores it. A dodgeable
     * hit may be dodged with a sway and no damage; otherwise guard and crit adjust the amount
     * before hp is reduced.
     */
    public void takeDamage(int damage, boolean critical, boolean dodgeable, boolean guardable) {
        if (this.hp <= 0) {
            ;
        } else if (dodgeable && EventScript.randomBetween(0, 100) < this.getTotalDodge()) {
            this.setState((byte) 7);
            GameScene.addEffect(this.originX, this.originY - 40, 31, 0);
        } else {
            // Halving keeps at least 1, so 7 becomes 3 and 1 stays 1; zero damage skips the guard
            // step and stays zero.
            if (guardable && this.guarding && damage != 0) {
                damage = Math.max(1, damage / 2);
            }

            // Doubling comes after guarding: a guarded critical 7 deals 3 * 2 = 6.
            if (critical) {
                damage *= 2;
            }

            // lost is the hp actually removed after clamping at zero, so hp 5 hit for 12 shows 5,
            // not 12.
            int oldHp = this.hp;
            this.hp = Math.max(0, this.hp - damage);
            int lost = oldHp - this.hp;
            GameScene.addEffect(this.originX, this.originY - 25, 25, 0);
            // A guarding unit always plays the short hit pose; otherwise a critical plays
            // knockback and a normal hit plays the shake. Criticals and normal hits use different
            // number styles.
            if (critical) {
                if (this.guarding) {
                    this.setState((byte) 4);
                } else {
                    this.setState((byte) 6);
                }

                GameScene.addNumberEffect(103, lost, this.originX, this.originY - 40);
            } else {
                if (this.guarding) {
                    this.setState((byte) 4);
                } else {
                    this.setState((byte) 5);
                }

                GameScene.addNumberEffect(108, lost, this.originX, this.originY - 40);
            }

            // Any landed hit clears row 2, one of the two rows that block the unit's turn.
            if (this.effects[2][0] > 0) {
                this.effects[2][0] = 0;
            }

        }
    }

    /**
     * Applies poisonDamage, which applyEffects must have set this turn, and plays the shake. The
     * number shown is poisonDamage itself, not the hp actually lost after clamping at zero.
     */
    public void takeStatusDamage() {
        this.hp = Math.max(0, this.hp - this.poisonDamage);
        this.setState((byte) 5);
        GameScene.addNumberEffect(108, this.poisonDamage, this.originX, this.originY - 40);
        // As with a direct hit, taking this damage clears row 2.
        if (this.effects[2][0] > 0) {
            this.effects[2][0] = 0;
        }

    }

    /**
     * Restores mp then hp, each as a flat amount plus a percentage of the adjusted cap, clamped to
     * that cap. doubled multiplies only the hp gain.
     */
    public void restore(int hpAmount, int hpPercent, int mpAmount, int mpPercent, boolean doubled) {
        int textOffset = 0;
        int oldMp = this.mp;
        int mpCap = this.getMaxMp();
        // Integer percent: with a cap of 90, amount 5 and 25 percent, the gain is 5 + 2250 / 100 =
        // 27.
        this.mp += mpAmount + mpPercent * mpCap / 100;
        this.mp = Math.min(mpCap, this.mp);
        int gainedMp = this.mp - oldMp;
        if (mpAmount > 0 || mpPercent > 0) {
            GameScene.addNumberEffect(129, gainedMp, this.originX, this.originY - 40);
            // When both numbers are shown, the hp number is raised 10 pixels so it does not
            // overlap the mp number.
            textOffset -= 10;
        }

        int oldHp = this.hp;
        int hpCap = this.getMaxHp();
        // Example: amount 30 and 10 percent of a 400 cap, doubled, gives (30 + 40) * 2 = 140.
        this.hp += (hpAmount + hpPercent * hpCap / 100) * (doubled ? 2 : 1);
        this.hp = Math.min(hpCap, this.hp);
        int gainedHp = this.hp - oldHp;
        if (hpAmount > 0 || hpPercent > 0) {
            // The displayed gain is after clamping, so a unit already at full hp shows 0.
            GameScene.addNumberEffect(109, gainedHp, this.originX, this.originY - 40 + textOffset);
        }
    }

    /**
     * Applies one item's fields from GameScene.items: current hp and mp are restored as in restore
     * but shows no numbers, and base max hp, max mp and speed are raised permanently.
     */
    public void applyItem(int itemId) {
        BattleUnit item = GameScene.items[itemId];
        short hpAmount = item.hpGain;
        short hpPercent = item.hpPercent;
        short mpAmount = item.mpGain;
        short mpPercent = item.mpPercent;
        short maxHpBonus = item.maxHpGain;
        short maxMpBonus = item.maxMpGain;
        short speedBonus = item.speedGain;
        // The caps are read before the max bonuses are added, so hp 100 of 200 with +50 hp and +20
        // max hp ends at 150 of 220, not filled to the new cap.
        int hpCap = this.getMaxHp();
        this.hp += hpAmount + hpPercent * hpCap / 100;
        this.hp = Math.min(hpCap, this.hp);
        int mpCap = this.getMaxMp();
        this.mp += mpAmount + mpPercent * mpCap / 100;
        this.mp = Math.min(mpCap, this.mp);
        this.maxHp += maxHpBonus;
        this.maxMp += maxMpBonus;
        this.speed += speedBonus;
    }

    /**
     * Damage is the skill's bonus times the attacker's level plus its power: bonus 3 at level 10
     * with power 20 removes 50. hp is capped only above, so a negative value heals up to the cap.
     */
    public void applySkill(Monster attacker, int skillId) {
        HeroStats skill = GameScene.skills[skillId];
        int damage = skill.bonus * attacker.level + skill.power;
        this.hp = Math.min(this.getMaxHp(), this.hp - damage);
    }

    /**
     * Jumps straight to targetLevel: each stat gains the difference of its level formula between
     * the two levels, hp and mp refill, and every skill learned at a level passed is added. exp is
     * left as it is.
     */
    public void levelUp(int targetLevel) {
        if (targetLevel > this.level) {
            // The clamp comes after the comparison, so a target above Battle.MAX_LEVEL still
            // raises the level, but only to the maximum.
            targetLevel = Math.min(targetLevel, Battle.MAX_LEVEL);
            // Example for type 0 going from level 3 to 5: strength gains (16 + 80) - (16 + 48) =
            // 32, and max hp gains 800 - 560 = 240.
            this.strength += this.strengthForLevel(this.type, targetLevel) - this.strengthForLevel(this.type, this.level);
            this.defense += this.defForLevel(this.type, targetLevel) - this.defForLevel(this.type, this.level);
            this.maxHp += this.maxHpForLevel(this.type, targetLevel) - this.maxHpForLevel(this.type, this.level);
            this.maxMp += this.maxMpForLevel(this.type, targetLevel) - this.maxMpForLevel(this.type, this.level);
            this.hp = this.getMaxHp();
            this.mp = this.getMaxMp();

            // Runs through each level from level + 1 to targetLevel inclusive, so a skill tied to
            // any skipped level is learned once.
            for (int lv = this.level + 1; lv < targetLevel + 1; ++lv) {
                int skillId = this.findSkill(this.type, lv);
                if (skillId != -1) {
                    this.addSkill((byte) skillId);
                }
            }

            this.level = targetLevel;
            // Recomputed for the new level so that advanceLevel and the exp checks use the right
            // threshold.
            this.nextLevelExp = this.expFor(this.type, this.level);
        }
    }

    /**
     * Raises the level by exactly one, applies the stat differences, refills hp and mp and carries
     * over surplus exp. Returns the id of a newly learned skill, or -1 when that level teaches
     * none.
     */
    public int advanceLevel() {
        this.strength += this.strengthForLevel(this.type, this.level + 1) - this.strengthForLevel(this.type, this.level);
        this.defense += this.defForLevel(this.type, this.level + 1) - this.defForLevel(this.type, this.level);
        this.maxHp += this.maxHpForLevel(this.type, this.level + 1) - this.maxHpForLevel(this.type, this.level);
        this.maxMp += this.maxMpForLevel(this.type, this.level + 1) - this.maxMpForLevel(this.type, this.level);
        this.hp = this.getMaxHp();
        this.mp = this.getMaxMp();
        // Surplus carries over: exp 250 against a threshold of 176 leaves 74; the result is never
        // negative.
        this.exp = Math.max(0, this.exp - this.nextLevelExp);
        ++this.level;
        // Reaching the level cap discards any carried exp, and expFor then returns the fixed 99999
        // threshold.
        if (this.level >= Battle.MAX_LEVEL) {
            this.exp = 0;
        }

        this.nextLevelExp = this.expFor(this.type, this.level);
        int skillId = this.findSkill(this.type, this.level);
        if (skillId != -1) {
            this.addSkill((byte) skillId);
        }

        return skillId;
    }

    /**
     * The curve ignores typeId. Below level 35 it is (40(lv + 1) + 8 * lv(lv + 1) / 2) * 2, so
     * level 0 needs 80, level 1 needs 176 and level 10 needs 1760.
     */
    public int expFor(int typeId, int lv) {
        if (lv < 35) {
            // lv * (lv + 1) is always even, so dividing by 2 is exact before the multiplication by
            // 8.
            return ((lv + 1) * 40 + lv * (lv + 1) / 2 * 8) * 2;
        } else if (lv < Battle.MAX_LEVEL) {
            // From level 35 up to the cap the same base is multiplied by 5 instead of 2; level 35
            // needs (1440 + 630 * 8) * 5 = 32400.
            return ((lv + 1) * 40 + lv * (lv + 1) / 2 * 8) * 5;
        } else {
            return 99999;
        }
    }

    /**
     * Each of these four formula methods is linear in the level for types 0 to 3 and returns 0 for
     * any other type, so level changes leave those types' stats unchanged. Callers use only
     * differences between two levels.
     */
    public int strengthForLevel(int typeId, int lv) {
        switch (typeId) {
            case 0:
                return 16 + 16 * lv;
            case 1:
                return 10 + 10 * lv;
            case 2:
                return 12 + 8 * lv;
            case 3:
                return 8 + 8 * lv;
            default:
                return 0;
        }
    }

    /**
     * Example: type 0 at level 4 has 6 + 24 = 30 defense by formula.
     */
    public int defForLevel(int typeId, int lv) {
        switch (typeId) {
            case 0:
                return 6 + 6 * lv;
            case 1:
                return 4 + 4 * lv;
            case 2:
                return 4 + 4 * lv;
            case 3:
                return 4 + 4 * lv;
            default:
                return 0;
        }
    }

    /**
     * Example: type 0 at level 1 gives 200 + 120 = 320.
     */
    public int maxHpForLevel(int typeId, int lv) {
        switch (typeId) {
            case 0:
                return 200 + 120 * lv;
            case 1:
                return 90 + 90 * lv;
            case 2:
                return 100 + 100 * lv;
            case 3:
                return 110 + 110 * lv;
            default:
                return 0;
        }
    }

    /**
     * Type 2 has the largest mp growth, 120 per level from a base of 200.
     */
    public int maxMpForLevel(int typeId, int lv) {
        switch (typeId) {
            case 0:
                return 40 + 40 * lv;
            case 1:
                return 100 + 100 * lv;
            case 2:
                return 200 + 120 * lv;
            case 3:
                return 60 + 60 * lv;
            default:
                return 0;
        }
    }

    /**
     * Returns the id of the skill a type learns at exactly level lv, or -1. Each table lists every
     * level once, so at most one skill can match; for example type 1 at level 10 returns 15.
     */
    public int findSkill(int typeId, int lv) {
        // pairs of {skill id, level at which it is learned}
        byte[][] table = null;
        switch (typeId) {
            case 0:
                table = new byte[][]{new byte[]{0, 1}, new byte[]{1, 10}, new byte[]{3, 18}, new byte[]{4, 26}, new byte[]{5, 36}, new byte[]{6, 42}};
                break;
            case 1:
                table = new byte[][]{new byte[]{14, 5}, new byte[]{15, 10}, new byte[]{16, 17}, new byte[]{18, 25}, new byte[]{17, 34}, new byte[]{20, 40}, new byte[]{19, 44}};
                break;
            case 2:
                table = new byte[][]{new byte[]{7, 5}, new byte[]{8, 10}, new byte[]{12, 12}, new byte[]{10, 35}, new byte[]{11, 40}, new byte[]{9, 44}};
                break;
            case 3:
                table = new byte[][]{new byte[]{22, 18}, new byte[]{23, 21}, new byte[]{24, 24}, new byte[]{25, 26}, new byte[]{27, 28}, new byte[]{26, 32}};
        }

        // Linear scan; the table order follows the learn levels, but the search does not depend on
        // that order.
        for (int i = 0; i < table.length; ++i) {
            if (table[i][1] == lv) {
                return table[i][0];
            }
        }

        return -1;
    }

    /**
     * Appends by copying into an array one longer; an id already present is not checked for, so it
     * can be added twice.
     */
    public void addSkill(byte id) {
        if (this.skillIds == null) {
            this.skillIds = new byte[]{id};
        } else {
            byte[] grown = new byte[this.skillIds.length + 1];
            System.arraycopy(this.skillIds, 0, grown, 0, this.skillIds.length);
            grown[this.skillIds.length] = id;
            this.skillIds = grown;
        }
    }

    /**
     * Removes the given id when it is present. Does nothing on a null list or a missing id, and
     * sets the list to null when its last entry is removed.
     */
    public void removeSkill(byte id) {
        if (this.skillIds == null) {
            ;
        } else {
            boolean found = false;

            for (int i = 0; i < this.skillIds.length; ++i) {
                if (id == this.skillIds[i]) {
                    found = true;
                }
            }

            // The presence check comes first so that a missing id never shrinks the array and
            // drops a valid entry.
            if (found) {
                if (this.skillIds.length == 1) {
                    this.skillIds = null;
                } else {
                    // Copies the other ids in their original order into an array one shorter.
                    byte[] shrunk = new byte[this.skillIds.length - 1];
                    int count = 0;

                    for (int i = 0; i < this.skillIds.length && count < shrunk.length; ++i) {
                        if (id != this.skillIds[i]) {
                            shrunk[count] = this.skillIds[i];
                            ++count;
                        }
                    }

                    this.skillIds = shrunk;
                }
            }
        }
    }

    /**
     * Base strength plus the attack bonus of every filled slot, then scaled by the row 0 buff
     * percentage with integer division.
     */
    public int getTotalStrength() {
        int total = this.strength;

        for (int slot = 0; slot < this.equipSlots.length; ++slot) {
            if (this.equipSlots[slot] != -1) {
                total += GameScene.equips[this.equipSlots[slot]].attackBonus;
            }
        }

        // Example: base 50 plus 10 from equipment with a 20 percent buff gives 60 * 120 / 100 =
        // 72; a negative amount lowers the total the same way.
        if (this.buffs[0][0] > 0) {
            total = total * (100 + this.buffs[0][1]) / 100;
        }

        return total;
    }

    /**
     * Same pattern as strength: equipment defense bonuses first, then the row 1 buff percentage.
     */
    public int getTotalDefense() {
        int total = this.defense;

        for (int slot = 0; slot < this.equipSlots.length; ++slot) {
            if (this.equipSlots[slot] != -1) {
                total += GameScene.equips[this.equipSlots[slot]].defenseBonus;
            }
        }

        if (this.buffs[1][0] > 0) {
            total = total * (100 + this.buffs[1][1]) / 100;
        }

        return total;
    }

    /**
     * Equipment speed bonuses, then the row 2 buff percentage.
     */
    public int getTotalSpeed() {
        int total = this.speed;

        for (int slot = 0; slot < this.equipSlots.length; ++slot) {
            if (this.equipSlots[slot] != -1) {
                total += GameScene.equips[this.equipSlots[slot]].speedBonus;
            }
        }

        if (this.buffs[2][0] > 0) {
            total = total * (100 + this.buffs[2][1]) / 100;
        }

        return total;
    }

    /**
     * Unlike the other stats, the row 3 buff adds flat points. The sum is capped at 100 only when
     * the buff is active.
     */
    public int getTotalDodge() {
        int total = this.dodge;

        for (int slot = 0; slot < this.equipSlots.length; ++slot) {
            if (this.equipSlots[slot] != -1) {
                total += GameScene.equips[this.equipSlots[slot]].dodgeBonus;
            }
        }

        // Example: 10 base plus 5 from equipment plus a buff of 90 gives min(105, 100) = 100.
        if (this.buffs[3][0] > 0) {
            total = Math.min(total + this.buffs[3][1], 100);
        }

        return total;
    }

    /**
     * Base max hp plus each filled slot's hp bonus; buffs do not affect it. restore, applyItem,
     * applySkill and the constructor clamp against this value rather than the raw field.
     */
    public int getMaxHp() {
        int total = this.maxHp;

        for (int slot = 0; slot < this.equipSlots.length; ++slot) {
            if (this.equipSlots[slot] != -1) {
                total += GameScene.equips[this.equipSlots[slot]].hpBonus;
            }
        }

        return total;
    }

    /**
     * Base max mp plus each filled slot's mp bonus, used as the mp cap throughout.
     */
    public int getMaxMp() {
        int total = this.maxMp;

        for (int slot = 0; slot < this.equipSlots.length; ++slot) {
            if (this.equipSlots[slot] != -1) {
                total += GameScene.equips[this.equipSlots[slot]].mpBonus;
            }
        }

        return total;
    }

    /**
     * Reports whether the unit is immune to the given status type, either by its type id or
     * through equipment.
     */
    public boolean resistsStatus(int statusType) {
        // Type ids 4 to 24 and 91 are immune to every status regardless of equipment.
        if (this.type >= 4 && this.type <= 24 || this.type == 91) {
            return true;
        } else {
            for (int slot = 0; slot < this.equipSlots.length; ++slot) {
                // A filled slot grants immunity when its item names this status type, or when it
                // names 8, which matches any type passed in.
                if (this.equipSlots[slot] != -1 && (GameScene.equips[this.equipSlots[slot]].immuneStatus == statusType || GameScene.equips[this.equipSlots[slot]].immuneStatus == 8)) {
                    return true;
                }
            }

            return false;
        }
    }
}
