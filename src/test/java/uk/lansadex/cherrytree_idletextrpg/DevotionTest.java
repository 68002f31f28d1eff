/*
 * Tests the Devotion skill's selector and altar on a MainActivity run under Robolectric. Each test
 * starts a game through GameTest, sets Devotion experience to a level's threshold, then clicks
 * views and advances the main looper so that timed drains and offerings run. The helpers read the
 * newest message from the top of the message log and find a devotion's activate button by its
 * index in devotionManager.devotionNames, so the selector rows must follow that list's order. Some
 * tests call DevotionManager methods directly, and the soul-drop test replaces game.random with a
 * fixed one from BonfiresTest.
 */
package uk.lansadex.cherrytree_idletextrpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;

public class DevotionTest extends GameTest {

    /**
     * gameAtLevel is static, so it builds a throwaway DevotionTest to reach the instance method
     * startGame. skillLevelExp is read from index zero, so level 10 reads entry 9, and the game
     * starts with exactly that much Devotion experience.
     */
    static MainActivity gameAtLevel(int level) {
        MainActivity game = new DevotionTest().startGame();
        game.skillExp.put("Devotion", (long) game.skillLevelExp[level - 1]);
        return game;
    }

    /**
     * idleFor moves Robolectric's main-looper clock forward and runs every task that falls due in
     * that span, so delayed ticks fire as if that many seconds had passed.
     */
    static void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Child 0 is read as the newest message, which only holds while the game inserts new log
     * entries at the top.
     */
    static String latestMessage(MainActivity game) {
        return ((TextView) game.messageLog.getChildAt(0)).getText().toString();
    }

    /** The selector's activate button of a devotion. */
    static TextView button(MainActivity game, String devotion) {
        // The selector's rows sit inside the first child of contentLayout. A name missing from
        // devotionNames gives index -1, getChildAt returns null, and the findViewById call then
        // throws a NullPointerException.
        ViewGroup rows = (ViewGroup) game.contentLayout.getChildAt(0);
        return rows.getChildAt(game.devotionManager.devotionNames.indexOf(devotion)).findViewById(R.id.devotionActivateButton);
    }

    /**
     * Each click toggles the button, so naming a devotion twice activates it and then deactivates
     * it; the conflict test depends on this.
     */
    static void toggle(MainActivity game, String... devotions) {
        for (String devotion : devotions) {
            button(game, devotion).performClick();
        }
    }

    @Test
    public void selectorActivatesDevotionsThatDrainUntilTheyClear() {
        MainActivity game = gameAtLevel(10);
        game.findViewById(R.id.openDevotionSelector).performClick();
        // At level 10 the selector still lists all 51 devotions, showing both unlocked ones
        // ("Activate") and ones above the level ("Locked").
        assertEquals(51, ((ViewGroup) game.contentLayout.getChildAt(0)).getChildCount());
        assertEquals(View.VISIBLE, game.findViewById(R.id.backButton).getVisibility());
        assertEquals("Activate", button(game, "Treasure Seeker").getText().toString());
        assertEquals("Locked", button(game, "Gentle Hands").getText().toString());

        // Two active devotions drain points every second. The test expects 8 points after one
        // second and both devotions cleared by the fifth second, at which point the button text
        // resets and the out-of-points message is logged.
        toggle(game, "Minor Precision", "Sacred Wisdom");
        assertEquals("Active", button(game, "Minor Precision").getText().toString());
        wait(1);
        assertEquals(8f, game.devotionManager.devotionPoints, 0.001f);
        wait(4);
        assertTrue(game.devotionManager.activeDevotions.isEmpty());
        assertEquals("Activate", button(game, "Minor Precision").getText().toString());
        assertEquals("You have run out of Devotion Points!", latestMessage(game));
    }

    @Test
    public void offeringUsesASoulEveryTwoSecondsUntilNoneAreLeft() {
        MainActivity game = gameAtLevel(1);
        // The challenge uses interval 1 and lists Harvest Soul, so offerings count toward it; idle
        // lets the challenge read finish, and lastProgress is zeroed so the first offering is not
        // held back by the interval.
        game.addItem(2, "Harvest Soul", false);
        put(doc("skillingChallenges", "activeChallenge"), "id", "w1", "name", "Souls", "skill", "Devotion",
                "methods", Arrays.asList("Harvest Soul"), "description", "d", "endDate", EventsHubTest.inHours(9), "available", true, "interval", 1L);
        game.eventManager.getWeeklyEvent();
        idle();
        game.eventManager.lastProgress = 0;
        game.findViewById(R.id.openDevotionAlter).performClick();
        // The soul spinner fills contentLayout with 12 choices. The test picks the first one and
        // reopens the altar, which then reports the 2 souls added above.
        game.devotionManager.devotionSpinner.performClick();
        assertEquals(12, game.contentLayout.getChildCount());
        game.contentLayout.getChildAt(0).performClick();
        game.findViewById(R.id.openDevotionAlter).performClick();
        DevotionManager altar = game.devotionManager;
        assertEquals("Owned: 2", altar.devotionSoulCount.getText().toString());

        // One soul is consumed every two seconds. After the first two seconds the test expects 1
        // soul left, Devotion experience of 3 and challenge progress of 1. After the next two
        // seconds the session ends, the button resets, and the empty inventory row is removed.
        altar.devotionOfferButton.performClick();
        assertEquals("Stop Offering", altar.devotionOfferButton.getText().toString());
        wait(2);
        assertEquals(1L, game.getOwnedCount("Harvest Soul"));
        assertEquals(3L, (long) game.skillExp.get("Devotion"));
        assertEquals("Owned: 1", altar.devotionSoulCount.getText().toString());
        assertEquals(1L, (long) game.eventManager.myProgress.get("Harvest Soul"));
        wait(2);
        assertEquals(0L, game.getOwnedCount("Harvest Soul"));
        assertNull(game.offeringSession);
        assertEquals("Offer Souls", altar.devotionOfferButton.getText().toString());
        assertEquals("You have run out of Harvest Souls.", latestMessage(game));
        game.findViewById(R.id.backButton).performClick();
        assertNull(game.findViewById(R.id.inventoryList).findViewWithTag("Harvest Soul"));
    }

    @Test
    public void restoreRefillsPointsThenWaitsForTheRecharge() {
        // At level 50 the maximum is 10 points, so restoring from full is refused. From 3 points
        // the first restore refills to 10, and the second is refused with a recharge wait of 8m
        // 20s (500 seconds) while the points stay at 3.
        MainActivity game = gameAtLevel(50);
        game.devotionManager.openDevotionAlter();
        game.devotionManager.devotionRestoreButton.performClick();
        assertEquals("You already have max Devotion Points.", latestMessage(game));
        game.devotionManager.devotionPoints = 3;
        game.devotionManager.devotionRestoreButton.performClick();
        assertEquals(10f, game.devotionManager.devotionPoints, 0.001f);
        assertEquals("Your Devotion Points have been restored!", latestMessage(game));
        game.devotionManager.devotionPoints = 3;
        game.devotionManager.devotionRestoreButton.performClick();
        assertEquals("You must wait 8m 20s for the Altar to recharge.", latestMessage(game));
        assertEquals(3f, game.devotionManager.devotionPoints, 0.001f);
    }

    @Test
    public void conflictsAreRefusedBothWays() {
        MainActivity game = gameAtLevel(50);
        game.devotionManager.devotionSelector();
        // Conflicts are checked from whichever side is active: with Minor Power on, Minor Strength
        // is refused. Toggling Power off, Strength on and Power again gives the opposite refusal.
        // Sacred Wisdom blocks Divine Wisdom in the same way, while Minor Archery has no conflict
        // with the devotions that are still active.
        toggle(game, "Minor Power", "Minor Strength");
        assertEquals("You must deactivate Minor Power first.", latestMessage(game));
        toggle(game, "Minor Power", "Minor Strength", "Minor Power");
        assertEquals("You must deactivate Minor Strength first.", latestMessage(game));
        toggle(game, "Sacred Wisdom", "Divine Wisdom");
        assertEquals("You must deactivate Sacred Wisdom first.", latestMessage(game));
        toggle(game, "Minor Archery");
        assertEquals("Active", button(game, "Minor Archery").getText().toString());
    }

    @Test
    public void levelAndPointsAreChecked() {
        MainActivity game = gameAtLevel(20);
        game.devotionManager.devotionSelector();
        // At level 20, Sacred Collector is refused for needing level 22. Raising experience to
        // skillLevelExp[39] (level 40) with only 1 point left, Divine Precision is refused on
        // cost, while Minor Protection still fits into that single point.
        toggle(game, "Sacred Collector");
        assertEquals("You need Level 22 Devotion to activate this devotion.", latestMessage(game));
        game.devotionManager.devotionPoints = 1;
        game.skillExp.put("Devotion", (long) game.skillLevelExp[39]);
        toggle(game, "Divine Precision");
        assertEquals("You do not have enough Devotion Points.", latestMessage(game));
        toggle(game, "Minor Protection");
        assertTrue(game.devotionManager.isActive("Minor Protection"));
    }

    @Test
    public void devotionBonusesAnswerByType() {
        MainActivity game = gameAtLevel(1);
        DevotionManager devotions = game.devotionManager;
        // Devotions are added to activeDevotions directly, skipping the level, point and conflict
        // checks. On a base of 100 the test expects 35 for Defence, 50 for Archery and 0 for an
        // unmatched type. A base of 0 gives 0, and Divine Wisdom turns 100 experience into 110.
        devotions.activeDevotions.add(devotions.findDevotion("Wrath of the Gods"));
        devotions.activeDevotions.add(devotions.findDevotion("Eternal Archery"));
        assertEquals(35, devotions.devotionBonuses("Defence", 100));
        assertEquals(50, devotions.devotionBonuses("Archery", 100));
        assertEquals(0, devotions.devotionBonuses("Magic", 100));
        assertEquals(0, devotions.devotionBonuses("Attack", 0));
        devotions.activeDevotions.add(devotions.findDevotion("Divine Wisdom"));
        assertEquals(110L, devotions.checkExpBonus(100));
    }

    @Test
    public void soulDropChanceIsClampedAndRolled() {
        MainActivity game = gameAtLevel(1);
        DevotionManager devotions = game.devotionManager;
        // The two calls return 10.0 and 0.5, the upper and lower bounds that the chance is clamped
        // to.
        assertEquals(10.0, devotions.getSoulDropChance(30, 12), 1e-9);
        assertEquals(0.5, devotions.getSoulDropChance(1, 40), 1e-9);
        // Level 4 on the Farm's 6 monsters: 6.67%, so rolls up to 667 of 10000 drop.
        game.random = BonfiresTest.fixed(666, 0f);
        assertEquals("Harvest Soul", devotions.checkSoulOffering(new CombatManager.Monster("Farm", 4)));
        game.random = BonfiresTest.fixed(667, 0f);
        assertNull(devotions.checkSoulOffering(new CombatManager.Monster("Farm", 4)));
        // Even the lowest roll, 0, drops nothing from a level-400 Norvara monster.
        game.random = BonfiresTest.fixed(0, 0f);
        assertNull(devotions.checkSoulOffering(new CombatManager.Monster("Norvara", 400)));
    }
}
