package uk.lansadex.cherrytree_idletextrpg;

import java.util.List;

/**
 * The weekly skilling challenge as loaded from the store.
 */
public class WeeklyChallenge {
    String name;
    String id;
    t5.p_2 endDate;
    boolean ended;
    String skill;
    List<String> methods;
    String description;
    boolean available;
    long interval;
}
