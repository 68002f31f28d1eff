/*
 * Signs the player in, then syncs a clock offset against the store's time, and only after that
 * loads the event highlights and the userinfo document. The highlights fill the skill highlight,
 * the end dates and the battle manager's area and gods. Userinfo fills the token counts and hands
 * the stored badges to MainActivity.onSignedIn, which starts the rest of the online loading. Until
 * a sync succeeds, getServerTime returns the device clock and getServerDate returns null.
 */
package uk.lansadex.cherrytree_idletextrpg;

import android.view.View;

import java.time.Instant;
import java.time.Period;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The game's online side: signs in, syncs the server time from the store, and loads the player's
 * userinfo document.
 */
public class DatabaseManager {

    MainActivity activity;
    u7.DocumentStore firestore;
    f6.f_2 currentUser;
    /**
     * Stays -1 until the server time is synced.
     */
    long accountAgeMonths = -1;
    boolean offlineMode = true, serverTimeSynced = false;
    String highlightedSkill = "";
    t5.p_2 skillHighlightEnd, godsEnd;
    UserData userData = new UserData();
    private long serverTimeOffset = 0;

    public DatabaseManager(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Nobody signed in leaves the game offline. Otherwise the server time is synced by writing the
     * store's time into this player's serverTime document and reading it back.
     */
    public void start() {
        currentUser = f6.f_2.signIn(activity);
        // With nobody signed in, firestore stays null and offlineMode true, so no online load
        // runs.
        if (currentUser == null) {
            return;
        }
        firestore = u7.DocumentStore.getInstance();
        offlineMode = false;
        u7.j_2 clock = firestore.a("serverTime").d(currentUser.b.a);
        clock.set(Collections.singletonMap("time", u7.s_2.a))
                .continueWithTask(t -> clock.b())
                .addOnSuccessListener(this::onServerTime);
    }

    private void onServerTime(u7.k_2 snapshot) {
        t5.p_2 time = snapshot.j("time");
        // A read without a time value leaves the game unsynced and loads neither the highlights
        // nor userinfo.
        if (time == null) {
            return;
        }
        // A server time of 1,000,500 ms against a device time of 1,000,000 ms gives an offset of
        // 500, which getServerTime adds to later device readings.
        serverTimeOffset = time.i().getTime() - System.currentTimeMillis();
        serverTimeSynced = true;
        activity.serverTime = getServerTime();
        // Whole calendar months between the account's creation date and the server date, both in
        // UTC; one year and two months gives 14.
        accountAgeMonths = Period.between(Instant.ofEpochMilli(currentUser.b.createdAt).atZone(ZoneOffset.UTC).toLocalDate(),
                Instant.ofEpochMilli(getServerTime()).atZone(ZoneOffset.UTC).toLocalDate()).toTotalMonths();
        firestore.a("events").d("highlights").b().addOnSuccessListener(this::onHighlights);
        firestore.a("userinfo").d(currentUser.b.c).b().addOnSuccessListener(this::onUserInfo);
    }

    private void onHighlights(u7.k_2 snapshot) {
        // Skill and area are replaced only when present, while the three end dates are always
        // overwritten, with null when missing.
        if (snapshot.i("skill") != null) {
            highlightedSkill = snapshot.i("skill");
        }
        skillHighlightEnd = snapshot.j("skillEndDate");
        godsEnd = snapshot.j("godsEndDate");
        activity.eventManager.seasonalEventEnd = snapshot.j("eventEndDate");
        if (snapshot.i("area") != null) {
            activity.battleManager.highlightedArea = snapshot.i("area");
        }
        // A gods list replaces the active gods wholesale, each entry as a string; without a list
        // the earlier gods stay.
        if (snapshot.d("gods") instanceof List) {
            activity.battleManager.activeGods = new ArrayList<>();
            for (Object god : (List<?>) snapshot.d("gods")) {
                activity.battleManager.activeGods.add(String.valueOf(god));
            }
        }
    }

    private void onUserInfo(u7.k_2 snapshot) {
        // Missing counts read as 0 through getLong.
        userData.premiumTokens = getLong(snapshot, "premiumTokens");
        userData.passTokens = getLong(snapshot, "passTokens");
        userData.friendGifts = getLong(snapshot, "friendGifts");
        userData.eventTokens = getLong(snapshot, "eventTokens");
        List<String> badges = new ArrayList<>();
        if (snapshot.d("profileBadges") instanceof List) {
            for (Object badge : (List<?>) snapshot.d("profileBadges")) {
                badges.add(String.valueOf(badge));
            }
        }
        // Called last, so the token counts are set before the badge, event, bounty and vault loads
        // start.
        activity.onSignedIn(badges);
    }

    /** The server's time in ms: the device's clock corrected by the last sync. */
    public long getServerTime() {
        return System.currentTimeMillis() + serverTimeOffset;
    }

    /** The server's date, or null before the time is synced. */
    public Date getServerDate() {
        return serverTimeSynced ? new Date(getServerTime()) : null;
    }

    public void showLoading() {
        activity.ShowView(activity.findViewById(R.id.loading));
    }

    public void hideLoading() {
        activity.HideView(activity.findViewById(R.id.loading));
    }

    /** A number field as a long, 0 when missing. */
    public static long getLong(u7.k_2 snapshot, String field) {
        Long value = snapshot.h(field);
        return value == null ? 0L : value;
    }
}
