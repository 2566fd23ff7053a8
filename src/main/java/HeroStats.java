public class HeroStats {
    String title;
    String description;
    short maxHp;
    short maxMp;
    short attack;
    short defense;
    short speed;
    short magic;
    short luck;
    short agility;
    short evasion;
    short accuracy;
    short critRate;
    short resistFire;
    short resistIce;
    short resistWind;
    short resistEarth;
    short weight;
    short level;
    short exp;
    short gold;
}
