/*
 * Runs the Devotion skill: devotions the player switches on drain Devotion Points and grant
 * combat, gathering, crafting, loot, experience and gold modifiers, and a soul-offering altar
 * turns owned soul items into Devotion experience. Devotion objects are built from parallel
 * definition lists into allDevotions. The selector screen enables and disables them, while other
 * game code asks the check and get methods, which mostly test active devotions by name through
 * isActive. Points drain through reducePoints and refill at the altar on a level-scaled cooldown,
 * and running out clears every devotion. Offering sessions live on the activity's offeringSession,
 * which this class starts, stops and processes one soul at a time on the UI thread, while
 * checkSoulOffering decides soul drops from monsters by area.
 */
package uk.lansadex.cherrytree_idletextrpg;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import util.TextHelper;

public class DevotionManager {

    /**
     * Devotions currently switched on. A copy-on-write set lets loops such as reducePoints and the
     * bonus checks iterate a snapshot while another thread adds or removes entries, at the cost of
     * a copy on every change.
     */
    final Set<Devotion> activeDevotions;
    List<String> soulOffering;
    List<String> soulOfferingArea;
    ConstraintLayout devotionSkillProgress;
    TextView devotionSpinner;
    TextView devotionSoulName;
    TextView devotionSoulExp;
    TextView devotionSoulCount;
    TextView devotionOfferButton;
    TextView devotionRestoreButton;
    ImageView devotionSoulIcon;
    MainActivity activity;
    /**
     * Current and maximum Devotion Points. Both start at 10, and an altar restore sets
     * devotionPoints back to maxDevotionPoints.
     */
    float devotionPoints = 10;
    float maxDevotionPoints = 10;
    float devotionPointIncrease = 10;
    private final Map<Devotion, TextView> devotionButtons;
    private final Map<Devotion, View> devotionRows;
    ScrollView devotionAlter;
    private LinearLayout devotionSelectorContainer;
    /**
     * Devotion definitions as parallel lists: entry i of devotionNames, devotionLevels,
     * devotionStrengths, devotionBenefits and devotionTypes together form one Devotion in
     * createDevotions. The names are also the keys that isActive looks up, so renaming an entry
     * here breaks every check that uses the old name.
     */
    List<String> devotionNames = new ArrayList<>(Arrays.asList("Minor Precision", "Sacred Wisdom", "Minor Strength", "Treasure Seeker", "Gentle Hands", "Minor Protection", "Sacred Collector", "Minor Archery", "Blessed Artisan", "Casket Hunter", "Minor Power", "Slayers Blessing", "Golden Blessing", "Divine Precision", "Divine Wisdom", "Divine Strength", "Treasure Hunter", "Blessed Hands", "Divine Protection", "Divine Collector", "Divine Archery", "Divine Artisan", "Secret Seeker", "Divine Power", "Divine Offering", "Midas Touch", "Soul Catcher", "Celestial Precision", "Celestial Strength", "Treasure Collector", "Skilled Hands", "Celestial Protection", "Celestial Collector", "Celestial Archery", "Celestial Artisan", "Celestial Power", "Frost Shield", "Celestial Fortune", "Ice Rain", "Soul Harvester", "Divine Prosperity", "Wrath of the Gods", "Eternal Artisan", "Eternal Archery", "Eternal Gatherer", "Divine Retribution", "Eternal Treasure", "Touch of Death", "Eternal Power", "Divine Intervention", "Eternal Wealth"));
    List<Integer> devotionLevels = new ArrayList<>(Arrays.asList(1, 4, 7, 10, 14, 19, 22, 23, 25, 27, 29, 32, 34, 38, 43, 47, 51, 53, 55, 58, 59, 62, 64, 66, 69, 71, 75, 78, 81, 84, 87, 90, 93, 94, 96, 99, 101, 103, 105, 106, 108, 112, 116, 119, 121, 123, 125, 128, 131, 134, 136));
    /**
     * Strength sets both the point drain (see getReduction) and the activation check in
     * gotDevotionPoints.
     */
    List<String> devotionStrengths = new ArrayList<>(Arrays.asList("Minor", "Minor", "Minor", "Minor", "Minor", "Minor", "Minor", "Minor", "Minor", "Minor", "Minor", "Minor", "Minor", "Moderate", "Moderate", "Moderate", "Moderate", "Moderate", "Moderate", "Moderate", "Moderate", "Moderate", "Moderate", "Moderate", "Moderate", "Moderate", "Greater", "Greater", "Greater", "Greater", "Greater", "Greater", "Greater", "Greater", "Greater", "Greater", "Greater", "Greater", "Greater", "Supreme", "Supreme", "Supreme", "Supreme", "Supreme", "Supreme", "Supreme", "Supreme", "Supreme", "Supreme", "Supreme", "Supreme"));
    List<String> devotionBenefits = new ArrayList<>(Arrays.asList("Increases Attack by 5%", "Increases experience gained by 2%", "Increases Strength by 5%", "Grants a 1% chance to double loot from enemies", "Grants a 1% chance to save supplies when creating items", "Increases Defence by 5%", "Grants a 2% chance to double gathered skilling resources", "Increases Archery by 5%", "Grants a 1% chance to double all crafted items", "Increases the chance to find Treasure Scrolls by 10%", "Increases Attack, Strength and Defence by 5%", "Grants a 5% chance for Slayer kills to count as 2", "Golden Tools give 2% more Gold. Golden Touch Potions give 20% more Gold", "Increases Attack by 10%", "Increases experience gained by 10%", "Increases Strength by 10%", "Grants a 2% chance to double loot from enemies", "Grants a 2% chance to save supplies when creating items", "Increases Defence by 10%", "Grants a 5% chance to double gathered skilling resources", "Increases Archery by 10%", "Grants a 2% chance to double all crafted items", "Increases the chance to find Secret Rares by 10%", "Increases Attack, Strength and Defence by 10%", "Grants a 5% chance to not consume a Soul Offering", "Golden Tools give 5% more Gold. Golden Touch Potions give 40% more Gold", "Increases the chance to find Soul Offerings by 10%", "Increases Attack by 20%", "Increases Strength by 20%", "Grants a 3% chance to double loot from enemies", "Grants a 3% chance to save supplies when creating items", "Increases Defence by 20%", "Grants a 10% chance to double gathered skilling resources", "Increases Archery by 20%", "Grants a 3% chance to double all crafted items", "Increases Attack, Strength and Defence by 20%", "Avoids being frozen by enemies (Has a 1 Minute Cooldown)", "Golden Tools give 10% more Gold. Golden Touch Potions give 75% more Gold", "Grants a 5% chance per attack to freeze the enemy for 2 seconds", "Increases the chance to find Soul Offerings by 20%", "Grants a 5% chance to double loot from enemies", "Increases Attack, Strength and Defence by 35%", "Grants a 5% chance to double all crafted items", "Increases Archery by 50%", "Grants a 25% chance to double gathered skilling resources", "Grants a 5% chance per incoming attack to reflect 25% of the damage", "Grants a 10% chance to double loot from enemies", "Grants a 2% chance per attack to instantly kill the enemy", "Increases Attack, Strength and Defence by 50%", "Revives you to full health upon death (Has a 5 minute cooldown)", "Golden Tools give 20% more Gold. Golden Touch Potions give 100% more Gold"));
    /**
     * Type drives getConflictingDevotion, so only one devotion of each type can be active. For
     * example, Frost Shield, Ice Rain, Divine Retribution, Touch of Death and Divine Intervention
     * all share Special Ability and exclude each other.
     */
    List<String> devotionTypes = new ArrayList<>(Arrays.asList("Attack", "Experience", "Strength", "Loot", "Resource Saving", "Defence", "Gathering", "Archery", "Artisan", "Treasure", "Combat", "Slayer", "Gold", "Attack", "Experience", "Strength", "Loot", "Resource Saving", "Defence", "Gathering", "Archery", "Artisan", "Secrets", "Combat", "Devotion", "Gold", "Devotion", "Attack", "Strength", "Loot", "Resource Saving", "Defence", "Gathering", "Archery", "Artisan", "Combat", "Special Ability", "Gold", "Special Ability", "Devotion", "Loot", "Combat", "Artisan", "Archery", "Gathering", "Special Ability", "Loot", "Special Ability", "Combat", "Special Ability", "Gold"));
    public static final long SOUL_OFFERING_TIME = 2000;
    private static final int DEVOTION_ACTIVE_COLOUR = Color.rgb(123, 220, 153);
    List<Devotion> allDevotions = new ArrayList<>();
    String chosenOffering = "";
    private static final long FROST_SHIELD_COOLDOWN = 60 * 1000;
    private final static long DIVINE_INTERVENTION_COOLDOWN = 5 * 60 * 1000;
    /**
     * Cooldown timestamps start one full cooldown in the past so the first Frost Shield or Divine
     * Intervention can fire at once. With elapsedRealtime at 5000, 5000 - (-60000) = 65000, which
     * is not below 60000.
     */
    private long lastFrostShield = -FROST_SHIELD_COOLDOWN;
    private long lastDivineIntervention = -DIVINE_INTERVENTION_COOLDOWN;
    private static final long BASE_RESTORE_COOLDOWN = 10 * 1000;
    private static final long RESTORE_COOLDOWN_PER_LEVEL = 10 * 1000;
    /**
     * Elapsed-realtime moment when the altar can next restore points. It starts at 0, so the first
     * restore has no wait.
     */
    private long nextDevotionRestore;
    List<Integer> soulOfferingLevel;
    List<Long> soulOfferingExp;

    public DevotionManager(MainActivity activity) {
        // Soul data is held in four lists indexed together: soulOffering names, soulOfferingArea
        // where each soul drops, soulOfferingExp shown on the altar and soulOfferingLevel
        // required. Index i of each list describes the same soul.
        soulOffering = new ArrayList<>(Arrays.asList("Harvest Soul", "Wandering Soul", "Buried Soul", "Roaming Soul", "Scorched Soul", "Greater Harvest Soul", "Tormented Soul", "Royal Soul", "Elvish Soul", "Celestial Soul", "Corrupted Soul", "Winter Soul"));
        soulOfferingArea = new ArrayList<>(Arrays.asList("Farm", "Abandoned Village", "Caves", "Great Plains", "Dragon Island", "Elite Farm", "Slayer Dungeon", "Realm of the Kings", "Immortal Realm", "Kingdom of the Gods", "Shadow Realm", "Norvara"));
        soulOfferingExp = new ArrayList<>(Arrays.asList(3L, 5L, 9L, 13L, 18L, 24L, 37L, 60L, 140L, 600L, 6500L, 32000L));
        soulOfferingLevel = new ArrayList<>(Arrays.asList(1, 10, 20, 30, 40, 50, 60, 70, 80, 95, 110, 125));
        activeDevotions = new CopyOnWriteArraySet<>();
        devotionButtons = new HashMap<>();
        devotionRows = new HashMap<>();
        this.activity = activity;
        // Safe to call here because the devotion definition lists are field initializers, which
        // run before the constructor body.
        createDevotions();
    }


    /**
     * Milliseconds left before restoreDevotionPoints will refill, never negative. It reads the
     * same elapsedRealtime clock that nextDevotionRestore is set from, which keeps counting
     * through deep sleep and ignores wall-clock changes.
     */
    public long getRemainingRestoreCooldown() {
        long now = SystemClock.elapsedRealtime();
        return Math.max(0, this.nextDevotionRestore - now);
    }

    // The altar recharge time grows with the Devotion level (capped at 140).
    public long getRestoreCooldown() {
        int level = this.activity.getSkillLevel("Devotion");
        // Level 1 gives 10 s, level 50 gives 10 s + 49 × 10 s = 500 s, and any level from 140 up
        // gives 1400 s.
        int boostedLevel = Math.max(1, Math.min(140, level));
        return BASE_RESTORE_COOLDOWN + RESTORE_COOLDOWN_PER_LEVEL * (boostedLevel - 1);
    }

    /**
     * Wired to each row's activate button. The active set decides the direction, and both paths
     * call onDevotionsChanged only when something actually changed.
     */
    private void toggleDevotion(Devotion devotion, View button) {
        if (activeDevotions.contains(devotion)) {
            disableDevotion(devotion);
        } else {
            enableDevotion(devotion);
        }
    }

    /**
     * Rebuilds allDevotions from the parallel definition lists, clearing first so a second call
     * does not duplicate entries. The loop runs to the size of devotionNames, so the other lists
     * must be at least that long.
     */
    private void createDevotions() {
        if (!allDevotions.isEmpty()) {
            allDevotions.clear();
        }

        for (int i = 0; i < devotionNames.size(); i++) {
            allDevotions.add(new Devotion(this, devotionNames.get(i), devotionLevels.get(i), devotionStrengths.get(i), devotionBenefits.get(i), devotionTypes.get(i)));
        }
    }

    /**
     * Linear, case-insensitive search by name that returns null when nothing matches. Every
     * isActive call goes through here.
     */
    public Devotion findDevotion(String name) {
        for (Devotion d : allDevotions) {
            if (d.name.equalsIgnoreCase(name)) {
                return d;
            }
        }
        return null;
    }

    /**
     * Checks run in order: null, already active (silent), level requirement, points, then type
     * conflict. The first failure shows its message and leaves the set unchanged.
     */
    private void enableDevotion(Devotion devotion) {
        if (devotion == null) {
            return;
        }
        int reqDevo = devotion.level;
        if (activeDevotions.contains(devotion)) {
            return;
        }
        int devoLevel = devotion.manager.activity.getSkillLevel("Devotion");
        if (devoLevel < reqDevo) {
            activity.showMessage("You need Level " + reqDevo + " Devotion to activate this devotion.");
            return;
        }
        // Compares current points only with this devotion's own drain (for example 3 for Greater),
        // not with the total drain of everything already active.
        if (!gotDevotionPoints(devotion)) {
            activity.showMessage("You do not have enough Devotion Points.");
            return;
        }
        Devotion conflict = getConflictingDevotion(devotion);
        if (conflict != null) {
            activity.showMessage("You must deactivate " + conflict.name + " first.");
            return;
        }
        activeDevotions.add(devotion);
        onDevotionsChanged();
    }

    /**
     * Returns the first active devotion that clashes, either by the same type or by a Combat
     * devotion against an Attack, Strength or Defence one, in either direction. Example: with
     * Minor Power (Combat) active, enabling Divine Strength returns Minor Power.
     */
    private Devotion getConflictingDevotion(Devotion devotion) {
        String newType = devotion.type;
        for (Devotion active : activeDevotions) {
            String activeType = active.type;
            if (newType.equals(activeType)) return active;
            if (newType.equals("Combat") && isCombatStatType(activeType)) return active;
            if (activeType.equals("Combat") && isCombatStatType(newType)) return active;
        }
        return null;
    }

    private boolean isCombatStatType(String type) {
        return type.equals("Attack") || type.equals("Strength") || type.equals("Defence");
    }

    /**
     * Refreshes only when the devotion was actually in the set.
     */
    private void disableDevotion(Devotion devotion) {
        boolean removed = activeDevotions.remove(devotion);
        if (!removed) return;
        onDevotionsChanged();
    }

    /**
     * Drops every devotion at once. It is used when points run out, and it returns early so an
     * empty set causes no refresh.
     */
    private void clearDevotions() {
        if (activeDevotions.isEmpty()) return;
        activeDevotions.clear();
        onDevotionsChanged();
    }

    private boolean gotDevotionPoints(Devotion d) {
        return devotionPoints >= getReduction(d.strength);
    }

    /**
     * Subtracts the summed drain of all active devotions in one step; a Minor (1) plus a Supreme
     * (4) take 5 points per call. When points reach zero they are pinned at 0 and every devotion
     * is cleared, with the clear posted through runOnUiThread because it updates views.
     */
    public void reducePoints() {
        if (activeDevotions.isEmpty()) return;

        float drainPerSecond = 0f;
        for (Devotion d : activeDevotions) {
            drainPerSecond += getReduction(d.strength);
        }
        if (drainPerSecond <= 0f) return;

        devotionPoints -= drainPerSecond;

        if (devotionPoints <= 0f) {
            devotionPoints = 0f;
            activity.runOnUiThread(this::clearDevotions);
            activity.showMessage("You have run out of Devotion Points!");
        }

        activity.dataDirty = true;
    }

    /**
     * Common follow-up to any change in the active set. It sets the activity's devotionsDirty and
     * dataDirty flags and refreshes the selector rows, which does work only while the selector is
     * on screen.
     */
    private void onDevotionsChanged() {
        activity.devotionsDirty = true;
        updateDevotionSelector();
        activity.dataDirty = true;
    }

    /**
     * Drain per devotion by strength: Supreme 4, Greater 3, Moderate 2, and anything else,
     * including Minor, 1. The same value feeds reducePoints, gotDevotionPoints and the DP/s shown
     * in each selector row.
     */
    public float getReduction(String strength) {
        switch (strength) {
            case "Supreme":
                return 4;
            case "Greater":
                return 3;
            case "Moderate":
                return 2;
            default:
                return 1;
        }
    }

    /**
     * Returns only the extra amount to add, not the new total, truncated toward zero. For Attack,
     * Strength and Defence a Combat devotion is checked first; because Combat conflicts with those
     * types, at most one branch can match. Example: bonus 250 with Divine Power gives 25, and
     * bonus 19 with Minor Precision gives 0. Types other than Attack, Strength, Defence and
     * Archery return 0.
     */
    public int devotionBonuses(String type, int bonus) {
        if (bonus <= 0 || type == null) return 0;
        if (activeDevotions.isEmpty()) return 0;
        if (type.equals("Attack") || type.equals("Strength") || type.equals("Defence")) {
            if (isActive("Minor Power")) {
                return (int) (bonus / 20.0);
            }
            if (isActive("Divine Power")) {
                return (int) (bonus / 10.0);
            }
            if (isActive("Celestial Power")) {
                return (int) (bonus / 5.0);
            }
            if (isActive("Wrath of the Gods")) {
                return (int) (bonus * 0.35);
            }
            if (isActive("Eternal Power")) {
                return (int) (bonus / 2.0);
            }
        }
        switch (type) {
            case "Attack":
                if (isActive("Minor Precision")) {
                    return (int) (bonus / 20.0);
                }
                if (isActive("Divine Precision")) {
                    return (int) (bonus / 10.0);
                }
                if (isActive("Celestial Precision")) {
                    return (int) (bonus / 5.0);
                }
                break;
            case "Defence":
                if (isActive("Minor Protection")) {
                    return (int) (bonus / 20.0);
                }
                if (isActive("Divine Protection")) {
                    return (int) (bonus / 10.0);
                }
                if (isActive("Celestial Protection")) {
                    return (int) (bonus / 5.0);
                }
                break;
            case "Strength":
                if (isActive("Minor Strength")) {
                    return (int) (bonus / 20.0);
                }
                if (isActive("Divine Strength")) {
                    return (int) (bonus / 10.0);
                }
                if (isActive("Celestial Strength")) {
                    return (int) (bonus / 5.0);
                }
                break;
            case "Archery":
                if (isActive("Minor Archery")) {
                    return (int) (bonus / 20.0);
                }
                if (isActive("Divine Archery")) {
                    return (int) (bonus / 10.0);
                }
                if (isActive("Celestial Archery")) {
                    return (int) (bonus / 5.0);
                }
                if (isActive("Eternal Archery")) {
                    return (int) (bonus / 2.0);
                }
                break;
        }
        return 0;
    }

    /**
     * Doubles the amount when a 1..100 roll is no higher than the gathering chance. Zero or
     * negative amounts, or no active chance, come back unchanged. Example: with Celestial
     * Collector (10), rolls 1 to 10 turn 7 into 14.
     */
    public long checkResourceDouble(long amount) {
        if (amount > 0) {
            int devoChance = getResourceDoubleChance();
            if (devoChance > 0) {
                int roll = activity.randomBetween(1, 100);
                if (roll <= devoChance) {
                    amount *= 2;
                }
            }
        }
        return amount;
    }

    /**
     * Highest tier is checked first, though the collectors share the Gathering type, so only one
     * can be active.
     */
    public int getResourceDoubleChance() {
        if (activeDevotions.isEmpty()) return 0;

        if (isActive("Eternal Gatherer")) return 25;
        if (isActive("Celestial Collector")) return 10;
        if (isActive("Divine Collector")) return 5;
        if (isActive("Sacred Collector")) return 2;
        return 0;
    }

    /**
     * A plain 5-in-100 roll on each call, with no cooldown. It only reports whether Ice Rain
     * triggers.
     */
    public boolean checkIceRain() {
        if (activeDevotions.isEmpty()) return false;
        if (!isActive("Ice Rain")) return false;
        return activity.randomBetween(1, 100) <= 5;
    }

    /**
     * Same 5-in-100 roll as Ice Rain, with no cooldown.
     */
    public boolean checkDivineRetribution() {
        if (activeDevotions.isEmpty()) return false;
        if (!isActive("Divine Retribution")) return false;
        return activity.randomBetween(1, 100) <= 5;
    }

    /**
     * Returns false at once when nothing is active, skipping the name search. Unknown names also
     * return false.
     */
    public boolean isActive(String name) {
        if (activeDevotions.isEmpty()) return false;
        Devotion devotion = findDevotion(name);
        if (devotion == null) return false;
        return activeDevotions.contains(devotion);
    }

    /**
     * Fires at most once per five minutes. The timestamp moves only when the method returns true,
     * so calls during the cooldown do not extend it.
     */
    public boolean checkDivineIntervention() {
        if (activeDevotions.isEmpty()) return false;
        if (!isActive("Divine Intervention")) return false;
        long now = SystemClock.elapsedRealtime();

        if (now - lastDivineIntervention < DIVINE_INTERVENTION_COOLDOWN) {
            return false;
        }
        lastDivineIntervention = now;
        return true;
    }

    /**
     * Percentage chance, 2 only while Touch of Death is active.
     */
    public int getInstaKillChance() {
        if (activeDevotions.isEmpty()) return 0;

        if (isActive("Touch of Death")) return 2;

        return 0;
    }

    /**
     * Percent chance used by checkArtisanDouble, highest tier first. All four share the Artisan
     * type.
     */
    public int getArtisanDoubleChance() {
        if (activeDevotions.isEmpty()) return 0;

        if (isActive("Eternal Artisan")) return 5;
        if (isActive("Celestial Artisan")) return 3;
        if (isActive("Divine Artisan")) return 2;
        if (isActive("Blessed Artisan")) return 1;
        return 0;
    }

    /**
     * Percent chance, 5 only while Slayers Blessing is active.
     */
    public int getSlayerDoubleChance() {
        if (activeDevotions.isEmpty()) return 0;
        if (isActive("Slayers Blessing")) return 5;
        return 0;
    }

    /**
     * Returns how many units are actually used after saving. Example: amount 10 with Skilled Hands
     * (3) makes ten rolls, and if two land at 3 or below, 8 is returned. The loop bound is the
     * original amount, so the result never goes below 0.
     */
    public int checkResourceSaving(int amount) {
        if (amount > 0) {
            int devoChance = getResourceSaveChance();
            if (devoChance > 0) {
                // Each unit has its own chance to be saved.
                int remaining = amount;
                for (int i = 0; i < amount; i++) {
                    int roll = activity.randomBetween(1, 100);
                    if (roll <= devoChance) {
                        remaining--;
                    }
                }
                return remaining;
            }
        }
        return amount;
    }

    /**
     * Percent chance per unit, used by checkResourceSaving.
     */
    public int getResourceSaveChance() {
        if (activeDevotions.isEmpty()) return 0;

        if (isActive("Skilled Hands")) return 3;
        if (isActive("Blessed Hands")) return 2;
        if (isActive("Gentle Hands")) return 1;
        return 0;
    }

    /**
     * Casket Hunter multiplies the treasure scroll chance by 1.1; otherwise the multiplier is 1.0.
     */
    public float getTreasureScrollMultiplier() {
        if (activeDevotions.isEmpty()) return 1.0f;

        if (isActive("Casket Hunter")) return 1.1f;

        return 1.0f;
    }

    /**
     * Returns the new total using integer division: Eternal Wealth adds a fifth, Celestial Fortune
     * a tenth, Midas Touch a twentieth and Golden Blessing a fiftieth. Example: 1000 with Midas
     * Touch gives 1050, while 49 with Golden Blessing stays 49 because 49 / 50 is 0. These four
     * share the Gold type, so only one applies.
     */
    public long goldenToolBonus(long gold) {
        if (gold <= 0) return gold;
        if (activeDevotions.isEmpty()) return gold;

        long bonus = 0;
        if (isActive("Eternal Wealth")) {
            bonus = gold / 5;
        } else if (isActive("Celestial Fortune")) {
            bonus = gold / 10;
        } else if (isActive("Midas Touch")) {
            bonus = gold / 20;
        } else if (isActive("Golden Blessing")) {
            bonus = gold / 50;
        }
        return gold + bonus;
    }

    /**
     * Returns the new total: Eternal Wealth doubles it, Celestial Fortune adds 75%, Midas Touch
     * adds 40% and Golden Blessing adds a fifth. Example: 1000 becomes 2000, 1750, 1400 or 1200.
     */
    public long goldenTouchBonus(long gold) {
        if (gold <= 0) return gold;
        if (activeDevotions.isEmpty()) return gold;

        long bonus = 0;
        if (isActive("Eternal Wealth")) {
            return gold * 2;
        } else if (isActive("Celestial Fortune")) {
            bonus = gold * 75 / 100;
        } else if (isActive("Midas Touch")) {
            bonus = gold * 40 / 100;
        } else if (isActive("Golden Blessing")) {
            return gold + gold / 5;
        }
        return gold + bonus;
    }

    /**
     * Divine Wisdom adds a tenth and Sacred Wisdom a fiftieth, both rounded down. Example: 1000
     * exp becomes 1100 or 1020, and 49 exp with Sacred Wisdom stays 49.
     */
    public long checkExpBonus(long exp) {
        if (exp <= 0) return exp;
        if (activeDevotions.isEmpty()) return exp;

        long bonus = 0;
        if (isActive("Divine Wisdom")) {
            bonus = exp / 10;
        } else if (isActive("Sacred Wisdom")) {
            bonus = exp / 50;
        } else {
            return exp;
        }
        return exp + bonus;
    }

    /**
     * Doubles the crafted amount on a 1..100 roll at or below getArtisanDoubleChance, so 3 becomes
     * 6. Non-positive input is returned as is.
     */
    public int checkArtisanDouble(int owned) {
        if (owned > 0) {
            int devoChance = getArtisanDoubleChance();
            if (devoChance > 0) {
                int roll = activity.randomBetween(1, 100);
                if (roll <= devoChance) {
                    owned *= 2;
                }
            }
        }
        return owned;
    }

    /**
     * With Secret Seeker active, the value is cut by a tenth rounded down: 1000 becomes 900 and 15
     * becomes 14.
     */
    public int checkSecretRareBonus(int secretRareMax) {
        if (secretRareMax <= 0) return secretRareMax;
        if (activeDevotions.isEmpty()) return secretRareMax;

        if (isActive("Secret Seeker")) {
            return secretRareMax - secretRareMax / 10;
        }
        return secretRareMax;
    }

    /**
     * A Devotion session counts only when the activity's shared offeringSession exists and carries
     * the skill name Devotion. Sessions for other skills do not count.
     */
    public boolean isOfferingSouls() {
        SoulOfferingSession offeringSession = activity.offeringSession;
        return offeringSession != null && "Devotion".equals(offeringSession.skillName);
    }

    /**
     * As with Divine Intervention, the one-minute cooldown restarts only when the shield actually
     * triggers.
     */
    public boolean avoidFreeze() {
        if (activeDevotions.isEmpty()) return false;
        if (!isActive("Frost Shield")) return false;

        final long now = SystemClock.elapsedRealtime();
        if (now - lastFrostShield < FROST_SHIELD_COOLDOWN) return false;
        lastFrostShield = now;

        activity.showMessage("Frost Shield prevents you from being frozen!");
        return true;
    }

    /**
     * Shows the devotion list in the activity's content area. The rows are built on first use and
     * reused afterwards.
     */
    public void devotionSelector() {
        if (allDevotions.isEmpty()) {
            createDevotions();
        }
        activity.showTitle("Select a Devotion");
        if (devotionSelectorContainer == null) {
            generateDevotionSelector();
        }

        // A View can have only one parent, so the reused container is detached before being added
        // again; otherwise addView would throw.
        if (devotionSelectorContainer.getParent() instanceof ViewGroup) {
            ((ViewGroup) devotionSelectorContainer.getParent()).removeView(devotionSelectorContainer);
        }
        activity.contentLayout.addView(devotionSelectorContainer);

        // Runs after attaching, because updateDevotionSelector skips its work while the container
        // is not attached and shown.
        updateDevotionSelector();
    }

    /**
     * Builds one row per devotion and fills the button and row maps that updateDevotionSelector
     * iterates. Both maps are cleared first so they match the new container.
     */
    private void generateDevotionSelector() {
        devotionButtons.clear();
        devotionRows.clear();

        devotionSelectorContainer = new LinearLayout(activity);
        devotionSelectorContainer.setOrientation(LinearLayout.VERTICAL);
        devotionSelectorContainer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        for (Devotion devotion : allDevotions) {
            createDevotionRow(devotion);
        }
    }

    private void createDevotionRow(Devotion devotion) {
        // Inflated with the container as parent for layout params but not attached. The row is
        // added explicitly below.
        final View row = activity.layoutInflater.inflate(R.layout.devotion_select_item,
                devotionSelectorContainer, false);
        final TextView nameTv = row.findViewById(R.id.devotionName);
        final TextView benefitTv = row.findViewById(R.id.devotionDescription);
        final TextView detailsTv = row.findViewById(R.id.devotionDetails);
        final TextView activateButton = row.findViewById(R.id.devotionActivateButton);

        nameTv.setText(devotion.name + " (Level " + devotion.level + ")");

        benefitTv.setText(devotion.benefit);
        benefitTv.setTextColor(activity.defaultTextColour);

        // Builds text such as "Greater • Archery • 3.0", with the drain printed as a float and "
        // DP/s" passed as the suffix.
        TextHelper.setTextWithSuffix(
                new StringBuilder().append(devotion.strength).append(" • ")
                        .append(devotion.type).append(" • ")
                        .append(getReduction(devotion.strength)), " DP/s", detailsTv);
        detailsTv.setTextColor(activity.defaultTextColour);


        // The lambda captures this row's devotion, so each button toggles only its own entry.
        activateButton.setOnClickListener(v -> toggleDevotion(devotion, v));

        devotionButtons.put(devotion, activateButton);
        devotionRows.put(devotion, row);
        devotionSelectorContainer.addView(row);

        activity.refreshLayout(devotionSelectorContainer);
    }

    /**
     * Sets each row's button to Locked (row dimmed to 40%, button disabled) below the level
     * requirement, to Active in the active colour, or otherwise to Activate in the yellow colour.
     * Returns early when no rows exist or the container is not attached to contentLayout and
     * visible. Each property is set only when it differs from the current value, avoiding
     * redundant view updates.
     */
    private void updateDevotionSelector() {
        if (devotionButtons.isEmpty()) {
            return;
        }
        if (devotionSelectorContainer == null || devotionSelectorContainer.getParent() != activity.contentLayout || !devotionSelectorContainer.isShown()) {
            return;
        }
        final int devoLevel = activity.getSkillLevel("Devotion");
        final int activateColour = activity.getColor(R.color.yellowColour);

        for (Map.Entry<Devotion, TextView> entry : devotionButtons.entrySet()) {
            final Devotion devotion = entry.getKey();
            final TextView button = entry.getValue();

            final View row = devotionRows.get(devotion);
            if (row == null) continue;

            final boolean unlocked = devoLevel >= devotion.level;
            final boolean active = activeDevotions.contains(devotion);
            final int textColour;
            final String text;
            final float alpha;

            if (!unlocked) {
                text = "Locked";
                alpha = 0.4f;
                textColour = activity.defaultTextColour;
            } else if (active) {
                text = "Active";
                alpha = 1f;
                textColour = DEVOTION_ACTIVE_COLOUR;
            } else {
                text = "Activate";
                alpha = 1f;
                textColour = activateColour;
            }

            if (!text.contentEquals(button.getText())) {
                button.setText(text);
            }

            if (button.getCurrentTextColor() != textColour) {
                button.setTextColor(textColour);
            }

            if (row.getAlpha() != alpha) {
                row.setAlpha(alpha);
            }

            if (button.isEnabled() != unlocked) {
                button.setEnabled(unlocked);
            }
        }
    }

    /**
     * The altar counts as visible only once it is inflated and shown.
     */
    private boolean isDevotionAlterVisible() {
        return devotionAlter != null && devotionAlter.isShown();
    }

    /**
     * Inflates the altar on the first call; if the stub cannot be found, nothing is shown.
     * Otherwise it hides the current screen, makes the altar the current screen and refreshes its
     * contents.
     */
    public void openDevotionAlter() {
        initDevotion();
        if (devotionAlter == null) return;

        activity.HideView(activity.currentScreen);
        activity.ShowView(activity.currentScreen = devotionAlter);
        activity.refreshScreen();
        devotionAlter.post(new ActivityPostTask(activity, 2));
        updateDevotionAlterUI();
    }

    private void initDevotion() {
        // ViewStub.inflate works only once and replaces the stub, so this early return keeps later
        // calls from inflating again. View references and click listeners are wired here once.
        if (devotionAlter != null) return;

        ViewStub altarStub = activity.findViewById(R.id.devotionStub);
        if (altarStub != null) {
            devotionAlter = (ScrollView) altarStub.inflate();
            devotionSpinner = devotionAlter.findViewById(R.id.devotionSpinner);
            devotionSoulName = devotionAlter.findViewById(R.id.devotionSoulName);
            devotionSoulExp = devotionAlter.findViewById(R.id.devotionSoulExp);
            devotionSoulCount = devotionAlter.findViewById(R.id.devotionSoulCount);
            devotionOfferButton = devotionAlter.findViewById(R.id.devotionOfferButton);
            devotionRestoreButton = devotionAlter.findViewById(R.id.devotionRestoreButton);
            devotionSoulIcon = devotionAlter.findViewById(R.id.devotionSoulIcon);
            devotionSkillProgress = devotionAlter.findViewById(R.id.devotionSkillProgress);

            devotionSpinner.setOnClickListener(this::showSoulOfferingOptions);
            devotionRestoreButton.setOnClickListener(this::onRestoreClicked);
            devotionOfferButton.setOnClickListener(this::toggleOfferingSouls);
        }
    }

    /**
     * Adds one option per soul showing its level requirement and owned count. Tapping an option
     * selects that soul by index.
     */
    private void showSoulOfferingOptions(View v) {
        activity.showTitle("Select a Soul Offering");
        for (int i = 0; i < soulOffering.size(); i++) {
            View option = activity.createOptionView(activity.getSoulIconResource(soulOffering.get(i)), soulOffering.get(i), "Level Required: " + soulOfferingLevel.get(i) + "\nOwned: " + MainActivity.formatNumber(activity.getOwnedCount(soulOffering.get(i))));
            activity.contentLayout.addView(option);
            // Copied into an effectively final local so the lambda can capture the loop index.
            int index = i;
            option.setOnClickListener(view -> selectSoulOffering(index, view));
        }
    }

    /**
     * Picking the current soul again only shows a message. Picking a different one first stops any
     * running session, since a session is tied to one offering, then refreshes the altar display.
     */
    private void selectSoulOffering(int index, View v) {
        if (chosenOffering.equals(soulOffering.get(index))) {
            activity.showMessage("You have already selected this soul offering.");
            return;
        }
        if (isOfferingSouls()) {
            stopOfferingSouls();
        }
        chosenOffering = soulOffering.get(index);
        devotionSpinner.setText(chosenOffering);
        activity.updateInventory();
        setSoulOffering();
        updateOfferingUI();
    }

    /**
     * Fills the altar's soul panel. An empty chosenOffering shows placeholders, and a name not in
     * soulOffering leaves the panel as it was.
     */
    private void setSoulOffering() {
        if (chosenOffering.isEmpty()) {
            devotionSoulIcon.setImageResource(R.drawable.userbanned);
            devotionSoulCount.setText("Owned: N/A");
            devotionSoulExp.setText("Exp: N/A");
            devotionSoulName.setText("No Soul Selected");
            return;
        }
        int index = soulOffering.indexOf(chosenOffering);
        if (index < 0) return;

        devotionSoulIcon.setImageResource(activity.getSoulIconResource(chosenOffering));
        devotionSoulName.setText(chosenOffering);
        devotionSoulCount.setText("Owned: " + MainActivity.formatNumber(activity.getOwnedCount(chosenOffering)));
        devotionSoulExp.setText("Exp: " + MainActivity.formatNumber(soulOfferingExp.get(index)));
    }

    /**
     * Button text follows the session state. It is skipped while the altar is hidden, and
     * updateDevotionAlterUI refreshes it again on open.
     */
    private void updateOfferingUI() {
        if (!isDevotionAlterVisible()) return;

        String text = isOfferingSouls() ? "Stop Offering" : "Offer Souls";
        if (!text.contentEquals(devotionOfferButton.getText())) {
            devotionOfferButton.setText(text);
        }
    }

    /**
     * Refreshes the owned count only while the altar is visible, and writes only when the text
     * changed.
     */
    private void updateSoulCount() {
        if (!isDevotionAlterVisible()) return;

        String text = chosenOffering.isEmpty() ? "Owned: N/A" : "Owned: " + MainActivity.formatNumber(activity.getOwnedCount(chosenOffering));
        if (!text.contentEquals(devotionSoulCount.getText())) {
            devotionSoulCount.setText(text);
        }
    }

    private void onRestoreClicked(View v) {
        restoreDevotionPoints();
    }

    /**
     * Refills to the maximum only when points are below max and the cooldown has ended. The next
     * cooldown uses the Devotion level at the moment of restoring, so at level 50 the altar
     * recharges 500 s later.
     */
    private void restoreDevotionPoints() {
        if (devotionPoints >= maxDevotionPoints) {
            activity.showMessage("You already have max Devotion Points.");
            return;
        }
        long remaining = getRemainingRestoreCooldown();

        if (remaining > 0L) {
            activity.showMessage("You must wait " + formatRestoreCooldown(remaining) + " for the Altar to recharge.");
            return;
        }
        nextDevotionRestore = SystemClock.elapsedRealtime() + getRestoreCooldown();
        devotionPoints = maxDevotionPoints;
        activity.dataDirty = true;
        activity.showMessage("Your Devotion Points have been restored!");
    }

    /**
     * Full altar refresh used on open: skill progress, soul panel, spinner label and offer button.
     */
    private void updateDevotionAlterUI() {
        activity.updateSkillProgress(devotionSkillProgress, "Devotion");

        setSoulOffering();

        if (chosenOffering.isEmpty()) {
            devotionSpinner.setText("Choose a Soul");
        } else {
            devotionSpinner.setText(chosenOffering);
        }

        updateOfferingUI();
    }

    private void toggleOfferingSouls(View v) {
        if (isOfferingSouls()) {
            stopOfferingSouls();
        } else {
            startOfferingSouls();
        }
    }

    /**
     * Checks the selection, a known soul, the level requirement and stock, in that order. Only
     * then does it stop the running skill and install a new session on the activity, which
     * isOfferingSouls and processSoulOffering read.
     */
    private void startOfferingSouls() {
        if (chosenOffering.isEmpty()) {
            activity.showMessage("You have not selected a soul offering.");
            return;
        }
        int soulIndex = soulOffering.indexOf(chosenOffering);
        if (soulIndex < 0) {
            activity.showMessage("You have not selected a valid soul offering.");
            return;
        }
        int soulLevelReq = soulOfferingLevel.get(soulIndex);
        int playerSkillLevel = activity.getSkillLevel("Devotion");
        if (playerSkillLevel < soulLevelReq) {
            activity.showMessage("You need Level " + soulOfferingLevel.get(soulIndex) + " Devotion to offer this soul to the Alter.");
            return;
        }
        if (activity.getOwnedCount(chosenOffering) <= 0) {
            activity.showMessage("You don't have any Soul Offerings left.");
            return;
        }
        activity.stopCurrentSkill();
        SoulOfferingSession session = new SoulOfferingSession("Devotion", chosenOffering, devotionSkillProgress, Collections.emptyList(), soulIndex);
        session.elapsedMs = 0L;
        activity.offeringSession = session;
        updateOfferingUI();
    }

    /**
     * Posted to the UI thread because it ends the session and updates views. runOnUiThread runs it
     * immediately when already on the UI thread.
     */
    public void stopOfferingSouls() {
        activity.runOnUiThread(this::finishOfferingSouls);
    }

    private void finishOfferingSouls() {
        if (isOfferingSouls()) {
            activity.stopCurrentSkill();
        }
        updateOfferingUI();
    }

    public void onSkillingStopped() {
        // Refreshes the offer button on the UI thread once skilling stops.
        activity.runOnUiThread(this::updateOfferingUI);
    }

    /**
     * Called for each completed offering. The work runs on the UI thread because it touches views
     * and the inventory display.
     */
    public void offerSoul(SoulOfferingSession session, long baseExp) {
        activity.runOnUiThread(() -> processSoulOffering(session, baseExp));
    }

    private void processSoulOffering(SoulOfferingSession session, long baseExp) {
        // Ignores calls for a session that is no longer the activity's current one, so a late tick
        // after a stop or a switch does nothing.
        if (activity.offeringSession != session || !"Devotion".equals(session.skillName)) {
            return;
        }
        String offering = session.offering;
        // Stock is checked before consuming in case it ran out since the last tick.
        if (activity.getOwnedCount(offering) <= 0L) {
            stopOfferingSouls();
            activity.showMessage("You have run out of " + offering + "s.");
            return;
        }
        // A soul is consumed unless Divine Offering's 5-in-100 roll saves it. Experience is
        // granted either way.
        boolean soulSaved = false;
        if (isActive("Divine Offering")) {
            int roll = activity.randomBetween(1, 100);
            soulSaved = roll <= 5;
        }
        if (soulSaved) {
            activity.showMessage("Your Divine Offering saves your Soul!");
        } else {
            activity.consumeItem(1, offering);
            activity.showMessage("-1 " + offering);
            View soulInventory = activity.soulInventoryView;
            if (soulInventory != null && soulInventory.isShown()) {
                // While the soul inventory is on screen, only this item is refreshed if some
                // remain, and the whole list once the stack is used up.
                if (activity.getOwnedCount(offering) > 0L) {
                    activity.inventoryAdapter.refreshItem(offering);
                } else {
                    activity.inventoryAdapter.refreshAll();
                }
            }
        }
        activity.addSkillExp("Devotion", baseExp);
        if (isDevotionAlterVisible()) {
            updateSoulCount();
            activity.updateSkillProgress(devotionSkillProgress, "Devotion");
        }
        if (activity.expTracker != null) {
            activity.expTracker.recordAction(1, "Devotion", offering);
        }
        if (activity.eventManager != null) {
            activity.eventManager.checkWeeklyEvent("Devotion", offering);
        }
        if (activity.progressTracker != null) {
            activity.progressTracker.checkProgress();
            activity.progressTracker.updateProgress();
        }
        // Checked again after consuming so the session stops as soon as the last soul is used, not
        // on the next tick.
        if (activity.getOwnedCount(offering) <= 0L) {
            stopOfferingSouls();
            activity.showMessage("You have run out of " + offering + "s.");
        }
    }

    /**
     * Decides whether a killed monster drops its area's soul. The area must appear in
     * soulOfferingArea, the player must meet that soul's Devotion level and the area needs a
     * positive monster count. Returns the soul name or null.
     */
    public String checkSoulOffering(CombatManager.Monster monster) {
        if (monster == null || monster.area == null || monster.area.isEmpty()) {
            return null;
        }
        int idx = soulOfferingArea.indexOf(monster.area);
        if (idx < 0) {
            return null;
        }
        int levelReq = soulOfferingLevel.get(idx);
        int devotionLevel = activity.getSkillLevel("Devotion");
        if (devotionLevel < levelReq) {
            return null;
        }
        Integer roomCount = activity.areaData.areaMonsterCounts.get(monster.area);
        if (roomCount == null || roomCount <= 0) {
            return null;
        }
        int combatLevel = monster.getCombatLevel();
        double finalChance = getSoulDropChance(combatLevel, roomCount);

        // Soul Harvester and Soul Catcher share the Devotion type, so at most one multiplier
        // applies.
        if (isActive("Soul Harvester")) {
            finalChance *= 1.2;
        } else if (isActive("Soul Catcher")) {
            finalChance *= 1.1;
        }
        // The chance is a percentage; rolling out of 10000 keeps two decimal places.
        int roll = activity.randomBetween(1, 10000);
        // Example: a chance of 7.5 with Soul Catcher becomes 8.25, scaled to 825, so rolls 1 to
        // 825 out of 10000 drop a soul.
        double scaledChance = finalChance * 100.0;
        if (roll <= Math.round(scaledChance)) {
            return soulOffering.get(idx);
        }
        return null;
    }

    /**
     * Returns a chance in percent: combat level divided by the area's monster count, times 10,
     * clamped to 0.5..10. Level 3 with 4 monsters gives 7.5; level 30 with 12 gives 25, capped to
     * 10; level 1 with 50 gives 0.2, raised to 0.5. Non-positive input gives 0.
     */
    public double getSoulDropChance(int combatLevel, int roomMonsterCount) {
        if (roomMonsterCount <= 0 || combatLevel <= 0) {
            return 0.0;
        }
        double rawChance = (double) combatLevel / roomMonsterCount * 10.0;
        double base = Math.min(10.0, rawChance);

        return Math.max(0.5, base);
    }

    private String formatRestoreCooldown(long ms) {
        // Rounds up to whole seconds, so 500 ms shows as 1s and 61001 ms becomes 62 s, shown as
        // "1m 2s".
        long seconds = (ms + 999) / 1000;
        long minutes = seconds / 60;
        seconds = seconds % 60;
        if (minutes <= 0) return seconds + "s";
        return minutes + "m " + seconds + "s";
    }
}
