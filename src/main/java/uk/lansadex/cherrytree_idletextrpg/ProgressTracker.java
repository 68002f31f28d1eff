/*
 * Compares each skill's level, read from the activity, with the level seen at the previous check,
 * so a rise shows a congratulation message; updateProgress separately redraws the progress view of
 * a running offering session, if there is one.
 */
package uk.lansadex.cherrytree_idletextrpg;

import java.util.HashMap;
import java.util.Map;

/**
 * Follows the player's skill levels after each action: tells of a level gained, and shows the
 * running session's progress.
 */
public class ProgressTracker {

    private final MainActivity activity;
    private final Map<String, Integer> knownLevels = new HashMap<>();

    public ProgressTracker(MainActivity activity) {
        this.activity = activity;
    }

    public void checkProgress() {
        for (String skill : activity.skillExp.keySet()) {
            int level = activity.getSkillLevel(skill);
            // put returns the previous value, so a skill's first check finds null and only records
            // its level; later, known 4 and level 5 shows one message.
            Integer known = knownLevels.put(skill, level);
            if (known != null && level > known) {
                activity.showMessage("Congratulations, your " + skill + " level is now " + level + "!");
            }
        }
    }

    public void updateProgress() {
        SoulOfferingSession session = activity.offeringSession;
        // No session or a session without a view means nothing to redraw.
        if (session != null && session.progressView != null) {
            activity.updateSkillProgress(session.progressView, session.skillName);
        }
    }
}
