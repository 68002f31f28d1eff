/*
 * Builds a fixed catalog of nineteen bonfires from parallel lists, tracks at most one lit bonfire
 * with a countdown, and runs a reward table tied to the Mahogany Log bonfire. setActiveBonfire
 * starts the countdown from calculateTime. Each reduceTime call takes one unit off and queues
 * checkBurnOut on the UI thread, which either refreshes the bonfire display or ends the bonfire.
 * Lighting and burning out both call refreshStats, so stats gain or drop the bonfire.
 * checkElvenTable reads the lit bonfire through currentActiveBonfire and picks a reward index with
 * pickLootRoll.
 */
package uk.lansadex.cherrytree_idletextrpg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Bonfires {

    /**
     * Filled once by createBonfires in list order, so index i here matches index i of every
     * per-bonfire list.
     */
    List<Bonfire> allBonfires = new ArrayList<>();
    /**
     * Null when no bonfire is lit; checkBurnOut, currentActiveBonfire and reduceTime test it
     * before use.
     */
    Bonfire activeBonfire = null;
    /**
     * Remaining burn units for activeBonfire, reset to 0 by endBonfire; it can dip below 0 if
     * reduceTime runs again before the queued check ends the bonfire.
     */
    long activeBonfireTimeRemaining = 0;
    /**
     * Parallel per-bonfire tables: entry i of each list belongs to the same bonfire, and each list
     * holds nineteen entries. createBonfires loops over bonfireLogs, so any list shorter than it
     * makes get throw IndexOutOfBoundsException.
     */
    List<String> bonfireLogs;
    List<Integer> bonfireLevels;
    List<Long> bonfireLogsRequired;
    List<String> bonfireSecondary;
    List<Long> bonfireSecondaryAmount;
    List<Long> bonfireBurnTime;
    List<String> bonfireBenefit;
    List<Integer> bonfireDamageReduction;
    MainActivity activity;

    public Bonfires(MainActivity activity) {
        bonfireLogs = new ArrayList<>(Arrays.asList("Evergreen Log", "Oak Log", "Pine Log", "Maple Log", "Birch Log", "Spruce Log", "Fir Log", "Ash Log", "Willow Log", "Eucalyptus Log", "Elder Log", "Redwood Log", "Cedar Log", "Cherry Blossom Log", "Mahogany Log", "Chestnut Log", "Magnolia Log", "Ginkgo Log", "Sandalwood Log"));
        bonfireLevels = new ArrayList<>(Arrays.asList(1, 12, 25, 35, 42, 50, 62, 69, 76, 85, 91, 96, 102, 110, 115, 121, 125, 129, 138));
        bonfireLogsRequired = new ArrayList<>(Arrays.asList(100L, 130L, 160L,190L,220L,250L,280L,310L,340L,370L,400L,430L,460L,490L,520L,550L,580L,610L,640L));
        bonfireSecondary = new ArrayList<>(Arrays.asList("Stone Block", "Molten Glass", "Bestiary", "Coin Purse", "Steel Bar", "Super Defence Potion", "Thieving Potion", "Drakes Compass", "Dragonhide Boots", "Chestnut Bow", "Wine", "Soul Gem", "Super Power Stone", "Extreme Luck Potion", "Luck Potion", "Soul Thread", "Golden Touch Potion", "Elven Armour Fragment", "Soul Reaper Potion"));
        bonfireSecondaryAmount = new ArrayList<>(Arrays.asList(100L, 50L, 100L, 50L, 200L, 25L, 50L, 1L, 50L, 75L, 250L, 50L, 10L, 75L, 100L, 50L, 50L, 75L, 50L));
        bonfireBurnTime = new ArrayList<>(Arrays.asList(1800L, 1200L, 1200L, 600L, 600L, 1800L, 1200L, 900L, 300L, 1200L, 1800L, 1800L, 1200L, 1800L, 1200L, 600L, 900L, 1200L, 1800L));
        bonfireBenefit = new ArrayList<>(Arrays.asList( "Grants a 10% chance to double all drops from the Farm (Multiplier applied at base)",
                                                        "Increases the base experience earned by 20%",
                                                        "Grants a 5% chance when completing daily challenges to earn double Challenge Coins (Works on skip and manual)",
                                                        "Grants a 0.1% chance while skilling to find an item required for your current Base Camp level (Forestry, Thieving, Mining, Fishing) (Capped at Base Camp Level 50)",
                                                        "Doubles all Eagles Nests found during Forestry",
                                                        "Grants a 10% dodge chance during combat",
                                                        "Grants a 5% chance to double drops during Safecracking",
                                                        "Grants a 5% chance to double drops during Exploration",
                                                        "Grants a 2% chance when sending Friendship Coins to receive a Friendship Gift",
                                                        "Grants a 5% chance to double drops in the Immortal Realm",
                                                        "Increases all damage dealt by 10%",
                                                        "Increases the chance to find Special Currency during events by 10%",
                                                        "Increases the damage cap by 10%",
                                                        "Increases the chance to find Secret Rares by 10%",
                                                        "Grants a 5% chance when killing enemies in the Immortal Realm to access a special Elven Drop Table",
                                                        "Grants a 25% chance to reflect insta kills in the Shadow Realm back at the enemy",
                                                        "All Golden Tools grant 10% more Gold",
                                                        "Reduces the freeze chance of enemies in the Frost Realm by 2% each",
                                                        "Reduces the freeze time in the Frost Realm from 4 seconds to 2 seconds"));
        bonfireDamageReduction = new ArrayList<>(Arrays.asList(2, 5, 8, 10, 12, 15, 18, 20, 22, 25, 30, 32, 35, 40, 45, 50, 60, 75, 90));

        // Reward table, parallel by index; an item may appear more than once, as Elven Crystal
        // does at index 3 with 100 and at index 6 with 10, each with its own threshold.
        elvenLootItems = new ArrayList<>(Arrays.asList("Eternal Berserker Ring", "Berserker Ring", "Eternal Ring", "Elven Crystal", "Elven Weapon Fragment", "Elven Armour Fragment", "Elven Crystal", "Elven Chest", "Elven Key"));
        elvenLootAmounts = new ArrayList<>(Arrays.asList(1L, 1L, 1L, 100L, 10L, 10L, 10L, 10L, 10L));

        // Ascending cumulative thresholds: pickLootRoll returns the first index whose value is at
        // or above the roll, so each item's share is the gap to the previous value, e.g. Elven Key
        // covers rolls above 32.21 up to 52.21.
        elvenLootOdds = new ArrayList<>(Arrays.asList(0.01f, 0.11f, 0.21f, 1.21f, 4.21f, 7.21f, 12.21f, 32.21f, 52.21f));

        this.activity = activity;

        // Runs after every table is filled, since createBonfires reads them all.
        createBonfires();
    }

    private void createBonfires() {
        for (int i = 0; i < bonfireLogs.size(); i++) {
            allBonfires.add(new Bonfire(bonfireLogs.get(i),
                    bonfireSecondary.get(i),
                    bonfireLevels.get(i),
                    bonfireBenefit.get(i),
                    bonfireSecondaryAmount.get(i),
                    bonfireLogsRequired.get(i),
                    bonfireBurnTime.get(i),
                    bonfireDamageReduction.get(i)
            ));
        }
    }

    /**
     * The message must be shown before activeBonfire is cleared, because its text reads the name;
     * then the display is cleared and stats are refreshed without the bonfire.
     */
    private void endBonfire() {
        activity.showMessage("Your " + activeBonfire.name + " Bonfire has burnt out.");
        activeBonfire = null;
        activeBonfireTimeRemaining = 0;
        activity.bonfireDisplay.clear();
        activity.utils.refreshStats();
    }

    private void checkBurnOut() {
        // A second queued check can run after the first has ended the bonfire.
        if (activeBonfire == null) {
            return;
        }
        // Zero or below means burnt out; any time left only refreshes the display.
        if (activeBonfireTimeRemaining <= 0) {
            endBonfire();
        } else {
            activity.bonfireDisplay.update();
        }
    }

    /**
     * An empty string means nothing is burning, including a bonfire whose time has reached 0 but
     * whose queued check has not yet run; checkElvenTable compares names against this result.
     */
    public String currentActiveBonfire() {
        if (activeBonfire != null && activeBonfireTimeRemaining > 0){
            return activeBonfire.name;
        } else {
            return "";
        }
    }

    public Bonfire getActiveBonfire() {
        return activeBonfire;
    }
    /**
     * Replaces any lit bonfire at once, without a burn-out message; the bonfire must be non-null
     * because calculateTime reads its burnTime. The time is fixed here, so changing equipment
     * later does not alter the remaining time.
     */
    public void setActiveBonfire(Bonfire bonfire) {
        activeBonfire = bonfire;
        activeBonfireTimeRemaining = calculateTime(bonfire);
        activity.utils.refreshStats();
    }

    /**
     * Takes one unit per call. The check is posted to the UI thread because it shows messages and
     * touches bonfireDisplay, so it runs after this call returns.
     */
    public void reduceTime() {
        if (activeBonfire != null && activeBonfireTimeRemaining >= 0) {
            activeBonfireTimeRemaining--;
            activity.runOnUiThread(this::checkBurnOut);
        }
    }

    // The Birthday Helmet extends the burn time by half, or doubles it while the event is active
    public long calculateTime(Bonfire activeBonfire) {
        // Example: a burn time of 1800 becomes 2700 with the helmet and no event, or 3600 with the
        // helmet during an event; integer halving drops any odd remainder.
        long returnTime = activeBonfire.burnTime;

        if (activity.equippedItems.contains("Birthday Helmet")) {
            if (activity.eventManager.isEventActive()) {
                returnTime += returnTime;
            } else {
                returnTime += (returnTime / 2);
            }
        }

        return returnTime;
    }

    List<String> elvenLootItems;
    List<Long> elvenLootAmounts;
    List<Float> elvenLootOdds;

    // Rolls up to the highest odds value and picks the first entry whose threshold covers the roll
    private int pickLootRoll() {
        // The roll starts at 0, and its upper bound comes from a helper given elvenLootOdds.
        float roll = activity.utils.randomFloat(0.0f, com.google.android.gms.internal.play_billing.i2_2.h(1, elvenLootOdds));

        // Example: a roll of 3.0 is above 0.01, 0.11, 0.21 and 1.21 but at most 4.21, so index 4,
        // 10 Elven Weapon Fragment, is chosen.
        for (int i = 0; i < elvenLootItems.size(); i++) {
            if (roll <= elvenLootOdds.get(i)) {
                return i;
            }
        }

        // A roll above every threshold falls back to the last entry instead of an invalid index.
        return elvenLootItems.size() - 1;
    }

    public void checkElvenTable() {
        // Acts only while a bonfire named Mahogany Log is burning with time left.
        if ("Mahogany Log".equals(currentActiveBonfire())) {
            // Passes when randomInt(1, 100) returns 5 or less.
            if (activity.randomInt(1, 100) <= 5) {
                int returnIndex = pickLootRoll();

                if (returnIndex < 0 || returnIndex >= elvenLootItems.size()) {
                    return;
                }
                String rewardTitle = elvenLootItems.get(returnIndex);
                long rewardAmount = elvenLootAmounts.get(returnIndex);

                // A reward whose item name the activity does not know is dropped with no message.
                if (activity.itemExists(rewardTitle)) {
                    activity.addItem(rewardAmount, rewardTitle, false);

                    // The first three entries, the single rings, get an icon message; the rest get
                    // a plain one.
                    if (returnIndex < 3){
                        int icon = activity.getItemIcon(rewardTitle);
                        activity.showIconMessage(icon, "Bonfire Loot!", "The warmth of your bonfire rewards you with " + activity.formatNumber(rewardAmount) + "x " + rewardTitle + "!");
                    } else {
                        activity.showMessage("The warmth of your bonfire rewards you with " + activity.formatNumber(rewardAmount) + "x " + rewardTitle + "!");
                    }
                }
            }
        }
    }
}
