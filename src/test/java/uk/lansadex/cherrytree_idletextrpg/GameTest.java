package uk.lansadex.cherrytree_idletextrpg;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the game on a store that each test fills: a fresh store and the account "Tester". */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {

    static final long MONTH_MS = 31L * 24 * 3600 * 1000;

    @Before
    public void freshStore() {
        u7.DocumentStore.reset();
        account(0);
    }

    /** Signs in "Tester" (id "uid-1") with an account this many months old. */
    void account(int months) {
        RuntimeEnvironment.getApplication().getSharedPreferences("signin", Context.MODE_PRIVATE).edit()
                .putString("id", "uid-1").putString("name", "Tester")
                .putLong("createdAt", System.currentTimeMillis() - months * MONTH_MS).commit();
    }

    static u7.j_2 doc(String collection, String id) {
        return u7.DocumentStore.getInstance().a(collection).d(id);
    }

    /** Writes a document; fields are given as name, value pairs. */
    static void put(u7.j_2 ref, Object... fields) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < fields.length; i += 2) {
            map.put((String) fields[i], fields[i + 1]);
        }
        ref.set(map);
    }

    static u7.k_2 read(u7.j_2 ref) {
        return ref.b().getResult();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    MainActivity startGame() {
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return game;
    }
}
