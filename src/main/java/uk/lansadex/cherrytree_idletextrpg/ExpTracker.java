package uk.lansadex.cherrytree_idletextrpg;

/**
 * The experience tracker that skilling actions are recorded to. No screen of this game shows it,
 * so it keeps nothing.
 */
public class ExpTracker {

    public void recordAction(int count, String skill, String method) {
    }
}
