/*
 * Tests profile badges: loading the profileBadges list from userinfo, writing Loyalty badges from
 * account age at startup, rolling back when the store write fails, and refusing names that cannot
 * be unlocked through unlockBadge.
 */
package uk.lansadex.cherrytree_idletextrpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ProfileBadgesTest extends GameTest {

    @Test
    public void tappingBadgesListsAllElevenWithHeldOnesBright() {
        // "Retired Badge" is stored but is not one of the eleven listed badges, and loading still
        // succeeds. Only Friendly is drawn bright.
        put(doc("userinfo", "Tester"), "profileBadges", Arrays.asList("Friendly", "Retired Badge"));
        MainActivity game = startGame();
        assertTrue(game.profileBadges.findBadge("Friendly").unlocked);
        assertTrue(game.badgeStrip.findViewWithTag("Friendly") != null);

        game.findViewById(R.id.profileBadges).performClick();
        assertEquals(11, game.listContainer.getChildCount());
        // Rows follow the order of allBadges. Held badges draw their first child at alpha 1, and
        // the rest at 0.2.
        for (int i = 0; i < 11; i++) {
            Badge badge = game.profileBadges.allBadges.get(i);
            float alpha = ((android.view.ViewGroup) game.listContainer.getChildAt(i)).getChildAt(0).getAlpha();
            assertEquals(badge.name, badge.name.equals("Friendly") ? 1f : 0.2f, alpha, 0.001f);
        }
    }

    @Test
    public void twoYearOldAccountUnlocksLoyaltyOneAndTwoInTheStore() {
        account(25);
        put(doc("userinfo", "Tester"), "premiumTokens", 3L);
        MainActivity game = startGame();
        List<?> stored = (List<?>) read(doc("userinfo", "Tester")).d("profileBadges");
        assertEquals(Arrays.asList("Loyalty I", "Loyalty II"), stored);
        assertTrue(game.profileBadges.findBadge("Loyalty II").unlocked);
        assertFalse(game.profileBadges.findBadge("Loyalty III").unlocked);
        assertEquals(3L, game.databaseManager.userData.premiumTokens);
    }

    @Test
    public void failedWriteRollsBack() {
        MainActivity game = startGame();
        ProfileBadges badges = game.profileBadges;
        // The unlock shows in local state at once, before the write resolves; after idle the
        // failed write has removed both the stored name and the unlocked flag.
        badges.unlockBadge("Friendly");
        assertTrue(badges.myStoredBadges.contains("Friendly"));
        idle();
        // No userinfo document: the update fails.
        assertFalse(badges.myStoredBadges.contains("Friendly"));
        assertFalse(badges.findBadge("Friendly").unlocked);
    }

    @Test
    public void reservedAndUnknownBadgesAreNeverUnlocked() {
        put(doc("userinfo", "Tester"), "premiumTokens", 0L);
        MainActivity game = startGame();
        // None of these four names is stored, and the profileBadges field stays absent from the
        // document.
        for (String name : Arrays.asList("Cherry Blossom", "Social Winner", "Premium", "No Such Badge")) {
            game.profileBadges.unlockBadge(name);
        }
        idle();
        assertTrue(game.profileBadges.myStoredBadges.isEmpty());
        assertNull(read(doc("userinfo", "Tester")).d("profileBadges"));
    }
}
