package uk.lansadex.cherrytree_idletextrpg;

/**
 * One devotion: the Devotion level it needs, its strength (which sets its drain), its benefit and
 * its type (which sets what it conflicts with).
 */
public class Devotion {
    DevotionManager manager;
    String name;
    int level;
    String strength;
    String benefit;
    String type;

    public Devotion(DevotionManager manager, String name, int level, String strength, String benefit, String type) {
        this.manager = manager;
        this.name = name;
        this.level = level;
        this.strength = strength;
        this.benefit = benefit;
        this.type = type;
    }
}
