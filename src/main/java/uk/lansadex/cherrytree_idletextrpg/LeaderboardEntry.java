package uk.lansadex.cherrytree_idletextrpg;

/**
 * One row of a leaderboard.
 */
public class LeaderboardEntry {
    String displayName;
    String title;
    long avatar;
    long amount;
    String userId;
}
