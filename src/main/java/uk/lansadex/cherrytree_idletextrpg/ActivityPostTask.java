package uk.lansadex.cherrytree_idletextrpg;

/**
 * Work posted to run once a screen that was just shown has been laid out. Task 2 scrolls the
 * current screen to the top.
 */
public class ActivityPostTask implements Runnable {

    private final MainActivity activity;
    private final int task;

    public ActivityPostTask(MainActivity activity, int task) {
        this.activity = activity;
        this.task = task;
    }

    @Override
    public void run() {
        if (task == 2) {
            activity.scrollToTop();
        }
    }
}
