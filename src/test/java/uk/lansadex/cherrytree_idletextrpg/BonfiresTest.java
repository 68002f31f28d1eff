/*
 * Robolectric tests for bonfires on a started game: how long a lit log burns and what it adds to
 * the stats, how the Birthday Helmet and an events highlight change the burn time, and which logs
 * roll the Elven loot table. Randomness is pinned by swapping game.random for a Random whose
 * nextInt and nextFloat return set values, and time is moved on by idling the main looper.
 */
package uk.lansadex.cherrytree_idletextrpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.lansadex.cherrytree_idletextrpg.EventsHubTest.inHours;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Random;

import org.junit.Test;

public class BonfiresTest extends GameTest {

    /** Random numbers fixed to the given int (of nextInt) and float (of nextFloat). */
    static Random fixed(int nextInt, float nextFloat) {
        // Only nextInt(int) and nextFloat are overridden; nextInt ignores its bound, so every such
        // call gets the same int.
        return new Random() {
            @Override
            public int nextInt(int bound) {
                return nextInt;
            }

            @Override
            public float nextFloat() {
                return nextFloat;
            }
        };
    }

    static Bonfire find(MainActivity game, String log) {
        for (Bonfire bonfire : game.bonfires.allBonfires) {
            if (bonfire.name.equals(log)) {
                return bonfire;
            }
        }
        // Fails the test with the log name when no bonfire in allBonfires has that name.
        throw new AssertionError(log);
    }

    static String text(MainActivity game, int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    @Test
    public void litBonfireBurnsDownEachSecondAndBurnsOut() {
        MainActivity game = startGame();
        game.bonfires.setActiveBonfire(find(game, "Ash Log"));
        assertTrue(text(game, R.id.stats).startsWith("Damage Reduction: 20 "));
        // After 100 seconds, 13m 20s (800 s) are left, so an Ash Log burns 900 s in all; 800 more
        // seconds use it up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        assertEquals("Ash Log Bonfire: 13m 20s left", text(game, R.id.bonfireDisplay));
        assertEquals("Ash Log", game.bonfires.currentActiveBonfire());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(800));
        assertEquals("", game.bonfires.currentActiveBonfire());
        assertEquals(View.GONE, game.findViewById(R.id.bonfireDisplay).getVisibility());
        assertEquals("Your Ash Log Bonfire has burnt out.", ((TextView) game.messageLog.getChildAt(0)).getText().toString());
        assertTrue(text(game, R.id.stats).startsWith("Damage Reduction: 0 "));
    }

    @Test
    public void birthdayHelmetLengthensTheBurnAndDoublesItDuringAnEvent() {
        MainActivity game = startGame();
        Bonfire evergreen = find(game, "Evergreen Log");
        assertEquals(1800, game.bonfires.calculateTime(evergreen));
        game.equippedItems.add("Birthday Helmet");
        assertEquals(2700, game.bonfires.calculateTime(evergreen));

        // An events/highlights end date 24 hours ahead makes the next started game see a running
        // event, where the helmet takes 1800 s to 3600 s instead of 2700 s.
        put(doc("events", "highlights"), "eventEndDate", inHours(24));
        game = startGame();
        game.equippedItems.add("Birthday Helmet");
        game.bonfires.setActiveBonfire(find(game, "Evergreen Log"));
        assertEquals(3600, game.bonfires.activeBonfireTimeRemaining);
    }

    @Test
    public void mahoganyBonfireRollsTheElvenTable() {
        MainActivity game = startGame();
        game.bonfires.setActiveBonfire(find(game, "Mahogany Log"));
        // A nextInt of 10 gives nothing; 4 with a tiny float gives the ring, and 0 with a larger
        // float gives 10 chests, each added to the inventory and logged at the top of messageLog.
        game.random = fixed(10, 0f);
        game.bonfires.checkElvenTable();
        assertTrue(game.inventory.isEmpty());

        game.random = fixed(4, 0.005f / 52.21f);
        game.bonfires.checkElvenTable();
        assertEquals(1L, (long) game.inventory.get("Eternal Berserker Ring"));
        TextView ring = (TextView) game.messageLog.getChildAt(0);
        assertTrue(ring.getText().toString().startsWith("Bonfire Loot!"));
        assertTrue(ring.getCompoundDrawables()[0] != null);

        game.random = fixed(0, 20f / 52.21f);
        game.bonfires.checkElvenTable();
        assertEquals(10L, (long) game.inventory.get("Elven Chest"));
        assertEquals("The warmth of your bonfire rewards you with 10x Elven Chest!", ((TextView) game.messageLog.getChildAt(0)).getText().toString());

        // With itemNames emptied the roll adds nothing, so the chest count stays 10.
        game.itemNames = new ArrayList<>();
        game.bonfires.checkElvenTable();
        assertEquals(10L, (long) game.inventory.get("Elven Chest"));
    }

    @Test
    public void otherBonfiresGiveNoElvenLoot() {
        MainActivity game = startGame();
        game.bonfires.setActiveBonfire(find(game, "Oak Log"));
        // Rolls pinned to zero still give nothing, as an Oak Log does not roll the table.
        game.random = fixed(0, 0f);
        game.bonfires.checkElvenTable();
        assertTrue(game.inventory.isEmpty());
    }
}
