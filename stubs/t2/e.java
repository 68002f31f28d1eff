/*
 * Stand-in for the app store's in-app update manager, under the name Welcome.java uses. Plain
 * stand-in: it answers "no update available" unless a test sets availability or queryFailure.
 */
package t2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class e {
    /** The immediate (full-screen) update type. */
    public static final int IMMEDIATE = 1;
    /** What the next query reports (an l value). */
    public static int availability = l.UPDATE_NOT_AVAILABLE;
    /** When set, the next queries fail with it. */
    public static Exception queryFailure;

    /** The install-state listener registry. */
    public final c_2 b = new c_2();
    private final Context context;

    public e(Context context) {
        this.context = context;
    }

    /** Queries the update info. */
    public Task<a_2> a() {
        if (queryFailure != null) {
            return Tasks.forException(queryFailure);
        }
        PendingIntent flow = availability == l.UPDATE_AVAILABLE
                ? PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_VIEW), PendingIntent.FLAG_IMMUTABLE)
                : null;
        return Tasks.forResult(new a_2(availability, flow));
    }

    /** Completes a downloaded update; here nothing is installed. */
    public Task<Void> e() {
        availability = l.UPDATE_NOT_AVAILABLE;
        return Tasks.forResult(null);
    }
}
