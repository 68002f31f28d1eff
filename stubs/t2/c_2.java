/* Stand-in for the app store's install-state listener registry. */
package t2;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class c_2 {
    /** Logs each registry call. */
    public static final class Logger {
        public void h(String call) {
            Log.d("UpdateService", call);
        }
    }

    public final Logger a = new Logger();
    public final Set<InstallStateListener> d = new HashSet<>();

    /** Called after the listener set changes; the stand-in has no receiver to bind. */
    public void a() {
    }
}
