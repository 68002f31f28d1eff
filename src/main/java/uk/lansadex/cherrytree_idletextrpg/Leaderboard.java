package uk.lansadex.cherrytree_idletextrpg;

import java.util.List;

/**
 * One method's leaderboard of the weekly challenge, with its top entries once loaded.
 */
public class Leaderboard {
    String name;
    List<LeaderboardEntry> entries;
    boolean loaded;
}
