/* Stand-in for the app store's update info: its availability and the immediate flow's intent. */
package t2;

import android.app.PendingIntent;

public class a_2 {
    private final int availability;
    /** The immediate update flow's intent, null when no update may start. */
    public final PendingIntent b;
    /** Set once the flow has been launched from this info. */
    public boolean c;

    public a_2(int availability, PendingIntent b) {
        this.availability = availability;
        this.b = b;
    }

    /** The update availability (an l value). */
    public int d() {
        return availability;
    }

    /** Whether the update type of these options is allowed. */
    public boolean a(f options) {
        return options.type == e.IMMEDIATE && b != null;
    }
}
