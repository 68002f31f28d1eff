/*
 * Robolectric tests for the community bounty: the store is seeded with an active bounty of two
 * tasks and a participant uid-1 who already has 5 on t1, then a game is started. They check the
 * events-hub card and the board rows, that matching actions count into pendingProgress and reach
 * the store after a wait, that a denied write puts the progress back into pendingProgress, that an
 * ended bounty counts nothing, and that a finished task's reward is granted once.
 */
package uk.lansadex.cherrytree_idletextrpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.lansadex.cherrytree_idletextrpg.EventsHubTest.inHours;
import static uk.lansadex.cherrytree_idletextrpg.EventsHubTest.text;

import android.os.Looper;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BountyTest extends GameTest {

    static u7.j_2 bounty() {
        return doc("communityBounties", "activeBounty");
    }

    /**
     * t1 is already complete at 100 of 100 and t2 stands at 10 of 50; a negative endsInHours puts
     * the end date in the past.
     */
    private MainActivity startWithBounty(double endsInHours) {
        put(bounty(), "id", "b1", "active", true, "endDate", inHours(endsInHours));
        put(bounty().a("bounties").d("t1"), "skill", "Devotion", "method", "Harvest Soul", "target", 100L, "progress", 100L, "reward", "Elven Key", "rewardAmount", 3L);
        put(bounty().a("bounties").d("t2"), "skill", "Mining", "method", "Iron Ore", "target", 50L, "progress", 10L, "reward", "Elven Chest", "rewardAmount", 1L);
        put(bounty().a("participants").d("uid-1"), "displayName", "Tester", "t1", 5L);
        put(doc("userinfo", "Tester"), "premiumTokens", 0L);
        return startGame();
    }

    static void wait(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    static String rowText(MainActivity game, int index) {
        // The third child of each board row holds its text.
        return ((TextView) ((RelativeLayout) game.bountyManager.bountiesWrap.getChildAt(index)).getChildAt(2)).getText().toString();
    }

    @Test
    public void hubCardOpensTheBoardWithOneRowPerTask() {
        MainActivity game = startWithBounty(30.5);
        game.eventManager.openEventsHub();
        // An end 30.5 hours away shows as 1d 6h; the bounty card is the third child of
        // activeEventsWrap.
        assertEquals("1d 6h", text(game.eventManager.activeEventsWrap.getChildAt(2), R.id.timeRemaining));
        game.eventManager.activeEventsWrap.getChildAt(2).performClick();
        idle();
        assertEquals(game.bountyManager.bountyScreen, game.currentScreen);
        assertEquals("1d 6h", game.bountyManager.timeRemaining.getText().toString());
        assertEquals(2, game.bountyManager.bountiesWrap.getChildCount());
        assertTrue(rowText(game, 0).startsWith("Community: 100 / 100\nYou: 5"));
        assertTrue(rowText(game, 1).startsWith("Community: 10 / 50\nYou: 0"));

        game.bountyManager.learnMoreView.performClick();
        // After the learn-more click, dialogList has two children.
        assertEquals(2, game.dialogList.getChildCount());
    }

    @Test
    public void matchingActionsCountOncePerThreeSecondsAndUploadAfterTenMinutes() {
        MainActivity game = startWithBounty(30);
        BountyManager bounties = game.bountyManager;
        // Four seconds in, the first Harvest Soul counts, the second falls within three seconds of
        // it and is ignored, and Coal matches no task; so pending is 1 and the player's total is 5
        // + 1 = 6.
        wait(Duration.ofSeconds(4));
        game.eventManager.checkWeeklyEvent("Devotion", "Harvest Soul");
        game.eventManager.checkWeeklyEvent("Devotion", "Harvest Soul");
        game.eventManager.checkWeeklyEvent("Mining", "Coal");
        assertEquals(1L, (long) bounties.pendingProgress.get("t1"));
        assertEquals(6L, (long) bounties.myProgress.get("t1"));

        // Ten minutes later one more counts and the progress is uploaded: the store's t1 goes to
        // 100 + 2 = 102 and the participant to 5 + 2 = 7, and both the pending and uploading maps
        // end empty.
        wait(Duration.ofMinutes(10));
        game.eventManager.checkWeeklyEvent("Devotion", "Harvest Soul");
        idle();
        assertTrue(bounties.pendingProgress.isEmpty());
        assertTrue(bounties.uploadingProgress.isEmpty());
        assertEquals(102L, (long) read(bounty().a("bounties").d("t1")).h("progress"));
        assertEquals(7L, (long) read(bounty().a("participants").d("uid-1")).h("t1"));
    }

    @Test
    public void failedUploadPutsTheProgressBack() {
        MainActivity game = startWithBounty(30);
        // Denying writes under communityBounties makes the upload after 11 minutes fail, so the 1
        // counted goes back to pendingProgress and the store keeps 100.
        u7.DocumentStore.getInstance().denyWrites("communityBounties");
        wait(Duration.ofMinutes(11));
        game.eventManager.checkWeeklyEvent("Devotion", "Harvest Soul");
        idle();
        assertEquals(1L, (long) game.bountyManager.pendingProgress.get("t1"));
        assertTrue(game.bountyManager.uploadingProgress.isEmpty());
        assertEquals(100L, (long) read(bounty().a("bounties").d("t1")).h("progress"));
    }

    @Test
    public void endedBountyCountsNothing() {
        // The end date is an hour past, so even an action after the three-second wait is not
        // counted.
        MainActivity game = startWithBounty(-1);
        wait(Duration.ofSeconds(4));
        game.eventManager.checkWeeklyEvent("Devotion", "Harvest Soul");
        assertTrue(game.bountyManager.pendingProgress.isEmpty());
    }

    @Test
    public void finishedTaskRewardsAreClaimedOnce() {
        MainActivity game = startWithBounty(30);
        game.eventManager.openEventsHub();
        game.eventManager.activeEventsWrap.getChildAt(2).performClick();
        // Only t1 is finished, so its 3 Elven Key are granted and t1 is recorded in claimedTasks;
        // a second click finds nothing left and the key count stays 3.
        game.bountyManager.claimRewardsView.performClick();
        idle();
        assertEquals(3L, (long) game.inventory.get("Elven Key"));
        assertEquals(Arrays.asList("t1"), read(bounty().a("participants").d("uid-1")).d("claimedTasks"));
        assertTrue(rowText(game, 0).endsWith("Claimed"));

        game.bountyManager.claimRewardsView.performClick();
        idle();
        assertEquals("You have no bounty rewards to claim", ShadowToast.getTextOfLatestToast());
        assertEquals(3L, (long) game.inventory.get("Elven Key"));
    }
}
