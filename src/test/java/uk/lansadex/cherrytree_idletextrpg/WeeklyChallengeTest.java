/*
 * Tests the weekly skilling challenge stored at skillingChallenges/activeChallenge, whose
 * participants subcollection is keyed by user id. The rival helper adds another player as a
 * participant document plus a userinfo document found by display name. The act helper forces one
 * counted action and chooses whether the upload window is open. The tests cover the leaderboard
 * screen, counting and the per-method cap, creating and incrementing the participant document,
 * detecting a replaced challenge, and the reward tiers and refusals on claim.
 */
package uk.lansadex.cherrytree_idletextrpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static uk.lansadex.cherrytree_idletextrpg.EventsHubTest.inHours;
import static uk.lansadex.cherrytree_idletextrpg.EventsHubTest.text;

import android.widget.LinearLayout;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class WeeklyChallengeTest extends GameTest {

    static void challenge(double endsInHours) {
        // The challenge lists two methods, Harvest Soul and Buried Soul, for the Devotion skill,
        // with an interval of 3.
        put(doc("skillingChallenges", "activeChallenge"), "id", "w1", "name", "Soul Week", "skill", "Devotion",
                "methods", Arrays.asList("Harvest Soul", "Buried Soul"), "description", "Offer souls",
                "endDate", inHours(endsInHours), "available", true, "interval", 3L);
    }

    static u7.j_2 participant(String id) {
        return doc("skillingChallenges", "activeChallenge").a("participants").d(id);
    }

    /** Another player with a userinfo document and a score on Harvest Soul. */
    static void rival(String name, long score, boolean banned) {
        // The participant id is "id-" plus the name, while userinfo is keyed by the name itself.
        // The leaderboard joins the two, so a row reads the name followed by the title.
        put(participant("id-" + name), "displayName", name, "Harvest Soul", score, "totalProgress", score);
        put(doc("userinfo", name), "banned", banned, "title", "the Bold");
    }

    /** Counts one action with the interval and the upload window open as asked. */
    static void act(EventManager events, boolean upload) {
        // Zeroing lastProgress lets the action count even though the interval has not passed.
        // Setting lastUpdate to 0 opens the upload window, while Long.MAX_VALUE / 2 keeps it shut,
        // as the upload tests show. The idle lets any upload finish.
        events.lastProgress = 0;
        events.lastUpdate = upload ? 0 : Long.MAX_VALUE / 2;
        events.checkWeeklyEvent("Devotion", "Harvest Soul");
        idle();
    }

    @Test
    public void challengeScreenShowsTheChosenLeaderboard() {
        challenge(48.5);
        rival("Alice", 900, false);
        rival("Mallory", 800, true);
        // Ghost has no userinfo document and Mallory is banned, so neither appears on the
        // leaderboard.
        put(participant("id-Ghost"), "displayName", "Ghost", "Harvest Soul", 700L);
        put(participant("uid-1"), "displayName", "Tester", "Harvest Soul", 40L);
        put(doc("userinfo", "Tester"), "premiumTokens", 0L);
        MainActivity game = startGame();
        game.eventManager.openEventsHub();
        game.eventManager.activeEventsWrap.getChildAt(1).performClick();
        EventManager events = game.eventManager;
        assertEquals(events.challengeScreen, game.currentScreen);
        assertEquals("Soul Week", events.title.getText().toString());
        // 48.5 hours shows as "2d 0h" because the countdown is floored.
        assertEquals("2d 0h", events.timeRemaining.getText().toString());

        events.selectLeaderboard.performClick();
        // The leaderboard picker offers two entries, and the test chooses the first.
        assertEquals(2, game.dialogList.getChildCount());
        game.dialogList.getChildAt(0).performClick();
        idle();
        LinearLayout board = events.leaderboardWrap;
        // Own progress row, then Alice and Tester: the banned and the missing players are skipped.
        assertEquals(3, board.getChildCount());
        assertEquals("40", text(board.getChildAt(0), R.id.kills));
        assertEquals("Alice the Bold", text(board.getChildAt(1), R.id.name));
        assertEquals("1", text(board.getChildAt(1), R.id.position));
        assertEquals("900", text(board.getChildAt(1), R.id.kills));
    }

    @Test
    public void actionsCountOncePerIntervalAndUpToTheCap() {
        challenge(48);
        MainActivity game = startGame();
        EventManager events = game.eventManager;
        // After the counted action, the same call without resetting lastProgress falls inside the
        // interval, and the call for Mining is for the wrong skill, so progress stays at 1.
        act(events, false);
        events.checkWeeklyEvent("Devotion", "Harvest Soul");
        events.checkWeeklyEvent("Mining", "Harvest Soul");
        assertEquals(1L, (long) events.myProgress.get("Harvest Soul"));
        // 250 counted actions stop at 200 for Harvest Soul.
        for (int i = 0; i < 250; i++) {
            act(events, false);
        }
        assertEquals(200L, (long) events.myProgress.get("Harvest Soul"));
        // Once capped, another method adds nothing to the upload.
        events.lastProgress = 0;
        events.checkWeeklyEvent("Devotion", "Buried Soul");
        act(events, true);
        assertEquals(200L, (long) read(participant("uid-1")).h("totalProgress"));
    }

    @Test
    public void uploadCreatesThenIncrementsTheParticipant() {
        challenge(48);
        MainActivity game = startGame();
        // The first upload creates the participant document with displayName, claimedReward false
        // and totalProgress 1. The next action is held locally, and the upload after it adds both
        // pending actions, so the totals read 1 + 1 + 1 = 3.
        act(game.eventManager, true);
        u7.k_2 mine = read(participant("uid-1"));
        assertEquals("Tester", mine.i("displayName"));
        assertEquals(Boolean.FALSE, mine.e("claimedReward"));
        assertEquals(1L, (long) mine.h("totalProgress"));
        act(game.eventManager, false);
        act(game.eventManager, true);
        mine = read(participant("uid-1"));
        assertEquals(3L, (long) mine.h("totalProgress"));
        assertEquals(3L, (long) mine.h("Harvest Soul"));
        assertEquals("Tester", mine.i("displayName"));
    }

    @Test
    public void rotatedChallengeIsTreatedAsExpired() {
        challenge(48);
        MainActivity game = startGame();
        // The document is replaced with id w2 while the game still holds w1. The next upload marks
        // the loaded challenge ended and does not create a participant document.
        put(doc("skillingChallenges", "activeChallenge"), "id", "w2", "available", true, "endDate", inHours(48));
        act(game.eventManager, true);
        assertTrue(game.eventManager.activeChallenge.ended);
        assertFalse(read(participant("uid-1")).c());
    }

    /** Loads an ended challenge with the player's progress, and claims from its screen. */
    private MainActivity claim(long progress, long rivalScore) {
        // The challenge ended an hour ago, and three rivals share the same score. The player
        // starts with 10 tokens and has not claimed. The helper opens the challenge screen, clicks
        // claim and idles so the claim finishes.
        challenge(-1);
        for (String name : Arrays.asList("A", "B", "C")) {
            rival(name, rivalScore, false);
        }
        put(participant("uid-1"), "displayName", "Tester", "Harvest Soul", progress, "totalProgress", progress, "claimedReward", false);
        put(doc("userinfo", "Tester"), "premiumTokens", 10L);
        MainActivity game = startGame();
        game.eventManager.openWeeklyChallenge();
        game.eventManager.claimReward.performClick();
        idle();
        return game;
    }

    @Test
    public void claimGivesOneTokenFrom500AndTheParticipantBadge() {
        // 600 is at least 500, but the three rivals at 5000 place the player fourth. That gives 1
        // token (10 → 11), sets claimedReward, and stores the Participant badge.
        MainActivity game = claim(600, 5000);
        assertEquals(11L, game.databaseManager.userData.premiumTokens);
        assertEquals(11L, (long) read(doc("userinfo", "Tester")).h("premiumTokens"));
        assertEquals(Boolean.TRUE, read(participant("uid-1")).e("claimedReward"));
        assertTrue(game.profileBadges.myStoredBadges.contains("Participant"));
    }

    @Test
    public void claimGivesTwoTokensFrom2000() {
        // 2500 reaches the 2000 tier, which gives 2 tokens, 10 → 12.
        assertEquals(12L, claim(2500, 5000).databaseManager.userData.premiumTokens);
    }

    @Test
    public void topThreeGivesFiveTokensAndTheChallengerBadge() {
        // With rivals at 100, a score of 600 ranks first of four. That is within the top three, so
        // the player gets 5 tokens (10 → 15) and the Challenger badge.
        MainActivity game = claim(600, 100);
        assertEquals(15L, game.databaseManager.userData.premiumTokens);
        assertTrue(game.profileBadges.myStoredBadges.contains("Challenger"));
    }

    @Test
    public void claimBelow500OrAlreadyClaimedIsRefused() {
        // 400 is below 500, so the claim is refused and the balance stays at 10.
        MainActivity game = claim(400, 5000);
        assertEquals("You are not eligible for a reward from this challenge.", ShadowToast.getTextOfLatestToast());
        assertEquals(10L, game.databaseManager.userData.premiumTokens);

        u7.DocumentStore.reset();
        challenge(-1);
        put(participant("uid-1"), "Harvest Soul", 900L, "totalProgress", 900L, "claimedReward", false);
        put(doc("userinfo", "Tester"), "premiumTokens", 10L);
        game = startGame();
        game.eventManager.openWeeklyChallenge();
        // claimedReward is flipped after the screen has loaded. The claim refuses anyway, so it
        // rechecks the stored flag instead of relying only on what the screen loaded, and grants
        // neither tokens nor badges.
        put(participant("uid-1"), "Harvest Soul", 900L, "totalProgress", 900L, "claimedReward", true);
        game.eventManager.claimReward.performClick();
        idle();
        assertEquals("You have already claimed your reward", ShadowToast.getTextOfLatestToast());
        assertEquals(10L, (long) read(doc("userinfo", "Tester")).h("premiumTokens"));
        assertNull(read(doc("userinfo", "Tester")).d("profileBadges"));
    }
}
