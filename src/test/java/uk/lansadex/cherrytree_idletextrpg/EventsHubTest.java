/*
 * Checks how the events hub renders documents that are written into u7.DocumentStore before the
 * game starts, and what it shows when nobody is signed in. End dates are set relative to the
 * current clock, and the displayed countdowns are floored. The half-hour offsets keep the expected
 * text stable while the test runs: 30.5 hours shows as "1d 6h" and 50.5 hours as "2d 2h".
 */
package uk.lansadex.cherrytree_idletextrpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class EventsHubTest extends GameTest {

    /**
     * The hours are converted at 3,600,000 ms each, and the cast to long drops any fraction of a
     * millisecond. A negative value gives a date in the past, which VaultTest uses for an ended
     * vault.
     */
    static t5.p_2 inHours(double hours) {
        return new t5.p_2(new Date(System.currentTimeMillis() + (long) (hours * 3600000)));
    }

    static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void hubShowsTheEventCardsHighlightsAndServerTime() {
        put(doc("events", "highlights"), "skill", "Mining", "skillEndDate", inHours(5.5), "area", "Caves",
                "gods", Arrays.asList("Zeus", "Hades"), "godsEndDate", inHours(2.5));
        put(doc("vault", "current"), "available", true, "reward", "Elven Key", "rewardAmount", 5L, "code", "1234", "endDate", inHours(30.5));
        put(doc("skillingChallenges", "activeChallenge"), "id", "w1", "name", "Soul Week", "skill", "Devotion",
                "methods", Arrays.asList("Harvest Soul"), "description", "Offer souls", "endDate", inHours(50.5), "available", true, "interval", 3L);
        MainActivity game = startGame();
        game.findViewById(R.id.openEventsHub).performClick();
        EventManager events = game.eventManager;
        assertEquals(events.communityEventsScreen, game.currentScreen);
        // The cards appear as vault first ("1d 6h"), challenge second ("2d 2h"), and a third card
        // that reads Unavailable.
        assertEquals(3, events.activeEventsWrap.getChildCount());
        assertEquals("1d 6h", text(events.activeEventsWrap.getChildAt(0), R.id.timeRemaining));
        assertEquals("2d 2h", text(events.activeEventsWrap.getChildAt(1), R.id.timeRemaining));
        assertEquals("Unavailable", text(events.activeEventsWrap.getChildAt(2), R.id.timeRemaining));
        assertTrue(events.skillText.getText().toString().contains("Mining"));
        // A few milliseconds pass between writing 5.5 hours and rendering, so the remaining time
        // is just under 5h 30m and floors to "5h 29m".
        assertEquals("5h 29m", events.skillTimer.getText().toString());
        assertEquals("The current highlighted battle area is Caves", events.baText.getText().toString());
        assertTrue(events.godsText.getText().toString().contains("Zeus & Hades"));
        // The pattern requires a two-digit hour and a two-digit minute.
        assertTrue(events.serverTimeView.getText().toString().matches("Server Time: \\d\\d:\\d\\d UTC"));
    }

    @Test
    public void nobodySignedInShowsUnavailable() {
        // This overwrites the sign-in flag set by GameTest.account and commits it synchronously,
        // so startup reads the signed-out state. Both cards then show Unavailable and the server
        // time shows N/A.
        RuntimeEnvironment.getApplication().getSharedPreferences("signin", Context.MODE_PRIVATE).edit().putBoolean("signedIn", false).commit();
        MainActivity game = startGame();
        game.eventManager.openEventsHub();
        assertEquals("Unavailable", text(game.eventManager.activeEventsWrap.getChildAt(0), R.id.timeRemaining));
        assertEquals("Unavailable", text(game.eventManager.activeEventsWrap.getChildAt(1), R.id.timeRemaining));
        assertEquals("Server Time: N/A", game.eventManager.serverTimeView.getText().toString());
    }
}
