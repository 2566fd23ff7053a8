/**
 * Entry subtype that adds numeric fields for slot, required level, owner, stat bonuses and a
 * status type with its rate, plus named integer constants; it has no behavior, so callers read and
 * write the fields directly.
 */
public class Flags extends Entry {

  int immuneStatus;
  int slot;
  int requiredLevel;
  int owner;
  int attackBonus;
  int defenseBonus;
  int speedBonus;
  int dodgeBonus;
  int hpBonus;
  int mpBonus;
  int statusType;
  int statusRate;
  public static final int FLAG_NONE = 0;
  public static final int FLAG_FIRST = 1;
  public static final int FLAG_SECOND = 2;
  public static final int FLAG_THIRD = 3;
  public static final int KIND_ZERO = 0;
  public static final int KIND_ONE = 1;
  public static final int KIND_TWO = 2;
  public static final int LEVEL_TWO = 2;
  public static final int MODE_TWO = 2;
}
