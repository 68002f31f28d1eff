/*
 * Keeps a fixed catalog of eleven badges and the names the player owns in myStoredBadges, and
 * shows them in a list dialog. A new badge is unlocked by adding its name locally and then
 * starting an asynchronous write keyed by the uid with the "profileBadges" field. The local add
 * comes first so repeat calls return early while the write is pending, and a failed write removes
 * it again. checkBadges marks and shows badges already stored, and checkLoyaltyBadges grants the
 * age-based Loyalty badges once account data is present.
 */
package uk.lansadex.cherrytree_idletextrpg;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProfileBadges {

    /**
     * Catalog in display order; findBadge looks names up by exact, case-sensitive match.
     */
    List<Badge> allBadges = new ArrayList<>();
    /**
     * Names the player owns; it starts empty, and viewBadges and unlockBadge treat membership here
     * as owned.
     */
    List<String> myStoredBadges = new ArrayList<>();
    MainActivity activity;
    /**
     * Once true, checkLoyaltyBadges does nothing more for this instance.
     */
    boolean checkedLoyaltyBadges = false;
    boolean badgesLoaded = false;
    DatabaseManager databaseManager;

    public ProfileBadges(MainActivity activity, DatabaseManager databaseManager) {
        this.activity = activity;
        this.databaseManager = databaseManager;
        createBadges();

        activity.findViewById(R.id.profileBadges).setOnClickListener(this::handleBadgesClick);
    }

    private void handleBadgesClick(View v) {
        viewBadges();
    }

    /**
     * Ownership comes from myStoredBadges, not the unlocked flag, so a badge whose write is still
     * pending already shows at full opacity; the rest are dimmed to 0.2.
     */
    private void viewBadges() {
        if (allBadges.isEmpty()) {
            activity.showMessage("No badges to view!");
        } else {
            activity.openListDialog("Profile Badges");
            for (Badge b : allBadges) {
                ViewGroup view = activity.createInfoRow(b.icon, b.name, b.description);
                if (myStoredBadges.contains(b.name)) {
                    view.getChildAt(0).setAlpha(1f);
                } else {
                    view.getChildAt(0).setAlpha(0.2f);
                }
                activity.listContainer.addView(view);
            }
        }
    }

    /**
     * Names with no catalog entry are skipped; each known name is flagged unlocked and shown again
     * on every call.
     */
    public void checkBadges() {
        if (myStoredBadges != null && !myStoredBadges.isEmpty()) {
            for (String badgeName : myStoredBadges) {
                Badge newBadge = findBadge(badgeName);
                if (newBadge == null) {
                    continue;
                }
                newBadge.unlocked = true;
                activity.showBadge(newBadge.name);
            }
        }
    }

    public void checkLoyaltyBadges() {
        if (!checkedLoyaltyBadges && badgesLoaded && databaseManager != null) {
            if (databaseManager.currentUser != null && databaseManager.currentUser.b.c != null && !databaseManager.currentUser.b.c.isEmpty() && databaseManager.accountAgeMonths >= 0) {
                checkedLoyaltyBadges = true;
                if (databaseManager.accountAgeMonths >= 12) {
                    unlockBadge("Loyalty I");
                }
                if (databaseManager.accountAgeMonths >= 24) {
                    unlockBadge("Loyalty II");
                }
                if (databaseManager.accountAgeMonths >= 36) {
                    unlockBadge("Loyalty III");
                }
            }
        }
    }

    public void createBadges() {
        allBadges.add(new Badge(R.drawable.badge_blossom, "Cherry Blossom", "A Community Star"));
        allBadges.add(new Badge(R.drawable.badge_challenger, "Challenger", "Finished in the top 3 in a weekly challenge"));
        allBadges.add(new Badge(R.drawable.badge_friendly, "Friendly", "Reached a 90 day Friendship Coin sending streak"));
        allBadges.add(new Badge(R.drawable.badge_loyaltyi, "Loyalty I", "Had an online account for 12 months"));
        allBadges.add(new Badge(R.drawable.badge_loyaltyii, "Loyalty II", "Had an online account for 2 Years"));
        allBadges.add(new Badge(R.drawable.badge_loyaltyiii, "Loyalty III", "Had an online account for 3 Years"));
        allBadges.add(new Badge(R.drawable.badge_participation, "Participant", "Claimed a reward from a weekly challenge"));
        allBadges.add(new Badge(R.drawable.badge_premium, "Premium", "Had enough tokens"));
        allBadges.add(new Badge(R.drawable.badge_shadowdragon, "Dragons Shadow", "Slayer of 150,000+ Shadow Dragons"));
        allBadges.add(new Badge(R.drawable.badge_socialwinner, "Social Winner", "Won an event on the Discord server"));
        allBadges.add(new Badge(R.drawable.badge_goldysub, "Subscriber", "Long term social subscriber"));
    }

    public Badge findBadge(String badgeName) {
        for (Badge b : allBadges) {
            if (b.name.equals(badgeName)) {
                return b;
            }
        }
        return null;
    }

    /**
     * Returns without effect for the excluded names, a missing manager, user or uid, unknown
     * names, and badges already stored or unlocked.
     */
    public void unlockBadge(String badgeName) {
        // These badges are never unlocked from here
        if (badgeName.equals("Cherry Blossom") || badgeName.equals("Social Winner") || badgeName.equals("Premium")) {
            return;
        }

        if (databaseManager == null || databaseManager.currentUser == null) {
            return;
        }

        String uid = databaseManager.currentUser.b.c;
        if (uid == null || uid.isEmpty()) {
            return;
        }

        Badge badge = findBadge(badgeName);
        if (badge == null) {
            return;
        }
        String safeBadgeName = badge.name;
        if (myStoredBadges.contains(safeBadgeName) || badge.unlocked) {
            return;
        }

        // Added before the write so a second call during it returns early; markBadgeFailed takes
        // it back out.
        myStoredBadges.add(safeBadgeName);
        u7.j_2 userRef = databaseManager.firestore.a("userinfo").d(uid);
        // The listeners run later, when the write completes, not within this method.
        userRef.d(new u7.o_2(Arrays.asList(safeBadgeName)), "profileBadges")
                .addOnSuccessListener(v -> markBadgeUnlocked(badge, v))
                .addOnFailureListener(e -> markBadgeFailed(badge, e));
    }

    /**
     * Only a successful write sets the flag and shows the message.
     */
    private void markBadgeUnlocked(Badge badge, Void v) {
        badge.unlocked = true;
        activity.showIconMessage(badge.icon, "Badge Unlocked!", "You have unlocked a new badge! " + badge.name);
    }

    // Rolls back the local state when the upload fails
    private void markBadgeFailed(Badge badge, Exception e) {
        myStoredBadges.remove(badge.name);
        badge.unlocked = false;
    }
}
