package uk.lansadex.cherrytree_idletextrpg;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts the skilling actions done, per skill and method.
 */
public class ExpTracker {

    final Map<String, Long> actions = new HashMap<>();

    public void recordAction(int count, String skill, String method) {
        actions.merge(skill + ": " + method, (long) count, Long::sum);
    }
}
