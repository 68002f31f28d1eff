package uk.lansadex.cherrytree_idletextrpg;

import android.widget.TextView;

/**
 * The player's stats that the game shows, and random numbers.
 */
public class GameUtils {

    private final MainActivity activity;
    /** The damage reduction that the burning bonfire gives. */
    int damageReduction = 0;

    public GameUtils(MainActivity activity) {
        this.activity = activity;
    }

    /** Recomputes the stats from what is active now and shows them. */
    public void refreshStats() {
        Bonfire bonfire = activity.bonfires.getActiveBonfire();
        damageReduction = bonfire == null ? 0 : bonfire.damageReduction;
        ((TextView) activity.findViewById(R.id.stats)).setText("Damage Reduction: " + damageReduction
                + "   Devotion Points: " + MainActivity.formatNumber((long) activity.devotionManager.devotionPoints));
    }

    public float randomFloat(float min, float max) {
        return min + activity.random.nextFloat() * (max - min);
    }
}
