/*
 * Stand-in for the sign-in service's signed-in user (no password, no server). It signs in one local
 * account whose id, name and creation time come from the "signin" settings (SharedPreferences:
 * id, name, createdAt in ms, signedIn), by default "local-player" named "Player", created at first
 * sign-in. With signedIn false nobody is signed in.
 */
package f6;

import android.content.Context;
import android.content.SharedPreferences;

public class f_2 {

    /** The account: a is its id, c the player's name. */
    public static final class Account {
        public final String a;
        public final String c;
        public final long createdAt;

        Account(String a, String c, long createdAt) {
            this.a = a;
            this.c = c;
            this.createdAt = createdAt;
        }
    }

    public final Account b;

    private f_2(Account b) {
        this.b = b;
    }

    /** The signed-in user, or null when nobody is signed in. */
    public static f_2 signIn(Context context) {
        SharedPreferences settings = context.getSharedPreferences("signin", Context.MODE_PRIVATE);
        if (!settings.getBoolean("signedIn", true)) {
            return null;
        }
        if (!settings.contains("createdAt")) {
            settings.edit().putLong("createdAt", System.currentTimeMillis()).apply();
        }
        return new f_2(new Account(settings.getString("id", "local-player"), settings.getString("name", "Player"),
                settings.getLong("createdAt", 0L)));
    }
}
