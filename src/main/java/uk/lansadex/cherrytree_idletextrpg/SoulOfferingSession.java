package uk.lansadex.cherrytree_idletextrpg;

import android.view.View;

import java.util.List;

/**
 * A running skilling session at the altar: the skill, the soul offered, the view showing the
 * skill's progress, the soul's index, and the time since the last offering; the session needs no
 * items besides the soul.
 */
public class SoulOfferingSession {
    String skillName;
    String offering;
    View progressView;
    int offeringIndex;
    long elapsedMs;

    public SoulOfferingSession(String skillName, String offering, View progressView, List<String> requiredItems, int offeringIndex) {
        this.skillName = skillName;
        this.offering = offering;
        this.progressView = progressView;
        this.offeringIndex = offeringIndex;
    }
}
