/**
 * Holds one entry's title, description and numeric settings as fields with no logic.
 */
public class HeroStats {
    String title;
    String description;
    short targetMode;
    short menuLocked;
    short animKind;
    short effectId;
    short hitEffectId;
    short hpCost;
    short mpCost;
    short damageMode;
    short power;
    short bonus;
    short attackBuff;
    short defenseBuff;
    short speedBuff;
    short dodgeBuff;
    short statusRate;
    short critBonus;
    short statusType;
    short statusTurns;
    short cureMode;
}
