/**
 * Every field stays 0 until it is set.
 */
public class BattleUnit extends Entry {
  short targetMode;
  short menuLocked;
  short attack;
  short hpGain;
  short hpPercent;
  short mpGain;
  short mpPercent;
  short maxHpGain;
  short maxMpGain;
  short accuracy;
  short resist;
  short speedGain;
  short reusable;
  short cureMode;
}
