package uk.lansadex.cherrytree_idletextrpg;

/**
 * Combat: the monsters fought in the battle areas.
 */
public class CombatManager {

    /** A monster: the area it lives in and its combat level. */
    public static class Monster {
        String area;
        int combatLevel;

        public Monster(String area, int combatLevel) {
            this.area = area;
            this.combatLevel = combatLevel;
        }

        public int getCombatLevel() {
            return combatLevel;
        }
    }
}
