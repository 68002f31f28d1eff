/* Stand-in for an outside launcher that the app calls at start; plain, it does nothing here. */
package uk.lgl;

import android.content.Context;

public final class Main {
    public static void StartWithoutPermission(Context context) {
    }
}
