package uk.lansadex.cherrytree_idletextrpg;

import java.util.ArrayList;

/**
 * The battle side that the events hub shows: the highlighted battle area and the active gods,
 * loaded from the store's highlights.
 */
public class BattleManager {
    String highlightedArea = "None";
    ArrayList<String> activeGods = new ArrayList<>();
}
