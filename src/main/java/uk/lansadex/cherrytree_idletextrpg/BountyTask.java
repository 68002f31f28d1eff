package uk.lansadex.cherrytree_idletextrpg;

/**
 * One task of the active community bounty: the skilling action that counts for it (skill and
 * method), the community's target and progress, and the reward it gives once finished.
 */
public class BountyTask {
    String id;
    String skill;
    String method;
    long target;
    long progress;
    String reward;
    long rewardAmount;
}
