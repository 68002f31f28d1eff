package uk.lansadex.cherrytree_idletextrpg;

/**
 * One bonfire: the log it burns and how many, the secondary item and amount it needs, the
 * level it needs, its benefit, its burn time in seconds and the damage reduction it gives.
 */
public class Bonfire {
    String name;
    String secondary;
    int level;
    String benefit;
    long secondaryAmount;
    long logsRequired;
    long burnTime;
    int damageReduction;

    public Bonfire(String name, String secondary, int level, String benefit, long secondaryAmount, long logsRequired, long burnTime, int damageReduction) {
        this.name = name;
        this.secondary = secondary;
        this.level = level;
        this.benefit = benefit;
        this.secondaryAmount = secondaryAmount;
        this.logsRequired = logsRequired;
        this.burnTime = burnTime;
        this.damageReduction = damageReduction;
    }
}
