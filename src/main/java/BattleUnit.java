public class BattleUnit extends Entry {
  short maxHp;
  short maxMp;
  short attack;
  short defense;
  short speed;
  short magic;
  short luck;
  short level;
  short evade;
  short accuracy;
  short resist;
  short agility;
  short exp;
  short gold;
}
