/*
 * Shows or hides one text line for the active bonfire, reading its name and remaining seconds from
 * the activity's Bonfires on each update call.
 */
package uk.lansadex.cherrytree_idletextrpg;

import android.view.View;
import android.widget.TextView;

/**
 * The main screen's line that shows the burning bonfire and its time left.
 */
public class BonfireDisplay {

    private final MainActivity activity;
    private final TextView view;

    public BonfireDisplay(MainActivity activity, TextView view) {
        this.activity = activity;
        this.view = view;
    }

    public void update() {
        long left = activity.bonfires.activeBonfireTimeRemaining;
        // The remaining time is in seconds: 125 shows as "2m 5s left".
        view.setText(activity.bonfires.currentActiveBonfire() + " Bonfire: " + left / 60 + "m " + left % 60 + "s left");
        view.setVisibility(View.VISIBLE);
    }

    public void clear() {
        view.setText("");
        view.setVisibility(View.GONE);
    }
}
